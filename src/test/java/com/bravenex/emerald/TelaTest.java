/*
 * Tests home-screen interaction on HomeBase: swiping pages with each transition, the fling and
 * return thresholds, endless scrolling, the long-press menu and edit mode, item menus and shaking,
 * the pages menu, the search bar menu, and notification badges. Swipes are synthetic MotionEvents
 * sent through ev and arrastar. Scroll animation only advances as frames are drawn, which quadros
 * provides by stepping the looper and drawing the root. foto renders a view to a bitmap, so badge
 * styles can be compared pixel by pixel.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/** Páginas, efeitos ao deslizar, menu da tela, modo de edição, menus dos itens, busca e badges. */
public class TelaTest extends HomeBase {

    @Test public void deslizaComCadaEfeitoArremessaVoltaERolaSemFim() {
        Launcher l = ArrastoTest.limpo(this);
        // Three pages are set directly in the model before montar builds them.
        l.model.paginas = 3;
        montar(l);
        // ini is the workspace index of the first page, which may differ from model page 0 by
        // deslocamento.
        int w = l.workspace.getWidth(), y = l.raiz.getHeight() / 2, ini = l.paginaVisualInicial();
        for (String ef : Arrays.asList("deslizar", "cubo", "zoom", "sumir", "carta")) {
            Prefs.put("transicao", ef);
            l.workspace.irPara(ini, false);
            long t = SystemClock.uptimeMillis();
            ev(l, t, t, MotionEvent.ACTION_DOWN, w * .8f, y);
            // Four moves of 15% of the width, 200 ms apart, take the finger from 0.8w down to 0.2w
            // while the scroll is still partway.
            for (int i = 1; i <= 4; i++) ev(l, t, t + i * 200, MotionEvent.ACTION_MOVE, w * (.8f - .15f * i), y);
            View prox = l.workspace.getChildAt(ini + 1);
            // The scroll is expressed in pages relative to ini; for example, scrollX = 1.5w with
            // ini = 1 gives 0.5.
            float meio = l.workspace.getScrollX() / (float) w - ini;
            assertTrue(ef + meio, meio > .3f && meio < .7f);
            switch (ef) {
                case "cubo": assertNotEquals(0f, prox.getRotationY(), .01f); break;
                case "zoom": assertTrue(l.workspace.getChildAt(ini).getScaleX() < 1f); break;
                case "sumir": case "carta": assertTrue(prox.getAlpha() < 1f); break;
                // The plain slide, "deslizar", must leave the next page fully opaque.
                default: assertEquals(1f, prox.getAlpha(), 0);
            }
            // Lifting at 0.2w ends the swipe, and quadros lets the settle animation finish before
            // the page and dots are checked.
            ev(l, t, t + 1000, MotionEvent.ACTION_UP, w * .2f, y);
            quadros(l);
            assertEquals(ef, ini + 1, l.workspace.atual);
            assertEquals(ini + 1, l.dots.posicao, .01f);
        }
        // pouco e devagar: volta; pouco e rápido: passa
        l.workspace.irPara(ini, false);
        // The same 15% distance is dragged twice; only the step count and interval change, which
        // decides whether the page returns or advances.
        arrastar(l, w * .6f, y, w * .45f, y, 5, 200);
        assertEquals(ini, l.workspace.atual);
        arrastar(l, w * .6f, y, w * .45f, y, 3, 10);
        assertEquals(ini + 1, l.workspace.atual);
        l.workspace.irPara(l.workspace.paginas() - 1, false);
        // At the last page, a swipe stays put until rolagem_infinita is turned on; then the same
        // swipe wraps to page 0.
        arrastar(l, w * .8f, y, w * .2f, y, 5, 20);
        assertEquals(l.workspace.paginas() - 1, l.workspace.atual);
        Prefs.put("rolagem_infinita", true);
        arrastar(l, w * .8f, y, w * .2f, y, 5, 20);
        assertEquals(0, l.workspace.atual);
        quadros(l);
        assertEquals(0, l.dots.posicao, .01f);
    }

    /** Desenha a tela quadro a quadro, como a tela do celular, para a rolagem andar. */
    static void quadros(Launcher l) {
        Canvas c = new Canvas(Bitmap.createBitmap(l.raiz.getWidth(), l.raiz.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty frames at 20 ms each give 600 ms of simulated time, with each draw pushing the
        // scroll forward.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            l.raiz.draw(c);
        }
    }

    @Test public void segurarVazioAbreMenuEEdicaoMostraGradeAtePronto() {
        Launcher l = ArrastoTest.limpo(this);
        montar(l);
        long t = SystemClock.uptimeMillis();
        float x = l.raiz.getWidth() / 2f, y = l.raiz.getHeight() / 3f;
        ev(l, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Holding for 800 ms on the looper before lifting goes past Android's default long-press
        // timeout, so the screen menu opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ev(l, t, t + 800, MotionEvent.ACTION_UP, x, y);
        rodar();
        View menu = topo();
        for (String s : new String[]{"Papel de parede", "Widgets", "Páginas", "Editar a tela", "Ajustes do Emerald"})
            assertNotNull(s, achar(menu, s));
        assertNull("a barra está na tela", achar(menu, "Barra de busca"));
        tocar(menu, "Editar a tela");
        assertTrue(l.editando);
        assertTrue(l.paginas.get(0).editando);
        assertEquals(View.VISIBLE, l.barraEdicao.getVisibility());
        // refazer a tela em edição sai da edição sem deixar a grade
        l.recarregar();
        rodar();
        assertFalse(l.editando);
        assertFalse(l.paginas.get(0).editando);
        l.entrarEdicao();
        tocar(l.barraEdicao, "Pronto");
        assertFalse(l.editando);
        assertEquals(View.GONE, l.barraEdicao.getVisibility());
    }

    @Test public void menusDosItensETremor() {
        Launcher l = ArrastoTest.limpo(this);
        HomeModel.Item n = app(l, "com.exemplo.notas", "home", 0, 0, 0);
        HomeModel.Item f = pasta(l, "pequena", 0, 1, 0, "com.exemplo.mapas", "com.exemplo.galeria");
        HomeModel.Item at = l.model.novo("atalho");
        at.pkg = "com.exemplo.notas"; at.atalhoId = "nova"; at.rotulo = "Nova nota"; at.x = 2;
        l.model.item(at);
        l.escolheu().emerald("relogio:cartao", 2, 2);
        montar(l);
        // Page 0 holds n, f, at and the widget in that order, so index 3 is the widget.
        HomeModel.Item wid = l.model.naPagina(0).get(3);

        l.menuItem(iv(l, "Notas"), n);
        for (String s : new String[]{"Editar", "Remover da tela", "Informações do app", "Desinstalar"})
            assertNotNull(s, achar(topo(), s));
        tocar(topo(), "Informações do app");
        assertEquals("package:com.exemplo.notas", aberta().getDataString());

        l.menuItem(iv(l, "Minha"), f);
        tocar(topo(), "Opacidade");
        ((SeekBar) ((ViewGroup) achar(topo(), "100%").getParent()).getChildAt(0)).setProgress(10);
        tocar(topo(), "Pronto");
        assertEquals(50, f.opac);

        View relogio = l.viewDoItem(wid);
        l.menuItem(relogio, wid);
        assertNotNull(achar(topo(), "Redimensionar"));
        tocar(topo(), "Remover");
        assertNull(l.model.porId(wid.id));

        l.menuItem(iv(l, "Nova nota"), at);
        tocar(topo(), "Remover da tela");
        assertNull(achar(l.raiz, "Nova nota"));

        // While shaking, a tap stops the shake and launches nothing, which is why aberta() is null
        // and the rotation returns to 0.
        l.tremer();
        assertTrue(l.tremendo);
        rodar();
        assertNotEquals(0f, iv(l, "Notas").getRotation(), 0);
        iv(l, "Notas").performClick();
        rodar();
        assertFalse(l.tremendo);
        assertNull(aberta());
        assertEquals(0f, iv(l, "Notas").getRotation(), 0);
    }

    @Test public void paginasAdicionaMoveRemoveEscolheInicialEVai() {
        Launcher l = ArrastoTest.limpo(this);
        app(l, "com.exemplo.notas", "home", 0, 0, 0);
        montar(l);
        l.editarPaginas();
        tocar(topo(), "Adicionar página");
        l.editarPaginas();
        tocar(topo(), "Adicionar página");
        assertEquals(3, l.model.paginas);
        // The workspace holds deslocamento extra pages beyond the model's count.
        assertEquals(3 + l.deslocamento, l.workspace.paginas());
        l.menuPagina(0);
        tocar(topo(), "Mover para a direita");
        assertEquals(1, l.model.naPagina(1).size());
        assertNotNull(achar(l.paginas.get(1), "Notas"));
        l.menuPagina(1);
        tocar(topo(), "Tornar principal");
        assertEquals(1, l.model.paginaInicial);
        l.menuPagina(2);
        tocar(topo(), "Ir para esta página");
        assertEquals(2 + l.deslocamento, l.workspace.atual);
        l.menuPagina(0);
        tocar(topo(), "Remover página");
        tocar(topo(), "Remover");
        assertEquals(2, l.model.paginas);
        // Removing page 0 shifts the main page from 1 to 0, and Notas, moved to page 1 earlier, is
        // now on page 0.
        assertEquals(0, l.model.paginaInicial);
        assertNotNull(achar(l.paginas.get(0), "Notas"));
    }

    @Test public void menuDaBarraDeBuscaMoveEncolheEsconde() {
        Launcher l = ArrastoTest.limpo(this);
        l.barraBusca.performLongClick();
        tocar(topo(), "Mover para cima");
        assertEquals("cima", Prefs.s("busca_pos"));
        assertTrue(l.barraBusca.getTop() < l.workspace.getTop());
        l.barraBusca.performLongClick();
        tocar(topo(), "Deixar pequena");
        assertTrue(l.barraBusca.getWidth() < l.raiz.getWidth() / 2);
        l.barraBusca.performLongClick();
        tocar(topo(), "Remover da tela inicial");
        // Removal clears the field, and restoring it from the screen menu puts it back at "baixo".
        assertNull(l.barraBusca);
        l.menuDaTela();
        tocar(topo(), "Barra de busca");
        assertEquals("baixo", Prefs.s("busca_pos"));
        assertTrue(l.barraBusca.getTop() > l.workspace.getTop());
    }

    static Bitmap foto(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test public void notificacoesDaoPontoOuNumeroEsomem() throws Exception {
        Launcher l = ArrastoTest.limpo(this);
        app(l, "com.exemplo.notas", "home", 0, 0, 0);
        montar(l);
        // The icon loads off the main thread, so this loop waits for it; otherwise the badge
        // images could differ only in the icon.
        while (iv(l, "Notas").icone == null) { Thread.sleep(20); rodar(); }
        NotifService s = Robolectric.buildService(NotifService.class).create().get();
        s.onListenerConnected();
        // One notification with number 3 and one without a number together give a badge of 4, that
        // is 3 + 1.
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setNumber(3).build();
        shadowOf(s).addActiveNotification("com.exemplo.notas", 1, n);
        shadowOf(s).addActiveNotification("com.exemplo.notas", 2, new Notification());
        // The callbacks are given null; the badge is expected to come from the active
        // notifications added on the shadow.
        s.onNotificationPosted(null);
        rodar();
        assertEquals(4, iv(l, "Notas").badge);
        Bitmap ponto = foto(iv(l, "Notas"));
        Prefs.put("badges", "numero");
        // Changing the badges preference alters the drawn icon at once, without rodar.
        assertFalse(foto(iv(l, "Notas")).sameAs(ponto));
        Prefs.put("badges", "nao");
        Bitmap nao = foto(iv(l, "Notas"));
        s.cancelAllNotifications();
        s.onNotificationRemoved(null);
        rodar();
        assertEquals(0, iv(l, "Notas").badge);
        assertTrue(foto(iv(l, "Notas")).sameAs(nao));
        // With the style at "nao", an icon with a badge draws the same as one with no
        // notifications, and differs from the dot style, so the dot really is drawn.
        assertFalse(ponto.sameAs(nao));
    }
}
