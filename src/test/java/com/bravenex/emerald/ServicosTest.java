/*
 * Tests two services in the absence of others: with SombraBarraDeStatus recording which status bar
 * panel was opened, the home button's chosen action is carried out on the home screen, and a
 * pinned-shortcut request is handled while no launcher is running. botaoInicio sets gesto_home and
 * then delivers a new HOME intent to the running launcher. In the second case, PinShortcut writes
 * the shortcut and finishes, and a freshly started launcher shows it.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Sem o GestureService, o botão início usa a barra de status; PinShortcut sem o launcher aberto. */
@Config(shadows = SombraBarraDeStatus.class)
public class ServicosTest extends Base {

    /**
     * Each use wraps this shared template in new Intent(HOME), so delivered intents never modify
     * the static one.
     */
    static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    /** O botão início na tela inicial faz a ação escolhida para ele. */
    void botaoInicio(String acao) {
        Prefs.put("gesto_home", acao);
        controle.newIntent(new Intent(HOME));
        rodar();
    }

    @Test public void semOServicoABarraDeStatusAbreEBloquearPedeAcessibilidade() {
        iniciarSemBoasVindas();
        // Window focus is given before the presses that follow.
        controle.windowFocusChanged(true);
        botaoInicio("ajustes_rapidos");
        assertEquals("ajustes_rapidos", SombraBarraDeStatus.aberto);
        botaoInicio("notificacoes");
        assertEquals("notificacoes", SombraBarraDeStatus.aberto);
        botaoInicio("bloquear");
        tocar(topo(), "Abrir Acessibilidade");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, aberta().getAction());
    }

    @Test public void atalhoPedidoSemOLauncherFicaGravadoNaTela() {
        iniciarSemBoasVindas();
        // The launcher is destroyed and its controller cleared, so PinShortcut runs with no
        // launcher open; iniciar later builds a new one.
        controle.pause().stop().destroy();
        controle = null;
        Intent pedido = FixarAtalho.pedir("com.exemplo.notas", "compras");
        assertTrue(Robolectric.buildActivity(PinShortcut.class, pedido).setup().get().isFinishing());
        Launcher l = iniciar();
        assertNotNull("lido do home.json", achar(l.workspace, "Lista de compras"));
    }
}
