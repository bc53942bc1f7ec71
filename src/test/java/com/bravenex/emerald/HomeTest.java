/*
 * Runs whole home-screen scenarios on the launcher: first start, and opening apps from the page,
 * the dock and a folder preview. It also covers PIN-locked apps, restoring the layout after a
 * restart, reacting to installed and removed apps, and acting on intent extras. Each test builds
 * its layout through HomeBase, mounts it, acts, and checks the views found by label or the
 * activity that was started.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;

import java.io.File;

/** Tela inicial: primeira vez, abrir apps, reinício, apps instalados e removidos, extras. */
public class HomeTest extends HomeBase {

    @Test public void primeiraVezMontaDockEPaginaEAbreBoasVindas() {
        Launcher l = iniciar();
        assertTrue(new File(l.getFilesDir(), "home.json").exists());
        for (String a : new String[]{"Telefone", "Mensagens", "Navegador", "Câmera"})
            assertNotNull(a, achar(l.dockCaixa, a));
        CellLayout p0 = l.paginas.get(0);
        for (String a : new String[]{"Galeria", "Mapas", "Música", "Agenda"}) {
            ItemView v = (ItemView) achar(p0, a);
            // The four default page apps sit in the last row, which is one less than the linhas
            // setting.
            assertEquals(a, Prefs.i("linhas") - 1, ((CellLayout.LP) v.getLayoutParams()).y);
        }
        // A window count above one shows that the welcome dialog opened over the launcher.
        assertTrue("boas-vindas por cima", janelas().size() > 1);
    }

    @Test public void abreAppDaTelaDoDockEDaPrevia() {
        Launcher l = iniciarSemBoasVindas();
        app(l, "com.exemplo.notas", "home", 0, 0, 0);
        pasta(l, "grande", 0, 2, 2, "com.exemplo.mapas", "com.exemplo.musica");
        montar(l);
        tocar(l.raiz, "Notas");
        assertEquals(AppsFicticios.componente("com.exemplo.notas"), aberta().getComponent());
        tocar(l.dockCaixa, "Telefone");
        assertEquals(AppsFicticios.componente("com.exemplo.telefone"), aberta().getComponent());

        ItemView f = iv(l, "Minha");
        // lugarNaTela(1) is the screen rectangle of preview slot 1. Subtracting the view's screen
        // origin turns its centre into view coordinates, so the following click opens the app in
        // slot 1, musica.
        RectF m = f.lugarNaTela(1);
        int[] o = new int[2];
        f.getLocationOnScreen(o);
        f.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, m.centerX() - o[0], m.centerY() - o[1], 0));
        f.performClick();
        rodar();
        assertEquals(AppsFicticios.componente("com.exemplo.musica"), aberta().getComponent());
    }

    @Test public void appTrancadoPedePinEAEntradaDoProprioAbreAjustes() {
        Launcher l = iniciarSemBoasVindas();
        // The PIN is stored as its AppStore hash, and the app is locked by adding its store key to
        // bloqueados.
        Prefs.put("pin", AppStore.hash("1234"));
        l.store.bloqueados.add(l.store.acharPacote("com.exemplo.notas").chave());
        app(l, "com.exemplo.notas", "home", 0, 0, 0);
        montar(l);
        tocar(l.raiz, "Notas");
        assertNull(aberta());
        // A wrong PIN starts nothing; a fresh tap followed by the right PIN opens the app.
        digitar("9999");
        assertNull("PIN errado", aberta());
        tocar(l.raiz, "Notas");
        digitar("1234");
        assertEquals(AppsFicticios.componente("com.exemplo.notas"), aberta().getComponent());

        // An item for the launcher's own package opens SettingsActivity when tapped.
        l.adicionarNaTela(l.store.acharPacote(l.getPackageName()));
        rodar();
        tocar(l.raiz, "Ajustes do Emerald");
        assertEquals(SettingsActivity.class.getName(), aberta().getComponent().getClassName());
    }

    @Test public void oLayoutVoltaDoHomeJsonAoReiniciar() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        l.model.paginas = 3;
        app(l, "com.exemplo.notas", "home", 2, 1, 3);
        pasta(l, "pequena", 1, 0, 0, "com.exemplo.mapas", "com.exemplo.galeria");
        app(l, "com.exemplo.agenda", "dock", 0, 3, 0);
        l.model.paginaInicial = 1;
        montar(l);
        Launcher n = reiniciar();
        assertEquals(3, n.model.paginas);
        assertEquals(1, n.model.paginaInicial);
        // The workspace holds deslocamento pages on top of the model's three.
        assertEquals(3 + n.deslocamento, n.workspace.paginas());
        ItemView notas = (ItemView) achar(n.paginas.get(2), "Notas");
        CellLayout.LP lp = (CellLayout.LP) notas.getLayoutParams();
        assertEquals(1, lp.x);
        assertEquals(3, lp.y);
        ItemView f = (ItemView) achar(n.paginas.get(1), "Minha");
        assertEquals(2, f.dentro.size());
        assertNotNull(achar(n.dockCaixa, "Agenda"));
    }

    @Test public void instalarERemoverAppAtualizaATela() {
        Launcher l = iniciarSemBoasVindas();
        app(l, "com.exemplo.notas", "home", 0, 0, 0);
        pasta(l, "pequena", 0, 1, 0, "com.exemplo.mapas", "com.exemplo.galeria");
        montar(l);
        AppsFicticios.remover("com.exemplo.notas");
        AppsFicticios.remover("com.exemplo.mapas");
        rodar();
        assertNull(achar(l.raiz, "Notas"));
        // With mapas gone the folder keeps only galeria, so the folder dissolves and galeria
        // appears on page 0 directly.
        assertNull("pasta com um app se desfaz", achar(l.raiz, "Minha"));
        assertNotNull(achar(l.paginas.get(0), "Galeria"));
        HomeModel.Item livros = l.model.novo("app");
        livros.chave = AppStore.App.chave("com.exemplo.livros", "com.exemplo.livros.Principal", 0);
        livros.x = 3;
        l.model.item(livros);
        montar(l);
        // An item for an uninstalled package stays in the model without a view, and it shows up
        // once the package is installed.
        assertNull(achar(l.raiz, "Livros"));
        AppsFicticios.instalar("Livros", "com.exemplo.livros", 0xFF00FF00, null, null);
        rodar();
        assertNotNull(achar(l.paginas.get(0), "Livros"));
    }

    @Test public void extrasDoIntentChegamAoLauncherAberto() {
        Launcher l = iniciarSemBoasVindas();
        l.workspace.irPara(l.paginaVisualInicial() + 1, false);
        // The acao extra runs the same actions as the settings, and boas_vindas reopens the
        // welcome dialog, seen as an extra window.
        controle.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("acao", "inicio"));
        rodar();
        assertEquals(l.paginaVisualInicial(), l.workspace.atual);
        controle.newIntent(new Intent().putExtra("acao", "noticias"));
        rodar();
        assertEquals(0, l.workspace.atual);
        controle.newIntent(new Intent().putExtra("acao", "gaveta"));
        rodar();
        assertTrue(l.gaveta.aberta());
        controle.newIntent(new Intent().putExtra("acao", "busca"));
        rodar();
        assertTrue(l.busca.aberta());
        int antes = janelas().size();
        controle.newIntent(new Intent().putExtra("boas_vindas", true));
        rodar();
        assertTrue(janelas().size() > antes);
    }
}
