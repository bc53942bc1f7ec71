/*
 * Builds a full-screen welcome dialog that the user cannot cancel and that steps through a fixed
 * list of named pages, each built on demand and slid in over the previous one. mostrar assembles
 * the shared frame (animated background, swipeable stage, step dots, skip link and main button),
 * shows the dialog and opens page 0. From then on, ir is the path between pages, fed by the
 * button, the skip link, the back key, swipes, story taps and page timers. ir updates passo,
 * empties checagens, runs and empties aoSair, then asks montar for the new page, whose builder may
 * register fresh checks and cleanups. The trocando flag blocks navigation while an old page slides
 * out and blocks a second conclusion; concluir marks setup as done, fades the dialog out and calls
 * launcher.montarTudo.
 */
package com.bravenex.emerald;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Tela de boas-vindas em tela cheia, com uma página por passo.
 */
final class BoasVindas {

    // -- cores fixas da interface --------------------------------------------
    static final int TXT       = 0xFFF2FAF5;
    static final int TXT2      = 0xB8DCEBE2;
    static final int CARTAO    = 0x14FFFFFF;
    static final int BORDA     = 0x24FFFFFF;
    static final int ACC       = 0xFF8FD1AE;

    // cores do fundo vivo, uma linha por página
    static final int[][] PALETAS = {
            {0xFF07120D, 0xFF1F6B4D, 0xFF0E3B2A, 0xFF2D7F5E},   // abertura
            {0xFF0A1511, 0xFF2F7D60, 0xFF1A4B5C, 0xFF295F45},   // tema
            {0xFF08130F, 0xFF3A8A68, 0xFF16473A, 0xFF4E7F3C},   // icones
            {0xFF0B1410, 0xFF256B58, 0xFF2D5E74, 0xFF1C5A3E},   // estilo
            {0xFF0A120F, 0xFF1E5E47, 0xFF3B6E4B, 0xFF14453A},   // permissoes
            {0xFF06110C, 0xFF4E9C78, 0xFF2A7F62, 0xFF7CC4A0},   // pronto
            {0xFF000000, 0xFF06180F, 0xFF020A06, 0xFF0A2418},   // historia
    };

    /**
     * Serves as the Context for every view created here and receives the closing calls: its model
     * may be reset and montarTudo rebuilds the home screen when the dialog leaves.
     */
    final Launcher launcher;
    /**
     * True selects the seven-step list that includes the "estilo" page; in concluir it also allows
     * the home layout to be rebuilt from scratch.
     */
    final boolean primeira;
    /**
     * Created in mostrar; concluir dismisses it at the end of its fade, inside a try that drops
     * any exception.
     */
    Dialog dialogo;
    FrameLayout raiz;
    /**
     * Recolored by ir on each page change and by the accent picker on the "tema" page, both
     * through paleta.
     */
    FundoVivo fundo;
    FrameLayout palco;        // onde a página da vez entra e sai
    TextView botao, pular;
    /**
     * Receives irPara(p) from ir, so its highlight follows passo with a 520 ms glide.
     */
    Pontos pontos;
    /**
     * Non-null only while the "icones" page is current: icones sets it and ir clears it, so
     * listeners of a page that is already sliding out stop updating a preview nobody sees.
     */
    Previa previa;

    /**
     * The order here defines the indices used by ir, the dots and the skip link; the first and
     * last entries decide the button label and where the skip link is hidden.
     */
    final String[] passos;
    /**
     * Starts at -1 so the first ir(0) passes the p == passo check and finds no old page to slide
     * out.
     */
    int passo = -1;
    View atual;               // página na tela agora
    /**
     * Set in ir only for the 240 ms the old page takes to leave, and set in concluir permanently;
     * ir and concluir both return early while it is true.
     */
    boolean trocando;         // animando uma troca de página

    /** Checagens do passo atual — rodadas quando a janela volta a ter foco. */
    final List<Runnable> checagens = new ArrayList<>();
    /** Limpezas a rodar quando o passo atual sair. */
    final List<Runnable> aoSair = new ArrayList<>();

    /**
     * Both lists start with "abertura" and "historia" and end with "permissoes" and "pronto"; the
     * first-run list adds "estilo" after "icones". Each name is both the key montar builds a page
     * from and the key paleta colors the background from.
     */
    BoasVindas(Launcher launcher, boolean primeira) {
        this.launcher = launcher;
        this.primeira = primeira;
        this.passos = primeira
                ? new String[] {"abertura", "historia", "tema", "icones", "estilo", "permissoes", "pronto"}
                : new String[] {"abertura", "historia", "tema", "icones", "permissoes", "pronto"};
    }

    /**
     * Order: the view tree is built first, the dialog is shown, raiz fades in over 600 ms, and
     * only then does ir(0) open the first page.
     */
    void mostrar() {
        raiz = new FrameLayout(launcher);
        fundo = new FundoVivo(launcher, paleta("abertura"));
        raiz.addView(fundo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout conteudo = Ui.coluna(launcher);
        raiz.addView(conteudo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Ui.respeitarBarras(conteudo, Ui.dp(8), Ui.dp(12));

        // palco da página
        palco = new Palco();
        // Weight 1 with zero height lets the stage take whatever height the dots and the footer
        // below it leave over.
        conteudo.addView(palco, Ui.lp(MATCH_PARENT, 0, 1));

        // rodapé: pular, pontinhos e o botão principal
        FrameLayout rodape = new FrameLayout(launcher);
        rodape.setPadding(Ui.dp(24), Ui.dp(8), Ui.dp(24), Ui.dp(8));

        pular = Ui.texto(launcher, T.t("Pular"), 15, TXT2);
        pular.setPadding(Ui.dp(8), Ui.dp(14), Ui.dp(8), Ui.dp(14));
        pular.setOnClickListener(new View.OnClickListener() {
            // Jumps straight to the last page, which carries the finish button, rather than
            // finishing; ir ignores the tap when already there or while a slide runs.
            @Override public void onClick(View v) { ir(passos.length - 1); }
        });
        rodape.addView(pular, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));

        pontos = new Pontos(passos.length);
        // The dots go into conteudo, not into the footer, so they sit in their own strip of height
        // Ui.dp(24) between the stage and the footer row.
        conteudo.addView(pontos, Ui.margens(Ui.lp(MATCH_PARENT, Ui.dp(24)), 0, 4, 0, 0));

        // Starts with empty text so the first trocarTextoBotao call, made by ir(0), sets the label
        // without its swap animation.
        botao = Ui.texto(launcher, "", 15.5f, 0xFF0F3324);
        botao.setTypeface(Theme.fonteForte);
        botao.setGravity(Gravity.CENTER);
        botao.setPadding(Ui.dp(24), 0, Ui.dp(24), 0);
        botao.setMinWidth(Ui.dp(120));
        botao.setBackground(Ui.toque(Ui.redondo(TXT, 28), 28));
        botao.setElevation(Ui.dp(4));
        botao.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // On the last page the button finishes; elsewhere it advances, and when ir refuses
                // because a slide is still running the tap only plays the press animation.
                apertar(v);
                if (passo == passos.length - 1) concluir();
                else ir(passo + 1);
            }
        });
        rodape.addView(botao, new FrameLayout.LayoutParams(
                WRAP_CONTENT, Ui.dp(52), Gravity.END | Gravity.CENTER_VERTICAL));
        conteudo.addView(rodape, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        dialogo = new Dialog(launcher, R.style.Emerald_Panel);
        dialogo.setContentView(raiz, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        dialogo.setCancelable(false);   // só fecha ao concluir
        Window w = dialogo.getWindow();
        if (w != null) {
            w.setLayout(MATCH_PARENT, MATCH_PARENT);
            Ui.barrasTransparentes(w, false);
            // Zero window animations leave the alpha fade of raiz below as the only entrance
            // effect.
            w.setWindowAnimations(0);
        }

        dialogo.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                // Back acts on ACTION_UP and goes one page back; on page 0 it is still consumed,
                // so the back key cannot close the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (passo > 0) ir(passo - 1);
                    return true;
                }
                // Returning true for the ACTION_DOWN of back as well keeps the dialog from
                // handling it; any other key is passed on.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        raiz.getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override public void onWindowFocusChanged(boolean tem) {
                        // Settings screens opened from the permissions page take focus from this
                        // window; when focus comes back, each check registered by the current page
                        // reads its state again.
                        if (tem) for (Runnable r : checagens) r.run();
                    }
                });
        dialogo.show();

        // entra suave, como o resto do app
        raiz.setAlpha(0f);
        raiz.animate().alpha(1f).setDuration(600).setInterpolator(Anim.PADRAO).start();

        // ir(0) comes last because it uses palco, fundo, pontos, botao and pular, all created
        // above.
        ir(0);
    }

    // -- navegação -----------------------------------------------------------

    boolean ir(int p) {
        // Out-of-range pages, the current page and a change during a running slide all return
        // false; Palco uses that result to snap a swiped page back.
        if (p == passo || p < 0 || p >= passos.length || trocando) return false;
        // 1 for forward and -1 for back; it decides which side each page slides to.
        final int dir = p > passo ? 1 : -1;
        // passo changes before the new page is built, so runnables created by the builder that
        // compare passos[passo] already see the new page.
        passo = p;
        // Cleared before montar so only the checks the new page registers remain; otherwise the
        // old page's checks would keep running on every focus change.
        checagens.clear();
        // The old page's cleanups run before the new page is built, so the abertura auto-advance
        // callback is removed and the historia chapter timer cancelled; the list is then emptied
        // for the new page's own entries.
        for (Runnable r : aoSair) r.run();
        aoSair.clear();
        previa = null;                       // página antiga já foi embora

        final View velho = atual;
        // Added after the old page, the new one draws above it in palco while both animate.
        atual = montar(passos[p]);
        palco.addView(atual, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // entra e sai deslizando, em sentidos opostos, como ir de página
        if (velho != null) {
            // trocando clears when the old page is removed after 240 ms, while the new page's
            // entrance runs to 640 ms (120 ms delay plus 520 ms), so the next navigation can start
            // before the entrance ends.
            trocando = true;
            // With dir = 1 the old page moves Ui.dp(72) to the left and shrinks to 0.94 while the
            // new one comes from Ui.dp(96) on the right; dir = -1 mirrors both. On the first page
            // velho is null and the page simply appears under the fading raiz.
            velho.animate().translationX(-dir * Ui.dp(72)).alpha(0f).scaleX(0.94f).scaleY(0.94f)
                    .setDuration(240).setInterpolator(Anim.SAI)
                    .withEndAction(new Runnable() {
                        @Override public void run() {
                            palco.removeView(velho);
                            trocando = false;
                        }
                    }).start();
            atual.setTranslationX(dir * Ui.dp(96));
            atual.setAlpha(0f);
            atual.animate().translationX(0).alpha(1f).setStartDelay(120)
                    .setDuration(520).setInterpolator(Anim.ENTRA).start();
        }
        // e os filhos sobem em cascata, como os menus do app
        if (atual instanceof ViewGroup && !"abertura".equals(passos[p])
                && !"historia".equals(passos[p])) {
            // Reached only for pages other than "abertura" and "historia", which run their own
            // entrance timing.
            ViewGroup vg = (ViewGroup) atual;
            // When the page wraps a single ViewGroup, the cascade targets that inner group's
            // children instead of the lone wrapper.
            ViewGroup alvo = vg.getChildCount() == 1 && vg.getChildAt(0) instanceof ViewGroup
                    ? (ViewGroup) vg.getChildAt(0) : vg;
            Anim.cascata(alvo, 36, 70);
        }

        fundo.mudarCores(paleta(passos[p]));
        pontos.irPara(p);
        // The label is "Começar" on page 0, "Ir para a tela inicial" on the last page and
        // "Continuar" in between, each passed through T.t; trocarTextoBotao ignores a label equal
        // to the current one.
        trocarTextoBotao(p == 0 ? T.t("Começar")
                : p == passos.length - 1 ? T.t("Ir para a tela inicial")
                : T.t("Continuar"));
        // The skip link shows only on middle pages; with seven steps that is pages 1 to 5.
        // Clickability follows, so a faded-out link cannot be tapped.
        boolean meio = p > 0 && p < passos.length - 1;
        pular.animate().alpha(meio ? 1f : 0f).setDuration(Anim.MEDIO).start();
        pular.setClickable(meio);
        return true;
    }

    /** Cores do fundo pra cada página (índice em PALETAS). */
    static int[] paleta(String p) {
        // Math.min keeps the row index inside PALETAS; indicePaleta returns 0 to 6, matching the
        // seven rows.
        int[] base = PALETAS[Math.min(PALETAS.length - 1, indicePaleta(p))];
        // Com o destaque "emerald", ou na história, o fundo fica com as cores
        // da página; com outro destaque, ganha o matiz dele.
        if ("emerald".equals(Prefs.s("destaque")) || "historia".equals(p)) return base;
        // For any other accent, each base color keeps its HSV value, takes the accent's hue and
        // has its saturation capped at max(0.25, accent saturation × 1.6). With accent saturation
        // 0.3 the cap is 0.48, so a base color at 0.7 drops to 0.48 and one at 0.2 stays; an
        // accent at 0.1 gives a cap of 0.25. Alpha is forced to 255.
        float[] hsv = new float[3];
        Color.colorToHSV(Theme.destaque, hsv);
        int[] troc = new int[base.length];
        float[] tmp = new float[3];
        for (int i = 0; i < base.length; i++) {
            Color.colorToHSV(base[i], tmp);
            tmp[0] = hsv[0];                                       // o matiz do destaque
            tmp[1] = Math.min(tmp[1], Math.max(0.25f, hsv[1] * 1.6f));
            troc[i] = Color.HSVToColor(255, tmp);
        }
        return troc;
    }

    /**
     * Names outside the switch, "abertura" included, map to row 0.
     */
    static int indicePaleta(String p) {
        switch (p) {
            case "tema":        return 1;
            case "icones":      return 2;
            case "estilo":      return 3;
            case "permissoes":  return 4;
            case "pronto":      return 5;
            case "historia":    return 6;
            default:            return 0;
        }
    }

    /**
     * Does nothing when the label already matches, and an empty button gets the text at once.
     * Otherwise the old label fades and drops Ui.dp(6) in 120 ms, the text is swapped, and the new
     * label rises from Ui.dp(6) above over 260 ms.
     */
    void trocarTextoBotao(final String s) {
        if (s.contentEquals(botao.getText())) return;
        if (botao.getText().length() == 0) { botao.setText(s); return; }
        // ViewPropertyAnimator keeps a start delay set earlier on the same view, such as the 2400
        // ms the "abertura" page gives the button, so both steps reset it to 0.
        botao.animate().alpha(0f).translationY(Ui.dp(6)).setStartDelay(0).setDuration(120)
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        botao.setText(s);
                        botao.setTranslationY(-Ui.dp(6));
                        botao.animate().alpha(1f).translationY(0).setStartDelay(0)
                                .setDuration(260).setInterpolator(Anim.ENTRA).start();
                    }
                }).start();
    }

    /**
     * Presses to 0.92 scale in 80 ms, then springs back to 1 with an overshoot over 380 ms; used
     * as tap feedback on the button, cards, dots and rows.
     */
    static void apertar(final View v) {
        Ui.leve(v);
        v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).setInterpolator(Anim.PADRAO)
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(380)
                                .setInterpolator(new OvershootInterpolator(3f)).start();
                    }
                }).start();
    }

    /** Marca como iniciado, fecha a tela e monta a tela inicial. */
    void concluir() {
        // Returns while a slide runs, then sets trocando permanently, so a second tap cannot run
        // the closing twice and ir stops working while the dialog fades.
        if (trocando) return;
        trocando = true;
        // Stored first, before the home model is touched.
        Prefs.put("iniciado", true);
        // The same call the shape picker makes after saving a new "forma".
        IconProvider.get(launcher).limpar();
        // The home grid is rebuilt only on a first run whose saved style is not "limpa"; an empty
        // value also differs from "limpa" and takes this branch.
        if (primeira && !"limpa".equals(Prefs.s("estilo_inicio"))) {
            // recomeça a tela inicial do zero
            launcher.model.itens.clear();
            launcher.model.paginas = 1;
            PrimeiraVez.montar(launcher);
        }

        // The stage zooms to 1.12 and fades in 360 ms; raiz starts fading 160 ms later, and only
        // at the end of that fade is the dialog dismissed and the home screen built.
        palco.animate().scaleX(1.12f).scaleY(1.12f).alpha(0f).setDuration(360)
                .setInterpolator(Anim.SAI).start();
        raiz.animate().alpha(0f).setStartDelay(160).setDuration(Anim.LONGO).setInterpolator(Anim.PADRAO)
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        try { dialogo.dismiss(); } catch (Exception e) {}
                        // The flag is cleared before montarTudo runs.
                        launcher.jaEntrou = false;
                        launcher.montarTudo();
                    }
                }).start();
    }

    // -- páginas -------------------------------------------------------------

    View montar(String p) {
        // The default branch covers "abertura" and any name not listed.
        switch (p) {
            case "tema":         return tema();
            case "icones":       return icones();
            case "estilo":       return estilo();
            case "permissoes":   return permissoes();
            case "pronto":       return pronto();
            case "historia":     return historia();
            default:             return abertura();
        }
    }

    /**
     * Centered, padded column that each page except "historia" starts from.
     */
    LinearLayout pagina() {
        LinearLayout l = Ui.coluna(launcher);
        l.setGravity(Gravity.CENTER);
        l.setPadding(Ui.dp(24), Ui.dp(12), Ui.dp(24), Ui.dp(8));
        return l;
    }

    /**
     * baixo may be null, in which case only the small uppercase label and the title are added;
     * acima is uppercased with the device's default locale.
     */
    void cabecalho(LinearLayout l, String acima, String titulo, String baixo) {
        TextView a = Ui.texto(launcher, acima.toUpperCase(), 12, ACC);
        a.setTypeface(Theme.fonteForte);
        a.setLetterSpacing(0.16f);
        a.setGravity(Gravity.CENTER);
        l.addView(a, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        TextView t = Ui.titulo(launcher, titulo, 30);
        t.setTextColor(TXT);
        t.setGravity(Gravity.CENTER);
        t.setLetterSpacing(-0.02f);
        l.addView(t, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 8, 0, 0));
        if (baixo != null) {
            TextView b = Ui.texto(launcher, baixo, 15, TXT2);
            b.setGravity(Gravity.CENTER);
            b.setLineSpacing(0, 1.15f);
            l.addView(b, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 8, 8, 8, 0));
        }
    }

    /**
     * Selected cards get a brighter fill and a thicker ACC stroke; others use CARTAO with a
     * Ui.dp(1) BORDA stroke. The permissions box uses the unselected look.
     */
    static GradientDrawable cartao(boolean aceso) {
        GradientDrawable g = Ui.redondo(aceso ? 0x2EFFFFFF : CARTAO, 22);
        g.setStroke(Ui.dp(aceso ? 2 : 1), aceso ? ACC : BORDA);
        return g;
    }

    // -- página: abertura ------------------------------------------------------

    View abertura() {
        // Timeline of the first page: letters start at 1500 ms plus 70 ms each, so the last of the
        // seven starts at 1920 ms and settles at 2540 ms; the phrase starts at 2150 ms, the main
        // button at 2400 ms and the hint at 2500 ms, and the page advances by itself at 4200 ms.
        final LinearLayout l = pagina();

        GemaAnimada gema = new GemaAnimada(launcher, true);
        l.addView(gema, Ui.lp(Ui.dp(156), Ui.dp(156)));
        gema.setElevation(Ui.dp(10));
        // The outline rounds its corners at 23% of the width and uses half alpha, which shapes and
        // lightens the shadow cast by the Ui.dp(10) elevation.
        gema.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getWidth() * 0.23f);
                o.setAlpha(0.5f);
            }
        });
        gema.tocar(350);

        // "Emerald" letra por letra, como o nome aparecendo aos poucos
        LinearLayout nome = Ui.linha(launcher);
        nome.setGravity(Gravity.CENTER);
        String n = "Emerald";
        for (int i = 0; i < n.length(); i++) {
            TextView ch = Ui.titulo(launcher, String.valueOf(n.charAt(i)), 46);
            ch.setTextColor(TXT);
            ch.setAlpha(0f);
            ch.setTranslationY(Ui.dp(26));
            // Each letter starts tilted -70° around the X axis and Ui.dp(26) lower, and flips up
            // as it fades in.
            ch.setRotationX(-70);
            ch.animate().alpha(1f).translationY(0).rotationX(0)
                    .setStartDelay(1500 + i * 70L).setDuration(620)
                    .setInterpolator(Anim.ENTRA).start();
            nome.addView(ch);
        }
        l.addView(nome, Ui.margens(Ui.lp(WRAP_CONTENT, WRAP_CONTENT), 0, 28, 0, 0));

        TextView frase = Ui.texto(launcher, T.t("Sua tela inicial, do seu jeito."), 17, TXT2);
        frase.setGravity(Gravity.CENTER);
        frase.setAlpha(0f);
        frase.setTranslationY(Ui.dp(12));
        frase.animate().alpha(1f).translationY(0).setStartDelay(2150)
                .setDuration(700).setInterpolator(Anim.ENTRA).start();
        l.addView(frase, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 10, 0, 0));

        TextView dica = Ui.texto(launcher, T.t("Leve, bonita e cheia de ajustes. Vamos deixar tudo pronto em poucos toques."), 14, 0x80DCEBE2);
        dica.setGravity(Gravity.CENTER);
        dica.setLineSpacing(0, 1.15f);
        dica.setAlpha(0f);
        dica.animate().alpha(1f).setStartDelay(2500).setDuration(800).start();
        l.addView(dica, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 16, 10, 16, 0));

        // Runs during montar, before ir sets the label, so the shared button appears at 2400 ms
        // with its label already in place.
        botao.setAlpha(0f);
        botao.setTranslationY(Ui.dp(16));
        botao.animate().alpha(1f).translationY(0).setStartDelay(2400)
                .setDuration(600).setInterpolator(Anim.ENTRA).start();

        // The page-name check makes a late run do nothing once another page is current; the aoSair
        // entry below also removes the callback when the page is left.
        final Runnable auto = new Runnable() {
            @Override public void run() {
                if (passos[passo].equals("abertura")) ir(passo + 1);
            }
        };
        l.postDelayed(auto, 4200);
        aoSair.add(new Runnable() {
            @Override public void run() { l.removeCallbacks(auto); }
        });
        return l;
    }

    // -- página: tema ------------------------------------------------------------

    View tema() {
        LinearLayout l = pagina();
        cabecalho(l, T.t("Aparência"), T.t("Claro ou escuro?"),
                T.t("Os menus, a gaveta e os painéis seguem a sua escolha."));

        LinearLayout linha = Ui.linha(launcher);
        linha.setGravity(Gravity.CENTER);
        final String[] ids = {"auto", "claro", "escuro"};
        final String[] nomes = {T.t("Automático"), T.t("Claro"), T.t("Escuro")};
        final List<LinearLayout> cards = new ArrayList<>();
        // Three cards, one per theme id; each holds a Mini preview of type "tema:" + id and keeps
        // its id in the view tag for the highlight loop.
        for (int i = 0; i < 3; i++) {
            final String id = ids[i];
            final LinearLayout card = Ui.coluna(launcher);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(Ui.dp(10), Ui.dp(14), Ui.dp(10), Ui.dp(12));
            Mini m = new Mini("tema:" + id);
            card.addView(m, Ui.lp(Ui.dp(64), Ui.dp(124)));
            TextView rot = Ui.texto(launcher, nomes[i], 14, TXT);
            rot.setGravity(Gravity.CENTER);
            card.addView(rot, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 10, 0, 0));
            card.setTag(id);
            cards.add(card);
            // A tap always plays the press and the pulse; an id already saved stops there.
            // Otherwise the choice is saved, Theme.atualizar runs with launcher, and each card is
            // redrawn lit or plain by comparing its tag.
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    apertar(v);
                    ((Mini) card.getChildAt(0)).pulsar();
                    if (id.equals(Prefs.s("tema"))) return;
                    Prefs.put("tema", id);
                    Theme.atualizar(launcher);
                    for (LinearLayout c : cards) c.setBackground(cartao(id.equals(c.getTag())));
                }
            });
            linha.addView(card, Ui.margens(Ui.lp(0, WRAP_CONTENT, 1), 5, 0, 5, 0));
        }
        l.addView(linha, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 32, 0, 0));
        // The lit card is the one whose tag equals the saved "tema"; when the saved value matches
        // none of the three ids, no card is lit.
        String atual = Prefs.s("tema");
        for (LinearLayout c : cards) {
            boolean aceso = atual.equals(c.getTag());
            c.setBackground(cartao(aceso));
            // Only the lit card replays its build-up animation; the other previews keep prog at 1
            // and appear complete.
            if (aceso) ((Mini) c.getChildAt(0)).tocar(true);
        }

        TextView t = Ui.texto(launcher, T.t("Cor de destaque"), 14, TXT2);
        t.setGravity(Gravity.CENTER);
        l.addView(t, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 28, 0, 10));
        LinearLayout cores = Ui.linha(launcher);
        cores.setGravity(Gravity.CENTER);
        // Entries starting with '#' are parsed as colors by Bolinha; "emerald" and "papel" get
        // fixed fills there.
        final String[] ids2 = {"emerald", "#5B9E9A", "#5E8FB0", "#7A86B8", "#B5859A", "#C7A06A", "papel"};
        final List<View> bolas = new ArrayList<>();
        for (final String cor : ids2) {
            View b = new Bolinha(cor);
            b.setTag(cor);
            bolas.add(b);
            // Unlike the theme cards, there is no check for an unchanged value. Each dot is
            // invalidated so the selection ring moves, and the background is re-tinted through
            // paleta("tema") with the new accent hue.
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    apertar(v);
                    Prefs.put("destaque", cor);
                    Theme.atualizar(launcher);
                    for (View bb : bolas) bb.invalidate();
                    fundo.mudarCores(paleta("tema"));
                }
            });
            cores.addView(b, Ui.margens(Ui.lp(Ui.dp(36), Ui.dp(36)), 5, 0, 5, 0));
        }
        l.addView(cores);
        return l;
    }

    /** A bolinha de cor — "papel" vira um degradê circular. */
    final class Bolinha extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String id;

        Bolinha(String id) { super(launcher); this.id = id; }

        /**
         * Reads the saved accent on each draw, so invalidation alone moves the selection. A
         * selected dot fills r - Ui.dp(5) and adds a Ui.dp(2) TXT ring at r - Ui.dp(1); an
         * unselected one fills r - Ui.dp(2).
         */
        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(cx, cy);
            boolean sel = id.equals(Prefs.s("destaque"));
            p.setStyle(Paint.Style.FILL);
            if ("papel".equals(id)) {
                // The sweep begins and ends on ACC, so there is no visible seam where it closes on
                // itself.
                p.setShader(new SweepGradient(cx, cy, new int[]{
                        ACC, 0xFF5E8FB0, 0xFFB5859A, 0xFFC7A06A, ACC}, null));
            } else {
                p.setColor("emerald".equals(id) ? 0xFF4E9C78 : Color.parseColor(id));
            }
            c.drawCircle(cx, cy, sel ? r - Ui.dp(5) : r - Ui.dp(2), p);
            // The shader is dropped after the fill so the selection ring is drawn in a plain
            // color.
            p.setShader(null);
            if (sel) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Ui.dp(2));
                p.setColor(TXT);
                c.drawCircle(cx, cy, r - Ui.dp(1), p);
            }
        }
    }

    // -- página: ícones ----------------------------------------------------------

    View icones() {
        LinearLayout l = pagina();
        cabecalho(l, T.t("Ícones"), T.t("Do seu tamanho"),
                T.t("Escolha o formato e arraste para ajustar. A prévia muda na hora."));
        // Kept in the field so the size slider and the shape taps can reach it; ir sets the field
        // back to null when the page is left.
        previa = new Previa(launcher);
        l.addView(previa, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 24, 0, 0));

        HorizontalScrollView rolagem = new HorizontalScrollView(launcher);
        rolagem.setHorizontalScrollBarEnabled(false);
        rolagem.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout linha = Ui.linha(launcher);
        linha.setPadding(0, Ui.dp(16), 0, Ui.dp(4));
        final List<View> formas = new ArrayList<>();
        // One tappable item per name in IconProvider.FORMAS: a Forma sample above a label of at
        // most two lines.
        for (final String nome : IconProvider.FORMAS) {
            LinearLayout item = Ui.coluna(launcher);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            final Forma fv = new Forma(nome);
            item.addView(fv, Ui.lp(Ui.dp(52), Ui.dp(52)));
            TextView rot = Ui.texto(launcher, IconProvider.nomeForma(nome), 11, TXT2);
            rot.setGravity(Gravity.CENTER);
            rot.setMaxLines(2);
            rot.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(rot, Ui.margens(Ui.lp(Ui.dp(66), WRAP_CONTENT), 0, 4, 0, 0));
            formas.add(fv);
            item.setOnClickListener(new View.OnClickListener() {
                // The press animation plays on the sample, not the whole item. After saving
                // "forma" and calling limpar on the icon provider, each sample is invalidated so
                // the highlight moves, and the preview reloads if the page is still current.
                @Override public void onClick(View v) {
                    apertar(fv);
                    Prefs.put("forma", nome);
                    IconProvider.get(launcher).limpar();
                    for (View f : formas) f.invalidate();
                    if (previa != null) previa.recarregar();
                }
            });
            linha.addView(item);
        }
        rolagem.addView(linha);
        l.addView(rolagem, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        Deslizante tamanho = new Deslizante(launcher, 40, 72, 2, Prefs.i("tamanho_icone"), " dp");
        tamanho.corTrilho = 0x33FFFFFF;
        tamanho.corCheia = ACC;
        tamanho.corTextoBalao = 0xFF0F3324;
        tamanho.ouvinte = new Deslizante.Ouvinte() {
            // The preview follows each change, while the preference is written only when the
            // slider passes salvar as true.
            @Override public void mudou(int valor, boolean salvar) {
                if (previa != null) {
                    previa.tamanhoDp = valor;
                    previa.invalidate();
                }
                if (salvar) Prefs.put("tamanho_icone", valor);
            }
        };
        l.addView(tamanho, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 4, 0, 0));
        TextView rotulo = Ui.texto(launcher, T.t("Tamanho dos ícones"), 13, TXT2);
        rotulo.setGravity(Gravity.CENTER);
        l.addView(rotulo, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        return l;
    }

    /** Amostra de um formato de ícone; o escolhido fica aceso e com contorno. */
    final class Forma extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String nome;

        Forma(String nome) { super(launcher); this.nome = nome; }

        /**
         * The shape fills the smaller side minus Ui.dp(12), centered. The selected outline uses a
         * shape Ui.dp(9) larger, shifted Ui.dp(4.5) up and left, half the growth, so it sits
         * evenly around the fill.
         */
        @Override protected void onDraw(Canvas c) {
            boolean sel = nome.equals(Prefs.s("forma"));
            float tam = Math.min(getWidth(), getHeight()) - Ui.dp(12);
            Path forma = IconProvider.forma(nome, tam);
            forma.offset((getWidth() - tam) / 2f, (getHeight() - tam) / 2f);
            p.setStyle(Paint.Style.FILL);
            p.setColor(sel ? ACC : 0x33FFFFFF);
            c.drawPath(forma, p);
            if (sel) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Ui.dp(2));
                p.setColor(TXT);
                Path borda = IconProvider.forma(nome, Ui.dp(9) + tam);
                borda.offset((getWidth() - tam) / 2f - Ui.dp(4.5f), (getHeight() - tam) / 2f - Ui.dp(4.5f));
                c.drawPath(borda, p);
            }
        }
    }

    /** Um Mini-mockup desenhado à mão. Anima um "pop" em cascata quando entra/muda. */
    final class Mini extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        /**
         * Drives prog from 0 to 1 in tocar; cancelled before any new start and by pulsar.
         */
        ValueAnimator anim;
        /**
         * Starts at 1, so a preview that never plays is drawn complete.
         */
        float prog = 1f; /* 0 a 1 */
        final String tipo;

        /**
         * tipo is "tema:" or "estilo:" plus an id; onDraw picks the background and the content
         * from its prefix and suffix.
         */
        Mini(String tipo) { super(launcher); this.tipo = tipo; }

        /**
         * tocar(false) snaps to the finished drawing; tocar(true) replays the build-up over 900 ms
         * with linear timing, leaving the per-block easing to peca.
         */
        void tocar(boolean animar) {
            if (anim != null) anim.cancel();
            if (!animar) { prog = 1f; invalidate(); return; }
            anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(900);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator va) {
                    prog = (Float) va.getAnimatedValue();
                    invalidate();
                }
            });
            anim.start();
        }

        /**
         * Stops any build-up, shows the finished drawing and bounces the view's scale from 0.88
         * back to 1.
         */
        void pulsar() {
            if (anim != null) anim.cancel();
            prog = 1f; invalidate();
            animate().cancel();
            setScaleX(0.88f); setScaleY(0.88f);
            animate().scaleX(1f).scaleY(1f).setDuration(Anim.LONGO)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
        }

        /** Easing com "sobressalto" pra estourar os blocos na hora. */
        float peca(int ix) {
            // Each piece starts 0.075 of prog after the previous one and takes 0.4 of prog to
            // finish, so the last index, 8, ends at prog 1. For example, ix=2 runs from prog 0.15
            // to 0.55. The curve is an ease-out-back: 0 at x=0, above 1 near the end, and 1 at x=1.
            float x = Math.max(0, Math.min(1, (prog - ix * 0.075f) / 0.4f));
            // c3 = c1 + 1 makes the curve 0 at x = 0 and 1 at x = 1; at x = 0.5 it gives 1 -
            // 2.70158 × 0.125 + 1.70158 × 0.25 ≈ 1.088, the overshoot.
            float c1 = 1.70158f, c3 = c1 + 1.0f;
            return 1.0f + c3 * (float) Math.pow(x - 1.0, 3.0) + c1 * (float) Math.pow(x - 1.0, 2.0);
        }

        void bloco(Canvas c, int ix, float x, float y, float w, float h, float rx, int cor) {
            // Blocks whose scale is still near 0 are skipped. The rectangle and its corner radius
            // scale around the block's center, so an overshoot above 1 briefly draws it larger,
            // while alpha is scaled by s capped at 1.
            float s = peca(ix);
            if (s <= 0.01f) return;
            float cx = x + w / 2f, cy = y + h / 2f;
            r.set(cx - w / 2 * s, cy - h / 2 * s, cx + w / 2 * s, cy + h / 2 * s);
            p.setColor(cor);
            p.setAlpha((int) (Color.alpha(cor) * Math.min(1f, s)));
            c.drawRoundRect(r, rx * s, rx * s, p);
        }

        /**
         * Indices 0 to 6 give the panel, four lines, the header bar and the accent dot their own
         * start times in peca; the lines alternate between full width and 70% width.
         */
        void menu(Canvas c, float W, float H, float pad, float alt, boolean claro) {
            bloco(c, 0, pad, H * 0.42f, W - 2 * pad, H * 0.50f, Ui.dp(7), claro ? 0xFFFFFFFF : 0xFF22332A);
            for (int i = 0; i < 4; i++)
                bloco(c, 1 + i, pad * 1.8f, H * 0.48f + i * H * 0.10f, (W - 3.6f * pad) * (i % 2 == 0 ? 1f : 0.7f), H * 0.035f, Ui.dp(2), claro ? 0x33193A2A : 0x40FFFFFF);
            bloco(c, 5, W / 2f - 0.2f * W, H * 0.12f, W * 0.4f, H * 0.07f, Ui.dp(3), claro ? 0xFF2D5C45 : 0xFFE8F2EC);
            bloco(c, 6, pad * 1.8f, H * 0.48f, alt * 0.6f, alt * 0.6f, alt, ACC);
        }

        /**
         * Background and border come first, then the content by prefix: "estilo" previews get a
         * green gradient, "tema:auto" a hard light/dark split, and the others a plain light or
         * dark fill.
         */
        @Override protected void onDraw(Canvas c) {
            float W = getWidth(), H = getHeight(), rr = Ui.dp(12);
            boolean claro = tipo.endsWith("claro"), auto = tipo.endsWith("auto");
            r.set(0, 0, W, H);
            p.setStyle(Paint.Style.FILL);
            if (tipo.startsWith("estilo")) {
                p.setShader(new LinearGradient(0, 0, W, H, 0xFF2D6B52, 0xFF10261C, Shader.TileMode.CLAMP));
            } else if (auto) {
                // Repeating each color at the 0.5 stop gives a sharp edge instead of a blend:
                // light toward the top-left corner, dark toward the bottom-right.
                p.setShader(new LinearGradient(0, 0, W, H, new int[]{0xFFE8F2EC, 0xFFE8F2EC, 0xFF14201A, 0xFF14201A}, new float[]{0f, 0.5f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            } else p.setColor(claro ? 0xFFE8F2EC : 0xFF14201A);

            c.drawRoundRect(r, rr, rr, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Ui.dp(1.5f));
            p.setColor(0x40FFFFFF);
            c.drawRoundRect(r, rr, rr, p);
            p.setStyle(Paint.Style.FILL);

            // pad is 14% of the width, g splits the remaining width into four icon columns, and
            // cs, 72% of a column, is used as the icon size.
            float pad = W * 0.14f, g = (W - 2 * pad) / 4, cs = g * 0.72f;

            if (tipo.startsWith("tema")) {
                if (!auto) {
                    menu(c, W, H, pad, cs, claro);
                } else {
                    // The split line passes through the center along (H, -W), perpendicular to the
                    // gradient's axis from (0,0) to (W,H), so it lies on the light/dark edge. The
                    // other two corners are pushed along -(W, H), and the diag factor makes the
                    // polygon cover the whole light half; the light menu draws inside it and the
                    // dark menu outside.
                    float diag = W + H, cx = W / 2f, cy = H / 2f;
                    Path left = new Path();
                    left.moveTo(cx + H * diag, cy - W * diag); left.lineTo(cx - H * diag, cy + W * diag);
                    left.lineTo(cx - H * diag - W * diag, cy + W * diag - H * diag);
                    left.lineTo(cx + H * diag - W * diag, cy - W * diag - H * diag);
                    left.close();

                    c.save(); c.clipPath(left);
                    menu(c, W, H, pad, cs, true);
                    c.restore();

                    c.save(); c.clipOutPath(left);
                    menu(c, W, H, pad, cs, false);
                    c.restore();
                }
            } else {
                // sub is the text after the colon. After the two header blocks ix is 2; "widgets"
                // adds blocks 2 and 3; "pastas" uses 2 and 3 for the first folder and its tiles, 3
                // and 4 for the second, and then ix becomes 5.
                String sub = tipo.substring(tipo.indexOf(':') + 1);
                bloco(c, 0, W / 2f - 0.28f * W, H * 0.10f, W * 0.56f, H * 0.075f, Ui.dp(3), TXT);
                bloco(c, 1, W / 2f - 0.18f * W, H * 0.20f, W * 0.36f, H * 0.025f, Ui.dp(2), 0x99F2FAF5);
                int ix = 2;
                if ("widgets".equals(sub)) {
                    bloco(c, ix++, pad, H * 0.30f, W - 2 * pad, H * 0.13f, Ui.dp(6), 0x40FFFFFF);
                    bloco(c, ix++, pad * 1.6f, H * 0.33f, cs * 0.7f, cs * 0.7f, cs, ACC);
                } else if ("pastas".equals(sub)) {
                    float pw = (W - 2 * pad - Ui.dp(4)) / 2;
                    for (int k = 0; k < 2; k++) {
                        float px = pad + k * (pw + Ui.dp(4));
                        bloco(c, ix, px, H * 0.30f, pw, pw, Ui.dp(6), 0x40FFFFFF);
                        // Tiles where j % 2 equals k are ACC, so the left folder highlights its
                        // left column and the right folder its right column.
                        for (int j = 0; j < 4; j++)
                            bloco(c, ix + 1, px + (0.16f + (j % 2) * 0.42f) * pw, H * 0.30f + (0.16f + (j / 2) * 0.42f) * pw, pw * 0.26f, pw * 0.26f, Ui.dp(2), (j % 2 == k) ? ACC : 0xCCF2FAF5);
                        ix++;
                    }
                    ix++;
                }
                // The four icons share two indices, two icons per index; with "pastas" they take 5
                // and 6, the dock bar 7 and the dock icons 8, the last index peca times to end at
                // prog 1. "limpa" ends at 5 and "widgets" at 7.
                for (int k = 0; k < 4; k++)
                    bloco(c, ix + k / 2, pad + k * g + (g - cs) / 2, H * 0.64f, cs, cs, cs * 0.32f, k == 1 ? ACC : 0xD9F2FAF5);
                ix += 2;
                bloco(c, ix++, pad, H * 0.76f, W - 2 * pad, H * 0.06f, H * 0.03f, 0x40FFFFFF);
                for (int k = 0; k < 4; k++)
                    bloco(c, ix, pad + k * g + (g - cs) / 2, H * 0.86f, cs, cs, cs * 0.32f, 0xD9F2FAF5);
            }
        }
    }

    // -- página: estilo da tela inicial ------------------------------------------

    View estilo() {
        LinearLayout l = pagina();
        cabecalho(l, T.t("Tela inicial"), T.t("Como você prefere?"),
                T.t("Dá para mudar tudo depois, peça por peça."));

        final String[] ids = {"limpa", "widgets", "pastas"};
        final String[] nomes = {T.t("Limpa"), T.t("Com widgets"), T.t("Organizada")};
        final String[] desc = {T.t("Relógio e seus apps"), T.t("Agenda, clima e música"),
                T.t("Pastas grandes por tipo")};
        LinearLayout cards = Ui.linha(launcher);
        final List<LinearLayout> lista = new ArrayList<>();
        // An empty saved style is shown as "limpa", but nothing is saved until a card is tapped.
        String sel = Prefs.s("estilo_inicio").isEmpty()
                ? "limpa" : Prefs.s("estilo_inicio");
        for (int i = 0; i < 3; i++) {
            final String id = ids[i];
            final LinearLayout card = Ui.coluna(launcher);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(Ui.dp(8), Ui.dp(14), Ui.dp(8), Ui.dp(12));
            Mini m = new Mini("estilo:" + id);
            card.addView(m, Ui.lp(Ui.dp(70), Ui.dp(136)));
            TextView rot = Ui.texto(launcher, nomes[i], 14, TXT);
            rot.setTypeface(Theme.fonteForte);
            rot.setGravity(Gravity.CENTER);
            card.addView(rot, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 10, 0, 0));
            TextView d = Ui.texto(launcher, desc[i], 11.5f, TXT2);
            d.setGravity(Gravity.CENTER);
            card.addView(d, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 2, 0, 0));
            card.setTag(id);
            lista.add(card);
            // Same pattern as the theme cards: pulse on each tap, stop if unchanged, else save and
            // repaint the highlights; no theme refresh follows here.
            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    apertar(v);
                    ((Mini) card.getChildAt(0)).pulsar();
                    if (id.equals(Prefs.s("estilo_inicio"))) return;
                    Prefs.put("estilo_inicio", id);
                    for (LinearLayout c : lista) c.setBackground(cartao(id.equals(c.getTag())));
                }
            });
            card.setBackground(cartao(id.equals(sel)));
            if (id.equals(sel)) ((Mini) card.getChildAt(0)).tocar(true);
            cards.addView(card, Ui.margens(Ui.lp(0, WRAP_CONTENT, 1), 4, 0, 4, 0));
        }
        l.addView(cards, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 32, 0, 0));
        return l;
    }

    // -- página: permissões ------------------------------------------------------

    View permissoes() {
        // Five rows; the first four pass a Feito check that turns their button into a tick, and
        // the last passes none and keeps an "Abrir" button.
        LinearLayout l = pagina();
        cabecalho(l, T.t("Quase lá"), T.t("Deixe tudo funcionando"),
                T.t("Tudo opcional. Nada sai do seu celular."));

        LinearLayout caixa = Ui.coluna(launcher);
        caixa.setBackground(cartao(false));
        caixa.setPadding(0, Ui.dp(6), 0, Ui.dp(6));

        perm(caixa, "gema", T.t("Tela inicial padrão"), T.t("O botão de início abre o Emerald"), new Feito() {
            @Override public boolean ok() { return ehPadrao(); }
        }, new Runnable() {
            @Override public void run() { launcher.abrirIntent(new Intent(Settings.ACTION_HOME_SETTINGS)); }
        });
        perm(caixa, "sino", T.t("Pontinhos de notificação"), T.t("E controles de música no widget"), new Feito() {
            @Override public boolean ok() { return temNotificacoes(); }
        }, new Runnable() {
            @Override public void run() {
                launcher.abrirIntent(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        perm(caixa, "calendario", T.t("Agenda na tela inicial"), T.t("Seus próximos compromissos no widget"), new Feito() {
            @Override public boolean ok() {
                return launcher.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED;
            }
        }, new Runnable() {
            @Override public void run() { launcher.pedirPermissao(android.Manifest.permission.READ_CALENDAR); }
        });
        perm(caixa, "sol", T.t("Clima"), T.t("Escolha sua cidade (grátis, sem conta)"), new Feito() {
            @Override public boolean ok() { return !Prefs.s("cidade").isEmpty(); }
        }, new Runnable() {
            @Override public void run() {
                // The picker's callback reruns the current checks at once, so the weather row
                // updates without waiting for a focus change.
                launcher.escolherCidade(new Runnable() {
                    @Override public void run() { for (Runnable r : checagens) r.run(); }
                });
            }
        });
        perm(caixa, "imagem", T.t("Papel de parede verde"), T.t("Combina com o Emerald"), null, new Runnable() {
            @Override public void run() { Papeis.escolher(launcher); }
        });
        l.addView(caixa, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 28, 0, 0));
        return l;
    }

    /**
     * Tells whether a row's item is already in place; perm polls it when the row is built and on
     * each check run.
     */
    interface Feito { boolean ok(); }

    /** uma linha da caixinha: some o botão e surge um check quando vira ✓. */
    void perm(LinearLayout caixa, String icone, String nome, String corpo,
              final Feito feito, final Runnable acao) {
        // The button and the tick share a centered FrameLayout and only one of them is visible.
        // The whole row is the tap target, and acao runs whether the item is done or not.
        LinearLayout l = Ui.linha(launcher);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        l.setBackground(Ui.toque(null, 22));

        ImageView ic = Ui.icone(launcher, icone, ACC, 22);
        ic.setPadding(Ui.dp(11), Ui.dp(11), Ui.dp(11), Ui.dp(11));
        ic.setBackground(Ui.redondo(0x1FFFFFFF, 16));
        l.addView(ic, Ui.lp(Ui.dp(44), Ui.dp(44)));

        LinearLayout txt = Ui.coluna(launcher);
        TextView a = Ui.texto(launcher, nome, 15.5f, TXT);
        txt.addView(a);
        TextView b = Ui.texto(launcher, corpo, 12.5f, TXT2);
        txt.addView(b);
        l.addView(txt, Ui.margens(Ui.lp(0, WRAP_CONTENT, 1), 14, 0, 10, 0));

        FrameLayout lado = new FrameLayout(launcher);
        final TextView quero = Ui.texto(launcher, T.t("Permitir"), 13, 0xFF0F3324);
        quero.setTypeface(Theme.fonteForte);
        quero.setPadding(Ui.dp(14), Ui.dp(7), Ui.dp(14), Ui.dp(7));
        quero.setBackground(Ui.redondo(ACC, 16));
        // With no check the row is only an action, so its button reads "Abrir" instead of
        // "Permitir".
        if (feito == null) quero.setText(T.t("Abrir"));
        lado.addView(quero, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        final ImageView ok = Ui.icone(launcher, "check", 0xFF0F3324, 18);
        ok.setPadding(Ui.dp(7), Ui.dp(7), Ui.dp(7), Ui.dp(7));
        ok.setBackground(Ui.redondo(ACC, 16));
        ok.setVisibility(View.GONE);
        lado.addView(ok, new FrameLayout.LayoutParams(Ui.dp(32), Ui.dp(32), Gravity.CENTER));
        l.addView(lado);

        l.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { apertar(v); acao.run(); }
        });
        caixa.addView(l);

        if (feito != null) {
            // ultimo starts false, matching the initial layout (button shown, tick gone), so a
            // false first result changes nothing. Later runs act only on a change, so repeated
            // focus events do not replay the tick animation; a change back to false restores the
            // button without animation.
            final boolean[] ultimo = {false};
            Runnable checagem = new Runnable() {
                @Override public void run() {
                    boolean agora = feito.ok();
                    if (agora == ultimo[0]) return;
                    ultimo[0] = agora;
                    quero.setVisibility(agora ? View.GONE : View.VISIBLE);
                    ok.setVisibility(agora ? View.VISIBLE : View.GONE);
                    if (agora) {     // o check entra girando
                        ok.setScaleX(0); ok.setScaleY(0); ok.setRotation(-90);
                        ok.animate().scaleX(1).scaleY(1).rotation(0).setDuration(520)
                                .setInterpolator(new OvershootInterpolator(2.5f)).start();
                    }
                }
            };
            checagens.add(checagem);
            // Runs once now so rows that are already done show the tick when the page opens.
            checagem.run();
        }
    }

    /**
     * Resolves the home intent with flags 0. When several home apps exist and none is the default,
     * the result is the system chooser, whose package differs, so this returns false; any
     * exception also gives false.
     */
    boolean ehPadrao() {
        try {
            ResolveInfo info = launcher.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            return info != null && info.activityInfo != null
                    && launcher.getPackageName().equals(info.activityInfo.packageName);
        } catch (Exception e) { return false; }
    }

    /**
     * The setting holds the enabled listener components as one string; a plain substring search
     * for the package name decides, and a null value counts as not enabled.
     */
    boolean temNotificacoes() {
        String lista = Settings.Secure.getString(launcher.getContentResolver(),
                "enabled_notification_listeners");
        return lista != null && lista.contains(launcher.getPackageName());
    }

    // -- página: pronto ----------------------------------------------------------

    View pronto() {
        // Timeline: the gem grows from 0.3 scale with overshoot from 200 ms for 900 ms, the burst
        // fires at 650 ms, and the title types out from 900 ms.
        LinearLayout l = pagina();
        FrameLayout base = new FrameLayout(launcher);
        final Explosao exp = new Explosao();
        base.addView(exp, new FrameLayout.LayoutParams(Ui.dp(320), Ui.dp(320), Gravity.CENTER));
        GemaAnimada gema = new GemaAnimada(launcher, true);
        base.addView(gema, new FrameLayout.LayoutParams(Ui.dp(132), Ui.dp(132), Gravity.CENTER));
        gema.tocar(0);
        gema.setScaleX(0.3f);
        gema.setScaleY(0.3f);
        gema.animate().scaleX(1).scaleY(1).setStartDelay(200).setDuration(900)
                .setInterpolator(new OvershootInterpolator(1.6f)).start();
        exp.postDelayed(new Runnable() { @Override public void run() { exp.tocar(); } }, 650);
        l.addView(base, Ui.lp(MATCH_PARENT, Ui.dp(300)));

        TextView t = Ui.titulo(launcher, "", 32);
        t.setTextColor(TXT);
        t.setGravity(Gravity.CENTER);
        l.addView(t, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        digitar(t, T.t("Seja bem-vindo ao Emerald."), 900);

        TextView s = Ui.texto(launcher,
                T.t("Toque e segure a tela inicial para editar. Deslize para cima para ver todos os apps."), 15, TXT2);
        s.setGravity(Gravity.CENTER);
        s.setLineSpacing(0, 1.15f);
        l.addView(s, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 8, 10, 8, 0));
        return l;
    }

    // -- página: história em capítulos -------------------------------------------

    static final int DURACAO_CAPITULO = 4300;
    /**
     * Each row pairs a glyph name with a phrase; the row count sets the number of progress bars
     * and when the story ends.
     */
    static final String[][] CAPITULOS = {
            // glifo, frase
            {"gema",    "Uma tela inicial leve, bonita e sua."},
            {"paleta",  "Personalize cada detalhe, vendo a prévia na hora."},
            {"grade",   "Seus apps se organizam sozinhos, por tipo."},
            {"escudo",  "Privado de verdade: nada sai do seu celular."},
    };

    /** Cena de formas abstratas que entram com mola pelos cantos, um par por capítulo. */
    final class Formas extends View {
        /**
         * Set by the story's touch listener while a finger is down; it only stills the sway in
         * onDraw, while entry and exit in passo keep advancing.
         */
        boolean pausado;
        // cada capítulo: pares {forma, canto, cor}
        final int[][][] CAP = {
                {{0, 0, 0xFF2FBF80}, {2, 3, 0xFF0F5A43}},
                {{3, 1, 0xFF9AF5C6}, {0, 2, 0xFFF2FAF5}},
                {{1, 1, 0xFF1F8A5C}, {0, 2, 0xFF7FE6B0}},
                {{2, 0, 0xFFE4F8ED}, {3, 3, 0xFF2FBF80}},
        };
        /** {forma, canto, cor, progresso_entrada, progresso_saida, instante de entrar} */
        final List<float[]> pecas = new ArrayList<>();
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path caminho = new Path();
        /**
         * Start instants in pecas are stored relative to this value.
         */
        long t0 = System.currentTimeMillis();
        ValueAnimator anim;

        Formas() { super(launcher); }

        /**
         * Pieces still in place (exit progress 0) get a tiny positive exit value, which passo then
         * grows to 1 before removing them. cap wraps with %, and each new piece is queued with its
         * own start instant; the second piece of a pair starts 300 ms after this call.
         */
        void capitulo(int cap) {
            long ag = System.currentTimeMillis();
            for (float[] v : pecas) if (v[4] == 0) v[4] = 0.0001f;   // as peças antigas começam a sair
            int[][] s = CAP[cap % CAP.length];
            for (int i = 0; i < s.length; i++) {
                // New pieces start entering 140 ms after the chapter change, 160 ms apart, so they
                // overlap the old pieces leaving. The instant counts from t0, as a float cannot
                // hold epoch milliseconds to the millisecond.
                pecas.add(new float[]{s[i][0], s[i][1], s[i][2], 0f, 0f,
                        140 + (ag - t0) + i * 160 /* instante de começar a entrar */});
            }
        }

        /**
         * The repeating 1000 ms animator serves as a frame tick: its value is unused, and passo
         * advances state by fixed steps per update.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(1000);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) { passo(); }
            });
            anim.start();
        }

        /**
         * Cancelling here stops the tick once the page is removed from the stage.
         */
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); if (anim != null) anim.cancel(); }

        /**
         * Entry grows 0.028 per tick once the start instant has passed, about 36 ticks to full;
         * exit grows 0.05 per tick, 20 ticks, and finished pieces are collected and removed after
         * the loop rather than during it.
         */
        void passo() {
            long ag = System.currentTimeMillis();
            List<float[]> some = new ArrayList<>();
            for (float[] v : pecas) {
                if (ag - t0 >= v[5]) v[3] = Math.min(1, v[3] + 0.028f);
                if (v[4] > 0) { v[4] = Math.min(1, v[4] + 0.05f); if (v[4] >= 1) some.add(v); }
            }
            pecas.removeAll(some);
            invalidate();
        }

        /** Mola subamortecida: passa do ponto e assenta. */
        float mola(float t) { return (float) (1 - Math.exp(-6f * t) * Math.cos(9f * t)); }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), m = Math.min(w, h);
            float t = (System.currentTimeMillis() - t0) / 1000f;
            for (float[] v : pecas) {
                int forma = (int) v[0], lado = (int) v[1];
                // mola is 0 at t = 0, peaks near 1.15 around t = 0.28 (1 + e^-1.70 × 0.83) and is
                // about 1.002 at t = 1, so pieces pass their resting spot and settle back.
                float e = mola(v[3]);
                float saida = v[4] > 0 ? Anim.SAI.getInterpolation(v[4]) : 0;
                // The corner number decodes as: even is the left edge, odd the right; 0 and 1 sit
                // at 6% of the height, 2 and 3 at 94%. ds and dv point outward from that corner.
                float ds = lado % 2 == 0 ? -1 : 1, dv = lado < 2 ? -1 : 1;
                float bx = lado % 2 == 0 ? 0 : w, by = lado < 2 ? h * 0.06f : h * 0.94f;
                float alc = m * 0.62f;
                // k is the outward offset: 1.1 × alc before entry (e = 0), shrinking as the spring
                // settles, plus up to 1.3 × alc while leaving. With alc = 400, a leaving piece
                // whose eased exit is 0.5 sits 260 further out.
                float k = alc * (1 - e) * 1.1f + saida * alc * 1.3f;
                // balanço leve, parado enquanto pausado
                float acena = pausado ? 0 : (float) Math.sin(t * 0.8 + lado) * m * 0.012f;
                c.save();
                c.translate(bx + ds * (k + acena), by + dv * k - acena);
                // Tilts 25° at the start of entry, easing away, and adds up to 18° while leaving,
                // both turned outward by ds.
                c.rotate(25 * (1 - e) * ds + 18 * saida * ds);
                p.setColor((int) v[2]);
                // setAlpha after setColor overrides the color's own alpha, fading the piece as it
                // leaves.
                p.setAlpha((int) (255 * (1 - saida)));
                p.setStyle(Paint.Style.FILL);
                // Shape codes: 0 is a circle, 1 a square with one clipped corner, 2 an octagon
                // with two darker outlines, and any other value a thick tilted ring.
                switch (forma) {
                    case 0: c.drawCircle(0, 0, alc * 0.78f, p); break;
                    case 1: {
                        caminho.reset();
                        float aa = alc * 0.9f, cc = alc * 0.32f;
                        // The clipped corner is the top-right one, cut by cc along both edges.
                        caminho.moveTo(-aa, -aa); caminho.lineTo(aa - cc, -aa);
                        caminho.lineTo(aa, -aa + cc); caminho.lineTo(aa, aa);
                        caminho.lineTo(-aa, aa); caminho.close();
                        c.drawPath(caminho, p);
                        break;
                    }
                    case 2: {     // octógono com laços concêntricos
                        float a = alc * 0.62f;
                        c.drawPath(octogono(a, a * 1.18f, a * 0.24f), p);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(m * 0.012f);
                        p.setColor(0xFF000000);
                        p.setAlpha((int) (110 * (1 - saida)));
                        c.drawPath(octogono(a * 0.68f, a * 0.8f, a * 0.16f), p);
                        c.drawPath(octogono(a * 0.38f, a * 0.48f, a * 0.10f), p);
                        break;
                    }
                    default: {    // anel
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(m * 0.09f);
                        // The ring is a flat ellipse turned a further 21° counterclockwise on top
                        // of the piece's own tilt.
                        c.rotate(-21);
                        c.drawOval(-alc * 0.95f, -alc * 0.3f, alc * 0.95f, alc * 0.3f, p);
                    }
                }
                c.restore();
            }
        }

        /**
         * rx and ry are the half width and half height around the origin, and ch is how much each
         * of the four corners is cut.
         */
        Path octogono(float rx, float ry, float ch) {
            Path p = new Path();
            p.moveTo(-rx + ch, -ry); p.lineTo(rx - ch, -ry);
            p.lineTo(rx, -ry + ch); p.lineTo(rx, ry - ch);
            p.lineTo(rx - ch, ry); p.lineTo(-rx + ch, ry);
            p.lineTo(-rx, ry - ch); p.lineTo(-rx, -ry + ch);
            p.close();
            return p;
        }
    }

    /** Uma barrinha de progresso: cheia > vazia. */
    final class Progresso extends View {
        /**
         * Filled fraction from 0 to 1, set by historia; the corner radius equals the height,
         * giving the bars pill-shaped ends.
         */
        float v;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        Progresso() { super(launcher); }
        @Override protected void onDraw(Canvas c) {
            float h = getHeight();
            p.setColor(0x40FFFFFF);
            r.set(0, 0, getWidth(), h);
            c.drawRoundRect(r, h, h, p);
            p.setColor(TXT);
            r.set(0, 0, getWidth() * v, h);
            c.drawRoundRect(r, h, h, p);
        }
    }

    /**
     * Three layers in one FrameLayout: the shape scene behind, the progress bars at the top, and
     * the glyph and typed phrase in the middle. Chapter state lives in one-element arrays so the
     * anonymous listeners can change it.
     */
    View historia() {
        final FrameLayout raizH = new FrameLayout(launcher);

        // --- a cena de formas abstratas, para trás de tudo -------------------
        final Formas formas = new Formas();
        raizH.addView(formas, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // --- as barrinhas de progresso no topo -------------------------------
        LinearLayout topo = Ui.linha(launcher);
        topo.setPadding(Ui.dp(20), Ui.dp(10), Ui.dp(20), 0);
        final Progresso[] barras = new Progresso[CAPITULOS.length];
        for (int i = 0; i < barras.length; i++) {
            barras[i] = new Progresso();
            topo.addView(barras[i], Ui.margens(Ui.lp(0, Ui.dp(3), 1), 3, 0, 3, 0));
        }
        raizH.addView(topo, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // --- texto + ícone no meio, sobre a imagem ---
        LinearLayout centro = Ui.coluna(launcher);
        centro.setGravity(Gravity.CENTER);
        centro.setPadding(Ui.dp(32), 0, Ui.dp(32), 0);
        final ImageView ic = Ui.icone(launcher, CAPITULOS[0][0], 0xFF06140E, 24);
        ic.setPadding(Ui.dp(13), Ui.dp(13), Ui.dp(13), Ui.dp(13));
        ic.setBackground(Ui.redondo(TXT, 25));
        centro.addView(ic, Ui.lp(Ui.dp(50), Ui.dp(50)));

        final TextView t = Ui.titulo(launcher, "", 27);
        t.setTextColor(TXT);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.08f);
        t.setMinLines(3);     // bloco fixo, pra a cena não pular quando o título quebra
        centro.addView(t, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 18, 0, 0));
        raizH.addView(centro, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // --- estado dos capítulos ----------------------------------------------
        final int[] cap = {-1};
        final ValueAnimator[] anim = {null};
        final Runnable[] mostrar = new Runnable[1];
        mostrar[0] = new Runnable() {
            @Override public void run() {
                int c = cap[0];
                // Past the last chapter the page moves on, but only if it is still the current
                // one.
                if (c >= CAPITULOS.length) {
                    if (passos[passo].equals("historia")) ir(passo + 1);
                    return;
                }
                // barras de antes ficam cheias, as de depois vazias, a da vez anima
                for (int i = 0; i < barras.length; i++) barras[i].v = i < c ? 1 : 0;
                formas.capitulo(c);                       // a cor e as formas do slide começam a entrar já
                ic.setImageDrawable(new Glyph(CAPITULOS[c][0], 0xFF06140E, 24));
                ic.setScaleX(0); ic.setScaleY(0); ic.setRotation(-60);
                ic.animate().scaleX(1).scaleY(1).rotation(0).setStartDelay(150)
                        .setDuration(520).setInterpolator(new OvershootInterpolator(2.2f)).start();
                // digitar replaces the previous phrase's counter, so an unfinished phrase stops
                // typing.
                digitar(t, T.t(CAPITULOS[c][1]), 320);

                // The old chapter's animator is cancelled first; its listener sees the cancel and
                // does not advance.
                if (anim[0] != null) anim[0].cancel();
                anim[0] = ValueAnimator.ofFloat(0, 1);
                anim[0].setDuration(DURACAO_CAPITULO);
                anim[0].setInterpolator(new LinearInterpolator());
                anim[0].addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator a) {
                        barras[c].v = (Float) a.getAnimatedValue();
                        barras[c].invalidate();
                    }
                });
                // Each animator gets its own listener with its own flag; cancel() calls
                // onAnimationCancel and then onAnimationEnd, so without the flag a tap would
                // advance twice.
                anim[0].addListener(new AnimatorListenerAdapter() {
                    boolean cancelado; // só avança se o capítulo chegou ao fim sozinho
                    @Override public void onAnimationCancel(Animator a) { cancelado = true; }
                    @Override public void onAnimationEnd(Animator a) {
                        if (cancelado) return;
                        cap[0]++;
                        mostrar[0].run();
                    }
                });
                anim[0].start();
                for (Progresso b : barras) b.invalidate();
            }
        };

        // toque: segurar pausa; toque rápido avança, ou volta no terço esquerdo
        raizH.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN, separate from the Formas field of the same name.
            long t0;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        t0 = System.currentTimeMillis();
                        if (anim[0] != null) anim[0].pause();   // segurar pausa a barra
                        formas.pausado = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        formas.pausado = false;
                        // A release within 250 ms counts as a tap: right of the first third goes
                        // forward, inside it goes back. cap is floored at 0, and a forward tap on
                        // the last chapter sets it past the end, which makes mostrar leave the
                        // page.
                        if (System.currentTimeMillis() - t0 < 250) {     // toque rápido: avança / volta
                            int n = cap[0] + (e.getX() > v.getWidth() / 3f ? 1 : -1);
                            cap[0] = Math.max(0, n);
                            raizH.removeCallbacks(mostrar[0]);   // a tap before the delayed start
                            if (anim[0] != null) anim[0].cancel();
                            Ui.leve(v);
                            mostrar[0].run();
                        } else if (anim[0] != null) anim[0].resume();   // soltou: anda de novo
                        break;
                    // Arrives, for example, when the stage takes over a horizontal drag; the
                    // chapter resumes without changing.
                    case MotionEvent.ACTION_CANCEL:
                        formas.pausado = false;
                        if (anim[0] != null) anim[0].resume();
                        break;
                }
                // Consuming the events keeps the gesture here, while Palco, as the parent, can
                // still intercept a horizontal drag.
                return true;
            }
        });

        // The first chapter starts 380 ms after the page is built.
        cap[0] = 0;
        raizH.postDelayed(mostrar[0], 380);
        aoSair.add(new Runnable() {
            @Override public void run() {
                raizH.removeCallbacks(mostrar[0]);
                if (anim[0] != null) anim[0].cancel();
            }
        });
        return raizH;
    }

    /** Texto que aparece letra por letra com um cursorzinho. */
    void digitar(final TextView t, final String s, long demora) {
        // Types s into t after demora ms. ch holds how many characters are shown, and the array's
        // identity serves as this call's token in the tag.
        final int[] ch = {0};
        t.setTag(ch);
        t.setText("");
        t.postDelayed(new Runnable() {
            @Override public void run() {
                // The tag holds this call's counter. A newer call, even with the same string,
                // replaces it, and this older loop stops on its next tick.
                if (t.getTag() != ch) return;
                ch[0] = Math.min(s.length(), ch[0] + 1);
                boolean fim = ch[0] >= s.length();
                SpannableStringBuilder b = new SpannableStringBuilder(s.substring(0, ch[0]));
                // O texto completo fica reservado (invisível) desde o primeiro frame,
                // pra a cena não "pular" quando uma linha nova quebra. Ao terminar,
                // o cursorzinho fica piscando.
                int live = b.length();
                // The remainder stays in the text, hidden by the transparent span, so line breaks
                // match the full phrase from the first tick.
                b.append(s.substring(ch[0]));
                b.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), live, b.length(), 0);
                // While typing, the cursor is drawn on each tick; after the end it shows only when
                // the current time divided by 450 is even, which makes it blink with the 450 ms
                // reposts.
                if (!fim || (System.currentTimeMillis() / 450) % 2 == 0) {
                    b.insert(live, "▏");
                    b.setSpan(new ForegroundColorSpan(ACC), live, live + 1, 0);
                }
                t.setText(b);
                // Once finished, the loop keeps reposting every 450 ms for the blink while t is
                // attached, and stops after detaching or when a newer call replaces the tag.
                if (!fim) {
                    char p = s.charAt(ch[0] - 1);      // pausa nas vírgulas pra ler calmo
                    // Delay after the last shown character: 160 ms after ',' or ':', 240 ms after
                    // '.', 30 ms otherwise. Ui.leve runs on every third character.
                    t.postDelayed(this, p == ',' || p == ':' ? 160 : p == '.' ? 240 : 30);
                    if (ch[0] % 3 == 0) Ui.leve(t);
                } else if (t.isAttachedToWindow()) t.postDelayed(this, 450);
            }
        }, demora);
    }

    /** Palco das páginas: arrastar para os lados troca de página. */
    final class Palco extends FrameLayout {
        boolean arrastando;
        float x0, y0;
        /**
         * Twice the system touch slop, so a drag must move clearly further than a tap would.
         */
        final int folga = ViewConfiguration.get(launcher).getScaledTouchSlop() * 2;

        Palco() { super(launcher); }

        /**
         * Sees each touch before the page does. DOWN records the start and resets the drag; a move
         * becomes a drag once the horizontal distance passes folga and exceeds 1.6 times the
         * vertical one. dx 60 with dy 30 qualifies when folga is under 60; dx 60 with dy 40 does
         * not, since 60 < 64.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getX();
                    y0 = e.getY();
                    arrastando = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getX() - x0, dy = e.getY() - y0;
                    if (Math.abs(dx) > folga && Math.abs(dx) > Math.abs(dy) * 1.6f) arrastando = true;
                    break;
                }
            }
            return arrastando;
        }

        /**
         * Gets the gesture after interception, or all of it when no child takes the touch; x0
         * still comes from the DOWN seen in onInterceptTouchEvent.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (atual == null) return true;
            float dx = e.getX() - x0;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    arrastando = false;
                    boolean trocou = false;
                    // The release threshold is 18% of the width: on a 1080-pixel stage a drag past
                    // 194.4 pixels to the left goes forward and past it to the right goes back.
                    // Short of that, or when ir refuses, the page springs back.
                    if (dx < -getWidth() * 0.18f) trocou = ir(passo + 1);
                    else if (dx > getWidth() * 0.18f) trocou = ir(passo - 1);
                    if (!trocou) {
                        atual.animate().translationX(0).alpha(1f).setDuration(Anim.MEDIO)
                                .setInterpolator(Anim.ENTRA).start();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // The page follows at 45% of the finger and fades toward a floor of 0.5 alpha
                    // as the drag nears the full width.
                    atual.setTranslationX(0.45f * dx);
                    atual.setAlpha(1f - Math.min(0.5f, Math.abs(dx) / getWidth()));
                    break;
            }
            return true;
        }
    }

    /** Pontinhos dos passos; o da vez se alonga. */
    final class Pontos extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        final int total;
        /**
         * Fractional step index animated between steps; drawing uses its distance to each dot.
         */
        float pos;
        ValueAnimator anim;

        Pontos(int total) { super(launcher); this.total = total; }

        /**
         * Starts from the current pos, so a change during a glide continues from where the dots
         * are.
         */
        void irPara(int i) {
            if (anim != null) anim.cancel();
            anim = Anim.valor(pos, i, 520, new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    pos = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
        }

        /**
         * Each dot's width blends from 2 × esp to ativo by k = 1 - |i - pos|, floored at 0, and
         * its color likewise toward ACC. larg is the row width with one full-size dot, which also
         * holds mid-glide: with pos = 2.5, dots 2 and 3 each get k = 0.5 and their extra widths
         * add up to one active dot.
         */
        @Override protected void onDraw(Canvas c) {
            float d = Ui.dp(7), esp = Ui.dp(3.5f), ativo = Ui.dp(22);
            float larg = (total - 1) * (esp * 2 + d) + ativo;
            float x = (getWidth() - larg) / 2, y = getHeight() / 2f;
            for (int i = 0; i < total; i++) {
                float k = Math.max(0, 1 - Math.abs(i - pos));
                float w = esp * 2 + (ativo - esp * 2) * k;
                p.setColor(Theme.misturar(0x55FFFFFF, ACC, k));
                r.set(x, y - esp, x + w, y + esp);
                c.drawRoundRect(r, esp, esp, p);
                x += w + d;
            }
        }
    }

    /** Explosão do final: anéis e partículas que saem do centro e somem. */
    final class Explosao extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Per-particle angle, speed, size and color, 36 particles.
         */
        final float[] ang = new float[36], vel = new float[36], tam = new float[36];
        final int[] cor = new int[36];
        float fase = -1;

        Explosao() {
            super(launcher);
            // The fixed seed 7 gives the same particle pattern on each run. Speeds range from 0.45
            // to 1.0 of the radius, sizes start at Ui.dp(2.5) and add up to Ui.dp(3.5), and colors
            // cycle through the five tones.
            Random rnd = new Random(7);
            int[] tons = {TXT, ACC, 0xFF4E9C78, 0xFFCDEBDA, 0xFFFFE9A8};
            for (int i = 0; i < ang.length; i++) {
                ang[i] = (float) (rnd.nextFloat() * Math.PI * 2);
                vel[i] = 0.45f + rnd.nextFloat() * 0.55f;
                tam[i] = Ui.dp(2.5f) + rnd.nextFloat() * Ui.dp(3.5f);
                cor[i] = tons[i % tons.length];
            }
        }

        /**
         * Runs fase from 0 to 1 in 1600 ms; fase stays at 1 after the end, and onDraw draws
         * nothing at 1 or before the first run (-1).
         */
        void tocar() {
            Ui.leve(this);
            ValueAnimator a = ValueAnimator.ofFloat(0, 1);
            a.setDuration(1600);
            a.setInterpolator(new LinearInterpolator());
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator x) {
                    fase = (Float) x.getAnimatedValue();
                    invalidate();
                }
            });
            a.start();
        }

        @Override protected void onDraw(Canvas c) {
            if (fase < 0 || fase >= 1) return;
            float cx = getWidth() / 2f, cy = getHeight() / 2f, raio = Math.min(cx, cy);
            // anéis escalonados que crescem a partir do centro e somem no caminho
            p.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < 3; i++) {
                // Ring i runs from fase 0.12 × i over a span of 0.6: ring 0 from 0 to 0.6, ring 1
                // from 0.12 to 0.72, ring 2 from 0.24 to 0.84. Its radius eases out from 35% to
                // 100% of raio while stroke and alpha fall to 0.
                float f = Math.max(0, Math.min(1, (fase - i * 0.12f) / 0.6f));
                if (f <= 0 || f >= 1) continue;
                float s = 1 - (float) Math.pow(1 - f, 3);
                p.setStrokeWidth(Ui.dp(3) * (1 - f));
                p.setColor(Theme.comAlfa(i == 1 ? TXT : ACC, (int) (200 * (1 - f))));
                c.drawCircle(cx, cy, (0.35f + 0.65f * s) * raio, p);
            }
            p.setStyle(Paint.Style.FILL);
            // Particles share one ease-out cubic for distance, so each ends vel × raio from the
            // center, and drift down by up to 0.35 × raio along fase², like a fall, while they
            // fade out and shrink to half size.
            float s = 1 - (float) Math.pow(1 - fase, 3);
            for (int i = 0; i < ang.length; i++) {
                float R = vel[i] * raio * s;
                float px = cx + (float) Math.cos(ang[i]) * R;
                float py = cy + (float) Math.sin(ang[i]) * R + raio * 0.35f * fase * fase;
                p.setColor(Theme.comAlfa(cor[i], (int) (255 * (1 - fase))));
                c.drawCircle(px, py, tam[i] * (1 - fase * 0.5f), p);
            }
        }
    }
}
