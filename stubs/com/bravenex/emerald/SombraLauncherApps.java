/*
 * Shadows LauncherApps over a static list of published shortcuts, filtered per query and started
 * through the application.
 */
package com.bravenex.emerald;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system side of LauncherApps that Robolectric leaves out: the shortcuts that
 * stand-in apps publish (dynamic) and that pin requests pin, queried by the flags, ids,
 * package and activity of a ShortcutQuery; starting a shortcut starts its intent; starting an app
 * starts its launcher activity; the app-info screen is the system's details intent. Everything
 * else is Robolectric's own ShadowLauncherApps.
 */
@Implements(value = LauncherApps.class, minSdk = 26)
public class SombraLauncherApps extends ShadowLauncherApps {

    static final List<ShortcutInfo> atalhos = new ArrayList<>();

    /** Um app publica um atalho dinâmico. */
    static void publicar(ShortcutInfo si) {
        si.addFlags(ShortcutInfo.FLAG_DYNAMIC);
        atalhos.add(si);
    }

    private static Object campo(Object o, String nome) {
        try {
            Field f = LauncherApps.ShortcutQuery.class.getDeclaredField(nome);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Implementation
    protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery q, UserHandle user) {
        int flags = (Integer) campo(q, "mQueryFlags");
        String pkg = (String) campo(q, "mPackage");
        @SuppressWarnings("unchecked") List<String> ids = (List<String>) campo(q, "mShortcutIds");
        ComponentName activity = (ComponentName) campo(q, "mActivity");
        List<ShortcutInfo> r = new ArrayList<>();
        for (ShortcutInfo si : atalhos) {
            boolean tipo = ((flags & LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC) != 0 && si.isDynamic())
                    || ((flags & LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED) != 0 && si.isPinned())
                    || ((flags & LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST) != 0 && si.isDeclaredInManifest());
            // No default-launcher check, changedSince or key-fields filter applies, and the stored
            // objects are returned, unlike the system, which throws SecurityException for
            // non-hosts and returns copies.
            if (!tipo || (pkg != null && !pkg.equals(si.getPackage()))
                    || (ids != null && !ids.contains(si.getId()))
                    || (activity != null && !activity.equals(si.getActivity()))
                    || !user.equals(si.getUserHandle())) continue;
            r.add(si);
        }
        return r;
    }

    @Implementation
    protected void startShortcut(String pkg, String id, Rect bounds, Bundle opts, UserHandle user) {
        for (ShortcutInfo si : atalhos) {
            if (si.getPackage().equals(pkg) && si.getId().equals(id) && si.isEnabled()
                    && si.getUserHandle().equals(user)) {
                // Only getIntent() is started here, not the back stack of getIntents() that the
                // system starts.
                RuntimeEnvironment.getApplication().startActivity(
                        new Intent(si.getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        throw new ActivityNotFoundException("Shortcut could not be started: " + pkg + "/" + id);
    }

    @Implementation
    protected Drawable getShortcutIconDrawable(ShortcutInfo si, int density) {
        // The density argument is ignored here.
        return si.getIcon() == null ? null : si.getIcon().loadDrawable(RuntimeEnvironment.getApplication());
    }

    /** O sistema abre a atividade de início do app, se ela existe. */
    @Implementation
    protected void startMainActivity(ComponentName c, UserHandle user, Rect bounds, Bundle opts) {
        // Bounds and options are ignored here.
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(c)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0) == null)
            throw new ActivityNotFoundException("Activity could not be found: " + c);
        RuntimeEnvironment.getApplication().startActivity(i);
    }

    @Implementation
    protected void startAppDetailsActivity(ComponentName c, UserHandle user, Rect bounds, Bundle opts) {
        RuntimeEnvironment.getApplication().startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", c.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
