/*
 * Tests folders on HomeBase, with the SombraArrasto shadow handling drags. Each case starts from
 * ArrastoTest.limpo, places apps and folders directly into l.model, then calls montar to build
 * their views. It then drives drags, taps and the open folder's menu, checking both the model
 * (tipo, estilo, w, naPasta, porId) and the views. nomes turns a folder's contents into labels in
 * model order, which is what the ordering assertions compare.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Pastas: criar soltando app em app, somar soltando na pasta, abrir e o menu da pasta aberta. */
@org.robolectric.annotation.Config(shadows = SombraArrasto.class)
public class PastasTest extends HomeBase {

    List<String> nomes(Launcher l, HomeModel.Item f) {
        List<String> r = new ArrayList<>();
        // Each contained item's chave is resolved through l.store to get its label, keeping the
        // order returned by naPasta.
        for (HomeModel.Item i : l.model.naPasta(f.id)) r.add(l.store.achar(i.chave).rotulo);
        return r;
    }

    @Test public void soltarAppEmAppCriaPastaESoltarNelaSoma() {
        Launcher l = ArrastoTest.limpo(this);
        // Notas and Mapas share row 2, so dropping Mapas on cell 0,2 lands it on Notas.
        app(l, "com.exemplo.notas", "home", 0, 0, 2);
        app(l, "com.exemplo.mapas", "home", 0, 1, 2);
        app(l, "com.exemplo.galeria", "home", 0, 3, 0);
        montar(l);
        assertTrue(levar(l, iv(l, "Mapas"), l.paginas.get(0), 0, 2));
        // The folder created by the drop is expected at index 1 of page 0's items.
        HomeModel.Item f = l.model.naPagina(0).get(1);
        assertEquals("pasta", f.tipo);
        // A folder made by dropping one app onto another starts in the "grande" style with width
        // 2.
        assertEquals("grande", f.estilo);
        assertEquals(2, f.w);
        // The target app comes first and the dropped app second.
        assertEquals(List.of("Notas", "Mapas"), nomes(l, f));
        // The grande folder covers cells from 0,2 to 1,3, so a drop on 1,3 falls inside it and
        // adds Galeria.
        assertTrue(levar(l, iv(l, "Galeria"), l.paginas.get(0), 1, 3));
        assertEquals(List.of("Notas", "Mapas", "Galeria"), nomes(l, f));
        assertEquals(3, iv(l, f.rotulo).dentro.size());
    }

    @Test public void pastaAbertaRenomeiaOrdenaTrocaTamanhoSomaTiraEDesfaz() {
        Launcher l = ArrastoTest.limpo(this);
        HomeModel.Item f = pasta(l, "pequena", 0, 0, 0,
                "com.exemplo.notas", "com.exemplo.mapas", "com.exemplo.galeria");
        montar(l);
        tocar(l.raiz, "Minha");
        FolderPanel p = l.pastaAberta;
        assertTrue(p.aberta());
        tocar(topo(), "Galeria");
        // Tapping an app inside the open folder launches that app's component.
        assertEquals(AppsFicticios.componente("com.exemplo.galeria"), aberta().getComponent());

        tocar(l.raiz, "Minha");
        p = l.pastaAberta;
        p.menuPasta();
        tocar(topo(), "Renomear");
        digitar("Trabalho");
        assertEquals("Trabalho", f.rotulo);
        assertNotNull(achar(l.raiz, "Trabalho"));
        p.menuPasta();
        tocar(topo(), "Ordenar de A a Z");
        // Sorting is by label: Galeria, Mapas, Notas.
        assertEquals(List.of("Galeria", "Mapas", "Notas"), nomes(l, f));
        p.menuPasta();
        tocar(topo(), "Adicionar apps");
        tocar(topo(), "Música");
        tocar(topo(), "Mapas");
        tocar(topo(), "Pronto");
        // In the picker, Música is added at the end and Mapas, already inside, is removed, which
        // leaves Galeria, Notas, Música.
        assertEquals(List.of("Galeria", "Notas", "Música"), nomes(l, f));

        // segurar um app na pasta e soltar sem mover abre o menu dele
        ItemView notas = (ItemView) achar(topo(), "Notas");
        notas.performLongClick();
        Launcher.Arrasto a = l.arrasto;
        // A drag that ends with no movement counts as a hold, which opens the item's own menu.
        arrasto(l.raiz, android.view.DragEvent.ACTION_DRAG_ENDED, 0, 0, a, false);
        rodar();
        tocar(topo(), "Tirar da pasta");
        // Notas was the first app added after the folder, so its id is f.id + 1, and taking it out
        // sends it back to "home".
        assertEquals("home", l.model.porId(f.id + 1).onde);
        assertNotNull(achar(l.paginas.get(0), "Notas"));
        assertEquals(List.of("Galeria", "Música"), nomes(l, f));

        p.menuPasta();
        tocar(topo(), "Deixar grande (2×2)");
        assertEquals("grande", f.estilo);
        assertTrue(iv(l, "Trabalho").grande);
        l.menuItem(iv(l, "Trabalho"), f);
        tocar(topo(), "Desfazer pasta");
        assertNull(l.model.porId(f.id));
        assertNotNull(achar(l.paginas.get(0), "Galeria"));
        assertNotNull(achar(l.paginas.get(0), "Música"));
    }

    @Test public void pastaTransparenteSemAppsNaLojaAbreEFecha() {
        Prefs.init(org.robolectric.RuntimeEnvironment.getApplication());
        Prefs.put("pasta_aberta", "transparente");
        Launcher l = ArrastoTest.limpo(this);
        HomeModel.Item f = pasta(l, "pequena", 0, 0, 0, "com.exemplo.notas", "com.exemplo.mapas");
        // Every contained key is pointed at a component the store does not have, so the panel
        // opens with no findable apps.
        for (HomeModel.Item i : l.model.naPasta(f.id)) i.chave = "com.ausente/com.ausente.Main";
        montar(l);
        tocar(l.raiz, "Minha");
        FolderPanel p = l.pastaAberta;
        assertTrue(p.transparente && p.aberta());
        p.fechar();
        rodar();
        // After fechar and rodar, the panel's root must be detached from any parent.
        assertNull("o véu saiu da tela", p.raiz.getParent());
    }

    @Test public void pastaQueSoCresceEmPaginaNovaApareceNela() {
        Launcher l = ArrastoTest.limpo(this);
        HomeModel.Item f = pasta(l, "pequena", 0, 0, 0, "com.exemplo.notas", "com.exemplo.mapas");
        // Twenty-three apps at column i % 4 and row i / 4 fill every cell from 1 through 23 (for
        // example, i = 5 goes to 1,1), so page 0 is full.
        for (int i = 1; i < 24; i++) app(l, "com.exemplo.agenda", "home", 0, i % 4, i / 4);
        montar(l);
        l.trocarTamanhoPasta(f);
        rodar();
        // With no room on page 0, the grown folder moves to a new page 1, raising the page count
        // to 2.
        assertEquals(1, f.pagina);
        assertEquals(2, l.model.paginas);
        assertNotNull(achar(l.paginas.get(1), "Minha"));
    }
}
