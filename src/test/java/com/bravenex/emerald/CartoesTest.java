/*
 * Checks the eight home-screen cards at sizes 2×2, 4×2 and 4×4 on a 411×891 dp screen, with
 * PlayerFicticio shadows standing in for media sessions. Helpers feed system data: calendar rows,
 * a sticky battery broadcast, and notification-listener access. A card is added through the widget
 * picker and read or tapped through desenho, which maps each drawn text to its position, and
 * through Cartao.zonas, its tap zones in draw order. Each test checks the text for each size, then
 * taps and checks the intent opened, the system state changed, or the stored Prefs.
 */
package com.bravenex.emerald;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.session.PlaybackState;
import android.os.BatteryManager;
import android.provider.Settings;
import android.provider.CalendarContract;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/** Issue 5: os oito cartões, cada um em 2×2, 4×2 e 4×4. */
@Config(qualifiers = "w411dp-h891dp", shadows = {PlayerFicticio.Sessoes.class, PlayerFicticio.Comandos.class})
public class CartoesTest extends Base {

    /** Um app de agenda grava um evento de uma hora. */
    static void evento(String titulo, long inicio, String local) {
        // The event lasts one hour: DTEND = DTSTART + 3,600,000 ms. ALL_DAY 0 makes it a timed
        // event.
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.TITLE, titulo);
        v.put(CalendarContract.Events.DTSTART, inicio);
        v.put(CalendarContract.Events.DTEND, inicio + 3_600_000L);
        v.put(CalendarContract.Events.ALL_DAY, 0);
        v.put(CalendarContract.Events.EVENT_LOCATION, local);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
    }

    /** O sistema anuncia o estado da bateria (difusão fixa). */
    static void bateria(int nivel, int status) {
        // The broadcast is sticky, so the state is still there for a receiver registered later.
        // The large card shows these extras as 55%, 31.2 °C (temperature is in tenths of a
        // degree), 4.12 V (from 4120 mV), "Boa" for health 2, and "USB" for plugged 2.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, nivel).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_HEALTH, 2)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4120).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
    }

    /** O usuário dá (ou não) ao NotifService o acesso às notificações. */
    static void acessoANotificacoes(boolean sim) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotifService.class), sim);
    }

    // These labels must match the picker buttons exactly, including the double spaces around the
    // dot. Index 0, 1 and 2 are small, medium and large.
    static final String[] TAMANHOS = {"Pequeno  ·  2 × 2", "Médio  ·  4 × 2", "Grande  ·  4 × 4"};

    /** Põe o cartão pelo seletor: toca o cartão e depois o tamanho. */
    static Cartoes.Cartao cartao(Launcher l, String nome, int tamanho) {
        l.adicionarWidget();
        rodar();
        tocar(topo(), nome);
        tocar(topo(), TAMANHOS[tamanho]);
        // The new card is the last model item, and its live view is looked up in widgetsVivos by
        // that item's id.
        var it = l.model.itens.get(l.model.itens.size() - 1);
        return (Cartoes.Cartao) l.widgetsVivos.get(it.id);
    }

    /** Os três tamanhos do mesmo cartão. */
    static Cartoes.Cartao[] tres(Launcher l, String nome) {
        return new Cartoes.Cartao[]{cartao(l, nome, 0), cartao(l, nome, 1), cartao(l, nome, 2)};
    }

    static String texto(View v) { return String.join(" | ", desenho(v).keySet()); }

    /** Um dedo toca o ponto do cartão. */
    static void tocarEm(View v, float x, float y) {
        // DOWN and UP land at the same point 50 ms apart, which makes a plain tap. Both events
        // share the down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        rodar();
    }

    /** Toca onde o texto foi desenhado. */
    static void tocarTexto(View v, String inicio) {
        // The first drawn text that starts with inicio wins, and the tap lands at the point
        // desenho reports for it.
        for (Map.Entry<String, PointF> e : desenho(v).entrySet())
            if (e.getKey().startsWith(inicio)) { tocarEm(v, e.getValue().x, e.getValue().y); return; }
        throw new AssertionError(inicio + " não está no cartão: " + texto(v));
    }

    /** Toca a zona de toque n (na ordem do desenho; negativa conta do fim). */
    static void tocarZona(Cartoes.Cartao c, int n) {
        // The card is drawn first because zonas follow the drawing order. A negative n counts from
        // the end: with 5 zones, n = −1 picks index 4.
        desenho(c);
        RectF z = c.zonas.get(n < 0 ? c.zonas.size() + n : n);
        tocarEm(c, z.centerX(), z.centerY());
    }

    @Test public void agendaMostraOsProximosSeteDiasEAbreOEvento() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        AgendaFicticia.instalar();
        // The events fall at +2 h, +30 h, −5 h and +9 days. The small card must show only the
        // nearest one. The medium card must show the two within seven days and leave out the past
        // event and the one too far ahead.
        long agora = System.currentTimeMillis();
        evento("Dentista", agora + 2 * 3_600_000L, "Centro");
        evento("Reunião", agora + 30 * 3_600_000L, "");
        evento("Passado", agora - 5 * 3_600_000L, "");
        evento("Viagem", agora + 9 * 86_400_000L, "");
        Launcher l = iniciarSemBoasVindas();
        var c = tres(l, "Agenda");
        String p = texto(c[0]), m = texto(c[1]), g = texto(c[2]);
        assertTrue(p, p.contains("Dentista") && !p.contains("Reunião"));
        assertTrue(m, m.contains("Dentista") && m.contains("Reunião") && !m.contains("Passado") && !m.contains("Viagem"));
        // o grande tem a grade do mês
        int dias = java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        assertTrue(g, g.contains("| " + dias + " |") && g.contains("Dentista"));
        tocarTexto(c[1], "Reunião");
        // Reunião was the second event inserted, and opening it must use the URI ending in
        // /events/2.
        assertEquals("content://com.android.calendar/events/2", aberta().getDataString());
        // um evento novo aparece sozinho
        evento("Almoço", agora + 3_600_000L * 5, "");
        rodar();
        assertTrue(texto(c[1]).contains("Almoço"));
    }

    @Test public void agendaSemPermissaoPede() {
        Launcher l = iniciarSemBoasVindas();
        var c = cartao(l, "Agenda", 1);
        // Without READ_CALENDAR the card shows a prompt, and a tap at its centre must request that
        // permission.
        assertTrue(texto(c).contains("Toque para ver seus compromissos"));
        tocarEm(c, c.getWidth() / 2f, c.getHeight() / 2f);
        assertEquals(Manifest.permission.READ_CALENDAR,
                shadowOf(l).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void musicaMostraAFaixaEOsBotoesComandamOPlayer() {
        acessoANotificacoes(true);
        // Each track row has a title, an artist, a number and a colour. Aquarela's colour is
        // empty, and later steps use it as the track without a cover.
        PlayerFicticio p = new PlayerFicticio(new String[]{"Asa Branca", "Luiz Gonzaga", "200", "FF388E3C"},
                new String[]{"Garota de Ipanema", "Tom Jobim", "180", "FF1565C0"},
                new String[]{"Aquarela", "Toquinho", "240", ""});
        p.comandos.onPlay();
        Launcher l = iniciarSemBoasVindas();
        for (Cartoes.Cartao c : tres(l, "Música")) {
            var t = texto(c);
            assertTrue(t, t.contains("Asa Branca") && t.contains("Luiz Gonzaga"));
            assertNotNull(((Cartoes.CMusica) c).capa);
            assertTrue(((Cartoes.CMusica) c).progresso() >= 0);
        }
        var g = cartao(l, "Música", 2);
        // The last three zones work as back, play/pause and forward: −1 moves to the next track,
        // −2 toggles between paused and playing, and −3 goes back a track.
        tocarZona(g, -1);
        assertTrue(texto(g).contains("Garota de Ipanema"));
        tocarZona(g, -2);
        assertEquals(PlaybackState.STATE_PAUSED, p.estado);
        tocarZona(g, -2);
        assertEquals(PlaybackState.STATE_PLAYING, p.estado);
        tocarZona(g, -3);
        assertTrue(texto(g).contains("Asa Branca"));
        tocarTexto(g, "Asa Branca");
        assertEquals("com.exemplo.musica", aberta().getComponent().getPackageName());
        tocarZona(g, -3);   // a faixa sem capa: o fundo de cor segue opaco sob os botões
        assertTrue(texto(g).contains("Aquarela"));
        // On the coverless track, every gradient drawn must have alpha 255, so the background
        // behind the buttons stays opaque.
        assertEquals(java.util.Set.of(255), alfasDosGradientes(g));
    }

    @Test public void musicaSemAcessoPede() {
        acessoANotificacoes(false);
        Launcher l = iniciarSemBoasVindas();
        var c = cartao(l, "Música", 1);
        assertTrue(texto(c).contains("Toque para permitir o acesso às notificações"));
        tocarEm(c, c.getWidth() / 2f, c.getHeight() / 2f);
        tocar(topo(), "Abrir configuração");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, aberta().getAction());
    }

    @Test public void bateriaMostraCargaEstadoEDetalhesNoGrande() {
        bateria(55, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Launcher l = iniciarSemBoasVindas();
        var c = tres(l, "Bateria");
        // Discharging reads "Na bateria" at every size. The temperature details appear only on the
        // 4×4 card.
        for (Cartoes.Cartao k : c) assertTrue(texto(k), texto(k).contains("55%") && texto(k).contains("Na bateria"));
        assertFalse(texto(c[1]).contains("Temperatura"));
        var g = texto(c[2]);
        for (String s : new String[]{"Temperatura", "31.2 °C", "Saúde", "Boa", "Tensão", "4.12 V", "Ligado em", "USB"})
            assertTrue(s + " em " + g, g.contains(s));
        // 95 min remaining is 5,700,000 ms, shown as "Completa em 1 h 35 min". The charging
        // broadcast at 70% must update the existing medium card after rodar.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BatteryManager.class)).setChargeTimeRemaining(95 * 60_000L);
        bateria(70, BatteryManager.BATTERY_STATUS_CHARGING);
        rodar();
        assertTrue(texto(c[1]), texto(c[1]).contains("70%") && texto(c[1]).contains("Completa em 1 h 35 min"));
    }

    @Test public void controlesRapidosAgemOuAbremOPainel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fake camera "0" with a flash lets the Lanterna control switch the torch; two taps turn
        // it on and then off.
        CameraCharacteristics cc = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = app.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", cc);
        Launcher l = iniciarSemBoasVindas();
        var c = tres(l, "Controles rápidos");
        assertTrue(texto(c[0]).contains("Lanterna") && !texto(c[0]).contains("Alarme"));
        var g = c[2];
        tocarTexto(g, "Lanterna");
        assertTrue(shadowOf(cm).getTorchMode("0"));
        tocarTexto(g, "Lanterna");
        assertFalse(shadowOf(cm).getTorchMode("0"));
        // Each row pairs a control label with the system action it must open. Não perturbe opens
        // policy-access settings while that access is not granted.
        String[][] abre = {{"Wi-Fi", Settings.Panel.ACTION_WIFI},
                {"Internet", Settings.Panel.ACTION_INTERNET_CONNECTIVITY},
                {"Bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS},
                {"Câmera", android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA},
                {"Alarme", android.provider.AlarmClock.ACTION_SHOW_ALARMS},
                {"Não perturbe", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS}};
        for (String[] a : abre) {
            tocarTexto(g, a[0]);
            assertEquals(a[0], a[1], aberta().getAction());
        }
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // Once policy access is granted, the same tap sets the priority interruption filter
        // instead of opening settings. Volume starts no activity.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        tocarTexto(g, "Não perturbe");
        assertEquals(android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
        tocarTexto(g, "Volume");
        assertNull(aberta());
    }

    @Test public void espacoMostraDiscoEMemoriaELibera() {
        // The shadow's 4096-byte blocks give 5,000,000 × 4096 ≈ 20.5 GB free. Disk use is
        // 10,625,000 / 15,625,000 = 68%. Memory has 3.0 GB free, so 5/8 = 62.5% is used, shown as
        // 63%.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 15_625_000, 5_000_000, 5_000_000);
        android.app.ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class);
        android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
        mi.totalMem = 8_000_000_000L; mi.availMem = 3_000_000_000L;
        shadowOf(am).setMemoryInfo(mi);
        Launcher l = iniciarSemBoasVindas();
        var c = tres(l, "Espaço e memória");
        assertTrue(texto(c[0]), texto(c[0]).contains("20.5 GB livres") && texto(c[0]).contains("68%"));
        var m = texto(c[1]);
        // "Liberar espaço" is only on the large card; it is absent from the medium one.
        assertTrue(m, m.contains("3.0 GB livres") && m.contains("63%") && !m.contains("Liberar espaço"));
        tocarTexto(c[2], "Liberar espaço");
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, aberta().getAction());
    }

    @Test public void sugestoesPoeOsMaisUsadosNaFrente() {
        Launcher l = iniciarSemBoasVindas();
        // Mapas is opened twice and Galeria once, so every size must list Mapas first, Galeria
        // second, and at least one more app after them.
        for (String a : new String[]{"com.exemplo.mapas", "com.exemplo.galeria", "com.exemplo.mapas"})
            l.abrirApp(l.store.acharPacote(a), null);
        rodar();
        var c = tres(l, "Sugestões");
        for (Cartoes.Cartao k : c) {
            var t = new java.util.ArrayList<>(desenho(k).keySet());
            assertEquals(t.toString(), List.of("Mapas", "Galeria"), t.subList(0, 2));
            assertTrue(t.size() > 2);
        }
        var galeria = l.store.acharPacote("com.exemplo.galeria");
        double antes = l.store.pontos(galeria);
        tocarTexto(c[1], "Galeria");   // abre o app (e conta mais um uso)
        // Opening Galeria from the card must count as a use, so pontos rises by more than 0.9.
        assertTrue(l.store.pontos(galeria) > antes + 0.9);
    }

    @Test public void lembretesAdicionaMarcaEditaEApaga() {
        Launcher l = iniciarSemBoasVindas();
        var c = tres(l, "Lembretes");
        var g = c[2];
        assertTrue(texto(g).contains("Nada por enquanto."));
        // Four texts are typed through zone 0. The blank "  " entry is dropped, which leaves three
        // reminders.
        for (String t : new String[]{"Comprar pão", "Pagar a luz", "  ", "Regar as plantas"}) {
            tocarZona(g, 0);
            digitar(t);
        }
        assertEquals(3, Cartoes.CLembretes.lista().length());
        for (Cartoes.Cartao k : c) assertTrue(texto(k).contains("Comprar pão"));
        // On the medium card, the first drawn texts are the count and then the title.
        assertTrue(texto(c[1]).startsWith("3 | Lembretes"));
        // Zone 1 marks the first reminder done, and it is removed from the list right away.
        tocarZona(g, 1);   // marca o primeiro, que some logo depois
        assertEquals(2, Cartoes.CLembretes.lista().length());
        // lista() holds JSON objects, and each reminder's text is in the field "t".
        assertEquals("Pagar a luz", Cartoes.CLembretes.lista().optJSONObject(0).optString("t"));
        tocarTexto(g, "Pagar a luz");
        // Tapping a reminder's text edits it, and the new text must be stored in the "lembretes"
        // pref. Editing a reminder to an empty text deletes it.
        digitar("Pagar a água");
        assertTrue(Prefs.s("lembretes").contains("Pagar a água"));
        tocarTexto(g, "Pagar a água");
        digitar("");
        assertEquals(1, Cartoes.CLembretes.lista().length());
        assertEquals("Regar as plantas", Cartoes.CLembretes.lista().optJSONObject(0).optString("t"));
    }
}
