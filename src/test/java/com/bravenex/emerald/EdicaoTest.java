/*
 * Drives the per-app edit menu that is reached by long-pressing an app in the drawer: renaming,
 * changing category, hiding, swapping icons and locking with a PIN. After each group of changes
 * the launcher is restarted to check that the AppStore kept them. The editar helper closes open
 * panels, reopens the drawer, long-presses the app by its label and walks to the requested item.
 * Each call must therefore name the app by its current label, for instance "Diário" after the
 * rename.
 */
package com.bravenex.emerald;

import static com.bravenex.emerald.GavetaTest.gaveta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 4: editar um app (segurar na gaveta, "Editar"). */
public class EdicaoTest extends Base {

    /**
     * Panels are closed first so that gaveta shows the drawer afresh; the rodar calls run queued
     * UI work, so the menu sheet exists before topo() is read.
     */
    static void editar(Launcher l, String app, String item) {
        l.fecharPaineis();
        rodar();
        achar(gaveta(l).d.getWindow().getDecorView(), app).performLongClick();
        rodar();
        tocar(topo(), "Editar");
        tocar(topo(), item);
    }

    /**
     * Finds an app by the last part of its fictitious package; "notas" looks up com.exemplo.notas.
     */
    static AppStore.App app(Launcher l, String pkg) { return l.store.acharPacote("com.exemplo." + pkg); }

    @Test public void renomearMudarCategoriaEOcultarSobrevivemAoReinicio() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        editar(l, "Notas", "Renomear");
        digitar("Diário");
        editar(l, "Diário", "Mudar categoria");
        tocar(topo(), "+ Nova categoria");
        digitar("Leitura");
        editar(l, "Mapas", "Ocultar da gaveta");
        l = reiniciar();
        assertEquals("Diário", app(l, "notas").rotulo);
        // A category created here is stored with a "u:" prefix, while choosing "Automática" brings
        // back a built-in "g:" key, as checked further down.
        assertEquals("u:Leitura", app(l, "notas").categoria);
        assertFalse(GavetaTest.rotulos(gaveta(l).filtrados()).contains("Mapas"));
        BuscaTest.buscar(l, "mapas");
        assertNull(achar(topo(), "Mapas"));

        editar(l, "Diário", "Renomear");
        digitar("");
        assertEquals("nome vazio volta ao original", "Notas", app(l, "notas").rotulo);
        editar(l, "Notas", "Mudar categoria");
        tocar(topo(), "Automática");
        assertEquals("g:diaadia", app(l, "notas").categoria);
        l.fecharPaineis();
        rodar();
        // Once hidden, the app is reachable only through the drawer's "Apps ocultos" view; the
        // search above found nothing.
        GavetaTest.menuGaveta(gaveta(l), "Apps ocultos");
        achar(topo(), "Mapas").performLongClick();
        rodar();
        tocar(topo(), "Editar");
        tocar(topo(), "Mostrar na gaveta");
        assertTrue(l.store.ocultos.isEmpty());
    }

    @Test public void iconeDeOutroAppOuGlifoVoltarELimparTodos() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        editar(l, "Notas", "Trocar ícone");
        tocar(topo(), "Ícone de outro app");
        campo(topo()).setText("mapa");
        // Clicks the first grid result for "mapa", so the notes app takes the maps icon, and
        // IconProvider must then return matching icons for both apps.
        achar(topo(), GridView.class).performItemClick(null, 0, 0);
        rodar();
        IconProvider ip = IconProvider.get(l);
        assertTrue(ip.app(app(l, "notas")).sameAs(ip.app(app(l, "mapas"))));
        editar(l, "Notas", "Trocar ícone");
        tocar(topo(), "Voltar ao original");
        assertFalse(ip.app(app(l, "notas")).sameAs(ip.app(app(l, "mapas"))));
        for (String a : new String[]{"Notas", "Agenda"}) {
            editar(l, a, "Trocar ícone");
            tocar(topo(), "Ícones do Emerald");
            // Both apps get the glyph at grid position 3. After "Voltar ao original" cleared the
            // earlier swap, the store must hold exactly these two entries.
            achar(topo(), GridView.class).performItemClick(null, 3, 3);
            rodar();
        }
        l = reiniciar();
        assertTrue(l.store.icones.get(app(l, "agenda").chave()).startsWith("glifo:"));
        assertEquals(2, l.store.icones.size());
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("tela", "icones")).setup().get();
        tocar(s.getWindow().getDecorView(), "Voltar todos os ícones ao original");
        assertTrue(reiniciar().store.icones.isEmpty());
    }

    @Test public void bloquearCriaOPinEOBloqueioFicaSalvo() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        // Each row is one attempt. A 2-digit PIN is rejected at the first entry, a mismatched
        // confirmation at the second, and only the third, matching pair creates the PIN and locks
        // the app, which the i == 2 check reflects.
        String[][] pins = {{"12"}, {"1234", "4321"}, {"1234", "1234"}};
        String[] avisos = {"O PIN precisa ter pelo menos 4 números", "Os PINs não são iguais", "PIN criado"};
        for (int i = 0; i < 3; i++) {
            editar(l, "Notas", "Bloquear com PIN");
            for (String p : pins[i]) digitar(p);
            assertEquals(avisos[i], ShadowToast.getTextOfLatestToast());
            assertEquals(i == 2, l.store.bloqueados.contains(app(l, "notas").chave()));
        }
        l = reiniciar();
        assertTrue("o bloqueio fica salvo", l.store.bloqueados.contains(app(l, "notas").chave()));
    }
}
