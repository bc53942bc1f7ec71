/*
 * Tests the app drawer: the gestures that open and close it, search, category tabs, grid and list
 * styles with the letter strip, usage ordering, hidden apps behind the PIN, the per-app menu, and
 * dragging an app to the home screen. Helpers open the drawer through the "gaveta" command, send
 * synthetic drags and pick items from whichever sheet is on top. Tests read Drawer's fields (cats,
 * linhas, posicaoLetra, filtrados()) directly rather than scanning the screen. The fictitious apps
 * from the base class supply fixed labels and packages, so every expected order depends on that
 * set.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 4: a gaveta de apps. */
public class GavetaTest extends Base {

    /** Arrasta o dedo de (x0, y0) a (x1, y1) sobre a view, em passos. */
    static void arrastar(View v, float x0, float y0, float x1, float y1) {
        // Sends DOWN, then five MOVE events 20 ms apart interpolated in a straight line, then UP
        // at 120 ms. For example, y going from 150 to 300 passes through 180, 210, 240, 270 and
        // 300. rodar at the end lets queued work settle before the caller asserts.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        rodar();
    }

    static List<String> rotulos(List<AppStore.App> apps) {
        List<String> r = new ArrayList<>();
        for (AppStore.App a : apps) r.add(a.rotulo);
        return r;
    }

    /**
     * Opens the drawer by command rather than by gesture; rodar lets the opening finish before the
     * caller inspects it.
     */
    static Drawer gaveta(Launcher l) {
        l.executar("gaveta");
        rodar();
        return l.gaveta;
    }

    static void menuGaveta(Drawer d, String item) {
        ((ViewGroup) d.botaoBusca.getParent()).getChildAt(1).performClick();
        rodar();
        tocar(topo(), item);
    }

    /** Toca o item da folha de cima; "Voltar" toca fora dela, o que a fecha. */
    static void menuItem(String item) {
        if (!item.equals("Voltar")) tocar(topo(), item);
        else {
            ((ViewGroup) topo().findViewById(android.R.id.content)).getChildAt(0).performClick();
            rodar();
        }
    }

    @Test public void deslizarParaCimaOuOCartaoAbremAGavetaComDicaETocarAbreOApp() {
        Launcher l = iniciarSemBoasVindas();
        int h = l.raiz.getHeight();
        // An upward drag from 80% to 30% of the root's height opens the drawer.
        arrastar(l.raiz, 100, h * 0.8f, 100, h * 0.3f);
        assertTrue(l.gaveta.aberta());
        View g = topo();
        assertEquals("Todos os apps", l.gaveta.titulo.getText().toString());
        for (String a : new String[]{"Agenda", "Notas", "Telefone", "Ajustes do Emerald"})
            assertNotNull(a, achar(g, a));
        tocar(g, "Entendi");
        // Dismissing the hint stores dica_gaveta, which is why the drawer opened later from the
        // card shows no hint.
        assertTrue(Prefs.b("dica_gaveta"));
        assertNull(achar(g, "Entendi"));
        tocar(g, "Notas");
        assertEquals(AppsFicticios.componente("com.exemplo.notas"), aberta().getComponent());
        assertFalse(l.gaveta.aberta());

        Cartoes.criar(l, "sugestoes").performClick();
        rodar();
        assertTrue(l.gaveta.aberta());
        assertNull("a dica só vem na primeira vez", achar(topo(), "Entendi"));
    }

    @Test public void puxarParaBaixoFechaEAjustesAbreAsConfiguracoes() {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        // A 60 px pull down must not close the drawer, while 150 px must, so the threshold lies
        // between the two.
        arrastar(d.raiz, 100, 150, 100, 210);
        assertTrue("pouco não fecha", d.aberta());
        arrastar(d.raiz, 100, 150, 100, 300);
        assertFalse(d.aberta());
        d = gaveta(l);
        tocar(topo(), "Ajustes");
        assertEquals(SettingsActivity.class.getName(), aberta().getComponent().getClassName());
    }

    @Test public void buscaPorNomeOuPacoteEEnterAbreOPrimeiroOuABuscaCompleta() {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        d.botaoBusca.performClick();
        rodar();
        assertEquals(View.VISIBLE, d.campo.getVisibility());
        d.campo.setText("musi");
        // The filter ignores case and accents, so "musi" finds "Música"; it also matches package
        // names, so "exemplo.ma" finds Mapas.
        assertEquals(Arrays.asList("Música"), rotulos(d.filtrados()));
        assertEquals("Busca", d.titulo.getText().toString());
        d.campo.setText("exemplo.ma");
        assertEquals(Arrays.asList("Mapas"), rotulos(d.filtrados()));
        // With one match, the done action opens that app. With no match, it hands the text over to
        // the full search and opens no app.
        d.campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        rodar();
        assertEquals(AppsFicticios.componente("com.exemplo.mapas"), aberta().getComponent());

        d = gaveta(l);
        d.botaoBusca.performClick();
        d.campo.setText("pizza");
        rodar();
        assertNotNull(achar(topo(), "Nenhum app encontrado. Aperte enter para buscar na busca completa."));
        d.campo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        rodar();
        assertTrue(l.busca.aberta());
        assertEquals("pizza", l.busca.campo.getText().toString());
        assertNull(aberta());
    }

    @Test public void abasTrocamPorToqueEArrastoESegurarAbreOMenuDaCategoria() {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        // Index 0 is null, the all-apps tab, so tab i in the bar corresponds to cats.get(i).
        assertEquals(Arrays.asList(null, "g:diversao", "g:diaadia", "g:social", "g:ferramentas"), d.cats);
        d.barra.itens.getChildAt(1).performClick();
        rodar();
        assertEquals("g:diversao", d.categoria);
        assertEquals("Diversão", d.titulo.getText().toString());
        assertEquals(Arrays.asList("Câmera", "Galeria", "Música"), rotulos(d.filtrados()));
        // A leftward drag across the list moves to the next tab and a rightward one moves back;
        // the 5 px of vertical drift keeps the gesture mostly horizontal.
        arrastar(d.raiz, 250, 200, 60, 205);
        assertEquals("g:diaadia", d.categoria);
        assertEquals(Arrays.asList("Agenda", "Notas"), rotulos(d.filtrados()));
        arrastar(d.raiz, 60, 200, 250, 205);
        assertEquals("g:diversao", d.categoria);
        d.barra.itens.getChildAt(3).performLongClick();
        rodar();
        assertNotNull(achar(topo(), "Renomear"));
        assertNotNull(achar(topo(), "Reordenar categorias"));
    }

    @Test public void estilosGradeELista() {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        // In grid style each linhas entry is a row of 4 apps. In list style linhas mixes letter
        // headers (Strings) with one-app rows, and posicaoLetra maps each letter to the index of
        // its header.
        assertEquals(4, ((List<?>) d.linhas.get(0)).size());
        d.fechar();
        rodar();
        Prefs.put("gaveta_estilo", "lista");
        d = gaveta(l);
        assertEquals(Arrays.asList("A", "C", "G", "M", "N", "T"), new ArrayList<>(d.posicaoLetra.keySet()));
        assertEquals("A", d.linhas.get(0));
        assertEquals(1, ((List<?>) d.linhas.get(1)).size());
        assertNotNull(achar(topo(), "Agenda"));
    }

    @Test public void letraPulaParaALinhaDoSeuPrimeiroApp() {
        String[] extras = {"Bússola", "Clima", "Diário", "Escala", "Filmes", "Jornal", "Livros", "Podcasts"};
        // Eight extra apps add letters and rows, so the list is long enough to scroll; each gets a
        // different colour derived from its index.
        for (int i = 0; i < extras.length; i++)
            AppsFicticios.instalar(extras[i], "com.exemplo.x" + i, 0xFF000000 + i * 0x1F1F1F, null, null);
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        // Each letter must point at a row that holds an app whose Drawer.letra is that letter.
        for (String le : d.posicaoLetra.keySet()) {
            List<?> linha = (List<?>) d.linhas.get(d.posicaoLetra.get(le));
            boolean tem = false;
            for (Object a : linha) tem |= Drawer.letra(((AppStore.App) a).rotulo).equals(le);
            assertTrue("a linha de " + le + " tem um app com " + le, tem);
        }
        // o toque numa letra da faixa rola a lista até ela
        int i = new ArrayList<>(d.posicaoLetra.keySet()).indexOf("D");
        View n = d.letras.getChildAt(i);
        float y = (n.getTop() + n.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        d.letras.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        d.letras.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        rodar();
        // The adapter position is turned into a child index by subtracting the first visible
        // position.
        View linha = d.lista.getChildAt(d.posicaoLetra.get("D") - d.lista.getFirstVisiblePosition());
        assertTrue("a linha do D no alto: " + linha.getTop(), linha.getTop() >= 0 && linha.getTop() <= Ui.dp(12));
    }

    @Test public void maisUsadosEAsTresOrdens() {
        Launcher l = iniciarSemBoasVindas();
        // Notas opened twice and Mapas once fills "Mais usados" in order of count, while the main
        // list stays alphabetical, with Agenda first, until the order is changed.
        for (String a : new String[]{"Notas", "Notas", "Mapas"}) {
            gaveta(l);
            tocar(topo(), a);
        }
        Drawer d = gaveta(l);
        assertEquals("Mais usados", d.linhas.get(0));
        assertEquals(Arrays.asList("Notas", "Mapas"), rotulos((List<AppStore.App>) d.linhas.get(1)));
        assertEquals("Agenda", d.filtrados().get(0).rotulo);
        menuGaveta(d, "Ordenar apps");
        tocar(topo(), "Mais usados primeiro");
        assertEquals(Arrays.asList("Notas", "Mapas"), rotulos(d.filtrados()).subList(0, 2));
        menuGaveta(d, "Ordenar apps");
        tocar(topo(), "Instalados recentemente");
        List<String> r = rotulos(d.filtrados());
        assertEquals("Telefone", r.get(0));
        assertEquals("Ajustes do Emerald", r.get(r.size() - 1));
    }

    @Test public void ocultosSoComOPinEVoltarRestauraOTitulo() {
        Launcher l = iniciarSemBoasVindas();
        l.store.ocultar(l.store.acharPacote("com.exemplo.notas"), true);
        // The PIN is stored as AppStore.hash of the digits, so the test writes the hash of 2468
        // directly.
        Prefs.put("pin", AppStore.hash("2468"));
        Drawer d = gaveta(l);
        assertNull(achar(topo(), "Notas"));
        menuGaveta(d, "Apps ocultos");
        digitar("1111");
        assertEquals("PIN errado", ShadowToast.getTextOfLatestToast());
        assertFalse(d.mostrandoOcultos);
        menuGaveta(d, "Apps ocultos");
        digitar("2468");
        assertEquals("Apps ocultos", d.titulo.getText().toString());
        assertEquals(Arrays.asList("Notas"), rotulos(d.filtrados()));
        menuGaveta(d, "Voltar aos apps");
        assertEquals("Todos os apps", d.titulo.getText().toString());
        assertNull(achar(topo(), "Notas"));
        menuGaveta(d, "Apps ocultos");
        digitar("2468");
        // Switching tab from the hidden view replaces the title with the category name and shows
        // that tab's count.
        d.barra.itens.getChildAt(1).performClick();
        rodar();
        assertEquals("Diversão", d.titulo.getText().toString());
        assertEquals("3 apps", d.subtitulo.getText().toString());
    }

    @Test public void segurarUmAppAbreSeuMenu() {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        achar(topo(), "Notas").performLongClick();
        rodar();
        View m = topo();
        assertNotNull(achar(m, "Nova nota"));
        tocar(m, "Adicionar à tela inicial");
        assertNotNull(achar(l.raiz, "Notas"));
        achar(topo(), "Notas").performLongClick();
        rodar();
        tocar(topo(), "Informações do app");
        Intent i = aberta();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.exemplo.notas", i.getDataString());
        achar(topo(), "Notas").performLongClick();
        rodar();
        tocar(topo(), "Desinstalar");
        i = aberta();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:com.exemplo.notas", i.getDataString());
        achar(topo(), "Notas").performLongClick();
        rodar();
        tocar(topo(), "Editar");
        assertNotNull(achar(topo(), "Bloquear com PIN"));
    }

    @Test @Config(shadows = SombraArrasto.class)
    public void segurarEArrastarUmAppOLevaParaUmaCelulaLivreDaTelaInicial() {
        Launcher l = iniciarSemBoasVindas();
        Drawer d = gaveta(l);
        // The app must not be on the home screen yet. espacoLivre returns a free 1x1 cell on page
        // 0: c[0] is checked to be 0, and c[1], c[2] are the cell that levar drops into.
        String chave = l.store.acharPacote("com.exemplo.notas").chave();
        assertFalse(l.model.temApp(chave));
        CellLayout p = l.paginas.get(0);
        int[] c = l.model.espacoLivre(0, 1, 1, p.cols, p.rows);
        assertEquals(0, c[0]);
        assertTrue(HomeBase.levar(l, achar(topo(), "Notas"), p, c[1], c[2]));
        assertFalse(d.aberta());
        // The new item is the last one on page 0, holds the app's key and the target cell, and is
        // the same item that the "Notas" icon on home refers to.
        HomeModel.Item it = l.model.naPagina(0).get(l.model.naPagina(0).size() - 1);
        assertEquals(Arrays.asList(chave, c[1], c[2]), Arrays.asList(it.chave, it.x, it.y));
        assertEquals(it, HomeBase.iv(l, "Notas").item);
    }
}
