/*
 * Records the last expanded status bar panel for tests to read.
 */
package com.bravenex.emerald;

import android.app.StatusBarManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the system UI's status bar behind StatusBarManager: expanding opens the
 * notification shade or the quick settings panel, which stays open as the panel shown.
 */
@Implements(StatusBarManager.class)
public class SombraBarraDeStatus {

    /** O painel aberto agora: "notificacoes", "ajustes_rapidos" ou null. */
    static String aberto;

    @Resetter public static void reset() { aberto = null; }

    @Implementation protected void expandNotificationsPanel() { aberto = "notificacoes"; }

    @Implementation protected void expandSettingsPanel() { aberto = "ajustes_rapidos"; }
}
