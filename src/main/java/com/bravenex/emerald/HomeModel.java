/*
 * Keeps every launcher item in one list, and each item's onde string places it on a home page grid
 * (with page, x, y, w, h), in the dock or inside a folder. Grid queries rebuild an occupancy map
 * from that list on every call. Page removal and reordering renumber pagina fields and keep
 * paginas and paginaInicial consistent. The state is loaded from JSON in the app files directory
 * at construction. No mutator here calls salvar, so changes reach disk only when salvar is called.
 */
package com.bravenex.emerald;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modelo da home (home.json): apps, widgets, atalhos e pastas numa grade por
 * pagina, mais os itens do dock. Itens dentro de pasta ficam com
 * onde = "pasta:<id>".
 */
final class HomeModel {

    static final String HOME = "home", DOCK = "dock";
    final Context ctx;
    final List<Item> itens = new ArrayList<>();
    /**
     * paginas is at least 1 after importar, and item() raises it to cover any home page used.
     */
    int paginas = 1, paginaInicial = 0;
    /**
     * After importar it exceeds every loaded id, so novo never repeats one.
     */
    long proximoId = 1;

    HomeModel(Context ctx) {
        this.ctx = ctx;
        carregar();
    }

    // ---- item --------------------------------------------------------

    static final class Item {
        long id, serial;
        String tipo, onde = HOME, chave, pkg, atalhoId, rotulo, emerald, estilo;
        /**
         * w and h default to 1, widgetId −1 means no widget, and opac is a percentage kept at
         * 0..100 on load.
         */
        int pagina, x, y, w = 1, h = 1, widgetId = -1, ordem, opac = 100;

        boolean naPasta() { return onde.startsWith("pasta:"); }
        /**
         * Reads what follows the six-character "pasta:" prefix; "pasta:12" gives 12. A non-numeric
         * remainder makes Long.parseLong throw.
         */
        long pastaId() { return Long.parseLong(onde.substring(6)); }

        JSONObject json() throws Exception {
            // Null strings, serial 0, widgetId below 0 and opac 100 are omitted, and de fills in
            // exactly those defaults, so a round trip keeps the values.
            JSONObject o = new JSONObject().put("id", id).put("tipo", tipo)
                    .put("onde", onde).put("p", pagina).put("x", x).put("y", y)
                    .put("w", w).put("h", h);
            if (chave != null) o.put("chave", chave);
            if (pkg != null) o.put("pkg", pkg);
            if (atalhoId != null) o.put("atalho", atalhoId);
            if (serial != 0) o.put("serial", serial);
            if (rotulo != null) o.put("rotulo", rotulo);
            if (widgetId >= 0) o.put("widget", widgetId);
            if (emerald != null) o.put("emerald", emerald);
            if (estilo != null) o.put("estilo", estilo);
            if (opac != 100) o.put("op", opac);
            return o.put("ordem", ordem);
        }

        static Item de(JSONObject o) {
            Item it = new Item();
            it.id = o.optLong("id");
            it.tipo = o.optString("tipo", "app");
            it.onde = o.optString("onde", HOME);
            it.pagina = o.optInt("p");
            it.x = o.optInt("x");
            it.y = o.optInt("y");
            // w and h are clamped to at least 1, so occupancy loops cover at least one cell.
            it.w = Math.max(1, o.optInt("w", 1));
            it.h = Math.max(1, o.optInt("h", 1));
            // The has() checks leave absent keys null rather than an empty string, matching what
            // json() omits.
            it.chave = o.has("chave") ? o.optString("chave") : null;
            it.pkg = o.has("pkg") ? o.optString("pkg") : null;
            it.atalhoId = o.has("atalho") ? o.optString("atalho") : null;
            it.serial = o.optLong("serial");
            it.rotulo = o.has("rotulo") ? o.optString("rotulo") : null;
            it.widgetId = o.optInt("widget", -1);
            it.emerald = o.has("emerald") ? o.optString("emerald") : null;
            it.estilo = o.has("estilo") ? o.optString("estilo") : null;
            it.ordem = o.optInt("ordem");
            it.opac = Math.max(0, Math.min(100, o.optInt("op", 100)));
            return it;
        }
    }

    // ---- oficio ------------------------------------------------------

    Item novo(String tipo) {
        // Only allocates an id; the item reaches the list through item().
        Item it = new Item();
        it.id = proximoId++;
        it.tipo = tipo;
        return it;
    }

    Item porId(long id) {
        for (Item it : itens) if (it.id == id) return it;
        return null;
    }

    /**
     * Only home-grid items count; dock and folder items are excluded even if their pagina matches.
     */
    List<Item> naPagina(int pagina) {
        List<Item> lista = new ArrayList<>();
        for (Item it : itens)
            if (HOME.equals(it.onde) && it.pagina == pagina) lista.add(it);
        return lista;
    }

    List<Item> noDock() {
        List<Item> lista = new ArrayList<>();
        for (Item it : itens) if (DOCK.equals(it.onde)) lista.add(it);
        return lista;
    }

    List<Item> naPasta(long pastaId) {
        List<Item> lista = new ArrayList<>();
        String onde = "pasta:" + pastaId;
        for (Item it : itens) if (onde.equals(it.onde)) lista.add(it);
        // Sorted by ordem; Collections.sort is stable, so ties keep list order.
        Collections.sort(lista, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) { return Integer.compare(a.ordem, b.ordem); }
        });
        return lista;
    }

    /** Mapa de ocupacao (true = celula tomada). */
    boolean[][] ocupacao(String onde, int pagina, int colunas, int linhas, Item ignorar) {
        // Indexed [column][row]. Parts of an item outside the grid are skipped. The page filter
        // applies only to HOME, so every dock item counts whatever its pagina. ignorar keeps a
        // moving item from blocking itself.
        boolean[][] grade = new boolean[colunas][linhas];
        for (Item it : itens) {
            if (it == ignorar || !onde.equals(it.onde)) continue;
            if (HOME.equals(onde) && it.pagina != pagina) continue;
            for (int c = it.x; c < it.x + it.w && c < colunas; c++)
                for (int l = it.y; l < it.y + it.h && l < linhas; l++)
                    if (c >= 0 && l >= 0) grade[c][l] = true;
        }
        return grade;
    }

    boolean cabe(String onde, int pagina, int x, int y, int w, int h,
                 int colunas, int linhas, Item ignorar) {
        // The bounds check runs first so grid indexing cannot go out of range; with 4 columns, x =
        // 3 and w = 2 fails because 5 > 4.
        if (x < 0 || y < 0 || x + w > colunas || y + h > linhas) return false;
        boolean[][] grade = ocupacao(onde, pagina, colunas, linhas, ignorar);
        for (int c = x; c < x + w; c++)
            for (int l = y; l < y + h; l++) if (grade[c][l]) return false;
        return true;
    }

    /** Primeira celula livre (w x h) na pagina >= desde; sem espaco, aponta para uma pagina nova no fim. */
    int[] espacoLivre(int desde, int w, int h, int colunas, int linhas) {
        // Scans pages desde..paginas, where page paginas is the next, unused one. Rows come before
        // columns, so the top-left spot is found first. If nothing fits, for example w > colunas,
        // the result is {paginas, 0, 0}.
        for (int p = desde; p < paginas + 1; p++)
            for (int l = 0; l + h <= linhas; l++)
                for (int c = 0; c + w <= colunas; c++)
                    if (cabe(HOME, p, c, l, w, h, colunas, linhas, null))
                        return new int[]{p, c, l};
        return new int[]{paginas, 0, 0};
    }

    Item item(Item it) {
        itens.add(it);
        // For example, placing an item on page 3 while paginas is 2 makes paginas 4.
        if (HOME.equals(it.onde) && it.pagina >= paginas) paginas = it.pagina + 1;
        return it;
    }

    void remover(Item it) {
        itens.remove(it);
        // Removing a folder also removes its children, found by their "pasta:<id>" onde.
        if ("pasta".equals(it.tipo))
            for (Item f : naPasta(it.id)) itens.remove(f);
    }

    /** Ja tem esse app em algum lugar da home? */
    boolean temApp(String chave) {
        // Matches apps anywhere: home, dock or inside folders.
        for (Item it : itens)
            if ("app".equals(it.tipo) && chave.equals(it.chave)) return true;
        return false;
    }

    /** Remove a pagina inteira e renumera as seguintes. */
    void removerPagina(int pagina) {
        // Items after the removed page move down one. Removing page 1 of 3 moves page 2 to 1 and
        // leaves paginas at 2. A start page of 2 is then clamped to 1.
        for (Item it : new ArrayList<>(naPagina(pagina))) remover(it);
        for (Item it : itens)
            if (HOME.equals(it.onde) && it.pagina > pagina) it.pagina--;
        paginas = Math.max(1, paginas - 1);
        if (paginaInicial >= paginas) paginaInicial = paginas - 1;
        else if (paginaInicial > pagina) paginaInicial--;
    }

    /** Reordena: move a pagina "de" para a posicao "para". */
    void moverPagina(int de, int para) {
        // Does nothing when the pages are the same or the target is out of range.
        if (de == para || para < 0 || para >= paginas) return;
        for (Item it : itens)
            if (HOME.equals(it.onde)) it.pagina = novaPosicao(it.pagina, de, para);
        paginaInicial = novaPosicao(paginaInicial, de, para);
    }

    private static int novaPosicao(int i, int de, int para) {
        // With de 0 and para 2: 0 goes to 2, 1 to 0, 2 to 1, and 3 stays 3.
        if (i == de) return para;
        if (de < para && i > de && i <= para) return i - 1;
        if (de > para && i >= para && i < de) return i + 1;
        return i;
    }

    /**
     * Pasta vazia some; com 1 app, devolve o app ao lugar da pasta e dissolve
     * a pasta. Renumera a ordem dos que ficaram dentro.
     */
    void arrumarPasta(Item pasta) {
        List<Item> dentro = naPasta(pasta.id);
        if (dentro.isEmpty()) {
            itens.remove(pasta);
        } else if (dentro.size() == 1) {
            Item app = dentro.get(0);
            // The last app takes the folder's container, page and cell and is forced to 1×1.
            app.onde = pasta.onde;
            app.pagina = pasta.pagina;
            app.x = pasta.x;
            app.y = pasta.y;
            app.w = app.h = 1;
            itens.remove(pasta);
        }
        // ordem is renumbered 0..n−1 with no gaps; the single released app gets 0.
        for (int i = 0; i < dentro.size(); i++) dentro.get(i).ordem = i;
    }

    // ---- persistencia -------------------------------------------------

    private File arquivo() {
        return new File(ctx.getFilesDir(), "home.json");
    }

    boolean existe() {
        return arquivo().exists();
    }

    /** Estado completo em JSON. */
    JSONObject exportar() {
        JSONObject o = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Item it : itens) arr.put(it.json());
            // If an item throws, filling stops and the partly built object is returned.
            o.put("itens", arr).put("paginas", paginas)
                    .put("inicial", paginaInicial).put("proximo", proximoId);
        } catch (Exception ignored) {
        }
        return o;
    }

    /** Restaura o estado a partir de um JSON. */
    void importar(JSONObject o) {
        // Existing items are cleared before loading.
        itens.clear();
        JSONArray arr = o.optJSONArray("itens");
        for (int i = 0; arr != null && i < arr.length(); i++)
            itens.add(Item.de(arr.optJSONObject(i)));
        paginas = Math.max(1, o.optInt("paginas", 1));
        // The start page is capped at the last page.
        paginaInicial = Math.min(paginas - 1, o.optInt("inicial", 0));
        proximoId = Math.max(o.optLong("proximo", 1), 1);
        // For example, ids 5 and 9 with proximo 3 give 10.
        for (Item it : itens) proximoId = Math.max(proximoId, it.id + 1);
    }

    void carregar() {
        File f = arquivo();
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] bytes = new byte[(int) f.length()];
                int lidos = 0;
                // read may return fewer bytes than asked, so it loops until EOF and decodes only
                // the bytes actually read.
                while (lidos < bytes.length) {
                    int n = in.read(bytes, lidos, bytes.length - lidos);
                    if (n < 0) break;
                    lidos += n;
                }
                // A read or parse error is swallowed, and the model keeps its prior state, which
                // on construction means the defaults.
                importar(new JSONObject(new String(bytes, 0, lidos, "UTF-8")));
            } catch (Exception keepDefaults) {
            }
        }
    }

    void salvar() {
        try {
            // Writes to a temporary file and renames it over home.json, so the old file stays in
            // place until a full write succeeds.
            File f = new File(ctx.getFilesDir(), "home.json.tmp");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(exportar().toString().getBytes("UTF-8"));
            }
            f.renameTo(arquivo());
        } catch (Exception ignored) {
        }
    }
}
