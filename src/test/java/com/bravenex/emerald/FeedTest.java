/*
 * Checks how the launcher's first page chooses between an external feed and its own news page,
 * using a fictitious overlay service and a fictitious bridge. When a provider binds and reports
 * content, feedAtivo turns true and the NewsPage is removed from the workspace; otherwise the news
 * page stays. The local esperar joins the "feed" thread so that the content query has finished
 * before asserting. Gestures are fed in as synthetic MotionEvents, and lifecycle calls through
 * controle check that the overlay receives state values and is finally detached. The overlay
 * records its calls in order, so tests compare exact sequences.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Issue 8: o feed do Google na primeira página, contra o overlay e a ponte de mentira. */
public class FeedTest extends Base {

    /**
     * A fresh instance for each test; it keeps its attach flag, last state and the ordered list of
     * calls it received.
     */
    OverlayFicticio overlay = new OverlayFicticio();

    /** Espera o feed decidir: a consulta de conteúdo corre na thread "feed". */
    static void esperar(Launcher l, boolean pronto) throws InterruptedException {
        // rodar runs first so the launcher can start the thread, the join waits at most 5 s, and
        // the second rodar runs main-looper work queued meanwhile. If no thread named "feed"
        // exists, the loop simply waits for nothing.
        rodar();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("feed".equals(t.getName())) t.join(5000);
        rodar();
        assertEquals("feed pronto", pronto, l.feedAtivo());
    }

    static boolean temNoticias(Launcher l) {
        // A NewsPage among the workspace children is how the tests tell the fallback apart from
        // the feed.
        for (int i = 0; i < l.workspace.getChildCount(); i++)
            if (l.workspace.getChildAt(i) instanceof NewsPage) return true;
        return false;
    }

    @Test public void comOOverlayAPrimeiraPaginaEOFeed() throws Exception {
        OverlayFicticio.instalar(FeedGoogle.GOOGLE, overlay);
        Launcher l = iniciarSemBoasVindas();
        esperar(l, true);
        assertTrue(overlay.anexado);
        assertEquals(3, overlay.estado);
        assertNull(l.noticias);
        assertFalse(temNoticias(l));
        assertEquals(0, l.deslocamento);
    }

    /** Arrasta o dedo para a direita na primeira página, rápido, e solta. */
    static void puxar(Launcher l) {
        View raiz = l.getWindow().getDecorView();
        int[] xy = new int[2];
        l.workspace.getLocationInWindow(xy);
        float y = xy[1] + l.workspace.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // X offsets from the workspace's left edge: down at 40, moves to 60, 100 and 160, and up
        // at 160. Events are 10 ms apart, which makes a fast rightward swipe.
        int[] xs = {40, 60, 100, 160, 160};
        for (int i = 0; i < xs.length; i++) {
            int acao = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10L, acao, xy[0] + xs[i], y, 0);
            raiz.dispatchTouchEvent(e);
            e.recycle();
        }
        rodar();
    }

    @Test public void puxarAbreOFeedEHomeOuVoltarFecham() throws Exception {
        OverlayFicticio.instalar(FeedGoogle.GOOGLE, overlay);
        Launcher l = iniciarSemBoasVindas();
        esperar(l, true);
        overlay.chamadas.clear();
        puxar(l);
        assertEquals("[iniciarRolagem, rolar 0.125, rolar 0.3125, terminarRolagem, abrir 1]",
                overlay.chamadas.toString());
        assertTrue(l.feed.aberto());
        // While open, the workspace is shifted by a quarter of its width and the dock box is
        // hidden.
        assertEquals(l.workspace.getWidth() * 0.25f, l.workspace.getTranslationX(), 0.01f);
        assertEquals(0f, l.dockCaixa.getAlpha(), 0.01f);

        // A HOME intent delivered to the running activity must close the feed and leave the
        // workspace on page 0.
        controle.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        rodar();
        assertEquals("fechar 1", overlay.chamadas.get(overlay.chamadas.size() - 1));
        assertFalse(l.feed.aberto());
        assertEquals(0f, l.workspace.getTranslationX(), 0.01f);
        assertEquals(0, l.workspace.atual);

        puxar(l);
        assertTrue(l.feed.aberto());
        overlay.voltar();
        rodar();
        assertFalse(l.feed.aberto());
        assertEquals(1f, l.dockCaixa.getAlpha(), 0.01f);
    }

    static ShadowApplication sistema() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test public void aPonteETentadaPrimeiroEEntregaOOverlay() throws Exception {
        ComponentName google = OverlayFicticio.instalar(FeedGoogle.GOOGLE, overlay);
        PonteFicticia ponte = new PonteFicticia(google, overlay);
        OverlayFicticio.instalar(FeedGoogle.PONTE, ponte);
        Launcher l = iniciarSemBoasVindas();
        esperar(l, true);
        assertTrue("a ponte foi pedida", ponte.flags != -1);
        // Only one service is started, the bridge's; the overlay is reached through it.
        assertEquals(1, sistema().getAllStartedServices().size());
        assertEquals(FeedGoogle.PONTE, sistema().getAllStartedServices().get(0).getPackage());
        assertTrue(overlay.anexado);
        assertFalse(temNoticias(l));
    }

    @Test public void semOferecedorRecusadoOuSemConteudoFicaANoticia() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        esperar(l, false);
        assertTrue("ninguém oferece o feed", temNoticias(l));

        ComponentName google = OverlayFicticio.instalar(FeedGoogle.GOOGLE, overlay);
        // Makes bindService throw, so the launcher must survive a refused binding and keep the
        // news page.
        sistema().setThrowInBindService(new SecurityException("recusado"));
        l = reiniciar();
        esperar(l, false);
        assertTrue("ligação recusada", temNoticias(l));
        sistema().setThrowInBindService(null);

        overlay.conteudo = false;
        l = reiniciar();
        esperar(l, false);
        assertTrue("o overlay anexou mas não tem conteúdo", overlay.anexado);
        assertTrue(temNoticias(l));

        // a ponte recusa a ligação: passa para o app de busca
        overlay.conteudo = true;
        ComponentName ponte = OverlayFicticio.instalar(FeedGoogle.PONTE,
                new PonteFicticia(google, overlay));
        // With the bridge unbindable, the launcher must fall back to the overlay app itself, so
        // the feed still comes up.
        sistema().declareComponentUnbindable(ponte);
        l = reiniciar();
        esperar(l, true);
        assertFalse(temNoticias(l));
    }

    @Test public void servicoQueCaiVoltaANoticiaEReconecta() throws Exception {
        ComponentName google = OverlayFicticio.instalar(FeedGoogle.GOOGLE, overlay);
        Launcher l = iniciarSemBoasVindas();
        esperar(l, true);
        // A disconnect callback turns the feed off and brings the news page back. onBindingDied
        // then triggers a fresh bind, which shows up as a second started service.
        l.feed.onServiceDisconnected(google);
        rodar();
        assertFalse(l.feedAtivo());
        assertTrue(temNoticias(l));
        l.feed.onBindingDied(google);
        rodar();
        esperar(l, true);
        assertFalse(temNoticias(l));
        assertEquals("ligou de novo", 2, sistema().getAllStartedServices().size());
    }

    @Test public void pausaRetomadaEFimMandamEstadoEDesanexam() throws Exception {
        OverlayFicticio.instalar(FeedGoogle.GOOGLE, overlay);
        Launcher l = iniciarSemBoasVindas();
        esperar(l, true);
        assertEquals(3, overlay.estado);
        controle.pause();
        assertEquals(1, overlay.estado);
        controle.resume();
        assertEquals(3, overlay.estado);
        // After the full teardown, the overlay must end at state 0, its last call must be a
        // detach, and its one service connection must be unbound.
        controle.pause().stop().destroy();
        controle = null;
        assertEquals(0, overlay.estado);
        assertEquals("desanexar 0", overlay.chamadas.get(overlay.chamadas.size() - 1));
        assertFalse(overlay.anexado);
        assertEquals(1, sistema().getUnboundServiceConnections().size());
    }
}
