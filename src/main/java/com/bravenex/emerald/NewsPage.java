/*
 * Builds a scrolling news page with a greeting and date header, a row of topic chips and a list of
 * story cards. Picking a topic calls carregar, which shows a per-topic cache entry younger than 30
 * minutes, or starts a thread running baixar. baixar fetches all of the topic's feeds in parallel,
 * parses each with ler, tries a general feed if nothing came back, then sorts, filters, dedupes
 * and caps the list. Results are posted to the main thread, stored in static maps shared by every
 * instance, and drawn by mostrar only if that topic is still selected. Photos load through
 * Imagens, a three-thread pool with an in-memory LRU cache.
 */
package com.bravenex.emerald;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Página de notícias: manchetes por tema, tiradas de feeds RSS, com a foto de
 * cada notícia. O Google News entra só como reserva, quando as fontes do tema
 * não devolvem nada.
 */
final class NewsPage extends FrameLayout {

    // tema, rótulo, editoria do Google News (usada só na reserva)
    static final String[][] TEMAS = {
            {"manchetes", "Manchetes", ""},
            {"brasil", "Brasil", "NATION"},
            {"mundo", "Mundo", "WORLD"},
            {"tecnologia", "Tecnologia", "TECHNOLOGY"},
            {"ciencia", "Ciência", "SCIENCE"},
            {"negocios", "Negócios", "BUSINESS"},
            {"esportes", "Esportes", "SPORTS"},
            {"entretenimento", "Entretenimento", "ENTERTAINMENT"},
            {"saude", "Saúde", "HEALTH"},
    };

    // tema -> feeds (rótulo, url). "bing:termo" é um atalho que monta a busca na hora.
    static String[][] fontes(String tema) {
        // Every case in both switches returns, so when T.espanhol is true the second switch is
        // never reached. An empty label means ler gets an empty fonteFixa, so each item keeps the
        // source named inside its own feed.
        if (T.espanhol) switch (tema) {
            case "tecnologia": return new String[][]{
                    {"Xataka", "https://www.xataka.com/feedburner.xml"},
                    {"", "bing:tecnología"}};
            case "mundo": return new String[][]{
                    {"BBC Mundo", "https://feeds.bbci.co.uk/mundo/rss.xml"},
                    {"El País", "https://feeds.elpais.com/mrss-s/pages/ep/site/elpais.com/portada"}};
            case "esportes": return new String[][]{{"", "bing:deportes"}};
            case "ciencia": return new String[][]{{"", "bing:ciencia"}};
            case "negocios": return new String[][]{{"", "bing:economía"}};
            case "entretenimento": return new String[][]{{"", "bing:entretenimiento"}};
            case "saude": return new String[][]{{"", "bing:salud"}};
            case "brasil": return new String[][]{{"", "bing:Brasil"}};
            default: return new String[][]{
                    {"El País", "https://feeds.elpais.com/mrss-s/pages/ep/site/elpais.com/portada"},
                    {"Infobae", "https://www.infobae.com/arc/outboundfeeds/rss/"},
                    {"BBC Mundo", "https://feeds.bbci.co.uk/mundo/rss.xml"}};
        }
        // The default branch covers "manchetes" and any name not listed here.
        switch (tema) {
            case "brasil": return new String[][]{
                    {"CNN Brasil", "https://www.cnnbrasil.com.br/feed/"},
                    {"", "bing:Brasil"}};
            case "mundo": return new String[][]{
                    {"g1", "https://g1.globo.com/rss/g1/mundo/"},
                    {"BBC Brasil", "https://feeds.bbci.co.uk/portuguese/rss.xml"}};
            case "tecnologia": return new String[][]{
                    {"g1", "https://g1.globo.com/rss/g1/tecnologia"},
                    {"Tecmundo", "https://rss.tecmundo.com.br/feed"}};
            case "ciencia": return new String[][]{
                    {"g1", "https://g1.globo.com/rss/g1/ciencia-e-saude"},
                    {"", "bing:ciência"}};
            case "negocios": return new String[][]{
                    {"g1", "https://g1.globo.com/rss/g1/economia"},
                    {"", "bing:economia"}};
            case "esportes": return new String[][]{
                    {"ge", "https://ge.globo.com/rss/ge"}};
            case "entretenimento": return new String[][]{
                    {"g1", "https://g1.globo.com/rss/g1/pop-arte/"}};
            case "saude": return new String[][]{
                    {"g1", "https://g1.globo.com/rss/g1/ciencia-e-saude"},
                    {"", "bing:saúde"}};
            default: return new String[][]{
                    {"CNN Brasil", "https://www.cnnbrasil.com.br/feed/"},
                    {"BBC Brasil", "https://feeds.bbci.co.uk/portuguese/rss.xml"},
                    {"g1", "https://g1.globo.com/rss/g1/mundo/"}};
        }
    }

    /**
     * Keyed by topic, including "q:" topics. Writes happen only inside main.post runnables, so the
     * map is touched from the main thread.
     */
    static final Map<String, List<Noticia>> cache = new HashMap<>();
    /**
     * Holds the time of the last successful download per topic. A failed download never updates
     * it, so that topic stays stale and is retried.
     */
    static final Map<String, Long> cacheQuando = new HashMap<>();
    /**
     * Captures the quoted src of the first img tag. ler uses it only when no media tag gave the
     * item a photo.
     */
    static final Pattern IMG = Pattern
            .compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Once ler adds an item, titulo and link are non-null and fonte is at least fonteFixa. imagem
     * may still be null, which picks a text-only card.
     */
    static final class Noticia {
        String titulo, link, fonte, imagem;
        long quando;                    // 0 = sem data (aparece, mas por último)
    }

    final Launcher launcher;
    final Handler main = new Handler(Looper.getMainLooper());
    final TextView saudacao, resumo;
    final LinearLayout chips, lista;

    /**
     * The selected topic. Background results compare their own captured topic against this before
     * drawing.
     */
    String tema;

    NewsPage(Launcher l) {
        super(l);
        this.launcher = l;
        ScrollView s = new ScrollView(l);
        s.setVerticalScrollBarEnabled(false);
        LinearLayout col = Ui.coluna(l);
        col.setPadding(Ui.dp(16), Ui.dp(20), Ui.dp(16), Ui.dp(64));
        s.addView(col);
        addView(s, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        saudacao = Ui.titulo(l, "", 28);
        saudacao.setTextColor(Theme.textoHome);
        saudacao.setLetterSpacing(-0.02f);
        col.addView(saudacao, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 2, 0, 2, 0));

        resumo = Ui.texto(l, "", 15f, Theme.textoHome2);
        resumo.setPadding(Ui.dp(2), Ui.dp(8), Ui.dp(2), Ui.dp(16));
        col.addView(resumo);

        HorizontalScrollView hs = new HorizontalScrollView(l);
        hs.setHorizontalScrollBarEnabled(false);
        chips = Ui.linha(l);
        hs.addView(chips);
        col.addView(hs, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 14));

        lista = Ui.coluna(l);
        col.addView(lista);

        String[] escolhidos = temasEscolhidos();
        // With no chosen topics the page falls back to "manchetes" even though no chip for it is
        // shown.
        tema = escolhidos.length > 0 ? escolhidos[0] : "manchetes";
        montarChips();
        cabecalho();
        carregar(false);
    }

    /** temas fixos escolhidos, seguidos dos assuntos livres (com prefixo "q:") */
    static String[] temasEscolhidos() {
        // Example: noticias_temas "brasil, ,mundo" and noticias_extra "gatos" give ["brasil",
        // "mundo", "q:gatos"]. Blank entries are dropped, but duplicates are kept.
        List<String> out = new ArrayList<>();
        for (String t : Prefs.s("noticias_temas").split(",")) if (!t.trim().isEmpty()) out.add(t.trim());
        // assuntos livres vêm depois, com o prefixo q: pra diferenciar da lista fixa
        for (String q : Prefs.s("noticias_extra").split(",")) if (!q.trim().isEmpty()) out.add("q:" + q.trim());
        return out.toArray(new String[0]);
    }

    static String nomeTema(String tema) {
        // Free topics display the text after the prefix. Fixed ones pass their label through T.t,
        // and unknown names come back unchanged.
        if (tema.startsWith("q:")) return tema.substring(2);
        for (String[] x : TEMAS) if (x[0].equals(tema)) return T.t(x[1]);
        return tema;
    }

    void montarChips() {
        // The row is rebuilt from Prefs every time, so topics edited in settings appear the next
        // time talvezAtualizar runs.
        chips.removeAllViews();
        for (String t : temasEscolhidos()) {
            boolean on = t.equals(tema);
            TextView c = Ui.texto(launcher, nomeTema(t), 13.5f, on ? Theme.sobreDestaque : Theme.texto);
            c.setPadding(Ui.dp(15), Ui.dp(9), Ui.dp(15), Ui.dp(9));
            c.setBackground(on ? Ui.redondo(Theme.destaque, 15) : Ui.vidro(15));
            c.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) {
                    // The listener captures its own t, so each chip switches to its own topic and
                    // then redraws the row to move the highlight.
                    tema = t;
                    montarChips();
                    carregar(false);
                }
            });
            chips.addView(c, Ui.margens(Ui.lp(WRAP_CONTENT, WRAP_CONTENT), 0, 0, 8, 0));
        }
        TextView mais = Ui.texto(launcher, "+", 16f, Theme.texto);
        mais.setGravity(Gravity.CENTER);
        mais.setBackground(Ui.vidro(15));
        mais.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // The "tela" extra tells the settings screen which section to open.
                launcher.startActivity(new Intent(launcher, SettingsActivity.class).putExtra("tela", "noticias"));
            }
        });
        chips.addView(mais, Ui.lp(Ui.dp(40), Ui.dp(36)));
    }

    void cabecalho() {
        // Hour buckets: 0–4 night, 5–11 morning, 12–17 afternoon, 18–23 night. For example, h = 4
        // gives "Boa noite" and h = 12 gives "Boa tarde".
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        saudacao.setText(h < 5 ? T.t("Boa noite") : h < 12 ? T.t("Bom dia")
                : h < 18 ? T.t("Boa tarde") : T.t("Boa noite"));
        String data = DateUtils.formatDateTime(launcher, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
        // se o clima já tem dados, aparece ao lado da data
        String linha = Clima.temDados()
                ? data + "  ·  " + Clima.grau() + " " + Clima.descricao(Clima.codigo).toLowerCase(Locale.getDefault())
                : data;
        resumo.setText(linha);
    }

    /** chamado quando a página aparece: atualiza o cabeçalho e os temas e pede de novo se o cache envelheceu */
    void talvezAtualizar() {
        // 30 * 60 * 1000 is 1,800,000 ms. A topic never loaded has no timestamp, so it always
        // forces a reload.
        cabecalho();
        montarChips();
        Long t = cacheQuando.get(tema);
        if (t == null || System.currentTimeMillis() - t > 30 * 60 * 1000) carregar(true);
    }

    void carregar(final boolean force) {
        // The topic is captured now, so a slow reply for a topic the user has left is still cached
        // under its own key.
        final String t = tema;
        List<Noticia> cached = cache.get(t);
        Long quando = cacheQuando.get(t);
        boolean fresco = quando != null && System.currentTimeMillis() - quando < 30 * 60 * 1000;
        // A fresh cache hit returns without network use. With force or a stale entry, the old list
        // stays on screen until the new one lands.
        if (cached != null && !force && fresco) { mostrar(cached); return; }
        if (cached != null) mostrar(cached);          // mostra o que tem e atualiza por cima
        else mensagem(T.t("Carregando as notícias..."));
        // Each call starts its own thread. Overlapping loads for the same topic are possible, and
        // whichever posts last wins the cache.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final List<Noticia> n = baixar(t);
                    main.post(new Runnable() {
                        @Override public void run() {
                            cache.put(t, n);
                            cacheQuando.put(t, System.currentTimeMillis());
                            // The cache is filled even when the user has switched away, so
                            // returning to this topic shows it at once.
                            if (t.equals(tema)) mostrar(n);
                        }
                    });
                } catch (Exception e) {
                    main.post(new Runnable() {
                        @Override public void run() {
                            // An existing list, even a stale one, is left on screen on failure.
                            // The error box appears only when there is nothing to show.
                            if (t.equals(tema) && cache.get(t) == null)
                                mensagem(T.t("Sem internet agora. Toque para tentar de novo."));
                        }
                    });
                }
            }
        }, "noticias").start();
    }

    /**
     * Replaces the whole list with a single box. Tapping it always forces a reload, which makes
     * the loading, empty and offline messages all act as retry buttons.
     */
    void mensagem(String m) {
        lista.removeAllViews();
        TextView v = Ui.texto(launcher, m, 14.5f, Theme.texto2);
        v.setGravity(Gravity.CENTER);
        v.setPadding(Ui.dp(20), Ui.dp(30), Ui.dp(20), Ui.dp(30));
        v.setBackground(Ui.vidro(24));
        v.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View x) { carregar(true); }
        });
        lista.addView(v, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Only the very first story can become the banner. If it has no photo, it gets a larger text
     * card instead and no banner is shown.
     */
    void mostrar(List<Noticia> noticias) {
        lista.removeAllViews();
        if (noticias.isEmpty()) { mensagem(T.t("Nenhuma notícia sobre isso agora.")); return; }
        boolean primeira = true;
        Set<String> fontesUsadas = new LinkedHashSet<>();
        for (final Noticia n : noticias) {
            android.view.View card;
            if (primeira && n.imagem != null) card = banner(n);
            else if (n.imagem != null) card = cartaoComFoto(n);
            else card = cartaoTexto(n, primeira);
            card.setOnClickListener(new android.view.View.OnClickListener() {
                @Override public void onClick(android.view.View v) { launcher.abrirUrl(n.link); }
            });
            lista.addView(card, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 12));
            // The LinkedHashSet keeps sources in order of first appearance without repeats.
            if (!n.fonte.isEmpty()) fontesUsadas.add(n.fonte);
            primeira = false;
        }
        // as fontes usadas, no rodapé
        StringBuilder quem = new StringBuilder();
        // The length check runs after appending, so the last name can push the footer past 70
        // characters. Any sources after it are dropped. With no named sources the footer shows
        // only the label.
        for (String f : fontesUsadas) {
            if (quem.length() > 0) quem.append(", ");
            quem.append(f);
            if (quem.length() > 70) break;
        }
        TextView atrib = Ui.texto(launcher, T.t("Notícias de") + " " + quem, 11.5f, Theme.textoHome2);
        atrib.setGravity(Gravity.CENTER);
        atrib.setPadding(Ui.dp(16), Ui.dp(6), Ui.dp(16), 0);
        lista.addView(atrib, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
    }

    /** "fonte · há 3 h" — sem inventar data que o feed não deu */
    String linhaFonte(Noticia n) {
        // Example: fonte "X" with a date three hours ago gives "X  ·  3 hours ago" in the device
        // language. quando 0 gives just "X", and an empty fonte gives just the time.
        String tempo = "";
        if (n.quando > 0) tempo = DateUtils.getRelativeTimeSpanString(
                n.quando, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        return n.fonte + (tempo.isEmpty() || n.fonte.isEmpty() ? tempo : "  ·  " + tempo);
    }

    /** arredonda um view de verdade (clipa no contorno), não só o fundo */
    static void arredondar(final android.view.View v, final float raioDp, final boolean soEmCima) {
        // Clipping to the outline also trims the child photo, which a rounded background alone
        // would not.
        final float raio = Ui.dp(raioDp);
        v.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(android.view.View view, android.graphics.Outline outline) {
                // soEmCima: o contorno passa da borda de baixo, então só os cantos de cima ficam arredondados
                int h = view.getHeight() + (soEmCima ? (int) raio : 0);
                outline.setRoundRect(0, 0, view.getWidth(), h, raio);
            }
        });
        v.setClipToOutline(true);
    }

    ImageView foto(Noticia n) {
        // The tinted background shows as a placeholder until the bitmap arrives. The screen width
        // is the decode target for down-sampling.
        ImageView iv = new ImageView(launcher);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackgroundColor(Theme.misturar(0x22FFFFFF, Theme.destaque, 0.25f));
        Imagens.carregar(n.imagem, iv, getResources().getDisplayMetrics().widthPixels);
        return iv;
    }

    /** a manchete: foto inteira, gradiente em cima do título, jeito de capa de jornal */
    android.view.View banner(final Noticia n) {
        FrameLayout f = new FrameLayout(launcher);
        arredondar(f, 26, false);
        f.addView(foto(n), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        android.view.View sombra = new android.view.View(launcher);
        // Goes from transparent at the top to nearly opaque black at the bottom, so white text
        // stays readable over any photo.
        sombra.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x33000000, 0xE6000000}));
        f.addView(sombra, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout txt = Ui.coluna(launcher);
        txt.setPadding(Ui.dp(18), 0, Ui.dp(18), Ui.dp(18));
        TextView fonte = Ui.texto(launcher, linhaFonte(n), 12f, 0xD9FFFFFF);
        txt.addView(fonte);
        TextView manchete = Ui.texto(launcher, n.titulo, 20f, 0xFFFFFFFF);
        manchete.setTypeface(Theme.fonteForte);
        manchete.setLineSpacing(0f, 1.12f);
        manchete.setMaxLines(3);
        manchete.setEllipsize(TextUtils.TruncateAt.END);
        manchete.setPadding(0, Ui.dp(6), 0, 0);
        txt.addView(manchete);
        f.addView(txt, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // The photo covers any background, so the touch feedback is set as a foreground.
        f.setForeground(Ui.toque(null, 26));
        // The photo has no size until it loads and the text sits at the bottom, so this minimum
        // height gives the banner its height.
        f.setMinimumHeight(Ui.dp(300));
        return f;
    }

    android.view.View cartaoComFoto(final Noticia n) {
        LinearLayout c = Ui.coluna(launcher);
        c.setBackground(Ui.toque(Ui.vidro(22), 22));
        arredondar(c, 22, false);
        // A fixed photo height keeps every photo card the same size whatever the image's aspect
        // ratio.
        c.addView(foto(n), Ui.lp(MATCH_PARENT, Ui.dp(180)));
        TextView manchete = Ui.texto(launcher, n.titulo, 16f, Theme.texto);
        manchete.setTypeface(Theme.fonteForte);
        manchete.setLineSpacing(0f, 1.15f);
        manchete.setMaxLines(3);
        manchete.setEllipsize(TextUtils.TruncateAt.END);
        manchete.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), 0);
        c.addView(manchete);
        // "fonte · há X horas": se a data não veio no RSS, fica só a fonte
        TextView fonte = Ui.texto(launcher, linhaFonte(n), 12f, Theme.texto2);
        fonte.setPadding(Ui.dp(16), Ui.dp(6), Ui.dp(16), Ui.dp(14));
        c.addView(fonte);
        return c;
    }

    android.view.View cartaoTexto(final Noticia n, boolean primeira) {
        LinearLayout c = Ui.coluna(launcher);
        c.setBackground(Ui.toque(Ui.vidro(22), 22));
        c.setPadding(Ui.dp(18), Ui.dp(16), Ui.dp(18), Ui.dp(16));
        LinearLayout topo = Ui.linha(launcher);
        android.view.View ponto = new android.view.View(launcher);
        ponto.setBackground(Ui.redondo(Theme.destaque, 3));
        topo.addView(ponto, Ui.margens(Ui.lp(Ui.dp(6), Ui.dp(6)), 0, 0, 8, 0));
        topo.addView(Ui.texto(launcher, linhaFonte(n), 12f, Theme.texto2));
        c.addView(topo);
        // Only the first text card is larger and bold, and it takes the banner's place at the top.
        TextView manchete = Ui.texto(launcher, n.titulo, primeira ? 18f : 15.5f, Theme.texto);
        if (primeira) manchete.setTypeface(Theme.fonteForte);
        manchete.setLineSpacing(0f, 1.18f);
        manchete.setMaxLines(4);
        manchete.setEllipsize(TextUtils.TruncateAt.END);
        manchete.setPadding(0, Ui.dp(8), 0, 0);
        c.addView(manchete);
        return c;
    }

    // ---------- rede ----------

    static String bing(String termo) throws Exception {
        // The market code sets both market and language, and the qft parameter asks for results
        // sorted by date.
        String m = T.espanhol ? "es-MX" : "pt-BR";     // mercado e idioma da busca
        return "https://www.bing.com/news/search?format=rss&setmkt=" + m + "&setlang=" + m
                + "&qft=sortbydate%3d%221%22&q=" + URLEncoder.encode(termo, "UTF-8");
    }

    static String google(String tema) throws Exception {
        String hl = T.espanhol ? "hl=es-419&gl=MX&ceid=MX:es-419" : "hl=pt-BR&gl=BR&ceid=BR:pt-419";
        // Free topics go to the search endpoint. Fixed topics use the section from column 2 of
        // TEMAS, and an empty section, as for "manchetes" or an unknown name, gets the top-stories
        // feed.
        if (tema.startsWith("q:"))
            return "https://news.google.com/rss/search?q=" + URLEncoder.encode(tema.substring(2), "UTF-8") + "&" + hl;
        String editoria = "";
        for (String[] x : TEMAS) if (x[0].equals(tema)) { editoria = x[2]; break; }
        return editoria.isEmpty() ? "https://news.google.com/rss?" + hl
                : "https://news.google.com/rss/headlines/section/topic/" + editoria + "?" + hl;
    }

    static List<Noticia> baixar(String tema) throws Exception {
        // A free topic becomes a single search feed with an empty label, so sources come from the
        // items.
        String[][] fontes = tema.startsWith("q:") ? new String[][]{{"", "bing:" + tema.substring(2)}} : fontes(tema);
        // os feeds saem juntos (em paralelo, não um depois do outro)
        final List<List<Noticia>> partes = Collections.synchronizedList(new ArrayList<List<Noticia>>());
        List<Thread> corrida = new ArrayList<>();
        for (final String[] f : fontes) {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        String url = f[1].startsWith("bing:") ? bing(f[1].substring(5)) : f[1];
                        // A failing feed is skipped and adds nothing; only an empty total triggers
                        // the fallback.
                        partes.add(ler(Clima.baixar(url), f[0]));
                    } catch (Exception ignorado) {}
                }
            });
            t.start();
            corrida.add(t);
        }
        // Each thread is waited on for up to 20 s in turn. A thread still running after its wait
        // can still add later, but that part misses this result.
        for (Thread t : corrida) t.join(20000);
        List<Noticia> todas = new ArrayList<>();
        // Iterating a synchronizedList needs the lock held by hand, or a late worker could change
        // it during the copy.
        synchronized (partes) { for (List<Noticia> p : partes) todas.addAll(p); }
        // Any exception from this fallback reaches carregar's catch, which shows the offline
        // message.
        if (todas.isEmpty()) todas = ler(Clima.baixar(google(tema)), "");      // reserva: Google News

        // do mais novo pro mais velho; sem data fica por último
        todas.sort(new Comparator<Noticia>() {
            // Items with quando 0 have the smallest value, so they sort after every dated item.
            @Override public int compare(Noticia a, Noticia b) { return Long.compare(b.quando, a.quando); }
        });
        // só o que saiu na última semana, se houver ao menos 8 dessas; senão fica tudo
        long limite = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
        int recentes = 0;
        for (Noticia n : todas) if (n.quando >= limite) recentes++;
        List<Noticia> feitas = new ArrayList<>();
        Set<String> vistos = new HashSet<>();                   // títulos repetidos entre fontes
        for (Noticia n : todas) {
            // Example: 20 items, 10 of them from this week. Since 10 ≥ 8, dated items older than
            // the week are skipped, while undated ones stay. With only 5 recent items nothing is
            // skipped.
            if (recentes >= 8 && n.quando > 0 && n.quando < limite) continue;
            // The key is the lowercased title with only letters and digits, cut to 48 characters.
            // "Chuva forte, em SP!" becomes "chuvaforteemsp". Sorting first means the newest copy
            // of a story is the one kept.
            String chave = n.titulo.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
            if (chave.length() > 48) chave = chave.substring(0, 48);
            if (!vistos.add(chave)) continue;
            feitas.add(n);
            // At most 30 stories are returned.
            if (feitas.size() >= 30) break;
        }
        return feitas;
    }

    static List<Noticia> ler(String xml, String fonteFixa) throws Exception {
        List<Noticia> out = new ArrayList<>();
        // A pull parser reads the feed as a stream. The loop stops at 40 items, so long feeds are
        // never fully parsed.
        XmlPullParser xp = XmlPullParserFactory.newInstance().newPullParser();
        xp.setInput(new StringReader(xml));
        Noticia atual = null;
        String tag = null;
        StringBuilder html = new StringBuilder();
        // RFC 822, com fuso numérico ou com fuso por nome
        SimpleDateFormat data1 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat data2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT && out.size() < 40; ev = xp.next()) {
            if (ev == XmlPullParser.START_TAG) {
                // The last opened tag decides where following text goes. It is cleared at each
                // END_TAG, so text after a closing tag is not attached.
                tag = xp.getName();
                // Text and tags before the first item, such as the channel's own title, are
                // ignored because atual is still null.
                if ("item".equals(tag)) { atual = new Noticia(); html.setLength(0); continue; }
                // foto: media:content, media:thumbnail ou enclosure do tipo imagem
                if (atual != null && atual.imagem == null
                        && ("media:content".equals(tag) || "media:thumbnail".equals(tag) || "enclosure".equals(tag))) {
                    String u = xp.getAttributeValue(null, "url");
                    String ty = xp.getAttributeValue(null, "type");
                    String md = xp.getAttributeValue(null, "medium");
                    // A type attribute decides alone. Without one, a missing medium or medium
                    // "image" counts as a photo. For example, an enclosure with type "audio/mpeg"
                    // is skipped.
                    boolean foto = ty != null ? ty.startsWith("image") : (md == null || "image".equals(md));
                    if (u != null && foto) atual.imagem = u;
                }
            } else if (ev == XmlPullParser.TEXT && atual != null && tag != null) {
                String txt = xp.getText();
                switch (tag) {
                    // Text can arrive in several TEXT events for one element, so pieces are
                    // appended instead of replacing.
                    case "title": atual.titulo = (atual.titulo == null ? "" : atual.titulo) + txt; break;
                    case "link": atual.link = (atual.link == null ? "" : atual.link) + txt.trim(); break;
                    case "source": case "News:Source": atual.fonte = (atual.fonte == null ? "" : atual.fonte) + txt; break;
                    case "News:Image":
                        if (atual.imagem == null && !txt.trim().isEmpty()) atual.imagem = txt.trim();
                        break;
                    // Description and full content are kept only so the img pattern can search
                    // them when the item ends.
                    case "description": case "content:encoded": html.append(txt); break;
                    case "pubDate":
                        String d = txt.trim();
                        try {
                            // The first format expects a numeric zone like "+0000", the second a
                            // zone name like "GMT". If both fail, quando stays 0 and the item
                            // sorts last.
                            java.util.Date dt = data1.parse(d);
                            if (dt != null) atual.quando = dt.getTime();
                        } catch (Exception ignorado) {
                            // fuso por nome (GMT, EST...)
                            try {
                                java.util.Date dt = data2.parse(d);
                                if (dt != null) atual.quando = dt.getTime();
                            } catch (Exception ignorar) {}
                        }
                        break;
                }
            } else if (ev == XmlPullParser.END_TAG) {
                if ("item".equals(xp.getName()) && atual != null) {
                    // imagem vinda do HTML da descrição
                    if (atual.imagem == null) {
                        Matcher im = IMG.matcher(html);
                        // The captured src can still contain HTML entities such as &amp;, which
                        // are decoded here.
                        if (im.find()) atual.imagem = android.text.Html.fromHtml(im.group(1),
                                android.text.Html.FROM_HTML_MODE_LEGACY).toString();
                    }
                    // Items without a title or link are dropped.
                    if (atual.titulo != null && atual.link != null) {
                        atual.titulo = android.text.Html.fromHtml(atual.titulo.trim(),
                                android.text.Html.FROM_HTML_MODE_LEGACY).toString();
                        // The source is unescaped after the fallback, so entities in either kind
                        // of name are decoded.
                        if (atual.fonte == null || atual.fonte.trim().isEmpty()) atual.fonte = fonteFixa;
                        atual.fonte = android.text.Html.fromHtml(atual.fonte.trim(),
                                android.text.Html.FROM_HTML_MODE_LEGACY).toString();
                        // tira o " - fonte" grudado no fim do título
                        String rabicho = " - " + atual.fonte;
                        // Example: title "Chuva forte - Portal" with fonte "Portal" becomes "Chuva
                        // forte". An empty fonte never strips anything.
                        if (!atual.fonte.isEmpty() && atual.titulo.endsWith(rabicho))
                            atual.titulo = atual.titulo.substring(0, atual.titulo.length() - rabicho.length());
                        // Normalizing can turn the photo URL into null, and the item then gets a
                        // text-only card.
                        atual.imagem = foto(atual.imagem);
                        out.add(atual);
                    }
                    atual = null;
                }
                tag = null;
            }
        }
        return out;
    }

    /** normaliza a URL da foto: só https, e numa versão maior quando o servidor deixa */
    static String foto(String u) {
        if (u == null || u.trim().isEmpty()) return null;
        u = u.trim();
        if (u.startsWith("//")) u = "https:" + u;
        if (u.startsWith("http://")) u = "https://" + u.substring(7);
        if (!u.startsWith("https://")) return null;
        // pede ao Bing e à BBC uma versão maior da imagem
        if (u.contains("bing.com/th")) u = u + "&w=800&h=450&c=14";
        // Swaps the width segment in the path from 240 to 800.
        if (u.contains("ichef.bbci.co.uk")) u = u.replace("/ws/240/", "/ws/800/");
        return u;
    }

    // ---------- imagens ----------

    static final class Imagens {
        /**
         * Capacity is in bytes, because sizeOf returns each bitmap's byte count. It is the smaller
         * of 24 MB and an eighth of the heap, so a 128 MB heap gives 16 MB.
         */
        static final android.util.LruCache<String, android.graphics.Bitmap> MEM =
                new android.util.LruCache<String, android.graphics.Bitmap>((int) Math.min(1024L * 1024 * 24,
                        Runtime.getRuntime().maxMemory() / 8)) {
                    @Override protected int sizeOf(String k, android.graphics.Bitmap b) { return b.getByteCount(); }
                };
        /**
         * At most three images download at once; later requests wait in the queue.
         */
        static final java.util.concurrent.ExecutorService FILA = java.util.concurrent.Executors.newFixedThreadPool(3);
        static final Handler MAIN = new Handler(Looper.getMainLooper());

        static void carregar(final String url, final ImageView iv, final int largura) {
            // Tagging the view first lets a later call on the same view replace the tag, so the
            // older download is discarded when it arrives.
            iv.setTag(url);
            android.graphics.Bitmap cached = MEM.get(url);
            if (cached != null) { iv.setImageBitmap(cached); return; }
            FILA.execute(new Runnable() {
                @Override public void run() {
                    android.graphics.Bitmap bmp = null;
                    // Catching Throwable also covers decode out-of-memory errors. A null result is
                    // not cached, so the next request for that URL tries again.
                    try { bmp = baixar(url, largura); } catch (Throwable falha) {}
                    if (bmp != null) MEM.put(url, bmp);
                    final android.graphics.Bitmap fim = bmp;
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            if (fim != null && url.equals(iv.getTag())) {
                                // The fade runs only for network loads; cache hits show the bitmap
                                // at once.
                                iv.setAlpha(0f);
                                iv.setImageBitmap(fim);
                                iv.animate().alpha(1f).setDuration(260).start();
                            }
                        }
                    });
                }
            });
        }

        static android.graphics.Bitmap baixar(String url, int largura) throws Exception {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // Waits at most 10 s to connect and 15 s between reads.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Emerald-Launcher");
            byte[] dados;
            try (java.io.InputStream in = c.getInputStream()) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[16384];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                    // 8 MB is 8,388,608 bytes. Returning here still runs the finally block, so the
                    // connection is closed.
                    if (buf.size() > 8 * 1024 * 1024) return null;       // limite de 8 MB
                }
                dados = buf.toByteArray();
            } finally { c.disconnect(); }
            android.graphics.BitmapFactory.Options lerTam = new android.graphics.BitmapFactory.Options();
            lerTam.inJustDecodeBounds = true;
            // This pass only reads the dimensions, without allocating pixels.
            android.graphics.BitmapFactory.decodeByteArray(dados, 0, dados.length, lerTam);
            // Data that is not a decodable image leaves outWidth at 0 or below.
            if (lerTam.outWidth <= 0) return null;
            int escala = 1;
            while (lerTam.outWidth / (escala * 2) >= largura) escala *= 2;
            android.graphics.BitmapFactory.Options op = new android.graphics.BitmapFactory.Options();
            op.inSampleSize = escala;
            // RGB_565 stores 2 bytes per pixel with no alpha, which halves memory against the
            // default format and lets the LRU cache hold more.
            op.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
            return android.graphics.BitmapFactory.decodeByteArray(dados, 0, dados.length, op);
        }
    }
}
