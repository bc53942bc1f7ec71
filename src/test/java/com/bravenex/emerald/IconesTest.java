/*
 * Checks how the launcher draws icons: the pack chosen in settings, per-item icons chosen while
 * editing, and glyph icons for drawer categories. It also covers the glyph path dialect, shapes,
 * theming, plates, relief, size, and the store link for packs. Icons are drawn off the main
 * thread, so checks first wait with esperarIcones, which drains IconProvider's queues and then the
 * main looper. Settings change through SettingsActivity while the launcher controller is paused,
 * and it is resumed afterwards. Colours are read as single pixels at fractional positions of icon
 * bitmaps.
 */
package com.bravenex.emerald;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** Issue 10: icon packs, glyphs, shapes and styles of the icons. */
public class IconesTest extends Base {

    /**
     * Flat colours used by the fake packs and apps; the assertions compare exact pixels against
     * them.
     */
    static final int VERMELHO = 0xFFE53935, AZUL = 0xFF1E88E5, AMARELO = 0xFFFDD835,
            ESCURO = 0xFF212121, CIANO = 0xFF00ACC1, LARANJA = 0xFFFB8C00, VERDE = 0xFF2E7D32, ROXO = 0xFF6A1B9A;

    @Before public void instalarPacote() throws Exception { PacoteIcones.instalar(); }

    /** Espera o pré-aquecimento e a fila de ícones esvaziarem, e entrega o que ela postou. */
    static void esperarIcones() throws Exception {
        IconProvider ip = IconProvider.get(RuntimeEnvironment.getApplication());
        ip.fundo.submit(() -> { }).get();
        ThreadPoolExecutor f = (ThreadPoolExecutor) ip.fila;
        do {
            // Sleeps 10 ms at a time, up to 500 times per round (about 5 s), while fila has more
            // tasks than it has completed. Idling the main looper then delivers their posted
            // results, which can queue new tasks, hence the outer loop until the counts match.
            for (int i = 0; i < 500 && f.getCompletedTaskCount() < f.getTaskCount(); i++) Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (f.getCompletedTaskCount() < f.getTaskCount());
    }

    /** Toca uma opção dos ajustes quando nenhum ícone está em desenho: um desenho em curso ainda entra no cache. */
    static void ajustar(View tela, String opcao) throws Exception {
        esperarIcones();
        tocar(tela, opcao);
    }

    static int meio(Bitmap b, float fx, float fy) {
        // Fractions are rounded to a pixel, so 0.5 on a 96 px icon reads pixel 48.
        return b.getPixel(Math.round(b.getWidth() * fx), Math.round(b.getHeight() * fy));
    }

    SettingsActivity ajustes(Launcher l) {
        // The launcher is paused before executar starts the settings, and the intent it records
        // builds the activity.
        controle.pause();
        l.executar("ajustes_emerald");
        return Robolectric.buildActivity(SettingsActivity.class, aberta()).setup().get();
    }

    static int cor(View raiz, String app, float fx, float fy) {
        return meio(((ItemView) achar(raiz, app)).icone, fx, fy);
    }

    /** Escolhe, nos ajustes de ícones, a opção do "Pacote em uso" e volta ao launcher. */
    void escolherPacote(SettingsActivity s, String opcao) throws Exception {
        esperarIcones();
        controle.pause();
        // The pack list opens in a new window, so the option is tapped on topo() rather than on
        // the settings view.
        tocar(s.getWindow().getDecorView(), "Pacote em uso");
        tocar(topo(), opcao);
        controle.resume();
        esperarIcones();
    }

    @Test public void pacoteEscolhidoRedesenhaTelaDockGavetaEPastas() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        l.adicionarNaTela(l.store.acharPacote("com.exemplo.telefone"));
        // A folder holding mensagens then galeria, next to a telefone item on the page, so that
        // page, dock and folder previews are all checked.
        HomeModel.Item pasta = l.model.novo("pasta");
        pasta.x = 1; pasta.y = 2;
        l.model.item(pasta);
        String[] dentro = {"mensagens", "galeria"};
        for (int i = 0; i < 2; i++) {
            HomeModel.Item it = l.model.novo("app");
            it.chave = l.store.acharPacote("com.exemplo." + dentro[i]).chave();
            it.onde = "pasta:" + pasta.id;
            it.ordem = i;
            l.model.item(it);
        }
        SettingsActivity s = ajustes(l);
        tocar(s.getWindow().getDecorView(), "Ícones");
        escolherPacote(s, "Ícones Cristal");
        // Com desenho próprio no pacote: o desenho inteiro.
        assertEquals(VERMELHO, cor(l.dockCaixa, "Telefone", .5f, .5f));
        assertEquals(AZUL, cor(l.dockCaixa, "Mensagens", .5f, .5f));
        assertEquals(VERMELHO, cor(l.workspace, "Telefone", .5f, .5f));
        ItemView p = (ItemView) achar(l.workspace, "Pasta");
        assertEquals(AZUL, meio(p.minis.get(0), .5f, .5f));
        // Câmera (desenho que falta) e Galeria: fundo, frente a 70% cortada à esquerda pela máscara, faixa por cima.
        for (Bitmap b : new Bitmap[]{((ItemView) achar(l.dockCaixa, "Câmera")).icone, p.minis.get(1)}) {
            // Fractions 0.05 and 0.4 fall on the background left of the cut, 0.6 falls on the
            // front, and 0.95 falls on the strip at the bottom.
            assertEquals(AMARELO, meio(b, .05f, .05f));
            assertEquals(AMARELO, meio(b, .4f, .5f));
            assertNotEquals(AMARELO, meio(b, .6f, .5f));
            assertEquals(ESCURO, meio(b, .5f, .95f));
        }
        assertEquals(ROXO, cor(l.dockCaixa, "Câmera", .6f, .5f));
        l.abrirGaveta(null);
        esperarIcones();
        assertEquals(VERMELHO, cor(l.gaveta.raiz, "Telefone", .5f, .5f));
        l.gaveta.fechar();
        assertTrue(textos(s.getWindow().getDecorView()).contains("Ícones Cristal"));
        // Recortados pelo formato (círculo): a ponta do desenho sai, o meio fica.
        esperarIcones();
        controle.pause();
        tocar(s.getWindow().getDecorView(), "Círculo");
        tocar(s.getWindow().getDecorView(), "Recortar ícones do pacote no formato");
        controle.resume();
        esperarIcones();
        // With the circle shape and cropping on, the corner at 6% is transparent while the centre
        // keeps the pack colour.
        assertEquals(0, cor(l.dockCaixa, "Telefone", .06f, .06f));
        assertEquals(VERMELHO, cor(l.dockCaixa, "Telefone", .5f, .5f));
        // Nenhum: de volta ao ícone do app, na placa clara.
        escolherPacote(s, "Nenhum (ícones do sistema)");
        assertEquals(VERDE, cor(l.dockCaixa, "Telefone", .5f, .5f));
        assertEquals(0xFFF4F7F5, cor(l.dockCaixa, "Telefone", .2f, .2f));
    }

    @Test public void pacoteEmUsoDesinstaladoVoltaAosIconesDosApps() throws Exception {
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.put("pacote_icones", "com.exemplo.icones");
        Launcher l = iniciarSemBoasVindas();
        esperarIcones();
        assertEquals(VERMELHO, cor(l.dockCaixa, "Telefone", .5f, .5f));
        AppsFicticios.remover("com.exemplo.icones");
        rodar();
        esperarIcones();
        assertEquals(VERDE, cor(l.dockCaixa, "Telefone", .5f, .5f));
    }

    static int corDaCelula(GridView g, int i) {
        Drawable d = ((ImageView) g.getChildAt(i)).getDrawable();
        // A cell with no drawable yields 0, the same value a transparent pixel gives, which is how
        // an entry missing from the pack shows.
        if (d == null) return 0;
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 8, 8);
        d.draw(new Canvas(b));
        return b.getPixel(4, 4);
    }

    @Test public void iconeDoPacoteEscolhidoAoEditarFicaAposReiniciar() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        achar(l.dockCaixa, "Navegador").performLongClick();
        rodar();
        tocar(topo(), "Editar");
        tocar(topo(), "Trocar ícone");
        tocar(topo(), "Ícones Cristal");
        esperarIcones();
        rodar();
        esperarIcones();
        GridView g = achar(topo(), GridView.class);
        // Os do drawable.xml primeiro, depois os do appfilter; o que falta no pacote fica vazio.
        assertEquals(4, g.getAdapter().getCount());
        assertEquals(LARANJA, corDaCelula(g, 0));
        assertEquals(VERMELHO, corDaCelula(g, 1));
        assertEquals(0, corDaCelula(g, 2));
        assertEquals(AZUL, corDaCelula(g, 3));
        g.performItemClick(g.getChildAt(0), 0, 0);
        rodar();
        esperarIcones();
        assertEquals(LARANJA, cor(l.dockCaixa, "Navegador", .5f, .5f));
        // Reinício: o processo volta do zero e lê o que ficou salvo.
        l = reiniciar();
        esperarIcones();
        assertEquals(LARANJA, cor(l.dockCaixa, "Navegador", .5f, .5f));
    }

    static Bitmap desenho(Drawable d) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        // SRC_IN with opaque black repaints every drawn pixel black, so comparisons see only the
        // shape and not the colours.
        d.setColorFilter(new PorterDuffColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN));
        d.draw(new Canvas(b));
        return b;
    }

    @Test public void glifoEscolhidoNaAbaDaCategoriaDesenhaSeuCaminho() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        l.abrirGaveta(null);
        rodar();
        // Uses the last category tab, whose long click opens the menu for changing that tab's
        // icon.
        int i = l.gaveta.cats.size() - 1;
        String cat = l.gaveta.cats.get(i);
        l.gaveta.barra.itens.getChildAt(i).performLongClick();
        rodar();
        tocar(topo(), "Trocar ícone");
        tocar(topo(), "Ícones do Emerald");
        esperarIcones();
        // The glyph grid lists the names of Glyph.PATHS in sorted order, so the position of
        // estrela is found by sorting the same way.
        List<String> nomes = new ArrayList<>(Glyph.PATHS.keySet());
        Collections.sort(nomes);
        GridView g = achar(topo(), GridView.class);
        assertEquals(nomes.size(), g.getAdapter().getCount());
        assertNotNull(((ImageView) g.getChildAt(0)).getDrawable());
        int pos = nomes.indexOf("estrela");
        g.performItemClick(null, pos, pos);
        rodar();
        // The choice is stored under cat_icone_ plus the category, as glifo: plus the glyph name.
        assertEquals("glifo:estrela", Prefs.s("cat_icone_" + cat));
        Drawable aba = ((ImageView) l.gaveta.barra.itens.getChildAt(i)).getDrawable();
        // The tab must match the estrela glyph at size 21 and differ from cat_todos, which shows
        // that the stored choice is what gets drawn.
        assertTrue(desenho(aba).sameAs(desenho(new Glyph("estrela", 0xFF000000, 21))));
        assertFalse(desenho(aba).sameAs(desenho(new Glyph("cat_todos", 0xFF000000, 21))));
    }

    static RectF limites(String def) {
        Path p = new Path();
        Glyph.analisar(def, p);
        RectF r = new RectF();
        // With exact set to true, curves are bounded by their drawn points rather than their
        // control points, and the C and Q cases below depend on that.
        p.computeBounds(r, true);
        return r;
    }

    @Test public void dialetoDosGlifos() {
        // Todos os glifos do Emerald se leem e desenham algo.
        for (Map.Entry<String, String> e : Glyph.PATHS.entrySet())
            assertFalse(e.getKey(), limites(e.getValue()).isEmpty());
        // Pares a mais depois do M são linhas; minúsculas são relativas; Z volta ao início do traço.
        assertEquals(new RectF(0, 0, 5, 7), limites("M0 0 5 5 l0 2"));
        // Trace: (2, 2) to h10 (12, 2) to v10 (12, 12), then z returns to (2, 2). From there m-1
        // -1 starts at (1, 1) and l0 -1 reaches (1, 0), giving left 1 and top 0.
        assertEquals(new RectF(1, 0, 12, 12), limites("M2 2 h10 v10 z m-1 -1 l0 -1"));
        assertEquals(new RectF(2, 2, 9, 6), limites("M2 2 H9 V6 Z"));
        // C, c e Q terminam no ponto dado; O é círculo e R retângulo arredondado, sem mover o ponto.
        assertEquals(new RectF(0, 0, 10, 4), limites("M0 0 C0 0 10 0 10 4 c0 0 0 0 -10 0"));
        // A circle at (20, 20) with radius 3 spans 17..23. R takes left, top, width and height
        // before its corner value, so 1 1 4 8 reaches 5, 9.
        assertEquals(new RectF(17, 17, 23, 23), limites("O 20 20 3"));
        assertEquals(new RectF(1, 1, 5, 9), limites("R 1 1 4 8 1"));
        assertEquals(new RectF(4, 0, 8, 3), limites("M4 0 Q4 3 8 3"));
    }

    @Test public void cadaFormatoDosAjustesRecortaOIcone() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity s = ajustes(l);
        tocar(s.getWindow().getDecorView(), "Ícones");
        AppStore.App galeria = l.store.acharPacote("com.exemplo.galeria");
        List<Bitmap> vistos = new ArrayList<>();
        for (String forma : IconProvider.FORMAS) {
            // Each shape is picked by its display name, and the pick must store the shape key
            // itself in forma.
            ajustar(s.getWindow().getDecorView(), IconProvider.nomeForma(forma));
            assertEquals(forma, Prefs.s("forma"));
            Bitmap b = IconProvider.get(l).app(galeria);
            int n = b.getWidth();
            // The reference outline is the shape at side area(n), centred by off = (n - lado) / 2;
            // for example, n = 100 and lado = 80 give off = 10.
            float lado = IconProvider.area(n), off = (n - lado) / 2f;
            Path p = IconProvider.forma(forma, lado);
            p.offset(off, off);
            Region r = new Region();
            r.setPath(p, new Region(0, 0, n, n));
            // Longe da borda da forma: placa opaca dentro, nada fora.
            for (int y = 1; y < n - 1; y++)
                for (int x = 1; x < n - 1; x++) {
                    int dentro = 0;
                    // k = 0..8 walks the 3×3 block around (x, y) through k % 3 and k / 3, and the
                    // loops stop one pixel from the edge so the block stays inside.
                    for (int k = 0; k < 9; k++) if (r.contains(x - 1 + k % 3, y - 1 + k / 3)) dentro++;
                    int alfa = b.getPixel(x, y) >>> 24;
                    // Pixels whose whole block is inside must be opaque and those with none inside
                    // must be transparent; partly covered pixels may take any alpha.
                    if (dentro == 9) assertEquals(forma + " " + x + "," + y, 255, alfa);
                    if (dentro == 0) assertEquals(forma + " " + x + "," + y, 0, alfa);
                }
            for (Bitmap v : vistos) assertFalse(forma, v.sameAs(b));
            vistos.add(b);
        }
    }

    @Test public void temaPlacaRelevoETamanhoDosAjustes() throws Exception {
        AppsFicticios.instalar("Bússola", "com.exemplo.bussola", 0xFF455A64, null, null);
        // Bússola gets an adaptive icon with a cyan background, an empty foreground, and a black
        // monochrome layer inset by 40% on each side, leaving only its middle.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon(
                "com.exemplo.bussola", new AdaptiveIconDrawable(new ColorDrawable(CIANO),
                        new ColorDrawable(0), new InsetDrawable(new ColorDrawable(0xFF000000), 0.4f)));
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity s = ajustes(l);
        View tela = s.getWindow().getDecorView();
        tocar(tela, "Ícones");
        IconProvider ip = IconProvider.get(l);
        AppStore.App bussola = l.store.acharPacote("com.exemplo.bussola"),
                galeria = l.store.acharPacote("com.exemplo.galeria");
        assertEquals(CIANO, meio(ip.app(bussola), .25f, .25f));
        // Temáticos: a camada de uma cor só, no traço do tema, sobre a placa.
        ajustar(tela, "Ícones verdes (temáticos)");
        Bitmap b = ip.app(bussola);
        // Themed: the plate colour shows at 25% and the stroke colour at the centre, where the
        // inset monochrome layer lies.
        assertEquals(Theme.placa, meio(b, .25f, .25f));
        assertEquals(Theme.traco, meio(b, .5f, .5f));
        // Ícone antigo (sem formato): na placa clara, ou solto sem ela.
        assertEquals(0xFFF4F7F5, meio(ip.app(galeria), .2f, .2f));
        ajustar(tela, "Fundo para ícones antigos");
        b = ip.app(galeria);
        // After that option is tapped, the legacy icon is drawn loose: transparent at the 6%
        // corner, with its own colour in the middle.
        assertEquals(0, meio(b, .06f, .06f));
        assertEquals(0xFFC62828, meio(b, .5f, .5f));
        // Relevo: miolo menor com sombra embaixo e brilho em cima.
        assertEquals(255, meio(ip.app(bussola), .5f, .97f) >>> 24);
        ajustar(tela, "Relevo leve");
        b = ip.app(bussola);
        // With relief, the smaller core leaves a part-transparent shadow at 97%, and the light at
        // the top makes 10% differ from 80%, which keeps the plate colour.
        int sombra = meio(b, .5f, .97f) >>> 24;
        assertTrue(sombra > 0 && sombra < 255);
        assertNotEquals(meio(b, .5f, .8f), meio(b, .5f, .1f));
        assertEquals(Theme.placa, meio(b, .5f, .8f));
        // Tamanho: um toque no fim do deslizante leva ao máximo, e a tela inicial segue.
        Deslizante d = achar(tela, Deslizante.class);
        // A touch at the end of the track, the width minus the right padding, sets the slider to
        // its top value of 72.
        float x = d.getWidth() - d.getPaddingRight();
        d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(72, Prefs.i("tamanho_icone"));
        controle.resume();
        esperarIcones();
        assertEquals(Ui.dp(72), ((ItemView) achar(l.workspace, "Galeria")).icone.getWidth());
    }

    @Test public void linkDaPlayStoreParaPacotesDeIcones() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        SettingsActivity s = ajustes(l);
        tocar(s.getWindow().getDecorView(), "Ícones");
        tocar(s.getWindow().getDecorView(), "Baixar pacotes de ícones");
        Intent i = aberta();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Without checkActivities, the store intent is recorded even when no app can handle it.
        assertEquals(Uri.parse("market://search?q=icon%20pack&c=apps"), i.getData());
        // Sem loja no aparelho: a mesma busca no site, pelo navegador.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // A browser activity that handles https views is registered, and checkActivities(true)
        // makes starting an unresolved intent fail, so the settings fall back to the same search
        // on the web.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                AppsFicticios.componente("com.exemplo.navegador"), web);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tocar(s.getWindow().getDecorView(), "Baixar pacotes de ícones");
        i = aberta();
        assertEquals(Uri.parse("https://play.google.com/store/search?q=icon%20pack&c=apps"), i.getData());
        assertNull(aberta());
    }
}
