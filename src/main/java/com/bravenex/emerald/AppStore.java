/*
 * AppStore is a single shared store that builds the launcher's list of launchable activities
 * across every user profile and keeps the user's choices in memory, mirrored to apps.json:
 * renames, custom icons, manual categories, hidden and locked entries, usage scores, created
 * categories and recent searches. The constructor loads saved data, builds the list, then listens
 * to LauncherApps package events, which are batched and rebuild the list. User edits change a map
 * or set and write the file, and most also call mudou, which clears icons, rebuilds and notifies
 * each Ouvinte. System labels are cached separately in nomes.json and invalidated when the APK or
 * the device language changes.
 */
package com.bravenex.emerald;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppStore {

    /**
     * The fifteen built-in category ids; each has its own case in nomeCategoria, and they are
     * exactly the ids adivinharCategoria can return.
     */
    static final String[] CATEGORIAS = {
            "social", "comunicacao", "fotos", "musica",
            "videos", "jogos", "compras", "financas",
            "mapas", "noticias", "produtividade", "educacao",
            "saude", "ferramentas", "sistema",
    };

    /** Nome legível de uma categoria (considera o renomeio feito pelo usuário). */
    static String nomeCategoria(String id) {
        String r;
        // Lookup order: a null id is the all-apps pseudo category, then a user rename stored in
        // Prefs, then a group name from Categorias, then the built-in names, then the raw id.
        if (id == null) return T.t("Todos os apps");
        String custom = Prefs.s("cat_nome_" + id);
        if (!custom.isEmpty()) return custom;      // usuário renomeou
        String g = Categorias.nomeGrupo(id);
        if (g != null) return g;
        switch (id) {
            case "social":        r = T.t("Social"); break;
            case "comunicacao":   r = T.t("Comunicação"); break;
            case "fotos":         r = T.t("Fotos"); break;
            case "musica":        r = T.t("Música"); break;
            case "videos":        r = T.t("Vídeos"); break;
            case "jogos":         r = T.t("Jogos"); break;
            case "compras":       r = T.t("Compras"); break;
            case "financas":      r = T.t("Finanças"); break;
            case "mapas":         r = T.t("Mapas e viagem"); break;
            case "noticias":      r = T.t("Notícias e leitura"); break;
            case "produtividade": r = T.t("Produtividade"); break;
            case "educacao":      r = T.t("Educação"); break;
            case "saude":         r = T.t("Saúde"); break;
            case "ferramentas":   r = T.t("Ferramentas"); break;
            case "sistema":       r = T.t("Sistema"); break;
            default:
                // Ids created by the user carry a "u:" prefix, so "u:Trabalho" with no rename
                // shows as "Trabalho"; any other unknown id is shown unchanged.
                r = id.startsWith("u:") ? id.substring(2) : id;
                break;
        }
        return r;
    }

    /**
     * Called after each rebuild by aplicarPacotesMudados and mudou; both iterate over a copy, so a
     * listener may add or remove itself inside the callback.
     */
    interface Ouvinte { void appsMudaram(); }

    /**
     * Created lazily by get and reused for the life of the process.
     */
    private static AppStore inst;

    final Context ctx;
    final LauncherApps la;
    final UserManager um;
    /**
     * Sorted list of every entry, hidden ones included; recarregar clears and refills it together
     * with porChave, so the two always hold the same entries.
     */
    final List<App> apps = new ArrayList<>();
    /**
     * Index by App.chave(), used by achar for constant-time lookup.
     */
    final Map<String, App> porChave = new HashMap<>();
    final List<Ouvinte> ouvintes = new ArrayList<>();
    /**
     * Package callbacks and the debounce runnable both run on this main-thread handler.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    /** Estado leve do usuário: mantido em memória o tempo todo, gravado em arquivo. */
    final Map<String, String> renomeados = new HashMap<>();
    /**
     * Keyed by chave, so a custom icon applies to one activity in one profile; a null URI in
     * definirIcone removes the entry.
     */
    final Map<String, String> icones = new HashMap<>();
    /**
     * Keyed by package name, not chave, so a manual category applies to every activity of that
     * package in every profile.
     */
    final Map<String, String> categoriasManuais = new HashMap<>();
    /** chave → [pontos, último timestamp] */
    final Map<String, double[]> uso = new HashMap<>();
    /**
     * Hidden entries stay in apps and porChave; only visiveis and the category planning skip them.
     */
    final Set<String> ocultos = new HashSet<>();
    final Set<String> bloqueados = new HashSet<>();
    /**
     * Each entry is added once by definirCategoria and is kept even after no app uses it.
     */
    final List<String> categoriasCriadas = new ArrayList<>();  // ids "u:Nome"
    /**
     * Newest first and capped at eight by lembrarBusca.
     */
    final List<String> buscasRecentes = new ArrayList<>();

    static AppStore get(Context c) {
        // Keeps the application context so the shared instance does not hold on to the Activity
        // that first asked for it.
        if (inst == null) inst = new AppStore(c.getApplicationContext());
        return inst;
    }

    private AppStore(Context c) {
        ctx = c;
        la = (LauncherApps) c.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        um = (UserManager) c.getSystemService(Context.USER_SERVICE);
        // Must run before recarregar, which reads renomeados, categoriasManuais and ocultos while
        // building each entry.
        carregarDados();
        recarregar();
        // The UserHandle passed to each event is ignored; changes are tracked by package name
        // only, and recarregar re-reads every profile anyway.
        la.registerCallback(new LauncherApps.Callback() {
            public void onPackageRemoved(String pkg, UserHandle u) { mudouPacote(pkg); }
            public void onPackageAdded(String pkg, UserHandle u) { mudouPacote(pkg); }
            public void onPackageChanged(String pkg, UserHandle u) { mudouPacote(pkg); }
            public void onPackagesAvailable(String[] pkgs, UserHandle u, boolean r) {
                for (String p : pkgs) mudouPacote(p);
            }
            public void onPackagesUnavailable(String[] pkgs, UserHandle u, boolean r) {
                for (String p : pkgs) mudouPacote(p);
            }
        }, main);
    }

    /** Grava o estado do usuário em disco e avisa a interface sobre a mudança. */
    void salvarERecarregar() {
        // Writes first so the file matches memory before listeners react to the rebuild.
        salvarDados();
        mudou();
    }

    // ---- estado vivo ----

    private final Set<String> pacotesMudados = new HashSet<>();

    /**
     * Um pacote mudou. Junta os avisos de meio segundo e depois aplica só
     * nos pacotes que de fato mudaram.
     */
    private void mudouPacote(String pkg) {
        // Debounce: each event cancels the pending run and schedules a new one 500 ms later, so
        // events at 0, 200 and 400 ms produce one apply at about 900 ms with all three packages
        // collected.
        if (pkg != null) pacotesMudados.add(pkg);
        main.removeCallbacks(aplicarMudados);
        main.postDelayed(aplicarMudados, 500);
    }

    private final Runnable aplicarMudados = new Runnable() {
        public void run() { aplicarPacotesMudados(); }
    };

    private void aplicarPacotesMudados() {
        // Icons are dropped before recarregar so the rebuilt list and the listeners see fresh
        // icons for changed packages.
        IconProvider ip = IconProvider.get(ctx);
        // O pacote de ícones mudou? aí limpa tudo, de uma vez.
        if (pacotesMudados.contains(Prefs.s("pacote_icones"))) ip.limpar();
        else for (String pkg : pacotesMudados) ip.esquecer(pkg);
        // Cleared before the rebuild so events arriving during listener callbacks start a new
        // batch.
        pacotesMudados.clear();
        recarregar();
        for (Ouvinte o : new ArrayList<>(ouvintes)) o.appsMudaram();
    }

    /** O usuário mudou algo: limpa os ícones, recarrega e avisa os ouvintes. */
    private void mudou() {
        // A user edit may be a custom icon for any entry, so the whole icon cache is dropped
        // rather than one package.
        IconProvider.get(ctx).limpar();
        recarregar();
        for (Ouvinte o : new ArrayList<>(ouvintes)) o.appsMudaram();
    }

    /**
     * Rebuilds apps and porChave from LauncherApps for each profile, applying renames and manual
     * categories, appends the settings entry, plans category groups and sorts by label.
     */
    void recarregar() {
        apps.clear();
        porChave.clear();
        List<UserHandle> usuarios = um.getUserProfiles();
        for (UserHandle u : usuarios) {
            // O perfil principal fica com serial 0.
            boolean eu = u.equals(android.os.Process.myUserHandle());
            // Giving the main profile serial 0 keeps its keys free of the "#serial" suffix, which
            // perfilPausado and acharPacote rely on.
            long serial = eu ? 0 : um.getSerialNumberForUser(u);
            for (LauncherActivityInfo l : la.getActivityList(null, u)) {
                App a = new App();
                a.info = l;
                a.pkg = l.getComponentName().getPackageName();
                a.cls = l.getComponentName().getClassName();
                // Leaves out this launcher's own home activity so it does not list itself.
                if (a.pkg.equals(ctx.getPackageName()) && a.cls.endsWith(".Launcher")) continue;
                a.user = u;
                a.serial = serial;
                ApplicationInfo info = l.getApplicationInfo();
                // O rótulo do sistema (não o renomeado) é o que fica em cache.
                a.rotuloOriginal = rotulo(l, a.chave(), info);
                String renomeado = renomeados.get(a.chave());
                a.rotulo = renomeado != null ? renomeado : a.rotuloOriginal;
                a.instalado = l.getFirstInstallTime();
                // Counts as a system app only when preinstalled and never updated; an updated
                // system app has FLAG_UPDATED_SYSTEM_APP and gives false.
                a.sistema = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
                String manual = categoriasManuais.get(a.pkg);
                // A manual choice for the package wins; otherwise the category is guessed from the
                // package and original label, so renaming never changes the guess.
                a.base = manual != null ? manual : adivinharCategoria(a.pkg, a.rotuloOriginal, info);
                apps.add(a);
                porChave.put(a.chave(), a);
            }
        }
        // Writes nomes.json only when rotulo read at least one label fresh during this rebuild.
        if (rotulosMudaram) salvarRotulos();
        // A synthetic entry for the settings screen, not from LauncherApps: serial 0, info null,
        // instalado 0, and always in the tools category, though it can still be renamed or hidden.
        App self = new App();
        self.pkg = ctx.getPackageName();
        self.cls = SettingsActivity.class.getName();
        self.user = android.os.Process.myUserHandle();
        self.rotuloOriginal = T.t("Ajustes do Emerald");
        String renomeado = renomeados.get(self.chave());
        self.rotulo = renomeado != null ? renomeado : self.rotuloOriginal;
        self.base = "ferramentas";
        apps.add(self);
        porChave.put(self.chave(), self);
        // O agrupamento de categorias é planejado só com os apps visíveis.
        List<App> visiveis = new ArrayList<>();
        // Hidden apps take no part in planning groups, yet every entry, hidden ones too, still
        // gets a categoria below.
        for (App a : apps) if (!ocultos.contains(a.chave())) visiveis.add(a);
        Categorias.planejar(visiveis);
        for (App a : apps) a.categoria = Categorias.agrupar(a.base);
        ordenar(apps, "az");
    }

    /**
     * Sorts in place; "uso" and "instalacao" are recognised, and any other value, including "az"
     * or null, sorts alphabetically by displayed label.
     */
    void ordenar(List<App> lista, final String criterio) {
        final Collator col = Collator.getInstance(Locale.getDefault());
        // PRIMARY strength ignores case and accents, so "Árvore" and "arvore" compare equal.
        col.setStrength(Collator.PRIMARY);
        if ("uso".equals(criterio)) {
            Collections.sort(lista, new Comparator<App>() {
                public int compare(App a, App b) {
                    // Arguments are swapped to get highest decayed score first; equal scores fall
                    // back to label order.
                    int r = Double.compare(pontos(b), pontos(a));
                    return r != 0 ? r : col.compare(a.rotulo, b.rotulo);
                }
            });
        } else if ("instalacao".equals(criterio)) {
            Collections.sort(lista, new Comparator<App>() {
                public int compare(App a, App b) {
                    // Newest install first; the settings entry has instalado 0, so it always sorts
                    // last here.
                    return Long.compare(b.instalado, a.instalado);
                }
            });
        } else {
            Collections.sort(lista, new Comparator<App>() {
                public int compare(App a, App b) { return col.compare(a.rotulo, b.rotulo); }
            });
        }
    }

    App achar(String chave) { return porChave.get(chave); }

    /** O perfil da chave (serial após '#') está silenciado, bloqueado ou parado? */
    boolean perfilPausado(String chave) {
        // Key format is pkg/cls or pkg/cls#serial; no '#' means the main profile.
        int s = chave == null ? -1 : chave.lastIndexOf('#');
        if (s < 0) return false;   // app principal: está sempre disponível
        try {
            // For "a/a.Main#10" the text after the last '#' parses to serial 10; a serial with no
            // matching user counts as available.
            UserHandle u = um.getUserForSerialNumber(Long.parseLong(chave.substring(s + 1)));
            if (u == null) return false;
            return um.isQuietModeEnabled(u)
                    || !um.isUserUnlocked(u)
                    || !um.isUserRunning(u);
        } catch (Exception e) { return true; }
    }

    /** Encontra o app do pacote no perfil principal. */
    App acharPacote(String pkg) {
        // Only main-profile entries match, and the first in the current order wins when a package
        // has several activities.
        for (App a : apps) if (a.pkg.equals(pkg) && a.serial == 0) return a;
        return null;
    }

    /**
     * Keeps the order of apps, so the result is alphabetical unless re-sorted.
     */
    List<App> visiveis() {
        List<App> out = new ArrayList<>();
        for (App a : apps) if (!ocultos.contains(a.chave())) out.add(a);
        return out;
    }

    /** Os apps com mais pontos de uso; os pontos caem pela metade a cada 14 dias. */
    List<App> maisUsados(int limite) {
        List<App> lista = new ArrayList<>();
        for (App a : visiveis()) if (pontos(a) > 0) lista.add(a);
        ordenar(lista, "uso");
        // subList returns a view backed by lista, which is local, so callers get at most limite
        // entries.
        return lista.size() > limite ? lista.subList(0, limite) : lista;
    }

    /**
     * Exponential decay: with 4 points last stamped 14 days ago the result is 4 × 0.5 = 2, and 28
     * days ago it is 1; an app never used scores 0.
     */
    double pontos(App a) {
        double[] u = uso.get(a.chave());
        if (u == null) return 0;
        double dias = (System.currentTimeMillis() - u[1]) / 86400000.0;
        return u[0] * Math.pow(0.5, dias / 14.0);
    }

    void registrarUso(App a) {
        double p = pontos(a);
        // Folds the decay into the stored value before adding one and resetting the time: 2
        // decayed points become 3 stamped now.
        uso.put(a.chave(), new double[]{p + 1, System.currentTimeMillis()});
        // Saves without calling mudou, so the list and listeners are not refreshed by a launch.
        salvarDados();
    }

    /** Categorias que realmente têm app visível, na ordem certa. */
    List<String> categoriasUsadas() {
        Set<String> tem = new HashSet<>();
        for (App a : visiveis()) tem.add(a.categoria);
        List<String> out = new ArrayList<>();
        // Groups from Categorias.ordem come first, then user-created ids that have a visible app,
        // and Categorias.ordenar sets the final order.
        for (String c : Categorias.ordem()) if (tem.contains(c)) out.add(c);
        for (String c : categoriasCriadas) if (tem.contains(c) && !out.contains(c)) out.add(c);
        return Categorias.ordenar(out);
    }

    // ---- metadados do usuário ----

    void renomear(App a, String novo) {
        // An empty name, or one equal to the system label, removes the rename instead of storing a
        // copy.
        if (novo == null || novo.isEmpty() || novo.equals(a.rotuloOriginal)) renomeados.remove(a.chave());
        else renomeados.put(a.chave(), novo);
        salvarDados();
        mudou();
    }

    void definirCategoria(App a, String cat) {
        // Null removes the manual choice, so the next rebuild goes back to the guessed category.
        if (cat == null) categoriasManuais.remove(a.pkg);
        else categoriasManuais.put(a.pkg, cat);
        if (cat != null && cat.startsWith("u:") && !categoriasCriadas.contains(cat))
            categoriasCriadas.add(cat);
        salvarDados();
        mudou();
    }

    void definirIcone(String chave, String uri) {
        if (uri == null) icones.remove(chave);
        else icones.put(chave, uri);
        salvarDados();
        mudou();
    }

    void ocultar(App a, boolean v) {
        if (v) ocultos.add(a.chave());
        else ocultos.remove(a.chave());
        salvarDados();
        mudou();
    }

    void bloquear(App a, boolean v) {
        // Unlike the other setters this saves without mudou, so the list is not rebuilt and
        // listeners are not told.
        if (v) bloqueados.add(a.chave());
        else bloqueados.remove(a.chave());
        salvarDados();
    }

    /** O PIN é guardado como hash, nunca em texto puro. */
    static String hash(String s) {
        try {
            // Prefixes "emerald:" to the input, hashes the UTF-8 bytes with SHA-256 and writes
            // each byte as two lowercase hex digits, giving 64 characters.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(("emerald:" + s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { return s; }
    }

    static boolean temPin() { return !Prefs.s("pin").isEmpty(); }

    static boolean pinCerto(String tentativa) {
        // Compares hashes, so the stored "pin" preference must have been written through hash as
        // well.
        return hash(tentativa).equals(Prefs.s("pin"));
    }

    void lembrarBusca(String termo) {
        termo = termo.trim();
        // Ignores blanks and single characters after trimming.
        if (termo.length() < 2) return;
        // Removing first moves a repeated term to the front instead of listing it twice; the loop
        // then keeps eight, so a ninth term drops the oldest.
        buscasRecentes.remove(termo);
        buscasRecentes.add(0, termo);
        while (buscasRecentes.size() > 8) buscasRecentes.remove(buscasRecentes.size() - 1);
        salvarDados();
    }

    /**
     * Adivinha a categoria por palavras no pacote e no rótulo; sem acerto,
     * usa a categoria que o próprio app declara. O usuário pode corrigir
     * qualquer palpite.
     */
    static String adivinharCategoria(String pkg, String rotulo, ApplicationInfo info) {
        // The lowercased package and normalized label are joined by a space, and the groups are
        // tried in order with plain substring matching, so the first group with any hit wins; a
        // label "Minha Música" becomes "minha musica" and reaches the music group.
        String p = pkg.toLowerCase(Locale.ROOT) + " " + normalizar(rotulo);
        if (tem(p, "whatsapp", "telegram", "signal", "messag", "mms", "sms", "discord", "skype",
                "teams", "zoom", "meet", "duo", "viber", "line.android", "wechat", "dialer", "contacts",
                "contato", "telefone", "phone", "gmail", "email", "outlook", "mail"))
            return "comunicacao";
        if (tem(p, "instagram", "facebook", "twitter", "x.android", "tiktok", "musically", "snapchat",
                "reddit", "pinterest", "linkedin", "threads", "bluesky", "kwai", "tumblr", "mastodon"))
            return "social";
        if (tem(p, "bank", "banco", "nubank", "itau", "bradesco", "santander", "caixa", "bb.android",
                "inter", "picpay", "mercadopago", "c6bank", "pagbank", "wallet", "carteira", "paypal",
                "binance", "invest", "nuinvest", "rico", "xp.", "neon", "will", "pix"))
            return "financas";
        if (tem(p, "spotify", "deezer", "music", "musica", "soundcloud", "audiomack", "podcast",
                "radio", "shazam", "tidal", "palco"))
            return "musica";
        if (tem(p, "youtube", "netflix", "primevideo", "amazon.avod", "disney", "hbo", "max.", "globoplay",
                "twitch", "video", "player", "vlc", "mx.", "crunchyroll", "pluto", "paramount", "tv"))
            return "videos";
        if (tem(p, "camera", "camara", "gallery", "galeria", "photo", "foto", "lightroom", "snapseed",
                "picsart", "capcut", "inshot", "canva", "editor"))
            return "fotos";
        if (tem(p, "maps", "mapa", "waze", "uber", "99app", "taxi", "airbnb", "booking", "decolar",
                "latam", "gol", "azul", "moovit", "transit"))
            return "mapas";
        if (tem(p, "shop", "store", "loja", "mercadolivre", "mercadolibre", "amazon.mshop", "shopee",
                "aliexpress", "magalu", "americanas", "shein", "temu", "ifood", "rappi", "olx", "casasbahia"))
            return "compras";
        if (tem(p, "news", "noticia", "g1", "globo", "uol", "kindle", "book", "livro", "reader",
                "wattpad", "medium", "feedly", "flipboard"))
            return "noticias";
        if (tem(p, "docs", "sheets", "slides", "office", "word", "excel", "powerpoint", "drive",
                "dropbox", "onedrive", "notion", "keep", "notes", "nota", "calendar", "calendario",
                "agenda", "todo", "tasks", "trello", "evernote", "pdf", "scanner", "chatgpt", "claude",
                "gemini", "copilot"))
            return "produtividade";
        if (tem(p, "duolingo", "classroom", "khan", "udemy", "coursera", "escola", "school", "edu",
                "brainly", "photomath", "dicionario", "translate", "tradutor"))
            return "educacao";
        if (tem(p, "health", "saude", "fit", "strava", "samsung.shealth", "sleep", "sono", "meditat",
                "calm", "headspace", "workout", "treino", "conectesus", "sus"))
            return "saude";
        if (tem(p, "settings", "config", "launcher", "systemui", "security", "seguranca", "cleaner",
                "filemanager", "files", "arquivos", "downloads", "updater", "backup", "theme", "tema"))
            return "sistema";
        if (tem(p, "calculator", "calculadora", "clock", "relogio", "alarm", "flashlight", "lanterna",
                "compass", "bussola", "weather", "clima", "tempo", "recorder", "gravador", "vpn",
                "termux", "remote", "controle", "qr", "keyboard", "teclado"))
            return "ferramentas";
        if (tem(p, "game", "jogo", "play.games", "roblox", "minecraft", "freefire", "dts.freefire",
                "pubg", "supercell", "clash", "candy", "subway", "gamehub", "retroarch", "emulat",
                "chess", "xadrez"))
            return "jogos";
        // Keyword misses fall back to the game flag, then the declared category, then the system
        // flag.
        if ((info.flags & ApplicationInfo.FLAG_IS_GAME) != 0) return "jogos";
        // Other category values fall through to the system-flag check.
        switch (info.category) {
            case ApplicationInfo.CATEGORY_GAME: return "jogos";
            case ApplicationInfo.CATEGORY_AUDIO: return "musica";
            case ApplicationInfo.CATEGORY_VIDEO: return "videos";
            case ApplicationInfo.CATEGORY_IMAGE: return "fotos";
            case ApplicationInfo.CATEGORY_SOCIAL: return "social";
            case ApplicationInfo.CATEGORY_NEWS: return "noticias";
            case ApplicationInfo.CATEGORY_MAPS: return "mapas";
            case ApplicationInfo.CATEGORY_PRODUCTIVITY: return "produtividade";
            default: break;
        }
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                ? "sistema" : "ferramentas";
    }

    private static boolean tem(String p, String... termos) {
        // Substring search over the terms in order, stopping at the first hit.
        for (String t : termos) if (p.contains(t)) return true;
        return false;
    }

    /** Minúsculas e sem acento: "Notícias" bate com "noticias" na busca e nas palavras. */
    static String normalizar(String s) {
        if (s == null) return "";
        // NFD splits each accented letter into base letter plus combining mark, and removing \p{M}
        // drops the marks, so "Notícias" becomes "noticias"; null gives an empty string.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // ---- persistência ----

    private File arquivo() { return new File(ctx.getFilesDir(), "apps.json"); }

    /** Tudo que o usuário escolheu, como JSON; importar restaura exatamente isso. */
    JSONObject exportar() {
        // Usage is written raw as [points, timestamp] pairs, not decayed, so pontos gives the same
        // result after import; a failure stops filling and returns what was already added.
        JSONObject j = new JSONObject();
        try {
            j.put("renomeados", new JSONObject(renomeados));
            j.put("icones", new JSONObject(icones));
            j.put("categorias", new JSONObject(categoriasManuais));
            JSONObject u = new JSONObject();
            for (Map.Entry<String, double[]> e : uso.entrySet())
                u.put(e.getKey(), new JSONArray().put(e.getValue()[0]).put(e.getValue()[1]));
            j.put("uso", u);
            j.put("ocultos", new JSONArray(ocultos));
            j.put("bloqueados", new JSONArray(bloqueados));
            j.put("criadas", new JSONArray(categoriasCriadas));
            j.put("buscas", new JSONArray(buscasRecentes));
        } catch (Exception ignored) {}
        return j;
    }

    void importar(JSONObject j) {
        // Everything is cleared first, so a key missing from the JSON leaves that state empty
        // rather than keeping old values.
        renomeados.clear(); icones.clear(); categoriasManuais.clear(); uso.clear();
        ocultos.clear(); bloqueados.clear(); categoriasCriadas.clear(); buscasRecentes.clear();
        lerMapa(j.optJSONObject("renomeados"), renomeados);
        lerMapa(j.optJSONObject("icones"), icones);
        lerMapa(j.optJSONObject("categorias"), categoriasManuais);
        JSONObject u = j.optJSONObject("uso");
        JSONArray nomes = u == null ? null : u.names();
        for (int i = 0; nomes != null && i < nomes.length(); i++) {
            JSONArray e = u.optJSONArray(nomes.optString(i));
            // Entries that are not arrays are skipped; a missing element gives NaN through
            // optDouble.
            if (e != null) uso.put(nomes.optString(i), new double[]{e.optDouble(0), e.optDouble(1)});
        }
        lerLista(j.optJSONArray("ocultos"), ocultos);
        lerLista(j.optJSONArray("bloqueados"), bloqueados);
        lerLista(j.optJSONArray("criadas"), categoriasCriadas);
        lerLista(j.optJSONArray("buscas"), buscasRecentes);
    }

    /** Restaura o backup e mostra o resultado na hora, sem reabrir o launcher. */
    void importarESalvar(JSONObject j) {
        // importar alone only changes memory; saving and mudou make the restore visible and
        // persistent.
        importar(j);
        salvarDados();
        mudou();
    }

    private static void lerMapa(JSONObject j, Map<String, String> dst) {
        JSONArray nomes = j == null ? null : j.names();
        for (int i = 0; nomes != null && i < nomes.length(); i++)
            dst.put(nomes.optString(i), j.optString(nomes.optString(i)));
    }

    private static void lerLista(JSONArray a, Collection<String> dst) {
        // Sets drop duplicates, but categoriasCriadas and buscasRecentes are lists and keep them
        // as found.
        for (int i = 0; a != null && i < a.length(); i++) dst.add(a.optString(i));
    }

    // ---- rótulos em cache ----

    private Map<String, String[]> rotulos;   // chave → [assinatura do APK, rótulo]
    /**
     * Set when rotulo reads a label fresh and cleared by salvarRotulos.
     */
    private boolean rotulosMudaram;

    private File arquivoRotulos() { return new File(ctx.getFilesDir(), "nomes.json"); }

    /**
     * Rótulo do app guardado em cache; a assinatura (caminho do APK e uid)
     * muda quando o APK muda, e aí o rótulo é lido de novo.
     */
    private String rotulo(LauncherActivityInfo l, String chave, ApplicationInfo info) {
        // The cache is loaded lazily on the first lookup of the first rebuild.
        if (rotulos == null) carregarRotulos();
        // The APK path plus uid, so a changed APK or reinstall misses the cache and the label is
        // read again.
        String assinatura = info.sourceDir + "@" + info.uid;
        String[] salvo = rotulos.get(chave);
        if (salvo != null && salvo[0].equals(assinatura)) return salvo[1];
        String nome = String.valueOf(l.getLabel());
        // Entries are only added or replaced here, never removed, so removed apps stay in the
        // cache and file.
        rotulos.put(chave, new String[]{assinatura, nome});
        rotulosMudaram = true;
        return nome;
    }

    private void carregarRotulos() {
        // The map is created before reading, so any failure still leaves an empty, usable cache.
        rotulos = new HashMap<>();
        try (FileInputStream f = new FileInputStream(arquivoRotulos())) {
            byte[] b = new byte[(int) arquivoRotulos().length()];
            int n = 0, l;
            while (n < b.length && (l = f.read(b, n, b.length - n)) >= 0) n += l;
            JSONObject j = new JSONObject(new String(b, 0, n, "UTF-8"));
            // Grafado no idioma de quando foi salvo: trocar o idioma do aparelho
            // invalida tudo, e o launcher regrava os nomes do jeito novo.
            if (!Locale.getDefault().toLanguageTag().equals(j.optString("idioma"))) return;
            JSONObject nomes = j.getJSONObject("nomes");
            for (Iterator<String> it = nomes.keys(); it.hasNext(); ) {
                String chave = it.next();
                JSONArray v = nomes.getJSONArray(chave);
                rotulos.put(chave, new String[]{v.getString(0), v.getString(1)});
            }
        } catch (Exception semCache) {
            // primeiro boot, arquivo apagado ou corrompido: recria tudo
        }
    }

    private void salvarRotulos() {
        // Cleared first, so a failed write is not retried until another label changes.
        rotulosMudaram = false;
        try {
            JSONObject nomes = new JSONObject();
            for (Map.Entry<String, String[]> e : rotulos.entrySet())
                nomes.put(e.getKey(), new JSONArray()
                        .put(e.getValue()[0])
                        .put(e.getValue()[1]));
            JSONObject j = new JSONObject()
                    .put("idioma", Locale.getDefault().toLanguageTag())
                    .put("nomes", nomes);
            try (FileOutputStream f = new FileOutputStream(arquivoRotulos())) {
                f.write(j.toString().getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    private void carregarDados() {
        File f = arquivo();
        if (!f.exists()) return;
        try (FileInputStream in = new FileInputStream(f)) {
            // The same full read loop as carregarRotulos; a missing file skips reading and keeps
            // the empty defaults.
            byte[] b = new byte[(int) f.length()];
            int n = 0, l;
            while (n < b.length && (l = in.read(b, n, b.length - n)) >= 0) n += l;
            // Any parse or read error is ignored, leaving whatever importar had filled before
            // failing.
            importar(new JSONObject(new String(b, 0, n, "UTF-8")));
        } catch (Exception ignored) {}
    }

    void salvarDados() {
        // Rewrites the whole file from exportar on every call.
        try (FileOutputStream out = new FileOutputStream(arquivo())) {
            out.write(exportar().toString().getBytes("UTF-8"));
        } catch (Exception ignored) {}
    }

    // ---- modelo ----

    static final class App {
        /**
         * rotulo is what is shown and sorted, rotuloOriginal the system label; categoria is the
         * visual group from Categorias.agrupar.
         */
        String pkg, cls, rotuloOriginal, rotulo, categoria;
        /** Categoria antes do agrupamento visual. */
        String base;
        UserHandle user;
        long serial;
        long instalado;
        boolean sistema;
        /**
         * Null for the synthetic settings entry.
         */
        LauncherActivityInfo info;

        String chave() { return chave(pkg, cls, serial); }
        static String chave(String pkg, String cls, long serial) {
            // "a/a.Main" in the main profile and "a/a.Main#10" in the profile with serial 10, so
            // the same activity gets a separate key in each profile.
            return pkg + "/" + cls + (serial == 0 ? "" : "#" + serial);
        }
        ComponentName componente() { return new ComponentName(pkg, cls); }

        /** Comparação sem acento e sem caixa: "todas" acha "Todas as fotos". */
        String rotuloBusca() { return normalizar(rotulo); }
    }
}
