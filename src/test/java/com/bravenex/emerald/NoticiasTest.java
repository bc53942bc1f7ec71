/*
 * Tests the launcher's news page through the chips and lista views of Launcher.noticias, checking
 * the text gathered by textos. Each test starts the launcher without the welcome flow, then polls
 * with esperar until an expected headline appears, because the feed does not fill in
 * synchronously. The cases cover switching themes and opening a link, adding a custom theme
 * through SettingsActivity, the reserve feed for a theme with nothing in it, and the retry message
 * shown while ServidorFicticio is stopped.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Issue 7, página de notícias: manchetes do servidor fictício por tema, fotos, busca e reserva. */
public class NoticiasTest extends BaseRede {

    /**
     * Returns true as soon as any ImageView in the tree holds a BitmapDrawable, searching depth
     * first. An ImageView with no drawable, or with another drawable type, counts as having no
     * photo.
     */
    static boolean temFoto(View v) {
        if (v instanceof ImageView) return ((ImageView) v).getDrawable() instanceof BitmapDrawable;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (temFoto(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test public void temasMostramManchetesComFotoFonteEHoraETocarAbreOLink() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        NewsPage p = l.noticias;
        esperar(() -> textos(p.lista).contains("Chuva forte deixa cidades do Sul em alerta"));
        List<String> t = textos(p.lista);
        assertTrue(t.toString(), t.contains("Eleições na Europa mudam o mapa do parlamento"));
        // The regex needs the source, two spaces, a middle dot, two spaces and then "min"
        // somewhere after. For example, "CNN Brasil  ·  5 min" matches.
        assertTrue(t.toString(), t.stream().anyMatch(s -> s.matches("CNN Brasil  ·  .*min.*")));
        esperar(() -> temFoto(p.lista));
        tocar(p.chips, "Tecnologia");
        esperar(() -> textos(p.lista).contains("Celulares dobráveis ficam mais baratos neste ano"));
        // The headline from the previous theme must be gone, so the list is replaced on a chip
        // change and not appended to.
        assertFalse(textos(p.lista).contains("Chuva forte deixa cidades do Sul em alerta"));
        tocar(p.lista, "Nova versão do Android chega aos primeiros aparelhos");
        Intent i = aberta();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The VIEW intent carries the feed item's link as its data, unchanged.
        assertEquals("https://rss.tecmundo.com.br/noticia/nova-versao-do-android-chega-aos-primeiros-aparelhos",
                String.valueOf(i.getData()));
    }

    @Test public void temaProprioPeloMaisMostraABusca() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        tocar(l.noticias.chips, "+");
        Intent i = aberta();
        // The "+" chip starts settings with the extra tela=noticias, and the test passes that same
        // intent to SettingsActivity.
        assertEquals("noticias", i.getStringExtra("tela"));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        tocar(s.lista, "Temas próprios");
        digitar("Fórmula 1");
        s.finish();
        // The new chip is only expected after the launcher goes through pause and resume and rodar
        // drains the queued work.
        controle.pause().resume();
        rodar();
        NewsPage p = l.noticias;
        tocar(p.chips, "Fórmula 1");
        esperar(() -> textos(p.lista).contains("Fórmula 1: corrida em Interlagos bate recorde de público"));
        assertTrue(textos(p.lista).contains("Fórmula 1 testa telemetria com inteligência artificial"));
        assertFalse(textos(p.lista).contains("Brasil vence e lidera as eliminatórias"));
    }

    @Test public void feedVazioUsaAReserva() throws Exception {
        // Prefs has to be initialized before put. This runs before the launcher starts, so its
        // first load reads only the entretenimento theme.
        Prefs.init(org.robolectric.RuntimeEnvironment.getApplication());
        Prefs.put("noticias_temas", "entretenimento");
        Launcher l = iniciarSemBoasVindas();
        esperar(() -> textos(l.noticias.lista).contains("Festival de cinema anuncia os filmes da mostra"));
        // The Omelete source prefix is how this test identifies items that came from the reserve.
        assertTrue(textos(l.noticias.lista).stream().anyMatch(s -> s.startsWith("Omelete")));
    }

    @Test public void semServidorDizSemInternetETocarTentaDeNovo() throws Exception {
        // The server is stopped before the launcher starts, so the first fetch fails.
        ServidorFicticio.parar();
        Launcher l = iniciarSemBoasVindas();
        String msg = "Sem internet agora. Toque para tentar de novo.";
        esperar(() -> textos(l.noticias.lista).contains(msg));
        // The server comes back before the tap, so the retry triggered by touching the message
        // succeeds.
        ServidorFicticio.subir();
        tocar(l.noticias.lista, msg);
        esperar(() -> textos(l.noticias.lista).contains("Chuva forte deixa cidades do Sul em alerta"));
    }
}
