/*
 * Builds the first home layout from installed apps and saves it. montar places a clock widget, an
 * optional stack, a dock and a row of shortcuts, then groups the remaining apps by category into
 * folders placed in fixed slots. A shared set of app keys keeps an app from appearing in both the
 * dock and the shortcuts, and keeps both out of the folders. pacote picks the package that handles
 * an intent and falls back to preferred packages when the system would only show a chooser.
 */
package com.bravenex.emerald;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Montagem inicial da Home: relógio, dock, atalhos e pastas por categoria
 *  a partir dos apps instalados. */
final class PrimeiraVez {
    /**
     * Each item is created with model.novo, filled in and registered with model.item; the page
     * count and start page are set before the single save at the end.
     */
    static void montar(Launcher L) {
        HomeModel model = L.model;
        AppStore store = L.store;
        // Keys of apps already placed in the dock or shortcut row; folders skip them.
        Set<String> usados = new HashSet<>();

        // 1. microwidget Relógio fixo na linha de cima.
        HomeModel.Item relogio = model.novo("emerald");
        relogio.emerald = "relogio:central";
        relogio.x = 0; relogio.y = 0; relogio.w = 4; relogio.h = 2;
        model.item(relogio);

        // 1b. estilo WIDGETS: uma pilha logo abaixo do relógio.
        String estilo = Prefs.s("estilo_inicio");
        if ("widgets".equals(estilo)) {
            HomeModel.Item pilha = model.novo("emerald");
            pilha.emerald = "pilha";
            pilha.x = 0; pilha.y = 2; pilha.w = 4; pilha.h = 1;
            model.item(pilha);
        }

        // 2. Dock: discador, mensagens, navegador e câmera.
        List<String> dock = Arrays.asList(pacote(L, new Intent(Intent.ACTION_DIAL)),
                pacote(L, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING), "com.google.android.apps.messaging", "com.android.mms", "com.samsung.android.messaging", "com.whatsapp"),
                pacote(L, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER), "com.android.chrome", "org.mozilla.firefox", "com.brave.browser", "com.sec.android.app.sbrowser", "com.mi.globalbrowser"),
                pacote(L, new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)));
        // Dock positions are consecutive, so a missing app leaves no gap in x.
        int ordemDock = 0;
        for (String pkg : dock) {
            AppStore.App app = pkg == null ? null : store.acharPacote(pkg);
            if (app == null || usados.contains(app.chave())) continue;
            HomeModel.Item i = model.novo("app");
            i.chave = app.chave(); i.onde = "dock"; i.x = ordemDock++;
            model.item(i); usados.add(app.chave());
        }

        // 3. Última linha da primeira página: até 4 entre Galeria, Maps, Músicas,
        // Alarmes, Agenda, Play Store e Configurações.
        List<String> atalhos = Arrays.asList(
                pacote(L, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY)),
                pacote(L, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MAPS)),
                pacote(L, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC)),
                pacote(L, new Intent(AlarmClock.ACTION_SHOW_ALARMS)),
                pacote(L, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)),
                "com.android.vending",
                pacote(L, new Intent(Settings.ACTION_SETTINGS)));
        // The shortcut row uses the saved row count; with 5 rows the shortcuts go on y = 4.
        int linhas = Prefs.i("linhas"), coluna = 0;
        for (String pkg : atalhos) {
            // Stops after 4 shortcuts; later intents in the list are only used when earlier ones
            // find no app or one already placed.
            if (coluna >= 4) break;
            AppStore.App app = pkg == null ? null : store.acharPacote(pkg);
            if (app == null || usados.contains(app.chave())) continue;
            HomeModel.Item i = model.novo("app");
            i.chave = app.chave(); i.x = coluna++; i.y = linhas - 1;
            model.item(i); usados.add(app.chave());
        }

        // 3b. Agrupa o restante por categoria e monta pastas, das categorias
        // maiores para as menores.
        Map<String, List<AppStore.App>> porCategoria = new HashMap<>();
        for (AppStore.App app : store.visiveis()) {
            // System-category apps never go into folders.
            if (usados.contains(app.chave()) || "sistema".equals(app.categoria)) continue;
            List<AppStore.App> grupo = porCategoria.get(app.categoria);
            if (grupo == null) porCategoria.put(app.categoria, grupo = new ArrayList<>());
            grupo.add(app);
        }
        List<String> categorias = new ArrayList<>(porCategoria.keySet());
        // Largest categories first; ties keep no defined order because the keys come from a
        // HashMap.
        Collections.sort(categorias, (a, b) -> porCategoria.get(b).size() - porCategoria.get(a).size());

        // Each slot is {page, x, y, w, h}. Folders take slots in list order, so first-page slots,
        // when present, fill before page two.
        List<int[]> slots = new ArrayList<>(); // pagina, x, y, w, h
        // Needs at least 5 rows so the 2-row first-page folders fit between the clock and the
        // shortcut row.
        if ("pastas".equals(estilo) && linhas >= 5) {
            // Estilo PASTAS: a primeira página também recebe pastas abaixo do relógio.
            slots.add(new int[]{0, 0, 2, 2, 2});
            slots.add(new int[]{0, 2, 2, 1, 1});
            slots.add(new int[]{0, 3, 2, 1, 1});
        }
        slots.add(new int[]{1, 0, 0, 2, 2});
        slots.add(new int[]{1, 2, 0, 1, 1});
        slots.add(new int[]{1, 3, 0, 1, 1});
        slots.add(new int[]{1, 2, 1, 1, 1});
        slots.add(new int[]{1, 3, 1, 1, 1});
        // A wide 4×2 slot only when the grid has room for a third and fourth row.
        if (linhas >= 5) slots.add(new int[]{1, 0, 2, 4, 2});

        boolean temSegundaPagina = false;
        int proximoSlot = 0;
        for (String cat : categorias) {
            List<AppStore.App> lista = porCategoria.get(cat);
            // Since categories are sorted by size, the first one under 2 apps means all the rest
            // are too, so the loop can end there.
            if (lista.size() < 2 || proximoSlot >= slots.size()) break;
            int[] s = slots.get(proximoSlot++);
            HomeModel.Item pasta = model.novo("pasta");
            pasta.rotulo = AppStore.nomeCategoria(cat);
            pasta.pagina = s[0]; pasta.x = s[1]; pasta.y = s[2];
            pasta.w = s[3]; pasta.h = s[4];
            // Pastas com mais de uma célula são "grande"; as de uma célula, "pequena".
            pasta.estilo = s[3] * s[4] > 1 ? "grande" : "pequena";
            temSegundaPagina |= s[0] == 1;
            model.item(pasta);
            int ordem = 0;
            for (AppStore.App app : lista) {
                // At most 12 apps per folder; the rest of the category stays out of this layout.
                if (ordem >= 12) break;
                HomeModel.Item i = model.novo("app");
                // Links the app to its folder by the folder's id, so pasta must be registered
                // before its apps reference it.
                i.chave = app.chave(); i.onde = "pasta:" + pasta.id; i.ordem = ordem++;
                model.item(i);
            }
        }
        // A second page exists only if some folder landed on page 1.
        model.paginas = temSegundaPagina ? 2 : 1;
        model.paginaInicial = 0;
        model.salvar();
    }

    /**
     * Returns the package that opens the intent, or null when nothing suitable is found or any
     * exception is thrown.
     */
    static String pacote(Launcher L, Intent intent, String... alternativasNaMesmaFamilia) {
        try {
            PackageManager pm = L.getPackageManager();
            ResolveInfo r = pm.resolveActivity(intent, 0);
            String pacote = r != null && r.activityInfo != null ? r.activityInfo.packageName : null;
            // A null result, the "android" package or a resolver package means no single default
            // app, so a candidate has to be chosen here.
            if (pacote == null || "android".equals(pacote) || pacote.contains("intentresolver") || pacote.contains("resolver")) {
                List<ResolveInfo> candidatos = pm.queryIntentActivities(intent, 0);
                // First, preferred names that really handle this intent, tried in the order given.
                for (String alternativa : alternativasNaMesmaFamilia) {
                    for (ResolveInfo ri : candidatos) {
                        if (alternativa.equals(ri.activityInfo.packageName)) return alternativa;
                    }
                }
                // Next, any preferred name the app store knows, even if it did not answer the
                // intent query.
                for (String alternativa : alternativasNaMesmaFamilia) {
                    if (L.store.acharPacote(alternativa) != null) return alternativa;
                }
                // Last, the first candidate the system lists, or null when there are none.
                if (candidatos.isEmpty()) return null;
                pacote = candidatos.get(0).activityInfo.packageName;
            }
            return pacote;
        } catch (Exception e) { return null; }
    }
}
