/*
 * Builds and runs a home screen from a saved item model. Each rebuild replaces the root view with
 * a column holding an optional search bar, the paged workspace, page dots and a dock, then fills
 * one grid per model page and the dock with a view for each item type. App-list and notification
 * changes arrive through listener callbacks and trigger a rebuild or a badge refresh. Drag and
 * drop runs through one shared Arrasto record in `arrasto`, read by the grids' drag listeners, the
 * drop bar, the edge-scroll runnables and `terminarArrasto`. Adding a widget spans several
 * activity results, and `widgetPendente`/`widgetIdPendente` hold the pending widget until it is
 * placed or cancelled. Gestures on the root view map to action strings that `executar` dispatches.
 */
package com.bravenex.emerald;

import android.accessibilityservice.AccessibilityService;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Registers itself on the AppStore listener list and the static NotifService listener list in
 * onCreate and removes itself from both in onDestroy, so the callbacks below only reach a live
 * activity.
 */
public class Launcher extends Activity implements AppStore.Ouvinte, NotifService.Ouvinte {

    /**
     * Every delayed rebuild, icon warm-up, edge-watch tick and posted drag callback goes through
     * this one main-thread handler, which lets terminarArrasto cancel rolarPagina and vigiaBorda
     * by identity.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    Raiz raiz;
    Workspace workspace;
    PageDots dots;
    CellLayout dock;
    FrameLayout dockCaixa;
    View barraBusca;
    SearchPanel busca;
    Drawer gaveta;
    FolderPanel pastaAberta;
    LinearLayout barraEdicao;
    LinearLayout barraSoltar;
    NewsPage noticias;
    FeedGoogle feed;

    AppStore store;
    HomeModel model;
    IconProvider icones;
    /**
     * One CellLayout per model page, in page order: index i here is model page i, and the same
     * grid sits at workspace child index i + deslocamento.
     */
    final List<CellLayout> paginas = new ArrayList<>();
    /**
     * Widget views keyed by item id, kept across rebuilds so host views and Emerald widgets are
     * reused rather than recreated; montarPaginas prunes ids that no longer appear on any page,
     * and recarregar empties it completely.
     */
    final Map<Long, View> widgetsVivos = new HashMap<>();
    /**
     * 1 when a news page occupies workspace index 0 ahead of the home pages, else 0; every
     * conversion between workspace index and model page adds or subtracts it, e.g. model page 2 is
     * workspace page 3 while the news page is shown.
     */
    int deslocamento;
    /**
     * Prefs.versao as of the last montarTudo; recarregarSeMudou compares it with the current
     * version to decide whether the whole screen must be rebuilt.
     */
    int versaoAplicada = -1;

    /**
     * editando is the grid-showing edit mode with a scaled workspace; tremendo is the separate
     * shaking mode whose running animators live in tremores.
     */
    boolean editando;
    boolean tremendo;
    private final List<Animator> tremores = new ArrayList<>();
    /**
     * The drag in progress, or null. It is set just before startDragAndDrop and cleared only in
     * terminarArrasto, which the root view's ACTION_DRAG_ENDED calls.
     */
    Arrasto arrasto;
    /**
     * Guards the entry animation so it plays on the first montarTudo only, not on later rebuilds.
     */
    boolean jaEntrou;

    Widgets.Host host;
    AppWidgetManager awm;
    /**
     * Pending system widget being added: the provider info and the allocated id travel through
     * bind, configure and place steps, and -1 means no id is allocated.
     */
    AppWidgetProviderInfo widgetPendente;
    int widgetIdPendente = -1;
    /**
     * Pin request waiting on the REQ_BIND_FIXADO bind result; onActivityResult takes and clears it
     * before accepting or cancelling.
     */
    private LauncherApps.PinItemRequest fixadoPendente;

    Configuration configAnterior;
    /**
     * Set whenever an app is launched from here, so the next onResume plays the return-home
     * animation once and clears it.
     */
    boolean saiuParaApp;
    boolean lanternaLigada;

    /**
     * Only one image pick can be pending: a second escolherImagem call replaces the earlier
     * callback before the first result arrives.
     */
    interface Imagem { void escolheu(Uri uri); }
    private Imagem imagemPendente;

    /**
     * Stores the callback, then opens a content picker for images; onActivityResult with
     * REQ_IMAGEM clears imagemPendente first and calls it only when a Uri came back with
     * RESULT_OK.
     */
    void escolherImagem(Imagem quem) {
        imagemPendente = quem;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(i, REQ_IMAGEM); }
        catch (Exception e) { Ui.aviso(this, T.t("Não foi possível abrir a galeria")); }
    }

    /**
     * Points at the most recently created instance; onDestroy clears it only when it still points
     * at the instance being destroyed.
     */
    static Launcher atual;

    /**
     * Action keys that executar dispatches and nomeAcao labels; both also accept the form "app:"
     * followed by an app key, which is not in this list.
     */
    static final String[] ACOES = {"nada", "gaveta", "busca", "notificacoes", "ajustes_rapidos",
            "bloquear", "recentes", "inicio", "editar", "ajustes_emerald", "noticias",
            "lanterna", "widgets", "papel"};

    /**
     * Request codes that onActivityResult branches on for widget binding, widget configuration,
     * voice input, image picking and pinned-widget binding.
     */
    static final int REQ_BIND = 11, REQ_CONFIG = 12, REQ_PERMISSAO = 13, REQ_VOZ = 14,
            REQ_IMAGEM = 15, REQ_BIND_FIXADO = 16;

    /**
     * Order matters: Prefs, T and Ui are initialised before anything reads preferences, the widget
     * host starts listening before montarTudo creates widget views, and first-run setup fills the
     * model before the first build reads it.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        atual = this;
        configAnterior = new Configuration(getResources().getConfiguration());
        Prefs.init(this);
        T.init(this);
        Ui.init(this);
        Theme.atualizar(this);
        store = AppStore.get(this);
        icones = IconProvider.get(this);
        model = new HomeModel(this);
        awm = AppWidgetManager.getInstance(this);
        host = new Widgets.Host(this);
        host.startListening();

        store.ouvintes.add(this);
        NotifService.ouvintes.add(this);

        // When no saved model exists yet, PrimeiraVez fills it before montarTudo reads it, so a
        // first launch does not build an empty screen.
        if (!model.existe()) PrimeiraVez.montar(this);

        montarTudo();

        // The welcome dialog is posted 250 ms after the first build, and only while the "iniciado"
        // flag is still false.
        if (!Prefs.b("iniciado")) {
            h.postDelayed(new Runnable() {
                @Override public void run() { new BoasVindas(Launcher.this, true).mostrar(); }
            }, 250);
        }

        // Icon warm-up runs 1200 ms after the first build rather than inside onCreate.
        h.postDelayed(new Runnable() {
            @Override public void run() { aquecerIcones(); }
        }, 1200);
    }

    /**
     * Warms the icon cache for every visible app at the size the drawer will draw them: Ui.dp(40)
     * for the "lista" drawer style, otherwise the provider's standard icon size.
     */
    void aquecerIcones() {
        int tam = "lista".equals(Prefs.s("gaveta_estilo")) ? Ui.dp(40)
                : icones.tamanhoPx();
        icones.aquecer(store.visiveis(), tam);
    }

    /**
     * Undoes onCreate's registrations: destroys the feed, leaves both listener lists and stops the
     * widget host, ignoring any exception from stopListening.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (feed != null) { feed.destruir(); feed = null; }
        store.ouvintes.remove(this);
        NotifService.ouvintes.remove(this);
        try { host.stopListening(); } catch (Exception ignored) {}
        // A newer instance may already have set atual, so the field is cleared only when it still
        // refers to this one.
        if (atual == this) atual = null;
    }

    @Override protected void onResume() {
        super.onResume();
        if (feed != null) feed.retomada(true);
        // On return from a launched app, outside edit mode, the workspace animates back; the dock
        // and search bar join the animation only when a home page is shown, not the news page.
        if (saiuParaApp) {
            saiuParaApp = false;
            if (!editando) {
                if (workspace.atual < deslocamento) Anim.voltarParaCasa(workspace);
                else Anim.voltarParaCasa(workspace, dockCaixa, barraBusca);
            }
        }
        // One-shot request to show the welcome dialog again: the flag is cleared before posting so
        // it appears once.
        if (Prefs.b("rever_boas_vindas")) {
            Prefs.put("rever_boas_vindas", false);
            h.postDelayed(new Runnable() {
                @Override public void run() { new BoasVindas(Launcher.this, false).mostrar(); }
            }, 200);
        }
        // A full rebuild already creates badges with fresh counts, so badges are refreshed
        // separately only when no rebuild happened.
        if (!recarregarSeMudou()) atualizarBadges();
        Clima.atualizar(this, false);
        if (noticias != null) noticias.talvezAtualizar();
        Sistema.navegacaoXiaomi(this);
    }

    /**
     * Returns true after rebuilding when the applied version or Theme.versao differs from
     * Prefs.versao; e.g. versaoAplicada 4 with Prefs.versao 5 triggers recarregar, while both at 5
     * with Theme.versao 5 returns false untouched.
     */
    boolean recarregarSeMudou() {
        if (versaoAplicada == Prefs.versao && Theme.versao == Prefs.versao) return false;
        recarregar();
        return true;
    }

    /**
     * Clears the icon cache and the widget-view cache so the rebuild creates every icon and widget
     * view again under the current theme, then re-warms icons 800 ms later.
     */
    void recarregar() {
        Theme.atualizar(this);
        icones.limpar();
        widgetsVivos.clear();
        montarTudo();
        h.postDelayed(new Runnable() {
            @Override public void run() { aquecerIcones(); }
        }, 800);
    }

    /**
     * Handles three kinds of intent in priority order: a welcome request, an "acao" extra, and
     * ACTION_MAIN, which arrives when home is pressed while this activity is already running.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("boas_vindas", false)) {
            new BoasVindas(this, false).mostrar();
            return;
        }
        // Only the four listed actions are honoured from the extra; any other value falls through
        // to the ACTION_MAIN check.
        String acao = intent.getStringExtra("acao");
        if (acao != null && Arrays.asList("gaveta", "busca", "inicio", "noticias")
                .contains(acao)) {
            executar(acao);
            return;
        }
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (feed != null && feed.aberto()) {
                feed.fechar(true);
                return;
            }
            // Focus is read before panels close, so the configured home gesture runs only when the
            // window already had focus and the press closed nothing; a press that closes a panel,
            // leaves edit mode or comes back from another window does only that.
            boolean estavaFocada = hasWindowFocus();
            boolean fechouAlgo = fecharPaineis();
            if (editando) sairEdicao();
            else if (estavaFocada && !fechouAlgo) executar(Prefs.s("gesto_home"));
        }
    }

    /**
     * Unwinds one layer per press: folder, resize frame, shaking, edit mode, then the start page.
     * On the start page it does nothing, and super is never called, so back never finishes this
     * activity.
     */
    @Override public void onBackPressed() {
        if (pastaAberta != null && pastaAberta.aberta()) { pastaAberta.fechar(); return; }
        if (Redimensionar.fecharAberta(this)) return;
        if (tremendo) { pararTremor(); return; }
        if (editando) { sairEdicao(); return; }
        if (workspace.atual != paginaVisualInicial()) {
            workspace.irPara(paginaVisualInicial(), true);
        }
    }

    @Override public void onConfigurationChanged(Configuration novo) {
        super.onConfigurationChanged(novo);
        // The diff is taken against a stored copy because the framework does not hand over the
        // previous configuration; with no stored copy, -1 sets every bit, so the icon cache is
        // always cleared in that case.
        int mudou = configAnterior == null ? -1 : configAnterior.diff(novo);
        configAnterior = new Configuration(novo);
        Theme.atualizar(this);
        // Icons are cleared only for UI-mode or density changes, where cached bitmaps would no
        // longer match; every change still rebuilds the whole screen.
        if ((mudou & (ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_DENSITY)) != 0) {
            icones.limpar();
        }
        montarTudo();
    }

    /**
     * Removes home app items whose app is no longer found, unless its profile is paused, so apps
     * in a paused profile keep their place until it resumes. The loop walks a copy so removal does
     * not disturb iteration.
     */
    @Override public void appsMudaram() {
        boolean mudou = false;
        for (HomeModel.Item it : new ArrayList<>(model.itens)) {
            if ("app".equals(it.tipo) && store.achar(it.chave) == null
                    && !store.perfilPausado(it.chave)) {
                model.itens.remove(it);
                mudou = true;
            }
        }
        // Every folder is handed to model.arrumarPasta after the removals, since some of its
        // children may have just disappeared.
        for (HomeModel.Item p : new ArrayList<>(model.itens)) {
            if ("pasta".equals(p.tipo)) model.arrumarPasta(p);
        }
        // Saves only when an app item was removed; pages and dock are rebuilt in either case.
        if (mudou) model.salvar();
        montarPaginas();
        montarDock();
    }

    @Override public void notificacoesMudaram() {
        atualizarBadges();
    }

    /**
     * Workspace index of the start page: with start page 1 and a news page present, this is 1 + 1
     * = 2.
     */
    int paginaVisualInicial() { return model.paginaInicial + deslocamento; }


    /**
     * Full rebuild: replaces the root view and every child, rebuilds pages and dock from the
     * model, and restores the page that was showing.
     */
    void montarTudo() {
        versaoAplicada = Prefs.versao;
        Theme.atualizar(this);
        Ui.barrasTransparentes(getWindow(), Theme.textoHomeEscuro());
        if (Prefs.b("status_oculta")) getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Read before the workspace is replaced; -1 on the first build sends the new workspace to
        // the start page instead.
        int paginaAtual = workspace == null ? -1 : workspace.atual;

        // A rebuild always leaves edit mode; the pages built below copy it.
        editando = false;

        raiz = new Raiz(this);
        LinearLayout col = Ui.coluna(this);
        col.setClipChildren(false);
        col.setClipToPadding(false);
        raiz.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        barraSoltar = Ui.linha(this);
        barraSoltar.setGravity(Gravity.CENTER);
        barraSoltar.setVisibility(View.GONE);

        // paginaMudou is left empty; rolando keeps the dots in step with the scroll position in
        // page units and, when a news page exists, fades the home chrome in from it.
        workspace = new Workspace(this);
        workspace.ouvinte = new Workspace.Ouvinte() {
            @Override public void paginaMudou(int p) {
            }
            @Override public void rolando(float pos) {
                dots.definir(workspace.paginas(), pos);
                // Position is clamped to 0..1, so pos 0 (news page) pushes the dock Ui.dp(140)
                // down and hides search and dots, pos 0.5 gives half of each, and anything from 1
                // up shows them fully.
                if (deslocamento == 1) {
                    float f = Math.max(0f, Math.min(1f, pos));
                    if (dockCaixa != null) dockCaixa.setTranslationY((1f - f) * Ui.dp(140));
                    if (barraBusca != null) barraBusca.setAlpha(f);
                    dots.setAlpha(f);
                }
            }
        };
        workspace.travado = false;

        // "cima" puts the search bar above the workspace and "baixo" below the dots; any other
        // value leaves no bar. criarBarraBusca assigns the field itself, so the else branch drops
        // the bar from the previous build.
        String pos = Prefs.s("busca_pos");
        // The search bar's side margin is the "margem" preference plus 10, handed to lpBusca.
        int m = Prefs.i("margem") + 10;
        if ("cima".equals(pos)) col.addView(criarBarraBusca(), lpBusca(m, 10, 6));

        col.addView(workspace, Ui.lp(MATCH_PARENT, 0, 1));

        dots = new PageDots(this);
        // With the indicator disabled the dots view still exists at zero height, because the
        // scroll listener and montarPaginas always call it.
        col.addView(dots, Ui.lp(MATCH_PARENT, Prefs.b("indicador") ? Ui.dp(18) : 0));

        if ("baixo".equals(pos)) col.addView(criarBarraBusca(), lpBusca(m, 10, 12));
        else if (!"cima".equals(pos)) barraBusca = null;

        // The dock and its box are built on every rebuild even when the "dock" preference hides
        // them, because montarDock, badges and drag code use them; they are simply not added to
        // the column.
        dockCaixa = new FrameLayout(this);
        dock = new CellLayout(this, "dock", 0, Prefs.i("dock_qtd"), 1);
        dock.setPadding(Ui.dp(8), Ui.dp(6), Ui.dp(8), Ui.dp(6));
        if (Prefs.b("dock_vidro")) dockCaixa.setBackground(Ui.vidro(30));
        dockCaixa.addView(dock, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        int iconeDock = IconProvider.get(this).tamanhoPx();
        // Dock height is the icon size plus Ui.dp(40) when names are shown under dock icons, or
        // plus Ui.dp(22) without names.
        int altura = iconeDock + Ui.dp(Prefs.b("dock_nomes") ? 40 : 22);
        if (Prefs.b("dock")) col.addView(dockCaixa,
                Ui.margens(Ui.lp(MATCH_PARENT, altura), 16, 0, 16, 10));

        // The dock shares aoArrastar with the home pages, which tells them apart by comparing the
        // grid with dock.
        dock.setOnDragListener(new View.OnDragListener() {
            @Override public boolean onDrag(View v, DragEvent e) { return aoArrastar(v, e); }
        });
        // The root accepts only drags carrying an Arrasto. Location events reaching it (finger
        // over no grid) reset dedoX to stop edge scrolling, drops here are refused, and its
        // ACTION_DRAG_ENDED is the single place terminarArrasto runs.
        raiz.setOnDragListener(new View.OnDragListener() {
            @Override public boolean onDrag(View v, DragEvent e) {
                switch (e.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        return e.getLocalState() instanceof Arrasto;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        dedoX = -1;
                        return true;
                    case DragEvent.ACTION_DROP:
                        return false;
                    case DragEvent.ACTION_DRAG_ENDED:
                        terminarArrasto(arrasto, e.getResult());
                        return true;
                }
                return true;
            }
        });

        // The drop bar overlays the top of the root; its insets listener pads it below the status
        // bar by the top inset plus Ui.dp(8).
        raiz.addView(barraSoltar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
        Ui.respeitarBarras(col, Ui.dp(4), Ui.dp(4));
        barraSoltar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
                v.setPadding(Ui.dp(8), i.getSystemWindowInsetTop() + Ui.dp(8), Ui.dp(8), Ui.dp(8));
                return i;
            }
        });
        // Asks for insets again so the listener attached just above is applied on this build.
        barraSoltar.requestApplyInsets();

        // The edit bar overlays the bottom of the root and stays hidden until entrarEdicao shows
        // it.
        barraEdicao = criarBarraEdicao();
        barraEdicao.setVisibility(View.GONE);
        raiz.addView(barraEdicao, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        Ui.aplicarCinza(raiz);
        setContentView(raiz);

        montarPaginas();
        montarDock();

        // Restores the page that was showing before the rebuild, or the start page on first build.
        workspace.irPara(paginaAtual < 0 ? paginaVisualInicial() : paginaAtual, false);
        // Posted so the dots are set again once the rebuilt workspace has been attached and laid
        // out.
        workspace.post(new Runnable() {
            @Override public void run() { dots.definir(workspace.paginas(), workspace.atual); }
        });

        // Only on the very first build: the current home page cascades in and the dock and search
        // bar slide up; when the news page is current, p is negative and the cascade is skipped.
        if (!jaEntrou) {
            jaEntrou = true;
            int p = workspace.atual - deslocamento;
            if (p >= 0 && p < paginas.size()) {
                Anim.cascata(paginas.get(p), 18f, 28);
            }
            if (dockCaixa != null) Anim.subir(dockCaixa, 24f, Anim.LONGO, 160);
            if (barraBusca != null) Anim.subir(barraBusca, 24f, Anim.LONGO, 120);
        }
    }

    /**
     * The feed counts as active only once it exists and reports pronto; until then a plain news
     * page is used instead.
     */
    boolean feedAtivo() { return feed != null && feed.pronto; }

    /**
     * Creates the feed when news is on and the feed preference is "google", destroys it otherwise,
     * and always hands the result, possibly null, to the workspace. montarPaginas calls this first
     * because deslocamento depends on feedAtivo.
     */
    void ajustarFeed() {
        boolean quer = Prefs.b("noticias")
                && "google".equals(Prefs.s("feed"));
        if (quer && feed == null) {
            feed = new FeedGoogle(this, new FeedGoogle.Ouvinte() {
                // The model page is read before rebuilding because the rebuild can change
                // deslocamento: on workspace page 1 with a news page, i is 0; once the feed is
                // ready the news page goes and irPara(0) keeps the same home page.
                @Override public void feedPronto(boolean mudou) {
                    int i = workspace.atual - deslocamento;
                    montarPaginas();
                    workspace.irPara(i + deslocamento, false);
                }
                // Feed progress p moves the workspace right by a quarter of its width at most and
                // dims it to 30%, while dock, search and dots fade out; at p = 0.5 the shift is an
                // eighth of the width and workspace alpha is 0.65.
                @Override public void feedRolou(float p) {
                    workspace.setTranslationX(workspace.getWidth() * p * 0.25f);
                    workspace.setAlpha(1f - 0.7f * p);
                    if (dockCaixa != null) dockCaixa.setAlpha(1f - p);
                    if (barraBusca != null) barraBusca.setAlpha(1f - p);
                    dots.setAlpha(1f - p);
                }
            });
            // A new feed is connected and then told the activity's current state, since it missed
            // the lifecycle calls made before it existed.
            feed.conectar();
            feed.iniciada(true);
            feed.retomada(hasWindowFocus());
        } else if (!quer && feed != null) {
            feed.destruir();
            feed = null;
        }
        if (workspace != null) workspace.feed = feed;
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feed != null) feed.enviarJanela();
    }

    @Override protected void onStart() {
        super.onStart();
        if (feed != null) feed.iniciada(true);
    }
    @Override protected void onStop() {
        super.onStop();
        if (feed != null) feed.iniciada(false);
    }

    @Override protected void onPause() {
        super.onPause();
        if (feed != null) feed.retomada(false);
    }

    /**
     * Full size spans the width at Ui.dp(56) with side margins m. "pequena" wraps to content at
     * Ui.dp(32), centred with no side margins and trimmed vertical margins, e.g. lpBusca(m, 10,
     * 12) gives margins 0, 6, 0, 10.
     */
    LinearLayout.LayoutParams lpBusca(int m, int topo, int baixo) {
        if (!"pequena".equals(Prefs.s("busca_tamanho"))) {
            return Ui.margens(Ui.lp(MATCH_PARENT, Ui.dp(56)), m, topo, m, baixo);
        }
        LinearLayout.LayoutParams lp = Ui.margens(Ui.lp(WRAP_CONTENT, Ui.dp(32)),
                0, topo - 4, 0, baixo - 2);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    /**
     * Also stores the new bar in barraBusca, which montarTudo relies on when it clears the field
     * for hidden positions.
     */
    View criarBarraBusca() {
        View v = EmeraldWidgets.barraBusca(this);
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                Ui.vibrar(view);
                menuBarraBusca();
                return true;
            }
        });
        this.barraBusca = v;
        return v;
    }

    /**
     * Each choice writes the preference and calls recarregar so the layout is rebuilt; a removed
     * bar can be restored from menuDaTela, which offers it only while busca_pos is "oculta".
     */
    void menuBarraBusca() {
        boolean emCima = "cima".equals(Prefs.s("busca_pos"));
        boolean pequena = "pequena".equals(Prefs.s("busca_tamanho"));
        new Ui.Folha(this, T.t("Barra de busca"))
            .item("lixeira", T.t("Remover da tela inicial"),
                    T.t("Para trazer de volta, segure um espaço vazio da tela"), new Runnable() {
                @Override public void run() {
                    Prefs.put("busca_pos", "oculta");
                    recarregar();
                    Ui.aviso(Launcher.this, T.t("Barra de busca removida"));
                }
            })
            .item("arrastar", emCima ? T.t("Mover para baixo") : T.t("Mover para cima"),
                    new Runnable() {
                @Override public void run() {
                    Prefs.put("busca_pos", emCima ? "baixo" : "cima");
                    recarregar();
                }
            })
            .item("lupa", pequena ? T.t("Deixar inteira") : T.t("Deixar pequena"),
                    pequena ? T.t("De um lado ao outro da tela")
                            : T.t("Só um botão no meio"), new Runnable() {
                @Override public void run() {
                    Prefs.put("busca_tamanho", pequena ? "inteira" : "pequena");
                    recarregar();
                }
            })
            .mostrar();
    }

    /**
     * Rebuilds every home page from the model. An open resize frame is closed and saved first and
     * reopened on the new view at the end, so a rebuild during resizing keeps the frame on the
     * same item.
     */
    void montarPaginas() {
        if (workspace == null) return;
        HomeModel.Item aberto = Redimensionar.itemAberto(this);
        if (aberto != null) {
            Redimensionar.sumir(this);
            model.salvar();
        }
        // Cached widget views are detached from their old grids, because a view with a parent
        // cannot be added to the new grids that reuse it.
        for (View v : widgetsVivos.values()) if (v.getParent() != null)
            ((ViewGroup) v.getParent()).removeView(v);
        workspace.removeAllViews();
        paginas.clear();

        // The feed is synced first because deslocamento below depends on whether it is active.
        ajustarFeed();
        deslocamento = Prefs.b("noticias") && !feedAtivo() ? 1 : 0;
        if (deslocamento == 1) {
            // The news page view is kept across rebuilds and detached from its old parent before
            // being added back at index 0.
            if (noticias == null) noticias = new NewsPage(this);
            if (noticias.getParent() != null) ((ViewGroup) noticias.getParent()).removeView(noticias);
            workspace.addView(noticias);
        } else {
            noticias = null;
        }

        int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
        Set<Long> vivos = new HashSet<>();
        boolean mudou = false;

        for (int p = 0; p < model.paginas; p++) {
            CellLayout cl = new CellLayout(this, "home", p, cols, rows);
            int pad = Ui.dp(Prefs.i("margem"));
            cl.setPadding(pad, Ui.dp(8), pad, Ui.dp(4));
            // New grids copy the current edit mode so the grid overlay survives a rebuild made
            // while editing.
            cl.editando = editando;
            cl.setOnDragListener(new View.OnDragListener() {
                @Override public boolean onDrag(View v, DragEvent e) { return aoArrastar(v, e); }
            });

            for (HomeModel.Item item : model.naPagina(p)) {
                // Items that no longer fit the grid, e.g. after the column count drops from 5 to 4
                // with an item at x 3 and w 2, have their span clamped to the grid and get a free
                // spot; the model grows when that spot lies past the last page.
                if (item.x + item.w > cols || item.y + item.h > rows) {
                    int w = Math.min(item.w, cols), h2 = Math.min(item.h, rows);
                    int[] lugar = model.espacoLivre(p, w, h2, cols, rows);
                    item.pagina = lugar[0]; item.x = lugar[1]; item.y = lugar[2];
                    item.w = w; item.h = h2;
                    if (item.pagina >= model.paginas) model.paginas = item.pagina + 1;
                    mudou = true;
                    // A relocated item whose new spot is on a different page is not drawn on this
                    // page.
                    if (item.pagina != p) continue;
                }
                View v = criarView(item);
                if (v == null) continue;
                // Ids of widget views that are still placed, used below to drop cache entries for
                // widgets no longer on the screen.
                if ("widget".equals(item.tipo) || "emerald".equals(item.tipo)) vivos.add(item.id);
                // When a rebuild happens mid-drag, the dragged item's new view takes over as the
                // faded source, so terminarArrasto restores alpha on the view actually shown;
                // drags from outside have a null origem and are left alone.
                if (arrasto != null && arrasto.item == item && arrasto.origem != null) {
                    v.setAlpha(0.25f);
                    arrasto.origem = v;
                }
                cl.adicionar(v, item.x, item.y, item.w, item.h);
            }
            paginas.add(cl);
            workspace.addView(cl);
        }
        if (mudou) model.salvar();

        // Relocation added pages that were not built, so the whole method runs again to build
        // them; the resize frame is then reopened by this outer call.
        if (model.paginas > paginas.size()) {
            montarPaginas();
            reabrirMoldura(aberto);
            return;
        }

        for (Long id : new ArrayList<>(widgetsVivos.keySet())) {
            if (!vivos.contains(id)) widgetsVivos.remove(id);
        }

        // After pages are removed the workspace is moved back to its last page.
        if (workspace.atual >= workspace.paginas()) workspace.irPara(workspace.paginas() - 1, false);
        workspace.requestLayout();
        dots.definir(workspace.paginas(), workspace.atual);
        // Old animators target views that were just discarded, so they are cancelled and the list
        // cleared before tremer is posted; tremer does nothing while tremendo is set and tremores
        // is non-empty.
        if (tremendo) {
            for (Animator a : tremores) a.cancel();
            tremores.clear();
            h.post(new Runnable() { @Override public void run() { tremer(); } });
        }
        reabrirMoldura(aberto);
    }

    /**
     * Finds the item's new view and, once it has been laid out, reopens the resize frame on it,
     * unless the view left its grid or another frame opened in the meantime.
     */
    private void reabrirMoldura(final HomeModel.Item item) {
        final View v = item == null ? null : viewDoItem(item);

        if (v == null) return;
        v.post(new Runnable() {
            @Override public void run() {
                if (v.getParent() instanceof CellLayout && !Redimensionar.aberta(Launcher.this)) {
                    Redimensionar.comecar(Launcher.this, v, item);
                }
            }
        });
    }

    /**
     * Searches home pages only, by item identity, via itemDaView; dock views are never matched.
     */
    View viewDoItem(HomeModel.Item item) {
        for (CellLayout pagina : paginas) {
            for (int i = 0; i < pagina.getChildCount(); i++) {
                if (itemDaView(pagina.getChildAt(i)) == item) return pagina.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Rebuilds the dock with as many columns as "dock_qtd". Items whose column is beyond that
     * count stay in the model but are not shown, e.g. x 4 with dock_qtd 4.
     */
    void montarDock() {
        if (dock == null) return;
        dock.removeAllViews();
        dock.cols = Prefs.i("dock_qtd");
        for (HomeModel.Item item : model.noDock()) {
            if (item.x >= dock.cols) continue;
            View v = criarView(item);
            // Only icon views go in the dock; a widget view created for a dock item is discarded.
            if (v instanceof ItemView) {
                ItemView iv = (ItemView) v;
                iv.noDock = true;
                iv.mostrarNome = Prefs.b("dock_nomes");
                // On the glass background dock labels use the normal text colour without shadow;
                // without glass they use the home text colour with a shadow.
                iv.corTexto = Prefs.b("dock_vidro") ? Theme.texto : Theme.textoHome;
                iv.sombraTexto = !Prefs.b("dock_vidro");
                dock.adicionar(iv, item.x, 0, 1, 1);
            }
        }
    }

    /**
     * Returns a host view or placeholder for system widgets, a cached or new view for Emerald
     * widgets, and an icon view or null for the rest. Emerald views are reused, so their
     * long-click listener is set again each time with the current item.
     */
    View criarView(final HomeModel.Item item) {
        View v;
        switch (item.tipo) {
            case "widget":
                v = criarWidget(item);
                aplicarOpacidade(v, item);
                break;
            case "emerald":
                v = widgetsVivos.get(item.id);
                if (v == null) {
                    v = EmeraldWidgets.criar(this, item);
                    widgetsVivos.put(item.id, v);
                }
                final View alvo = v;
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View vv) { segurou(alvo, item); return true; }
                });
                aplicarOpacidade(v, item);
                break;
            default:
                v = criarItemView(item);
        }
        return v;
    }

    /**
     * Returns null for an app that can no longer be found and for any unknown item type; callers
     * skip null views.
     */
    ItemView criarItemView(final HomeModel.Item item) {
        final ItemView iv = new ItemView(this);
        iv.item = item;
        iv.mostrarNome = Prefs.b("nomes");
        int tam = icones.tamanhoPx();

        if ("app".equals(item.tipo)) {
            AppStore.App app = store.achar(item.chave);
            if (app == null) return null;
            iv.app = app;
            iv.icone = icones.emCache(app, tam);
            // A cache miss falls back to an asynchronous load that fills the icon and repaints
            // when it arrives.
            if (iv.icone == null) {
                icones.appAsync(app, tam, new IconProvider.Pronto() {
                    @Override public void pronto(Bitmap b) { iv.icone = b; iv.invalidate(); }
                });
            }
            iv.rotulo = app.rotulo;
            iv.badge = NotifService.contagem(app.pkg);

        } else if ("atalho".equals(item.tipo)) {
            // Shortcut label: the stored label first, else the shortcut's short label, else empty;
            // a shortcut that can no longer be found is drawn with the "app" glyph.
            ShortcutInfo si = Atalhos.achar(this, item.pkg, item.atalhoId, item.serial);
            iv.rotulo = item.rotulo != null ? item.rotulo
                    : (si != null && si.getShortLabel() != null ? si.getShortLabel().toString() : "");
            iv.icone = si != null ? icones.atalho(si, tam) : icones.glifo("app", tam);

        } else if ("pasta".equals(item.tipo)) {
            iv.rotulo = item.rotulo != null ? item.rotulo : T.t("Pasta");
            iv.grande = "grande".equals(item.estilo);
            // Folder previews use 92% of the icon size for large folders and 36% for small ones; a
            // 144 px icon gives 132 px or 52 px minis.
            int m = iv.grande ? Math.round(tam * 0.92f) : Math.round(tam * 0.36f);

            int badgeTotal = 0;
            // Only child apps that resolve are shown and counted; the folder badge is the sum of
            // their notification counts.
            for (HomeModel.Item f : model.naPasta(item.id)) {
                AppStore.App a = "app".equals(f.tipo) ? store.achar(f.chave) : null;
                if (a == null) continue;
                iv.dentro.add(a);
                Bitmap mini = icones.emCache(a, m);
                // Each async mini writes into the slot reserved for it at this index, and the
                // bounds check skips the write if the list has shrunk.
                final int pos = iv.minis.size();
                iv.minis.add(mini);
                if (mini == null) {
                    icones.appAsync(a, m, new IconProvider.Pronto() {
                        @Override public void pronto(Bitmap b) {
                            if (pos < iv.minis.size()) iv.minis.set(pos, b);
                            iv.invalidate();
                        }
                    });
                }
                badgeTotal += NotifService.contagem(a.pkg);
            }
            iv.badge = badgeTotal;
        } else {
            return null;
        }

        // The preview argument is an index into the folder's apps; tocouItem treats any value
        // outside the list as a tap on the folder itself.
        iv.aoTocar = new ItemView.Toque() {
            @Override public void tocou(ItemView v, int preview) { tocouItem(v, preview); }
        };
        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { segurou(v, item); return true; }
        });
        return iv;
    }

    /**
     * A cached view is returned as is. If the system no longer knows the widget id, a placeholder
     * with its own long-press is returned so the item can still be removed; it is not cached, so
     * the next rebuild tries again.
     */
    View criarWidget(final HomeModel.Item item) {
        View existente = widgetsVivos.get(item.id);
        if (existente != null) return existente;

        AppWidgetProviderInfo info = awm.getAppWidgetInfo(item.widgetId);
        if (info == null) {
            TextView tt = Ui.texto(this, T.t("Widget indisponível"), 13, Theme.texto2);
            tt.setGravity(Gravity.CENTER);
            tt.setBackground(Ui.vidro(22));
            tt.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) { segurou(v, item); return true; }
            });
            return tt;
        }
        final AppWidgetHostView hv = host.createView(getApplicationContext(), item.widgetId, info);
        hv.setAppWidget(item.widgetId, info);
        hv.setPadding(Ui.dp(4), Ui.dp(4), Ui.dp(4), Ui.dp(4));
        if (hv instanceof Widgets.WidgetView) {
            ((Widgets.WidgetView) hv).aoSegurar = new Runnable() {
                @Override public void run() { segurou(hv, item); }
            };
        }
        // The host view is cached and, once laid out, reports its size to the widget.
        widgetsVivos.put(item.id, hv);
        hv.post(new Runnable() {
            @Override public void run() { atualizarTamanhoWidget(hv, item); }
        });
        return hv;
    }

    /**
     * Divides the view's pixel size by Ui.densidade and reports it as both minimum and maximum
     * size, e.g. 540 by 270 px with 3.0 gives 180 by 90. Nothing is sent while the width is still
     * 0, and failures are ignored.
     */
    void atualizarTamanhoWidget(AppWidgetHostView hv, HomeModel.Item item) {
        float d = Ui.densidade;
        int w = (int) (hv.getWidth() / d), h = (int) (hv.getHeight() / d);
        if (w > 0) {
            try {
                hv.updateAppWidgetSize(null, w, h, w, h);
            } catch (Exception ignored) {}
        }
    }


    /**
     * Refreshes counts on every page and the dock without a rebuild.
     */
    void atualizarBadges() {
        for (CellLayout cl : paginas) badgesEm(cl);
        if (dock != null) badgesEm(dock);
    }

    private void badgesEm(CellLayout cl) {
        for (int i = 0; i < cl.getChildCount(); i++) {
            View v = cl.getChildAt(i);
            if (!(v instanceof ItemView)) continue;
            ItemView iv = (ItemView) v;
            int b = 0;
            if (iv.app != null) b = NotifService.contagem(iv.app.pkg);
            else for (AppStore.App a : iv.dentro) b += NotifService.contagem(a.pkg);
            // An app icon shows its package's count, a folder the sum over its apps; a view
            // repaints only when its count changed.
            if (b != iv.badge) { iv.badge = b; iv.invalidate(); }
        }
    }


    /**
     * A tap while editing only leaves edit mode. While shaking, a tap on a home folder opens its
     * resize frame and any other tap stops shaking. Otherwise the item opens.
     */
    void tocouItem(ItemView v, int preview) {
        HomeModel.Item item = v.item;
        if (editando) { sairEdicao(); return; }
        if (tremendo) {
            if ("pasta".equals(item.tipo) && "home".equals(item.onde)) {
                Redimensionar.comecar(this, v, item);
            } else {
                pararTremor();
            }
            return;
        }
        if ("app".equals(item.tipo) && v.app != null) abrirApp(v.app, v);
        else if ("atalho".equals(item.tipo)) abrirAtalho(item, v);
        else if ("pasta".equals(item.tipo)) {
            // A tap on one of a large folder's previews launches that app directly; any other tap
            // opens the folder panel.
            if (v.grande && preview >= 0 && preview < v.dentro.size()) {
                abrirApp(v.dentro.get(preview), v);
            } else {
                abrirPasta(item, v);
            }
        }
    }

    /**
     * The PIN prompt appears only when the app is in the locked set and a PIN has been set;
     * otherwise the app opens at once.
     */
    void abrirApp(final AppStore.App app, final View origem) {
        if (store.bloqueados.contains(app.chave()) && AppStore.temPin()) {
            pedirPin(T.f("Desbloquear %s", app.rotulo), new Runnable() {
                @Override public void run() { abrirAppDireto(app, origem); }
            });
        } else {
            abrirAppDireto(app, origem);
        }
    }

    /**
     * Records the use and marks that the user left for an app. This launcher's own entry opens its
     * settings screen instead. Other apps start through LauncherApps for their user, with the
     * icon's screen bounds and a scale-up animation, and any failure shows a notice.
     */
    void abrirAppDireto(AppStore.App app, View origem) {
        store.registrarUso(app);
        saiuParaApp = true;
        if (app.pkg.equals(getPackageName())) {
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        Rect fonte = retangulo(origem);
        Bundle opcoes = opcoes(origem);
        try {
            store.la.startMainActivity(app.componente(), app.user, fonte, opcoes);
        } catch (Exception e) {
            Ui.aviso(this, T.t("Não foi possível abrir este app"));
        }
    }

    void abrirAtalho(HomeModel.Item item, View origem) {
        try {
            UserHandle user = Atalhos.usuario(this, item.serial);
            store.la.startShortcut(item.pkg, item.atalhoId, retangulo(origem), opcoes(origem), user);
        } catch (Exception e) {
            Ui.aviso(this, T.t("Este atalho não está mais disponível"));
        }
    }

    /**
     * Screen bounds of the view, or null when there is no source view, as with drags and gesture
     * actions.
     */
    Rect retangulo(View v) {
        if (v == null) return null;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }

    /**
     * Scale-up animation from the whole view; null when there is no view or building the options
     * fails.
     */
    Bundle opcoes(View v) {
        try {
            return v == null ? null : ActivityOptions
                    .makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Adds NEW_TASK and starts the intent, showing a notice for a missing handler or a permission
     * refusal; other exceptions are not caught here.
     */
    void abrirIntent(Intent i) {
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Ui.aviso(this, T.t("Nenhum app para abrir isto"));
        } catch (SecurityException e) {
            Ui.aviso(this, T.t("Sem permissão para abrir isto"));
        }
    }

    /**
     * Does nothing when the package has no launch intent.
     */
    void abrirPacote(String pkg) {
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) abrirIntent(i);
    }

    void abrirUrl(String url) {
        abrirIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the calendar at the current moment by appending "time" and the current epoch
     * milliseconds to the calendar content Uri.
     */
    void abrirAgenda() {
        Uri u = CalendarContract.CONTENT_URI.buildUpon()
                .appendPath("time").appendPath(String.valueOf(System.currentTimeMillis())).build();
        abrirIntent(new Intent(Intent.ACTION_VIEW, u));
    }

    /**
     * Closes any open panel first, then replaces pastaAberta with a new panel for this folder.
     */
    void abrirPasta(HomeModel.Item item, ItemView v) {
        fecharPaineis();
        pastaAberta = new FolderPanel(this, item, v);
        pastaAberta.mostrar();
    }

    /**
     * Ignores the call while a drawer is already open; otherwise a new drawer is created each
     * time, focused on the given target.
     */
    void abrirGaveta(String focar) {
        if (gaveta != null && gaveta.aberta()) return;
        gaveta = new Drawer(this, focar);
        gaveta.mostrar();
    }

    void abrirBusca(String inicial) {
        if (busca != null && busca.aberta()) return;
        busca = new SearchPanel(this, inicial);
        busca.mostrar();
    }

    /**
     * The spoken text comes back through onActivityResult with REQ_VOZ and opens search with the
     * first result; if recognition cannot be started, the generic voice command intent is tried.
     */
    void buscaPorVoz() {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(i, REQ_VOZ);
        } catch (Exception e) {
            abrirIntent(new Intent(Intent.ACTION_VOICE_COMMAND));
        }
    }

    /**
     * Closes drawer, search, folder, resize frame and shaking together and reports whether
     * anything was open, which onNewIntent uses to decide whether home should also run its
     * gesture.
     */
    boolean fecharPaineis() {
        boolean algo = false;
        if (gaveta != null && gaveta.aberta()) { gaveta.fechar(); algo = true; }
        if (busca != null && busca.aberta()) { busca.fechar(); algo = true; }
        if (pastaAberta != null && pastaAberta.aberta()) { pastaAberta.fechar(); algo = true; }
        if (Redimensionar.fecharAberta(this)) algo = true;
        if (tremendo) { pararTremor(); algo = true; }
        return algo;
    }

    /**
     * Runs ok only when AppStore.pinCerto accepts the typed PIN; a wrong PIN shows a notice and
     * nothing else.
     */
    void pedirPin(String titulo, final Runnable ok) {
        Ui.pedirTexto(this, titulo, "", true, new Ui.Texto() {
            @Override public void digitou(String pin) {
                if (AppStore.pinCerto(pin)) ok.run();
                else Ui.aviso(Launcher.this, T.t("PIN errado"));
            }
        });
    }

    void pedirPermissao(String permissao) {
        requestPermissions(new String[]{permissao}, REQ_PERMISSAO);
    }

    void pedirAcessoNotificacoes() {
        Ui.confirmar(this, T.t("Acesso às notificações"),
                T.t("Com esse acesso o Emerald mostra os pontinhos de notificação nos ícones e controla a música no widget. Nada sai do seu celular."),
                T.t("Abrir configuração"), new Runnable() {
            @Override public void run() {
                abrirIntent(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
    }

    /**
     * Pages are rebuilt after any permission result, granted or not, and for any request code.
     */
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        montarPaginas();
    }

    /**
     * Chain of callbacks: empty input stops it; a search with no results shows a notice; otherwise
     * each row supplies name, latitude and longitude at indexes 0, 1 and 2, which are stored
     * before the weather is refreshed.
     */
    void escolherCidade(final Runnable depois) {
        Ui.pedirTexto(this, T.t("Sua cidade"), "", false, new Ui.Texto() {
            @Override public void digitou(String cidade) {
                if (cidade.isEmpty()) return;
                Clima.buscarCidade(cidade, new Clima.Cidades() {
                    @Override public void achou(final List<String[]> c) {
                        if (c.isEmpty()) {
                            Ui.aviso(Launcher.this, T.t("Cidade não encontrada"));
                            return;
                        }
                        List<String> nomes = new ArrayList<>();
                        for (String[] r : c) nomes.add(r[0]);
                        Ui.escolher(Launcher.this, T.t("Qual delas?"), nomes, -1, new Ui.Escolha() {
                            @Override public void escolheu(int i) {
                                String[] r = c.get(i);
                                Prefs.put("cidade", r[0]);
                                Prefs.put("lat", r[1]);
                                Prefs.put("lon", r[2]);
                                Clima.esquecer();
                                Clima.atualizar(Launcher.this, true);
                                // versaoAplicada is moved to the current Prefs.versao so the next
                                // recarregarSeMudou compares against the version after these
                                // writes, and only the pages are rebuilt here.
                                versaoAplicada = Prefs.versao;
                                montarPaginas();
                                if (depois != null) depois.run();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Readable label for an action key. "app:" keys drop their four-character prefix to look the
     * app up, falling back to a generic label if it is gone; any other unknown key is returned
     * unchanged.
     */
    static String nomeAcao(Context c, String acao) {
        switch (acao) {
            case "nada": return T.t("Nada");
            case "gaveta": return T.t("Abrir a gaveta de apps");
            case "busca": return T.t("Abrir a busca");
            case "notificacoes": return T.t("Mostrar notificações");
            case "ajustes_rapidos": return T.t("Mostrar ajustes rápidos");
            case "bloquear": return T.t("Bloquear a tela");
            case "recentes": return T.t("Apps recentes");
            case "inicio": return T.t("Ir para a página principal");
            case "editar": return T.t("Editar a tela inicial");
            case "ajustes_emerald": return T.t("Ajustes do Emerald");
            case "noticias": return T.t("Abrir as notícias");
            case "lanterna": return T.t("Ligar/desligar a lanterna");
            case "widgets": return T.t("Adicionar widget");
            case "papel": return T.t("Trocar papel de parede");
            default:
                if (acao.startsWith("app:")) {
                    AppStore.App a = AppStore.get(c).achar(acao.substring(4));
                    return a == null ? T.t("Abrir um app") : T.f("Abrir %s", a.rotulo);
                }
                return acao;
        }
    }

    /**
     * Runs one action key. Notifications and quick settings try the accessibility global action
     * and then Sistema.expandir; lock and recents have no fallback and ask for the accessibility
     * service instead. "nada" and unknown keys do nothing.
     */
    void executar(String acao) {
        switch (acao) {
            case "gaveta": abrirGaveta(null); break;
            case "busca": abrirBusca(""); break;
            case "notificacoes":
                if (!GestureService.acao(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS))
                    Sistema.expandir(this, false);
                break;
            case "ajustes_rapidos":
                if (!GestureService.acao(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS))
                    Sistema.expandir(this, true);
                break;
            case "bloquear":
                if (!GestureService.acao(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)) pedirAcessibilidade();
                break;
            case "recentes":
                if (!GestureService.acao(AccessibilityService.GLOBAL_ACTION_RECENTS)) pedirAcessibilidade();
                break;
            case "inicio": workspace.irPara(paginaVisualInicial(), true); break;
            case "editar": entrarEdicao(); break;
            case "ajustes_emerald": startActivity(new Intent(this, SettingsActivity.class)); break;
            case "noticias":
                // Going to the news page is a no-op when no plain news page exists.
                if (deslocamento == 1) workspace.irPara(0, true);
                break;
            case "widgets": adicionarWidget(); break;
            case "papel": trocarPapel(); break;
            case "lanterna":
                try {
                    // Only the first camera reporting a flash is toggled; any exception, including
                    // one for a missing camera service, shows an "unavailable" notice.
                    CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
                    for (String id : cm.getCameraIdList()) {
                        CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                        Boolean flash = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if (flash != null && flash) {
                            // The torch state lives in this field, which the card's torch callback
                            // may also set. It takes the asked mode only once the first camera with
                            // a flash has taken it.
                            boolean ligar = !lanternaLigada;
                            cm.setTorchMode(id, ligar);
                            lanternaLigada = ligar;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Ui.aviso(this, T.t("Lanterna indisponível"));
                }
                break;
            default:
                if (acao.startsWith("app:")) {
                    // App actions launch without a source view, so there are no launch bounds or
                    // animation, and a PIN-locked app still asks for its PIN.
                    AppStore.App a = store.achar(acao.substring(4));
                    if (a != null) abrirApp(a, null);
                }
        }
    }

    void pedirAcessibilidade() {
        Ui.confirmar(this, T.t("Permitir gestos"),
                T.t("Para bloquear a tela e abrir os recentes pelos gestos, ative "
                + "\"Emerald: gestos\" em Acessibilidade. O Emerald não lê nada da sua tela."),
                T.t("Abrir Acessibilidade"), new Runnable() {
            @Override public void run() {
                abrirIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
    }

    /**
     * Offers the built-in wallpaper picker or a system chooser for ACTION_SET_WALLPAPER; a failure
     * to start the chooser is ignored.
     */
    void trocarPapel() {
        new Ui.Folha(this, T.t("Papel de parede"))
            .item("gema", T.t("Papéis de parede do Emerald"),
                    T.t("Verdes suaves, feitos para combinar"), new Runnable() {
                @Override public void run() { Papeis.escolher(Launcher.this); }
            })
            .item("imagem", T.t("Escolher do celular"),
                    T.t("Galeria ou app de papéis de parede"), new Runnable() {
                @Override public void run() {
                    try {
                        startActivity(Intent.createChooser(
                                new Intent(Intent.ACTION_SET_WALLPAPER),
                                T.t("Papel de parede")));
                    } catch (Exception ignored) {}
                }
            }).mostrar();
    }


    /**
     * With "travar" set a long press only opens the item's menu. Otherwise it starts a drag whose
     * menu runnable runs only if the finger never moves (terminarArrasto checks moveu), or at once
     * if the drag cannot start.
     */
    void segurou(final View v, final HomeModel.Item item) {
        if (Prefs.b("travar")) {
            menuItem(v, item);
            return;
        }
        Ui.vibrar(v);
        Arrasto a = new Arrasto();
        a.item = item;
        a.origem = v;
        // Home folders and widgets inside a grid get the resize frame; apps, shortcuts and dock
        // items get the item menu instead.
        final boolean redimensiona = "home".equals(item.onde)
                && v.getParent() instanceof CellLayout
                && !"app".equals(item.tipo) && !"atalho".equals(item.tipo);
        a.menu = redimensiona
                ? new Runnable() {
                    @Override public void run() {
                        tremer();
                        if (!Redimensionar.aberta(Launcher.this)) Redimensionar.comecar(Launcher.this, v, item);
                    }
                }
                : new Runnable() {
                    @Override public void run() {
                        tremer();
                        menuItem(v, item);
                    }
                };
        comecarArrasto(v, a, sombraDe(v, item));
        tremer();
        // Resizable items show the frame immediately as well, so a plain long press without moving
        // leaves the frame open.
        if (redimensiona) Redimensionar.comecar(this, v, item);
    }

    /**
     * Drag started from the resize frame. When the drag really started, it is marked as moved at
     * once, so drops work without crossing the Ui.dp(24) threshold and the grid is shown
     * immediately.
     */
    void arrastarDaMoldura(final View v, final HomeModel.Item item) {
        Arrasto a = new Arrasto();
        a.item = item;
        a.origem = v;
        a.menu = new Runnable() { @Override public void run() { Redimensionar.comecar(Launcher.this, v, item); } };
        comecarArrasto(v, a, sombraDe(v, item));
        if (arrasto == a) {
            a.moveu = true;
            mostrarGradeDuranteArrasto(true);
        }
    }

    /**
     * Drag from outside the home pages: no source view to fade, a null item means a new app item
     * will be created on drop, and aoTerminar is posted when the drag ends whatever its outcome.
     */
    void arrastarDeFora(View v, AppStore.App app, HomeModel.Item item, Runnable menu,
                        Runnable aoTerminar) {
        Ui.vibrar(v);
        Arrasto a = new Arrasto();
        a.app = app;
        a.item = item;
        a.origem = null;
        a.menu = menu;
        a.aoTerminar = aoTerminar;
        Bitmap icone = icones.app(app);
        comecarArrasto(v, a, new SombraIcone(v, icone));
    }

    /**
     * A small icon view with a loaded bitmap drags just its icon; large folders, widgets and icons
     * still loading drag a snapshot of the whole view.
     */
    View.DragShadowBuilder sombraDe(View v, HomeModel.Item item) {
        if (v instanceof ItemView && !((ItemView) v).grande
                && ((ItemView) v).icone != null) {
            return new SombraIcone(v, ((ItemView) v).icone);
        }
        return new View.DragShadowBuilder(v);
    }

    /**
     * NaN start coordinates make the first location event record the starting point. arrasto is
     * set before the drag starts so listeners handling this drag find it; if the start fails, it
     * is cleared and the menu runs at once.
     */
    void comecarArrasto(View v, Arrasto a, View.DragShadowBuilder sombra) {
        a.x0 = Float.NaN;
        a.y0 = Float.NaN;
        this.arrasto = a;
        boolean ok = v.startDragAndDrop(ClipData.newPlainText("emerald", "item"),
                sombra, a, View.DRAG_FLAG_OPAQUE);
        if (!ok) {
            this.arrasto = null;
            if (a.menu != null) a.menu.run();
            return;
        }
        if (a.origem != null) a.origem.setAlpha(0.25f);
        mostrarBarraSoltar(a);
    }

    /**
     * Draws the icon bitmap scaled to a square 1.12 times its width, with the touch point at the
     * centre; a 132 px icon gives a 148 px shadow held at (74, 74).
     */
    static final class SombraIcone extends View.DragShadowBuilder {
        final Bitmap b;
        final int s;
        SombraIcone(View v, Bitmap icone) {
            super(v);
            this.b = icone;
            this.s = Math.round(icone.getWidth() * 1.12f);
        }
        @Override public void onProvideShadowMetrics(Point tamanho, Point toque) {
            tamanho.set(s, s);
            toque.set(s / 2, s / 2);
        }
        @Override public void onDrawShadow(Canvas c) {
            c.drawBitmap(b, null, new RectF(0, 0, s, s), null);
        }
    }

    /**
     * Builds the drop targets for this drag: "Remover" for items not inside a folder, and info
     * plus uninstall for apps other than this launcher, uninstall only for non-system apps. The
     * bar stays hidden when no target applies.
     */
    void mostrarBarraSoltar(Arrasto a) {
        barraSoltar.removeAllViews();

        List<String[]> acoes = new ArrayList<>();
        if (a.item != null && !a.item.naPasta()) {
            acoes.add(new String[]{"lixeira", T.t("Remover"), "remover"});
        }
        // The app comes from the drag itself or, for an app item, from the store by key; other
        // item types get no app targets.
        AppStore.App app = a.app != null ? a.app
                : (a.item != null && "app".equals(a.item.tipo) ? store.achar(a.item.chave) : null);
        if (app != null && !app.pkg.equals(getPackageName())) {
            acoes.add(new String[]{"info", T.t("Informações"), "info"});
            if (!app.sistema) acoes.add(new String[]{"x", T.t("Desinstalar"), "desinstalar"});
        }

        for (String[] c : acoes) {
            LinearLayout b = Ui.linha(this);
            b.setGravity(Gravity.CENTER);
            b.setBackground(Ui.painel(22));
            b.setPadding(Ui.dp(14), Ui.dp(8), Ui.dp(16), Ui.dp(8));
            final ImageView ic = Ui.icone(this, c[0], Theme.texto, 20);
            b.addView(ic, Ui.margens(Ui.lp(Ui.dp(20), Ui.dp(20)), 0, 0, 8, 0));
            final TextView rotulo = Ui.texto(this, c[1], 13.5f, Theme.texto);
            b.addView(rotulo);
            // The tag holds the action key that soltarEmAlvo switches on.
            b.setTag(c[2]);
            b.setOnDragListener(new View.OnDragListener() {
                @Override public boolean onDrag(View v, DragEvent e) {
                    switch (e.getAction()) {
                        case DragEvent.ACTION_DRAG_ENTERED:
                            v.setBackground(Ui.redondo(Theme.comAlfa(Theme.destaque, 220), 22));
                            rotulo.setTextColor(Theme.sobreDestaque);
                            ((Glyph) ic.getDrawable()).setCor(Theme.sobreDestaque);
                            Ui.leve(v);
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            v.setBackground(Ui.painel(22));
                            rotulo.setTextColor(Theme.texto);
                            ((Glyph) ic.getDrawable()).setCor(Theme.texto);
                            break;
                        case DragEvent.ACTION_DROP:
                            // A drop here marks the drag as moved and dropped, so terminarArrasto
                            // will not also run the long-press menu.
                            if (arrasto != null) { arrasto.soltou = true; arrasto.moveu = true; }
                            soltarEmAlvo((String) v.getTag(), app);
                            break;
                    }
                    return true;
                }
            });
            barraSoltar.addView(b, Ui.margens(Ui.lp(WRAP_CONTENT, Ui.dp(44)), 6, 0, 6, 0));
        }
        barraSoltar.setVisibility(acoes.isEmpty() ? View.GONE : View.VISIBLE);
        barraSoltar.setAlpha(0f);
        barraSoltar.animate().alpha(1f).setDuration(180).start();
    }

    /**
     * Acts on the current drag: remove deletes the item, while info and uninstall hand the app to
     * the system; with no drag in progress it does nothing.
     */
    void soltarEmAlvo(String alvo, AppStore.App app) {
        Arrasto a = arrasto;
        if (a == null) return;
        switch (alvo) {
            case "remover":
                if (a.item != null) removerItem(a.item);
                break;
            case "info":
                if (app != null) store.la.startAppDetailsActivity(app.componente(), app.user, null, null);
                break;
            case "desinstalar":
                if (app != null) desinstalar(app);
                break;
        }
    }

    /**
     * Asks the system to uninstall the package for the app's own user profile.
     */
    void desinstalar(AppStore.App app) {
        Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.pkg));
        i.putExtra(Intent.EXTRA_USER, app.user);
        abrirIntent(i);
    }

    /**
     * A system widget's id is released from the host before the item leaves the model; the cache
     * entry is dropped and both pages and dock are rebuilt.
     */
    void removerItem(HomeModel.Item item) {
        if ("widget".equals(item.tipo)) host.deleteAppWidgetId(item.widgetId);
        widgetsVivos.remove(item.id);
        model.remover(item);
        model.salvar();
        montarPaginas();
        montarDock();
    }

    /**
     * Drag handling for one grid. Location events turn into screen coordinates so the start point
     * and edge scrolling work across grids. Nothing shows and drops are refused until the finger
     * has moved more than Ui.dp(24) from where the drag started.
     */
    boolean aoArrastar(View v, DragEvent e) {
        if (!(v instanceof CellLayout)) return false;
        CellLayout cl = (CellLayout) v;
        Arrasto a = arrasto;
        switch (e.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return e.getLocalState() instanceof Arrasto;

            case DragEvent.ACTION_DRAG_ENTERED:
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                if (a == null) return true;
                int[] loc = new int[2];
                cl.getLocationOnScreen(loc);
                float sx = loc[0] + e.getX(), sy = loc[1] + e.getY();
                if (Float.isNaN(a.x0)) { a.x0 = sx; a.y0 = sy; }
                // Crossing the threshold closes the resize frame and, outside edit mode, shows the
                // grid on every page for existing items.
                if (!a.moveu && Math.hypot(sx - a.x0, sy - a.y0) > Ui.dp(24)) {
                    a.moveu = true;
                    Redimensionar.sumir(this);
                    if (!editando && a.item != null) mostrarGradeDuranteArrasto(true);
                }
                if (!a.moveu) return true;
                mostrarAlvo(cl, e.getX(), e.getY(), a);
                // The dock passes -1 so hovering over it never scrolls pages.
                rolarNasBordas(cl == dock ? -1f : sx);
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                cl.limparAlvo();
                // Leaving a grid clears its target and stops edge scrolling until a grid reports
                // the finger again.
                dedoX = -1f;
                return true;

            case DragEvent.ACTION_DROP:
                cl.limparAlvo();
                // The drop result is stored on the drag and returned to the framework; an unmoved
                // drag is refused so a plain long press places nothing.
                if (a != null && a.moveu) {
                    boolean ok = soltar(cl, e.getX(), e.getY(), a);
                    a.soltou = ok;
                    return ok;
                }
                return false;

            case DragEvent.ACTION_DRAG_ENDED:
                cl.limparAlvo();
                return true;
        }
        return true;
    }

    /**
     * The grid stays visible after a drag when edit mode was already on, because the flag is ORed
     * with editando.
     */
    void mostrarGradeDuranteArrasto(boolean mostrar) {
        for (CellLayout cl : paginas) {
            cl.editando = mostrar || editando;
            cl.invalidate();
        }
    }

    /**
     * Records the finger's screen x and starts the vigiaBorda loop once; the loop keeps reposting
     * itself until the drag ends.
     */
    void rolarNasBordas(float x) {
        this.dedoX = x;
        if (!vigiando) {
            vigiando = true;
            h.post(vigiaBorda);
        }
    }

    /**
     * The dragged span is the item's own width and height, except for new apps and items coming
     * out of a folder, which take 1 by 1.
     */
    int[] tamanhoDoArrasto(Arrasto a) {
        return a.item != null && !a.item.naPasta() ? new int[]{a.item.w, a.item.h}
                : new int[]{1, 1};
    }

    /**
     * Over an app or folder that the drag can group with, the whole cell span under the finger is
     * shown as a valid target; otherwise the top-left cell for the span is computed and checked
     * against the model, ignoring the dragged item's own cells.
     */
    void mostrarAlvo(CellLayout cl, float x, float y, Arrasto a) {
        int[] tam = tamanhoDoArrasto(a);
        // The dock only ever takes 1 by 1 items, whatever the item's span on the home page.
        if (cl == dock) tam = new int[]{1, 1};
        if (tam[0] == 1 && tam[1] == 1) {
            int[] celula = cl.celula(x, y);
            View v = cl.filhoEm(celula[0], celula[1]);
            HomeModel.Item sob = v instanceof ItemView ? ((ItemView) v).item : null;
            if (sob != null && sob != a.item && podeAgrupar(a, sob)) {
                CellLayout.LP lp = (CellLayout.LP) v.getLayoutParams();
                cl.mostrarAlvo(lp.x, lp.y, lp.w, lp.h, true);
                return;
            }
        }
        int[] lugar = cl.celulaPara(x, y, tam[0], tam[1]);
        boolean cabe = (cl != dock || cabeNoDock(a)) && model.cabe(cl.onde, cl.pagina, lugar[0], lugar[1],
                tam[0], tam[1], cl.cols, cl.rows, a.item);
        cl.mostrarAlvo(lugar[0], lugar[1], tam[0], tam[1], cabe);
    }

    /**
     * Widgets are the only items kept out of the dock; new app drags, apps, shortcuts and folders
     * are allowed.
     */
    boolean cabeNoDock(Arrasto a) {
        return a.item == null || "app".equals(a.item.tipo) || "atalho".equals(a.item.tipo)
                || "pasta".equals(a.item.tipo);
    }

    /**
     * Only apps can be grouped, and only onto an app or a folder; shortcuts and folders dropped on
     * an app take a normal cell instead.
     */
    boolean podeAgrupar(Arrasto a, HomeModel.Item sob) {
        return (a.app != null || (a.item != null && "app".equals(a.item.tipo)))
                && ("pasta".equals(sob.tipo) || "app".equals(sob.tipo));
    }

    /**
     * Stops edge scrolling, then either groups the app into a folder under the finger or places
     * the item at the computed cell. Returns false when the spot does not fit, so the drop fails
     * and the item keeps its old place.
     */
    boolean soltar(CellLayout cl, float x, float y, Arrasto a) {
        h.removeCallbacks(rolarPagina);
        bordaDirecao = 0;
        int[] tam = cl == dock ? new int[]{1, 1} : tamanhoDoArrasto(a);
        if (cl == dock && !cabeNoDock(a)) return false;
        if (tam[0] == 1 && tam[1] == 1) {
            int[] celula = cl.celula(x, y);
            View v = cl.filhoEm(celula[0], celula[1]);
            HomeModel.Item sob = v instanceof ItemView ? ((ItemView) v).item : null;
            if (sob != null && sob != a.item && podeAgrupar(a, sob)) {
                HomeModel.Item novo = itemDoArrasto(a);
                if ("pasta".equals(sob.tipo)) colocarNaPasta(sob, novo);
                else criarPasta(sob, novo);
                depoisDeSoltar(a);
                return true;
            }
        }
        int[] lugar = cl.celulaPara(x, y, tam[0], tam[1]);
        if (!model.cabe(cl.onde, cl.pagina, lugar[0], lugar[1], tam[0], tam[1], cl.cols, cl.rows,
                a.item)) {
            return false;
        }
        // A folder moved into the dock becomes small-style, matching the 1 by 1 span forced above.
        if (cl == dock && a.item != null && "pasta".equals(a.item.tipo)) {
            a.item.estilo = "pequena";
        }
        HomeModel.Item item = itemDoArrasto(a);
        item.onde = cl.onde;
        item.pagina = cl.pagina;
        item.x = lugar[0];
        item.y = lugar[1];
        item.w = tam[0];
        item.h = tam[1];
        // New items are added to the model here; existing items were only moved by the assignments
        // above.
        if (!model.itens.contains(item)) model.item(item);
        depoisDeSoltar(a);
        return true;
    }

    /**
     * A null item means a new app: a fresh app item with its key is returned and the caller fills
     * in position and size. An item leaving a folder is moved to "home", and its old folder is
     * tidied, saved and redrawn in a posted step after this drop.
     */
    HomeModel.Item itemDoArrasto(Arrasto a) {
        if (a.item == null) {
            HomeModel.Item novo = model.novo("app");
            novo.chave = a.app.chave();
            return novo;
        }
        if (a.item.naPasta()) {
            final HomeModel.Item pasta = model.porId(a.item.pastaId());
            a.item.onde = "home";
            if (pasta != null) {
                h.post(new Runnable() {
                    @Override public void run() {
                        model.arrumarPasta(pasta);
                        model.salvar();
                        montarPaginas();
                        montarDock();
                    }
                });
            }
        }
        return a.item;
    }

    /**
     * Saves at once but posts the rebuild, so it runs after the drop callback returns instead of
     * replacing the grid that is still handling it.
     */
    void depoisDeSoltar(Arrasto a) {
        model.salvar();
        h.post(new Runnable() {
            @Override public void run() {
                montarPaginas();
                montarDock();
            }
        });
    }

    /**
     * The new folder takes the target's place and page. Its label is the shared category name when
     * both apps are in the same category, otherwise the default folder label. The target becomes
     * its first child (ordem 0) and the dropped app its second (ordem 1).
     */
    void criarPasta(HomeModel.Item alvo, HomeModel.Item novo) {
        HomeModel.Item pasta = model.novo("pasta");
        pasta.onde = alvo.onde;
        pasta.pagina = alvo.pagina;
        pasta.x = alvo.x;
        pasta.y = alvo.y;
        AppStore.App appAlvo = store.achar(alvo.chave);
        AppStore.App appNovo = novo.chave != null ? store.achar(novo.chave) : null;
        pasta.rotulo = appAlvo != null && appNovo != null && appAlvo.categoria.equals(appNovo.categoria)
                ? AppStore.nomeCategoria(appAlvo.categoria) : T.t("Pasta");
        // A large folder is tried only when the folder style preference is "grande" and the target
        // is on a home page; dock folders stay small.
        boolean grande = "grande".equals(Prefs.s("pasta_estilo")) && "home".equals(alvo.onde);
        int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
        if (grande) {
            boolean coube = false;
            // Tenta 2x2 começando na célula do alvo ou nas vizinhas à esquerda/acima
            for (int[] c : new int[][]{{alvo.x, alvo.y}, {alvo.x - 1, alvo.y}, {alvo.x, alvo.y - 1},
                    {alvo.x - 1, alvo.y - 1}}) {
                // Candidate top-left cells are checked with the target and dropped app ignored,
                // since both move into the folder; if none fits, the folder falls back to small
                // style.
                if (cabeIgnorando(alvo.pagina, c[0], c[1], 2, 2, cols, rows, alvo, novo)) {
                    pasta.x = c[0]; pasta.y = c[1]; pasta.w = 2; pasta.h = 2;
                    coube = true;
                    break;
                }
            }
            pasta.estilo = coube ? "grande" : "pequena";
        } else {
            pasta.estilo = "pequena";
        }
        model.item(pasta);
        alvo.onde = "pasta:" + pasta.id;
        alvo.ordem = 0;
        novo.onde = "pasta:" + pasta.id;
        novo.ordem = 1;
        if (!model.itens.contains(novo)) model.item(novo);
        Ui.leve(raiz);
    }

    /**
     * Checks grid bounds, then overlap with every home item on the page except the two ignored
     * ones. A 2 by 2 at (2, 1) meets an item at (3, 2) of 1 by 1 because 3 < 4, 4 > 2, 2 < 3 and 3
     * > 1.
     */
    private boolean cabeIgnorando(int pagina, int x, int y, int w, int h, int cols, int rows,
                                  HomeModel.Item ignorar1, HomeModel.Item ignorar2) {
        if (x < 0 || y < 0 || x + w > cols || y + h > rows) return false;
        for (HomeModel.Item it : model.itens) {
            if (it != ignorar1 && it != ignorar2 && "home".equals(it.onde) && it.pagina == pagina
                    && it.x < x + w && it.x + it.w > x && it.y < y + h && it.y + it.h > y) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the item at the end of the folder's order using the folder's current child count; new
     * items are added to the model, existing ones only change onde.
     */
    void colocarNaPasta(HomeModel.Item pasta, HomeModel.Item novo) {
        novo.onde = "pasta:" + pasta.id;
        novo.ordem = model.naPasta(pasta.id).size();
        if (!model.itens.contains(novo)) model.item(novo);
        Ui.leve(raiz);
    }

    /**
     * Runs once per drag from the root's ACTION_DRAG_ENDED. Edge watching stops first, even when
     * no drag is recorded. Then the source view, grid, drop bar and targets are restored, and the
     * long-press menu is posted only for a drag that never moved.
     */
    void terminarArrasto(Arrasto a, boolean resultado) {
        h.removeCallbacks(rolarPagina);
        h.removeCallbacks(vigiaBorda);
        vigiando = false;
        dedoX = -1f;
        bordaDirecao = 0;
        if (a == null) return;
        if (a.origem != null) a.origem.setAlpha(1f);
        mostrarGradeDuranteArrasto(false);
        barraSoltar.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
            @Override public void run() { barraSoltar.setVisibility(View.GONE); }
        }).start();
        for (CellLayout cl : paginas) cl.limparAlvo();
        dock.limparAlvo();
        if (!a.moveu && a.menu != null) h.post(a.menu);
        if (a.aoTerminar != null) h.post(a.aoTerminar);
        arrasto = null;
        // paginaDoArrasto is read and reset before the cleanup so each drag removes at most the
        // one page it added.
        boolean criouPagina = paginaDoArrasto;
        paginaDoArrasto = false;
        // Remove a página extra criada durante o arrasto se ficou vazia
        if (criouPagina && model.paginas > 1) {
            int ultima = model.paginas - 1;
            // The added page is removed only when it is still the last page, empty and not the
            // start page; the rebuild is posted for the same reason as in depoisDeSoltar.
            if (model.naPagina(ultima).isEmpty() && ultima != model.paginaInicial) {
                model.paginas--;
                model.salvar();
                h.post(new Runnable() {
                    @Override public void run() { montarPaginas(); }
                });
            }
        }
    }

    // Rola a página quando o dedo fica parado perto da borda durante um arrasto
    private final Runnable vigiaBorda = new Runnable() {
        // Edge zones are the outer 10% of the root's width on each side; on a 1080 px screen, x
        // below 108 or above 972. The finger must stay in one zone 550 ms to flip a page, and
        // naBordaDesde is then set 250 ms ahead, so later flips come every 800 ms. It reposts
        // itself every 100 ms.
        @Override public void run() {
            Arrasto a = arrasto;
            if (a == null) {
                vigiando = false;
                bordaDirecao = 0;
                return;
            }
            int w = raiz.getWidth();
            int quer = 0;
            if (a.moveu && dedoX >= 0) {
                if (dedoX < w * 0.10f) quer = -1;
                else if (dedoX > w * 0.90f) quer = 1;
            }
            long agora = System.currentTimeMillis();
            if (quer == 0) {
                bordaDirecao = 0;
            } else {
                if (quer != bordaDirecao) { bordaDirecao = quer; naBordaDesde = agora; }
                if (agora - naBordaDesde > 550) {
                    rolarPagina.run();
                    Ui.leve(raiz);
                    naBordaDesde = agora + 250;
                }
            }
            h.postDelayed(this, 100);
        }
    };
    /**
     * Edge direction now being timed: -1 left, 1 right, 0 none.
     */
    private int bordaDirecao;
    /**
     * Time the finger entered the current edge zone, in epoch milliseconds, pushed forward after
     * each flip.
     */
    private long naBordaDesde;
    /**
     * True while the vigiaBorda loop is scheduled, so rolarNasBordas does not start a second loop.
     */
    private boolean vigiando;
    /**
     * Finger's screen x over a page grid, or -1 when over the dock, outside any grid or not
     * dragging.
     */
    private float dedoX = -1f;

    /**
     * Moves one page in bordaDirecao but never onto the news page. Past the last page to the right
     * it adds one new page per drag, and only when the current last page is not empty.
     */
    private final Runnable rolarPagina = new Runnable() {
        @Override public void run() {
            int destino = workspace.atual + bordaDirecao;
            if (destino >= deslocamento && destino < workspace.paginas()) {
                workspace.irPara(destino, true);
            } else if (destino >= workspace.paginas() && bordaDirecao > 0
                    && !paginaDoArrasto) {
                if (!model.naPagina(model.paginas - 1).isEmpty()) {
                    model.paginas++;
                    paginaDoArrasto = true;
                    montarPaginas();
                    workspace.irPara(model.paginas - 1 + deslocamento, true);
                }
            }
        }
    };
    private boolean paginaDoArrasto;

    /**
     * Decides whether a screen point counts as empty for double tap, long press and stopping the
     * shake. The news page never counts, and neither do the dock or the search bar. Outside the
     * grid counts as empty, and inside it only a cell with no child does.
     */
    boolean vazioEm(float xTela, float yTela) {
        if (workspace.atual < deslocamento) return false;
        int p = workspace.atual - deslocamento;
        if (p < 0 || p >= paginas.size()) return true;
        if (pontoEmView(dockCaixa, xTela, yTela)) return false;
        if (barraBusca != null && pontoEmView(barraBusca, xTela, yTela)) return false;
        CellLayout cl = paginas.get(p);
        int[] loc = new int[2];
        cl.getLocationOnScreen(loc);
        if (xTela < loc[0] || yTela < loc[1]
                || xTela > loc[0] + cl.getWidth() || yTela > loc[1] + cl.getHeight()) {
            return true;
        }
        int[] c = cl.celula(xTela - loc[0], yTela - loc[1]);
        return cl.filhoEm(c[0], c[1]) == null;
    }

    /**
     * Edges are inclusive; hidden views and views with zero width never contain a point.
     */
    static boolean pontoEmView(View v, float x, float y) {
        if (v == null || v.getVisibility() != View.VISIBLE || v.getWidth() == 0) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return x >= loc[0] && y >= loc[1] && x <= loc[0] + v.getWidth() && y <= loc[1] + v.getHeight();
    }

    /**
     * True while any item interaction is active; the root's gestures check it so swipes, pinches
     * and double taps stay idle during them.
     */
    boolean mexendoEmItem() {
        return editando || tremendo || arrasto != null || Redimensionar.aberta(this);
    }

    /**
     * The search-bar entry appears only while the bar is hidden.
     */
    void menuDaTela() {
        new Ui.Folha(this, null)
            .item("imagem", T.t("Papel de parede"), new Runnable() {
                @Override public void run() { trocarPapel(); }
            })
            .item("widgets", T.t("Widgets"), new Runnable() {
                @Override public void run() { adicionarWidget(); }
            })
            .item("paginas", T.t("Páginas"), T.t("Adicionar, remover e escolher a principal"),
                    new Runnable() {
                @Override public void run() { editarPaginas(); }
            })
            .itemSe("oculta".equals(Prefs.s("busca_pos")), "lupa",
                    T.t("Barra de busca"), T.t("Volta para a tela inicial"),
                    new Runnable() {
                @Override public void run() {
                    Prefs.put("busca_pos", "baixo");
                    recarregar();
                }
            })
            .item("grade", T.t("Editar a tela"), T.t("Mostra a grade para arrumar tudo"), new Runnable() {
                @Override public void run() { entrarEdicao(); }
            })
            .item("config", T.t("Ajustes do Emerald"), new Runnable() {
                @Override public void run() { startActivity(new Intent(Launcher.this, SettingsActivity.class)); }
            })
            .mostrar();
    }


    /**
     * Five buttons share one click listener keyed by each row's icon name; "check" reaches the
     * default branch and leaves edit mode.
     */
    LinearLayout criarBarraEdicao() {
        LinearLayout b = Ui.linha(this);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));

        String[][] botoes = {
                {"imagem", "Papel de parede"},
                {"widgets", "Widgets"},
                {"paginas", "Páginas"},
                {"config", "Ajustes"},
                {"check", "Pronto"},
        };
        LinearLayout cartao = Ui.linha(this);
        cartao.setBackground(Ui.painel(28));
        cartao.setPadding(Ui.dp(6), Ui.dp(8), Ui.dp(6), Ui.dp(8));
        for (final String[] c : botoes) {
            LinearLayout bt = Ui.coluna(this);
            bt.setGravity(Gravity.CENTER);
            bt.setBackground(Ui.toque(null, 18));
            bt.setPadding(Ui.dp(4), Ui.dp(6), Ui.dp(4), Ui.dp(6));
            ImageView i = Ui.icone(this, c[0], Theme.destaque, 22);
            bt.addView(i);
            TextView t = Ui.texto(this, T.t(c[1]), 11.5f, Theme.texto);
            t.setPadding(0, Ui.dp(6), 0, 0);
            bt.addView(t);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    switch (c[0]) {
                        case "imagem": trocarPapel(); break;
                        case "widgets": adicionarWidget(); break;
                        case "paginas": editarPaginas(); break;
                        case "config": startActivity(new Intent(Launcher.this, SettingsActivity.class)); break;
                        default: sairEdicao();
                    }
                }
            });
            cartao.addView(bt, Ui.lp(0, WRAP_CONTENT, 1));
        }
        b.addView(cartao, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        Ui.respeitarBarras(b, 0, 0);
        return b;
    }

    /**
     * Refused with a notice while the screen is locked. Otherwise the grids show, the workspace
     * scales to 88%, and the dock and search bar fade out but keep their space.
     */
    void entrarEdicao() {
        if (Prefs.b("travar")) {
            Ui.aviso(this, T.t("A tela está travada (Ajustes → Tela inicial)"));
            return;
        }
        editando = true;
        for (CellLayout cl : paginas) { cl.editando = true; cl.invalidate(); }
        workspace.animate().scaleX(0.88f).scaleY(0.88f)
                .setDuration(Anim.MEDIO).setInterpolator(Anim.PADRAO).start();
        barraEdicao.setVisibility(View.VISIBLE);
        barraEdicao.setAlpha(0f);
        barraEdicao.animate().alpha(1f).setDuration(200).start();
        if (dockCaixa != null) dockCaixa.animate().alpha(0f).setDuration(150).start();
        if (barraBusca != null) barraBusca.animate().alpha(0f).setDuration(150).start();
    }

    /**
     * Does nothing while locked. If shaking is already on with live animators it returns early;
     * otherwise every page and dock child rocks around 0 degrees, forever in reverse, at a random
     * 115 to 154 ms period and a 0 to 89 ms delay so items move out of step.
     */
    void tremer() {
        if (Prefs.b("travar")) return;
        boolean jaTremia = tremendo;
        tremendo = true;
        if (jaTremia && !tremores.isEmpty()) return;
        final Random r = new Random();
        List<ViewGroup> tudo = new ArrayList<>(paginas);
        if (dock != null) tudo.add(dock);
        for (ViewGroup g : tudo) {
            for (int i = 0; i < g.getChildCount(); i++) {
                final View v = g.getChildAt(i);
                // Small icons rock 1.6 degrees each way, large folders and other views 0.5
                // degrees.
                float amp = v instanceof ItemView && !((ItemView) v).grande ? 1.6f : 0.5f;
                long dur = 115 + r.nextInt(40), atraso = r.nextInt(90);
                ObjectAnimator a = ObjectAnimator.ofFloat(v,
                        View.ROTATION, -amp, amp);
                a.setDuration(dur);
                a.setRepeatCount(ObjectAnimator.INFINITE);
                a.setRepeatMode(ObjectAnimator.REVERSE);
                a.setStartDelay(atraso);
                a.start();
                tremores.add(a);
            }
        }
    }

    /**
     * Cancelling leaves each view at whatever angle it had reached, so every child is animated
     * back to 0 degrees.
     */
    void pararTremor() {
        tremendo = false;
        for (Animator a : tremores) a.cancel();
        tremores.clear();
        List<ViewGroup> tudo = new ArrayList<>(paginas);
        if (dock != null) tudo.add(dock);
        for (ViewGroup g : tudo) {
            for (int i = 0; i < g.getChildCount(); i++) g.getChildAt(i).animate()
                    .rotation(0).setDuration(120).start();
        }
    }

    /**
     * Icon views carry their item; widget views are found by reverse lookup in the cache; anything
     * else, such as the unavailable-widget placeholder, yields null.
     */
    HomeModel.Item itemDaView(View v) {
        if (v instanceof ItemView) return ((ItemView) v).item;
        for (Map.Entry<Long, View> e : widgetsVivos.entrySet()) {
            if (e.getValue() == v) return model.porId(e.getKey());
        }
        return null;
    }

    /**
     * Mirrors entrarEdicao: grids hidden, workspace back to full scale, edit bar hidden after its
     * fade ends, dock and search faded back in.
     */
    void sairEdicao() {
        editando = false;
        for (CellLayout cl : paginas) { cl.editando = false; cl.invalidate(); }
        workspace.animate().scaleX(1f).scaleY(1f)
                .setDuration(Anim.MEDIO).setInterpolator(Anim.PADRAO).start();
        barraEdicao.animate().alpha(0f).setDuration(150)
                .withEndAction(new Runnable() {
                    @Override public void run() { barraEdicao.setVisibility(View.GONE); }
                }).start();
        if (dockCaixa != null) dockCaixa.animate().alpha(1f).setDuration(200).start();
        if (barraBusca != null) barraBusca.animate().alpha(1f).setDuration(200).start();
    }


    /**
     * Lists every page with its item count and marks the start page; "Adicionar página" appends an
     * empty page, saves, rebuilds and scrolls to it.
     */
    void editarPaginas() {
        Ui.Folha f = new Ui.Folha(this, T.t("Páginas"));
        for (int p = 0; p < model.paginas; p++) {
            final int i = p;
            int qtd = model.naPagina(p).size();
            String rotulo = T.f("Página %d", p + 1) + (p == model.paginaInicial ? "  ·  " + T.t("principal") : "");
            f.item(p == model.paginaInicial ? "estrela" : "paginas",
                    rotulo, qtd == 1 ? T.t("1 item") : T.f("%d itens", qtd),
                    new Runnable() {
                        @Override public void run() { menuPagina(i); }
                    });
        }
        f.item("mais", T.t("Adicionar página"), new Runnable() {
            @Override public void run() {
                model.paginas++;
                model.salvar();
                montarPaginas();
                workspace.irPara(model.paginas - 1 + deslocamento, true);
            }
        });
        f.mostrar();
    }

    /**
     * Moving left or right is offered only when a neighbour exists, and removal only when more
     * than one page remains. Widget ids on the page are released before the page leaves the model.
     */
    void menuPagina(final int p) {
        Ui.Folha f = new Ui.Folha(this, T.f("Página %d", p + 1));
        f.item("estrela", T.t("Tornar principal"), T.t("É para onde o botão início leva"),
                new Runnable() {
                    @Override public void run() {
                        model.paginaInicial = p;
                        model.salvar();
                    }
                });
        if (p > 0) f.item("voltar", T.t("Mover para a esquerda"), new Runnable() {
            @Override public void run() { model.moverPagina(p, p - 1); model.salvar(); montarPaginas(); }
        });
        if (p < model.paginas - 1) f.item("seta", T.t("Mover para a direita"), new Runnable() {
            @Override public void run() { model.moverPagina(p, p + 1); model.salvar(); montarPaginas(); }
        });
        if (model.paginas > 1) {
            f.item("lixeira", T.t("Remover página"), T.t("Os itens dela saem da tela inicial"),
                    new Runnable() {
                        @Override public void run() {
                            Ui.confirmar(Launcher.this, T.t("Remover página?"),
                                    T.t("Os apps continuam instalados; só saem desta página."),
                                    T.t("Remover"), new Runnable() {
                                        @Override public void run() {
                                            for (HomeModel.Item it : model.naPagina(p)) {
                                                if ("widget".equals(it.tipo)) host.deleteAppWidgetId(it.widgetId);
                                            }
                                            model.removerPagina(p);
                                            model.salvar();
                                            montarPaginas();
                                        }
                                    });
                        }
                    });
        }
        f.item("lupa", T.t("Ir para esta página"), new Runnable() {
            @Override public void run() { workspace.irPara(p + deslocamento, true); }
        });
        f.mostrar();
    }


    /**
     * Item menu by type: apps get shortcuts, edit, remove, info and uninstall; shortcuts only
     * remove; folders get rename, resize, open, opacity and ungroup; every other type gets the
     * widget menu. An app that can no longer be found shows no menu.
     */
    void menuItem(final View v, final HomeModel.Item item) {
        Ui.Folha f;
        switch (item.tipo) {
            case "app":
                final AppStore.App app = store.achar(item.chave);
                if (app == null) return;
                f = new Ui.Folha(this, app.rotulo);
                Atalhos.adicionarAoMenu(this, f, app);
                f.item("lapis", T.t("Editar"), T.t("Nome e ícone"), new Runnable() {
                    @Override public void run() { Edicao.editarApp(Launcher.this, app); }
                })
                 .item("lixeira", T.t("Remover da tela"), new Runnable() {
                    @Override public void run() { removerItem(item); }
                })
                 .item("info", T.t("Informações do app"), new Runnable() {
                    @Override public void run() { store.la.startAppDetailsActivity(app.componente(), app.user, null, null); }
                });
                if (!app.sistema && !app.pkg.equals(getPackageName())) {
                    f.item("x", T.t("Desinstalar"), new Runnable() {
                        @Override public void run() { desinstalar(app); }
                    });
                }
                break;

            case "atalho":
                f = new Ui.Folha(this, item.rotulo);
                f.item("lixeira", T.t("Remover da tela"), new Runnable() {
                    @Override public void run() { removerItem(item); }
                });
                break;

            case "pasta":
                f = new Ui.Folha(this, item.rotulo);
                f.item("lapis", T.t("Renomear pasta"), new Runnable() {
                    @Override public void run() {
                        Ui.pedirTexto(Launcher.this, T.t("Nome da pasta"), item.rotulo, false, new Ui.Texto() {
                            @Override public void digitou(String t) {
                                item.rotulo = t.isEmpty() ? T.t("Pasta") : t;
                                model.salvar();
                                montarPaginas();
                                montarDock();
                            }
                        });
                    }
                });
                boolean grande = "grande".equals(item.estilo);
                if ("home".equals(item.onde)) {
                    f.item("redimensionar",
                            grande ? T.t("Deixar pequena (1×1)") : T.t("Deixar grande (2×2)"),
                            grande ? T.t("Ocupa só um espaço") : T.t("Os apps de dentro abrem com um toque"),
                            new Runnable() {
                                @Override public void run() { trocarTamanhoPasta(item); }
                            });
                }
                f.item("gaveta", T.t("Abrir pasta"), new Runnable() {
                    @Override public void run() { abrirPasta(item, v instanceof ItemView ? (ItemView) v : null); }
                });
                f.item("olho", T.t("Opacidade"), item.opac + "%", new Runnable() {
                    @Override public void run() { escolherOpacidade(v, item); }
                });
                f.item("lixeira", T.t("Desfazer pasta"), T.t("Os apps voltam para a tela"),
                        new Runnable() {
                            @Override public void run() { desfazerPasta(item); }
                        });
                break;

            default:
                f = new Ui.Folha(this, T.t("Widget"));
                f.item("redimensionar", T.t("Redimensionar"), new Runnable() {
                    @Override public void run() { Redimensionar.comecar(Launcher.this, v, item); }
                });
                if ("emerald".equals(item.tipo)) {
                    EmeraldWidgets.Opcoes.adicionar(this, f, item);
                }
                // Emerald clock widgets whose key starts with "relogio" get no opacity entry,
                // except "relogio:cartao".
                boolean semFundo = "emerald".equals(item.tipo) && item.emerald != null
                        && item.emerald.startsWith("relogio")
                        && !"relogio:cartao".equals(item.emerald);
                if (!semFundo) {
                    f.item("olho", T.t("Opacidade"), item.opac + "%", new Runnable() {
                        @Override public void run() { escolherOpacidade(v, item); }
                    });
                }
                if ("widget".equals(item.tipo)) {
                    final AppWidgetProviderInfo info = awm.getAppWidgetInfo(item.widgetId);
                    if (info != null && info.configure != null) {
                        f.item("config", T.t("Configurar"), new Runnable() {
                            @Override public void run() {
                                try {
                                    host.startAppWidgetConfigureActivityForResult(Launcher.this, item.widgetId, 0, 112, null);
                                } catch (Exception ignored) {}
                            }
                        });
                    }
                }
                f.item("lixeira", T.t("Remover"), new Runnable() {
                    @Override public void run() { removerItem(item); }
                });
        }
        f.mostrar();
    }

    /**
     * opac is clamped to 0..100 and scaled to 0..1. Cards get that as background alpha, e.g. 50
     * gives 128. System widgets fade as a whole but never below 0.2, since 0 gives 0.2 and 50
     * gives 0.6. Other views mutate their background before changing its alpha, so a shared
     * drawable is not dimmed elsewhere.
     */
    void aplicarOpacidade(View v, HomeModel.Item item) {
        if (v == null) return;
        float alfa = Math.max(0, Math.min(100, item.opac)) / 100f;
        if (v instanceof Cartoes.Cartao) {
            ((Cartoes.Cartao) v).fundoAlfa = Math.round(alfa * 255);
            v.invalidate();
        } else if (v instanceof ItemView) {
            v.invalidate();
        } else if (v instanceof AppWidgetHostView) {
            v.setAlpha(0.2f + alfa * 0.8f);
        } else if (v.getBackground() != null) {
            v.getBackground().mutate().setAlpha(Math.round(alfa * 255));
        }
    }

    void escolherOpacidade(final View v, final HomeModel.Item item) {
        boolean temFundo = !"widget".equals(item.tipo);
        final Ui.Folha f = new Ui.Folha(this, T.t("Opacidade")).semDesfoque();
        final TextView leitura = Ui.texto(this, item.opac + "%", 15, Theme.texto);
        leitura.setTypeface(Theme.fonteForte);
        leitura.setGravity(Gravity.END);

        SeekBar sb = new SeekBar(this);
        // The bar moves in 5% steps over 21 positions; a stored 73 starts at position 14 and
        // becomes 70 on the first change.
        sb.setMax(20);
        sb.setProgress(item.opac / 5);
        sb.setThumbTintList(ColorStateList.valueOf(Theme.destaque));
        sb.setProgressTintList(ColorStateList.valueOf(Theme.destaque));
        sb.setProgressBackgroundTintList(
                ColorStateList.valueOf(Theme.comAlfa(Theme.texto2, 90)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progresso, boolean usuario) {
                item.opac = progresso * 5;
                leitura.setText(item.opac + "%");
                aplicarOpacidade(v, item);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // Changes apply live as the bar moves, but the model is saved only when the finger
            // lifts and when the sheet closes.
            @Override public void onStopTrackingTouch(SeekBar s) { model.salvar(); }
        });

        LinearLayout linha = Ui.linha(this);
        linha.setPadding(Ui.dp(8), Ui.dp(4), Ui.dp(16), Ui.dp(4));
        linha.addView(sb, Ui.lp(0, Ui.dp(44), 1));
        linha.addView(leitura, Ui.lp(Ui.dp(52), WRAP_CONTENT));
        TextView aviso = Ui.texto(this, temFundo
                ? T.t("Muda só o fundo; o conteúdo continua nítido.")
                : T.t("Deixa o widget inteiro mais transparente."), 12.5f, Theme.texto2);
        aviso.setPadding(Ui.dp(16), 0, Ui.dp(16), Ui.dp(8));
        f.lista.addView(aviso);
        f.lista.addView(linha, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        f.item("check", T.t("Pronto"), null);
        f.dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { model.salvar(); }
        });
        f.mostrar();
    }

    /**
     * Growing tries a 2 by 2 at the folder's cell and then shifted left, up and both; failing
     * those, it moves to any free 2 by 2 spot, growing the model's page count if needed. Shrinking
     * keeps the top-left cell.
     */
    void trocarTamanhoPasta(HomeModel.Item item) {
        int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
        if (!"grande".equals(item.estilo)) {
            boolean cabe = false;
            for (int[] d : new int[][]{{0,0},{-1,0},{0,-1},{-1,-1}}) {
                if (model.cabe("home", item.pagina, item.x + d[0], item.y + d[1], 2, 2,
                        cols, rows, item)) {
                    item.x += d[0]; item.y += d[1]; cabe = true; break;
                }
            }
            if (!cabe) {
                int[] lugar = model.espacoLivre(item.pagina, 2, 2, cols, rows);
                item.pagina = lugar[0]; item.x = lugar[1]; item.y = lugar[2];
                if (item.pagina >= model.paginas) model.paginas = item.pagina + 1;
            }
            item.estilo = "grande"; item.w = 2; item.h = 2;
        } else {
            item.estilo = "pequena"; item.w = 1; item.h = 1;
        }
        model.salvar();
        montarPaginas();
    }

    /**
     * Takes the child list before removing the folder, then gives each child its own free cell on
     * the folder's page, or page 0 for a dock folder, growing the model's page count when a spot
     * lies past the last page.
     */
    void desfazerPasta(HomeModel.Item pasta) {
        int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
        List<HomeModel.Item> itens = model.naPasta(pasta.id);
        model.itens.remove(pasta);
        for (HomeModel.Item it : itens) {
            int[] lugar = model.espacoLivre("home".equals(pasta.onde) ? pasta.pagina : 0,
                    1, 1, cols, rows);
            it.onde = "home"; it.pagina = lugar[0]; it.x = lugar[1]; it.y = lugar[2];
            if (it.pagina >= model.paginas) model.paginas = it.pagina + 1;
        }
        model.salvar();
        montarPaginas();
        montarDock();
    }


    void adicionarNaTela(AppStore.App app) {
        int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
        // New items go to a free cell starting from the model page on screen, or page 0 while the
        // news page is shown.
        int[] lugar = model.espacoLivre(Math.max(0, workspace.atual - deslocamento), 1, 1, cols, rows);
        HomeModel.Item item = model.novo("app");
        item.chave = app.chave();
        item.pagina = lugar[0]; item.x = lugar[1]; item.y = lugar[2];
        model.item(item);
        model.salvar();
        montarPaginas();
        Ui.aviso(this, T.f("%s está na tela inicial", app.rotulo));
    }

    void adicionarWidget() {
        Widgets.escolher(this, escolheu());
    }

    /**
     * System widgets go through the bind flow. Emerald widgets are clamped to the grid, placed on
     * a free spot, scrolled to, and animated in from the cached view the rebuild created.
     */
    Widgets.Escolheu escolheu() { return new Widgets.Escolheu() {
            @Override public void sistema(AppWidgetProviderInfo info) {
                comecarWidget(info);
            }
            @Override public void emerald(String tipo, int w, int h) {
                int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
                w = Math.min(w, cols); h = Math.min(h, rows);
                int[] lugar = model.espacoLivre(Math.max(0, workspace.atual - deslocamento), w, h, cols, rows);
                HomeModel.Item item = model.novo("emerald");
                item.emerald = tipo;
                item.pagina = lugar[0]; item.x = lugar[1]; item.y = lugar[2];
                item.w = w; item.h = h;
                model.item(item);
                model.salvar();
                montarPaginas();
                workspace.irPara(item.pagina + deslocamento, true);
                View vivo = widgetsVivos.get(item.id);
                if (vivo != null) Anim.surgir(vivo);
            }
        };
    }

    /**
     * Allocates an id and tries a silent bind; if that is refused, the system bind dialog
     * continues the flow through REQ_BIND, and a failure to start it releases the id.
     */
    void comecarWidget(AppWidgetProviderInfo info) {
        widgetPendente = info;
        widgetIdPendente = host.allocateAppWidgetId();
        boolean ok = false;
        try {
            ok = awm.bindAppWidgetIdIfAllowed(widgetIdPendente, info.getProfile(),
                    info.provider, null);
        } catch (Exception ignored) {}
        if (ok) {
            configurarWidget();
            return;
        }
        Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
        bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIdPendente);
        bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
        bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.getProfile());
        try { startActivityForResult(bind, REQ_BIND); }
        catch (Exception e) { cancelarWidget(); }
    }

    /**
     * Widgets with a configuration screen continue through REQ_CONFIG; without one, or if it
     * cannot start, the widget is placed at once.
     */
    void configurarWidget() {
        if (widgetPendente.configure != null) {
            try {
                host.startAppWidgetConfigureActivityForResult(this, widgetIdPendente, 0, REQ_CONFIG, null);
                return;
            } catch (Exception ignored) {}
        }
        colocarWidget();
    }

    /**
     * Measures cell size on the first page, or estimates it from the root before the first layout:
     * 1080 by 2340 px with 4 by 6 gives 270 by 312. Widgets.celulas turns that into a span for a
     * free spot, and the pending state is cleared once the item is saved.
     */
    void colocarWidget() {
        int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
        CellLayout refCl = paginas.isEmpty() ? null : paginas.get(0);
        float cwRef = refCl != null && refCl.cw > 0 ? refCl.cw
                : raiz.getWidth() / (float) cols;
        float chRef = refCl != null && refCl.ch > 0 ? refCl.ch
                : raiz.getHeight() * 0.8f / rows;
        int[] tamWid = Widgets.celulas(widgetPendente, cwRef, chRef, cols, rows);
        int[] lugar = model.espacoLivre(Math.max(0, workspace.atual - deslocamento),
                tamWid[0], tamWid[1], cols, rows);
        HomeModel.Item item = model.novo("widget");
        item.widgetId = widgetIdPendente;
        item.pagina = lugar[0]; item.x = lugar[1]; item.y = lugar[2];
        item.w = tamWid[0]; item.h = tamWid[1];
        model.item(item);
        model.salvar();
        widgetPendente = null;
        widgetIdPendente = -1;
        montarPaginas();
        workspace.irPara(item.pagina + deslocamento, true);
    }

    /**
     * Releases the allocated id, if any, so an abandoned widget does not keep a binding.
     */
    void cancelarWidget() {
        if (widgetIdPendente >= 0) host.deleteAppWidgetId(widgetIdPendente);
        widgetPendente = null;
        widgetIdPendente = -1;
    }


    /**
     * Routes each result to its flow: bind results continue to configuration, configure results
     * place the widget, pinned binds accept the pin request, image picks reach the pending
     * callback, and voice results open search. Any refusal or missing data cancels the pending
     * widget.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_BIND) {
            if (res == RESULT_OK && widgetPendente != null) configurarWidget();
            else cancelarWidget();

        } else if (req == REQ_CONFIG) {
            if (res == RESULT_OK && widgetPendente != null) colocarWidget();
            else cancelarWidget();

        } else if (req == REQ_BIND_FIXADO) {
            LauncherApps.PinItemRequest pedido = fixadoPendente;
            fixadoPendente = null;
            if (res == RESULT_OK && pedido != null && widgetPendente != null) {
                aceitarFixado(pedido);
            } else {
                cancelarWidget();
            }

        } else if (req == REQ_IMAGEM) {
            Imagem quem = imagemPendente;
            imagemPendente = null;
            if (res == RESULT_OK && data != null && data.getData() != null && quem != null) {
                quem.escolheu(data.getData());
            }

        } else if (req == REQ_VOZ && res == RESULT_OK && data != null) {
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (r != null && !r.isEmpty()) abrirBusca(r.get(0));
        }
    }


    /**
     * Pinned shortcuts are accepted first and then placed 1 by 1 on a free cell. Pinned widgets
     * follow the same bind steps as comecarWidget, keeping the request in fixadoPendente when the
     * bind dialog is needed.
     */
    void receberFixado(LauncherApps.PinItemRequest pedido) {
        if (pedido.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
            ShortcutInfo si = pedido.getShortcutInfo();
            if (si == null || !pedido.accept()) return;
            int cols = Prefs.i("colunas"), rows = Prefs.i("linhas");
            int[] lugar = model.espacoLivre(Math.max(0, workspace.atual - deslocamento), 1, 1, cols, rows);
            HomeModel.Item item = model.novo("atalho");
            item.pkg = si.getPackage();
            item.atalhoId = si.getId();
            item.serial = Atalhos.serial(this, si.getUserHandle());
            item.rotulo = si.getShortLabel() != null ? si.getShortLabel().toString() : "";
            item.pagina = lugar[0]; item.x = lugar[1]; item.y = lugar[2];
            model.item(item);
            model.salvar();
            montarPaginas();
            Ui.aviso(this, T.t("Atalho adicionado na tela inicial"));

        } else if (pedido.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET) {
            final AppWidgetProviderInfo info = pedido.getAppWidgetProviderInfo(this);
            if (info == null) return;
            widgetPendente = info;
            widgetIdPendente = host.allocateAppWidgetId();
            boolean ok = false;
            try {
                ok = awm.bindAppWidgetIdIfAllowed(widgetIdPendente, info.getProfile(), info.provider, null);
            } catch (Exception ignored) {}
            if (ok) {
                aceitarFixado(pedido);
            } else {
                fixadoPendente = pedido;
                Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIdPendente);
                bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
                bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.getProfile());
                try { startActivityForResult(bind, REQ_BIND_FIXADO); }
                catch (Exception e) { fixadoPendente = null; cancelarWidget(); }
            }
        }
    }

    /**
     * The bound widget id goes back to the requester in the accept options. A request that is no
     * longer valid, refused or throws cancels the pending widget instead of placing it.
     */
    private void aceitarFixado(LauncherApps.PinItemRequest pedido) {
        Bundle opts = new Bundle();
        opts.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIdPendente);
        boolean aceito = false;
        try { aceito = pedido.isValid() && pedido.accept(opts); } catch (Exception ignored) {}
        if (aceito) colocarWidget();
        else cancelarWidget();
    }


    static boolean temPermissao(Context c, String perm) {
        return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Root container that watches gestures over the whole screen: double tap, single tap, long
     * press, pinch and vertical swipes, each mapped to a preference-chosen action or a menu.
     */
    class Raiz extends FrameLayout {
        /**
         * The swipe threshold is twice the platform touch slop, so small finger drift is not taken
         * as a vertical swipe.
         */
        final int slop = ViewConfiguration.get(Launcher.this).getScaledTouchSlop() * 2;
        final GestureDetector gd;
        final ScaleGestureDetector sg;
        float x0, y0, rawX, rawY;
        boolean vertical, pinca, doisDedos, disparou, paraNoticias;

        Raiz(Context c) {
            super(c);
            gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                // Runs the double-tap action only on an empty spot and while no item interaction
                // is active; the tap is consumed either way.
                @Override public boolean onDoubleTap(MotionEvent e) {
                    if (!mexendoEmItem() && vazioEm(e.getRawX(), e.getRawY())) {
                        executar(Prefs.s("gesto_duplo"));
                    }
                    return true;
                }
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (tremendo && vazioEm(e.getRawX(), e.getRawY())) pararTremor();
                    return true;
                }
                // Ignored once a vertical swipe or a pinch has begun; the screen menu opens only
                // over an empty spot on a home page.
                @Override public void onLongPress(MotionEvent e) {
                    if (vertical || pinca) return;
                    if (vazioEm(e.getRawX(), e.getRawY()) && workspace.atual >= deslocamento) {
                        Ui.vibrar(Raiz.this);
                        menuDaTela();
                    }
                }
            });
            // total multiplies each step's scale factor from 1; a pinch ending below 0.75, e.g.
            // 0.9 times 0.8 = 0.72, runs the pinch action unless an item interaction is active.
            sg = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                float total = 1f;
                @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                    total = 1f;
                    pinca = true;
                    return true;
                }
                @Override public boolean onScale(ScaleGestureDetector d) {
                    total *= d.getScaleFactor();
                    return true;
                }
                @Override public void onScaleEnd(ScaleGestureDetector d) {
                    if (total < 0.75f && !mexendoEmItem()) {
                        executar(Prefs.s("gesto_pinca"));
                    }
                }
            });
        }

        /**
         * On the news page with no scroll, a touch starting below the workspace sends the whole
         * gesture to the workspace with coordinates shifted into its space, so swipes over the
         * area below the pages still turn pages. Outside edit mode both gesture detectors see
         * every event before the children.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent e) {
            rawX = e.getRawX();
            rawY = e.getRawY();
            int[] janela = new int[2], doTrabalho = new int[2];
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                paraNoticias = false;
                if (deslocamento == 1 && noticias != null && workspace.atual == 0
                        && workspace.getScrollX() == 0 && !editando) {
                    getLocationInWindow(janela);
                    workspace.getLocationInWindow(doTrabalho);
                    paraNoticias = janela[1] + e.getY() > doTrabalho[1] + workspace.getHeight();
                }
            }
            if (paraNoticias) {
                getLocationInWindow(janela);
                workspace.getLocationInWindow(doTrabalho);
                MotionEvent copia = MotionEvent.obtain(e);
                copia.offsetLocation(janela[0] - doTrabalho[0], janela[1] - doTrabalho[1]);
                workspace.dispatchTouchEvent(copia);
                copia.recycle();
                if (e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_CANCEL) paraNoticias = false;
                return true;
            }
            if (!editando) {
                gd.onTouchEvent(e);
                sg.onTouchEvent(e);
            }
            return super.dispatchTouchEvent(e);
        }

        /**
         * Takes over from children on a second finger, so pinches are not eaten, and on a clear
         * vertical swipe: more than the slop and steeper than 1.5 times horizontal, e.g. dy -50
         * with dx 20 at a 32 px slop. Zone rules and being on the news page can block it.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getX(); y0 = e.getY();
                    vertical = pinca = doisDedos = disparou = false;
                    return false;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (e.getPointerCount() == 2) doisDedos = true;
                    return e.getPointerCount() >= 2 && !mexendoEmItem();
                case MotionEvent.ACTION_MOVE: {
                    if (pinca || editando) return pinca;
                    if (mexendoEmItem()) return false;
                    // A one-finger down swipe must start in the allowed zone and an up swipe
                    // always must; two-finger down swipes skip the zone check.
                    float dy = e.getY() - y0, dx = e.getX() - x0;
                    if ((dy > 0f && e.getPointerCount() == 1 && !doisDedos && !baixoValeEm(y0))
                            || (dy < 0f && !cimaValeEm(y0))
                            || !(Math.abs(dy) > slop) || !(Math.abs(dy) > Math.abs(dx) * 1.5f)
                            || workspace.atual < deslocamento) {
                        return false;
                    }
                    vertical = true;
                    return true;
                }
            }
            return false;
        }

        /**
         * The up action fires during the move once the finger is Ui.dp(40) above the start, and
         * disparou stops it firing twice. Release handles an up swipe that has not fired yet, a
         * two-finger down swipe, and a one-finger down swipe in its allowed zone.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getX(); y0 = e.getY();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    if (e.getPointerCount() == 2) doisDedos = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dy = e.getY() - y0;
                    if (!vertical && !pinca && Math.abs(dy) > slop
                            && Math.abs(dy) > Math.abs(e.getX() - x0) * 1.5f) {
                        vertical = true;
                    }
                    if (vertical && !disparou && !pinca
                            && e.getPointerCount() == 1 && dy < -Ui.dp(40) && cimaValeEm(y0)
                            && !mexendoEmItem()) {
                        disparou = true;
                        executar(Prefs.s("gesto_cima"));
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    float dyy = e.getY() - y0;
                    if (vertical && !pinca && !mexendoEmItem()) {
                        if (dyy < 0) {
                            if (!disparou && cimaValeEm(y0) && -dyy > Ui.dp(40)) {
                                executar(Prefs.s("gesto_cima"));
                            }
                        } else if (doisDedos) {
                            // Any two-finger vertical swipe downward runs its own action
                            // regardless of the down-swipe zone.
                            executar(Prefs.s("gesto_dois_baixo"));
                        } else if (baixoValeEm(y0)) {
                            executar(Prefs.s("gesto_baixo"));
                        }
                    }
                    vertical = false;
                    break;
            }
            return true;
        }
    }

    /**
     * With zone "baixo" an up swipe counts only if it started in the lowest third, e.g. y above
     * 1567.8 on a 2340 px root; any other setting allows the whole height.
     */
    boolean cimaValeEm(float y) {
        return !"baixo".equals(Prefs.s("gesto_cima_zona")) || y > raiz.getHeight() * 0.67f;
    }

    /**
     * With zone "alto" a down swipe counts only if it started in the top third of the root; any
     * other setting allows the whole height.
     */
    boolean baixoValeEm(float y) {
        return !"alto".equals(Prefs.s("gesto_baixo_zona")) || y < raiz.getHeight() * 0.33f;
    }

    /**
     * State of one drag: item is null for a new app taken from app, origem is null for drags from
     * outside, x0/y0 hold the screen start point or NaN until the first location event, and menu
     * and aoTerminar are posted when the drag ends.
     */
    static final class Arrasto {
        HomeModel.Item item;
        AppStore.App app;
        View origem;
        /**
         * Set once the finger passes the move threshold or the drag is dropped on a target; while
         * false, drops are refused and the long-press menu runs at the end.
         */
        boolean moveu;
        float x0, y0;
        Runnable menu;
        Runnable aoTerminar;
        boolean soltou;
    }
}
