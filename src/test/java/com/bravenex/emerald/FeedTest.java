package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Issue 8: o feed do Google na primeira página, contra o overlay e a ponte de mentira. */
public class FeedTest extends Base {

    OverlayFicticio overlay = new OverlayFicticio();

    /** Espera o feed ficar como esperado: a consulta de conteúdo corre numa thread própria. */
    static void esperar(Launcher l, boolean pronto) throws InterruptedException {
        for (int i = 0; i < 100 && l.feedAtivo() != pronto; i++) {
            Thread.sleep(10);
            rodar();
        }
        assertEquals("feed pronto", pronto, l.feedAtivo());
    }

    static boolean temNoticias(Launcher l) {
        for (int i = 0; i < l.workspace.getChildCount(); i++)
            if (l.workspace.getChildAt(i) instanceof NewsPage) return true;
        return false;
    }

    @Test public void comOOverlayAPrimeiraPaginaEOFeed() throws Exception {
        OverlayFicticio.instalar(FeedGoogle.GOOGLE, overlay);
        Launcher l = iniciarSemBoasVindas();
        esperar(l, true);
        System.out.println(overlay.chamadas);
        assertTrue(overlay.anexado);
        assertEquals(3, overlay.estado);
        assertNull(l.noticias);
        assertFalse(temNoticias(l));
        assertEquals(0, l.deslocamento);
    }
}
