/*
 * Drives the launcher's home screen with synthetic touches and home intents. It then checks either
 * the launcher's own state (drawer, search, edit mode, current page, open folder) or the global
 * actions recorded by the GestureService shadow. One-finger gestures come from HomeBase and
 * two-finger ones from dois, and every gesture ends with rodar so that posted work runs before an
 * assertion. Tests that expect global actions must build the service first, since the recorded
 * list belongs to its shadow.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.List;

/** Gestos da tela inicial, o botão início com cada ação dos Ajustes e o voltar. */
public class GestosTest extends HomeBase {

    /**
     * create() runs only onCreate, so onServiceConnected is called by hand to take the service
     * through its connection step before any gesture arrives.
     */
    GestureService acessibilidade() {
        GestureService g = Robolectric.buildService(GestureService.class).create().get();
        g.onServiceConnected();
        return g;
    }

    /** Dois dedos: descem juntos de y0 a y1, ou (pinça) se aproximam na diagonal. */
    static void dois(Launcher l, float x, float y0, float y1, boolean pinca) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        // Pointer down and up actions carry the index of the changing pointer in their high bits;
        // this value marks index 1, the second finger.
        int dedo1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] acoes = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | dedo1, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | dedo1};
        for (int i = 0; i < 6; i++) {
            // The vertical fraction clamp(i - 1, 0, 3) / 3 gives 0, 0, 1/3, 2/3, 1, 1 for i =
            // 0..5, so the fingers reach y1 at i = 4. Without pinca they stay 80 px apart on one
            // row. With pinca the half gap s = dy shrinks 150, 134, 118, 102, 86, 70, so the
            // fingers close in along a diagonal.
            float y = y0 + (y1 - y0) * Math.max(0, Math.min(3, i - 1)) / 3, s = pinca ? 150 - 16 * i : 40, dy = pinca ? s : 0;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = x - s; a.y = y - dy; b.x = x + s; b.y = y + dy;
            // Only the first pointer entry is read while pointerCount is 1, and consecutive events
            // are stamped 30 ms apart.
            MotionEvent e = MotionEvent.obtain(t, t + i * 30, acoes[i], i == 0 ? 1 : 2, pp,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
            l.raiz.dispatchTouchEvent(e);
            e.recycle();
        }
        ev(l, t, t + 200, MotionEvent.ACTION_UP, x, y1);
        rodar();
    }

    @Test public void gestosDaTelaRodamAsAcoesEscolhidas() {
        Launcher l = iniciarSemBoasVindas();
        GestureService g = acessibilidade();
        List<Integer> globais = shadowOf(g).getGlobalActionsPerformed();
        int w = l.raiz.getWidth(), h = l.raiz.getHeight();
        // para cima, começando embaixo (zona "baixo"): abre a gaveta
        arrastar(l, w / 2f, h * 0.62f, w / 2f, h * 0.2f, 6, 20);
        // A swipe starting at 62% of the height opens nothing and one starting at 70% opens the
        // drawer, so the bottom zone begins between those heights; a null gaveta counts as closed.
        assertFalse("fora da zona não vale", l.gaveta != null && l.gaveta.aberta());
        arrastar(l, w / 2f, h * 0.7f, w / 2f, h * 0.3f, 6, 20);
        assertTrue(l.gaveta.aberta());
        l.fecharPaineis();
        // para baixo, começando no alto: notificações
        arrastar(l, w / 2f, h * 0.1f, w / 2f, h * 0.5f, 6, 20);
        assertEquals(Arrays.asList(4), globais);
        // dois dedos para baixo: ajustes rápidos
        dois(l, w / 2f, h * 0.4f, h * 0.8f, false);
        assertEquals(Arrays.asList(4, 5), globais);
        // pinça: editar
        dois(l, w / 2f, h * 0.5f, h * 0.5f, true);
        // The pinch keeps both fingers at mid height and only closes the gap between them, so it
        // enters edit mode without adding a global action.
        assertTrue(l.editando);
        l.sairEdicao();
        // toque duplo num espaço vazio
        Prefs.put("gesto_duplo", "recentes");
        long t = SystemClock.uptimeMillis();
        float x = w / 2f, y = h * 0.35f;
        // Two 50 ms taps, 70 ms apart on an empty spot, all sharing one down time.
        ev(l, t, t, MotionEvent.ACTION_DOWN, x, y);
        ev(l, t, t + 50, MotionEvent.ACTION_UP, x, y);
        ev(l, t, t + 120, MotionEvent.ACTION_DOWN, x, y);
        ev(l, t, t + 170, MotionEvent.ACTION_UP, x, y);
        rodar();
        assertEquals(Arrays.asList(4, 5, 3), globais);
    }

    @Test public void botaoInicioRodaCadaAcaoDosAjustes() {
        Launcher l = iniciarSemBoasVindas();
        GestureService g = acessibilidade();
        List<Integer> globais = shadowOf(g).getGlobalActionsPerformed();
        CameraManager cm = (CameraManager) l.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", cc);
        app(l, "com.exemplo.notas", "home", 0, 0, 0);
        l.model.paginas = 2;
        montar(l);
        controle.windowFocusChanged(true);
        // Each round sets the action, leaves the initial page, and delivers a home intent as a
        // home press does while the launcher is in front. The default case proves that actions
        // with no visible effect leave the page alone.
        for (String a : Launcher.ACOES) {
            Prefs.put("gesto_home", a);
            l.workspace.irPara(l.paginaVisualInicial() + 1, false);
            int janelas = janelas().size();
            // The result is discarded to clear an activity already recorded as started, so the
            // ajustes_emerald check sees only what this press started.
            aberta();
            controle.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            rodar();
            switch (a) {
                case "gaveta": assertTrue(l.gaveta.aberta()); break;
                case "busca": assertTrue(l.busca.aberta()); break;
                case "inicio": assertEquals(l.paginaVisualInicial(), l.workspace.atual); break;
                case "editar": assertTrue(l.editando); l.sairEdicao(); break;
                case "ajustes_emerald":
                    assertEquals(SettingsActivity.class.getName(), aberta().getComponent().getClassName()); break;
                case "noticias": assertEquals(0, l.workspace.atual); break;
                case "lanterna": assertTrue(shadowOf(cm).getTorchMode("0")); break;
                case "widgets": case "papel": assertTrue(a, janelas().size() > janelas); break;
                default: assertEquals(l.paginaVisualInicial() + 1, l.workspace.atual);
            }
            l.fecharPaineis();
            rodar();
        }
        // pelo serviço de acessibilidade
        assertEquals(Arrays.asList(4, 5, 8, 3), globais);
        Prefs.put("gesto_home", "app:" + l.store.acharPacote("com.exemplo.mapas").chave());
        aberta();
        controle.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        rodar();
        assertEquals(AppsFicticios.componente("com.exemplo.mapas"), aberta().getComponent());
        // The torch is still on from the lanterna round of the loop, so this press must switch it
        // off.
        Prefs.put("gesto_home", "lanterna");
        controle.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        rodar();
        assertFalse("segunda vez desliga", shadowOf(cm).getTorchMode("0"));
    }

    @Test public void voltarFechaACamadaAbertaSenaoVaiAPaginaInicial() {
        Launcher l = iniciarSemBoasVindas();
        pasta(l, "pequena", 0, 0, 0, "com.exemplo.mapas", "com.exemplo.galeria");
        l.model.paginas = 2;
        montar(l);
        tocar(l.raiz, "Minha");
        assertTrue(l.pastaAberta.aberta());
        l.workspace.irPara(l.paginaVisualInicial() + 1, false);
        l.onBackPressed();
        rodar();
        assertFalse(l.pastaAberta.aberta());
        assertEquals(l.paginaVisualInicial() + 1, l.workspace.atual);
        // With no folder open, back first leaves edit mode, and only a further back returns to the
        // initial page.
        l.entrarEdicao();
        l.onBackPressed();
        assertFalse(l.editando);
        l.onBackPressed();
        rodar();
        assertEquals(l.paginaVisualInicial(), l.workspace.atual);
    }
}
