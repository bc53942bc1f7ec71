package com.bravenex.emerald;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Grupos de categorias. Três modos, em {@code categorias_qtd}:
 *
 * <ul>
 *   <li><b>poucas</b> — 4 famílias fixas, mais gerais;</li>
 *   <li><b>todas</b> — o detalhe do {@link AppStore};</li>
 *   <li><b>inteligente</b> (padrão) — agrupa à medida dos apps instalados.</li>
 * </ul>
 *
 * O inteligente parte das categorias detalhadas e, enquanto passaria de seis
 * abas, JUNTA AS MENORES ao grupo da mesma família e repete; abas com menos de
 * {@link #MIN_APPS} apps também são juntadas quando há para onde ir.
 */
final class Categorias {

    static final int MAX_ABAS = 6;
    /** Abaixo disso, a categoria é juntada ao seu grupo no modo inteligente. */
    static final int MIN_APPS = 4;

    static String qtd() {
        String v = Prefs.s("categorias_qtd");
        // Any other value, empty included, counts as the smart mode.
        return v.equals("poucas") || v.equals("todas") ? v : "inteligente";
    }

    /** Detalhada ({@link AppStore}) → um dos 6 grupos intermediários. */
    static String g6(String base) {
        switch (base) {
            case "social": case "comunicacao": return "g:social";
            case "videos": case "musica": case "fotos": case "midia": return "g:midia";
            case "jogos": return "jogos";
            case "compras": case "financas": return "g:compras";
            case "produtividade": case "educacao": case "noticias": return "g:trabalho";
            case "ferramentas": case "saude": case "sistema": case "mapas": return "g:ferramentas";
            default: return base;
        }
    }

    /** Detalhada → um dos 4 grupos do modo "Poucas". */
    static String g4(String base) {
        String seis = g6(base);
        // g6 leaves group ids unchanged, so g4 also accepts six- and four-level ids. g:compras,
        // g:trabalho and any unlisted id fall to g:diaadia.
        switch (seis) {
            case "g:social": return "g:social";
            case "g:midia":
            case "jogos":
            case "g:diversao": return "g:diversao";
            case "g:ferramentas": return "g:ferramentas";
            default: return "g:diaadia";
        }
    }

    /** Modo "Detalhadas": um grupo volta a uma categoria detalhada; as demais ficam como estão. */
    static String detalhada(String base) {
        switch (base) {
            case "g:social": return "comunicacao";
            case "g:midia": case "midia": return "videos";
            case "g:compras": return "compras";
            case "g:trabalho": case "g:diaadia": return "produtividade";
            case "g:diversao": return "jogos";
            case "g:ferramentas": return "ferramentas";
            default: return base;
        }
    }

    // --- O plano inteligente ------------------------------------------------
    //
    // Árvore (categoria → em que aba aparece) e ordem em que as abas aparecem.
    // Recalculado em {@link #planejar}.

    /** Categoria detalhada -> raiz da aba em que ela aparece (modo inteligente). */
    private static final Map<String, String> plano = new HashMap<>();
    /** As abas que a gaveta desenha, na ordem em que aparecem. */
    private static final List<String> ordemPlano = new ArrayList<>();

    /** Monta o plano a partir da contagem atual de apps por categoria. */
    static void planejar(List<AppStore.App> apps) {
        plano.clear();
        ordemPlano.clear();

        // As categorias criadas pelo usuário ficam de lado; o resto nasce na
        // árvore fixa e cede até caber.
        Map<String, Integer> contas = new HashMap<>();   // categoria -> quantos apps
        for (AppStore.App a : apps) {
            // Apps with no category or a user category never enter the plan, so they do not count
            // toward MAX_ABAS. agrupar hands those back unchanged.
            if (a.base == null || a.base.startsWith("u:")) continue;
            // "midia" is counted under g:midia so its key matches the lookup in agrupar, which
            // makes the same swap before reading the plan.
            String raiz = a.base.equals("midia") ? "g:midia" : a.base;
            contas.put(raiz, contas.getOrDefault(raiz, 0) + 1);
        }
        // Cada categoria nasce raiz; "midia" já parte como o grupo de mídia.
        Map<String, String> pai = new HashMap<>();       // folha -> raiz (mapa vivo)
        for (String c : contas.keySet()) pai.put(c, c);

        // Junta as menores enquanto houver o que juntar: passando de MAX_ABAS,
        // qualquer aba pode ceder; senão, só as com menos de MIN_APPS apps.
        for (int vez = 0; vez < 40; vez++) {
            Map<String, Integer> por = new HashMap<>();
            for (Map.Entry<String, Integer> e : contas.entrySet())
                por.merge(pai.get(e.getKey()), e.getValue(),
                        new java.util.function.BiFunction<Integer, Integer, Integer>() {
                            @Override public Integer apply(Integer a, Integer b) { return Integer.sum(a, b); }
                        });
            List<String> raizes = new ArrayList<>(por.keySet());
            raizes.sort(new java.util.Comparator<String>() {
                @Override public int compare(String p, String q) {
                    // Plain subtraction is enough, since both counts are non-negative app totals.
                    return por.get(p) - por.get(q);
                }
            });
            boolean mudou = false;
            // A menor de todas que TEM parceira na mesma família.
            for (String raiz : raizes) {
                // The size test uses the root count from before this pass. Above MAX_ABAS even a
                // large root may cede. At or below it, only roots under MIN_APPS are tried,
                // smallest first, since raizes is sorted ascending.
                if (por.get(raiz) >= MIN_APPS && raizes.size() <= MAX_ABAS) continue;
                // A detailed category climbs to its six-level group. A group id, or jogos (which
                // g6 leaves as is), climbs to its four-level group.
                String dest = !raiz.startsWith("g:") && !raiz.equals("jogos")
                        ? g6(raiz) : g4(raiz);   // detalhada -> seu grupo
                // An id that g6 leaves unchanged and that is not a group goes straight to its
                // four-level group, which is g:diaadia for anything g6 does not list.
                if (dest.equals(raiz) && !raiz.startsWith("g:"))
                    dest = g4(raiz);
                // g:social, g:diversao, g:ferramentas and g:diaadia map to themselves in g4. They
                // are skipped, and the next smallest root is tried.
                if (dest.equals(raiz)) continue;                 // já está no topo
                // Se o destino só existe no nível de quatro grupos, junta por esse
                // nível; senão, pelo de seis.
                boolean nivelQuatro = dest.equals(g4(raiz))
                        && !dest.equals(g6(raiz));
                for (String f : contas.keySet()) {
                    String rf = pai.get(f);
                    if (nivelQuatro ? g4(rf).equals(dest)
                            : g6(rf).equals(dest)) pai.put(f, dest);
                }
                mudou = true;
                break;
            }
            if (!mudou) break;       // nada mais junta
        }
        // Only categories with at least one app get an entry; agrupar falls back to g6 for the
        // rest.
        plano.putAll(pai);

        // A ordem: ferramentas ao fim, o resto pelo tamanho (empates estáveis).
        Map<String, Integer> porAba = new HashMap<>();
        for (Map.Entry<String, Integer> e : contas.entrySet())
            porAba.merge(pai.get(e.getKey()), e.getValue(),
                    new java.util.function.BiFunction<Integer, Integer, Integer>() {
                        @Override public Integer apply(Integer a, Integer b) { return Integer.sum(a, b); }
                    });
        ordemPlano.addAll(porAba.keySet());
        // List.sort is stable, so tabs with equal weight and size keep the HashMap key order,
        // which is not defined.
        ordemPlano.sort(new java.util.Comparator<String>() {
            @Override public int compare(String p, String q) {
                int pp = peso(p), pq = peso(q);
                if (pp != pq) return pp - pq;
                return porAba.get(q) - porAba.get(p);   // maior primeiro
            }
        });
    }

    /** Ferramentas e sistema vão sempre para o fim. */
    private static int peso(String c) {
        // Detailed ferramentas and sistema weigh 1 too, for when they remain tabs of their own.
        return (c.equals("g:ferramentas") || c.equals("ferramentas")
                || c.equals("sistema")) ? 1 : 0;
    }

    /**
     * As categorias do filtro, na ordem em que devem aparecer. Inteligente lê o
     * plano; "Poucas" usa a árvore fixa de quatro; "Detalhadas" lista o próprio
     * {@link AppStore#CATEGORIAS}.
     */
    static List<String> ordem() {
        switch (qtd()) {
            case "poucas": return Arrays.asList("g:social", "g:diversao", "g:diaadia", "g:ferramentas");
            case "todas": return Arrays.asList(AppStore.CATEGORIAS);
            default: return new ArrayList<>(ordemPlano);
        }
    }

    /**
     * Categoria efetiva de um app no modo atual — a chave dos filtros e das abas.
     * Categoria {@code u:...} (caixa criada pelo usuário) vale sempre acima do modo.
     */
    static String agrupar(String base) {
        // Null and user categories pass through unchanged in every mode.
        if (base == null || base.startsWith("u:")) return base;
        if (base.equals("midia")) base = "g:midia";
        switch (qtd()) {
            case "todas": return detalhada(base);
            case "poucas": return g4(base);
            default: {
                // Sem entrada no plano, responde a árvore fixa de seis grupos.
                String raiz = plano.get(base);
                return raiz != null ? raiz : g6(base);
            }
        }
    }

    /** Nome legível de um grupo; detalhadas usam o próprio {@link AppStore#nomeCategoria}. */
    static String nomeGrupo(String id) {
        switch (id) {
            case "g:social": return T.t("Social e mensagens");
            case "g:midia": return T.t("Fotos, música e vídeos");
            case "g:compras": return T.t("Compras e finanças");
            case "g:trabalho": return T.t("Produtividade");
            case "g:ferramentas": return T.t("Ferramentas");
            case "g:diversao": return T.t("Diversão");
            case "g:diaadia": return T.t("Dia a dia");
            default: return null;
        }
    }

    // =======================================================================
    // Ícones de categoria: padrão por glifo do tema, trocável por qualquer
    // glifo do Emerald ou por uma foto (fica redonda).
    // Pref {@code cat_icone_<id>}: vazio = padrão, "glifo:<nome>", "img:<arquivo>".
    // =======================================================================

    /** Glifo padrão de uma aba. */
    static String glifoPadrao(String aba) {
        switch (aba) {
            case "g:social": return "cat_comunicacao";
            case "g:midia": return "cat_midia";
            case "g:compras": return "cat_compras";
            case "g:trabalho": return "cat_produtividade";
            case "g:ferramentas": return "cat_ferramentas";
            case "g:diversao": return "cat_jogos";
            case "g:diaadia": return "cat_diaadia";
        }
        return Drawer.glifoCategoria(aba);   // categoria detalhada
    }

    private static final Map<String, Bitmap> fotos = new HashMap<>();

    /** Drawable da categoria: foto circular, glifo personalizado ou o padrão do tema. */
    static Drawable icone(Context c, String aba, int cor, float px) {
        // With no tab (the all-apps entry) no pref is read, and the all-apps glyph is used.
        String cfg = aba == null ? "" : Prefs.s("cat_icone_" + aba);
        // The cache key is the full pref value, file name included. If the file does not decode,
        // nothing is cached and the code falls through to the default glyph, since cfg does not
        // start with "glifo:".
        if (cfg.startsWith("img:")) {
            Bitmap b = fotos.get(cfg);
            if (b == null) {
                b = BitmapFactory.decodeFile(new File(c.getFilesDir(), cfg.substring(4)).getPath());
                if (b != null) fotos.put(cfg, b);
            }
            if (b != null) return new BitmapDrawable(c.getResources(), b);
        }
        if (cfg.startsWith("glifo:"))
            return new Glyph(cfg.substring(6), cor, px);
        return new Glyph(aba == null ? "cat_todos" : glifoPadrao(aba), cor, px);
    }

    /** Tem foto personalizada. */
    static boolean ehFoto(String aba) {
        return aba != null && Prefs.s("cat_icone_" + aba).startsWith("img:");
    }

    /** Menu de uma aba: identidade, reforma, escolha de apps e administração. */
    static void menu(final Launcher launcher, final Drawer gaveta, final String categoria) {
        final AppStore store = AppStore.get(launcher);
        final String nome = categoria == null ? T.t("Todos os apps") : AppStore.nomeCategoria(categoria);
        Ui.Folha f = new Ui.Folha(launcher, nome);
        if (categoria != null) {
            f.item("lapis", T.t("Renomear"), new Runnable() { public void run() {
                Ui.pedirTexto(launcher, T.t("Nome da categoria"), nome, false,
                        new Ui.Texto() { public void digitou(String novo) {
                            Prefs.put("cat_nome_" + categoria, novo.trim());
                            gaveta.refazer(); }});
            }});
            f.item("imagem", T.t("Trocar ícone"), T.t("Do Emerald, de um app ou uma foto sua"), new Runnable() { public void run() {
                Categorias.trocarIcone(launcher, gaveta, categoria);
            }});
            f.item("check", T.t("Escolher os apps"), T.t("Marque o que entra nesta categoria"), new Runnable() { public void run() {
                Categorias.escolherApps(launcher, gaveta, categoria);
            }});
            // Só as categorias criadas pelo usuário podem ser apagadas.
            if (categoria.startsWith("u:"))
                f.item("lixeira", T.t("Apagar categoria"), T.t("Os apps voltam para a categoria automática"), new Runnable() { public void run() {
                    Ui.confirmar(launcher, T.t("Apagar categoria?"),
                            T.f("Os apps de \"%s\" voltam para a categoria automática.", nome),
                            T.t("Apagar"), new Runnable() { public void run() {
                                // Only visible apps in this category lose their manual mapping.
                                for (AppStore.App a : store.visiveis())
                                    if (categoria.equals(a.categoria)) store.categoriasManuais.remove(a.pkg);
                                store.categoriasCriadas.remove(categoria);
                                // Empty values mean the default icon and the default name.
                                Prefs.put("cat_icone_" + categoria, "");
                                Prefs.put("cat_nome_" + categoria, "");
                                store.salvarERecarregar();
                                gaveta.categoria = null;    // a aba some: não volte pra cá
                                gaveta.refazer();
                            }});
                }});
        }
        f.item("mais", T.t("Nova categoria"), T.t("Com nome, ícone e apps escolhidos por você"), new Runnable() { public void run() {
            Categorias.nova(launcher, gaveta);
        }});
        f.item("ordenar", T.t("Reordenar categorias"), T.t("Escolha a ordem das abas"), new Runnable() { public void run() {
            Categorias.reordenar(launcher, new Runnable() { public void run() { gaveta.refazer(); }});
        }});
        f.item("filtro", T.t("Quantidade de categorias"), nomeQtd(), new Runnable() { public void run() {
            Categorias.escolherQtd(launcher, new Runnable() { public void run() { gaveta.refazer(); }});
        }});
        f.mostrar();
    }

    // --- Folha "Reordenar categorias" ----------------------------------------
    //
    // A ordem escolhida fica em {@code cat_ordem}, ids separados por vírgula.
    private static final String PREF = "cat_ordem";

    /**
     * A ordem salva aplicada às categorias visíveis: as conhecidas primeiro, na
     * ordem gravada, e as novas no fim, na ordem recebida. Não grava nada.
     */
    static List<String> ordenar(List<String> ids) {
        String salva = Prefs.s(PREF);
        // With nothing saved, the received list comes back as the same object.
        if (salva.isEmpty()) return ids;
        List<String> out = new ArrayList<>();
        for (String id : salva.split(","))
            if (ids.contains(id) && !out.contains(id)) out.add(id);
        for (String id : ids) if (!out.contains(id)) out.add(id);
        return out;
    }

    /** A folha de reordenar, gravada ao confirmar. */
    static void reordenar(final Context ctx, final Runnable depois) {
        // lista is shared with the rows, which reorder it in place while dragging. Closing the
        // sheet without Pronto or the reset link writes nothing.
        final List<String> lista = new ArrayList<>(AppStore.get(ctx).categoriasUsadas());
        final Ui.Folha f = new Ui.Folha(ctx, T.t("Reordenar categorias"));
        // Dica e botão fixos fora da área rolável.
        TextView dica = Ui.texto(ctx, T.t("Segure e arraste para mudar a ordem."), 13, Theme.texto2);
        dica.setPadding(Ui.dp(16), 0, Ui.dp(16), Ui.dp(8));
        f.caixa.addView(dica, 1);
        TextView ok = Ui.texto(ctx, T.t("Pronto"), 15, Theme.sobreDestaque);
        ok.setTypeface(Theme.fonteForte);
        ok.setGravity(Gravity.CENTER);
        ok.setPadding(0, Ui.dp(13), 0, Ui.dp(13));
        ok.setBackground(Ui.toque(Ui.redondo(Theme.destaque, 22), 22));
        f.caixa.addView(ok, 2, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 12, 0, 12, 10));

        final LinearLayout col = Ui.coluna(ctx);
        f.lista.addView(col, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        for (String id : lista) col.addView(linhaArrastavel(ctx, col, lista, id), Ui.lp(MATCH_PARENT, Ui.dp(58)));

        // Saída para quem quer voltar ao padrão: limpa a preferência e termina.
        TextView voltar = Ui.texto(ctx, T.t("Voltar à ordem automática"), 14, Theme.destaque);
        voltar.setTypeface(Theme.fonteForte);
        voltar.setGravity(Gravity.CENTER);
        voltar.setPadding(0, Ui.dp(14), 0, Ui.dp(8));
        voltar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Prefs.put(PREF, "");
            f.dialogo.dismiss();
            if (depois != null) depois.run();
        }});
        f.lista.addView(voltar, Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Prefs.put(PREF, TextUtils.join(",", lista));
            f.dialogo.dismiss();
            if (depois != null) depois.run();
        }});
        f.mostrar();
    }

    /** Uma linha arrastável: nome com ícone e cabo à direita. */
    private static View linhaArrastavel(final Context ctx, final LinearLayout col, final List<String> ids, final String id) {
        final LinearLayout l = Ui.linha(ctx);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setPadding(Ui.dp(14), 0, Ui.dp(8), 0);
        l.setTag(id);
        ImageView ic = new ImageView(ctx);
        ic.setImageDrawable(icone(ctx, id, Theme.destaque, 22));
        l.addView(ic, Ui.margens(Ui.lp(Ui.dp(22), Ui.dp(22)), 0, 0, 14, 0));
        TextView nome = Ui.texto(ctx, AppStore.nomeCategoria(id), 15.5f, Theme.texto);
        nome.setSingleLine(true);
        nome.setEllipsize(TextUtils.TruncateAt.END);
        l.addView(nome, Ui.lp(0, WRAP_CONTENT, 1));

        // O cabo pega o arraste na hora; a linha inteira, depois do toque longo.
        final ImageView cabo = Ui.icone(ctx, "arrastar", Theme.texto2, 22);
        cabo.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        cabo.setContentDescription(T.t("Arrastar"));
        l.addView(cabo, Ui.lp(Ui.dp(44), Ui.dp(44)));

        final float[] ini = new float[2];
        final boolean[] arrastando = new boolean[1];
        final Runnable pegar = new Runnable() { public void run() {
            arrastando[0] = true;
            Ui.vibrar(l);
            l.setBackground(Ui.redondo(Theme.superficie2, 18));
            l.setElevation(Ui.dp(8));
            l.animate().scaleX(1.03f).scaleY(1.03f).setDuration(Anim.CURTO).start();
            // Keeps scrolling ancestors from taking over the gesture while the row is held.
            l.getParent().requestDisallowInterceptTouchEvent(true);
        }};
        View.OnTouchListener arrasto = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Raw screen Y is used because the row itself moves under the finger, so a
                        // view-local Y would shift with each translation. ini[1] collects the slot
                        // corrections made by swaps.
                        ini[0] = e.getRawY();
                        ini[1] = 0f;
                        // O cabo já avisa que tem arrasto: pega na hora, sem esperar o toque longo.
                        if (v == cabo) pegar.run();
                        else l.postDelayed(pegar, ViewConfiguration.getLongPressTimeout());
                        // Returning true on down is what delivers the following move and up events
                        // to this view.
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!arrastando[0]) {
                            // Moving more than 8 dp before the long press fires cancels it.
                            // Returning false leaves the gesture to the scrolling parent.
                            if (Math.abs(e.getRawY() - ini[0]) > Ui.dp(8)) l.removeCallbacks(pegar);
                            return false;
                        }
                        l.getParent().requestDisallowInterceptTouchEvent(true);
                        float dy = e.getRawY() - ini[0];
                        float pos = ini[1] + dy;
                        int idx = col.indexOfChild(l);
                        float h = l.getHeight();
                        // Cruzou pela metade um vizinho: troca os dois de lugar.
                        if (pos > h / 2 && idx < col.getChildCount() - 1) {
                            View viz = col.getChildAt(idx + 1);
                            col.removeView(viz);
                            col.addView(viz, idx);
                            // remove(int) takes the id out by index and returns it, keeping ids in
                            // the same order as col's children. Pronto saves that list as is. This
                            // relies on col holding exactly one row per id, in list order.
                            ids.add(idx + 1, ids.remove(idx));
                            // The row now sits one slot lower in the layout, so the offset drops
                            // by h to keep it under the finger. With h = 100 and dy = 60, pos
                            // passes 50 and the swap happens. Translation then becomes -40 from
                            // the new slot, still 60 below where the drag began.
                            ini[1] -= h;
                            pos -= h;
                            viz.setTranslationY(h);
                            viz.animate().translationY(0f).setDuration(Anim.CURTO).start();
                            Ui.leve(l);
                        } else if (pos < -h / 2 && idx > 0) {
                            View viz = col.getChildAt(idx - 1);
                            col.removeView(viz);
                            col.addView(viz, idx);
                            ids.add(idx - 1, ids.remove(idx));
                            ini[1] += h;
                            pos += h;
                            viz.setTranslationY(-h);
                            viz.animate().translationY(0f).setDuration(Anim.CURTO).start();
                            Ui.leve(l);
                        }
                        // Segura o toque dentro dos limites da lista.
                        int agora = col.indexOfChild(l);
                        // The row may overshoot the first or last slot by 30% of its height, no
                        // more.
                        float acima = -agora * h - h * 0.3f;
                        float abaixo = (col.getChildCount() - 1 - agora) * h + h * 0.3f;
                        l.setTranslationY(Math.max(acima, Math.min(abaixo, pos)));
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Drops a pending long press so a short tap never starts a drag after the
                        // finger lifts.
                        l.removeCallbacks(pegar);
                        if (arrastando[0]) {
                            arrastando[0] = false;
                            l.animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(Anim.MEDIO)
                                    .setInterpolator(Anim.ENTRA).withEndAction(new Runnable() { public void run() {
                                        l.setElevation(0f);
                                        l.setBackground(null);
                                    }}).start();
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            }
        };
        l.setOnTouchListener(arrasto);
        cabo.setOnTouchListener(arrasto);
        return l;
    }

    /** Nome da opção atual, para a dica do item no menu. */
    static String nomeQtd() {
        switch (qtd()) {
            case "poucas": return T.t("Poucas (4)");
            case "todas": return T.t("Detalhadas (15)");
            default: return T.t("Inteligente: pelos seus apps (até 6)");
        }
    }

    /** A escolha ao vivo: muda a gaveta na hora. */
    static void escolherQtd(Context ctx, final Runnable depois) {
        final String[] ids = {"inteligente", "poucas", "todas"};
        List<String> nomes = Arrays.asList(
                T.t("Inteligente: pelos seus apps (até 6)"),
                T.t("Poucas (4)"),
                T.t("Detalhadas (15)"));
        Ui.escolher(ctx, T.t("Quantidade de categorias"), nomes,
                Arrays.asList(ids).indexOf(qtd()), new Ui.Escolha() { public void escolheu(int i) {
            Prefs.put("categorias_qtd", ids[i]);
            // As abas recalculam a partir dos mesmos dados.
            AppStore.get(ctx).salvarERecarregar();
            if (depois != null) depois.run();
        }});
    }

    /** Cria uma categoria: nome digitado, escolha dos apps e ícone. */
    static void nova(final Launcher launcher, final Drawer gaveta) {
        Ui.pedirTexto(launcher, T.t("Nome da nova categoria"), "", false,
                new Ui.Texto() { public void digitou(String nome) {
                    nome = nome.trim();
                    if (nome.isEmpty()) return;
                    final String cat = "u:" + nome;
                    AppStore store = AppStore.get(launcher);
                    // The id is "u:" plus the trimmed name, so entering an existing name reuses
                    // that category instead of adding another.
                    if (!store.categoriasCriadas.contains(cat)) store.categoriasCriadas.add(cat);
                    // Apps primeiro, ícone depois.
                    escolherApps(launcher, gaveta, cat, new Runnable() { public void run() {
                        trocarIcone(launcher, gaveta, cat);
                    }});
                }});
    }

    /**
     * Folha de marcar apps. Afeta só a categoria desta aba: quem marca entra,
     * quem desmarca sai (volta à detecção automática).
     */
    static void escolherApps(final Launcher launcher, final Drawer gaveta, final String categoria) {
        escolherApps(launcher, gaveta, categoria, null);
    }

    /**
     * A mesma folha, com {@code depois} opcional, que só roda se algum app
     * ficou marcado.
     */
    static void escolherApps(final Launcher launcher, final Drawer gaveta, final String categoria, final Runnable depois) {
        final AppStore st = AppStore.get(launcher);
        final List<AppStore.App> apps = st.visiveis();
        final List<AppStore.App> marcados = new ArrayList<>();
        for (AppStore.App a : apps) if (categoria.equals(a.categoria)) marcados.add(a);

        Ui.Folha f = new Ui.Folha(launcher, AppStore.nomeCategoria(categoria));
        TextView ok = Ui.texto(launcher, T.t("Pronto"), 15, Theme.sobreDestaque);
        ok.setTypeface(Theme.fonteForte);
        ok.setGravity(Gravity.CENTER);
        ok.setPadding(0, Ui.dp(13), 0, Ui.dp(13));
        ok.setBackground(Ui.toque(Ui.redondo(Theme.destaque, 22), 22));
        f.caixa.addView(ok, 1, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 12, 0, 12, 10));

        int ico = Ui.dp(36);
        for (final AppStore.App a : apps) {
            LinearLayout l = Ui.linha(launcher);
            l.setGravity(Gravity.CENTER_VERTICAL);
            l.setPadding(Ui.dp(14), Ui.dp(6), Ui.dp(8), Ui.dp(6));
            l.setBackground(Ui.toque(null, 16));
            final ImageView img = new ImageView(launcher);
            Bitmap pronto = IconProvider.get(launcher).emCache(a, ico);
            if (pronto != null) img.setImageBitmap(pronto);
            else IconProvider.get(launcher).appAsync(a, ico, new IconProvider.Pronto() {
                public void pronto(Bitmap b) { img.setImageBitmap(b); }});
            l.addView(img, Ui.margens(Ui.lp(ico, ico), 0, 0, 14, 0));
            l.addView(Ui.texto(launcher, a.rotulo, 15, Theme.texto), Ui.lp(0, WRAP_CONTENT, 1));
            final CheckBox cb = new CheckBox(launcher);
            cb.setChecked(marcados.contains(a));
            // Only the row click toggles marcados; the box just shows the state, so it must not
            // toggle on its own.
            cb.setClickable(false);
            cb.setButtonTintList(ColorStateList.valueOf(Theme.destaque));
            l.addView(cb);
            l.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.leve(v);
                if (marcados.contains(a)) marcados.remove(a); else marcados.add(a);
                cb.setChecked(marcados.contains(a));
            }});
            f.lista.addView(l, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        }
        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            f.dialogo.dismiss();
            for (AppStore.App a : apps) {
                // Marked apps get a manual mapping, replacing any other manual category. Unmarked
                // apps lose theirs only if they were in this category, going back to automatic
                // detection. Other unmarked apps are untouched.
                boolean quer = marcados.contains(a), tem = categoria.equals(a.categoria);
                if (quer) st.categoriasManuais.put(a.pkg, categoria);
                else if (tem) st.categoriasManuais.remove(a.pkg);
            }
            st.salvarERecarregar();
            // With no app marked, the drawer keeps its current tab and depois does not run.
            // Dismissing the sheet without Pronto saves nothing.
            if (!marcados.isEmpty()) gaveta.categoria = categoria;
            gaveta.refazer();
            if (depois != null && !marcados.isEmpty()) depois.run();
        }});
        f.mostrar();
    }

    /** Folha de ícone: glifos do Emerald, galeria do celular ou voltar ao padrão. */
    static void trocarIcone(final Launcher launcher, final Drawer gaveta, final String categoria) {
        Ui.Folha f = new Ui.Folha(launcher, T.t("Ícone da categoria"));
        f.item("gema", T.t("Ícones do Emerald"), T.t("Traço fino, no tom do tema"), new Runnable() { public void run() {
            final List<String> nomes = new ArrayList<>(Glyph.PATHS.keySet());
            java.util.Collections.sort(nomes);
            final int px = IconProvider.get(launcher).tamanhoPx();
            Edicao.grade(launcher, T.t("Ícones do Emerald"), nomes, null,
                    new Edicao.IconeDe() { public Object de(int i) {
                        return IconProvider.get(launcher).glifo(nomes.get(i), px); }},
                    new Edicao.Escolheu() { public void escolheu(String n) {
                        Prefs.put("cat_icone_" + categoria, "glifo:" + n);
                        gaveta.refazer(); }});
        }});
        f.item("imagem", T.t("Uma foto sua"), T.t("Escolha na galeria; fica redonda"), new Runnable() { public void run() {
            launcher.escolherImagem(new Launcher.Imagem() { public void escolheu(Uri uri) {
                String arquivo = Categorias.salvarFoto(launcher, uri, categoria);
                if (arquivo == null) {
                    Ui.aviso(launcher, T.t("Não foi possível usar esta imagem"));
                    return;
                }
                Prefs.put("cat_icone_" + categoria, "img:" + arquivo);
                gaveta.refazer();
            }});
        }});
        if (!Prefs.s("cat_icone_" + categoria).isEmpty())
            f.item("atualizar", T.t("Voltar ao ícone padrão"), new Runnable() { public void run() {
                Prefs.put("cat_icone_" + categoria, "");
                gaveta.refazer();
            }});
        f.mostrar();
    }

    /**
     * Grava uma PNG de 144 px recortada em círculo e devolve o nome do arquivo,
     * ou null se a imagem não puder ser usada. Uma foto por categoria; a
     * anterior sai de disco.
     */
    static String salvarFoto(Activity ctx, Uri uri, String categoria) {
        try {
            BitmapFactory.Options lerTam = new BitmapFactory.Options();
            lerTam.inJustDecodeBounds = true;
            try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, lerTam);
            }
            int lado = Math.min(lerTam.outWidth, lerTam.outHeight);
            // A stream the decoder cannot read leaves the bounds at zero or below.
            if (lado <= 0) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This gives a power-of-two sample no larger than side/288, so the short side stays at
            // least 288 px, twice the 144 px output. E.g. 3000 px: 3000/288 = 10, highestOneBit
            // gives 8, and the short side becomes 375. Sides under 576 get 1, meaning no
            // downscale.
            o.inSampleSize = Math.max(1, Integer.highestOneBit(lado / 288));  // só desce
            Bitmap bmp;
            try (java.io.InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, o);
            }
            if (bmp == null) return null;
            // Corte central quadrado + recorte circular, já no tamanho de salvar.
            int corte = Math.min(bmp.getWidth(), bmp.getHeight());
            Bitmap out = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // Scales the short side to 144 and shifts by half the excess to centre the crop. For a
            // 500×750 bitmap: sc = 0.288, x shift 0, y shift -(250/2)·0.288 = -36.
            float sc = 144f / corte;
            m.setScale(sc, sc);
            m.postTranslate(-(bmp.getWidth() - corte) / 2f * sc, -(bmp.getHeight() - corte) / 2f * sc);
            shader.setLocalMatrix(m);
            p.setShader(shader);
            // Only the circle is painted; ARGB_8888 leaves the corners transparent.
            c.drawCircle(72, 72, 72, p);

            // The timestamp gives each save a new file name, so a cached bitmap in fotos, keyed by
            // the whole pref value, is never reused for a new photo.
            String nome = "categoria-" + Integer.toHexString(categoria.hashCode()) + "-"
                    + System.currentTimeMillis() + ".png";
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(new File(ctx.getFilesDir(), nome))) {
                out.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            // The caller writes the new pref only after this returns, so this still reads the
            // previous photo. The old file is deleted only after the new one is written. Any
            // failure above returns null and leaves the old file in place.
            String velho = Prefs.s("cat_icone_" + categoria);
            if (velho.startsWith("img:")) new File(ctx.getFilesDir(), velho.substring(4)).delete();
            return nome;
        } catch (Exception e) {
            return null;
        }
    }
}
