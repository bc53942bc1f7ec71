/*
 * Robolectric tests for the settings screens. Each test opens SettingsActivity, either at the
 * start or at a sub-screen named by the "tela" extra. It then drives the screens by tapping
 * visible text, picking from sheets and tapping sliders. voltarParaCasa pauses and resumes the
 * launcher so the home screen rebuilds from what changed. The results are checked on launcher
 * fields, on Prefs and on the intents the app started. BackupTest reuses abrir.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Ajustes: cada tela pela sua linha, de volta com Voltar, e o que muda aparece na tela inicial. */
public class AjustesTest extends Base {

    /** Abre os ajustes como o app abre, com o extra "tela" quando dado. */
    static SettingsActivity abrir(String tela) {
        // This is set before the activity is built, so the value is already in place when setup
        // runs.
        Updater.ultimaVerificacao = System.currentTimeMillis(); // sem rede: a busca de versão espera
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (tela != null) i.putExtra("tela", tela);
        // setup() runs create, start and resume. rodar then drains the posted main-looper work so
        // the screen is complete before any lookup.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        rodar();
        return a;
    }

    /** Escolhe uma opção na folha que a linha abre. */
    static void escolher(SettingsActivity a, String linha, String opcao) {
        // The option is searched in topo(), so the sheet opened by the first tap must be the
        // newest window.
        tocar(a.raiz, linha);
        tocar(topo(), opcao);
    }

    /** Toca o deslizante do título na fração dada da largura (1 = o máximo). */
    static void deslizar(SettingsActivity a, String titulo, float fracao) {
        // This assumes the slider is child 1 of the row that holds the title text.
        deslizar(((ViewGroup) achar(a.raiz, titulo).getParent()).getChildAt(1), fracao);
    }

    static void deslizar(View d, float fracao) {
        // x runs from 0 to width-1, so a fraction of 1 lands on the last pixel inside the view.
        // For example, with a width of 501, a fraction of 1 gives x=500 and 0.5 gives x=250. y is
        // the vertical middle.
        float x = fracao * (d.getWidth() - 1), y = d.getHeight() / 2f;
        // DOWN at time 0 and UP at time 10 at the same point make a tap with no movement, so the
        // slider takes its value from x alone.
        d.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        d.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        rodar();
    }

    /** Volta da tela de ajustes para a tela inicial, que se refaz com o que mudou. */
    void voltarParaCasa() {
        // Pause then resume stands in for coming back to the home screen after settings. rodar
        // lets the rebuild finish.
        controle.pause().resume();
        rodar();
    }

    @Test public void cadaTelaAbrePelaLinhaEVoltaComVoltar() {
        iniciarSemBoasVindas();
        SettingsActivity a = abrir(null);
        assertNotNull("versão do manifesto", achar(a.raiz, "Versão 1.0"));
        // Each pair is a row on the main list and a text that only its sub-screen shows.
        String[][] telas = {{"Aparência", "Opacidade do vidro"}, {"Ícones", "Tamanho dos ícones"},
                {"Tela inicial", "Efeito ao trocar de página"}, {"Barra de baixo", "Quantidade de apps"},
                {"Gaveta de apps", "Reordenar categorias"}, {"Pastas", "Tamanho das pastas novas"},
                {"Widgets", "Formato 24 horas"}, {"Notícias", "Temas próprios"}, {"Busca", "Buscador"},
                {"Gestos", "Dois toques"}, {"Notificações", "Acesso às notificações"},
                {"Privacidade", "Apps bloqueados"}, {"Backup e restauração", "Salvar backup"},
                {"Sobre o Emerald", "Ver as boas-vindas de novo"}};
        for (String[] t : telas) {
            tocar(a.raiz, t[0]);
            assertNotNull(t[0] + " mostra " + t[1], achar(a.raiz, t[1]));
            // Back from a sub-screen must return to the main list, not close the activity; the
            // version row proves it.
            a.onBackPressed();
            rodar();
            assertNotNull("de volta ao início", achar(a.raiz, "Versão 1.0"));
        }
        // Opening straight at "sobre" still keeps the main list behind it: the first Back shows
        // the list, and only the second Back finishes.
        SettingsActivity g = abrir("sobre");
        assertNotNull(achar(g.raiz, "Emerald 1.0"));
        assertNotNull("o Emerald é a tela inicial padrão", achar(g.raiz, "O Emerald é a tela inicial"));
        g.onBackPressed();
        assertFalse(g.isFinishing());
        assertNotNull(achar(g.raiz, "Versão 1.0"));
        g.onBackPressed();
        assertTrue(g.isFinishing());
    }

    @Test public void telaInicialDockEAparenciaAparecemNaTelaInicial() {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity a = abrir("tela");
        tocar(a.raiz, "Mostrar nomes dos apps");
        escolher(a, "Posição", "Em cima");
        a.onBackPressed();
        tocar(a.raiz, "Barra de baixo");
        tocar(a.raiz, "Mostrar a barra de baixo");
        a.onBackPressed();
        tocar(a.raiz, "Aparência");
        escolher(a, "Modo", "Escuro");
        escolher(a, "Fonte", "Monoespaçada");
        // Fraction 1 is the slider's maximum, which the assertion below expects as a glass alpha
        // of 255.
        deslizar(a, "Opacidade do vidro", 1);
        tocar(a.raiz, "Modo cinza");
        voltarParaCasa();
        assertTrue(Theme.escuro);
        assertEquals(android.graphics.Typeface.create("monospace", android.graphics.Typeface.NORMAL), Theme.fonte);
        assertEquals("vidro opaco", 255, android.graphics.Color.alpha(Theme.vidro));
        assertNull("sem a barra de baixo", l.dockCaixa.getParent());
        // Child 0 of the workspace's parent is the top slot, which is where "Em cima" should put
        // the search bar.
        assertEquals("busca em cima", l.barraBusca, ((ViewGroup) l.workspace.getParent()).getChildAt(0));
        for (HomeModel.Item it : l.model.itens) {
            View v = l.raiz.findViewWithTag(it);
            if (v instanceof ItemView) assertFalse("sem nomes", ((ItemView) v).mostrarNome);
        }
        // Gray mode shows up as a hardware layer type on the launcher's root view.
        assertEquals("modo cinza", View.LAYER_TYPE_HARDWARE, l.raiz.getLayerType());
    }

    @Test public void iconesFormaAcabamentoEVoltarAoOriginal() {
        Launcher l = iniciarSemBoasVindas();
        AppStore.App mapas = l.store.acharPacote("com.exemplo.mapas");
        // Giving Mapas a hand-picked icon first means the "return to original" row has something
        // to undo.
        l.store.definirIcone(mapas.chave(), "content://imagens/mapa.png");
        SettingsActivity a = abrir("icones");
        tocar(a.raiz, "Círculo");
        for (String s : new String[]{"Ícones verdes (temáticos)", "Fundo para ícones antigos", "Relevo leve"})
            tocar(a.raiz, s);
        assertEquals("circulo", Prefs.s("forma"));
        assertTrue(Prefs.b("icones_tema") && Prefs.b("relevo"));
        assertFalse(Prefs.b("placa"));
        tocar(a.raiz, "Voltar todos os ícones ao original");
        assertTrue("ícone escolhido à mão desfeito", l.store.icones.isEmpty());
        // "Padrão do Android" sets the shape to "sistema" and reverses all three toggles, turning
        // placa back on.
        tocar(a.raiz, "Padrão do Android");
        assertEquals("sistema", Prefs.s("forma"));
        assertFalse(Prefs.b("icones_tema") || Prefs.b("relevo"));
        assertTrue(Prefs.b("placa"));
    }

    @Test public void gestoDoBotaoInicioAbreOAppEscolhido() {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity a = abrir("gestos");
        tocar(a.raiz, "Botão início na tela inicial");
        tocar(topo(), "Abrir um app...");
        tocar(topo(), "Mapas");
        assertNotNull(achar(a.raiz, "Abrir Mapas"));
        voltarParaCasa();
        // Window focus plus a new HOME intent reproduce pressing Home while the launcher is
        // already in front.
        controle.windowFocusChanged(true);
        controle.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        rodar();
        Intent i = aberta();
        while (i != null && !AppsFicticios.componente("com.exemplo.mapas").equals(i.getComponent())) i = aberta();
        assertNotNull("o botão início abriu Mapas", i);
    }

    @Test public void pinProtegeOsAppsOcultos() {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity a = abrir("privacidade");
        tocar(a.raiz, "Criar um PIN");
        // Creating a PIN asks for it twice, and both entries must match for temPin to become true.
        digitar("2468");
        digitar("2468");
        assertTrue(AppStore.temPin());
        tocar(a.raiz, "Apps ocultos");
        // A wrong PIN only shows a toast, so the hidden-apps sheet does not open and the row must
        // be tapped again.
        digitar("1111");
        assertEquals("PIN errado", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        tocar(a.raiz, "Apps ocultos");
        digitar("2468");
        tocar(topo(), "Mapas");
        tocar(a.raiz, "Apps bloqueados");
        tocar(topo(), "Música");
        assertTrue(l.store.bloqueados.contains(l.store.acharPacote("com.exemplo.musica").chave()));
        l.executar("gaveta");
        rodar();
        assertNotNull(achar(topo(), "Agenda"));
        assertNull("Mapas oculto na gaveta", achar(topo(), "Mapas"));
        // Changing the PIN asks first for the current one, then twice for the new one.
        tocar(a.raiz, "Trocar o PIN");
        digitar("2468");
        digitar("1357");
        digitar("1357");
        assertTrue(AppStore.pinCerto("1357"));
    }

    @Test public void buscadorNoticiasEEmblemasNaTelaInicial() {
        Launcher l = iniciarSemBoasVindas();
        // The offset starts at 1 because the news page sits left of the home pages; turning that
        // page off below brings it to 0.
        assertEquals(1, l.deslocamento);
        SettingsActivity a = abrir("busca");
        escolher(a, "Buscador", "DuckDuckGo");
        tocar(a.raiz, "Ajustes do celular");
        // The search is stored directly on the store so that the clear row has an entry to remove.
        l.store.lembrarBusca("receita de bolo");
        tocar(a.raiz, "Apagar buscas recentes");
        assertTrue(l.store.buscasRecentes.isEmpty());
        a.onBackPressed();
        tocar(a.raiz, "Notícias");
        tocar(a.raiz, "Brasil");
        tocar(a.raiz, "Temas próprios");
        digitar("Fórmula 1, xadrez");
        assertNotNull(achar(a.raiz, "Fórmula 1, xadrez"));
        assertTrue(Prefs.s("noticias_temas").contains("brasil"));
        tocar(a.raiz, "Mostrar à esquerda da tela inicial");
        a.onBackPressed();
        tocar(a.raiz, "Notificações");
        escolher(a, "Mostrar", "Número");
        voltarParaCasa();
        assertEquals("sem a página de notícias", 0, l.deslocamento);
        assertEquals("numero", Prefs.s("badges"));
        l.abrirBusca("bateria");
        rodar();
        assertNull("sem ajustes do celular na busca", achar(topo(), "Bateria"));
        tocar(topo(), "Buscar \"bateria\"");
        // The search row opens the chosen engine's URL with the query in it.
        assertTrue(aberta().getDataString().startsWith("https://duckduckgo.com/?q=bateria"));
    }

    @Test public void deslizantesMudamAGradeEADock() {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity a = abrir("tela");
        deslizar(a, "Colunas", 1);
        deslizar(a, "Linhas", 0);
        tocar(a.raiz, "Indicador de páginas");
        tocar(a.raiz, "Travar a tela inicial");
        a.onBackPressed();
        tocar(a.raiz, "Barra de baixo");
        deslizar(a, "Quantidade de apps", 1);
        tocar(a.raiz, "Fundo de vidro");
        voltarParaCasa();
        assertNotNull("dock de vidro", l.dockCaixa.getBackground());
        // This runs whatever action the pinch gesture is set to. With the home screen locked, edit
        // mode must stay off.
        l.executar(Prefs.s("gesto_pinca"));
        assertFalse("travada, a tela não entra em edição", l.editando);
        CellLayout pagina = (CellLayout) l.workspace.getChildAt(l.workspace.atual);
        // Columns and dock at their slider maximum both give 7, and rows at the minimum give 4.
        assertEquals(7, pagina.cols);
        assertEquals(4, pagina.rows);
        assertEquals(7, l.dock.cols);
        assertEquals("sem os pontinhos", 0, l.dots.getLayoutParams().height);
    }

    @Test public void recomecarVoltaAoLayoutDoPrimeiroUso() {
        Launcher l = iniciarSemBoasVindas();
        // Dock items are removed and saved, so the reset has to bring them back from the first-use
        // layout.
        l.model.itens.removeIf(it -> "dock".equals(it.onde));
        l.model.salvar();
        SettingsActivity a = abrir("tela");
        tocar(a.raiz, "Recomeçar a tela inicial");
        tocar(topo(), "Recomeçar");
        assertTrue(l.isFinishing());
        assertEquals("Pronto! Volte à tela inicial.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The confirmed reset finishes the launcher; a fresh start must then show the first-use
        // dock again.
        controle.pause().stop().destroy();
        l = iniciar();
        assertNotNull("o dock do primeiro uso volta", achar(l.dockCaixa, "Telefone"));
    }

    @Test public void gavetaPastasERelogioSeguemOsAjustes() {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity a = abrir("gaveta");
        escolher(a, "Estilo", "Lista simples");
        deslizar(a, "Colunas", 1);
        a.onBackPressed();
        tocar(a.raiz, "Pastas");
        deslizar(a, "Colunas dentro da pasta", 1);
        a.onBackPressed();
        tocar(a.raiz, "Widgets");
        tocar(a.raiz, "Formato 24 horas");
        voltarParaCasa();
        // At its maximum, the folder-column slider stores 5.
        assertEquals(5, Prefs.i("pasta_colunas"));
        // The 24-hour switch starts on, so tapping it leaves a clock formatted as "h:mm".
        assertNotNull("relógio de 12 horas", achar(l.raiz,
                android.text.format.DateFormat.format("h:mm", new java.util.Date()).toString()));
        l.executar("gaveta");
        rodar();
        assertTrue(l.gaveta.modoLista);
        assertEquals(6, l.gaveta.cols);
    }
}
