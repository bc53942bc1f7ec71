/*
 * Builds a full-screen app drawer inside a Dialog, with a header, a search field shown on demand,
 * a list of app rows, an A–Z scrub strip and a floating category bar. The shared state is
 * categoria, mostrandoOcultos and the search text. filtrados reads them to pick and order apps,
 * and montarLinhas turns that result into the mixed `linhas` list that Adaptador renders; it also
 * rebuilds the letter strip. Raiz decides whether a drag closes the drawer or moves to another
 * category, which irParaCategoria then animates while Barra moves its pill. mostrar must run
 * first, because every other method uses the views it creates.
 */
package com.bravenex.emerald;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Gaveta tela cheia com pesquisa, barra flutuante e lista A–Z. */
final class Drawer {

    /**
     * Launcher passed to the constructor; it is the Context for every view and the target for
     * opening apps, searches and drags.
     */
    final Launcher l;
    final AppStore st;

    /**
     * Grid column count, read again on each mostrar; in list mode rows use one column whatever
     * this holds.
     */
    int cols;
    boolean modoLista;

    /**
     * Stays null until mostrar creates it, so aberta and fechar check for null first.
     */
    Dialog d;
    FrameLayout raiz;
    LinearLayout conteudo;
    EditText campo;
    ListView lista;
    Adaptador ad;
    /**
     * Each entry is either a String, rendered as a header or message row, or a List of apps,
     * rendered as one row of up to `c` cells; Adaptador chooses the view type with instanceof.
     */
    final List<Object> linhas = new ArrayList<>();
    LinearLayout chips;
    LinearLayout letras;
    TextView balao;
    TextView titulo;
    TextView subtitulo;
    ImageView botaoBusca;
    /**
     * Maps a letter to the index in linhas of the row that holds its first app; the insertion
     * order follows the sorted list, so the strip lists letters in the order they first appear.
     */
    final Map<String, Integer> posicaoLetra = new LinkedHashMap<>();
    /**
     * Index of the strip letter under the finger while scrubbing, or -1 when idle, so the first
     * move of a scrub always updates the bubble.
     */
    int letraAtual = -1;
    /**
     * Strip gesture state: 0 means the gesture began inside the letters and is undecided, 1 means
     * scrubbing, 2 means ignore events until the next down.
     */
    int letraModo = 2;
    /**
     * Down position used to tell a sideways swipe from a vertical scrub.
     */
    float letraX0;
    float letraY0;
    /**
     * When true, filtrados keeps only hidden apps, the title switches and sideways category drags
     * are blocked.
     */
    boolean mostrandoOcultos;

    // categorias da barra flutuante do rodapé
    final List<String> cats = new ArrayList<>();
    String categoria; // null = Todos
    /**
     * Replaced with a new instance by refazer whenever the category list changes.
     */
    Barra barra;
    /**
     * Search field is visible; starts from the gaveta_teclado pref, toggles in alternarBusca, and
     * while true Raiz does not capture sideways drags.
     */
    boolean buscando;

    /**
     * Only stores references; filtroInicial is checked later by montarCats and replaced if it is
     * not one of the bar's categories.
     */
    Drawer(Launcher l, String filtroInicial) {
        this.l = l;
        st = l.store;
        categoria = filtroInicial;
    }

    boolean aberta() {
        return d != null && d.isShowing();
    }

    /**
     * Order matters: montarCats runs before Barra is built because Barra reads cats and categoria,
     * and montarLinhas and atualizarTitulo run only after campo, ad, letras and titulo exist,
     * because they read all of them.
     */
    void mostrar() {
        cols = Prefs.i("gaveta_colunas");
        modoLista = "lista".equals(Prefs.s("gaveta_estilo"));
        montarCats();

        // raiz flutuante: a lista enche a tela, a barra fica por cima no rodapé
        raiz = new Raiz();
        conteudo = Ui.coluna(l);
        raiz.addView(conteudo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Ui.respeitarBarras(conteudo, Ui.dp(8), 0);

        // topo: título grande, contador embaixo, botões à direita
        LinearLayout topo = Ui.coluna(l);
        LinearLayout linhaTopo = Ui.linha(l);
        linhaTopo.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        linhaTopo.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), 0);

        // busca como ação: toca e o campo aparece animado
        botaoBusca = (ImageView) botao("lupa", new Runnable() {
            @Override public void run() {
                alternarBusca();
            }
        });
        linhaTopo.addView(botaoBusca);
        linhaTopo.addView(botao("mais_opcoes", new Runnable() {
            @Override public void run() {
                menuGaveta();
            }
        }));
        linhaTopo.addView(botaoAjustes());
        topo.addView(linhaTopo, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        titulo = Ui.titulo(l, "", 32);
        titulo.setLetterSpacing(-0.025f);
        titulo.setSingleLine(true);
        titulo.setEllipsize(TextUtils.TruncateAt.END);
        titulo.setPadding(Ui.dp(24), 0, Ui.dp(24), 0);
        topo.addView(titulo, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        // subtítulo com botão de adicionar categoria à direita
        LinearLayout linhaSub = Ui.linha(l);
        linhaSub.setGravity(Gravity.CENTER_VERTICAL);
        linhaSub.setPadding(Ui.dp(24), Ui.dp(2), Ui.dp(16), Ui.dp(6));
        subtitulo = Ui.texto(l, "", 13, Theme.texto2);
        linhaSub.addView(subtitulo, Ui.lp(0, WRAP_CONTENT, 1));
        linhaSub.addView(botaoNovaCategoria());
        topo.addView(linhaSub, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        conteudo.addView(topo);

        // campo de busca (escondido até tocar na lupa, salvo se o teclado abre junto)
        campo = Ui.campo(l, "");
        campo.setHint(T.t("Buscar nos apps"));
        campo.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new Glyph("lupa", Theme.texto2, 20), null, null, null);
        campo.setCompoundDrawablePadding(Ui.dp(12));
        // Every edit, including the clearing done by alternarBusca, rebuilds the rows and sets the
        // title without animation.
        campo.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                montarLinhas();
                atualizarTitulo(false, 0);
            }
        });
        // filtrados puts labels that start with the query first, so Enter opens the best prefix
        // match; when nothing matches, the trimmed text goes to l.abrirBusca.
        campo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int acao, KeyEvent e) {
                List<AppStore.App> r = filtrados();
                if (!r.isEmpty()) abrir(r.get(0), null);
                else l.abrirBusca(campo.getText().toString().trim()); // sem app: a busca completa
                return true; // enter abre o primeiro resultado
            }
        });
        conteudo.addView(campo, Ui.margens(Ui.lp(MATCH_PARENT, Ui.dp(48)), 20, 8, 20, 4));

        // Only when this pref is on does the field start visible, with the soft input mode and
        // focus request further down.
        buscando = Prefs.b("gaveta_teclado");
        campo.setVisibility(buscando ? View.VISIBLE : View.GONE);

        // área da lista com a faixa de letras e o balão
        FrameLayout areaLista = new FrameLayout(l);
        lista = new ListView(l);
        lista.setDivider(null);
        lista.setSelector(new ColorDrawable(Color.TRANSPARENT));
        lista.setVerticalScrollBarEnabled(false);
        lista.setClipToPadding(false);
        lista.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // padding inferior fixo no chão: é aqui que os apps rolam "por baixo" da barra
        lista.setPadding(Ui.dp(10), Ui.dp(4),
                Prefs.b("letras") ? Ui.dp(26) : Ui.dp(10), Ui.dp(110));
        ad = new Adaptador();
        lista.setAdapter(ad);
        areaLista.addView(lista, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        letras = Ui.coluna(l);
        letras.setGravity(Gravity.CENTER);
        // The strip fills the list height on the end edge, but its 96 bottom margin stops it above
        // the floating bar.
        FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(Ui.dp(24), MATCH_PARENT,
                Gravity.END);
        lv.bottomMargin = Ui.dp(96);
        areaLista.addView(letras, lv);

        balao = Ui.titulo(l, "", 30);
        balao.setTextColor(Theme.sobreDestaque);
        balao.setGravity(Gravity.CENTER);
        balao.setBackground(Ui.redondo(Theme.destaque, 36));
        balao.setElevation(Ui.dp(6));
        balao.setAlpha(0f);
        balao.setScaleX(0.4f);
        balao.setScaleY(0.4f);
        // The 72-square bubble sits 58 from the right, just left of the strip; the scrub handler
        // moves it only vertically through translationY.
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(Ui.dp(72), Ui.dp(72),
                Gravity.END | Gravity.TOP);
        bl.rightMargin = Ui.dp(58);
        areaLista.addView(balao, bl);
        // itens entram subindo com um leve zoom
        AnimationSet entrada = new AnimationSet(true);
        entrada.addAnimation(new AlphaAnimation(0f, 1f));
        entrada.addAnimation(new TranslateAnimation(0, 0, Ui.dp(28), 0));
        entrada.addAnimation(new ScaleAnimation(0.9f, 1f, 0.9f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f));
        entrada.setDuration(260);
        entrada.setInterpolator(Anim.ENTRA);
        // Each successive child starts its entry animation 0.035 of the 260 duration after the
        // previous one.
        lista.setLayoutAnimation(new LayoutAnimationController(entrada, 0.035f));

        conteudo.addView(areaLista, Ui.lp(MATCH_PARENT, 0, 1));
        // o chão da lista acompanha a barra de navegação
        lista.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
                // The bottom padding is rebuilt from the fixed 110 plus the inset, rather than
                // added to the current value, so repeated inset passes do not stack; with a bottom
                // inset of 48 it becomes 158.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        Ui.dp(110) + i.getSystemWindowInsetBottom());
                return i;
            }
        });

        // barra de categorias flutuante no rodapé
        barra = new Barra();
        // The bar is 58 tall and centred at the bottom; prenderBarra adds it to raiz above the
        // content and sets its margins from the window insets.
        prenderBarra(new FrameLayout.LayoutParams(WRAP_CONTENT, Ui.dp(58), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        montarLinhas();
        atualizarTitulo(false, 0);

        d = Ui.painelTelaCheia(l, raiz);
        // Resize plus a visible keyboard only when the drawer opens already searching; otherwise
        // the keyboard appears later through alternarBusca.
        if (buscando)
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // However the dialog goes away, the keyboard is hidden with it.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                Ui.esconderTeclado(campo);
            }
        });
        raiz.setBackgroundColor(Theme.fundoTelaCheia());
        d.show();

        // abertura animada: o fundo aparece, o topo desce e a barra sobe
        raiz.setAlpha(0f);
        raiz.animate().alpha(1f).setDuration(Anim.CURTO).setInterpolator(Anim.PADRAO).start();
        topo.setTranslationY(-Ui.dp(16));
        topo.setAlpha(0f);
        topo.animate().translationY(0).alpha(1f).setDuration(240).setInterpolator(Anim.ENTRA).start();

        // a barra nasce abaixo da borda da tela e sobe com overshoot
        lista.scheduleLayoutAnimation();
        // The bar starts 120 below its resting place and rises after a 40 delay, overshooting
        // slightly before it settles.
        barra.casca.setTranslationY(Ui.dp(120));
        barra.casca.animate().translationY(0).setStartDelay(40).setDuration(380)
                .setInterpolator(new OvershootInterpolator(1.2f)).start();
        if (buscando) campo.requestFocus();

        // primeira abertura com categorias: mostra a dica do gesto
        if (!Prefs.b("dica_gaveta") && cats.size() > 1) {
            raiz.postDelayed(new Runnable() {
                @Override public void run() {
                    dica();
                }
            }, 900);
        }
    }

    /** Dica da primeira abertura: um cartão e uma animação que mostra o gesto de deslizar. */
    void dica() {
        // The pref is written at once, so the tip never repeats even if the card is never
        // dismissed; Prefs.versao is copied to the launcher the same way menuOrdenar does after a
        // pref change.
        if (!aberta()) return;
        Prefs.put("dica_gaveta", true);
        l.versaoAplicada = Prefs.versao;

        final LinearLayout card = Ui.linha(l);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(12), Ui.dp(14));
        card.setBackground(Ui.painel(24));
        card.setElevation(Ui.dp(12));
        ImageView ic = Ui.icone(l, "grade", Theme.destaque, 22);
        ic.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        ic.setBackground(Ui.redondo(Theme.destaqueSuave, 14));
        card.addView(ic, Ui.lp(Ui.dp(42), Ui.dp(42)));
        TextView txt = Ui.texto(l,
                T.t("Seus apps já estão separados por tipo, de acordo com o que você tem instalado. Deslize para os lados, toque nos ícones de baixo ou segure um deles para editar."),
                13.5f, Theme.texto);
        txt.setLineSpacing(0, 1.1f);
        card.addView(txt, Ui.margens(Ui.lp(0, WRAP_CONTENT, 1), 12, 0, 8, 0));
        TextView feito = Ui.texto(l, T.t("Entendi"), 14, Theme.sobreDestaque);
        feito.setTypeface(Theme.fonteForte);
        feito.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
        feito.setBackground(Ui.toque(Ui.redondo(Theme.destaque, 16), 16));
        card.addView(feito);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        // Worked spacing: the bar is 58 tall, so adding 70 to its bottom margin leaves a 12 gap
        // between the bar and the card.
        lp.leftMargin = lp.rightMargin = Ui.dp(16);
        // logo acima da barra de categorias
        lp.bottomMargin = ((FrameLayout.LayoutParams) barra.casca.getLayoutParams()).bottomMargin
                + Ui.dp(70);
        raiz.addView(card, lp);
        card.setTranslationY(Ui.dp(40));
        card.setAlpha(0f);
        card.animate().translationY(0).alpha(1f).setDuration(Anim.LONGO).setInterpolator(Anim.ENTRA).start();
        // The card fades down and is removed from raiz only when that animation ends.
        feito.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                card.animate().translationY(Ui.dp(30)).alpha(0f).setDuration(Anim.CURTO)
                        .withEndAction(new Runnable() {
                            @Override public void run() {
                                raiz.removeView(card);
                            }
                        }).start();
            }
        });

        // o show: a lista desliza de lado e volta, e a pílula da barra ensaia ir pra vizinha
        ValueAnimator show = ValueAnimator.ofFloat(0f, 1f, 0f);
        show.setStartDelay(500);
        show.setDuration(1100);
        show.setInterpolator(Anim.PADRAO);
        show.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float v = (float) a.getAnimatedValue();
                lista.setTranslationX(-Ui.dp(70) * v);
                lista.setAlpha(1f - 0.3f * v);
                // With frac above zero, seguir picks the next icon as the neighbour, so the
                // rehearsal always points toward the following category.
                barra.seguir(cats.indexOf(categoria), 0.35f * v);
            }
        });
        show.start();
    }

    // ---- título/subtítulo animados (deslizam ao trocar de categoria) ----

    void atualizarTitulo(boolean animar, int dir) {
        String q = campo.getText().toString().trim();
        String t;
        if (mostrandoOcultos)
            t = T.t("Apps ocultos");
        else if (!q.isEmpty())
            t = T.t("Busca");
        else if (categoria == null)
            t = T.t("Todos os apps");
        else
            t = AppStore.nomeCategoria(categoria);

        int n = filtrados().size();
        String s = n == 1 ? T.t("1 app") : T.f("%d apps", n);
        // The minus one drops the null all-apps entry from cats; with 12 apps and cats of size 4
        // the subtitle reads 12 apps in 3 categories.
        if (categoria == null && q.isEmpty() && !mostrandoOcultos && cats.size() > 1)
            s = T.f("%d apps em %d categorias", n, cats.size() - 1);

        // When the title text is unchanged, the subtitle is also set instantly, even if its count
        // changed.
        if (!animar || t.contentEquals(titulo.getText())) {
            titulo.setText(t);
            subtitulo.setText(s);
            return;
        }
        // sai deslizando na direção do arrasto e entra do outro lado
        final String sub = s;
        // Both views fade out, and each end action sets both texts, so whichever finishes first
        // already shows the new strings.
        for (final TextView tv : new TextView[]{titulo, subtitulo}) {
            tv.animate().cancel();
            // With dir 1 (moving to the next category) the text leaves to the left and re-enters
            // from 32 on the right; with dir 0, as refazer passes, it only fades in place.
            tv.animate().translationX(-dir * Ui.dp(40)).alpha(0f).setDuration(70)
                    .setInterpolator(Anim.SAI).withEndAction(new Runnable() {
                        @Override public void run() {
                            titulo.setText(t);
                            subtitulo.setText(sub);
                            tv.setTranslationX(dir * Ui.dp(32));
                            tv.animate().translationX(0).alpha(1f).setDuration(220)
                                    .setInterpolator(Anim.ENTRA).start();
                        }
                    }).start();
        }
    }

    /** Completa uma troca já iniciada (o arrasto soltou) ou aborta e volta. */
    void irParaCategoria(final int idx, final int dir) {
        if (idx < 0 || idx >= cats.size()) {
            voltarArrasto();
            return;
        }
        final String novo = cats.get(idx);
        // The floor of 1 keeps the offsets defined before the list has been laid out.
        final float w = Math.max(1, lista.getWidth());
        // a lista "desaparece" deslizando para a direção do arrasto…
        lista.animate().cancel();
        lista.animate().translationX(-dir * w * 0.3f).alpha(0f).setDuration(70)
                .setInterpolator(Anim.SAI).withEndAction(new Runnable() {
                    @Override public void run() {
                        categoria = novo;
                        mostrandoOcultos = false;
                        montarLinhas();
                        // The new category starts scrolled to its first row instead of keeping the
                        // previous scroll position.
                        lista.setSelection(0);
                        // …e entra empurrada pela mesma direção, de leve
                        lista.setTranslationX(dir * w * 0.18f);
                        lista.animate().translationX(0).alpha(1f).setDuration(220)
                                .setInterpolator(Anim.ENTRA).start();
                    }
                }).start();
        // categoria still holds the old value here, so the title is built through the temporary
        // swap in atualizarTituloPara.
        atualizarTituloPara(novo, dir);
        barra.irPara(idx);
        Ui.leve(lista);
    }

    /** atualizarTitulo olhando pra “novo” categoria sem ainda trocar o estado. */
    void atualizarTituloPara(String novo, int dir) {
        // Swaps the category in, and the hidden view out, for one call so the title and the count
        // describe the new category. The old values are restored right away because the list still
        // shows the old state until its exit animation ends.
        String antigo = categoria;
        boolean ocultos = mostrandoOcultos;
        categoria = novo;
        mostrandoOcultos = false;
        atualizarTitulo(true, dir);
        categoria = antigo;
        mostrandoOcultos = ocultos;
    }

    /**
     * Undoes the partial offsets Raiz applies during a drag, and puts the pill back on the current
     * category with no lean.
     */
    void voltarArrasto() {
        lista.animate().translationX(0).alpha(1f).setDuration(Anim.MEDIO).setInterpolator(Anim.ENTRA).start();
        for (View v : new View[]{titulo, subtitulo})
            v.animate().translationX(0).alpha(1f).setDuration(Anim.MEDIO).setInterpolator(Anim.ENTRA).start();
        barra.seguir(cats.indexOf(categoria), 0);
    }

    /** Lupa vira X; o campo aparece crescendo e a barra desce. */
    void alternarBusca() {
        buscando = !buscando;
        botaoBusca.setImageDrawable(new Glyph(buscando ? "x" : "lupa", Theme.texto, 22));
        if (buscando) {
            campo.setVisibility(View.VISIBLE);
            campo.setAlpha(0f);
            campo.setScaleX(0.6f);
            // Pivot at the right edge so the field grows out from the side where the buttons sit;
            // on the first open the field was GONE and has width 0, so 300 stands in for it.
            campo.setPivotX(campo.getWidth() > 0 ? campo.getWidth() : Ui.dp(300));
            campo.animate().alpha(1f).scaleX(1f).setDuration(Anim.MEDIO).setInterpolator(Anim.ENTRA).start();
            campo.requestFocus();
            ((InputMethodManager) l.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(campo, 0);
            barra.casca.animate().translationY(Ui.dp(140)).setDuration(Anim.MEDIO)
                    .setInterpolator(Anim.SAI).start();
        } else {
            campo.setText("");
            Ui.esconderTeclado(campo);
            campo.animate().alpha(0f).scaleX(0.6f).setDuration(Anim.CURTO)
                    .withEndAction(new Runnable() {
                        @Override public void run() {
                            campo.setVisibility(View.GONE);
                        }
                    }).start();
            barra.casca.animate().translationY(0).setDuration(Anim.LONGO)
                    .setInterpolator(Anim.ENTRA).start();
        }
    }

    /**
     * refazer calls this again with the old bar's layout params, so the new bar keeps its position
     * and margins.
     */
    void prenderBarra(FrameLayout.LayoutParams lp) {
        raiz.addView(barra.casca, lp);
        // a barra sobe acima da barra de gestos/teclado
        barra.casca.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                // Example: a 48 bottom inset gives a 64 bottom margin; the side margins stay at
                // 16.
                p.bottomMargin = Ui.dp(16) + insets.getSystemWindowInsetBottom();
                p.leftMargin = p.rightMargin = Ui.dp(16);
                v.setLayoutParams(p);
                return insets;
            }
        });
    }

    /**
     * cats is never empty after this: when no category is in use, mostrarTodos is true and null is
     * added. That makes the cats.get(0) fallback valid.
     */
    void montarCats() {
        cats.clear();
        // "Todos" só entra se foi pedido, no modo lista ou se nenhuma categoria está em uso
        List<String> usadas = st.categoriasUsadas();
        boolean mostrarTodos = Prefs.b("gaveta_todos") || modoLista || usadas.isEmpty();
        // null first, so the all-apps entry is always the leftmost icon when present.
        if (mostrarTodos) cats.add(null);
        cats.addAll(usadas);
        // se a categoria atual não está na barra, cai na primeira que existe
        if (!cats.contains(categoria)) {
            categoria = cats.get(0);
        }
    }

    /** Categoria criada/apagada/renomeada: a lista e a barra se refazem no momento. */
    void refazer() {
        if (!aberta()) return;
        montarCats();
        FrameLayout.LayoutParams lpAntiga = (FrameLayout.LayoutParams) barra.casca.getLayoutParams();
        raiz.removeView(barra.casca);
        barra = new Barra();
        prenderBarra(lpAntiga);
        barra.casca.requestApplyInsets();
        montarLinhas();
        atualizarTitulo(true, 0);
    }

    /** Menu de três pontos da gaveta: ações gerais, não de um app só. */
    void menuGaveta() {
        // Every entry acts on the whole drawer; the hidden-apps entry swaps its icon and label to
        // match mostrandoOcultos.
        new Ui.Folha(l, T.t("Apps"))
                .item("ordenar", T.t("Ordenar apps"), new Runnable() {
                    @Override public void run() {
                        menuOrdenar();
                    }
                })
                .item("filtro", T.t("Categorias"),
                        T.t("Criar, renomear, reordenar e trocar o ícone"),
                        new Runnable() {
                    @Override public void run() {
                        Categorias.menu(l, Drawer.this, categoria);
                    }
                })
                .item(mostrandoOcultos ? "olho" : "ocultar",
                        mostrandoOcultos ? T.t("Voltar aos apps") : T.t("Apps ocultos"), new Runnable() {
                    @Override public void run() {
                        alternarOcultos();
                    }
                })
                .item("config", T.t("Ajustes da gaveta"), new Runnable() {
                    @Override public void run() {
                        // The drawer closes before settings open, and the extra asks for the
                        // drawer page; botaoAjustes opens settings without it.
                        fechar();
                        l.startActivity(new Intent(l, SettingsActivity.class)
                                .putExtra("tela", "gaveta"));
                    }
                })
                .mostrar();
    }

    /**
     * Built-in category ids map to fixed glyph names and null maps to the all-apps glyph; ids
     * starting with "g:" ask Categorias.glifoPadrao, and any other id falls back to "pasta".
     */
    static String glifoCategoria(String cat) {
        if (cat == null) return "cat_todos";
        switch (cat) {
            case "social": return "cat_social";
            case "comunicacao": return "cat_comunicacao";
            case "videos": return "cat_videos";
            case "musica": return "cat_musica";
            case "fotos": return "cat_fotos";
            case "compras": return "cat_compras";
            case "noticias": return "cat_noticias";
            case "mapas": return "cat_mapas";
            case "financas": return "cat_financas";
            case "jogos": return "cat_jogos";
            case "produtividade": return "cat_produtividade";
            case "saude": return "cat_saude";
            case "ferramentas": return "cat_ferramentas";
            case "educacao": return "cat_educacao";
            case "sistema": return "cat_sistema";
        }
        return cat.startsWith("g:") ? Categorias.glifoPadrao(cat) : "pasta";
    }

    // ---- ciclo de vida ----

    void fechar() {
        // d is not cleared afterwards, so aberta keeps working and later calls still reach the
        // dismiss, whose exceptions are ignored.
        if (d == null) return;
        Ui.esconderTeclado(campo);
        // o conteúdo desce e some junto com o fundo
        raiz.animate().alpha(0f).setDuration(200).setInterpolator(Anim.SAI).start();
        // The root fades over 200 while the content runs Anim.descer with 60; the dialog is
        // dismissed only in that callback, once the content animation finishes.
        Anim.descer(conteudo, 60, new Runnable() {
            @Override public void run() {
                try {
                    d.dismiss();
                } catch (Exception ignored) { }
            }
        });
    }

    // ---- componentes ----

    /** Chip de ação ao lado do subtítulo. */
    View botaoNovaCategoria() {
        // Tapping it hands the creation to Categorias.nova with this drawer, which can then call
        // refazer.
        LinearLayout linha = Ui.linha(l);
        linha.setGravity(Gravity.CENTER_VERTICAL);
        linha.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(13), Ui.dp(6));
        linha.setBackground(Ui.toque(Ui.redondo(Theme.destaqueSuave, 16), 16));
        linha.addView(Ui.icone(l, "mais", Theme.destaque, 16),
                Ui.margens(Ui.lp(Ui.dp(16), Ui.dp(16)), 0, 0, 6, 0));
        TextView t = Ui.texto(l, T.t("Nova categoria"), 13, Theme.destaque);
        t.setTypeface(Theme.fonteForte);
        linha.addView(t);
        linha.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                BoasVindas.apertar(v);
                Categorias.nova(l, Drawer.this);
            }
        });
        return linha;
    }

    /**
     * A 44-square icon button that runs acao on tap; it returns the ImageView typed as View, which
     * is why mostrar can cast it back.
     */
    View botao(String glifo, final Runnable acao) {
        ImageView v = Ui.icone(l, glifo, Theme.texto, 22);
        v.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        v.setBackground(Ui.toque(null, 22));
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                acao.run();
            }
        });
        v.setLayoutParams(Ui.lp(Ui.dp(44), Ui.dp(44)));
        return v;
    }

    /** Só atualiza o topo. */
    void atualizarTopo() {
        // Always animates with direction 1, so the title text leaves to the left.
        atualizarTitulo(true, 1);
    }

    // ---- lista ----

    List<AppStore.App> filtrados() {
        String q = AppStore.normalizar(campo.getText().toString().trim());
        List<AppStore.App> r = new ArrayList<>();
        for (AppStore.App a : st.apps) {
            boolean oculto = st.ocultos.contains(a.chave());
            // An XOR-style test: the hidden view keeps only hidden apps and the normal view keeps
            // only visible ones.
            if (oculto != mostrandoOcultos) continue;
            if (categoria != null && !categoria.equals(a.categoria)) continue;
            if (!q.isEmpty() && !a.rotuloBusca().contains(q) && !a.pkg.contains(q)) continue;
            r.add(a);
        }
        st.ordenar(r, Prefs.s("gaveta_ordem"));
        // com busca: apps que começam com o texto aparecem primeiro
        if (!q.isEmpty()) {
            List<AppStore.App> comeca = new ArrayList<>();
            List<AppStore.App> contem = new ArrayList<>();
            for (AppStore.App a : r)
                (a.rotuloBusca().startsWith(q) ? comeca : contem).add(a);
            comeca.addAll(contem);
            return comeca;
        }
        return r;
    }

    void montarLinhas() {
        linhas.clear();
        posicaoLetra.clear();
        String q = campo.getText().toString().trim();
        List<AppStore.App> itens = filtrados();
        // c is how many apps fit in one row; list mode forces 1.
        int c = modoLista ? 1 : cols;

        // cabeçalho dos apps ocultos
        if (mostrandoOcultos) {
            linhas.add(T.t("Apps ocultos"));
        }

        // destaque dos mais usados: só em Todos, sem busca/lista/ocultos, e só se houver o bastante
        if (q.isEmpty() && categoria == null && !mostrandoOcultos && !modoLista
                && Prefs.b("mais_usados")) {
            List<AppStore.App> top = st.maisUsados(cols);
            if (top.size() >= Math.min(cols, 2)) {
                linhas.add(T.t("Mais usados"));
                linhas.add(new ArrayList<>(top));
                // cabeçalho da lista completa logo abaixo dos destaques
                linhas.add(categoria == null && "az".equals(Prefs.s("gaveta_ordem"))
                        ? T.t("A – Z") : T.t("Todos os apps"));
            }
        }

        // A query reorders results by match quality, so letters and letter headers apply only to
        // an unfiltered A–Z sort.
        boolean az = "az".equals(Prefs.s("gaveta_ordem")) && q.isEmpty();
        List<AppStore.App> linha = new ArrayList<>();
        String atual = null;
        for (AppStore.App a : itens) {
            String le = az ? letra(a.rotulo) : null;
            // In list mode each new letter gets its own header row, and any partly filled row is
            // closed first, so a row never mixes two letters; grid mode has no letter headers and
            // letters can share a row.
            if (az && modoLista && !le.equals(atual)) {
                if (!linha.isEmpty()) {
                    linhas.add(linha);
                    linha = new ArrayList<>();
                }
                linhas.add(le);
            }
            // The recorded index is that of the row now being filled, or in list mode the row
            // right after the new header. Grid example with 4 columns: A1 to A4 fill row 0 and A5
            // starts row 1, so the first B app there maps B to 1, a row it shares with A5.
            if (az && !le.equals(atual)) {
                atual = le;
                if (!posicaoLetra.containsKey(le))
                    posicaoLetra.put(le, linhas.size());
            }
            linha.add(a);
            // A row goes into linhas as soon as it holds c apps; any shorter final row is added
            // after the loop.
            if (linha.size() == c) {
                linhas.add(linha);
                linha = new ArrayList<>();
            }
        }
        if (!linha.isEmpty()) linhas.add(linha);
        // With no matches, the message depends on whether a query is active; the longer one points
        // to the Enter action set on campo.
        if (itens.isEmpty())
            linhas.add(q.isEmpty() ? T.t("Nada por aqui")
                    : T.t("Nenhum app encontrado. Aperte enter para buscar na busca completa."));

        ad.notifyDataSetChanged();
        // The strip shows only for an A–Z listing with the letters pref on and at least one
        // recorded letter.
        montarLetras(az && Prefs.b("letras") && !posicaoLetra.isEmpty());
    }

    /**
     * Takes the first character of the normalized label in upper case and returns it when it is A
     * to Z; an empty label or any other first character, such as the digit in "123", gives "#".
     */
    static String letra(String rotulo) {
        String n = AppStore.normalizar(rotulo);
        if (n.isEmpty()) return "#";
        char ch = Character.toUpperCase(n.charAt(0));
        return ch >= 'A' && ch <= 'Z' ? String.valueOf(ch) : "#";
    }

    /**
     * One TextView per recorded letter, in map order; the touch listener finds each letter again
     * by child index and reads its text back as the key into posicaoLetra.
     */
    void montarLetras(boolean visivel) {
        letras.removeAllViews();
        letras.setVisibility(visivel ? View.VISIBLE : View.GONE);
        if (!visivel) return;
        for (String letra : posicaoLetra.keySet()) {
            TextView t = Ui.texto(l, letra, 10.5f, Theme.texto2);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(2), 0, Ui.dp(2));
            letras.addView(t, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        }
        // arrastar o dedo "folheia" pelas letras: a letra cresce e deixa o
        // dedo, um balão mostra qual pegou, e cada mudança pula a lista com vibração
        letras.setOnTouchListener(new View.OnTouchListener() {
            // idx scales the finger's position between the first letter's top and the last
            // letter's bottom to a child index and clamps it. Example: 26 letters spanning 0 to
            // 520 and a finger at 130 give 130/520*26 = 6.5, so index 6.
            @Override public boolean onTouch(View v, MotionEvent e) {
                int n = letras.getChildCount();
                if (n == 0) return false;
                View primeira = letras.getChildAt(0);
                View ultima = letras.getChildAt(n - 1);
                float topo = primeira.getTop();
                float base = ultima.getBottom();
                int idx = Math.max(0, Math.min(n - 1,
                        (int) ((e.getY() - topo) / Math.max(1f, base - topo) * n)));
                int acao = e.getActionMasked();
                if (acao == MotionEvent.ACTION_DOWN) {
                    letraX0 = e.getX();
                    letraY0 = e.getY();
                    // só prende o toque se começou dentro das letras
                    letraModo = (e.getY() < topo - Ui.dp(4) || e.getY() > base + Ui.dp(4)) ? 2 : 0;
                    return letraModo != 2;
                }
                if (letraModo == 2) return true; // já cedeu, até o fim
                if (letraModo == 0) {
                    // decide o gesto: arrasto pra lado é ignorado, vertical ou demorado folheia
                    float dx = Math.abs(e.getX() - letraX0);
                    float dy = Math.abs(e.getY() - letraY0);
                    // A sideways move past the touch slop that beats the vertical move gives the
                    // gesture up; a vertical move past the slop, or holding for 180 since the
                    // down, starts a scrub, and this event is then treated as its first down so
                    // the bubble appears.
                    int touch = ViewConfiguration.get(l).getScaledTouchSlop();
                    if (acao == MotionEvent.ACTION_MOVE) {
                        if (dx > touch && dx > dy) {
                            letraModo = 2;
                            return true; // gesto lateral: as letras ignoram até o fim
                        }
                        if (dy > touch || e.getEventTime() - e.getDownTime() >= 180) {
                            letraModo = 1; // folhear A–Z dali em diante
                            acao = MotionEvent.ACTION_DOWN; // segue como o início do folhear
                        } else {
                            return true;
                        }
                    } else if (acao == MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                }
                // Lifting before any decision counts as a tap: the list jumps to the tapped letter
                // with no bubble and no enlarged letters.
                if (acao == MotionEvent.ACTION_UP && letraModo == 0) {
                    // soltou sem virar gesto → é toque: pula pra letra
                    letraModo = 2;
                    String le = ((TextView) letras.getChildAt(idx)).getText().toString();
                    Integer pos = posicaoLetra.get(le);
                    if (pos != null) lista.smoothScrollToPositionFromTop(pos, Ui.dp(4), 160);
                    Ui.leve(letras);
                    return true;
                }
                // Ending a scrub returns all letters to normal size and colour, hides the bubble
                // and resets letraAtual so the next scrub starts fresh.
                if (acao == MotionEvent.ACTION_UP || acao == MotionEvent.ACTION_CANCEL) {
                    letraModo = 2;
                    letraAtual = -1;
                    balao.animate().alpha(0f).scaleX(0.4f).scaleY(0.4f).setDuration(Anim.CURTO)
                            .setInterpolator(Anim.SAI).start();
                    for (int i = 0; i < n; i++) {
                        TextView t = (TextView) letras.getChildAt(i);
                        t.setTextColor(Theme.texto2);
                        t.animate().scaleX(1f).scaleY(1f).translationX(0).setDuration(Anim.MEDIO)
                                .setInterpolator(Anim.PADRAO).start();
                    }
                    return true;
                }
                // a letra sob o dedo cresce, as vizinhas vão junto com menos força
                for (int i = 0; i < n; i++) {
                    TextView t = (TextView) letras.getChildAt(i);
                    // Fisheye effect: closeness drops linearly over 3.5 letters. The letter under
                    // the finger scales to 1.9 and moves 18 left; a neighbour one away gets about
                    // 0.71, so a scale near 1.64; letters 4 or more away stay at rest.
                    float perto = Math.max(0f, 1f - Math.abs(i - idx) / 3.5f);
                    t.setTextColor(i == idx ? Theme.destaque : Theme.texto2);
                    t.animate().scaleX(1f + 0.9f * perto).scaleY(1f + 0.9f * perto)
                            .translationX(-Ui.dp(18) * perto).setDuration(90)
                            .setInterpolator(Anim.PADRAO).start();
                }
                // Centres the 72 bubble on the finger by subtracting 36, clamped between the strip
                // top and its height minus 72.
                float by = Math.max(0, Math.min(letras.getHeight() - Ui.dp(72),
                        e.getY() - Ui.dp(36)));
                balao.setTranslationY(by);
                if (acao == MotionEvent.ACTION_DOWN) {
                    balao.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(Anim.MEDIO)
                            .setInterpolator(Anim.ENTRA).start();
                }
                // Text, pop, scroll and feedback run only when the index changes, not on every
                // move event.
                if (idx != letraAtual) {
                    letraAtual = idx;
                    String le = ((TextView) letras.getChildAt(idx)).getText().toString();
                    balao.setText(le);
                    if (acao != MotionEvent.ACTION_DOWN) {
                        // o balão “estala” a cada letra nova
                        balao.setScaleX(1.12f);
                        balao.setScaleY(1.12f);
                        balao.animate().scaleX(1f).scaleY(1f).setDuration(Anim.CURTO)
                                .setInterpolator(Anim.ENTRA).start();
                    }
                    Integer pos = posicaoLetra.get(le);
                    if (pos != null) lista.smoothScrollToPositionFromTop(pos, Ui.dp(4), 160);
                    Ui.leve(letras);
                }
                return true;
            }
        });
    }

    /**
     * A tap closes the drawer and opens settings at their default page, unlike the menu entry,
     * which asks for the drawer page.
     */
    View botaoAjustes() {
        LinearLayout v = Ui.linha(l);
        v.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(16), Ui.dp(8));
        v.setBackground(Ui.toque(Ui.redondo(Theme.destaqueSuave, 20), 20));
        v.addView(Ui.icone(l, "config", Theme.destaque, 18),
                Ui.margens(Ui.lp(Ui.dp(18), Ui.dp(18)), 0, 0, 8, 0));
        TextView rot = Ui.texto(l, T.t("Ajustes"), 14, Theme.destaque);
        rot.setTypeface(Theme.fonteForte);
        v.addView(rot);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                fechar();
                l.startActivity(new Intent(l, SettingsActivity.class));
            }
        });
        v.setLayoutParams(Ui.margens(Ui.lp(WRAP_CONTENT, WRAP_CONTENT), 6, 0, 4, 0));
        return v;
    }

    void menuOrdenar() {
        // ids and nomes share positions; atual is -1 when the stored order is none of these ids.
        final String[] ids = {"az", "uso", "instalacao"};
        List<String> nomes = Arrays.asList(T.t("De A a Z"),
                T.t("Mais usados primeiro"), T.t("Instalados recentemente"));
        int atual = Arrays.asList(ids).indexOf(Prefs.s("gaveta_ordem"));
        Ui.escolher(l, T.t("Ordenar apps"), nomes, atual, new Ui.Escolha() {
            @Override public void escolheu(int i) {
                Prefs.put("gaveta_ordem", ids[i]);
                l.versaoAplicada = Prefs.versao;
                // Only the rows are rebuilt: sorting changes order and headers but not which apps
                // pass the filter, so the count in the subtitle stays valid.
                montarLinhas();
            }
        });
    }

    /**
     * Leaving the hidden view may find categoria at null with no null entry on the bar, so it
     * falls back to the first category. Entering sets both fields before atualizarTopo and
     * montarLinhas so they see the new state. With no hidden apps only a notice appears; with a
     * pin set, the switch waits for l.pedirPin.
     */
    void alternarOcultos() {
        if (mostrandoOcultos) {
            mostrandoOcultos = false;
            if (!cats.contains(categoria))
                categoria = cats.get(0);
            montarLinhas();
            atualizarTitulo(false, 0);
            return;
        }
        Runnable entrar = new Runnable() {
            @Override public void run() {
                mostrandoOcultos = true;
                // os ocultos aparecem todos, sem filtro de categoria
                categoria = null;
                atualizarTopo();
                montarLinhas();
            }
        };
        if (st.ocultos.isEmpty()) {
            Ui.aviso(l, T.t("Nenhum app oculto. Segure um app e escolha \"Editar\" para ocultar."));
        } else if (AppStore.temPin()) {
            l.pedirPin(T.t("Apps ocultos"), entrar);
        } else {
            entrar.run();
        }
    }

    /**
     * Child 0 is the 40-square icon and child 1 the label; preencherLista finds them by these
     * indexes.
     */
    LinearLayout linhaLista() {
        LinearLayout linha = Ui.linha(l);
        linha.setPadding(Ui.dp(14), 0, Ui.dp(14), 0);
        linha.setBackground(Ui.toque(null, 18));
        ImageView ic = new ImageView(l);
        linha.addView(ic, Ui.margens(Ui.lp(Ui.dp(40), Ui.dp(40)), 0, 0, 16, 0));
        TextView rot = Ui.texto(l, "", 15.5f, Theme.texto);
        linha.addView(rot, Ui.lp(0, WRAP_CONTENT, 1));
        return linha;
    }

    /**
     * A null app hides the slot but keeps its space, so a short last row stays aligned. The tag
     * check keeps a late icon from landing on a recycled row now bound to another app; unlike the
     * grid, this always asks for the async icon, even after showing a cached one.
     */
    void preencherLista(final LinearLayout linha, final AppStore.App a) {
        linha.setVisibility(a == null ? View.INVISIBLE : View.VISIBLE);
        if (a == null) return;
        ImageView ic = (ImageView) linha.getChildAt(0);
        ((TextView) linha.getChildAt(1)).setText(a.rotulo);
        linha.setTag(a);
        int px = Ui.dp(40);
        ic.setImageBitmap(IconProvider.get(l).emCache(a, px));
        IconProvider.get(l).appAsync(a, px, new IconProvider.Pronto() {
            @Override public void pronto(Bitmap bmp) {
                if (linha.getTag() == a)
                    ic.setImageBitmap(bmp);
            }
        });
        linha.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                abrir(a, v);
            }
        });
        linha.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                segurou(v, a);
                return true;
            }
        });
    }

    /**
     * The drawer closes 250 after the launch call, posted on the dialog's decor view, rather than
     * right away.
     */
    void abrir(AppStore.App a, View origem) {
        l.abrirApp(a, origem);
        d.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override public void run() {
                fechar();
            }
        }, 250);
    }

    /** Menu de ações de um app (toque longo). */
    void menuApp(final View origem, final AppStore.App a) {
        // Atalhos.adicionarAoMenu adds its entries first; the info and uninstall entries are left
        // out for this launcher's own package, and uninstall is also left out for system apps.
        Ui.Folha folha = new Ui.Folha(l, a.rotulo);
        Atalhos.adicionarAoMenu(l, folha, a);
        folha.item("mais", T.t("Adicionar à tela inicial"), new Runnable() {
                    @Override public void run() {
                        l.adicionarNaTela(a);
                    }
                })
                .item("lapis", T.t("Editar"), T.t("Nome, ícone, categoria, ocultar e bloquear"), new Runnable() {
                    @Override public void run() {
                        Edicao.editarApp(l, a);
                    }
                });
        if (!a.pkg.equals(l.getPackageName())) {
            folha.item("info", T.t("Informações do app"), new Runnable() {
                @Override public void run() {
                    l.store.la.startAppDetailsActivity(a.componente(), a.user, null, null);
                }
            });
            if (!a.sistema) {
                folha.item("x", T.t("Desinstalar"), new Runnable() {
                    @Override public void run() {
                        l.desinstalar(a);
                    }
                });
            }
        }
        folha.mostrar();
    }

    /**
     * The one-slot array lets the end callback read the Arrasto that is only read from l.arrasto
     * after arrastarDeFora returns. If a drag started, the drawer turns transparent and
     * untouchable so touches go through it, and it loses its dim and blur flags. The first
     * callback handles a hold that never became a drag; the second closes the drawer if the app
     * was dropped and shows it again if not.
     */
    void segurou(final View v, final AppStore.App a) {
        // segurar um app começa um arrasto que pode levá-lo para a tela inicial
        final Launcher.Arrasto[] ar = new Launcher.Arrasto[1];
        l.arrastarDeFora(v, a, null, new Runnable() {
            @Override public void run() {
                // toque longo curto (não virou arrasto): menu de ações por cima
                mostrarDeNovo();
                menuApp(v, a);
            }
        }, new Runnable() {
            @Override public void run() {
                // se o app foi solto, a gaveta fecha; senão ela volta
                if (ar[0] != null && ar[0].soltou) fechar(); else mostrarDeNovo();
            }
        });
        ar[0] = l.arrasto;
        if (ar[0] != null) {
            // esconde a gaveta por baixo (mas não fecha: o arrasto acontece lá na home)
            raiz.animate().alpha(0f).setDuration(150).start();
            d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
    }

    /**
     * Undoes what segurou did to the window, and does nothing when the drawer has already closed.
     */
    void mostrarDeNovo() {
        if (!aberta()) return;
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Ui.desfocarAtras(d.getWindow(), 40);
        raiz.animate().alpha(1f).setDuration(150).start();
    }

    // ---- superfície de toque da gaveta ----

    /** Superfície da gaveta: arrasto vertical com a lista no topo fecha, arrasto
     *  horizontal troca de categoria. Só captura o gesto depois de passar do slop;
     *  toques na faixa de letras ou na barra ficam com elas. */
    final class Raiz extends FrameLayout {
        /**
         * Down position, plus which gesture has been claimed: puxando is the pull down to close,
         * deLado the sideways category drag; naBarra records a down on the strip or bar so those
         * moves are never intercepted.
         */
        float x0, y0;
        boolean puxando, deLado, naBarra;
        /**
         * Sideways threshold of 1.3 times the system touch slop; a slop of 24 gives 31.
         */
        final int folga = Math.round(ViewConfiguration.get(l).getScaledTouchSlop() * 1.3f);
        /**
         * Obtained on each down, recycled and cleared on up or cancel.
         */
        VelocityTracker vt;

        Raiz() {
            super(l);
        }

        /**
         * Counts as at the top when the list is missing or empty, or its first row starts at the
         * top padding with 2 of tolerance.
         */
        boolean noTopo() {
            return lista == null || lista.getChildCount() == 0
                    || (lista.getFirstVisiblePosition() == 0
                    && lista.getChildAt(0).getTop() >= lista.getPaddingTop() - 2);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            // Only a move can be claimed. Closing needs more than 24 downward, mostly vertical,
            // with the list at the top; the category drag needs more than folga sideways and more
            // than 1.5 times the vertical move, and is off while searching or in the hidden view.
            // Example: dx 40 with dy 20 qualifies, since 40 > 30.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getX();
                    y0 = e.getY();
                    puxando = deLado = false;
                    naBarra = pontoEmLetras(e)
                            || Launcher.pontoEmView(barra.casca, e.getRawX(), e.getRawY());
                    if (vt != null) vt.recycle();
                    vt = VelocityTracker.obtain();
                    vt.addMovement(e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (vt != null) vt.addMovement(e);
                    // Moves that began on the strip or bar, or that use more than one pointer,
                    // stay with the children.
                    if (naBarra || e.getPointerCount() > 1) return false;
                    float dx = e.getX() - x0;
                    float dy = e.getY() - y0;
                    if (!puxando && dy > Ui.dp(24) && Math.abs(dy) > Math.abs(dx) && noTopo()) {
                        puxando = true;
                        return true;
                    }
                    if (!buscando && !mostrandoOcultos
                            && Math.abs(dx) > folga && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        deLado = true;
                        return true;
                    }
                    break;
            }
            return false;
        }

        /** Toque sobre a faixa de letras visível: o gesto fica com as letras, não com a gaveta. */
        boolean pontoEmLetras(MotionEvent e) {
            if (letras.getVisibility() != View.VISIBLE || letras.getChildCount() == 0) return false;
            if (!Launcher.pontoEmView(letras, e.getRawX(), e.getRawY())) return false;
            int[] loc = new int[2];
            letras.getLocationOnScreen(loc);
            // The raw y becomes a strip-local y, then goes through the same 4-wide band the
            // strip's own listener uses.
            float y = e.getRawY() - loc[1];
            View primeira = letras.getChildAt(0);
            View ultima = letras.getChildAt(letras.getChildCount() - 1);
            return y >= primeira.getTop() - Ui.dp(4)
                    && y <= ultima.getBottom() + Ui.dp(4);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (vt != null) vt.addMovement(e);
            // dy is floored at 0 so dragging up never lifts the content; idx is floored at 0
            // because categoria can be missing from cats, as in the hidden view.
            float dy = Math.max(0, e.getY() - y0);
            float dx = e.getX() - x0;
            int idx = Math.max(0, cats.indexOf(categoria));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (puxando) {
                        // Content follows at 60% of the finger and fades by dy/600, never below
                        // 0.4; a 300 pull gives a 180 shift and alpha 0.5.
                        conteudo.setTranslationY(dy * 0.6f);
                        conteudo.setAlpha(1f - Math.min(0.6f, dy / Ui.dp(600)));
                    }
                    if (deLado) {
                        // nas bordas o arrasto tem resistência
                        boolean borda = (dx > 0 && idx == 0) || (dx < 0 && idx == cats.size() - 1);
                        float mostra = borda ? dx * 0.25f : dx;
                        float w = Math.max(1, getWidth());
                        // a lista desliza com o dedo e desbota conforme libera o espaço
                        // pra próxima categoria entrar
                        lista.setTranslationX(mostra * 0.8f);
                        // Example with width 1080 and mostra -270: the list shifts -216 with alpha
                        // 0.75, and the title shifts -94.5 with alpha about 0.58.
                        lista.setAlpha(1f - Math.min(0.55f, Math.abs(mostra) / w));
                        for (View v : new View[]{titulo, subtitulo}) {
                            v.setTranslationX(mostra * 0.35f);
                            v.setAlpha(1f - Math.min(0.7f, Math.abs(mostra) / (w * 0.6f)));
                        }
                        if (!borda) {
                            // frac is -mostra/w clamped to -1..1, so dragging left gives a
                            // positive value and leans the pill toward the next category.
                            barra.seguir(idx, Math.max(-1f, Math.min(1f, -mostra / w)));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean cancel = e.getActionMasked() == MotionEvent.ACTION_CANCEL;
                    float vy = 0;
                    float vx = 0;
                    if (vt != null) {
                        vt.computeCurrentVelocity(1000);
                        vy = vt.getYVelocity();
                        vx = vt.getXVelocity();
                    }
                    // Closes after a 110 pull, or a downward fling above 900 once past 40; a
                    // cancel or a shorter pull springs the content back.
                    if (puxando && !cancel && (dy > Ui.dp(110)
                            || (vy > Ui.dp(900) && dy > Ui.dp(40)))) {
                        fechar();
                    } else if (puxando) {
                        conteudo.animate().translationY(0).alpha(1f).setDuration(Anim.CURTO).start();
                    }
                    if (deLado) {
                        // Switches past 18% of the width, or on a fling above 450 in the same
                        // direction as dx; with a width of 1080 that is about 194. Dragging left
                        // goes to idx+1, and at either end irParaCategoria gets an out-of-range
                        // index and snaps back.
                        boolean troca = !cancel && (Math.abs(dx) > getWidth() * 0.18f
                                || Math.abs(vx) > Ui.dp(450) && vx * dx > 0);
                        if (troca && dx < 0) {
                            irParaCategoria(idx + 1, 1);
                        } else if (troca && dx > 0) {
                            irParaCategoria(idx - 1, -1);
                        } else {
                            voltarArrasto();
                        }
                    }
                    puxando = deLado = false;
                    if (vt != null) {
                        vt.recycle();
                        vt = null;
                    }
                    break;
            }
            // Returns true so the rest of the claimed gesture keeps arriving here.
            return true;
        }
    }

    // ---- barra flutuante de categorias ----

    final class Barra {
        final FrameLayout casca = new FrameLayout(l);
        final HorizontalScrollView hs = new HorizontalScrollView(l);
        final FrameLayout trilho = new FrameLayout(l);
        final LinearLayout itens = Ui.linha(l);
        final View pilula = new View(l);
        final TextView nome;
        int ativo;

        Barra() {
            casca.setBackground(Ui.painel(29));
            casca.setElevation(Ui.dp(10));
            casca.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(6), Ui.dp(6));
            hs.setHorizontalScrollBarEnabled(false);
            hs.setOverScrollMode(View.OVER_SCROLL_NEVER);
            pilula.setBackground(Ui.redondo(Theme.destaque, 23));
            trilho.addView(pilula, new FrameLayout.LayoutParams(Ui.dp(46), Ui.dp(46)));
            itens.setGravity(Gravity.CENTER_VERTICAL);
            trilho.addView(itens, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
            hs.addView(trilho);
            casca.addView(hs, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));

            nome = Ui.texto(l, "", 12.5f, Theme.sobreDestaque);
            nome.setTypeface(Theme.fonteForte);

            // Clamped so an unknown categoria highlights the first icon.
            ativo = Math.max(0, cats.indexOf(categoria));
            for (int i = 0; i < cats.size(); i++) {
                final int idx = i;
                ImageView it = new ImageView(l);
                it.setImageDrawable(Categorias.icone(l, cats.get(i),
                        i == ativo ? Theme.sobreDestaque : Theme.texto2, 21));
                it.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
                it.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // tocar na categoria atual só faz algo se estiver nos ocultos
                        if (idx == cats.indexOf(categoria) && !mostrandoOcultos)
                            return;
                        BoasVindas.apertar(v);
                        // Direction comes from comparing the tapped index with the current one, so
                        // the list and title slide the way the icons lie.
                        irParaCategoria(idx, idx > cats.indexOf(categoria) ? 1 : -1);
                    }
                });
                it.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        Ui.vibrar(v);
                        // A long press on any icon opens the category menu for that icon's
                        // category, even if it is not the active one.
                        Categorias.menu(l, Drawer.this, cats.get(idx));
                        return true;
                    }
                });
                itens.addView(it, Ui.lp(Ui.dp(46), Ui.dp(46)));
            }
            // posiciona a pílula depois do primeiro layout
            casca.post(new Runnable() {
                @Override public void run() {
                    seguir(ativo, 0);
                }
            });
        }

        /** frac -1..1 entre o ativo e o vizinho: a pílula segue o dedo. */
        void seguir(int i, float frac) {
            // Returns early until the bar has one icon per category. The neighbour comes from the
            // sign of frac, and with frac 0 the pill just sits on i. Example with 46-wide icons: a
            // at 46, b at 92 and frac 0.5 place the pill at 69, stretched to 1.35 wide.
            int n = cats.size();
            if (n == 0 || itens.getChildCount() < n) return;
            int vizinho = Math.max(0, Math.min(n - 1, i + (frac > 0 ? 1 : -1)));
            View a = itens.getChildAt(Math.max(0, Math.min(n - 1, i)));
            View b = itens.getChildAt(vizinho);
            float t = Math.abs(frac);
            pilula.setTranslationX(a.getLeft() + (b.getLeft() - a.getLeft()) * t);
            pilula.setTranslationY(a.getTop());
            // a pílula estica no meio do caminho entre duas categorias
            pilula.setScaleX(1f + (float) Math.sin(Math.PI * t) * 0.35f);
        }

        /**
         * Recolours every icon, slides the pill from its current offset to the target over 260
         * with a stretch peaking at 1.4, and scrolls the row to centre the target. When idx equals
         * the current index, seguir snaps the pill straight into place as well.
         */
        void irPara(int idx) {
            int antigo = ativo;
            ativo = idx;
            for (int i = 0; i < cats.size() && i < itens.getChildCount(); i++)
                ((ImageView) itens.getChildAt(i)).setImageDrawable(
                        Categorias.icone(l, cats.get(i),
                                i == idx ? Theme.sobreDestaque : Theme.texto2, 21));
            final View alvo = itens.getChildAt(idx);
            ValueAnimator pos = ValueAnimator.ofFloat(0f, 1f);
            final float x0 = pilula.getTranslationX();
            pos.setDuration(260);
            pos.setInterpolator(Anim.PADRAO);
            pos.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    float v = (float) a.getAnimatedValue();
                    pilula.setTranslationX(x0 + (alvo.getLeft() - x0) * v);
                    pilula.setScaleX(1f + (float) Math.sin(Math.PI * v) * 0.4f);
                }
            });
            pos.start();
            // o ícone de destino "estala" com overshoot ao entrar na pílula
            alvo.setScaleX(0.7f);
            alvo.setScaleY(0.7f);
            alvo.animate().scaleX(1f).scaleY(1f).setDuration(Anim.LONGO)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
            // Centring example: target left 230, scroll width 200 and icon width 46 give 230 - 100
            // + 23 = 153, floored at 0.
            hs.smoothScrollTo(Math.max(0,
                    alvo.getLeft() - hs.getWidth() / 2 + alvo.getWidth() / 2), 0);
            if (antigo == idx) seguir(idx, 0);
        }
    }

    // ---- adaptador e células ----

    final class Adaptador extends BaseAdapter {
        @Override public int getCount() {
            return linhas.size();
        }

        @Override public Object getItem(int p) {
            return linhas.get(p);
        }

        @Override public long getItemId(int p) {
            return p;
        }

        @SuppressWarnings("unchecked")
        @Override public View getView(int p, View reuso, ViewGroup pai) {
            Object item = linhas.get(p);
            if (item instanceof String) {
                TextView rot;
                if (reuso instanceof TextView) {
                    rot = (TextView) reuso;
                } else {
                    rot = Ui.texto(l, "", 12.5f, Theme.texto2);
                }
                rot.setTypeface(Theme.fonteForte);
                rot.setLetterSpacing(0.04f);
                // só rótulos curtos vão pra caixa alta
                String tit = (String) item;
                // Short labels such as single letters or the A – Z header go to upper case; longer
                // ones keep their case.
                rot.setText(tit.length() <= 6 ? tit.toUpperCase() : tit);
                rot.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(10));
                return rot;
            }
            List<AppStore.App> linha = (List<AppStore.App>) item;
            LinearLayout r;
            if (reuso instanceof LinearLayout) {
                r = (LinearLayout) reuso;
            } else {
                r = Ui.linha(l);
            }
            // List rows are 58 tall; grid rows fit the icon size plus the tamanho_nome pref plus
            // 26.
            int h = modoLista ? Ui.dp(58)
                    : IconProvider.get(l).tamanhoPx() + Ui.dp(Prefs.i("tamanho_nome") + 26);
            r.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, h));
            int c = modoLista ? 1 : cols;
            // A recycled row gains or loses cells to match c; cells past the end of a short final
            // row get null and stay invisible.
            while (r.getChildCount() < c)
                r.addView(modoLista ? linhaLista() : celula(), Ui.lp(0, MATCH_PARENT, 1));
            while (r.getChildCount() > c)
                r.removeViewAt(r.getChildCount() - 1);
            for (int i = 0; i < c; i++) {
                View ce = r.getChildAt(i);
                AppStore.App a = i < linha.size() ? linha.get(i) : null;
                if (modoLista)
                    preencherLista((LinearLayout) ce, a);
                else
                    preencher((ItemView) ce, a);
            }
            return r;
        }

        @Override public int getViewTypeCount() {
            return 2;
        }

        @Override public int getItemViewType(int p) {
            return linhas.get(p) instanceof String ? 0 : 1;
        }

        @Override public boolean isEnabled(int p) {
            return false;
        }
    }

    ItemView celula() {
        // Taps come in through aoTocar and open the app only while the cell is bound to one; a
        // long press starts segurou on the same cell.
        final ItemView it = new ItemView(l);
        it.corTexto = Theme.texto;
        it.sombraTexto = false;
        it.aoTocar = new ItemView.Toque() {
            @Override public void tocou(ItemView v, int toques) {
                if (v.app != null)
                    abrir(v.app, v);
            }
        };
        it.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                ItemView cel = (ItemView) v;
                if (cel.app != null)
                    segurou(cel, cel.app);
                return true;
            }
        });
        return it;
    }

    /**
     * The cell records its app first, so the tap and long-press handlers see null for empty slots.
     * The async load starts only when the cache has no icon, and the tag check keeps a late bitmap
     * off a cell that was recycled for another app.
     */
    void preencher(final ItemView it, final AppStore.App a) {
        it.app = a;
        it.setVisibility(a == null ? View.INVISIBLE : View.VISIBLE);
        if (a == null) return;
        it.rotulo = a.rotulo;
        it.mostrarNome = true;
        it.badge = NotifService.contagem(a.pkg);
        int px = IconProvider.get(l).tamanhoPx();
        it.setTag(a);
        it.icone = IconProvider.get(l).emCache(a, px);
        if (it.icone == null)
            IconProvider.get(l).appAsync(a, px, new IconProvider.Pronto() {
                @Override public void pronto(Bitmap bmp) {
                    if (it.getTag() == a) {
                        it.icone = bmp;
                        it.invalidate();
                    }
                }
            });
        it.invalidate();
    }
}
