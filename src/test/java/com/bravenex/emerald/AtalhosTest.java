package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.view.View;

import org.junit.Test;

import java.util.Collections;

/** Build issue: the Launcher starts with the stand-in apps, and app shortcuts list, pin and open. */
public class AtalhosTest extends Base {

    @Test public void iniciaMostrandoOsAppsNoDock() {
        Launcher l = iniciarSemBoasVindas();
        for (String app : new String[]{"Telefone", "Mensagens", "Navegador", "Câmera"})
            assertNotNull(app + " no dock", achar(l.dockCaixa, app));
        assertTrue(textos(l.raiz).contains("Buscar"));
    }

    @Test public void menuDoAppListaOsAtalhosETocarAbreUm() {
        Launcher l = iniciarSemBoasVindas();
        l.adicionarNaTela(l.store.acharPacote("com.exemplo.notas"));
        rodar();
        View notas = achar(l.raiz, "Notas");
        notas.performLongClick();
        rodar();
        View menu = topo();
        assertNotNull(achar(menu, "Nova nota"));
        assertNotNull(achar(menu, "Lista de compras"));
        tocar(menu, "Lista de compras");
        Intent i = aberta();
        assertEquals(AppsFicticios.componente("com.exemplo.notas"), i.getComponent());
        assertEquals("compras", i.getStringExtra("atalho"));
    }

    @Test public void semPermissaoDeAtalhosOMenuNaoOsMostra() {
        Launcher l = iniciarSemBoasVindas();
        org.robolectric.Shadows.shadowOf(AppsFicticios.launcherApps()).setHasShortcutHostPermission(false);
        Ui.Folha f = new Ui.Folha(l, "Notas");
        Atalhos.adicionarAoMenu(l, f, l.store.acharPacote("com.exemplo.notas"));
        assertEquals(0, f.lista.getChildCount());
    }

    @Test public void atalhoFixadoNaTelaMostraORotuloEAbre() {
        Launcher l = iniciarSemBoasVindas();
        AppsFicticios.launcherApps().pinShortcuts("com.exemplo.notas",
                Collections.singletonList("nova"), Process.myUserHandle());
        assertNull("só o fixado é achado", Atalhos.achar(l, "com.exemplo.notas", "compras", 0));
        HomeModel.Item it = l.model.novo("atalho");
        it.pkg = "com.exemplo.notas";
        it.atalhoId = "nova";
        it.serial = Atalhos.serial(l, Process.myUserHandle());
        int[] lugar = l.model.espacoLivre(0, 1, 1, Prefs.i("colunas"), Prefs.i("linhas"));
        it.pagina = lugar[0]; it.x = lugar[1]; it.y = lugar[2];
        l.model.item(it);
        l.montarPaginas();
        rodar();
        View v = achar(l.raiz, "Nova nota");
        assertNotNull("rótulo vem do atalho fixado", v);
        v.performClick();
        rodar();
        assertEquals("nova", aberta().getStringExtra("atalho"));
    }
}
