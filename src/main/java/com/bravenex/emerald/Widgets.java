/*
 * Builds the bottom sheet for picking a widget and hosts app widgets. escolher fills a Ui.Folha
 * with up to three sections: card types when the context is a Launcher, the fixed DO_EMERALD list,
 * and every installed app widget provider across the user's profiles, grouped by app and
 * collapsed. Each choice dismisses the sheet and reports through the Escolheu callback. celulas
 * sizes an app widget in grid cells. Host makes every hosted widget a WidgetView, which raises a
 * long-press hook without taking ordinary taps from the widget.
 */
package com.bravenex.emerald;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * A folha de escolha de widgets (do Emerald e dos apps) e o hospedeiro dos widgets de apps.
 */
final class Widgets {
    /**
     * Fixed id passed to AppWidgetHost. Widget ids allocated under a host id belong to that host,
     * so this value has to stay the same between runs.
     */
    static final int HOST_ID = 7337;

    /** Células que um widget de app ocupa: as metas declaradas pelo app, se houver; senão
     *  deriva do tamanho mínimo em dp, com uma margem de 8dp. Sempre limitado ao máximo dado. */
    static int[] celulas(AppWidgetProviderInfo info,
            float largColuna, float altLinha, int maxColunas, int maxLinhas) {
        // The derived size is the minimum width plus an 8dp margin, divided by the column width,
        // rounded up and kept at least 1. With minWidth 300, Ui.dp(8) = 24 and largColuna 200,
        // ceil(324 / 200) gives 2 columns.
        int c = Math.max(1, (int) Math.ceil((info.minWidth + Ui.dp(8)) / largColuna));
        int l = Math.max(1, (int) Math.ceil((info.minHeight + Ui.dp(8)) / altLinha));
        try {
            // targetCellWidth and targetCellHeight are read by reflection. Where those fields
            // don't exist, the caught exception leaves the derived values in place, and a target
            // of 0 also keeps them.
            int tc = (Integer) info.getClass().getField("targetCellWidth").get(info);
            int tl = (Integer) info.getClass().getField("targetCellHeight").get(info);
            if (tc > 0) c = tc;
            if (tl > 0) l = tl;
        } catch (Throwable ignorar) { /* sem metas declaradas: vale o tamanho mínimo */ }
        // Clamped to the grid, so a widget targeting 5 columns on a 4-column grid gets 4.
        return new int[]{Math.min(maxColunas, c), Math.min(maxLinhas, l)};
    }

    /** Resultado da escolha na folha. */
    interface Escolheu {
        /**
         * An own widget by id, with the columns and rows from its DO_EMERALD row.
         */
        void emerald(String widget, int colunas, int linhas);
        /**
         * An app widget provider the user picked; binding and placing it is left to the callback.
         */
        void sistema(AppWidgetProviderInfo info);
    }

    /** Widgets próprios: id, nome, descrição, colunas, linhas. */
    static final String[][] DO_EMERALD = {
        // colunas × linhas
        {"pilha", "Pilha inteligente", "Agenda, clima, música e mais: gira sozinha", "4", "1"},
        {"relogio:central", "Relógio central", "Hora grande no meio, data e clima", "4", "2"},
        {"relogio:fino", "Relógio grande", "Hora fina, data e temperatura", "4", "2"},
        {"relogio:cartao", "Relógio em cartão", "Hora e data num cartão de vidro", "2", "1"},
        {"relogio:analogico", "Relógio de ponteiros", "Minimalista, com ponteiro verde", "2", "2"},
        {"clima", "Clima", "Grátis, sem conta (Open-Meteo)", "4", "1"},
        {"agenda", "Agenda", "Seu próximo compromisso", "4", "1"},
        {"musica", "Música", "O que está tocando, com controles", "4", "1"},
        {"bateria", "Bateria", "Carga e tempo carregando", "2", "1"},
        {"nota", "Nota rápida", "Um lembrete sempre à vista", "4", "1"},
        {"busca", "Barra de busca", "Apps, contatos, contas e web", "4", "1"},
    };

    /**
     * Maps a widget id to an icon glyph name. Every relogio variant shares the clock glyph, and an
     * unknown id falls back to widgets.
     */
    static String glifoDo(String id) {
        if (id.startsWith("relogio")) return "relogio";
        switch (id) {
            case "pilha": return "paginas";
            case "clima": return "sol";
            case "agenda": return "calendario";
            case "musica": return "musica";
            case "bateria": return "bateria";
            case "nota": return "nota";
            case "busca": return "lupa";
            default: return "widgets";
        }
    }

    static void escolher(final Context contexto, final Escolheu callback) {
        final Ui.Folha folha = new Ui.Folha(contexto, T.t("Widgets"));

        // ── cartões em três tamanhos (só no launcher) ──
        if (contexto instanceof Launcher) {
            // Card types need the Launcher itself, so this section appears only when the sheet is
            // opened from it.
            final Launcher launcher = (Launcher) contexto;
            TextView cab = Ui.texto(contexto, T.t("EM TRÊS TAMANHOS"), 12, Theme.texto2);
            cab.setTypeface(Theme.fonteForte);
            cab.setPadding(Ui.dp(16), Ui.dp(4), 0, Ui.dp(8));
            folha.view(cab);
            HorizontalScrollView rolagemCartoes = new HorizontalScrollView(contexto);
            rolagemCartoes.setHorizontalScrollBarEnabled(false);
            LinearLayout linhaCartoes = Ui.linha(contexto);
            linhaCartoes.setPadding(Ui.dp(10), 0, Ui.dp(10), Ui.dp(6));
            for (final String[] tipo : Cartoes.TIPOS) {
                LinearLayout item = Ui.coluna(contexto);
                item.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(6), Ui.dp(8));
                item.setBackground(Ui.toque(null, 20));
                // Each miniature is built for the id c: followed by the type key in tipo[0], with
                // tipo[1] as its title.
                item.addView(Cartoes.miniatura(launcher, "c:" + tipo[0], 344, 168, 0.56f));
                TextView titulo = Ui.titulo(contexto, T.t(tipo[1]), 13.5f);
                titulo.setPadding(Ui.dp(4), Ui.dp(8), 0, 0);
                item.addView(titulo);
                item.setOnClickListener(new View.OnClickListener() {
                    // No size is chosen here: the sheet closes, and Cartoes.escolherTamanho
                    // receives the type along with the same callback.
                    public void onClick(View v) { folha.dialogo.dismiss(); Cartoes.escolherTamanho(launcher, tipo, callback); }
                });
                linhaCartoes.addView(item);
            }
            rolagemCartoes.addView(linhaCartoes);
            folha.view(rolagemCartoes);
        }

        TextView rotulo = Ui.texto(contexto, T.t("DO EMERALD"), 12, Theme.texto2);
        rotulo.setTypeface(Theme.fonteForte);
        rotulo.setPadding(Ui.dp(16), Ui.dp(4), 0, Ui.dp(8));
        folha.view(rotulo);
        HorizontalScrollView rolagem = new HorizontalScrollView(contexto);
        rolagem.setHorizontalScrollBarEnabled(false);
        LinearLayout linha = Ui.linha(contexto);
        linha.setPadding(Ui.dp(10), 0, Ui.dp(10), Ui.dp(8));
        // One 156dp-wide card per DO_EMERALD row, showing its size as columns × rows.
        for (final String[] item : DO_EMERALD) {
            LinearLayout cartao = Ui.coluna(contexto);
            cartao.setBackground(Ui.toque(Ui.vidro(20), 20));
            cartao.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));
            cartao.addView(Ui.icone(contexto, glifoDo(item[0]), Theme.destaque, 26));
            TextView nome = Ui.titulo(contexto, T.t(item[1]), 14);
            nome.setPadding(0, Ui.dp(10), 0, Ui.dp(4));
            cartao.addView(nome);
            TextView desc = Ui.texto(contexto, T.t(item[2]), 12, Theme.texto2);
            desc.setMaxLines(2);
            cartao.addView(desc);
            TextView tam = Ui.texto(contexto, item[3] + " × " + item[4], 11, Theme.destaque);
            tam.setPadding(0, Ui.dp(8), 0, 0);
            cartao.addView(tam);
            cartao.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    folha.dialogo.dismiss();
                    // Columns and rows are parsed from the table strings at tap time, so those
                    // entries must stay plain digits.
                    callback.emerald(item[0], Integer.parseInt(item[3]), Integer.parseInt(item[4]));
                }
            });
            linha.addView(cartao, Ui.margens(Ui.lp(Ui.dp(156), WRAP_CONTENT), 4, 0, 4, 0));
        }
        rolagem.addView(linha);
        folha.view(rolagem);

        // ── widgets do sistema, por app, colapsados ──────────────────────────────────────
        TextView daApps = Ui.texto(contexto, T.t("DOS SEUS APPS"), 12, Theme.texto2);
        daApps.setTypeface(Theme.fonteForte);
        daApps.setPadding(Ui.dp(16), Ui.dp(14), 0, Ui.dp(4));
        folha.view(daApps);

        final AppWidgetManager gr = AppWidgetManager.getInstance(contexto);
        final android.os.UserManager um = (android.os.UserManager) contexto.getSystemService(Context.USER_SERVICE);
        final PackageManager pm = contexto.getPackageManager();
        // agrupa por app; lê cada rótulo uma vez só
        final Map<String, List<AppWidgetProviderInfo>> porApp = new java.util.LinkedHashMap<>();
        final List<AppWidgetProviderInfo> todos = new java.util.ArrayList<>();
        // Providers from every user profile, such as a work profile, are collected. A package
        // present in two profiles ends up in a single group.
        for (android.os.UserHandle u : um.getUserProfiles())
            todos.addAll(gr.getInstalledProvidersForProfile(u));
        final Map<String, String> nomeApp = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps first-seen order within each group. Each package's label is looked
        // up once, and the package name is used when its app info can't be read.
        for (AppWidgetProviderInfo info : todos) {
            String pkg = info.provider.getPackageName();
            if (!nomeApp.containsKey(pkg)) try {
                nomeApp.put(pkg, String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))));
            } catch (Exception e) { nomeApp.put(pkg, pkg); }
            List<AppWidgetProviderInfo> lista = porApp.get(pkg);
            if (lista == null) porApp.put(pkg, lista = new java.util.ArrayList<AppWidgetProviderInfo>());
            lista.add(info);
        }
        List<String> apps = new java.util.ArrayList<>(porApp.keySet());
        // Apps are ordered by label, ignoring case. Every key has a label, because nomeApp got one
        // for each package that was added to porApp.
        java.util.Collections.sort(apps, new java.util.Comparator<String>() {
            public int compare(String x, String y) { return nomeApp.get(x).compareToIgnoreCase(nomeApp.get(y)); }
        });
        for (final String pkg : apps) {
            final List<AppWidgetProviderInfo> widgets = porApp.get(pkg);
            LinearLayout bloco = Ui.coluna(contexto);
            // cabeçalho do app: ícone, nome, contagem e uma seta que gira ao expandir
            LinearLayout cab = Ui.linha(contexto);
            cab.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
            cab.setBackground(Ui.toque(null, 18));
            ImageView icone = new ImageView(contexto);
            // A missing icon leaves the ImageView empty rather than dropping the app.
            try { icone.setImageDrawable(pm.getApplicationIcon(pkg)); } catch (Exception ignorar) { }
            cab.addView(icone, Ui.margens(Ui.lp(Ui.dp(30), Ui.dp(30)), 0, 0, 14, 0));
            LinearLayout textos = Ui.coluna(contexto);
            textos.addView(Ui.texto(contexto, nomeApp.get(pkg), 15, Theme.texto));
            // Uses the singular text for exactly one widget and the formatted count otherwise.
            textos.addView(Ui.texto(contexto,
                    widgets.size() == 1 ? T.t("1 widget") : T.f("%d widgets", widgets.size()),
                    12, Theme.texto2));
            // Weight 1 gives the texts the leftover width, which pushes the arrow to the end of
            // the header.
            cab.addView(textos, Ui.lp(0, WRAP_CONTENT, 1));
            final ImageView seta = Ui.icone(contexto, "seta", Theme.texto2, 18);
            cab.addView(seta);
            bloco.addView(cab);

            final LinearLayout cartoes = Ui.linha(contexto);
            final HorizontalScrollView faixa = new HorizontalScrollView(contexto);
            faixa.setHorizontalScrollBarEnabled(false);
            faixa.addView(cartoes);
            // The strip starts hidden and empty, and its cards are built on demand.
            faixa.setVisibility(View.GONE);
            bloco.addView(faixa);

            cab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Toggles on the strip's current visibility. Cards are added only when opening
                    // with none built yet, so previews load only for apps the user expands, and
                    // later toggles reuse the same cards.
                    boolean abrir = faixa.getVisibility() != View.VISIBLE;
                    // monta os cartões só na primeira expansão
                    if (abrir && cartoes.getChildCount() == 0)
                        for (AppWidgetProviderInfo info : widgets) cartoes.addView(cartaoSistema(contexto, info, folha, callback));
                    faixa.setVisibility(abrir ? View.VISIBLE : View.GONE);
                    // The arrow turns 90 degrees while the strip is open and returns to 0 when it
                    // closes.
                    seta.setRotation(abrir ? 90 : 0);
                }
            });
            folha.view(bloco);
        }
        folha.mostrar();
    }

    /** Um widget do sistema como cartão: prévia (ou ícone) em cima, nome embaixo. */
    private static View cartaoSistema(Context contexto, final AppWidgetProviderInfo info,
            final Ui.Folha folha, final Escolheu callback) {
        LinearLayout item = Ui.coluna(contexto);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setBackground(Ui.toque(Ui.vidro(18), 18));
        item.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        // a prévia preenche o quadro do cartão
        FrameLayout prevista = new FrameLayout(contexto);
        ImageView imagem = new ImageView(contexto);
        imagem.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable img = null;
        // Density 0 asks for the default density. When there is no preview, or loading throws, the
        // provider icon is used instead, and if that also fails the frame stays empty.
        try { img = info.loadPreviewImage(contexto, 0); } catch (Exception ignorar) { /* sem prévia */ }
        if (img == null) try { img = info.loadIcon(contexto, 0); } catch (Exception ignorar) { }
        imagem.setImageDrawable(img);
        prevista.addView(imagem, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A fixed 140dp by 96dp frame keeps the cards uniform whatever the preview's own size.
        item.addView(prevista, Ui.lp(Ui.dp(140), Ui.dp(96)));
        TextView nome = Ui.texto(contexto, info.loadLabel(contexto.getPackageManager()), 12.5f, Theme.texto);
        nome.setMaxLines(2);
        nome.setGravity(Gravity.CENTER);
        nome.setPadding(0, Ui.dp(8), 0, 0);
        item.addView(nome, Ui.lp(Ui.dp(140), WRAP_CONTENT));
        item.setOnClickListener(new View.OnClickListener() {
            // Tapping closes the whole sheet before the provider info is handed to the callback.
            public void onClick(View v) { folha.dialogo.dismiss(); callback.sistema(info); }
        });
        // Margins are set on the card itself because the caller adds it to the row without layout
        // params.
        item.setLayoutParams(Ui.margens(Ui.lp(WRAP_CONTENT, WRAP_CONTENT), 6, 0, 6, 10));
        return item;
    }

    /** Hospedeiro dos widgets de apps. */
    static final class Host extends AppWidgetHost {
        Host(Context contexto) { super(contexto, HOST_ID); }
        @Override protected AppWidgetHostView onCreateView(Context c, int id, AppWidgetProviderInfo info) {
            // Every view this host creates is a WidgetView, so each app widget gets the long-press
            // detection below.
            return new WidgetView(c);
        }
    }

    /** View de widget que detecta o toque longo: se o dedo fica parado até o tempo de toque
     *  longo, chama aoSegurar e passa a interceptar o resto do gesto. */
    static final class WidgetView extends AppWidgetHostView {
        /**
         * Hook set by the owner. While it is null, a long press does nothing and the child widget
         * keeps the gesture.
         */
        Runnable aoSegurar;
        private float downX, downY;
        private boolean cancelado;
        /**
         * Fires after the long-press timeout unless a move, up or cancel removed it. Setting
         * cancelado makes the next intercept call take over the gesture, and the children then
         * receive a cancel.
         */
        private final Runnable segurou = new Runnable() { public void run() {
            if (aoSegurar != null) { cancelado = true; aoSegurar.run(); }
        } };

        WidgetView(Context c) { super(c); }

        @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Every new gesture clears the previous hold and starts a fresh timer from the
                    // touch-down point.
                    cancelado = false; downX = ev.getX(); downY = ev.getY();
                    postDelayed(segurou, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drift of more than 10dp on either axis counts as a scroll or drag, so the
                    // pending hold is dropped.
                    if (Math.abs(ev.getX() - downX) > Ui.dp(10) || Math.abs(ev.getY() - downY) > Ui.dp(10))
                        removeCallbacks(segurou);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling before the timeout removes the hold, leaving the tap
                    // to the widget.
                    removeCallbacks(segurou);
                    break;
            }
            return cancelado; // depois do toque longo, o resto do gesto fica com esta view
        }

        @Override public boolean onTouchEvent(MotionEvent ev) {
            // Events arrive here when no child handled the DOWN, so an up or cancel must also
            // clear the pending hold here.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
                removeCallbacks(segurou);
            // After the hold fires, this view consumes the rest of the gesture instead of passing
            // it on. A DOWN that no child took is kept too, so the UP still arrives here.
            return cancelado || super.onTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
    }
}
