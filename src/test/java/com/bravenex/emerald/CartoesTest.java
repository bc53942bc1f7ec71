package com.bravenex.emerald;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.CalendarContract;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Issue 5: os oito cartões, cada um em 2×2, 4×2 e 4×4. */
@Config(shadows = {PlayerFicticio.Sessoes.class, PlayerFicticio.Comandos.class})
public class CartoesTest extends Base {

    /** Um app de agenda grava um evento de uma hora. */
    static void evento(String titulo, long inicio, String local) {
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
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, nivel).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_HEALTH, 2)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4120).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
    }

    /** O usuário dá (ou não) ao NotifService o acesso às notificações. */
    static void acessoANotificacoes(boolean sim) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotifService.class), sim);
    }
}
