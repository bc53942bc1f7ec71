/*
 * Builds the settings UI entirely in code as a stack of screens. `pilha` holds screen ids, and its
 * top picks which builder method `montar` runs. `montar` throws away and rebuilds the whole view
 * tree on every change. It keeps the scroll position for in-place changes and slides the content
 * in when moving between screens. The row helpers append to `lista` and stack consecutive rows
 * into one card held in `grupo` until something resets it. Most discrete changes go through
 * `mudar`, which stores the value, refreshes theme and icon cache, and rebuilds. Backup turns
 * settings, app data and home layout into one JSON document through the system document picker,
 * and restore writes them back, matching apps by label when an item has no key.
 */
package com.bravenex.emerald;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Ajustes: telas com setas, prévia ao vivo e mudanças na hora. */
public class SettingsActivity extends Activity {

    /**
     * Request codes passed to the document picker; onActivityResult tells export from import only
     * by these two values.
     */
    static final int REQ_EXPORTAR = 21;
    static final int REQ_IMPORTAR = 22;

    /**
     * Stack of screen ids; after onCreate or a screen-carrying onNewIntent its bottom is always
     * "inicio", and onBackPressed never pops the last entry, so peek in montar always has a value.
     */
    final Deque<String> pilha = new ArrayDeque<>();
    /**
     * Root, scroll view and column are replaced on every montar; `sv` still points at the old
     * ScrollView when montar starts, which is how its scroll offset survives a rebuild.
     */
    FrameLayout raiz;
    ScrollView sv;
    LinearLayout lista;
    /**
     * Set only by screens that call mostrarPrevia and cleared at the start of each montar, so
     * slider listeners on screens without a preview skip the live update.
     */
    Previa previa;
    /** cartão atual onde as linhas entram */
    LinearLayout grupo;

    /**
     * Prefs, T and Ui are initialised before Theme.atualizar and montar because every builder
     * reads them. A "tela" extra is pushed above "inicio", so pressing back from a deep link lands
     * on the main list instead of closing. An "emerald.INSTALAR" action is handed to
     * Updater.resultado before the first build.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Prefs.init(this);
        T.init(this);
        Ui.init(this);
        Theme.atualizar(this);
        String inicio = getIntent().getStringExtra("tela");
        pilha.push("inicio");
        if (inicio != null) pilha.push(inicio);
        if ("emerald.INSTALAR".equals(getIntent().getAction()))
            Updater.resultado(this, getIntent());
        montar();
    }

    /**
     * setIntent makes later getIntent calls see this intent. The stack is reset to "inicio" plus
     * the requested screen only when a "tela" extra is present; an install intent without one
     * leaves the current screen in place.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        if ("emerald.INSTALAR".equals(i.getAction()))
            Updater.resultado(this, i);
        String t = i.getStringExtra("tela");
        if (t != null) { pilha.clear(); pilha.push("inicio"); pilha.push(t); montar(); }
    }

    /**
     * Rebuilds on every return to the activity, so states read at build time, such as default
     * launcher, accessibility service or notification access, are current after coming back from
     * system settings.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Theme.versao != Prefs.versao) Theme.atualizar(this);
        montar();
    }

    /**
     * Pops one screen and rebuilds with direction -1, so the previous screen slides in from the
     * left; with only "inicio" left the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (pilha.size() > 1) { pilha.pop(); montar(-1); }
        else super.onBackPressed();
    }

    /**
     * Direction 1 makes the new screen slide in from the right (translation +48dp to 0).
     */
    void abrir(String tela) { pilha.push(tela); montar(1); }

    /**
     * Central write path for discrete settings: the value is stored first so Theme.atualizar and
     * the cleared icon cache see it, then montar(0) rebuilds in place, keeping the scroll offset.
     */
    void mudar(String chave, Object valor) {
        Prefs.put(chave, valor);
        // A new unit needs a new forecast: the cached one is in the old unit.
        if ("unidade".equals(chave)) Clima.atualizar(this, true);
        Theme.atualizar(this);
        IconProvider.get(this).limpar();
        montar(0);
    }

    // ---------- esqueleto ----------

    void montar() { montar(0); }

    /**
     * direction 0 means an in-place refresh, and ±1 means a screen change. The scroll offset is
     * read from the old ScrollView before it is replaced, only for direction 0. Example: a refresh
     * at scrollY 640 posts scrollTo(0, 640) after the new tree is set. Opening a screen gives
     * rolar 0, so it starts at the top.
     */
    void montar(int direcao) {
        Theme.atualizar(this);
        int rolar = direcao == 0 && sv != null ? sv.getScrollY() : 0;
        // Both references are cleared so rows of the new screen never attach to a card or preview
        // from the discarded tree.
        previa = null;

        grupo = null;
        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Theme.escuro ? 0xFF121A16 : 0xFFEEF5F0);
        sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        lista = Ui.coluna(this);
        lista.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(32));
        sv.addView(lista);
        raiz.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Ui.respeitarBarras(lista, Ui.dp(8), Ui.dp(8));
        Ui.barrasTransparentes(getWindow(), !Theme.escuro);
        Ui.aplicarCinza(raiz);

        // The top id selects the builder; an unknown id falls back to the main list instead of
        // leaving the screen empty.
        switch (pilha.peek()) {
            case "inicio": inicio(); break;
            case "aparencia": aparencia(); break;
            case "tela": telaInicial(); break;
            case "dock": dock(); break;
            case "gaveta": gaveta(); break;
            case "icones": icones(); break;
            case "pastas": pastas(); break;
            case "busca": busca(); break;
            case "widgets": widgets(); break;
            case "noticias": noticias(); break;
            case "privacidade": privacidade(); break;
            case "backup": backup(); break;
            case "gestos": gestos(); break;
            case "notificacoes": notificacoes(); break;
            case "sobre": sobre(); break;
            default: inicio();
        }
        setContentView(raiz);
        // Posted because the new ScrollView has no laid-out content yet and an immediate scrollTo
        // would be clamped to zero.
        if (rolar > 0) sv.post(() -> sv.scrollTo(0, rolar));
        // The column starts 48dp to the side, multiplied by the direction sign, and fully
        // transparent, then animates to its place.
        if (direcao != 0) {
            lista.setTranslationX(Ui.dp(48) * direcao);
            lista.setAlpha(0);
            lista.animate().translationX(0).alpha(1).setDuration(Anim.MEDIO)
                    .setInterpolator(Anim.ENTRA).start();
        }
    }

    /**
     * The preview goes straight into `lista`, outside any card; resetting `grupo` makes the next
     * row open a new card below it.
     */
    void mostrarPrevia(String secao) {
        previa = new Previa(this, secao);
        lista.addView(previa, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 8));
        grupo = null;
    }

    /**
     * The back arrow calls onBackPressed, so it pops one screen exactly like the system back
     * button, or closes the activity on the main list.
     */
    void cabecalho(String titulo) {
        LinearLayout b = Ui.linha(this);
        b.setPadding(0, Ui.dp(6), 0, Ui.dp(14));
        ImageView v = Ui.icone(this, "voltar", Theme.texto, 24);
        v.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(10));
        v.setBackground(Ui.toque(null, 22));
        v.setOnClickListener(x -> onBackPressed());
        b.addView(v, Ui.lp(Ui.dp(44), Ui.dp(44)));
        TextView t = Ui.titulo(this, titulo, 24);
        t.setPadding(Ui.dp(8), 0, 0, 0);
        t.setLetterSpacing(-0.02f);
        b.addView(t);
        lista.addView(b);
    }

    /**
     * Resetting `grupo` ends the current card, so rows after a section label always start a fresh
     * card.
     */
    void secao(String nome) {
        TextView t = Ui.texto(this, nome.toUpperCase(), 12, Theme.texto2);
        t.setTypeface(Theme.fonteForte);
        t.setLetterSpacing(0.05f);
        t.setPadding(Ui.dp(10), Ui.dp(16), 0, Ui.dp(8));
        lista.addView(t);
        grupo = null;
    }

    /** cartão vidro onde as linhas se empilham */
    LinearLayout grupo() {
        // Creates the card lazily on first use. Later rows reuse it until secao, texto,
        // mostrarPrevia or montar sets `grupo` back to null.
        if (grupo == null) {
            grupo = Ui.coluna(this);
            grupo.setBackground(Ui.vidro(24));
            grupo.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
            lista.addView(grupo, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 6));
        }
        return grupo;
    }

    /**
     * Without an icon name no medallion is added, and a null or empty subtitle adds no second
     * line. The title column gets weight 1, so whatever a caller appends afterwards (arrow,
     * switch) sits at the right edge. The row is returned so callers can attach their own click
     * handler.
     */
    LinearLayout linha(String iconeApp, String titulo, String sub) {
        LinearLayout l = Ui.linha(this);
        l.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
        l.setBackground(Ui.toque(null, 20));
        if (iconeApp != null) {
            FrameLayout medalhao = new FrameLayout(this);
            medalhao.setBackground(Ui.redondo(Theme.destaqueSuave, 12));
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(new Glyph(iconeApp, Theme.destaque, 20));
            medalhao.addView(iv, new FrameLayout.LayoutParams(Ui.dp(20), Ui.dp(20), Gravity.CENTER));
            l.addView(medalhao, Ui.margens(Ui.lp(Ui.dp(38), Ui.dp(38)), 0, 0, 14, 0));
        }
        LinearLayout col = Ui.coluna(this);
        col.addView(Ui.texto(this, titulo, 15.5f, Theme.texto));
        if (sub != null && !sub.isEmpty()) {
            TextView s = Ui.texto(this, sub, 12.5f, Theme.texto2);
            s.setPadding(0, Ui.dp(4), 0, 0);
            s.setLineSpacing(0, 1.15f);
            col.addView(s);
        }
        l.addView(col, Ui.lp(0, WRAP_CONTENT, 1));
        grupo().addView(l);
        return l;
    }

    void acao(String iconeApp, String titulo, String sub, Runnable lance) {
        LinearLayout l = linha(iconeApp, titulo, sub);
        // Added after linha returns, so the arrow is the last child of the row.
        l.addView(Ui.icone(this, "seta", Theme.texto2, 18));
        l.setOnClickListener(v -> lance.run());
    }

    /**
     * The switch is not clickable, so the whole row takes the tap. The tap stores the negation of
     * the value read from Prefs at click time, not the switch state, and the rebuild in mudar then
     * redraws the switch.
     */
    void alternar(String chave, String titulo, String sub) {
        LinearLayout l = linha(null, titulo, sub);
        Switch s = new Switch(this);
        s.setChecked(Prefs.b(chave));
        s.setClickable(false);
        tingir(s);
        l.addView(s);
        l.setOnClickListener(v -> mudar(chave, !Prefs.b(chave)));
    }

    void tingir(Switch s) {
        // A ColorStateList uses the first state set that matches; the empty set matches
        // everything, so it must come after the checked entry or the checked colours would never
        // be used.
        int[][] est = {{android.R.attr.state_checked}, {}};
        s.setThumbTintList(new ColorStateList(est, new int[]{
                Theme.destaque, Theme.escuro ? 0xFF8A9A92 : 0xFFF4F7F5}));
        s.setTrackTintList(new ColorStateList(est, new int[]{
                Theme.comAlfa(Theme.destaque, 120), Theme.comAlfa(Theme.texto2, 70)}));
    }

    void escolha(String chave, String titulo, String[] valores, String[] nomes) {
        // Maps the stored value to its position in `valores`, giving -1 when the value is not in
        // the list. Example: valores {"auto","claro","escuro"} with "claro" stored gives 1, and
        // the subtitle shows nomes[1]. With -1 the subtitle is the empty string, which linha
        // skips, and the chooser opens with -1 as its selection.
        int sel = Arrays.asList(valores).indexOf(Prefs.s(chave));
        LinearLayout l = linha(null, titulo, sel >= 0 ? nomes[sel] : "");
        // `sel` is captured when the screen is built; the chooser's index maps back to `valores`
        // with the same position.
        l.setOnClickListener(v ->
                Ui.escolher(this, titulo, Arrays.asList(nomes), sel,
                        i -> mudar(chave, valores[i])));
    }

    /**
     * Builds a titled slider inside the current card and returns it. The listener reads the
     * `previa` field at call time, so it uses whatever preview the current tree holds. While
     * `solto` is false only the preview changes: icon size and name size also update dedicated
     * preview fields, and every key goes into its `provisorio` map. The preference is stored only
     * when `solto` is true, and no rebuild follows, so the slider is not replaced under the
     * finger.
     */
    Deslizante numero(String chave, String titulo, int min, int max, int passo, String sufixo) {
        LinearLayout l = Ui.coluna(this);
        l.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(4));
        l.addView(Ui.texto(this, titulo, 15.5f, Theme.texto));
        Deslizante d = new Deslizante(this, min, max, passo, Prefs.i(chave), sufixo);
        d.ouvinte = (val, solto) -> {
            if (previa != null) {
                if ("tamanho_icone".equals(chave)) previa.tamanhoDp = val;
                if ("tamanho_nome".equals(chave)) previa.nomeSp = val;
                previa.provisorio.put(chave, val);
                previa.invalidate();
            }
            if (solto) { Prefs.put(chave, val); Theme.atualizar(this); }
        };
        // Negative side margins let the slider reach 14 units into the column's 16dp side padding
        // on each side.
        l.addView(d, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), -14, 0, -14, 0));
        grupo().addView(l);
        return d;
    }

    /** seletor de formato com o desenho vetorial da opção */
    void formatos() {
        // A horizontal strip with one block per shape in IconProvider.FORMAS, each drawing the
        // shape's vector path plus its name. Tapping a block stores "forma", clears the icon cache
        // and rebuilds.
        HorizontalScrollView rolar = new HorizontalScrollView(this);
        rolar.setHorizontalScrollBarEnabled(false);
        LinearLayout fila = Ui.linha(this);
        fila.setPadding(Ui.dp(12), Ui.dp(14), Ui.dp(12), Ui.dp(10));
        String atual = Prefs.s("forma");
        for (String forma : IconProvider.FORMAS) {
            LinearLayout bloco = Ui.coluna(this);
            bloco.setGravity(Gravity.CENTER_HORIZONTAL);
            boolean sel = forma.equals(atual);
            bloco.addView(new View(this) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas c) {
                    // The shape is drawn 10dp smaller than the box and centred. The selected one
                    // also gets an outline path 8dp larger, shifted 4dp up and left. Example for
                    // the 56dp box: fill side 46 at offset 5, ring side 54 at offset 1, so the
                    // ring stands 4dp clear of the fill on every side.
                    float lado = Math.min(getWidth(), getHeight()) - Ui.dp(10);
                    Path path = IconProvider.forma(forma, lado);
                    path.offset((getWidth() - lado) / 2f, (getHeight() - lado) / 2f);
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(sel ? Theme.destaque : Theme.destaqueSuave);
                    c.drawPath(path, p);
                    if (sel) {
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(Ui.dp(2));
                        p.setColor(Theme.destaque);
                        Path aro = IconProvider.forma(forma, lado + Ui.dp(8));
                        aro.offset((getWidth() - lado) / 2f - Ui.dp(4),
                                (getHeight() - lado) / 2f - Ui.dp(4));
                        c.drawPath(aro, p);
                    }
                }
            }, Ui.lp(Ui.dp(56), Ui.dp(56)));
            TextView nome = Ui.texto(this, IconProvider.nomeForma(forma), 11.5f,
                    sel ? Theme.destaque : Theme.texto2);
            nome.setGravity(Gravity.CENTER);
            nome.setMaxLines(2);
            nome.setPadding(0, Ui.dp(6), 0, 0);
            bloco.addView(nome, Ui.lp(Ui.dp(72), WRAP_CONTENT));
            bloco.setBackground(Ui.toque(null, 16));
            // The value is written in the animation's end action, so the 90ms shrink plays before
            // montar replaces the tapped view.
            bloco.setOnClickListener(v -> {
                Ui.leve(v);
                v.animate().scaleX(.9f).scaleY(.9f).setDuration(90).withEndAction(() -> {
                    Prefs.put("forma", forma);
                    IconProvider.get(this).limpar();
                    montar(0);
                }).start();
            });
            fila.addView(bloco, Ui.margens(Ui.lp(WRAP_CONTENT, WRAP_CONTENT), 0, 0, 4, 0));
        }
        rolar.addView(fila);
        grupo().addView(rolar);
        // rola até deixar a seleção atual à vista
        int idx = Arrays.asList(IconProvider.FORMAS).indexOf(atual);
        if (idx > 2) rolar.post(() -> rolar.scrollTo(
                Math.max(0, fila.getChildAt(idx).getLeft() - Ui.dp(40)), 0));
    }

    /**
     * Free text placed outside any card; resetting `grupo` makes following rows open a new card.
     */
    void texto(String s) {
        TextView t = Ui.texto(this, s, 13, Theme.texto2);
        t.setLineSpacing(0, 1.2f);
        t.setPadding(Ui.dp(10), Ui.dp(4), Ui.dp(10), Ui.dp(8));
        lista.addView(t);
        grupo = null;
    }

    // ---------- telas ----------

    void inicio() {
        // Main list: logo and version header, a call-to-action card when this app is not the
        // default home, an update row or a fresh update check, then one row per settings screen
        // grouped under section labels.
        LinearLayout topo = Ui.linha(this);
        topo.setPadding(Ui.dp(8), Ui.dp(18), Ui.dp(8), Ui.dp(6));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.icon);
        logo.setElevation(Ui.dp(3));
        logo.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        topo.addView(logo, Ui.margens(Ui.lp(Ui.dp(52), Ui.dp(52)), 0, 0, 16, 0));
        LinearLayout txt = Ui.coluna(this);
        TextView nome = Ui.titulo(this, "Emerald", 28);
        nome.setLetterSpacing(-0.02f);
        txt.addView(nome);
        txt.addView(Ui.texto(this, T.f("Versão %s", versao(this)), 13, Theme.texto2));
        topo.addView(txt);
        lista.addView(topo, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 12));

        // The card is built only while ehPadrao is false and opens the system screen for choosing
        // the home app; since onResume rebuilds, it disappears after returning once the choice is
        // made.
        if (!ehPadrao(this)) {
            LinearLayout aviso = Ui.linha(this);
            aviso.setBackground(Ui.toque(Ui.redondo(Theme.destaque, 22), 22));
            aviso.setPadding(Ui.dp(18), Ui.dp(16), Ui.dp(18), Ui.dp(16));
            LinearLayout ac = Ui.coluna(this);
            TextView tituloAviso = Ui.titulo(this, T.t("Usar como tela inicial"), 15.5f);
            tituloAviso.setTextColor(Theme.sobreDestaque);
            TextView textoAviso = Ui.texto(this, T.t("O Emerald ainda não é a sua tela inicial padrão"),
                    12.5f, Theme.comAlfa(Theme.sobreDestaque, 210));
            textoAviso.setPadding(0, Ui.dp(4), 0, 0);
            ac.addView(tituloAviso);
            ac.addView(textoAviso);
            aviso.addView(ac, Ui.lp(0, WRAP_CONTENT, 1));
            aviso.addView(Ui.icone(this, "seta", Theme.sobreDestaque, 20));
            aviso.setOnClickListener(v ->
                    abrirIntent(new Intent(Settings.ACTION_HOME_SETTINGS)));
            lista.addView(aviso, Ui.margens(Ui.lp(MATCH_PARENT, WRAP_CONTENT), 0, 0, 0, 10));
        }

        // mostra a atualização pronta ou procura uma
        if (Updater.disponivel != null) {
            secao(T.t("Atualização"));
            acao("baixar",
                    T.f("Emerald %s disponível", Updater.disponivel),
                    T.t("Toque para baixar e instalar"),
                    () -> Updater.instalar(this));
        } else {
            Updater.verificar(this, false, this::montar);
        }

        secao(T.t("Visual"));
        acao("paleta", T.t("Aparência"),
                T.t("Tema claro ou escuro, cor, vidro, fonte"),
                () -> abrir("aparencia"));
        acao("app", T.t("Ícones"),
                T.t("Pacotes da Play Store, formato, tamanho, ícones verdes"),
                () -> abrir("icones"));
        // The wallpaper row opens a sheet with two items: the app's own wallpaper picker or the
        // system ACTION_SET_WALLPAPER chooser through abrirIntent.
        acao("imagem", T.t("Papel de parede"),
                T.t("Do Emerald ou do seu celular"), () ->
                new Ui.Folha(this, T.t("Papel de parede"))
                        .item("gema", T.t("Papéis de parede do Emerald"), () ->
                                Papeis.escolher(this))
                        .item("imagem", T.t("Escolher do celular"), () ->
                                abrirIntent(Intent.createChooser(
                                        new Intent(Intent.ACTION_SET_WALLPAPER),
                                        T.t("Papel de parede"))))
                        .mostrar());

        secao(T.t("Telas"));
        acao("grade", T.t("Tela inicial"),
                T.t("Grade, páginas, transições, barra de busca"),
                () -> abrir("tela"));
        acao("dock", T.t("Barra de baixo"),
                T.t("Quantidade de apps e fundo"),
                () -> abrir("dock"));
        acao("gaveta", T.t("Gaveta de apps"),
                T.t("Categorias, ordem, colunas, mais usados"),
                () -> abrir("gaveta"));
        acao("pasta", T.t("Pastas"),
                T.t("Grandes ou pequenas, do tamanho que quiser"),
                () -> abrir("pastas"));
        acao("widgets", T.t("Widgets"),
                T.t("Relógio, clima, pilha inteligente"),
                () -> abrir("widgets"));
        acao("jornal", T.t("Notícias"),
                T.t("Página à esquerda e temas"),
                () -> abrir("noticias"));

        secao(T.t("Uso"));
        acao("lupa", T.t("Busca"),
                T.t("Buscador, contatos, contas, ajustes"),
                () -> abrir("busca"));
        acao("mao", T.t("Gestos"),
                T.t("Deslizar, dois toques, pinça e botão início"), () -> abrir("gestos"));
        acao("sino", T.t("Notificações"),
                T.t("Pontinhos e números nos ícones"), () -> abrir("notificacoes"));
        acao("cadeado", T.t("Privacidade"),
                T.t("Apps ocultos e bloqueados com PIN"), () -> abrir("privacidade"));

        secao(T.t("Mais"));
        acao("nuvem_seta", T.t("Backup e restauração"),
                T.t("Leve sua tela para outro celular"), () -> abrir("backup"));
        acao("info", T.t("Sobre o Emerald"),
                T.t("Versão, atualizações e Project Gems"), () -> abrir("sobre"));
    }

    /**
     * Theme, accent colour, glass opacity and blur, font and grayscale. All values go through
     * escolha, alternar and numero, so each picks up the in-place rebuild of mudar.
     */
    void aparencia() {
        cabecalho(T.t("Aparência"));
        secao(T.t("Tema"));
        escolha("tema", T.t("Modo"),
                new String[]{"auto", "claro", "escuro"},
                new String[]{T.t("Automático (segue o celular)"), T.t("Claro"), T.t("Escuro")});
        escolha("texto_home", T.t("Texto na tela inicial"),
                new String[]{"auto", "escuro", "claro"},
                new String[]{T.t("Automático (pelo papel de parede)"), T.t("Escuro"), T.t("Claro")});

        secao(T.t("Cor de destaque"));
        cores();

        secao(T.t("Vidro"));
        numero("vidro", T.t("Opacidade do vidro"), 20, 100, 5, "%");
        // The subtitle depends on Ui.fraco, but the row still toggles "desfoque" either way.
        alternar("desfoque", T.t("Desfocar o fundo"),
                Ui.fraco ? T.t("Desligado neste celular para ficar mais rápido")
                        : T.t("Gaveta, pastas e menus com vidro fosco (Android 12+)"));

        secao(T.t("Texto"));
        // `fontes` and `nomesF` are parallel arrays; escolha uses one index for both, so
        // reordering one without the other shows the wrong name for the stored font.
        String[] fontes = {"sans-serif", "sans-serif-light", "sans-serif-condensed",
                "sans-serif-medium", "serif", "monospace", "casual", "cursive"};
        String[] nomesF = {
                T.t("Padrão do sistema"), T.t("Leve"),
                T.t("Condensada"), T.t("Média"),
                T.t("Com serifa"), T.t("Monoespaçada"),
                T.t("Casual"), T.t("Cursiva")};
        escolha("fonte", T.t("Fonte"), fontes, nomesF);

        secao(T.t("Conforto"));
        alternar("cinza", T.t("Modo cinza"),
                T.t("Tira as cores do launcher para usar menos o celular"));
    }

    /**
     * One card with two mode buttons on top and a horizontally scrolling row of palette swatches
     * below. Every tap goes through mudar("destaque", …), so the card is rebuilt with the new
     * selection marked.
     */
    void cores() {
        LinearLayout cartao = Ui.coluna(this);
        cartao.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));

        LinearLayout modo = Ui.linha(this);
        modo.addView(botaoCor(T.t("Emerald"), "emerald", Theme.EMERALD), Ui.lp(0, WRAP_CONTENT, 1));
        modo.addView(botaoCor(T.t("Do papel de parede"), "papel", 0), Ui.lp(0, WRAP_CONTENT, 1));
        cartao.addView(modo);

        HorizontalScrollView rolar = new HorizontalScrollView(this);
        rolar.setHorizontalScrollBarEnabled(false);
        LinearLayout fila = Ui.linha(this);
        fila.setPadding(0, Ui.dp(14), 0, 0);
        for (String cor : Theme.PALETA) {
            View bolinha = new View(this);
            // Color.parseColor throws IllegalArgumentException for an entry it cannot parse, which
            // would abort building the whole screen.
            int c = Color.parseColor(cor);
            // Matched ignoring letter case, so a stored hex string still marks its swatch when its
            // letters differ in case from the palette entry; the selected swatch gets a 3dp stroke
            // in the text colour.
            boolean sel = cor.equalsIgnoreCase(Prefs.s("destaque"));
            GradientDrawable g = Ui.redondo(c, 14);
            if (sel) g.setStroke(Ui.dp(3), Theme.texto);
            bolinha.setBackground(g);
            bolinha.setOnClickListener(v -> mudar("destaque", cor));
            fila.addView(bolinha, Ui.margens(Ui.lp(Ui.dp(40), Ui.dp(40)), 0, 0, 10, 0));
        }
        rolar.addView(fila);
        cartao.addView(rolar);
        grupo().addView(cartao);
    }

    /**
     * A mode button is selected when the stored "destaque" equals its id. Selected buttons are
     * drawn filled with the accent and the on-accent text colour; the others use the soft accent
     * background.
     */
    View botaoCor(String nome, String id, int c) {
        boolean sel = id.equals(Prefs.s("destaque"));
        TextView b = Ui.texto(this, nome, 13.5f, sel ? Theme.sobreDestaque : Theme.texto);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(8), Ui.dp(12), Ui.dp(8), Ui.dp(12));
        b.setBackground(sel ? Ui.redondo(Theme.destaque, 16)
                : Ui.toque(Ui.redondo(Theme.destaqueSuave, 16), 16));
        b.setOnClickListener(v -> mudar("destaque", id));
        b.setLayoutParams(Ui.margens(Ui.lp(0, WRAP_CONTENT, 1), 0, 0, 8, 0));
        return b;
    }

    /**
     * Home grid, page behaviour, search bar and misc options, under a live preview of the home
     * screen, which the grid and name-size sliders update while dragging.
     */
    void telaInicial() {
        cabecalho(T.t("Tela inicial"));
        mostrarPrevia("tela");
        secao(T.t("Grade"));
        numero("colunas", T.t("Colunas"), 3, 7, 1, "");
        numero("linhas", T.t("Linhas"), 4, 9, 1, "");
        numero("margem", T.t("Margem das laterais"), 0, 40, 2, " dp");
        alternar("nomes", T.t("Mostrar nomes dos apps"), null);
        numero("tamanho_nome", T.t("Tamanho dos nomes"), 9, 16, 1, "");

        secao(T.t("Páginas"));
        escolha("transicao", T.t("Efeito ao trocar de página"),
                new String[]{"deslizar", "cubo", "zoom", "sumir", "carta"},
                new String[]{T.t("Deslizar"), T.t("Cubo"), T.t("Zoom"), T.t("Sumir"), T.t("Carta")});
        alternar("indicador", T.t("Indicador de páginas"), null);
        alternar("rolagem_infinita", T.t("Rolagem infinita"),
                T.t("Da última página volta para a primeira"));

        secao(T.t("Barra de busca"));
        escolha("busca_pos", T.t("Posição"),
                new String[]{"baixo", "cima", "oculta"},
                new String[]{T.t("Embaixo (perto do polegar)"), T.t("Em cima"), T.t("Escondida")});
        escolha("busca_tamanho", T.t("Tamanho"),
                new String[]{"inteira", "pequena"},
                new String[]{T.t("Inteira, de um lado ao outro"), T.t("Pequena, só um botão no meio")});

        secao(T.t("Outros"));
        alternar("status_oculta", T.t("Esconder a barra de status"),
                T.t("Mais espaço na tela inicial"));
        alternar("travar", T.t("Travar a tela inicial"),
                T.t("Ninguém arrasta nem remove nada sem querer"));
        // The reset runs only after confirmation. It deletes the stored "home.json" layout, stores
        // "iniciado" true, and finishes the running Launcher instance when Launcher.atual holds
        // one. Installed apps are untouched.
        acao("atualizar", T.t("Recomeçar a tela inicial"),
                T.t("Volta ao layout do primeiro uso"), () ->
                Ui.confirmar(this, T.t("Recomeçar a tela inicial?"),
                        T.t("Seus apps continuam instalados; só a arrumação volta ao começo."),
                        T.t("Recomeçar"), () -> {
                    deleteFile("home.json");
                    Prefs.put("iniciado", true);
                    if (Launcher.atual != null) Launcher.atual.finish();
                    Ui.aviso(this, T.t("Pronto! Volte à tela inicial."));
                }));
    }

    /**
     * Dock visibility, app count, glass background and labels; each row writes its own key
     * directly.
     */
    void dock() {
        cabecalho(T.t("Barra de baixo"));
        secao(T.t("Barra de baixo"));
        alternar("dock", T.t("Mostrar a barra de baixo"), null);
        numero("dock_qtd", T.t("Quantidade de apps"), 3, 7, 1, "");
        alternar("dock_vidro", T.t("Fundo de vidro"), null);
        alternar("dock_nomes", T.t("Mostrar nomes"), null);
    }

    /**
     * Drawer settings under a drawer preview. Category count and order are edited by Categorias
     * dialogs, which get montar(0) to refresh this screen when they finish.
     */
    void gaveta() {
        cabecalho(T.t("Gaveta de apps"));
        mostrarPrevia("gaveta");
        secao(T.t("Estilo"));
        escolha("gaveta_estilo", T.t("Estilo"),
                new String[]{"categorias", "lista"},
                new String[]{T.t("Grade com categorias"), T.t("Lista simples")});
        numero("gaveta_colunas", T.t("Colunas"), 3, 6, 1, "");
        linha(null, T.t("Quantidade de categorias"), Categorias.nomeQtd())
                .setOnClickListener(v -> Categorias.escolherQtd(this, () -> montar(0)));
        alternar("gaveta_todos", T.t("Aba \"Todos os apps\""),
                T.t("Desligada, a gaveta abre direto na primeira categoria"));
        linha(null, T.t("Reordenar categorias"),
                T.t("Escolha a ordem das abas"))
                .setOnClickListener(v -> Categorias.reordenar(this, () -> montar(0)));
        escolha("gaveta_ordem", T.t("Ordem"),
                new String[]{"az", "uso", "instalacao"},
                new String[]{T.t("De A a Z"), T.t("Mais usados primeiro"), T.t("Instalados recentemente")});
        secao(T.t("Mais"));
        alternar("mais_usados", T.t("Mostrar \"Mais usados\""), null);
        alternar("letras", T.t("Barra de letras ao lado"),
                T.t("Pula direto para uma letra"));
        alternar("gaveta_teclado", T.t("Abrir já com o teclado"),
                T.t("Para quem prefere sempre digitar"));
        texto(T.t("Dica: na barra de baixo da gaveta, toque no + para criar uma categoria "
                + "e segure uma categoria para renomear ou trocar o ícone. Para mudar um app, segure o app "
                + "e escolha \"Editar\"."));
    }

    /**
     * Icon pack, shape, sizes and finishing options under an icon preview. The installed pack list
     * is read once per build and reused by the chooser.
     */
    void icones() {
        cabecalho(T.t("Ícones"));
        mostrarPrevia("icones");
        secao(T.t("Pacote de ícones"));
        List<IconPack.Info> pacotes = IconPack.instalados(this);
        String atual = Prefs.s("pacote_icones");
        String nome = T.t("Nenhum (ícones do sistema)");
        // Stays on the "none" label when the stored package is empty or matches no installed pack.
        for (IconPack.Info p : pacotes) if (p.pkg.equals(atual)) nome = p.nome;
        linha("gaveta", T.t("Pacote em uso"), nome)
                .setOnClickListener(v -> {
                    // The chooser list is "none" followed by the packs, so pack i sits at index
                    // i+1. Example: with the stored package equal to pacotes[2].pkg, sel is 3, and
                    // picking index 3 stores pacotes.get(2).pkg, while index 0 stores "".
                    List<String> nomes = new ArrayList<>();
                    nomes.add(T.t("Nenhum (ícones do sistema)"));
                    int sel = 0;
                    for (int i = 0; i < pacotes.size(); i++) {
                        nomes.add(pacotes.get(i).nome);
                        if (pacotes.get(i).pkg.equals(atual)) sel = i + 1;
                    }
                    Ui.escolher(this, T.t("Pacote de ícones"), nomes, sel, i -> {
                        // The loaded pack is dropped before the new value is stored and the screen
                        // rebuilt, so icons are not served from the old pack.
                        IconPack.esquecer();
                        mudar("pacote_icones", i == 0 ? "" : pacotes.get(i - 1).pkg);
                    });
                });
        acao("baixar", T.t("Baixar pacotes de ícones"),
                T.t("Funciona com a maioria dos pacotes de ícones da Play Store"),
                () -> Edicao.abrirLoja(this));
        alternar("forma_pacote", T.t("Recortar ícones do pacote no formato"),
                T.t("Deixa todos iguais, mesmo os de outro formato"));

        secao(T.t("Formato"));
        formatos();
        secao(T.t("Tamanho"));
        numero("tamanho_icone", T.t("Tamanho dos ícones"), 40, 72, 2, " dp");
        numero("tamanho_nome", T.t("Tamanho dos nomes"), 9, 16, 1, "");
        alternar("nomes", T.t("Mostrar nomes dos apps"), null);

        secao(T.t("Acabamento"));
        alternar("icones_tema", T.t("Ícones verdes (temáticos)"),
                T.t("Usa o desenho de uma cor só dos apps, no tom do Emerald "
                        + "(Android 13+, nos apps que têm)"));
        alternar("placa", T.t("Fundo para ícones antigos"),
                T.t("Coloca os ícones sem formato numa placa clara"));
        alternar("relevo", T.t("Relevo leve"),
                T.t("Brilho em cima e sombra suave"));
        // Resets the eight icon keys to their entries in Prefs.PADRAO. Because this bypasses
        // mudar, it repeats the pack reset, icon cache clear and rebuild itself.
        acao("android", T.t("Padrão do Android"),
                T.t("Formato e tamanho originais do sistema, sem pacote nem efeitos"), () -> {
                    for (String k : new String[]{"forma", "tamanho_icone", "tamanho_nome", "relevo",
                            "placa", "icones_tema", "pacote_icones", "forma_pacote"}) Prefs.put(k, Prefs.PADRAO.get(k));
                    IconPack.esquecer();
                    IconProvider.get(this).limpar();
                    montar(0);
                    Ui.aviso(this, T.t("Ícones como no Android"));
                });
        acao("atualizar", T.t("Voltar todos os ícones ao original"),
                T.t("Desfaz os ícones escolhidos à mão"), () -> {
                    Edicao.limparIcones(this);
                    // The value is the current time in seconds, so it differs on each press and
                    // always counts as a change; going through mudar also clears the icon cache
                    // and rebuilds.
                    mudar("icones_reset", (int) (System.currentTimeMillis() / 1000));
                    Ui.aviso(this, T.t("Ícones restaurados"));
                });
    }

    /**
     * New-folder size, folder background, open-folder style and columns inside a folder, each
     * stored under its own key.
     */
    void pastas() {
        cabecalho(T.t("Pastas"));
        secao(T.t("Pastas novas"));
        escolha("pasta_estilo", T.t("Tamanho das pastas novas"),
                new String[]{"grande", "pequena"},
                new String[]{T.t("Grande 2×2"), T.t("Pequena 1×1")});
        texto(T.t("Na pasta grande, os primeiros apps abrem com um toque direto da tela "
                + "inicial; o cantinho com os ícones menores abre a pasta inteira."));
        secao(T.t("Visual"));
        escolha("pasta_cor", T.t("Fundo da pasta"),
                new String[]{"vidro", "destaque"},
                new String[]{T.t("Vidro"), T.t("Verde suave")});
        escolha("pasta_aberta", T.t("Pasta aberta"),
                new String[]{"cartao", "transparente"},
                new String[]{T.t("Num cartão de vidro"), T.t("Transparente, sobre o papel de parede")});
        numero("pasta_colunas", T.t("Colunas dentro da pasta"), 3, 5, 1, "");
    }

    void busca() {
        cabecalho(T.t("Busca"));
        secao(T.t("Internet"));
        // Each MOTORES row provides an id in column 0 and a display name in column 1, split into
        // the parallel arrays escolha expects.
        String[] ids = new String[SearchPanel.MOTORES.length];
        String[] nomes = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = SearchPanel.MOTORES[i][0];
            nomes[i] = SearchPanel.MOTORES[i][1];
        }
        escolha("busca_web", T.t("Buscador"), ids, nomes);

        secao(T.t("O que aparece"));
        alternar("busca_contatos", T.t("Contatos"),
                T.t("Ligar ou mandar mensagem direto da busca"));
        alternar("calculadora", T.t("Contas"),
                T.t("Digite 15% de 80 como 80*15% e veja o resultado"));
        alternar("busca_ajustes", T.t("Ajustes do celular"),
                T.t("Wi-Fi, Bluetooth, bateria..."));
        // Clears the in-memory recent-search list and then saves, so the cleared list is
        // persisted.
        acao("lixeira", T.t("Apagar buscas recentes"), null, () -> {
            AppStore.get(this).buscasRecentes.clear();
            AppStore.get(this).salvarDados();
            Ui.aviso(this, T.t("Buscas apagadas"));
        });
    }

    /**
     * One row per gesture, plus the zone choices for the up and down swipes. The accessibility
     * status is read at build time and refreshed by the onResume rebuild after returning from
     * system settings.
     */
    void gestos() {
        cabecalho(T.t("Gestos"));
        secao(T.t("Na tela inicial"));
        gesto("gesto_cima", T.t("Deslizar para cima"));
        escolha("gesto_cima_zona", T.t("Onde deslizar para cima"),
                new String[]{"baixo", "tudo"},
                new String[]{T.t("Só na parte de baixo da tela"), T.t("Em qualquer lugar")});
        gesto("gesto_baixo", T.t("Deslizar para baixo"));
        escolha("gesto_baixo_zona", T.t("Onde deslizar para baixo"),
                new String[]{"alto", "tudo"},
                new String[]{T.t("Só no alto da tela"), T.t("Em qualquer lugar")});
        gesto("gesto_dois_baixo", T.t("Dois dedos para baixo"));
        gesto("gesto_duplo", T.t("Dois toques"));
        gesto("gesto_pinca", T.t("Pinça (juntar os dedos)"));
        gesto("gesto_home", T.t("Botão início na tela inicial"));

        secao(T.t("Permissão"));
        boolean ativo = GestureService.ativo != null;
        acao("mao", T.t("Acessibilidade: Emerald gestos"),
                ativo ? T.t("Ativado") : T.t("Desativado: necessário para bloquear a tela e abrir recentes"),
                () -> abrirIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
    }

    /**
     * The chooser lists every action in Launcher.ACOES plus a final "open an app" entry at index
     * ACOES.length. A stored "app:…" value is not in ACOES, so sel is -1 and nothing is
     * preselected. Picking the last entry opens a second chooser over AppStore's visible apps and
     * stores "app:" followed by the picked app's key.
     */
    void gesto(String chave, String titulo) {
        String atual = Prefs.s(chave);
        linha(null, titulo, Launcher.nomeAcao(this, atual))
                .setOnClickListener(v -> {
                    List<String> nomes = new ArrayList<>();
                    for (String a : Launcher.ACOES) nomes.add(Launcher.nomeAcao(this, a));
                    nomes.add(T.t("Abrir um app..."));
                    int sel = Arrays.asList(Launcher.ACOES).indexOf(atual);
                    Ui.escolher(this, titulo, nomes, sel, i -> {
                        if (i < Launcher.ACOES.length) {
                            mudar(chave, Launcher.ACOES[i]);
                        } else {
                            // abrir um app específico
                            List<AppStore.App> apps = AppStore.get(this).visiveis();
                            List<String> rotulos = new ArrayList<>();
                            for (AppStore.App a : apps) rotulos.add(a.rotulo);
                            Ui.escolher(this, T.t("Qual app?"), rotulos, -1,
                                    j -> mudar(chave, "app:" + apps.get(j).chave()));
                        }
                    });
                });
    }

    /**
     * Badge style plus a row for notification listener access, whose status comes from
     * NotifService.conectado at build time.
     */
    void notificacoes() {
        cabecalho(T.t("Notificações"));
        secao(T.t("Nos ícones"));
        escolha("badges", T.t("Mostrar"),
                new String[]{"ponto", "numero", "nao"},
                new String[]{T.t("Pontinho"), T.t("Número"), T.t("Nada")});
        secao(T.t("Permissão"));
        acao("sino", T.t("Acesso às notificações"),
                NotifService.conectado ? T.t("Ativado")
                        : T.t("Desativado: toque para ativar"),
                () -> abrirIntent(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        texto(T.t("O Emerald só conta quantas notificações cada app tem e lê o que está "
                + "tocando para o widget de música. Nada sai do celular."));
    }

    /**
     * City, temperature unit, 24-hour clock and smart stack rotation. Choosing a new unit goes
     * through mudar, which forces a weather refresh.
     */
    void widgets() {
        cabecalho(T.t("Widgets"));
        secao(T.t("Clima"));
        linha("pin_mapa", T.t("Cidade"),
                Prefs.s("cidade").isEmpty() ? T.t("Nenhuma") : Prefs.s("cidade"))
                .setOnClickListener(v -> escolherCidade());
        escolha("unidade", T.t("Unidade"),
                new String[]{"c", "f"},
                new String[]{T.t("Celsius (°C)"), T.t("Fahrenheit (°F)")});

        secao(T.t("Relógio"));
        alternar("relogio24", T.t("Formato 24 horas"), null);

        secao(T.t("Pilha inteligente"));
        // Range 0–30 in steps of 1, shown with an " s" suffix; 0 is listed as the no-rotation
        // value.
        numero("pilha_giro", T.t("Girar a cada (0 = não girar)"),
                0, 30, 1, " s");
        texto(T.t("Para adicionar widgets, segure num espaço vazio da tela inicial e "
                + "escolha \"Widgets\"."));
    }

    /**
     * Empty input is ignored. Each search result is read as {name, lat, lon}; the picked one is
     * stored under three keys, the cached weather is dropped, and a forced refresh runs before the
     * rebuild. An empty result list shows a message instead of a chooser.
     */
    void escolherCidade() {
        Ui.pedirTexto(this, T.t("Sua cidade"), "", false, cidade -> {
            if (cidade.isEmpty()) return;
            Clima.buscarCidade(cidade, cidades -> {
                if (cidades.isEmpty()) { Ui.aviso(this, T.t("Cidade não encontrada")); return; }
                List<String> nomes = new ArrayList<>();
                for (String[] c : cidades) nomes.add(c[0]);
                Ui.escolher(this, T.t("Qual delas?"), nomes, -1, i -> {
                    Prefs.put("cidade", cidades.get(i)[0]);
                    Prefs.put("lat", cidades.get(i)[1]);
                    Prefs.put("lon", cidades.get(i)[2]);
                    Clima.esquecer();
                    Clima.atualizar(this, true);
                    montar();
                });
            });
        });
    }

    /**
     * The feed choice appears only while "noticias" is on. For the external feed the note depends
     * on three checks in order: feed already active in the running launcher, provider app missing,
     * or provider present but not connected. Only the last case can add a download row, and only
     * when the bridge app is absent.
     */
    void noticias() {
        cabecalho(T.t("Notícias"));
        secao(T.t("Página de notícias"));
        alternar("noticias", T.t("Mostrar à esquerda da tela inicial"),
                T.t("Deslize para a direita na primeira página"));
        if (Prefs.b("noticias")) {
            escolha("feed", T.t("O que aparece"),
                    new String[]{"emerald", "google"},
                    new String[]{T.t("Notícias do Emerald"),
                            T.t("Feed do Google (Discover)")});
            if ("google".equals(Prefs.s("feed"))) {
                Launcher l = Launcher.atual;
                if (l != null && l.feedAtivo()) {
                    texto(T.t("Conectado ao app Google. Na primeira página, puxe para a direita para abrir o feed."));
                } else if (!FeedGoogle.disponivel(this)) {
                    texto(T.t("O app Google não está instalado. Enquanto isso, aparecem as "
                            + "notícias do Emerald."));
                } else {
                    texto(T.t("O app Google não liberou o feed para o Emerald. Enquanto isso, "
                            + "aparecem as notícias do Emerald. O app gratuito AIDL Bridge faz a ponte e "
                            + "resolve isso."));
                    // Any exception from starting the viewer is dropped silently, unlike the rows
                    // that go through abrirIntent.
                    if (!FeedGoogle.temPonte(this)) acao("baixar",
                            T.t("Baixar o AIDL Bridge"),
                            T.t("Gratuito e de código aberto (GitHub)"),
                            () -> { try { startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://downloads.example/aidl-bridge/releases/latest"))); }
                            catch (Exception ignored) {} });
                }
            }
        }
        secao(T.t("Temas"));
        // um interruptor por tema
        List<String> escolhidos = new ArrayList<>(Arrays.asList(
                Prefs.s("noticias_temas").split(",")));
        for (String[] tema : NewsPage.TEMAS) {
            LinearLayout l = linha(null, T.t(tema[1]), null);
            Switch s = new Switch(this);
            s.setChecked(escolhidos.contains(tema[0]));
            s.setClickable(false);
            tingir(s);
            l.addView(s);
            l.setOnClickListener(v -> {
                if (escolhidos.contains(tema[0])) escolhidos.remove(tema[0]);
                else escolhidos.add(tema[0]);
                escolhidos.remove("");
                mudar("noticias_temas", TextUtils.join(",", escolhidos));
            });
        }
        // The subtitle shows the stored free-text topics, or an example when empty; editing starts
        // from the current text and is stored through mudar.
        secao(T.t("Seus temas"));
        String extra = Prefs.s("noticias_extra");
        acao("mais", T.t("Temas próprios"),
                extra.isEmpty() ? T.t("Ex.: Android, Fórmula 1, sua cidade") : extra,
                () -> Ui.pedirTexto(this, T.t("Temas separados por vírgula"), extra,
                        false, t -> mudar("noticias_extra", t)));
    }

    /**
     * PIN and the hidden and blocked app lists. Changing an existing PIN first asks for the
     * current one, and a wrong entry stops there. Opening the blocked list without a PIN first
     * runs PIN creation and then opens the list from its callback.
     */
    void privacidade() {
        cabecalho(T.t("Privacidade"));
        AppStore store = AppStore.get(this);

        secao(T.t("PIN"));
        acao("cadeado", AppStore.temPin() ? T.t("Trocar o PIN") : T.t("Criar um PIN"),
                T.t("Protege os apps ocultos e os bloqueados"), () -> {
                    if (AppStore.temPin())
                        Ui.pedirTexto(this, T.t("PIN atual"), "", true, atual -> {
                            if (AppStore.pinCerto(atual)) Edicao.definirPin(this, this::montar);
                            else Ui.aviso(this, T.t("PIN errado"));
                        });
                    else Edicao.definirPin(this, this::montar);
                });

        secao(T.t("Apps"));
        acao("ocultar", T.t("Apps ocultos"),
                store.ocultos.isEmpty() ? T.t("Nenhum") : T.f("%d apps", store.ocultos.size()),
                () -> escolherApps(true));
        acao("cadeado", T.t("Apps bloqueados"),
                store.bloqueados.isEmpty() ? T.t("Nenhum") : T.f("%d apps", store.bloqueados.size()),
                () -> { if (!AppStore.temPin()) Edicao.definirPin(this, () -> escolherApps(false));
                    else escolherApps(false); });
        texto(T.t("Apps ocultos somem da gaveta e da busca. Para vê-los, toque no olho dentro "
                + "da gaveta (pede o PIN se houver)."));
    }

    void escolherApps(boolean ocultos) {
        // Builds a sheet with one row per app in AppStore.apps, checked when its key is in the
        // matching set. Tapping flips the check mark and applies ocultar or bloquear at once, so
        // there is no separate save. Closing the sheet rebuilds the screen so the counts update.
        Runnable abrir = () -> {
            AppStore st = AppStore.get(this);
            Ui.Folha f = new Ui.Folha(this,
                    ocultos ? T.t("Apps ocultos") : T.t("Apps bloqueados"));
            for (AppStore.App a : st.apps) {
                boolean marcado = ocultos ? st.ocultos.contains(a.chave()) : st.bloqueados.contains(a.chave());
                LinearLayout l = Ui.linha(this);
                l.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(14), Ui.dp(8));
                ImageView iv = new ImageView(this);
                IconProvider.get(this).appAsync(a, Ui.dp(34), iv::setImageBitmap);
                l.addView(iv, Ui.margens(Ui.lp(Ui.dp(34), Ui.dp(34)), 0, 0, 14, 0));
                l.addView(Ui.texto(this, a.rotulo, 15, Theme.texto), Ui.lp(0, WRAP_CONTENT, 1));
                ImageView ok = Ui.icone(this, "check", Theme.destaque, 22);
                ok.setVisibility(marcado ? View.VISIBLE : View.INVISIBLE);
                l.addView(ok);
                l.setOnClickListener(v -> {
                    // The new state comes from the check mark's visibility, not from the store, so
                    // repeated taps alternate reliably within one open sheet.
                    boolean agora = ok.getVisibility() != View.VISIBLE;
                    ok.setVisibility(agora ? View.VISIBLE : View.INVISIBLE);
                    if (ocultos) st.ocultar(a, agora);
                    else st.bloquear(a, agora);
                });
                f.view(l);
            }
            f.dialogo.setOnDismissListener(d -> montar());
            f.mostrar();
        };
        // Only the hidden-apps list asks for an existing PIN before opening; the blocked list
        // opens directly.
        if (ocultos && AppStore.temPin())
            Ui.pedirTexto(this, T.t("Digite o PIN"), "", true, atual -> {
                if (AppStore.pinCerto(atual)) abrir.run();
                else Ui.aviso(this, T.t("PIN errado"));
            });
        else abrir.run();
    }

    /**
     * Save asks the picker for a new JSON document with a suggested file name. Restore accepts any
     * MIME type, so files typed differently by the storage provider can still be picked. A picker
     * that fails to start shows a message instead of throwing.
     */
    void backup() {
        cabecalho(T.t("Backup e restauração"));
        secao(T.t("Arquivo"));
        acao("baixar", T.t("Salvar backup"),
                T.t("Ajustes, tela inicial, pastas, nomes e ícones escolhidos"), () -> {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("application/json");
                    i.putExtra(Intent.EXTRA_TITLE, "emerald-backup.json");
                    try { startActivityForResult(i, REQ_EXPORTAR); }
                    catch (Exception e) { Ui.aviso(this, T.t("Não foi possível abrir os arquivos")); }
                });
        acao("nuvem_seta", T.t("Restaurar backup"),
                T.t("Escolha um arquivo emerald-backup.json"), () -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    try { startActivityForResult(i, REQ_IMPORTAR); }
                    catch (Exception e) { Ui.aviso(this, T.t("Não foi possível abrir os arquivos")); }
                });
        texto(T.t("Widgets de outros apps não vão no backup (o Android não deixa); os do "
                + "Emerald vão."));
    }

    /**
     * A cancelled pick or a result without a URI does nothing. Export writes exportar() indented
     * by two spaces in UTF-8. Import reads the whole stream in 8 KB chunks before parsing. Any
     * exception, from I/O, JSON parsing or the missing "emerald" marker, ends in one failure
     * message. Steps of importar that ran before the failure stay applied.
     */
    @Override
    protected void onActivityResult(int req, int resp, Intent dados) {
        super.onActivityResult(req, resp, dados);
        if (resp != RESULT_OK || dados == null || dados.getData() == null) return;
        Uri uri = dados.getData();
        try {
            if (req == REQ_EXPORTAR) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    out.write(exportar().toString(2).getBytes("UTF-8"));
                }
                Ui.aviso(this, T.t("Backup salvo"));
            } else if (req == REQ_IMPORTAR) {
                java.io.ByteArrayOutputStream sb = new java.io.ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    byte[] b = new byte[8192]; int n;
                    while ((n = in.read(b)) > 0) sb.write(b, 0, n);
                }
                importar(new JSONObject(sb.toString("UTF-8")));
                Ui.aviso(this, T.t("Backup restaurado"));
            }
        } catch (Exception e) { Ui.aviso(this, T.t("Não deu certo com este arquivo")); }
    }

    /**
     * Builds {"emerald": 1, "ajustes": …, "apps": …, "casa": …}. importar rejects a document
     * without the "emerald" key. "pin" and "clima_cache" are left out of the settings. Home items
     * whose "tipo" is "widget" are dropped, while items with no "tipo" are kept. A layout without
     * "itens" is saved with an empty array.
     */
    JSONObject exportar() throws Exception {
        JSONObject tudo = new JSONObject();
        tudo.put("emerald", 1);
        JSONObject ajustes = new JSONObject();
        for (Map.Entry<String, ?> e : Prefs.sp.getAll().entrySet())
            if (!"pin".equals(e.getKey()) && !"clima_cache".equals(e.getKey()))
                ajustes.put(e.getKey(), e.getValue());
        tudo.put("ajustes", ajustes);
        tudo.put("apps", AppStore.get(this).exportar());
        JSONObject casa = new HomeModel(this).exportar();
        // widgets de outros apps não sobrevivem a trocar de celular
        JSONArray itens = casa.optJSONArray("itens");
        JSONArray limpo = new JSONArray();
        for (int i = 0; itens != null && i < itens.length(); i++)
            if (!"widget".equals(itens.getJSONObject(i).optString("tipo"))) limpo.put(itens.get(i));
        casa.put("itens", limpo);
        tudo.put("casa", casa);
        return tudo;
    }

    // itens de app sem chave gravada: acha o app instalado pelo nome
    void acharAppsPeloNome(JSONObject casa) throws Exception {
        // Handles app items (a missing "tipo" counts as "app") that carry a "nome" but no "chave".
        // Installed apps are grouped by normalised label in ascending serial order, and the k-th
        // item with a name gets the k-th candidate, clamped to the last. Example: two items named
        // "Mail" and installed apps with serials 5 and 9 get serial 5 and then 9; with only one
        // app, both get it. An item with no installed match is skipped by continue before
        // novos.put, so it is left out of the rewritten list. The array is replaced inside the
        // object passed in, which importar later reads again.
        JSONArray itens = casa.optJSONArray("itens");
        if (itens == null) return;
        Map<String, List<AppStore.App>> porNome = new HashMap<>();
        List<AppStore.App> todos = new ArrayList<>(AppStore.get(this).apps);
        Collections.sort(todos, (a, b) -> Long.compare(a.serial, b.serial));
        for (AppStore.App a : todos) {
            String n = AppStore.normalizar(a.rotulo);
            if (!porNome.containsKey(n)) porNome.put(n, new ArrayList<>());
            porNome.get(n).add(a);
        }
        Map<String, Integer> usados = new HashMap<>();
        JSONArray novos = new JSONArray();
        for (int i = 0; i < itens.length(); i++) {
            JSONObject it = itens.getJSONObject(i);
            if ("app".equals(it.optString("tipo", "app"))
                    && !it.has("chave") && it.has("nome")) {
                String n = AppStore.normalizar(it.getString("nome"));
                List<AppStore.App> cand = porNome.get(n);
                int k = usados.containsKey(n) ? usados.get(n) : 0;
                if (cand == null || cand.isEmpty()) continue; // app não está instalado aqui
                AppStore.App a = cand.get(Math.min(k, cand.size() - 1));
                usados.put(n, k + 1);
                it.put("chave", a.chave());
                // The serial is written only when nonzero, and "nome" is removed once a key is
                // set, so the item looks like one exported with a key.
                if (a.serial != 0) it.put("serial", a.serial);
                it.remove("nome");
            }
            novos.put(it);
        }
        casa.put("itens", novos);
    }

    void importar(JSONObject tudo) throws Exception {
        // The marker is only checked for presence, not for its value.
        if (!tudo.has("emerald")) throw new IllegalArgumentException();
        JSONObject ajustes = tudo.optJSONObject("ajustes");
        if (ajustes != null) {
            SharedPreferences.Editor ed = Prefs.sp.edit();
            JSONArray nomes = ajustes.names();
            for (int i = 0; nomes != null && i < nomes.length(); i++) {
                String k = nomes.getString(i);
                Object v = ajustes.get(k);
                // JSON numbers come back as Integer or Long and keep that type. Any other
                // value, including decimals and nested objects, is stored as its string form. Keys
                // absent from the file keep their current values, because the editor clears
                // nothing.
                if (v instanceof Boolean) ed.putBoolean(k, (Boolean) v);
                else if (v instanceof Integer) ed.putInt(k, (Integer) v);
                else if (v instanceof Long) ed.putLong(k, (Long) v);
                else ed.putString(k, String.valueOf(v));
            }
            // apply() writes asynchronously; the values are already in memory for the reads that
            // follow.
            ed.apply();
        }
        if (tudo.has("apps"))
            AppStore.get(this).importarESalvar(tudo.getJSONObject("apps"));
        // The layout is resolved, stored through a fresh HomeModel, and also loaded into the
        // running launcher's model when Launcher.atual is set. The same "casa" object from tudo is
        // used in each step, so all of them see the keys that acharAppsPeloNome filled in.
        if (tudo.has("casa")) {
            acharAppsPeloNome(tudo.getJSONObject("casa"));
            HomeModel m = new HomeModel(this);
            m.importar(tudo.getJSONObject("casa"));
            m.salvar();
            if (Launcher.atual != null) Launcher.atual.model.importar(tudo.getJSONObject("casa"));
        }
        // Stores the restore time in seconds, so the value changes on every restore, then clears
        // the icon cache so restored icon settings take effect.
        Prefs.put("restaurado", (int) (System.currentTimeMillis() / 1000));
        IconProvider.get(this).limpar();
    }

    /**
     * Welcome replay, version and update rows, links, a default-launcher row and a data-source
     * note. The welcome replay sets a flag, starts Launcher in a new task and finishes this
     * activity.
     */
    void sobre() {
        cabecalho(T.t("Sobre o Emerald"));
        acao("gema", T.t("Ver as boas-vindas de novo"),
                T.t("Tema, ícones e permissões, passo a passo"), () -> {
                    Prefs.put("rever_boas_vindas", true);
                    startActivity(new Intent(this, Launcher.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                });
        secao(T.t("Versão"));
        // Tapping the version row runs an update check with true as its second argument, unlike
        // the automatic check on the main list, which passes false.
        linha("gema", "Emerald " + versao(this),
                T.t("Launcher minimalista em verde suave. Parte do Project Gems."))
                .setOnClickListener(v -> Updater.verificar(this, true, this::montar));
        // Installs right away when an update is already known; otherwise starts the same check as
        // the version row.
        acao("atualizar",  T.t("Procurar atualização"),
                Updater.disponivel != null ? T.f("Versão %s disponível", Updater.disponivel)
                : T.t("Busca a versão nova no GitHub"),
                () -> { if (Updater.disponivel != null) Updater.instalar(this);
                    else Updater.verificar(this, true, this::montar); });
        secao(T.t("Links"));
        acao("web", T.t("Site do Project Gems"), "site.example",
                () -> abrirIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example"))));
        acao("app", T.t("Código no GitHub"), "code.example/emerald",
                () -> abrirIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/emerald"))));
        acao("gema", T.t("Tela inicial padrão"),
                ehPadrao(this) ? T.t("O Emerald é a tela inicial")
                        : T.t("Toque para escolher o Emerald"),
                () -> abrirIntent(new Intent(Settings.ACTION_HOME_SETTINGS)));
        texto(T.t("Clima: Open-Meteo. Notícias: Google Notícias. Os dois são gratuitos e "
                + "não pedem conta."));
    }

    /**
     * Any failure to start the intent, for example no activity to handle it, becomes a short
     * message instead of a crash.
     */
    void abrirIntent(Intent i) {
        try { startActivity(i); }
        catch (Exception e) { Ui.aviso(this, T.t("Nenhum app para abrir isto")); }
    }

    static String versao(Context c) {
        // Reads versionName of this package; "?" is returned only when the package lookup throws
        // NameNotFoundException.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException e) { return "?"; }
    }

    /** Diz se a tela inicial padrão do celular é deste pacote. */
    static boolean ehPadrao(Context c) {
        // Resolves a plain HOME intent with MATCH_DEFAULT_ONLY and compares the resolved
        // activity's package with this one; a null resolution or null activityInfo counts as not
        // default.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo r = c.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        return r != null && r.activityInfo != null &&
                c.getPackageName().equals(r.activityInfo.packageName);
    }

    /**
     * Component of the Launcher activity in this package.
     */
    static ComponentName eu(Context c) {
        return new ComponentName(c, Launcher.class);
    }
}
