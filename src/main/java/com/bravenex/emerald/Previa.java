/*
 * Draws a small preview of the home screen: a rounded gradient in the wallpaper colours with a
 * grid of app icons and optional names, sized by the mode passed to the constructor. The
 * constructor fills the app list, reads the colours and starts icon loading; icons arrive
 * asynchronously into a position-indexed array and each arrival triggers a redraw. Grid size, icon
 * size and name size come from saved preferences unless a provisional value or a size set from
 * outside overrides them, so a settings screen can change those fields and call invalidate to see
 * the result without saving.
 */
package com.bravenex.emerald;

import android.animation.ValueAnimator;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Esboço da tela: cores do papel de parede, ícones e nomes, conforme
 *  modo/colunas/linhas/tamanho/nomes, com valores provisórios opcionais. */
final class Previa extends View {

    /**
     * Order matters: each app's position here is the index of its bitmap in icones, and onDraw
     * reads both by the same index.
     */
    final List<AppStore.App> apps = new ArrayList<>();
    /**
     * Sized to MAX because apps never holds more than MAX entries, so every index from recarregar
     * and onDraw fits.
     */
    final Bitmap[] icones = new Bitmap[MAX];
    final String modo; // linha | gaveta | icones | tela
    static final int MAX = 63;
    /** Tamanho do ícone (dp) e do nome (sp) definidos de fora,
     *  sobrescrevendo os valores gravados. -1 = usa Prefs. */
    float tamanhoDp = -1, nomeSp = -1;
    // Escala animada dos ícones: vai de 0.9 a 1 ao recarregar.
    private float escalaAnim = 1f;
    /**
     * Any mode other than the three named ones, including "linha", gets a fixed 4×1 grid from here
     * and linhas.
     */
    int colunas() {
        switch (modo) {
            case "icones":
                return valor("colunas");
            case "gaveta":
                return valor("gaveta_colunas");
            case "tela":
                return valor("colunas");
            default:
                return 4;
        }
    }

    int linhas() {
        switch (modo) {
            case "icones":
                return 2;
            case "gaveta":
                return 3;
            case "tela":
                return valor("linhas");
            default:
                return 1;
        }
    }

    /** Valor provisório da chave, se houver; senão o gravado. */
    int valor(String chave) {
        // A provisional entry wins even when it equals the saved value; removing the key is the
        // only way back to Prefs.
        Integer p = provisorio.get(chave);
        return p != null ? p : Prefs.i(chave);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int corA, corB;

    /** Provisórios por chave — override temporário sem persistir. */
    final Map<String, Integer> provisorio = new HashMap<>();

    Previa(Context c) { this(c, "linha"); }

    Previa(Context c, String modo) {
        super(c);
        this.modo = modo;
        // Most-used apps go in first, then the remaining visible apps fill up to the limit;
        // contains skips apps already added so none repeats.
        int max = "linha".equals(modo) ? 4 : MAX; // a Linha só tem 4 atalhos
        AppStore appStore = AppStore.get(c);
        for (AppStore.App a : appStore.maisUsados(4)) {
            if (apps.size() < max) apps.add(a);
        }
        for (AppStore.App a : appStore.visiveis()) {
            if (apps.size() < max && !apps.contains(a)) apps.add(a);
        }
        cores();
        recarregar();
    }

    /**
     * Starts from theme colours and replaces them with the system wallpaper colours when
     * available; any failure keeps the theme colours.
     */
    private void cores() {
        corA = Theme.escuro ? 0xFF1C2A23 : 0xFFDCEBE1;
        corB = Theme.escuro ? 0xFF0E1511 : 0xFF9CC9B0;
        try {
            WallpaperColors wc = WallpaperManager.getInstance(getContext()).getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
            if (wc != null) {
                corA = wc.getPrimaryColor().toArgb();
                // Without a secondary colour, the second gradient stop is the primary mixed 35%
                // towards black, so the gradient still has two tones.
                corB = wc.getSecondaryColor() != null ? wc.getSecondaryColor().toArgb() : Theme.misturar(corA, 0xFF000000, 0.35f);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Requests one bitmap per app and replays the scale animation; callers use this after the app
     * set or icon settings change.
     */
    void recarregar() {
        IconProvider ip = IconProvider.get(getContext());
        // Icons are loaded smaller when the preview shows more than the four "linha" shortcuts.
        int px = Ui.dp(apps.size() > 4 ? 56f : 72f);
        for (int i = 0; i < apps.size(); i++) {
            final int pos = i;
            // pos is copied per iteration so each callback stores its bitmap in its own slot,
            // whatever order the callbacks come back in.
            ip.appAsync(apps.get(i), px, bmp -> { icones[pos] = bmp; invalidate(); });
        }
        Anim.valor(0.9f, 1f, Anim.LONGO, (ValueAnimator u) -> {
            escalaAnim = (Float) u.getAnimatedValue(); invalidate();
        });
    }

    @Override protected void onMeasure(int w, int h) {
        // Os modos grandes pedem mais altura; a "linha" cabe no mínimo.
        int altura;
        switch (modo) {
            case "tela": altura = 300; break;
            case "icones": altura = 200; break;
            case "gaveta": altura = 250; break;
            default: altura = 150; break;
        }
        // Keeps the width offered by the parent and only picks the height.
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(altura));
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float raio = Ui.dp(24f);
        // Fundo em gradiente com as cores do papel de parede
        paint.setShader(new LinearGradient(0, 0, w, h, corA, corB, Shader.TileMode.CLAMP));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, raio, raio, paint);
        paint.setShader(null);

        // The background is drawn even with no apps, but the grid is skipped, which also keeps the
        // modulo below from dividing by zero.
        if (apps.isEmpty()) return;

        boolean sombra = Theme.textoHomeEscuro();
        boolean rotulo = "gaveta".equals(modo) || Prefs.b("nomes");
        float icTam = Ui.dp(tamanhoDp > 0 ? tamanhoDp : Prefs.i("tamanho_icone"));
        float nomeSpReal = Ui.dp(nomeSp > 0 ? nomeSp : Prefs.i("tamanho_nome"));

        // Clamped to at least 1 so a zero or negative preference cannot cause division by zero in
        // the cell sizes.
        int colunas = Math.max(1, colunas());
        int linhas = Math.max(1, linhas());

        // A prévia "tela" reserva as bordas = margem (×.6) + 6dp; os outros modos usam 6dp fixos.
        float marginL = "tela".equals(modo)
                ? (Ui.dp(valor("margem")) * 0.6f + Ui.dp(6f)) : Ui.dp(6f);
        float topo = linhas > 1 ? Ui.dp(12f) : 0;
        float larguraCelula = (w - marginL * 2) / colunas;
        // Example: width 1080px, side margin 20px and 4 columns give cells (1080 − 40) / 4 = 260px
        // wide.
        float alturaCelula = (h - topo * 2) / linhas;
        // Com rótulo, a célula precisa de espaço pro ícone + gap + nome.
        float nomeReservaDp = rotulo ? nomeSpReal * 1.35f + Ui.dp(6f) : 0;
        // Shrinks the icon, never grows it, to fit the cell with a little padding. Example: a
        // 200px cell, 12px padding, 160px icon and 60px name reserve give (200 − 12) / 220 ≈ 0.85.
        float escala = Math.min(1f, Math.min(
                (larguraCelula - Ui.dp(6f)) / icTam,
                (alturaCelula - Ui.dp(4f)) / (icTam + nomeReservaDp)));

        // Only the icon size follows the animation; names and their reserve use the static scale.
        float icTamReal = escalaAnim * escala * icTam;
        float nomeVis = nomeSpReal * escala, reserva = nomeReservaDp * escala;
        textPaint.setTextSize(nomeVis);
        textPaint.setTypeface(Theme.fonte);
        textPaint.setColor(sombra ? 0xFF1E2B24 : 0xFFF4FAF6);
        if (!sombra) textPaint.setShadowLayer(Ui.dp(3f) * escala, 0, Ui.dp(1f) * escala, 0x66000000); else textPaint.clearShadowLayer();

        int count = apps.size();
        for (int l = 0; l < linhas; l++) {
            // Vertically centres the icon plus name block inside the row.
            float y = topo + l * alturaCelula + (alturaCelula - icTamReal - reserva) / 2;
            for (int c = 0; c < colunas; c++) {
                // Wraps around the app list when the grid has more cells than apps. Example: 5
                // apps in a 4×2 grid put apps 0, 1 and 2 again in the last three cells.
                int idx = (l * colunas + c) % count;
                float cx = marginL + c * larguraCelula + larguraCelula / 2;
                Bitmap bmp = icones[idx];
                if (bmp != null) {
                    rect.set(cx - icTamReal / 2, y, cx + icTamReal / 2, y + icTamReal);
                    canvas.drawBitmap(bmp, null, rect, paint);
                }
                // Rótulo (especialmente o modo gaveta)
                if (rotulo && nomeVis > Ui.dp(4f)) {
                    // Names longer than the cell width minus 4dp are cut with an ellipsis at the
                    // end.
                    String lbl = TextUtils.ellipsize(apps.get(idx).rotulo, textPaint, larguraCelula - Ui.dp(4f), TextUtils.TruncateAt.END).toString();
                    // Centred under the icon. Subtracting ascent, which is negative, moves the
                    // baseline down so the glyph tops sit just below the gap.
                    canvas.drawText(lbl, cx - textPaint.measureText(lbl) / 2, y + icTamReal + Ui.dp(6f) * escala - textPaint.ascent(), textPaint);
                }
            }
        }
    }
}
