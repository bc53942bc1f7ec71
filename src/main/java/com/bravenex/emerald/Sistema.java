/*
 * Opens the status bar panels and warns about Xiaomi navigation-mode conflicts, showing messages
 * through Ui and T. expandir works alone. navegacaoXiaomi reads the system navigation setting and
 * whether Emerald is the default home, and records both in Prefs.sp so the next call can spot a
 * change. When a change or a conflict is found, it calls avisoGestos. avisouNestaSessao is shared
 * static state that limits the repeated gestures warning to once per process.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.lang.reflect.Method;

final class Sistema {

    /**
     * Looks up the StatusBarManager methods by reflection, so rapidas chooses between the
     * quick-settings panel and the notifications panel. Any Throwable, such as a missing method or
     * a refused call, shows a notice instead.
     */
    static void expandir(Context ctx, boolean rapidas) {
        try {
            Object svc = ctx.getSystemService("statusbar");
            Class<?> sb = Class.forName("android.app.StatusBarManager");
            Method m = sb.getMethod(rapidas ? "expandSettingsPanel" : "expandNotificationsPanel");
            m.invoke(svc);
        } catch (Throwable t) {
            Ui.aviso(ctx, T.t("Este celular não deixou abrir as notificações"));
        }
    }

    // ---- Xiaomi: alerta e guia quando a configuração de navegação muda de padrão/gestos ----

    private static boolean avisouNestaSessao = false;

    /**
     * Returns at once when the Xiaomi key is absent, so other devices store nothing. While Emerald
     * is not the default home, it only records the current gestures mode for a later comparison.
     */
    static void navegacaoXiaomi(final Launcher ctx) {
        String v = Settings.Global.getString(ctx.getContentResolver(), "force_fsg_nav_bar");
        if (v == null) return;
        boolean gestos = "1".equals(v);
        boolean emerald = SettingsActivity.ehPadrao(ctx);
        SharedPreferences.Editor ed = Prefs.sp.edit()
                .putBoolean("xiaomi_era_padrao", emerald);
        if (!emerald) {
            // não é a tela inicial padrão: apenas lembra qual modo está no sistema da Xiaomi
            ed.putBoolean("xiaomi_gestos", gestos).apply();
            return;
        }
        // These reads happen before ed.apply(), so they see the values saved by the previous call.
        // The switch counts only on the first check after Emerald became default, when the system
        // moved from gestures to buttons.
        boolean passouParaBotoes = !Prefs.sp.getBoolean("xiaomi_era_padrao", false)
                && !gestos && Prefs.sp.getBoolean("xiaomi_gestos", false);
        if (passouParaBotoes) ed.putBoolean("xiaomi_bloqueia_gestos", true);
        ed.apply();
        if (passouParaBotoes) {
            avisoGestos(ctx, T.t("A Xiaomi trocou para botões"));
        } else if (gestos && Prefs.sp.getBoolean("xiaomi_bloqueia_gestos", false)
                && !avisouNestaSessao) {
            avisoGestos(ctx, T.t("Gestos sem efeito"));
        }
    }

    /**
     * Sets the session flag for both titles and waits 700 ms on ctx.h before asking. If the
     * settings activity cannot be started, it falls back to the generic home settings screen.
     */
    private static void avisoGestos(final Launcher ctx, final String titulo) {
        avisouNestaSessao = true;
        ctx.h.postDelayed(new Runnable() {
            public void run() {
                Ui.confirmar(ctx, titulo,
                        T.t("Neste celular, o sistema da Xiaomi só deixa a navegação por gestos funcionar com a tela inicial da própria Xiaomi. Com o Emerald (ou qualquer outro launcher), use os três botões. Se preferir os gestos, volte para a tela inicial da Xiaomi."),
                        T.t("Modo de navegação"), new Runnable() {
                            public void run() {
                                try {
                                    ctx.startActivity(new Intent()
                                            .setClassName("com.android.settings",
                                                    "com.android.settings.Settings$NavigationModeSettingsActivity"));
                                } catch (Exception e) {
                                    ctx.abrirIntent(new Intent(Settings.ACTION_HOME_SETTINGS));
                                }
                            }
                        });
            }
        }, 700);
    }
}
