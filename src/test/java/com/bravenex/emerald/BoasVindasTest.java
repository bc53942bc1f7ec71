/*
 * Drives the welcome flow in Robolectric with the Choreographer paused, so animation frames follow
 * the fake clock. The tests move through pages by advancing the main looper until a text appears
 * (ate), then tap choices and check Theme, Prefs and the Launcher model. One test records
 * drawCircle calls on the live background to check that the bubbles never jump near points where
 * the clock wraps. Another reopens the welcome from Settings, checks the chapter order, and checks
 * that skipping keeps the existing home items.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Boas-vindas: os passos em ordem, as escolhas aplicadas, o primeiro layout e rever pelo Sobre. */
public class BoasVindasTest extends Base {

    /** Quadros de animação no tempo do relógio: sem isso, cada quadro adianta o relógio e as
     *  páginas que avançam sozinhas (abertura, história) passam antes de serem vistas. */
    @Before public void quadrosNoTempo() { ShadowChoreographer.setPaused(true); }

    static boolean tem(View v, String texto) { return achar(v, texto) != null; }

    /** Deixa o tempo correr até o texto aparecer; junta os textos vistos no caminho. */
    static List<String> ate(View d, String texto) {
        // vistos collects each distinct text once, in first-seen order, with the "▏" character
        // stripped. Callers use this list to check the order in which pages appeared.
        List<String> vistos = new ArrayList<>();
        // The loop runs at most 80 steps of 500 ms, which is 40 s of fake time. The assert after
        // it turns a timeout into a failure that lists the texts currently shown.
        for (int i = 0; i < 80 && !tem(d, texto); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (String t : textos(d)) if (!vistos.contains(t.replace("▏", ""))) vistos.add(t.replace("▏", ""));
        }
        assertTrue("'" + texto + "' não chegou: " + textos(d), tem(d, texto));
        rodar(); // a página termina de entrar
        return vistos;
    }

    @Test public void primeiraVezAplicaAsEscolhasEMontaOLayout() {
        Launcher l = iniciar();
        View d = topo();
        ate(d, "Claro ou escuro?");
        tocar(d, "Escuro");
        assertTrue(Theme.escuro);
        d.findViewWithTag("#5E8FB0").performClick();
        assertEquals("#5E8FB0", Prefs.s("destaque"));
        tocar(d, "Continuar");
        ate(d, "Do seu tamanho");
        tocar(d, "Círculo");
        assertEquals("circulo", Prefs.s("forma"));
        View rotulo = achar(d, "Tamanho dos ícones");
        ViewGroup pagina = (ViewGroup) rotulo.getParent();
        // The slider is taken to be the sibling just before the "Tamanho dos ícones" label. Moving
        // it with deslizar(…, 1) must store 72 in tamanho_icone.
        AjustesTest.deslizar(pagina.getChildAt(pagina.indexOfChild(rotulo) - 1), 1);
        assertEquals(72, Prefs.i("tamanho_icone"));
        tocar(d, "Continuar");
        ate(d, "Como você prefere?");
        tocar(d, "Com widgets");
        tocar(d, "Continuar");
        ate(d, "Deixe tudo funcionando");
        assertTrue(tem(d, "Clima") && tem(d, "Papel de parede verde"));
        tocar(d, "Tela inicial padrão");
        // Tapping the default-home item must start an activity whose action is
        // ACTION_HOME_SETTINGS.
        assertEquals(android.provider.Settings.ACTION_HOME_SETTINGS, aberta().getAction());
        tocar(d, "Continuar");
        ate(d, "Ir para a tela inicial");
        tocar(d, "Ir para a tela inicial");
        rodar();
        assertFalse("a tela fecha", janelas().contains(d));
        assertTrue(Prefs.b("iniciado"));
        // Choosing "Com widgets" earlier must leave a model item whose emerald field is "pilha".
        assertTrue("a pilha do estilo com widgets", l.model.itens.stream().anyMatch(it -> "pilha".equals(it.emerald)));
        assertNotNull(achar(l.dockCaixa, "Telefone"));
    }

    /** Os centros das bolhas do fundo vivo, no quadro de agora. */
    static List<PointF> bolhas(View f) {
        List<PointF> r = new ArrayList<>();
        // The anonymous Canvas overrides drawCircle, so only circle centres are captured, in draw
        // order. Index i is then treated as the same bubble from one frame to the next.
        f.draw(new Canvas(Bitmap.createBitmap(f.getWidth(), f.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawCircle(float x, float y, float raio, Paint p) { r.add(new PointF(x, y)); }
        });
        return r;
    }

    @Test public void bolhasDoFundoNaoPulamQuandoORelogioDaVolta() {
        iniciar();
        View f = achar(topo(), FundoVivo.class);
        while (!f.isLaidOut()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // This is the largest move allowed per 40 ms frame: 3% of the larger side. For example, on
        // an 800 px tall view the limit is 24 px.
        float limite = 0.03f * Math.max(f.getWidth(), f.getHeight());
        // o relógio parte no primeiro quadro em que as bolhas saem do lugar
        for (List<PointF> parado = bolhas(f); bolhas(f).equals(parado); )
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        // inicio is the frame where the bubbles first moved, so both windows are measured from the
        // start of the animation.
        long inicio = android.os.SystemClock.uptimeMillis();
        // em volta do fim da primeira volta de 18 s e do fim do relógio inteiro (3 min)
        for (long[] janela : new long[][]{{16_000, 20_000}, {178_000, 182_000}}) {
            // This advances exactly to the start of the window relative to inicio, after
            // subtracting the time already spent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(inicio + janela[0] - android.os.SystemClock.uptimeMillis()));
            List<PointF> antes = bolhas(f);
            for (long t = janela[0]; t < janela[1]; t += 40) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                List<PointF> depois = bolhas(f);
                // Only the first three circles are compared, and a frame with fewer than three
                // would fail with an index error.
                for (int i = 0; i < 3; i++)
                    assertTrue("bolha " + i + " pulou aos " + t + " ms",
                            Math.abs(depois.get(i).x - antes.get(i).x) < limite
                                    && Math.abs(depois.get(i).y - antes.get(i).y) < limite);
                antes = depois;
            }
        }
    }

    @Test public void reverPeloSobreMostraAHistoriaEPularVaiAoFim() {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity a = AjustesTest.abrir("sobre");
        // The controller is paused so the Settings activity can be seen finishing before the
        // launcher resumes and shows the welcome.
        controle.pause();
        tocar(a.raiz, "Ver as boas-vindas de novo");
        assertTrue(a.isFinishing());
        controle.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View d = topo();
        ate(d, "Sua tela inicial, do seu jeito.");
        tocar(d, "Começar");
        List<String> vistos = ate(d, "Claro ou escuro?");
        int antes = -1;
        // Each chapter title c[1] must come after the previous chapter's title in vistos. A
        // missing title gives indexOf −1, and since antes starts at −1, the check i > antes fails
        // for it too.
        for (String[] c : BoasVindas.CAPITULOS) {
            int i = vistos.indexOf(c[1]);
            assertTrue(c[1] + " depois do capítulo anterior: " + vistos, i > antes);
            antes = i;
        }
        tocar(d, "Continuar");
        ate(d, "Do seu tamanho");
        tocar(d, "Pular");
        ate(d, "Ir para a tela inicial");
        // The item count is taken before finishing, because reviewing the welcome must not rebuild
        // the home screen.
        int itens = l.model.itens.size();
        tocar(d, "Ir para a tela inicial");
        // "Pular" on the size page goes straight to the last page, so the style page never shows.
        assertNull("sem o passo de estilo", achar(d, "Como você prefere?"));
        assertEquals("rever não refaz a tela", itens, l.model.itens.size());
    }
}
