package com.bravenex.emerald;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class FolderPanel {

    /** Transparente: a pasta abre por cima da própria tela inicial. Senão, abre num diálogo com cartão. */
    final boolean transparente = "transparente".equals(Prefs.s("pasta_aberta"));

    final Launcher l;
    final HomeModel.Item pasta;
    final ItemView origem;

    Dialog d;
    FrameLayout raiz;
    LinearLayout cartao;
    TextView titulo;
    GridLayout grade;
    View veu;
    Fundo fundo;                          // a pasta, desenhada na cor do ícone, crescendo a partir dele
    ValueAnimator anima;                  // a animação de abertura/fechamento (cancelável)
    private boolean fechando;
    private View[] escondidas;            // a tela que fica por trás some enquanto a pasta está aberta
    private float[] alfaAntes;

    // Mapeamento origem→destino pra animar os ícones um a um
    private RectF[] de;          // onde cada ícone está na pasta fechada
    private RectF[] para;        // onde ele fica na pasta aberta
    private RectF origemPasta;   // área visível do ícone da pasta, na tela (a origem do crescimento)
    private RectF destinoFundo;   // a área do cartão expandido, em coordenadas do overlay (o destino)
    private float raio0;
    private float tituloDx, tituloDy;

    FolderPanel(Launcher l, HomeModel.Item pasta, ItemView origem) {
        this.l = l;
        this.pasta = pasta;
        this.origem = origem;
    }

    boolean aberta() {
        // In transparent mode the panel counts as open only while the overlay is attached and not
        // already closing.
        if (transparente) return raiz != null && raiz.getParent() != null && !fechando;
        return d != null && d.isShowing();
    }

    void mostrar() {
        raiz = new FrameLayout(l);
        raiz.setOnClickListener(v -> fechar());                      // fora do cartão = fecha

        if (transparente) {
            // Um véu escuro e translúcido por cima de tudo.
            veu = new View(l);
            veu.setBackgroundColor(0x33000000);
            raiz.addView(veu, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

            // A PASTA, viva: um retângulo que nasce onde estava o ícone e cresce pra virar o cartão.
            fundo = new Fundo();
            raiz.addView(fundo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        cartao = Ui.coluna(l);
        cartao.setBackground(transparente ? null : Ui.painel(36));
        cartao.setPadding(transparente ? 0 : Ui.dp(18), Ui.dp(transparente ? 0 : 22), transparente ? 0 : Ui.dp(18), Ui.dp(20));
        cartao.setClickable(true);                                   // engole o clique (não fecha)

        int corTitulo = transparente ? Theme.textoHome : Theme.texto;

        LinearLayout cab = Ui.linha(l);
        titulo = Ui.titulo(l, pasta.rotulo != null ? pasta.rotulo : T.t("Pasta"), transparente ? 30 : 21);
        if (transparente) {
            titulo.setTypeface("sans-serif".equals(Prefs.s("fonte")) ? Typeface.create("sans-serif-light", Typeface.NORMAL) : Theme.fonte);
            titulo.setTextColor(corTitulo);
            titulo.setIncludeFontPadding(false);
            titulo.setSingleLine(true);
            titulo.setEllipsize(TextUtils.TruncateAt.END);
            // Alinha a primeira letra com a borda do ícone na grade de baixo.
            int folga = Math.max(0, (celula() - IconProvider.get(l).tamanhoPx()) / 2 - Ui.dp(3));
            titulo.setPadding(folga, 0, 0, 0);
            // Sombra por baixo quando o texto da tela inicial é claro.
            if (!Theme.textoHomeEscuro())
                titulo.setShadowLayer(Ui.dp(4), 0, Ui.dp(1), Theme.sombraHome);
            titulo.setOnClickListener(v -> menuPasta());             // aqui o título abre o menu
            titulo.setOnLongClickListener(v -> { renomear(); return true; });   // segurar renomeia
            cab.addView(titulo, Ui.lp(MATCH_PARENT, WRAP_CONTENT));                      // cheio: não há botão de menu
        } else {
            titulo.setPadding(Ui.dp(8), 0, 0, 0);
            titulo.setOnClickListener(v -> renomear());              // no diálogo o título renomeia
            cab.addView(titulo, Ui.lp(0, WRAP_CONTENT, 1));
            ImageView mais = Ui.icone(l, "mais", corTitulo, 22);
            mais.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
            mais.setBackground(Ui.toque(null, 20));
            mais.setOnClickListener(v -> adicionarApps());
            cab.addView(mais, Ui.lp(Ui.dp(44), Ui.dp(44)));
            ImageView config = Ui.icone(l, "config", corTitulo, 22);
            config.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
            config.setBackground(Ui.toque(null, 20));
            config.setOnClickListener(v -> menuPasta());
            cab.addView(config, Ui.lp(Ui.dp(44), Ui.dp(44)));
        }
        cartao.addView(cab, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, transparente ? 25 : 14));

        grade = new GridLayout(l);
        grade.setColumnCount(Prefs.i("pasta_colunas"));
        ScrollView rolar = new ScrollView(l);
        rolar.setVerticalScrollBarEnabled(false);
        rolar.setClipChildren(false);                                // os filhos podem sangrar na borda
        rolar.addView(grade);
        cartao.addView(rolar);
        if (transparente) {
            cartao.setClipChildren(false);                           // a pasta transparente não corta nada
            cartao.setClipToPadding(false);
            rolar.setClipToPadding(false);
            grade.setClipChildren(false);
        }
        montarGrade();

        // No modo transparente o cartão fica colado no topo; no diálogo, centralizado.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                larguraCartao(), WRAP_CONTENT, transparente ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
        if (transparente) lp.setMargins(0, Ui.dp(77), 0, Ui.dp(40));
        else lp.setMargins(Ui.dp(22), Ui.dp(80), Ui.dp(22), Ui.dp(80));
        raiz.addView(cartao, lp);
        if (transparente) raiz.setClipChildren(false);
        Ui.respeitarBarras(raiz, 0, 0);

        if (transparente) {
            Ui.aplicarCinza(raiz);   // o overlay vira a view do decor: ela TEM que seguir o modo cinza
            ((ViewGroup) l.getWindow().getDecorView()).addView(raiz, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            animarComoHyperOS(true);
        } else {
            d = Ui.painelTelaCheia(l, raiz);
            // Back is handled by the key listener below, so the close animation runs instead of an
            // immediate dismissal.
            d.setCancelable(false);
            d.setOnKeyListener((dialog, code, ev) -> {
                // Both DOWN and UP are consumed, but the panel closes only on UP, so one press
                // closes once.
                if (code == KeyEvent.KEYCODE_BACK) { if (ev.getAction() == KeyEvent.ACTION_UP) fechar(); return true; }
                return false;
            });
            d.show();
            animarAbertura();
        }
    }

    /** Largura de uma célula no modo transparente: colunas iguais, no máximo 97dp. */
    int celula() {
        int W = l.getResources().getDisplayMetrics().widthPixels;
        // Example: on a 400dp-wide screen with 4 columns, (400 − 24) / 4 = 94dp. With 3 columns,
        // 125dp would be capped at 97dp.
        return Math.min(Ui.dp(97), (W - Ui.dp(24)) / Prefs.i("pasta_colunas"));
    }

    /** No modo transparente o cartão acompanha a grade; no diálogo é um cartão centrado. */
    int larguraCartao() {
        int W = l.getResources().getDisplayMetrics().widthPixels;
        if (transparente) return celula() * Prefs.i("pasta_colunas");
        // The dialog card is the screen width minus 22dp on each side, capped at 440dp.
        return Math.min(W - Ui.dp(44), Ui.dp(440));
    }

    /** Some a tela atrás da pasta e volta ao fechar. */
    void esconderTela(boolean esconder) {
        if (esconder) {
            // Calling this twice keeps the first saved alphas instead of capturing the 0 set by
            // the fade.
            if (escondidas != null) return;
            escondidas = new View[]{l.workspace, l.dockCaixa, l.dots, l.barraBusca};
            alfaAntes = new float[escondidas.length];
            for (int i = 0; i < escondidas.length; i++) {
                View v = escondidas[i];
                if (v == null) continue;
                alfaAntes[i] = v.getAlpha();
                v.animate().alpha(0f).setStartDelay(0).setDuration(230).setInterpolator(Anim.PADRAO).withLayer().start();
            }
        } else {
            if (escondidas == null) return;
            for (int i = 0; i < escondidas.length; i++)
                if (escondidas[i] != null)
                    escondidas[i].animate().alpha(alfaAntes[i]).setStartDelay(0).setDuration(Anim.MEDIO).setInterpolator(Anim.PADRAO).withLayer().start();
            // Cleared so the next hide captures the alphas again.
            escondidas = null;
        }
    }

    // ===== A animação: a pasta viva que cresce do ícone e volta pra ele =====

    private static final int DUR_ABRIR = 500, DUR_FECHAR = 340;

    void animarComoHyperOS(boolean abrir) {
        if (abrir) {
            // Hidden until comecar runs, so the card never flashes at its final position before
            // the flight begins.
            cartao.setAlpha(0f);
            if (veu != null) veu.setAlpha(0f);
            // Waits for the first pre-draw so that the grid children and title have been laid out
            // and their screen positions are real.
            cartao.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed at once so the flight starts only once. Returning true lets this
                    // frame draw.
                    cartao.getViewTreeObserver().removeOnPreDrawListener(this);
                    comecar();
                    return true;
                }
            });
        } else {
            // Fecha a partir do ponto onde a abertura parou, sem pular.
            float p0 = anima != null ? (float) anima.getAnimatedValue() : 1f;
            if (anima != null) anima.cancel();
            esconderTela(false);   // a tela de trás reaparece enquanto a pasta volta
            if (de == null) {
                // Sem mapeamento dos ícones: despedida simples.
                cartao.animate().alpha(0f).translationY(Ui.dp(16))
                        .setDuration(180).withEndAction(this::dispensar).start();
                if (veu != null) veu.animate().alpha(0f).setDuration(180).start();
            } else {
                correr(p0, 0f, DUR_FECHAR, 0, new PathInterpolator(0.3f, 0f, 0.1f, 1f), this::dispensar);
            }
        }
    }

    private void comecar() {
        esconderTela(true);   // o que fica por trás do véu não compete com a animação
        if (!prepararVoo()) {
            // Sem o ícone de origem na tela: só sobe com mola.
            cartao.setAlpha(1f);
            cartao.setTranslationY(Ui.dp(24));
            cartao.animate().translationY(0).setDuration(380).setInterpolator(Anim.MOLA).start();
            if (veu != null) veu.animate().alpha(1f).setDuration(260).start();
            return;
        }
        cartao.setAlpha(1f);                       // o conteúdo aparece pelo efeito de "revelar"
        // The growing Fundo stands in for the folder icon, so the real icon is hidden. dispensar
        // and segurou set it back to 1.
        if (origem != null) origem.setAlpha(0f);     // o ícone da pasta se transforma no cartão
        // Puts every child at its origin before the first frame. Otherwise the first frame would
        // show the grid at its final layout.
        aplicar(0f);
        correr(0f, 1f, DUR_ABRIR, 0, Anim.MOLA, null);
    }

    /** Anima o progresso da pasta: o fundo cresce do ícone e cada app voa do seu lugar na pasta
     *  fechada até o seu lugar na grade. */
    private void correr(float de0, float a0, int dur, int atraso,
                        TimeInterpolator curva, Runnable fim) {
        // Cada filho vai pra uma camada de hardware durante o vôo.
        camadas(true);

        anima = ValueAnimator.ofFloat(de0, a0);
        anima.setDuration(dur);
        anima.setStartDelay(atraso);
        anima.setInterpolator(curva);
        anima.addUpdateListener(a -> aplicar((float) a.getAnimatedValue()));
        anima.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well. This flag keeps an
            // interrupted run from dropping the layers or running fim, for example dispensing the
            // panel in the middle of the closing.
            boolean cancelado;
            @Override public void onAnimationCancel(Animator a) { cancelado = true; }
            @Override public void onAnimationEnd(Animator a) {
                if (cancelado) return;
                camadas(false);
                if (fim != null) fim.run();
            }
        });
        anima.start();
    }

    private void camadas(boolean ligado) {
        for (int i = 0; i < grade.getChildCount(); i++)
            grade.getChildAt(i).setLayerType(ligado ? View.LAYER_TYPE_HARDWARE
                    : View.LAYER_TYPE_NONE, null);
    }

    /** Mede a origem (ícone na pasta fechada) e o destino (célula) de cada app da grade. */
    private boolean prepararVoo() {
        if (origem == null || !origem.isAttachedToWindow()) return false;
        origemPasta = origem.areaIcone();

        int n = grade.getChildCount();
        de = new RectF[n];
        para = new RectF[n];
        int[] o = new int[2];
        float esq = Float.MAX_VALUE, top = Float.MAX_VALUE, dir = -Float.MAX_VALUE, bas = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            ItemView iv = (ItemView) grade.getChildAt(i);
            RectF ic = iv.iconeLocal();
            iv.getLocationOnScreen(o);
            para[i] = new RectF(ic);
            para[i].offset(o[0], o[1]);          // agora está em coordenadas da TELA
            // May be null for apps that have no slot in the closed folder. aplicar then makes them
            // grow from the folder centre.
            de[i] = origem.lugarNaTela(i);
            iv.setPivotX(ic.left);               // o pivô na borda do ícone
            iv.setPivotY(ic.top);
            esq = Math.min(esq, o[0]); top = Math.min(top, o[1]);
            dir = Math.max(dir, o[0] + iv.getWidth()); bas = Math.max(bas, o[1] + iv.getHeight());
        }
        // With no apps there is nothing to fly. The arrays are dropped so that closing takes the
        // simple farewell, as destinoFundo is never measured.
        if (n == 0) { de = para = null; return false; }
        // Os filhos moram na TELA mas o overlay pode começar noutro ponto: converte pro overlay.
        int[] r = new int[2];
        raiz.getLocationOnScreen(r);

        int margem = Ui.dp(12);
        // This is the union of all cells plus a 12dp margin, shifted from screen coordinates into
        // the overlay's coordinates.
        destinoFundo = new RectF(esq - margem - r[0], top - margem - r[1], dir + margem - r[0], bas + margem - r[1]);
        origemPasta.offset(-r[0], -r[1]);
        raio0 = origem.raioPasta();

        // O título nasce junto da borda do ícone, ainda pequeno,
        // e cresce até o tamanho da pasta aberta enquanto sobe até o topo do cartão.
        titulo.getLocationOnScreen(o);
        // These are offsets from the title's laid-out position to the icon's left edge and top
        // edge. They are scaled down to zero as tt goes to 1.
        tituloDx = (origemPasta.left + r[0]) - o[0];                 // primeira letra nasce na borda do ícone
        tituloDy = (origemPasta.top + r[1]) - o[1] - titulo.getHeight();  // a base nasce no topo do ícone
        // With the pivot at the bottom-left, the title grows upward from its baseline and the
        // first letter stays put.
        titulo.setPivotX(0); titulo.setPivotY(titulo.getHeight());   // escala de baixo pra cima
        return true;
    }

    private static float mix(float a, float b, float t) { return a + (b - a) * t; }

    private void aplicar(float t) {
        if (veu != null) veu.setAlpha(Math.min(1f, t * 1.4f));

        if (fundo != null && origemPasta != null) {
            // The background shape runs 15% ahead of t and reaches the card bounds at t ≈ 0.87,
            // then holds there for the rest of the animation.
            float fb = Math.min(1f, t * 1.15f);
            RectF r = fundo.r;
            r.set(mix(origemPasta.left, destinoFundo.left, fb),
                    mix(origemPasta.top, destinoFundo.top, fb),
                    mix(origemPasta.right, destinoFundo.right, fb),
                    mix(origemPasta.bottom, destinoFundo.bottom, fb));
            fundo.raio = mix(raio0, Ui.dp(28), fb);
            // The background fades as it grows: alpha is the folder colour's alpha times (1 −
            // 1.7t), so it is fully gone at t ≈ 0.59. At t = 0.3 it is drawn at 49% of that alpha.
            fundo.p.setAlpha(Math.round(Color.alpha(ItemView.corPasta()) * Math.max(0f, 1f - 1.7f * t)));   // some enquanto cresce
            fundo.invalidate();
        }

        // O título: da borda do ícone, pequeno, até o cabeçalho do cartão.
        float tt = Math.max(0f, Math.min(1f, (t - 0.4f) / 0.6f));
        titulo.setAlpha(Math.min(1f, tt * 1.4f));
        titulo.setTranslationX(tituloDx * (1f - tt));
        titulo.setTranslationY(tituloDy * (1f - tt));
        titulo.setScaleX(mix(0.55f, 1f, tt));
        titulo.setScaleY(mix(0.55f, 1f, tt));

        if (de != null) {
            for (int i = 0; i < de.length; i++) {
                ItemView iv = (ItemView) grade.getChildAt(i);
                if (iv == null) continue;
                RectF dc = de[i], d = para[i];

                if (dc == null) {
                    // Apps sem lugar na pasta fechada nascem pequenos do centro dela.
                    float cx = origemPasta.centerX(), cy = origemPasta.centerY();
                    int[] loc = new int[2];
                    raiz.getLocationOnScreen(loc);
                    float tam = 0.3f * d.width();
                    // de and para are in screen coordinates, but origemPasta was shifted into
                    // overlay coordinates. The overlay's screen offset is added back here. The box
                    // is 30% of the target width, centred on the closed folder.
                    dc = new RectF(loc[0] + cx - tam / 2, loc[1] + cy - tam / 2, cx + loc[0] + tam / 2, cy + loc[1] + tam / 2);
                    iv.setAlpha(Math.min(1f, 1.8f * t));
                } else iv.setAlpha(1f);

                // The pivot is the icon's top-left corner, set in prepararVoo. Scaling therefore
                // leaves that corner in place, and translating by the corner difference lands the
                // icon exactly on its origin rectangle.
                float escala = mix(dc.width() / d.width(), 1f, t);
                iv.setScaleX(escala); iv.setScaleY(escala);
                iv.setTranslationX(mix(dc.left - d.left, 0f, t));
                iv.setTranslationY(mix(dc.top - d.top, 0f, t));

                // O nome aparece no fim; só redesenha quando a opacidade muda de fato.
                float alfa = Math.max(0f, (t - 0.55f) / 0.45f);
                // Redraws only when the alpha moves more than 0.01, to avoid invalidating every
                // frame. The second test forces a redraw when crossing exactly to or from zero,
                // even for a tiny step.
                if (Math.abs(alfa - iv.alfaNome) > 0.01f || (alfa == 0f) != (iv.alfaNome == 0f)) {
                    iv.alfaNome = alfa;
                    iv.invalidate();
                }
            }
        }
    }

    private void dispensar() {
        if (transparente) {
            esconderTela(false);
            if (origem != null) origem.setAlpha(1f);   // o ícone volta a ser a própria pasta
            if (raiz.getParent() != null) ((ViewGroup) raiz.getParent()).removeView(raiz);
        } else {
            try { d.dismiss(); } catch (Exception ignored) { }
        }
    }

    void animarAbertura() {
        // No diálogo: o cartão "estende" do ícone até o tamanho cheio.
        cartao.setAlpha(0f);
        // Posted so that the card has been measured before its size is used for the scale ratios.
        cartao.post(() -> {
            if (origem != null && origem.isAttachedToWindow()) {
                RectF area = origem.areaIcone();
                int[] loc = new int[2];
                cartao.getLocationOnScreen(loc);
                float sx = area.width() / cartao.getWidth();
                float sy = area.height() / cartao.getHeight();
                cartao.setPivotX(0);
                cartao.setPivotY(0);
                cartao.setTranslationX(area.left - loc[0]);
                cartao.setTranslationY(area.top - loc[1]);
                // Starts with the card shrunk onto the icon area, pivot at the top-left, and each
                // scale never below 0.1.
                cartao.setScaleX(Math.max(0.1f, sx));
                cartao.setScaleY(Math.max(0.1f, sy));
            } else {
                cartao.setScaleX(0.9f); cartao.setScaleY(0.9f);
            }
            cartao.animate().alpha(1f).translationX(0).translationY(0).scaleX(1f).scaleY(1f)
                    .setDuration(Anim.LONGO).setInterpolator(Anim.MOLA).start();
        });
    }

    void fechar() {
        // Guards against closing twice, for example an outside tap together with the delayed close
        // after launching an app.
        if (fechando || (!transparente && d == null)) return;
        fechando = true;
        if (transparente) {
            animarComoHyperOS(false);
        } else {
            esconderTela(false);
            cartao.animate().alpha(0f).scaleX(0.92f).scaleY(0.92f).setDuration(150).withEndAction(this::dispensar).start();
        }
    }

    // ===== Conteúdo =====

    void montarGrade() {
        if (anima != null && anima.isRunning()) anima.end();   // fixa tudo no estado final antes de remontar
        grade.removeAllViews();
        int colunas = Prefs.i("pasta_colunas");
        // No modo transparente a célula tem a largura de celula(); no diálogo divide o cartão.
        int celula = transparente ? celula() : (larguraCartao() - Ui.dp(36)) / colunas;
        int iconePx = IconProvider.get(l).tamanhoPx();

        for (HomeModel.Item item : l.model.naPasta(pasta.id)) {
            AppStore.App app = l.store.achar(item.chave);
            if (app == null) continue;
            ItemView iv = new ItemView(l);
            iv.corTexto = transparente ? Theme.textoHome : Theme.texto;
            iv.sombraTexto = transparente;   // no modo transparente os nomes ganham sombra
            if (transparente) iv.folgaNome = 2;
            iv.app = app;
            iv.rotulo = app.rotulo;
            iv.icone = IconProvider.get(l).emCache(app, iconePx);
            if (iv.icone == null) IconProvider.get(l).appAsync(app, iconePx, b -> { iv.icone = b; iv.invalidate(); });
            iv.badge = NotifService.contagem(app.pkg);
            iv.aoTocar = (v, local) -> {
                l.abrirApp(app, v);
                // The panel closes 250 ms after the app is launched, not at the same moment.
                raiz.postDelayed(this::fechar, 250);
            };
            iv.setOnLongClickListener(v -> { segurou(v, app, item); return true; });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = celula;
            // Cell height is the icon size plus 31dp (transparent) or 26dp (dialog) plus the
            // name-size setting, all converted from dp.
            lp.height = Ui.dp(transparente ? 31 + Prefs.i("tamanho_nome") : 26 + Prefs.i("tamanho_nome")) + iconePx;
            grade.addView(iv, lp);
        }
        de = null;   // a grade foi refeita: refaz o mapeamento origem→destino na próxima animação
    }

    /** Segurou um app DENTRO da pasta aberta: começa o arrasto e a pasta sai da frente. */
    void segurou(View view, AppStore.App app, HomeModel.Item item) {
        // This is a one-slot holder so the end callback can read the drag that l.arrasto only
        // holds after arrastarDeFora returns.
        Launcher.Arrasto[] arrasto = new Launcher.Arrasto[1];
        l.arrastarDeFora(view, app, item,
                // Toque SEM mover: abre o menu do app por cima da pasta.
                () -> { mostrarDeNovo(); menuApp(app, item); },
                // Fim do arrasto: se o app foi solto a pasta fecha; senão ela volta.
                () -> { if (arrasto[0] != null && arrasto[0].soltou) fechar(); else mostrarDeNovo(); });
        arrasto[0] = l.arrasto;
        if (arrasto[0] != null) {
            if (transparente) {
                // GONE at the end matters: at alpha 0 the overlay would still catch taps and close
                // the panel through its click listener.
                raiz.animate().alpha(0f).setDuration(150).withEndAction(() -> raiz.setVisibility(View.GONE)).start();
                esconderTela(false);
                if (origem != null) origem.setAlpha(1f);   // o ícone volta a ser a pasta
            } else {
                raiz.animate().alpha(0f).setDuration(150).start();
                // The dialog window stops taking touches, so the drag can reach the home screen
                // below it.
                d.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                d.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND | android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            }
        }
    }

    /** Mostra a pasta de novo depois de ela ter saído da frente pro arrasto. */
    void mostrarDeNovo() {
        if (!aberta()) return;
        if (transparente) {
            raiz.setVisibility(View.VISIBLE);
            raiz.animate().alpha(1f).setDuration(150).start();
            esconderTela(true);
            if (origem != null) origem.setAlpha(0f);
        } else {
            d.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Ui.desfocarAtras(d.getWindow(), 40);
            raiz.animate().alpha(1f).setDuration(150).start();
        }
    }

    void menuApp(AppStore.App app, HomeModel.Item item) {
        Ui.Folha f = new Ui.Folha(l, app.rotulo);
        Atalhos.adicionarAoMenu(l, f, app);
        f.item("seta", T.t("Tirar da pasta"), T.t("Vai para a tela inicial"), () -> tirar(item));
        f.item("lapis", T.t("Editar"), () -> Edicao.editarApp(l, app));
        f.item("info", T.t("Informa\u00e7\u00f5es do app"), () -> l.store.la.startAppDetailsActivity(app.componente(), app.user, null, null));
        f.mostrar();
    }

    void tirar(HomeModel.Item item) {
        // Tira da pasta e coloca na tela inicial, na primeira posição livre.
        int colunas = Prefs.i("colunas"), linhas = Prefs.i("linhas");
        // Looks for a free 1×1 slot on the folder's page when the folder is on the home screen,
        // otherwise on page 0. pos holds page, x and y.
        int[] pos = l.model.espacoLivre("home".equals(pasta.onde) ? pasta.pagina : 0, 1, 1, colunas, linhas);
        item.onde = "home";
        item.pagina = pos[0];
        item.x = pos[1];
        item.y = pos[2];
        // Grows the page count when the free slot is on a new page.
        if (item.pagina >= l.model.paginas) l.model.paginas = item.pagina + 1;
        l.model.arrumarPasta(pasta);
        depoisDeMudar();
    }

    void depoisDeMudar() {
        // Se a pasta deixou de existir no modelo, fecha; senão remonta a grade.
        l.model.salvar();
        l.montarPaginas();
        l.montarDock();
        // When the folder no longer exists there is no grid to rebuild, so the panel closes.
        if (l.model.porId(pasta.id) == null) fechar();
        else montarGrade();
    }

    void renomear() {
        Ui.pedirTexto(l, T.t("Nome da pasta"), pasta.rotulo, false, novo -> {
            // An empty name falls back to the default "Pasta" label.
            pasta.rotulo = novo.isEmpty() ? T.t("Pasta") : novo;
            titulo.setText(pasta.rotulo);
            l.model.salvar();
            l.montarPaginas();
            l.montarDock();
        });
    }

    void menuPasta() {
        Ui.Folha f = new Ui.Folha(l, pasta.rotulo);
        f.item("lapis", T.t("Renomear"), this::renomear);
        f.item("mais", T.t("Adicionar apps"), this::adicionarApps);
        if ("home".equals(pasta.onde))
            f.item("redimensionar", "grande".equals(pasta.estilo) ? T.t("Deixar pequena (1\u00d71)") : T.t("Deixar grande (2\u00d72)"), () -> {
                fechar();
                l.trocarTamanhoPasta(pasta);
            });
        f.item("ordenar", T.t("Ordenar de A a Z"), () -> {
            List<HomeModel.Item> itens = l.model.naPasta(pasta.id);
            Collections.sort(itens, (a, b) -> {
                AppStore.App aa = l.store.achar(a.chave), bb = l.store.achar(b.chave);
                // Items whose app is not found sort as an empty label, so they come first.
                return (aa != null ? aa.rotulo : "").compareToIgnoreCase(bb != null ? bb.rotulo : "");
            });
            // Renumbers the order from 0 with no gaps.
            for (int i = 0; i < itens.size(); i++) itens.get(i).ordem = i;
            depoisDeMudar();
        });
        f.item("lixeira", T.t("Desfazer pasta"), () -> {
            fechar();
            l.desfazerPasta(pasta);
        });
        f.mostrar();
    }

    void adicionarApps() {
        // Lista todos os apps com checkbox; os que já estão na pasta vêm marcados.
        Ui.Folha f = new Ui.Folha(l, T.t("Apps desta pasta"));
        Set<String> dentro = new HashSet<>();
        for (HomeModel.Item i : l.model.naPasta(pasta.id)) dentro.add(i.chave);
        Set<String> marcados = new HashSet<>(dentro);
        int sz = Ui.dp(36);
        for (AppStore.App a : new ArrayList<>(l.store.visiveis())) {
            LinearLayout linha = Ui.linha(l);
            linha.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
            linha.setBackground(Ui.toque(null, 16));
            ImageView ic = new ImageView(l);
            IconProvider.get(l).appAsync(a, sz, ic::setImageBitmap);
            linha.addView(ic, Ui.margens(Ui.lp(sz, sz), 0, 0, 14, 0));
            linha.addView(Ui.texto(l, a.rotulo, 15, Theme.texto), Ui.lp(0, WRAP_CONTENT, 1));
            ImageView check = Ui.icone(l, "check", Theme.destaque, 22);
            check.setVisibility(marcados.contains(a.chave()) ? View.VISIBLE : View.INVISIBLE);
            linha.addView(check);
            linha.setOnClickListener(v -> {
                if (marcados.remove(a.chave())) check.setVisibility(View.INVISIBLE);
                else { marcados.add(a.chave()); check.setVisibility(View.VISIBLE); }
            });
            f.view(linha);
        }
        f.item("check", T.t("Pronto"), () -> {
            // Aplica o conjunto marcado: remove os desmarcados, adiciona os novos.
            for (HomeModel.Item i : new ArrayList<>(l.model.naPasta(pasta.id)))
                if (!marcados.contains(i.chave)) l.model.itens.remove(i);
            // New apps go after the remaining ones. Their relative order follows the HashSet
            // iteration, so it is not fixed.
            int ordem = l.model.naPasta(pasta.id).size();
            for (String chave : marcados) {
                if (dentro.contains(chave)) continue;
                HomeModel.Item novo = l.model.novo("app");
                novo.chave = chave;
                novo.onde = "pasta:" + pasta.id;
                novo.ordem = ordem++;
                l.model.item(novo);
            }
            l.model.arrumarPasta(pasta);
            depoisDeMudar();
        });
        // O "pronto" entra em cima, como botão de confirmar.
        View confirmar = f.lista.getChildAt(f.lista.getChildCount() - 1);
        f.lista.removeView(confirmar);
        f.lista.addView(confirmar, 0);
        f.mostrar();
    }

    /** A pasta que cresce: um retângulo arredondado na cor do ícone da pasta. */
    final class Fundo extends View {
        final RectF r = new RectF();
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float raio;

        Fundo() { super(l); p.setColor(ItemView.corPasta()); }

        @Override protected void onDraw(Canvas c) {
            // Nada a desenhar quando transparente ou vazio.
            if (p.getAlpha() <= 0 || r.isEmpty()) return;
            c.drawRoundRect(r, raio, raio, p);
        }
    }
}
