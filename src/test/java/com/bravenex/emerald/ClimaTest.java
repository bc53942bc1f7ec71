/*
 * Exercises the weather feature against the fictitious server from the base class: picking a city
 * through a search sheet, both from the home card and from widget settings; rendering the forecast
 * on the home screen and on the card at several sizes in both units; and reusing the stored
 * reading across a restart. The helpers either seed a city straight into Prefs or lay a view out
 * at a fixed size and collect the texts its draw pass produced. Expected strings are built from
 * Clima's static fields, which a fetch fills, so tests wait on those fields before asserting. The
 * default time zone changed by one test is put back by the @After hook.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** Issue 7, clima: cidade pela busca do servidor fictício, previsão nos widgets, °C e °F, guardado. */
public class ClimaTest extends BaseRede {

    /**
     * Measures and lays the view out at an exact size in dp, so the card chooses the layout for
     * that size, then returns the keys of what desenho collects from it. For example, 100x100 must
     * show the temperature, while 300x400 must add the "Hoje" daily rows.
     */
    static List<String> desenhado(View v, int wDp, int hDp) {
        int w = Ui.dp(wDp), h = Ui.dp(hDp);
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        return new ArrayList<>(desenho(v).keySet());
    }

    /**
     * Writes the city name and coordinates directly into Prefs, skipping the search sheet;
     * Prefs.init runs before any put.
     */
    static void cidade(String nome, String lat, String lon) {
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.put("cidade", nome);
        Prefs.put("lat", lat);
        Prefs.put("lon", lon);
    }

    @Test public void cidadeBuscadaNaTelaInicialENosAjustes() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        Cartoes.criar(l, "c:clima").performClick();   // sem cidade, o cartão pede uma
        digitar("sao");
        // Waits for the server's search results to appear in the sheet; the city tapped next is
        // the one whose coordinates must end up in Prefs.
        esperar(() -> textos(topo()).contains("Qual delas?"));
        assertTrue(textos(topo()).contains("São Paulo, São Paulo · Brasil"));
        tocar(topo(), "São José dos Campos, São Paulo · Brasil");
        assertEquals("-23.17944", Prefs.s("lat"));
        assertEquals("-45.88694", Prefs.s("lon"));

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(l, SettingsActivity.class).putExtra("tela", "widgets")).setup().get();
        tocar(s.lista, "Cidade");
        digitar("LISBOA");
        esperar(() -> textos(topo()).contains("Lisboa, Lisboa · Portugal"));
        tocar(topo(), "Lisboa, Lisboa · Portugal");
        assertEquals("38.71667", Prefs.s("lat"));
        assertTrue(textos(s.lista).contains("Lisboa, Lisboa · Portugal"));
        tocar(s.lista, "Cidade");
        // An unknown name only raises the toast and keeps the previous coordinates, as the
        // assertion after the wait checks.
        digitar("Atlântida");
        esperar(() -> "Cidade não encontrada".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("38.71667", Prefs.s("lat"));
    }

    final TimeZone fuso = TimeZone.getDefault();

    @After public void voltarFuso() { TimeZone.setDefault(fuso); }

    @Test public void previsaoNoCartaoNoRelogioENaPilhaEmCelsiusEFahrenheit() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo")); // o celular está na cidade
        cidade("São Paulo, São Paulo · Brasil", "-23.5475", "-46.63611");
        Launcher l = iniciarSemBoasVindas();
        l.escolheu().emerald("relogio:fino", 4, 1);
        l.escolheu().emerald("clima", 4, 1);
        // Blocks until the background fetch has filled Clima's static fields; every expected text
        // below derives from them, so the test holds whatever values the fake server returns.
        esperar(Clima::temDados);
        int c = Clima.temperatura;
        String descr = Clima.descricao(Clima.codigo);
        List<String> casa = textos(l.raiz);
        assertTrue(casa.toString(), casa.stream().anyMatch(t -> t.endsWith("  ·  " + c + "°")));
        assertTrue(casa.contains(c + "°  " + descr));
        assertTrue(casa.contains("São Paulo · mín " + Clima.minima + "° máx " + Clima.maxima + "°"));
        assertEquals(12, Clima.horaTemp.length);
        assertEquals(6, Clima.diaMax.length);

        // The same card is laid out at five sizes and each size must show its own set of texts:
        // temperature only, a one-line strip, the description, hourly columns, then daily rows.
        View cartao = Cartoes.criar(l, "c:clima");
        assertTrue(desenhado(cartao, 100, 100).contains(c + "°"));
        List<String> faixa = desenhado(cartao, 300, 80);
        assertTrue(faixa.contains(descr + " · Máx " + Clima.maxima + "°  Mín " + Clima.minima + "°"));
        assertTrue(desenhado(cartao, 200, 200).contains(descr));
        List<String> medio = desenhado(cartao, 300, 200);
        assertTrue(medio.contains("Agora"));
        assertTrue(medio.contains(Clima.horaTemp[1] + "°") && medio.contains(Clima.horaNome[1]));
        List<String> grande = desenhado(cartao, 300, 400);
        assertTrue(grande.contains("Hoje"));
        assertTrue(grande.contains(Clima.diaMax[1] + "°") && grande.contains(Clima.diaMin[1] + "°"));
        assertEquals("o céu e as barras de cor saem opacos", java.util.Set.of(255), alfasDosGradientes(cartao));
        cartao.performClick();
        assertEquals("https://www.google.com/search?q=clima%20S%C3%A3o%20Paulo", aberta().getDataString());

        // The Celsius maximum is saved first. For each unit the loop waits until quando changes,
        // which marks a new fetch, then compares with a tolerance of 1.5 to absorb rounding; for
        // example, 25°C must come back as about 25*9/5+32 = 77°F. Fahrenheit is chosen first, so
        // the second pass returns to Celsius.
        int maxC = Clima.maxima;
        SettingsActivity s = AjustesTest.abrir("widgets");
        for (String u : new String[]{"Fahrenheit (°F)", "Celsius (°C)"}) {
            long antes = Clima.quando;
            AjustesTest.escolher(s, "Unidade", u);
            esperar(() -> Clima.quando != antes);
            assertEquals(u.startsWith("F") ? maxC * 9 / 5.0 + 32 : maxC, Clima.maxima, 1.5);
            assertTrue(textos(l.raiz).contains(Clima.temperatura + "°  " + Clima.descricao(Clima.codigo)));
        }
    }

    @Test public void guardadoApareceAoReiniciarFicaSemServidorEAtualizaDepoisDoPrazo() throws Exception {
        cidade("Lisboa, Lisboa · Portugal", "38.71667", "-9.13333");
        Clima.atualizar(RuntimeEnvironment.getApplication(), false);
        esperar(Clima::temDados);
        int guardada = Clima.temperatura;
        long quando = Clima.quando;
        // reinício do app, agora sem servidor
        Clima.temperatura = Integer.MIN_VALUE;
        Clima.quando = 0;
        ServidorFicticio.parar();
        Launcher l = iniciarSemBoasVindas();
        l.escolheu().emerald("clima", 4, 1);
        assertTrue(textos(l.raiz).contains(guardada + "°  " + Clima.descricao(Clima.codigo)));
        assertEquals(quando, Clima.quando);
        // A forced update with the server down must keep the old reading: quando stays the same
        // and the text on screen does not change. The sleep gives the background request time to
        // fail before rodar runs the queued work.
        Clima.atualizar(l, true);
        Thread.sleep(300);
        rodar();
        assertEquals(quando, Clima.quando);
        assertTrue(textos(l.raiz).contains(guardada + "°  " + Clima.descricao(Clima.codigo)));
        // passado o prazo de 30 min, volta a buscar
        ServidorFicticio.subir();
        // Ages the reading to 31 minutes, past the 30-minute window, so that a non-forced
        // atualizar fetches again; quando then grows and clima_quando is written to Prefs.
        Clima.quando = System.currentTimeMillis() - 31 * 60_000;
        Clima.atualizar(l, false);
        esperar(() -> Clima.quando > quando);
        assertNotEquals(0, Prefs.sp.getLong("clima_quando", 0));
    }
}
