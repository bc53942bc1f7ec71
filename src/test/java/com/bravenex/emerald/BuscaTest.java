/*
 * Covers the universal search panel and voice search. buscar opens the panel empty, then sets the
 * query, running rodar after each step; some tests type into campo directly. Results are found
 * with achar or textos, and the last started intent is read with aberta(). The tests cover app
 * matching, the calculator, contacts behind a permission, phone-settings shortcuts, web, store,
 * video and map fallbacks, recent searches, and speech-recognition results.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Issue 4: a busca universal e a busca por voz. */
public class BuscaTest extends Base {

    static SearchPanel buscar(Launcher l, String q) {
        // The panel is opened with "" first so that the query arrives as a text change, the same
        // way typing would.
        l.abrirBusca("");
        rodar();
        l.busca.campo.setText(q);
        rodar();
        return l.busca;
    }

    @Test public void appsPorPrefixoIniciaisECategoriaEEnterAbreOPrimeiroOuAWeb() {
        Launcher l = iniciarSemBoasVindas();
        tocar(l.raiz, "Buscar");
        SearchPanel b = l.busca;
        assertTrue(b.aberta());
        b.campo.setText("nav");
        assertNotNull(achar(topo(), "Navegador"));
        // "ade" matches "Ajustes do Emerald" by the initials of its words, not by prefix.
        b.campo.setText("ade");
        assertNotNull("iniciais", achar(topo(), "Ajustes do Emerald"));
        // The query has no accent, yet "diversao" must list the apps of the Diversão category.
        b.campo.setText("diversao");
        for (String a : new String[]{"Câmera", "Galeria", "Música"})
            assertNotNull("categoria Diversão: " + a, achar(topo(), a));
        achar(topo(), "Galeria").performLongClick();
        rodar();
        assertNotNull(achar(topo(), "Adicionar à tela inicial"));
        b.campo.setText("mapa");
        // The IME search action, when apps match, opens the first app result, here the maps
        // component.
        b.campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rodar();
        assertEquals(AppsFicticios.componente("com.exemplo.mapas"), aberta().getComponent());
        // With no app match, the APPS header is absent and the search action opens a Google search
        // URL with the space encoded as %20.
        b = buscar(l, "zebra listrada");
        assertNull(achar(topo(), "APPS"));
        b.campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.google.com/search?q=zebra%20listrada", aberta().getDataString());
    }

    @Test public void calculadoraSegueAPrecedenciaETocarCopia() {
        // Each expected value follows precedence. 2+3*4 = 2+12 = 14. 2^3^2 is right-associative,
        // so it is 2^9 = 512. 200*10% = 200×0.1 = 20. "1,5" reads the comma as a decimal point, so
        // 1.5−3 = −1.5.
        assertEquals(14, Calculadora.calcular("2+3*4"), 0);
        assertEquals(20, Calculadora.calcular("(2+3)×4"), 0);
        assertEquals(512, Calculadora.calcular("2^3^2"), 0);
        assertEquals(20, Calculadora.calcular("200*10%"), 0);
        assertEquals(2.5, Calculadora.calcular("10 ÷ 4"), 0);
        assertEquals(-1.5, Calculadora.calcular("1,5-3"), 0);
        // The calculator returns null for a bare number, a trailing operator, an unmatched
        // parenthesis, letters, or a number with two points.
        for (String nada : new String[]{"42", "2+", "2+3)", "abc+1", "1.2.3+1"})
            assertNull(nada, Calculadora.calcular(nada));
        Launcher l = iniciarSemBoasVindas();
        // (1+2)^2/4 = 9/4 = 2.25. It is shown as the tappable text "= 2.25", and tapping it copies
        // only "2.25".
        buscar(l, "(1+2)^2/4");
        tocar(topo(), "= 2.25");
        ClipboardManager cm = (ClipboardManager) l.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("2.25", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void contatosPedemPermissaoEDepoisLigamOuMandamMensagem() {
        // The contacts have "ana" at the start of a word (Ana Souza, Anabela Reis) or only inside
        // a word (Mariana Lima). The last one must not appear, and Anabela Reis must be listed
        // before Ana Souza.
        ContatosFicticios c = Robolectric.setupContentProvider(ContatosFicticios.class, ContactsContract.AUTHORITY);
        c.adicionar("Ana Souza", "+55 11 98888-7777", 3);
        c.adicionar("Anabela Reis", null, 8);
        c.adicionar("Mariana Lima", "555", 9);
        Launcher l = iniciarSemBoasVindas();
        SearchPanel b = buscar(l, "ana");
        // The first tap only requests READ_CONTACTS. The grant is then given directly, and the
        // text is set again so the query runs with contacts.
        tocar(topo(), "Buscar também nos contatos");
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(l).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        b.campo.setText("ana");
        java.util.List<String> t = textos(topo());
        assertTrue(t.indexOf("Anabela Reis") < t.indexOf("Ana Souza"));
        assertTrue(t.indexOf("Anabela Reis") >= 0);
        assertTrue(!t.contains("Mariana Lima"));
        // The card is the grandparent of the name label. For a contact with a number, child 3
        // dials and child 2 opens SMS. Anabela Reis, who has no number, has only two children.
        ViewGroup cartao = (ViewGroup) achar(topo(), "Ana Souza").getParent().getParent();
        cartao.getChildAt(3).performClick();
        Intent i = aberta();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals("+55 11 98888-7777", i.getData().getSchemeSpecificPart());
        cartao.getChildAt(2).performClick();
        i = aberta();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto:+55 11 98888-7777", i.getDataString());
        assertEquals(2, ((ViewGroup) achar(topo(), "Anabela Reis").getParent().getParent()).getChildCount());
    }

    @Test public void ajustesDoTelefoneLojaVideoEMapa() {
        Launcher l = iniciarSemBoasVindas();
        // Keywords reach phone settings by name: "wifi" finds Wi-Fi, and "brilho" finds the "Tela"
        // entry, which opens display settings.
        buscar(l, "wifi");
        tocar(topo(), "Wi-Fi");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, aberta().getAction());
        buscar(l, "brilho");
        tocar(topo(), "Tela");
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, aberta().getAction());
        buscar(l, "personalizar");
        tocar(topo(), "Ajustes do Emerald");
        assertEquals(SettingsActivity.class.getName(), aberta().getComponent().getClassName());
        // Each row pairs a fallback label with the exact data URI it must open for "gato". The
        // panel is reopened with buscar for every row.
        String[][] outros = {{"Procurar na Play Store", "market://search?q=gato"},
                {"Procurar no YouTube", "https://www.youtube.com/results?search_query=gato"},
                {"Procurar no mapa", "geo:0,0?q=gato"}};
        for (String[] o : outros) {
            buscar(l, "gato");
            tocar(topo(), o[0]);
            assertEquals(o[1], aberta().getDataString());
        }
    }

    @Test public void vazioMostraSugestoesEBuscasRecentes() {
        Launcher l = iniciarSemBoasVindas();
        SearchPanel b = buscar(l, "");
        assertNotNull(achar(topo(), "SUGESTÕES"));
        assertNotNull(achar(topo(), "Agenda"));
        // Recent searches are absent at first. Using the YouTube fallback for "tigre" must make
        // that header appear the next time the panel is opened empty.
        assertNull(achar(topo(), "BUSCAS RECENTES"));
        b = buscar(l, "tigre");
        tocar(topo(), "Procurar no YouTube");
        b = buscar(l, "");
        assertNotNull(achar(topo(), "BUSCAS RECENTES"));
        // Tapping a recent entry puts it back in the field and shows the web-search item for it.
        tocar(topo(), "tigre");
        assertEquals("tigre", b.campo.getText().toString());
        assertNotNull(achar(topo(), "Buscar \"tigre\""));
    }

    @Test public void vozAbreABuscaComOQueFoiDito() {
        Launcher l = iniciarSemBoasVindas();
        // The voice button is child 1 of the search bar, which is the grandparent of the "Buscar"
        // label.
        ViewGroup barra = (ViewGroup) achar(l.raiz, "Buscar").getParent().getParent();
        barra.getChildAt(1).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(l).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, pedido.intent.getAction());
        // A cancelled result must leave l.busca null. The OK result afterwards opens the panel
        // with only the first phrase, "mapas", and ignores "massa".
        shadowOf(l).receiveResult(pedido.intent, Activity.RESULT_CANCELED, null);
        rodar();
        assertNull(l.busca);
        shadowOf(l).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("mapas", "massa"))));
        rodar();
        assertTrue(l.busca.aberta());
        assertEquals("mapas", l.busca.campo.getText().toString());
        assertNotNull(achar(topo(), "Mapas"));
    }
}
