/*
 * Drag tests for home items, run with SombraArrasto as a shadow. limpo starts a launcher with one
 * page that holds only the dock items, and a dock of 5 cells. The tests place apps and folders
 * with inherited helpers, build the views, and move items between cells, pages and the dock. They
 * also send the raw DragEvent sequence that crosses the page edge. soltarNaBarra drops an item on
 * one target of the drop bar and checks the intent or removal that follows.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.DragEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Arrastar itens: outra célula, célula ocupada, outra página pela borda, dock e a barra de soltar. */
@org.robolectric.annotation.Config(shadows = SombraArrasto.class)
public class ArrastoTest extends HomeBase {

    static Launcher limpo(HomeBase t) {
        Prefs.init(RuntimeEnvironment.getApplication());
        // The dock size is stored before the launcher starts, so the dock is built with 5 cells
        // and the later move to column 4 fits.
        Prefs.put("dock_qtd", 5);
        Launcher l = t.iniciarSemBoasVindas();
        // Removing every item outside the dock and forcing a single page give each test an empty
        // grid to fill.
        l.model.itens.removeIf(i -> !"dock".equals(i.onde));
        l.model.paginas = 1;
        return l;
    }

    @Test public void levaParaOutraCelulaPaginaEDockERecusaCelulaOcupada() {
        Launcher l = limpo(this);
        HomeModel.Item notas = app(l, "com.exemplo.notas", "home", 0, 0, 0);
        HomeModel.Item f = pasta(l, "grande", 0, 2, 0, "com.exemplo.mapas", "com.exemplo.galeria");
        montar(l);
        assertTrue(levar(l, iv(l, "Notas"), l.paginas.get(0), 1, 4));
        assertEquals(1, notas.x);
        assertEquals(4, notas.y);
        // a pasta 2x2 não cabe sobre a Notas
        assertFalse(levar(l, iv(l, "Minha"), l.paginas.get(0), 1, 4));
        assertEquals(2, f.x);

        // segurar na borda vira a página e cria uma
        iv(l, "Notas").performLongClick();
        Launcher.Arrasto a = l.arrasto;
        CellLayout p0 = l.paginas.get(0);
        // The first location starts tracking. The second is 2 px inside the right edge, where
        // holding turns the page.
        arrasto(p0, DragEvent.ACTION_DRAG_LOCATION, 10, 10, a, false);
        arrasto(p0, DragEvent.ACTION_DRAG_LOCATION, p0.getWidth() - 2, 60, a, false);
        // a borda conta o tempo do relógio real
        for (int i = 0; i < 12; i++) {
            try { Thread.sleep(80); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Holding past the last page creates a second one. The current page is 1 plus the offset
        // of the page in front of the home pages.
        assertEquals(2, l.model.paginas);
        assertEquals(1 + l.deslocamento, l.workspace.atual);
        CellLayout p1 = l.paginas.get(1);
        float[] c = celula(p1, 3, 2);
        assertTrue(arrasto(p1, DragEvent.ACTION_DROP, c[0], c[1], a, false));
        // The drag ends with a result of true, which matches the accepted drop.
        arrasto(l.raiz, DragEvent.ACTION_DRAG_ENDED, 0, 0, a, true);
        rodar();
        assertEquals(1, notas.pagina);
        assertEquals(3, notas.x);
        assertTrue(achar(l.paginas.get(1), "Notas") != null);

        // Column 4 is the last of the 5 dock cells set in limpo.
        assertTrue(levar(l, iv(l, "Notas"), l.dock, 4, 0));
        assertEquals("dock", notas.onde);
        assertTrue(achar(l.dockCaixa, "Notas") != null);
    }

    /** Solta o item no alvo da barra de soltar com essa etiqueta. */
    static void soltarNaBarra(Launcher l, View item, String alvo) {
        // The long click starts the drag and fills l.arrasto. The drop is sent at (5,5) inside the
        // target found by its tag.
        item.performLongClick();
        Launcher.Arrasto a = l.arrasto;
        View b = l.barraSoltar.findViewWithTag(alvo);
        arrasto(b, DragEvent.ACTION_DROP, 5, 5, a, false);
        arrasto(l.raiz, DragEvent.ACTION_DRAG_ENDED, 0, 0, a, false);
        rodar();
    }

    @Test public void barraDeSoltarRemoveMostraInfoEDesinstala() {
        Launcher l = limpo(this);
        app(l, "com.exemplo.notas", "home", 0, 0, 0);
        montar(l);
        soltarNaBarra(l, iv(l, "Notas"), "info");
        Intent i = aberta();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("com.exemplo.notas", i.getData().getSchemeSpecificPart());
        soltarNaBarra(l, iv(l, "Notas"), "desinstalar");
        i = aberta();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:com.exemplo.notas", i.getDataString());
        // Only one window may exist here, so no long-click menu may open after a drop on a target.
        assertTrue("o menu não abre após soltar num alvo", janelas().size() == 1);
        soltarNaBarra(l, iv(l, "Notas"), "remover");
        assertNull(achar(l.raiz, "Notas"));
        // Removing takes the app out of the model as well as off the screen.
        assertFalse(l.model.temApp(l.store.acharPacote("com.exemplo.notas").chave()));
    }
}
