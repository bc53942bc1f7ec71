/*
 * Builds and runs a full-screen search dialog over the launcher's apps, contacts, a fixed table of
 * system settings and web destinations. mostrar lays out a scrolling results column and a text
 * field, in an order set by a preference. Each text change calls buscar, which clears the results
 * column and rebuilds it through secao, filaDeApps, cartao and contato, so mostrar must run before
 * buscar. buscar also stores in the shared field primeiro the action for the keyboard's search
 * key: the top app match, or else a web search. Most row actions record the query, act, then call
 * fechar, which fades the root out and dismisses the dialog.
 */
package com.bravenex.emerald;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Pesquisa universal em tela cheia: apps (nome, iniciais e categoria),
 * contatos, ajustes do sistema e web (motor escolhido).
 */
final class SearchPanel {

    /**
     * Each row is {glyph name, label, intent action, extra keywords}. buscar shows a row when the
     * normalized translated label or the keyword string contains the normalized query. The action
     * value "emerald" is not an intent action; buscar handles it by opening SettingsActivity.
     */
    static final String[][] AJUSTES = {
			{"wifi", "Wi-Fi", Settings.ACTION_WIFI_SETTINGS, "wifi internet rede"},
			{"bluetooth", "Bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS, "fone caixa"},
			{"bateria", "Bateria", Intent.ACTION_POWER_USAGE_SUMMARY, "energia carga"},
			{"tela", "Tela", Settings.ACTION_DISPLAY_SETTINGS, "brilho modo escuro display"},
			{"som", "Som e vibração", Settings.ACTION_SOUND_SETTINGS, "volume toque vibrar"},
			{"armazenamento", "Armazenamento", Settings.ACTION_INTERNAL_STORAGE_SETTINGS, "espaco memoria"},
			{"gaveta", "Apps", Settings.ACTION_APPLICATION_SETTINGS, "aplicativos"},
			{"localizacao", "Localização", Settings.ACTION_LOCATION_SOURCE_SETTINGS, "gps"},
			{"escudo", "Segurança", Settings.ACTION_SECURITY_SETTINGS, "senha bloqueio digital"},
			{"sino", "Notificações", "android.settings.NOTIFICATION_SETTINGS", "avisos"},
			{"aviao", "Modo avião", Settings.ACTION_AIRPLANE_MODE_SETTINGS, "aviao"},
			{"mao", "Acessibilidade", Settings.ACTION_ACCESSIBILITY_SETTINGS, ""},
			{"fonte", "Idioma e teclado", Settings.ACTION_LOCALE_SETTINGS, "lingua"},
			{"relogio", "Data e hora", Settings.ACTION_DATE_SETTINGS, "fuso"},
			{"web", "Rede e internet", Settings.ACTION_WIRELESS_SETTINGS, "dados moveis chip"},
			{"info", "Sobre o telefone", Settings.ACTION_DEVICE_INFO_SETTINGS, "versao android"},
			{"gema", "Tela inicial padrão", Settings.ACTION_HOME_SETTINGS, "launcher emerald"},
			{"config", "Ajustes do Emerald", "emerald", "personalizar launcher tema icones"},
			};
    /**
     * Each row is {id stored in the busca_web preference, display name, URL prefix}. motor picks a
     * row by id, and buscar appends the URI-encoded query to that row's prefix.
     */
    static final String[][] MOTORES = {
            {"google", "Google", "https://www.google.com/search?q="},
            {"duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q="},
            {"bing", "Bing", "https://www.bing.com/search?q="},
            {"brave", "Brave", "https://search.brave.com/search?q="},
            {"ecosia", "Ecosia", "https://www.ecosia.org/search?q="},
            {"perplexity", "Perplexity", "https://www.perplexity.ai/search?q="},
    };

    final Launcher l;
    /**
     * A null argument becomes "", so the buscar(inicial) call in mostrar always gets a non-null
     * string.
     */
    final String inicial;
    /**
     * Stays null until mostrar runs, and keeps the reference after dismissal, so aberta also
     * checks isShowing.
     */
    Dialog d;
    FrameLayout raiz;
    LinearLayout conteudo;
    /**
     * Every buscar call empties this column and refills it, so views appear in the order they are
     * appended.
     */
    LinearLayout resultados;
    EditText campo;
    /**
     * Run by the keyboard's search action. buscar resets it to null first and sets it again only
     * for a non-empty query, so an empty field leaves the search key doing nothing.
     */
    Runnable primeiro;

    SearchPanel(Launcher l, String inicial) {
        this.l = l;
        this.inicial = inicial == null ? "" : inicial;
    }

    /**
     * Returns false before mostrar has run, and again once fechar's fade has dismissed the dialog.
     */
    boolean aberta() {
        return d != null && d.isShowing();
    }

    void mostrar() {
        raiz = new FrameLayout(l);
        raiz.setBackgroundColor(Theme.fundoTelaCheia());
        conteudo = Ui.coluna(l);
        raiz.addView(conteudo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Only the value "cima" puts the field on top; any other value, including an unset one,
        // puts it at the bottom.
        boolean emBaixo = !"cima".equals(Prefs.s("busca_pos"));
        // resultados + campo, na ordem definida pela preferência
        ScrollView scroll = new ScrollView(l);
        scroll.setVerticalScrollBarEnabled(false);
        // Filling the viewport lets the results column be as tall as the screen, so BOTTOM gravity
        // can push a few results down next to a bottom field.
        scroll.setFillViewport(true);
        resultados = Ui.coluna(l);
        resultados.setGravity(emBaixo ? Gravity.BOTTOM : Gravity.TOP);
        resultados.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(8));
        scroll.addView(resultados);
        campo = Ui.campo(l, inicial);
        campo.setHint(T.t("Buscar apps, contatos e web"));
        campo.setBackground(Ui.painel(24));
        campo.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new Glyph("lupa", Theme.texto2, 20), null, null, null);
        campo.setCompoundDrawablePadding(Ui.dp(12));
        campo.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Always returns true, so the key event is consumed even when primeiro is null.
        campo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                if (primeiro != null) primeiro.run();
                return true;
            }
        });
        // This also fires for setText calls from the recent-search chips, so tapping a chip reruns
        // the search.
        campo.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {
            }

            public void onTextChanged(CharSequence s, int i, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                buscar(s.toString());
            }
        });
        LinearLayout.LayoutParams lpCampo = Ui.margens(
                Ui.lp(MATCH_PARENT, Ui.dp(54)), 18, 8, 18, 12);
        // With zero height and weight 1, the scroll view takes whatever height the 54dp field
        // leaves, in either order.
        if (emBaixo) {
            conteudo.addView(scroll, Ui.lp(MATCH_PARENT, 0, 1));
            conteudo.addView(campo, lpCampo);
        } else {
            conteudo.addView(campo, lpCampo);
            conteudo.addView(scroll, Ui.lp(MATCH_PARENT, 0, 1));
        }
        Ui.respeitarBarras(conteudo, Ui.dp(8), 0);
        // tocar nos resultados fecha o teclado (sem os fechar)
        scroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                Ui.esconderTeclado(campo);
                return false;
            }
        });
        d = Ui.painelTelaCheia(l, raiz);
        // ADJUST_RESIZE shrinks the window above the keyboard so a bottom field stays visible;
        // STATE_VISIBLE asks for the keyboard when the dialog opens.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Clicks that reach the root frame close the panel.
        raiz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fechar();
            }
        });
        d.show();
        Anim.fundo(raiz);
        // Content slides in from 48 below when the field is at the bottom, or from 48 above when
        // it is on top.
        Anim.subir(conteudo, emBaixo ? 48 : -48, Anim.MEDIO, 0);
        campo.requestFocus();
        // The text watcher was attached after the field received inicial, so the first results for
        // that text are built here explicitly.
        buscar(inicial);
    }

    /**
     * Does nothing before mostrar. The keyboard hides right away, but dismiss waits until the fade
     * ends, and any exception from dismiss is ignored.
     */
    void fechar() {
        if (d != null) {
            Ui.esconderTeclado(campo);
            raiz.animate().alpha(0f).setDuration(Anim.CURTO).setInterpolator(Anim.SAI)
                    .withEndAction(new Runnable() {
                        public void run() {
                            try {
                                d.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    }).start();
        }
    }

    /**
     * An empty query shows suggestions and recent searches, then returns early. A non-empty query
     * appends sections in a fixed order: calculator, apps, contacts, settings, web. Matching uses
     * the normalized query qn, while the calculator, contacts and web links use the trimmed raw
     * text q.
     */
    void buscar(String texto) {
        final String q = texto.trim();
        final AppStore st = l.store;
        resultados.removeAllViews();
        primeiro = null;
        if (q.isEmpty()) {
            List<AppStore.App> mais = st.maisUsados(5);
            // With no usage history this takes the first visible apps instead. For example, 3
            // visible apps gives subList(0, 3), and 0 visible apps gives an empty row of five
            // hidden slots.
            List<AppStore.App> sug = mais.isEmpty() ? st.visiveis().subList(0,
                    Math.min(5, st.visiveis().size())) : mais;
            secao(T.t("Sugestões"));
            resultados.addView(filaDeApps(sug));
            if (!st.buscasRecentes.isEmpty()) {
                secao(T.t("Buscas recentes"));
                HorizontalScrollView hs = new HorizontalScrollView(l);
                hs.setHorizontalScrollBarEnabled(false);
                LinearLayout chips = Ui.linha(l);
                for (final String busca : st.buscasRecentes) {
                    TextView chip = Ui.texto(l, busca, 13.5f, Theme.texto);
                    chip.setPadding(Ui.dp(14), Ui.dp(9), Ui.dp(14), Ui.dp(9));
                    chip.setBackground(Ui.toque(Ui.vidro(15), 15));
                    chip.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Setting the text triggers the watcher, which reruns buscar with this
                            // query. The caret then moves to the end.
                            campo.setText(busca);
                            campo.setSelection(busca.length());
                        }
                    });
                    chips.addView(chip, Ui.margens(Ui.lp(WRAP_CONTENT, WRAP_CONTENT), 0, 0, 8, 0));
                }
                hs.addView(chips);
                resultados.addView(hs);
            }
            return;
        }
        String qn = AppStore.normalizar(q);
        // calculadora
        if (Prefs.b("calculadora")) {
            // The card appears only when Calculadora returns a value. Tapping it copies the
            // formatted text, not the raw double.
            final Double valor = Calculadora.calcular(q);
            if (valor != null) {
                final String txt = formatar(valor);
                cartao("calculadora", "= " + txt, T.t("Toque para copiar"),
                        new Runnable() {
                            public void run() {
                                ((ClipboardManager) l.getSystemService(
                                        Context.CLIPBOARD_SERVICE))
                                        .setPrimaryClip(ClipData.newPlainText("resultado", txt));
                                Ui.aviso(l, T.t("Resultado copiado"));
                            }
                        });
            }
        }
        // apps
        List<AppStore.App> iniciam = new ArrayList<AppStore.App>();
        // Apps are split into two groups. An app goes into iniciam when its search label, or that
        // label's initials, starts with qn. Otherwise it goes into contem when qn appears anywhere
        // in the label or in the normalized category name. For example, the label "bloco de notas"
        // has initials "bdn", so the query "bd" lands in iniciam.
        List<AppStore.App> contem = new ArrayList<AppStore.App>();
        for (AppStore.App app : st.visiveis()) {
            String r = app.rotuloBusca();
            if (r.startsWith(qn) || iniciais(r).startsWith(qn)) {
                iniciam.add(app);
            } else if (r.contains(qn)
                    || AppStore.normalizar(AppStore.nomeCategoria(app.categoria)).contains(qn)) {
                contem.add(app);
            }
        }
        // Only the prefix group is sorted by usage. The substring group keeps the visible-list
        // order and goes after it, so prefix matches always rank first.
        st.ordenar(iniciam, "uso");
        iniciam.addAll(contem);
        if (!iniciam.isEmpty()) {
            secao(T.t("Apps"));
            // At most ten apps are shown, in rows of five. For example, 7 matches give one full
            // row and a second row with 2 apps and 3 hidden slots.
            resultados.addView(filaDeApps(iniciam.subList(0, Math.min(5, iniciam.size()))));
            if (iniciam.size() > 5) {
                resultados.addView(filaDeApps(
                        iniciam.subList(5, Math.min(10, iniciam.size()))));
            }
            // The search key opens the top-ranked app and records the query in recent searches.
            final AppStore.App primeiroApp = iniciam.get(0);
            primeiro = new Runnable() {
                public void run() {
                    st.lembrarBusca(q);
                    l.abrirApp(primeiroApp, null);
                    fechar();
                }
            };
        }
        // contatos
        if (Prefs.b("busca_contatos")) {
            // Contacts are listed only when the user has granted READ_CONTACTS. Without it, a card
            // offering to request the permission appears once the trimmed query has at least two
            // characters.
            if (Launcher.temPermissao(l, Manifest.permission.READ_CONTACTS)) {
                List<String[]> cs = contatos(q);
                if (!cs.isEmpty()) {
                    secao(T.t("Contatos"));
                    for (String[] c : cs) {
                        contato(c);
                    }
                }
            } else if (q.length() >= 2) {
                cartao("contato", T.t("Buscar também nos contatos"), T.t("Toque para permitir"),
                        new Runnable() {
                            public void run() {
                                l.pedirPermissao(Manifest.permission.READ_CONTACTS);
                            }
                        });
            }
        }
        // ajustes
        if (Prefs.b("busca_ajustes")) {
            // The flag makes sure the "Ajustes" header is added only once, just before the first
            // matching setting, and is left out when nothing matches.
            boolean temSecao = false;
            for (final String[] ajuste : AJUSTES) {
                String nome = T.t(ajuste[1]);
                if (AppStore.normalizar(nome).contains(qn)
                        || AppStore.normalizar(ajuste[3]).contains(qn)) {
                    if (!temSecao) {
                        secao(T.t("Ajustes"));
                        temSecao = true;
                    }
                    cartao(ajuste[0], nome, null, new Runnable() {
                        public void run() {
                            // The "emerald" row opens this app's own settings screen. Every other
                            // row treats its third column as an intent action.
                            if ("emerald".equals(ajuste[2])) {
                                l.startActivity(new Intent(l, SettingsActivity.class));
                            } else {
                                l.abrirIntent(new Intent(ajuste[2]));
                            }
                            fechar();
                        }
                    });
                }
            }
        }
        // web
        secao(T.t("Na internet"));
        final String[] web = motor();
        cartao("web", T.f("Buscar \"%s\"", q), web[0],
                new Runnable() {
                    public void run() {
                        st.lembrarBusca(q);
                        l.abrirUrl(web[1] + Uri.encode(q));
                        fechar();
                    }
                });
        cartao("loja", T.t("Procurar na Play Store"), null, new Runnable() {
            public void run() {
                st.lembrarBusca(q);
                l.abrirUrl("market://search?q=" + Uri.encode(q));
                fechar();
            }
        });
        cartao("play", T.t("Procurar no YouTube"), null, new Runnable() {
            public void run() {
                st.lembrarBusca(q);
                l.abrirUrl("https://www.youtube.com/results?search_query=" + Uri.encode(q));
                fechar();
            }
        });
        cartao("pin_mapa", T.t("Procurar no mapa"), null, new Runnable() {
            public void run() {
                st.lembrarBusca(q);
                l.abrirUrl("geo:0,0?q=" + Uri.encode(q));
                fechar();
            }
        });
        // When no app matched, the search key runs the same search as the first web card.
        if (primeiro == null) {
            primeiro = new Runnable() {
                public void run() {
                    st.lembrarBusca(q);
                    l.abrirUrl(web[1] + Uri.encode(q));
                    fechar();
                }
            };
        }
    }

    /**
     * Takes the first character of each whitespace-separated word. Splitting a string that starts
     * with whitespace yields a leading empty piece, which the isEmpty check skips, so "  a b"
     * gives "ab" and "" gives "".
     */
    static String iniciais(String nome) {
        StringBuilder sb = new StringBuilder();
        for (String p : nome.split("\\s+")) {
            if (!p.isEmpty()) {
                sb.append(p.charAt(0));
            }
        }
        return sb.toString();
    }

    /**
     * Returns {display name, URL prefix}. An unset or unknown busca_web id falls back to the first
     * engine.
     */
    static String[] motor() {
        String id = Prefs.s("busca_web");
        for (String[] m : MOTORES) {
            if (m[0].equals(id)) {
                return new String[]{m[1], m[2]};
            }
        }
        return new String[]{MOTORES[0][1], MOTORES[0][2]};
    }

    /**
     * Infinity and NaN both display as "∞". Whole values below 1e15 print as a long without ".0",
     * so 4.0 gives "4". Other values, including whole ones of 1e15 or more, use at most eight
     * decimals with trailing zeros dropped, so 1/3 gives 0.33333333 with the default locale's
     * decimal separator.
     */
    static String formatar(double v) {
        if (Double.isInfinite(v) || Double.isNaN(v)) {
            return "∞";
        }
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        return new DecimalFormat("0.########").format(v);
    }

    void secao(String titulo) {
        // Section titles are upper-cased with the default locale.
        TextView t = Ui.texto(l, titulo.toUpperCase(), 12f, Theme.texto2);
        t.setTypeface(Theme.fonteForte);
        t.setLetterSpacing(0.04f);
        t.setPadding(Ui.dp(8), Ui.dp(14), 0, Ui.dp(8));
        resultados.addView(t);
    }

    /**
     * Always builds five equal-weight slots. Slots past the end of the list are made invisible
     * rather than removed, so icons keep the same columns from row to row. Any items after the
     * fifth are ignored.
     */
    View filaDeApps(List<AppStore.App> apps) {
        LinearLayout fila = Ui.linha(l);
        fila.setBackground(Ui.painel(24));
        fila.setPadding(Ui.dp(6), Ui.dp(12), Ui.dp(6), Ui.dp(8));
        int icP = IconProvider.get(l).tamanhoPx();
        for (int i = 0; i < 5; i++) {
            final ItemView item = new ItemView(l);
            item.corTexto = Theme.texto;
            item.sombraTexto = false;
            if (i < apps.size()) {
                final AppStore.App app = apps.get(i);
                item.app = app;
                item.rotulo = app.rotulo;
                // A cached icon is used at once. On a cache miss the slot draws without one until
                // the async loader delivers the bitmap and the slot is invalidated.
                item.icone = IconProvider.get(l).emCache(app, icP);
                if (item.icone == null) {
                    IconProvider.get(l).appAsync(app, icP, new IconProvider.Pronto() {
                        public void pronto(Bitmap ic) {
                            item.icone = ic;
                            item.invalidate();
                        }
                    });
                }
                item.aoTocar = new ItemView.Toque() {
                    public void tocou(ItemView v, int indice) {
                        // The query recorded is the field's current untrimmed text, not the
                        // trimmed q used by buscar.
                        l.store.lembrarBusca(campo.getText().toString());
                        l.abrirApp(app, v);
                        fechar();
                    }
                };
                item.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        // The keyboard is hidden before the app menu appears, so the menu is not
                        // covered.
                        Ui.esconderTeclado(campo);
                        new Drawer(l, null).menuApp(v, app);
                        return true;
                    }
                });
            } else {
                item.setVisibility(View.INVISIBLE);
            }
            // Slot height is Ui.dp(22 + tamanho_nome) plus the icon size in pixels, so label space
            // grows with the name-size preference.
            fila.addView(item, Ui.lp(0,
                    Ui.dp(22 + Prefs.i("tamanho_nome")) + icP, 1));
        }
        fila.setLayoutParams(Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 6));
        return fila;
    }

    /**
     * Appends a tappable row to resultados, so call order decides display order. A null sub leaves
     * out the second line, and long titles end with an ellipsis on one line.
     */
    void cartao(String icone, String titulo, String sub, final Runnable acao) {
        LinearLayout c = Ui.linha(l);
        c.setBackground(Ui.toque(Ui.painel(20), 20));
        c.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
        // avatar do ícone em acento suave
        FrameLayout av = new FrameLayout(l);
        av.setBackground(Ui.redondo(Theme.destaqueSuave, 13));
        ImageView ic = new ImageView(l);
        ic.setImageDrawable(new Glyph(icone, Theme.destaque, 20));
        av.addView(ic, new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
        c.addView(av, Ui.margens(Ui.lp(Ui.dp(40), Ui.dp(40)), 0, 0, 14, 0));
        LinearLayout col = Ui.coluna(l);
        TextView ta = Ui.texto(l, titulo, 15f, Theme.texto);
        ta.setSingleLine(true);
        ta.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(ta);
        if (sub != null) {
            TextView ts = Ui.texto(l, sub, 12.5f, Theme.texto2);
            ts.setPadding(0, Ui.dp(4), 0, 0);
            col.addView(ts);
        }
        c.addView(col, Ui.lp(0, WRAP_CONTENT, 1));
        c.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                acao.run();
            }
        });
        resultados.addView(c, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 6));
    }

    /**
     * c is {contact id, display name, phone or null}. The avatar shows the name's first character
     * upper-cased, or "?" for an empty name. The message and call buttons are added only when a
     * phone number exists.
     */
    void contato(final String[] c) {
        LinearLayout cartao = Ui.linha(l);
        cartao.setBackground(Ui.toque(Ui.painel(20), 20));
        cartao.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(8), Ui.dp(10));
        FrameLayout av = new FrameLayout(l);
        av.setBackground(Ui.redondo(Theme.destaqueSuave, 20));
        TextView ini = Ui.titulo(l, c[1].isEmpty() ? "?"
                : c[1].substring(0, 1).toUpperCase(), 16);
        ini.setTextColor(Theme.destaque);
        ini.setGravity(Gravity.CENTER);
        av.addView(ini, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        cartao.addView(av, Ui.margens(Ui.lp(Ui.dp(40), Ui.dp(40)), 0, 0, 14, 0));
        LinearLayout col = Ui.coluna(l);
        col.addView(Ui.texto(l, c[1], 15f, Theme.texto));
        if (c[2] != null) {
            TextView ts = Ui.texto(l, c[2], 12.5f, Theme.texto2);
            ts.setPadding(0, Ui.dp(4), 0, 0);
            col.addView(ts);
        }
        cartao.addView(col, Ui.lp(0, WRAP_CONTENT, 1));
        // The id string from contatos is parsed into the contact's content URI, which the row
        // click opens with ACTION_VIEW.
        final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(c[0]));
        cartao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                l.abrirIntent(new Intent(Intent.ACTION_VIEW, uri));
                fechar();
            }
        });
        if (c[2] != null) {
            ImageView sms = Ui.icone(l, "mensagem", Theme.destaque, 22);
            sms.setPadding(Ui.dp(9), Ui.dp(9), Ui.dp(9), Ui.dp(9));
            sms.setBackground(Ui.toque(null, 20));
            sms.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    l.abrirIntent(new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + c[2])));
                    fechar();
                }
            });
            cartao.addView(sms, Ui.lp(Ui.dp(42), Ui.dp(42)));
            ImageView tel = Ui.icone(l, "telefone", Theme.destaque, 22);
            tel.setPadding(Ui.dp(9), Ui.dp(9), Ui.dp(9), Ui.dp(9));
            tel.setBackground(Ui.toque(null, 20));
            tel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    l.abrirIntent(new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + Uri.encode(c[2]))));
                    fechar();
                }
            });
            cartao.addView(tel, Ui.lp(Ui.dp(42), Ui.dp(42)));
        }
        resultados.addView(cartao, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 6));
    }

    /**
     * Busca contatos por nome. Retorna {id, nome, telefone} (telefone pode ser null).
     */
    List<String[]> contatos(String q) {
        // Matches names through the contacts filter URI, ordered by times contacted from most to
        // least, and keeps at most four. Contacts flagged as having a phone get a second query
        // that takes the first number returned. Any exception ends the search and returns the
        // contacts collected so far, possibly none.
        List<String[]> r = new ArrayList<String[]>();
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(q));
        String[] colunas = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER};
        try (Cursor c = l.getContentResolver().query(uri, colunas, null, null,
                ContactsContract.Contacts.TIMES_CONTACTED + " DESC")) {
            while (c != null && c.moveToNext() && r.size() < 4) {
                String id = c.getString(0);
                // A null display name becomes "", which contato then shows as "?" in the avatar.
                String nome = c.getString(1) == null ? "" : c.getString(1);
                String tel = null;
                if (c.getInt(2) > 0) {
                    try (Cursor t = l.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            new String[]{id}, null)) {
                        if (t != null && t.moveToFirst()) {
                            tel = t.getString(0);
                        }
                    }
                }
                r.add(new String[]{id, nome, tel});
            }
        } catch (Exception err) {
        }
        return r;
    }
}
