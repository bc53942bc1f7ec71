/*
 * Tests shortcuts shown in the app menu and pinned through the system's pin request. menuDasNotas
 * puts Notas on the screen, long-presses it and returns the menu window. The tests check that each
 * published shortcut appears once, that a tap opens it, that no rows appear without host
 * permission, and that a shortcut pinned through PinShortcut appears with its label and opens.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

/** Build issue: app shortcuts list in the app's menu, pin through the system's request and open. */
public class AtalhosTest extends Base {

    /** Põe as Notas na tela e as segura: o menu do app. */
    static View menuDasNotas(Launcher l) {
        l.adicionarNaTela(l.store.acharPacote("com.exemplo.notas"));
        rodar();
        achar(l.raiz, "Notas").performLongClick();
        rodar();
        // The menu is the newest window, opened by the long press.
        return topo();
    }

    @Test public void menuDoAppListaCadaAtalhoUmaVezETocarAbreUm() {
        View menu = menuDasNotas(iniciarSemBoasVindas());
        List<String> t = textos(menu);
        // A count of exactly 1 fails if a shortcut is listed both as dynamic and as manifest.
        assertEquals(t.toString(), 1, Collections.frequency(t, "Nova nota"));
        assertEquals(t.toString(), 1, Collections.frequency(t, "Lista de compras"));
        tocar(menu, "Lista de compras");
        Intent i = aberta();
        assertEquals(AppsFicticios.componente("com.exemplo.notas"), i.getComponent());
        assertEquals("compras", i.getStringExtra("atalho"));
    }

    @Test public void semPermissaoDeAtalhosOMenuNaoOsMostra() {
        Launcher l = iniciarSemBoasVindas();
        // The permission is turned off after the launcher starts but before the menu opens.
        org.robolectric.Shadows.shadowOf(AppsFicticios.launcherApps()).setHasShortcutHostPermission(false);
        View menu = menuDasNotas(l);
        assertNull(achar(menu, "Nova nota"));
        assertNotNull(achar(menu, "Informações do app"));
    }

    @Test public void atalhoFixadoPeloPedidoMostraORotuloEAbre() {
        Launcher l = iniciarSemBoasVindas();
        // Building the PinShortcut activity with the request for "nova" is what pins it to the
        // home screen.
        Robolectric.buildActivity(PinShortcut.class, FixarAtalho.pedir("com.exemplo.notas", "nova")).setup();
        rodar();
        View v = achar(l.workspace, "Nova nota");
        assertNotNull("rótulo vem do atalho fixado", v);
        v.performClick();
        rodar();
        assertEquals("nova", aberta().getStringExtra("atalho"));
    }
}
