package com.bravenex.emerald;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Desenha um item da home conforme o modelo: ícone sozinho, pasta (caixa
 *  com mini-ícones) ou pasta expandida (grade de mini-ícones), com badge de
 *  notificação. */
class ItemView extends View {

    /**
     * May be null; then the view is not treated as a folder, draws as a 2x2, and has opacity 100.
     */
    HomeModel.Item item;
    Bitmap icone;
    AppStore.App app;
    String rotulo = "";           // todo item exibe seu nome por padrão
    boolean mostrarNome = true, grande, noDock;
    /** notificações ativas do app atual (pílula "numero" ou bolinha). */
    int badge;
    final List<AppStore.App> dentro = new ArrayList<>();
    /**
     * Entries may be null, and each drawing loop skips those slots.
     */
    final List<Bitmap> minis = new ArrayList<>();

    /** Toque num item: índice do mini-ícone na pasta expandida (-1 fora
     *  dos mini-ícones ou em item pequeno). */
    interface Toque { void tocou(ItemView v, int indice); }
    Toque aoTocar;
    int corTexto = Theme.textoHome;    // cor do nome
    boolean sombraTexto = true;
    float alfaNome = 1f;               // opacidade do nome
    int folgaNome = 6;                 // dp de folga entre ícone e nome
    private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pb = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF r = new RectF();
    /**
     * -2 means no touch recorded or a small item. -1 means the touch missed every mini-icon or hit
     * the "+N" cell. Any other value is a mini-icon index.
     */
    private int toqueIndice = -2;      // índice sob o dedo (animação de seleção)
    private float dx, dy;
    // Escala de pressão do toque
    private float pressao = 1f;

    ItemView(Context c) {
        super(c);
        setClickable(true);
        setLongClickable(true);
        setHapticFeedbackEnabled(true);
    }

    /**
     * Called before every layout calculation because iconeLocal and quadroGrande size the name row
     * from tp's text size. setColor also resets the alpha that onDraw may have lowered earlier.
     */
    void tamanhoTexto() {
        tp.setTextSize(Ui.dp(Prefs.i("tamanho_nome")));
        tp.setTypeface(Theme.fonte);     // fonte escolhida (não o Typeface padrão)
        tp.setColor(corTexto);
        if (sombraTexto && Theme.sombraHome != 0)
            tp.setShadowLayer(Ui.dp(3f), 0, Ui.dp(1f), Theme.sombraHome);
        else tp.clearShadowLayer();
    }

    int iconePx() { return IconProvider.get(getContext()).tamanhoPx(); }

    @Override
    protected void onDraw(Canvas c) {
        tamanhoTexto();
        int w = getWidth(), h = getHeight();
        final float sc = pressao; // escala de pressão do toque
        if (grande) {
            desenharGrande(c, w, h);
        } else {
            // alfaNome only hides the drawing. iconeLocal still reserves the name row, so the icon
            // does not move while the name fades.
            boolean temNome = mostrarNome && !TextUtils.isEmpty(rotulo) && alfaNome > 0.01f;
            RectF loc = iconeLocal();
            float top = loc.top, x = loc.left, l = loc.width();
            // Only the icon or folder is scaled. The badge and name are drawn after
            // restoreToCount, so pressure does not shrink them.
            int cs = c.save(); // escala o ícone/pasta a partir do centro
            c.scale(sc, sc, w / 2f, top + l / 2f);
            if ("pasta".equals(item == null ? null : item.tipo)) {
                desenharPastaPequena(c, x, top, l);
            } else if (icone != null) {
                r.set(x, top, x + l, top + l);
                c.drawBitmap(icone, null, r, pb);
            }
            c.restoreToCount(cs);
            if (badge > 0) desenharBadge(c, x + l * 0.86f, top + l * 0.12f, l);
            if (temNome) {
                String txt = TextUtils.ellipsize(rotulo, tp, w - Ui.dp(4f),
                    TextUtils.TruncateAt.END).toString();
                // This cannot compound across frames, because tamanhoTexto just reset the alpha
                // through setColor.
                if (alfaNome < 1f) tp.setAlpha(Math.round(tp.getAlpha() * alfaNome));
                // ascent is negative, so subtracting it puts the text's top edge folgaNome dp
                // below the icon.
                c.drawText(txt, (w - tp.measureText(txt)) / 2f,
                        top + l + Ui.dp(folgaNome) - tp.ascent(), tp);
            }
        }
    }

    /** Quadrado do ícone na célula (centralizado acima do nome). */
    RectF iconeLocal() {
        tamanhoTexto();
        int w = getWidth(), h = getHeight(), ip = iconePx();
        float nomeH = mostrarNome && !TextUtils.isEmpty(rotulo)
            ? tp.getTextSize() * 1.35f + Ui.dp(folgaNome) : 0;
        // Worked example at 1dp = 1px: ip 48, w 80, h 100, nomeH 20 gives min(48, 72, 76) = 48,
        // and top = (100-48-20)/2 = 16.
        float l = Math.min(ip, Math.min(w - Ui.dp(8f), h - nomeH - Ui.dp(4f)));
        // Clamped so a cell too short for icon plus name keeps the icon at the top instead of
        // above the view.
        float top = Math.max(0, (h - l - nomeH) / 2f);
        float x = (w - l) / 2f;
        return new RectF(x, top, x + l, top + l);
    }

    /** Retângulo em tela do i-ésimo mini-ícone, ou null se não houver. */
    RectF lugarNaTela(int i) {
        RectF r = null;
        if (grande) {
            tamanhoTexto();
            RectF b = quadroGrande(getWidth(), getHeight());
            int n = minis.size(), grade = lugares();
            boolean extras = n > grade;
            int vis = extras ? grade - 1 : n;
            // Same cells as desenharGrande, so the two must change together.
            if (i < vis) r = lugar(b, i);
            else if (i < vis + 4) { // “+N” em grade 2x2 na célula final
                RectF last = lugar(b, grade - 1);
                float g = last.width() * 0.1f,
                      side = (last.width() - g) / 2f,
                      l = last.left + (i - vis) % 2 * (side + g),
                      t = last.top + (i - vis) / 2 * (side + g);
                r = new RectF(l, t, l + side, t + side);
            }
        } else if (i < Math.min(9, minis.size())) {
            RectF ic = iconeLocal();
            float l = ic.width(), pad = l * 0.2f, inner = l - pad * 2,
                  g = inner * 0.08f, side = (inner - g * 2) / 3f;
            float x = ic.left + pad + (i % 3) * (side + g);
            float top = ic.top + pad + (i / 3) * (side + g);
            r = new RectF(x, top, x + side, top + side);
        }
        if (r != null) {
            int[] a = new int[2];
            getLocationOnScreen(a);
            // Screen coordinates; the pressure scale is not applied.
            r.offset(a[0], a[1]);
        }
        return r;
    }

    /** Raio do quadrado ARREDONDADO que contorna a pasta. */
    float raioPasta() {
        RectF b = areaIcone();
        float l = Math.min(b.width(), b.height());
        // These factors must match the radius drawn in desenharGrande (0.32/0.2).
        return (grande ? (linhas() == 1 ? 0.32f : 0.2f) : 0.26f) * l;
    }

    private void desenharPastaPequena(Canvas c, float x, float y, float l) {
        // Forma sólida da pasta com a cor configurada e a opacidade do item.
        float inner = IconProvider.area(l);
        Path bg = IconProvider.forma(Prefs.s("forma"), inner);
        bg.offset(x + (l - inner) / 2f, y + (l - inner) / 2f);
        Paint pg = new Paint(Paint.ANTI_ALIAS_FLAG);
        pg.setColor(corPasta());
        // Integer math on the color's own alpha, so a 255 alpha at opacity 50 gives 127.
        pg.setAlpha(pg.getAlpha() * opac() / 100);
        c.drawPath(bg, pg);
        pg.setStyle(Paint.Style.STROKE);
        pg.setStrokeWidth(Math.max(1, Ui.dp(0.8f)));
        pg.setColor(Theme.vidroBorda);
        pg.setAlpha(pg.getAlpha() * opac() / 100);
        c.drawPath(bg, pg);
        int n = Math.min(9, minis.size());
        float pad = l * 0.2f, area = l - pad * 2, gap = area * 0.08f,
              g = (area - gap * 2) / 3f;
        for (int i = 0; i < n; i++) {
            float mx = x + pad + (i % 3) * (g + gap), my = y + pad + (i / 3) * (g + gap);
            r.set(mx, my, mx + g, my + g);
            if (minis.get(i) != null) c.drawBitmap(minis.get(i), null, r, pb);
        }
    }

    /** Opacidade do item, 0-100; sem item vale 100. */
    int opac() { return item == null ? 100 : item.opac; }

    /** Cor sólida da pasta: destaque, um hex ou o vidro do tema. */
    static int corPasta() {
        String cor = Prefs.s("pasta_cor");
        if ("destaque".equals(cor)) return Theme.comAlfa(Theme.destaqueSuave, 230);
        // parseColor throws on a malformed hex; the catch then falls back to the theme glass
        // color.
        if (cor.startsWith("#")) {
            try { return Theme.comAlfa(Color.parseColor(cor), 215); }
            catch (Exception ignore) {}
        }
        return Theme.vidro;
    }

    /** Área praticamente toda do quadro (12dp de margem); cedendo espaço à
     *  linha de nomes embaixo quando o nome está ligado. */
    private RectF quadroGrande(int w, int h) {
        float nomeH = mostrarNome ? tp.getTextSize() * 1.35f + Ui.dp(6f) : 0;
        float larg = w - Ui.dp(12f), alt = h - nomeH - Ui.dp(8f);
        // Only equal column and row counts keep the box square. Other shapes fill the free width
        // and height.
        if (colunas() == linhas()) larg = alt = Math.min(larg, alt); // mantém quadrada
        float x = (w - larg) / 2f, y = Math.max(Ui.dp(2f), (h - alt - nomeH) / 2f);
        return new RectF(x, y, x + larg, y + alt);
    }

    /** Tamanho da pasta em células (gravado no item). */
    int colunas() { return item == null ? 2 : Math.max(1, item.w); }
    int linhas()  { return item == null ? 2 : Math.max(1, item.h); }
    /** Pasta 1x1 expande como 2x2. */
    int lugares() { int n = colunas() * linhas(); return n == 1 ? 4 : n; }

    /** Célula de um mini-ícone na grade da pasta expandida. */
    private RectF lugar(RectF b, int i) {
        int cs = colunas(), ls = linhas();
        // Must agree with lugares(), which also turns 1x1 into 4 places.
        if (cs * ls == 1) { cs = ls = 2; }
        // Worked example: a 200x200 box at 2x2 gives cell 100, pad 24, gap 20, side s =
        // (200-48-20)/2 = 66, and ox = (200-152)/2 = 24.
        float cell = Math.min(b.width() / cs, b.height() / ls);
        float pad = cell * 0.24f, gap = cell * 0.2f;
        float s = Math.min((b.width() - pad * 2 - gap * (cs - 1)) / cs,
                           (b.height() - pad * 2 - gap * (ls - 1)) / ls);
        float ox = b.left + (b.width() - (cs * s + gap * (cs - 1))) / 2f;
        float oy = b.top  + (b.height() - (ls * s + gap * (ls - 1))) / 2f;
        float x = ox + (i % cs) * (s + gap), y = oy + (i / cs) * (s + gap);
        return new RectF(x, y, x + s, y + s);
    }

    private void desenharGrande(Canvas c, int w, int h) {
        RectF b = quadroGrande(w, h);
        Paint pg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Raio relativo ao lado menor: pastas de uma linha ficam mais
        // redondas (0.32), as demais 0.2.
        float raio = Math.min(b.width(), b.height()) * (linhas() == 1 ? 0.32f : 0.2f);
        pg.setColor(corPasta());
        pg.setAlpha(pg.getAlpha() * opac() / 100);
        if (Theme.sombraHome != 0 || !Theme.escuro)
            pg.setShadowLayer(Ui.dp(10f), 0, Ui.dp(4f),
                    Theme.escuro ? 0x40000000 : 0x1F1E3C2D);
        c.drawRoundRect(b, raio, raio, pg);
        // Cleared so the border stroke does not cast a second shadow.
        pg.clearShadowLayer();
        pg.setStyle(Paint.Style.STROKE);
        pg.setStrokeWidth(Math.max(1, Ui.dp(0.8f)));
        pg.setColor(Theme.vidroBorda);
        pg.setAlpha(pg.getAlpha() * opac() / 100);
        c.drawRoundRect(b, raio, raio, pg);

        int n = minis.size(), grade = lugares();
        // Com mais ícones que células, a última vira "+N" (grade 2x2 nela).
        boolean extras = n > grade;
        // Worked example with 4 places: 7 icons give 3 single cells plus 4 in the "+N" cell. With
        // 10 icons the last cell still shows only 4.
        int vis = extras ? grade - 1 : n;
        for (int i = 0; i < vis; i++) {
            RectF cel = lugar(b, i);
            if (toqueIndice == i) encolher(cel, 0.90f);
            if (minis.get(i) != null) c.drawBitmap(minis.get(i), null, cel, pb);
        }
        if (extras) {
            RectF last = lugar(b, grade - 1);
            // -1 is also set for a touch outside every mini, so such taps shrink this cell too.
            if (toqueIndice == -1) encolher(last, 0.92f);
            int restantes = Math.min(4, n - vis);
            float g = last.width() * 0.1f, sq = (last.width() - g) / 2f;
            for (int i = 0; i < restantes; i++) {
                float mx = last.left + (i % 2) * (sq + g), my = last.top + (i / 2) * (sq + g);
                if (minis.get(vis + i) != null)
                    c.drawBitmap(minis.get(vis + i), null, new RectF(mx, my, mx + sq, my + sq), pb);
            }
        }
        // Badge no canto superior DIREITO da pasta (como num ícone de app).
        if (badge > 0)
            desenharBadge(c, b.right - Ui.dp(6f), b.top + Ui.dp(6f), iconePx());
        // Nome abaixo da pasta.
        if (mostrarNome && !TextUtils.isEmpty(rotulo)) {
            String txt = TextUtils.ellipsize(rotulo, tp, w - Ui.dp(4f),
                TextUtils.TruncateAt.END).toString();
            c.drawText(txt, (w - tp.measureText(txt)) / 2f,
                    b.bottom + Ui.dp(6f) - tp.ascent(), tp);
        }
    }

    /** Encolhe um retângulo em torno do centro (feedback de toque). */
    private static void encolher(RectF r, float fator) {
        float dx = r.width() * (1 - fator) / 2f, dy = r.height() * (1 - fator) / 2f;
        r.inset(dx, dy);
    }

    /** Badge de notificação: pílula com o número exato ou “99+”, ou simples
     *  bolinha — conforme a preferência "badges" ("nao" desliga). */
    private void desenharBadge(Canvas c, float cx, float cy, float l) {
        String modo = Prefs.s("badges");
        if ("nao".equals(modo)) return;
        Paint pg = new Paint(Paint.ANTI_ALIAS_FLAG);
        pg.setColor(Theme.destaque);
        if ("numero".equals(modo)) {
            String txt = badge > 99 ? "99+" : String.valueOf(badge);
            Paint np = new Paint(Paint.ANTI_ALIAS_FLAG);
            np.setTextSize(l * 0.24f);
            np.setTypeface(Theme.fonteForte);
            np.setColor(Theme.sobreDestaque);
            // The pill is at least a circle and widens with the text: radius plus text width.
            float raio = l * 0.17f,
                  larg = Math.max(raio * 2, np.measureText(txt) + raio),
                  asc = np.ascent(), desc = np.descent();
            RectF r = new RectF(cx - larg / 2, cy - raio, cx + larg / 2, cy + raio);
            pg.setShadowLayer(Ui.dp(2f), 0, Ui.dp(1f), 0x33000000);
            c.drawRoundRect(r, raio, raio, pg);
            // Offsets the baseline by half of ascent plus descent to center the glyphs vertically
            // on cy.
            c.drawText(txt, cx - np.measureText(txt) / 2, cy - (asc + desc) / 2, np);
        } else { // "bolinha": ponto com aro branco
            float raio = l * 0.09f;
            pg.setColor(Color.WHITE);
            c.drawCircle(cx, cy, raio + Ui.dp(1.5f), pg);
            pg.setColor(Theme.destaque);
            c.drawCircle(cx, cy, raio, pg);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dx = ev.getX(); dy = ev.getY();
                // Recorded at DOWN so performClick reports where the finger landed.
                toqueIndice = grande ? indiceEm(ev.getX(), ev.getY()) : -2;
                animarPressao(0.92f); // encolhe ao tocar
                break;
            case MotionEvent.ACTION_MOVE:
                // Escorregou demais: libera a pressão.
                if (Math.abs(ev.getX() - dx) > Ui.dp(10f)
                        || Math.abs(ev.getY() - dy) > Ui.dp(10f)) {
                    // Only undoes the shrink; whether the click still fires is left to View.
                    animarPressao(1f);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                toqueIndice = -2;   // no click follows a cancelled touch
                // fall through
            case MotionEvent.ACTION_UP:
                animarPressao(1f);
                break;
        }
        // Returning super's result keeps View's click and long-click handling.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performLongClick() {
        // A long press ends the touch without a click, so the mini-icon under the finger is let go.
        toqueIndice = -2;
        invalidate();
        return super.performLongClick();
    }

    /** Aplica a escala de pressão e redesenha quando ela muda. */
    private void animarPressao(float alvo) {
        if (pressao != alvo) {
            pressao = alvo;
            invalidate();
        }
    }

    /** Mini-ícone sob (x,y) na grade centralizada da pasta expandida.
     *  Devolve o índice, ou -1 fora dos mini-ícones (inclui o “+N”). */
    int indiceEm(float x, float y) {
        RectF b = quadroGrande(getWidth(), getHeight());
        int n = minis.size(), g = lugares();
        int vis = n > g ? g - 1 : n;
        for (int i = 0; i < vis; i++) {
            RectF cel = lugar(b, i);
            // With a gap under 8dp neighbors overlap, and the lower index wins.
            cel.inset(-Ui.dp(4f), -Ui.dp(4f)); // folga para o dedo
            if (cel.contains(x, y)) return i;
        }
        return -1;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (aoTocar != null)
            aoTocar.tocou(this, grande ? toqueIndice : -1);
        // Reset so a later click without a new DOWN does not reuse the old index.
        toqueIndice = -2;
        invalidate();
        return true;
    }

    /** Área real do conteúdo em coordenadas de TELA: quadrado arredondado
     *  da pasta (expandida) ou o quadro do ícone (pequeno). */
    RectF areaIcone() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        RectF r = grande ? quadroGrande(getWidth(), getHeight()) : iconeLocal();
        r.offset(loc[0], loc[1]);
        return r;
    }
}
