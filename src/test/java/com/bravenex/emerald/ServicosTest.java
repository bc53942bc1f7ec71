package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** GestureService (ações globais pelos gestos) e PinShortcut (atalhos que os apps pedem para fixar). */
@Config(shadows = SombraBarraDeStatus.class)
public class ServicosTest extends Base {

    static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    /** O botão início na tela inicial faz a ação escolhida para ele. */
    void botaoInicio(String acao) {
        Prefs.put("gesto_home", acao);
        controle.newIntent(new Intent(HOME));
        rodar();
    }

    @Test public void comOServicoLigadoOsGestosViramAcoesGlobais() {
        iniciarSemBoasVindas();
        controle.windowFocusChanged(true);
        // o sistema liga o serviço de acessibilidade ativado
        ServiceController<GestureService> sc = Robolectric.buildService(GestureService.class).create();
        sc.get().onBind(new Intent(AccessibilityService.SERVICE_INTERFACE));
        sc.get().onServiceConnected();
        for (String a : new String[]{"bloquear", "recentes", "notificacoes", "ajustes_rapidos"}) botaoInicio(a);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
                AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS), shadowOf(sc.get()).getGlobalActionsPerformed());
        assertNull(SombraBarraDeStatus.aberto);

        sc.unbind().destroy();
        botaoInicio("ajustes_rapidos");
        assertEquals("sem o serviço, a barra de status abre", "ajustes_rapidos", SombraBarraDeStatus.aberto);
        botaoInicio("notificacoes");
        assertEquals("notificacoes", SombraBarraDeStatus.aberto);
        botaoInicio("bloquear");
        tocar(topo(), "Abrir Acessibilidade");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, aberta().getAction());
    }

    @Test public void atalhoPedidoApareceNaTelaComOLauncherAberto() {
        Launcher l = iniciarSemBoasVindas();
        Robolectric.buildActivity(PinShortcut.class, FixarAtalho.pedir("com.exemplo.notas", "compras")).setup();
        rodar();
        assertNotNull(achar(l.workspace, "Lista de compras"));
    }

    @Test public void atalhoPedidoSemOLauncherFicaGravadoNaTela() {
        iniciarSemBoasVindas();
        controle.pause().stop().destroy();
        controle = null;
        Intent pedido = FixarAtalho.pedir("com.exemplo.notas", "compras");
        assertTrue(Robolectric.buildActivity(PinShortcut.class, pedido).setup().get().isFinishing());
        Launcher l = iniciar();
        assertNotNull("lido do home.json", achar(l.workspace, "Lista de compras"));
    }
}
