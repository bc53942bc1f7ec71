/*
 * Static helpers behind the per-app edit menu and the icon pickers, all working on the AppStore
 * from AppStore.get. editarApp builds a sheet of actions: rename, change icon, change category,
 * hide, and lock behind a PIN (definirPin creates the PIN first if none exists). The icon sources
 * all lead into grade, a searchable five-column grid that decodes each cell's image on
 * IconProvider's fila executor and applies it on the main thread. Each picker stores its choice
 * through definirIcone as a prefixed id: "pack:" plus package and drawable name, "glifo:" plus
 * glyph name, or "app:" plus app key.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** Edição de apps (renomear, trocar ícone, ocultar, bloquear, categorias) e
 *  seletores de ícones. */
final class Edicao {

    static void editarApp(Context ctx, AppStore.App a) {
        final AppStore s = AppStore.get(ctx);
        // Both flags are read once, when the sheet is built, and the hide and lock actions toggle
        // from these snapshots.
        boolean oculto = s.ocultos.contains(a.chave());
        boolean bloq = s.bloqueados.contains(a.chave());
        new Ui.Folha(ctx, a.rotulo)
                .item("lapis", T.t("Renomear"),
                        a.rotulo.equals(a.rotuloOriginal) ? null
                                : T.f("Nome original: %s", a.rotuloOriginal),
                        new Runnable() { @Override public void run() {
                            Ui.pedirTexto(ctx, T.t("Nome do app"), a.rotulo, false,
                                    new Ui.Texto() { @Override public void digitou(String t) {
                                        s.renomear(a, t);
                                    }});
                        }})
                .item("imagem", T.t("Trocar ícone"),
                        T.t("De um pacote de ícones, de outro app ou do Emerald"), new Runnable() {
                            @Override public void run() { trocarIcone(ctx, a); }})
                .item("filtro", T.t("Mudar categoria"),
                        T.f("Agora: %s", AppStore.nomeCategoria(a.categoria)),
                        new Runnable() { @Override public void run() { mudarCategoria(ctx, a); }})
                .item(oculto ? "olho" : "ocultar",
                        oculto ? T.t("Mostrar na gaveta") : T.t("Ocultar da gaveta"),
                        T.t("Some da gaveta e da busca"),
                        new Runnable() { @Override public void run() { s.ocultar(a, !oculto); }})
                .item("cadeado",
                        bloq ? T.t("Desbloquear") : T.t("Bloquear com PIN"),
                        T.t("Pede o PIN para abrir"), new Runnable() { @Override public void run() {
                            // Without a stored PIN, one is created first, and the app is locked
                            // only after the PIN is confirmed. With a PIN already set, the action
                            // toggles the lock.
                            if (!AppStore.temPin()) definirPin(ctx, new Runnable() {
                                @Override public void run() { s.bloquear(a, true); }});
                            else {
                                s.bloquear(a, !bloq);
                                Ui.aviso(ctx, bloq ? T.t("App desbloqueado")
                                        : T.t("App bloqueado"));
                            }
                        }})
                .mostrar();
    }

    static void definirPin(final Context ctx, final Runnable depois) {
        Ui.pedirTexto(ctx, T.t("Crie um PIN (4 a 8 números)"), "", true,
                new Ui.Texto() { @Override public void digitou(final String p) {
                    // Entries shorter than 4 characters are rejected before the confirmation
                    // prompt is shown.
                    if (p.length() < 4) {
                        Ui.aviso(ctx, T.t("O PIN precisa ter pelo menos 4 números"));
                        return;
                    }
                    Ui.pedirTexto(ctx, T.t("Repita o PIN"), "", true,
                            new Ui.Texto() { @Override public void digitou(String p2) {
                                // On a mismatch nothing is saved and the flow ends, so the user
                                // has to start again from the menu.
                                if (!p.equals(p2)) Ui.aviso(ctx, T.t("Os PINs não são iguais"));
                                else {
                                    // Only AppStore.hash of the PIN is written to Prefs under
                                    // "pin", never the typed text.
                                    Prefs.put("pin", AppStore.hash(p));
                                    Ui.aviso(ctx, T.t("PIN criado"));
                                    if (depois != null) depois.run();
                                }
                            }});
                }});
    }

    static void mudarCategoria(Context ctx, AppStore.App a) {
        final AppStore s = AppStore.get(ctx);
        // ids and labels are parallel lists: the label at index i shows the category id at index
        // i.
        final List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        // Index 0 uses a null id, meaning "Automática".
        ids.add(null); labels.add(T.t("Automática"));
        for (String id : Categorias.ordem()) { ids.add(id); labels.add(AppStore.nomeCategoria(id)); }
        for (String id : s.categoriasCriadas) { ids.add(id); labels.add(AppStore.nomeCategoria(id)); }
        // "+" is a sentinel id that opens a name prompt instead of being stored as a category.
        ids.add("+"); labels.add(T.t("+ Nova categoria"));
        // The current choice is preselected only when the package has a manual category; indexOf
        // gives −1 if that id is not in the list. Otherwise "Automática" is preselected.
        int atual = s.categoriasManuais.containsKey(a.pkg) ? ids.indexOf(a.categoria) : 0;
        Ui.escolher(ctx, T.t("Categoria"), labels, atual, new Ui.Escolha() {
            @Override public void escolheu(int i) {
                final String id = ids.get(i);
                if ("+".equals(id)) Ui.pedirTexto(ctx, T.t("Nome da categoria"), "",
                        false, new Ui.Texto() { @Override public void digitou(String t) {
                            // User-created categories are stored with a "u:" prefix on the typed
                            // name, and an empty name is ignored.
                            if (!t.isEmpty()) s.definirCategoria(a, "u:" + t);
                        }});
                else s.definirCategoria(a, id);
            }});
    }

    static void trocarIcone(Context ctx, final AppStore.App a) {
        final AppStore s = AppStore.get(ctx);
        Ui.Folha f = new Ui.Folha(ctx, T.t("Trocar ícone"));
        // Adds one entry per installed icon pack, before the fixed options below.
        for (final IconPack.Info pk : IconPack.instalados(ctx)) {
            f.item("gaveta", pk.nome, T.t("Escolher um ícone deste pacote"),
                    new Runnable() { @Override public void run() {
                        escolherDoPacote(ctx, pk.pkg, a.chave());
                    }});
        }
        f.item("gema", T.t("Ícones do Emerald"), T.t("Traço fino, no tom verde"),
                new Runnable() { @Override public void run() { escolherGlifo(ctx, a.chave()); }});
        f.item("app", T.t("Ícone de outro app"),
                new Runnable() { @Override public void run() { escolherOutroApp(ctx, a.chave()); }});
        f.item("baixar", T.t("Baixar pacotes de ícones"), T.t("Abre a Play Store"),
                new Runnable() { @Override public void run() { abrirLoja(ctx); }});
        // The reset entry appears only when an icon override exists, and passing null to
        // definirIcone clears it.
        if (s.icones.containsKey(a.chave())) f.item("atualizar", T.t("Voltar ao original"),
                new Runnable() { @Override public void run() { s.definirIcone(a.chave(), null); }});
        f.mostrar();
    }

    static void abrirLoja(Context ctx) {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=icon%20pack&c=apps"));
        // Required when ctx is not an Activity, because starting an activity from any other
        // context needs a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); }
        catch (Exception e) {
            // If no app handles the market: scheme, the same search is opened as a web URL. If
            // that also fails, nothing happens.
            i.setData(Uri.parse("https://play.google.com/store/search?q=icon%20pack&c=apps"));
            try { ctx.startActivity(i); } catch (Exception e2) { /* nenhum app abre o link */ }
        }
    }

    /**
     * Given an index into the full ids list, returns a Bitmap or Drawable; any other result,
     * including null, leaves the cell blank.
     */
    interface IconeDe { Object de(int i); } // posição original -> Bitmap ou Drawable
    interface Escolheu { void escolheu(String id); }

    /** Grade de escolha de ícones (rolável, com busca). Os ícones são carregados
     *  sob demanda conforme aparecem. */
    static void grade(final Context ctx, String titulo, final List<String> ids, final List<String> labels,
                      final IconeDe icone, final Escolheu escolheu) {
        final Ui.Folha f = new Ui.Folha(ctx, titulo);
        final EditText busca = Ui.campo(ctx, "");
        busca.setHint(T.t("Buscar"));
        busca.setLayoutParams(Ui.margens(Ui.lp(MATCH_PARENT, Ui.dp(46)), 12, 0, 12, 10));
        f.lista.addView(busca);
        // vis maps grid positions to indices in ids. It starts as every index and is rebuilt by
        // each search.
        final List<Integer> vis = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) vis.add(i);
        final int tam = Ui.dp(52);
        // GridView recicla as células, o que pesa pouco em grades grandes (pacotes de ícone).
        final GridView gv = new GridView(ctx);
        gv.setNumColumns(5);
        gv.setVerticalSpacing(Ui.dp(10));
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        final BaseAdapter ad = new BaseAdapter() {
            @Override public int getCount() { return vis.size(); }
            @Override public Object getItem(int p) { return null; }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View c, ViewGroup par) {
                // A recycled ImageView is reused. Its tag is set to the item index, and its image
                // is cleared so the previous item's icon does not show while loading.
                final ImageView iv = (c instanceof ImageView) ? (ImageView) c : new ImageView(ctx);
                iv.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, tam));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                final int orig = vis.get(p);
                iv.setTag(orig);
                iv.setImageDrawable(null);
                // Decoding runs on IconProvider's fila. The result is posted back to the main
                // looper because views may only be touched there.
                IconProvider.get(ctx).fila.execute(new Runnable() {
                    @Override public void run() { // decodifica FORA da thread de UI
                        final Object img = icone.de(orig);
                        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                            // If the cell was recycled for another item while decoding, its tag no
                            // longer matches and the stale image is dropped.
                            if (!Integer.valueOf(orig).equals(iv.getTag())) return; // reciclado
                            if (img instanceof Bitmap) iv.setImageBitmap((Bitmap) img);
                            else if (img instanceof Drawable) iv.setImageDrawable((Drawable) img);
                        }});
                    }
                });
                return iv;
            }
        };
        gv.setAdapter(ad);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adp, View v, int pos, long id) {
                // The sheet is dismissed before the callback runs, and the position is translated
                // through vis to the original id.
                f.dialogo.dismiss();
                escolheu.escolheu(ids.get(vis.get(pos)));
            }
        });
        busca.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Query and labels are both passed through AppStore.normalizar before matching.
                // Without labels the ids themselves are searched, and an empty query shows every
                // item.
                String t = AppStore.normalizar(s.toString());
                vis.clear();
                for (int i = 0; i < ids.size(); i++) {
                    String lb = labels == null ? ids.get(i) : labels.get(i);
                    if (t.isEmpty() || AppStore.normalizar(lb).contains(t)) vis.add(i);
                }
                ad.notifyDataSetChanged();
            }
        });
        // The grid gets 55% of the screen height, for example 1100 px on a 2000 px screen.
        int altTela = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.55f);
        f.lista.addView(gv, Ui.lp(MATCH_PARENT, altTela));
        ((View) f.lista.getParent()).setOnTouchListener(null);
        f.mostrar();
    }

    static void escolherDoPacote(final Context ctx, final String pkg, final String chave) {
        Ui.aviso(ctx, T.t("Abrindo o pacote..."));
        IconProvider.get(ctx).fila.execute(new Runnable() { @Override public void run() {
            // Opening the pack and listing its drawables happen off the UI thread. A pack that
            // fails to open gives an empty list.
            final IconPack pk = IconPack.abrir(ctx, pkg);
            final List<String> todos = pk == null ? new ArrayList<>() : pk.todosDesenhos();
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                // An empty pack shows a notice instead of an empty grid.
                if (todos.isEmpty()) { Ui.aviso(ctx, T.t("Este pacote não tem ícones para escolher")); return; }
                grade(ctx, T.t("Escolha o ícone"), todos, null, new IconeDe() {
                    // The grid is built without labels, so search matches drawable names, and each
                    // cell's image is loaded by name from the opened pack.
                    @Override public Object de(int i) { return pk.desenho(todos.get(i)); }
                }, new Escolheu() {
                    @Override public void escolheu(String id) {
                        AppStore.get(ctx).definirIcone(chave, "pack:" + pkg + ":" + id);
                    }
                });
            }});
        }});
    }

    static void escolherGlifo(final Context ctx, final String chave) {
        // Glyph names are sorted alphabetically, and the icon size is read once for every cell.
        final List<String> nomes = new ArrayList<>(Glyph.PATHS.keySet());
        Collections.sort(nomes);
        final int tam = IconProvider.get(ctx).tamanhoPx();
        grade(ctx, T.t("Ícones do Emerald"), nomes, null, new IconeDe() {
            @Override public Object de(int i) {
                return IconProvider.get(ctx).glifo(nomes.get(i), tam);
            }
        }, new Escolheu() {
            @Override public void escolheu(String id) { AppStore.get(ctx).definirIcone(chave, "glifo:" + id); }
        });
    }

    static void escolherOutroApp(Context ctx, String chave) {
        final AppStore s = AppStore.get(ctx);
        final List<AppStore.App> apps = s.visiveis();
        final List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        for (AppStore.App a : apps) { ids.add(a.chave()); labels.add(a.rotulo); }
        grade(ctx, T.t("Ícone de outro app"), ids, labels, new IconeDe() {
            @Override public Object de(int i) {
                AppStore.App a = apps.get(i);
                // getIcon(0) uses the default density. A missing info or any exception leaves that
                // cell blank.
                try { return a.info != null ? a.info.getIcon(0) : null; }
                catch (Exception e) { return null; }
            }
        }, new Escolheu() {
            @Override public void escolheu(String id) { s.definirIcone(chave, "app:" + id); }
        });
    }

    static void limparIcones(Context ctx) {
        AppStore s = AppStore.get(ctx);
        // Keys are removed while iterating over a copy of the entries, so the map is not changed
        // under its own iterator.
        for (Map.Entry<String, String> e : new ArrayList<>(s.icones.entrySet())) s.icones.remove(e.getKey());
        // The emptied map is saved first, and then IconProvider.limpar is called.
        s.salvarDados();
        IconProvider.get(ctx).limpar();
    }
}
