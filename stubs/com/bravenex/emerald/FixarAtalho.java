/*
 * Pinning only sets FLAG_PINNED on the ShortcutInfo object held in SombraLauncherApps.atalhos. The
 * options bundle is ignored, and a second accept returns false.
 */
package com.bravenex.emerald;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the system's side of a shortcut pin request (what ShortcutManager.requestPinShortcut
 * gives the default home app): the request for one of an app's published shortcuts, sent to
 * the home app's CONFIRM_PIN_SHORTCUT activity. Accepting pins the shortcut for the launcher,
 * once; afterwards the request is no longer valid.
 */
final class FixarAtalho extends IPinItemRequest.Stub {

    final ShortcutInfo atalho;
    boolean aceito;

    FixarAtalho(ShortcutInfo atalho) { this.atalho = atalho; }

    /** O app pede para fixar o seu atalho publicado: o pedido que o sistema manda ao launcher. */
    static Intent pedir(String pkg, String id) {
        for (ShortcutInfo si : SombraLauncherApps.atalhos)
            if (si.getPackage().equals(pkg) && si.getId().equals(id))
                return new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                        .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PinShortcut.class))
                        .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, new LauncherApps.PinItemRequest(
                                new FixarAtalho(si), LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        throw new IllegalArgumentException("atalho não publicado: " + pkg + "/" + id);
    }

    @Override public boolean isValid() { return !aceito; }

    @Override public boolean accept(Bundle opcoes) {
        if (aceito) return false;
        aceito = true;
        atalho.addFlags(ShortcutInfo.FLAG_PINNED);
        return true;
    }

    @Override public ShortcutInfo getShortcutInfo() { return atalho; }

    @Override public AppWidgetProviderInfo getAppWidgetProviderInfo() { return null; }

    @Override public Bundle getExtras() { return null; }
}
