/*
 * Connects the launcher to the system's LauncherApps shortcut service. serial and usuario turn a
 * UserHandle into a stored long and back, with 0 reserved for the launcher's own profile, so that
 * achar can look up a saved pinned shortcut again later. adicionarAoMenu asks for one app
 * activity's dynamic and manifest shortcuts and adds one tappable row per shortcut to a sheet,
 * with the shortcut's icon in front of each row. If a lookup throws, it yields null or no rows
 * instead of failing the caller.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

/** Atalhos (shortcuts) dos apps: achar os fixados e listar os publicados no menu do app. */
final class Atalhos {

    /** Mesma numeração do AppStore: o perfil principal é 0, os outros usam o serial do sistema. */
    static long serial(Context c, UserHandle u) {
        // Both null and the own profile map to 0, so serial followed by usuario always gives back
        // Process.myUserHandle() for them.
        if (u == null || u.equals(Process.myUserHandle())) return 0;
        return ((UserManager) c.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(u);
    }

    static UserHandle usuario(Context c, long serial) {
        if (serial == 0) return Process.myUserHandle();
        // Any nonzero value is treated as a system serial, which is what serial produces for other
        // profiles, so the two methods invert each other.
        return ((UserManager) c.getSystemService(Context.USER_SERVICE)).getUserForSerialNumber(serial);
    }

    /** O atalho fixado com esse id, ou null quando some ou o sistema não deixa ler. */
    static ShortcutInfo achar(Context c, String pkg, String id, long serial) {
        try {
            LauncherApps la = (LauncherApps) c.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            // Only pinned shortcuts match, so an id that is no longer pinned gives an empty list
            // and a null result.
            List<ShortcutInfo> r = la.getShortcuts(new LauncherApps.ShortcutQuery()
                    .setPackage(pkg).setShortcutIds(Collections.singletonList(id))
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED), usuario(c, serial));
            // The query names a single id, so the first element is the only match expected.
            return r == null || r.isEmpty() ? null : r.get(0);
        } catch (Exception e) { return null; }
    }

    /** Uma linha por atalho que o app publica; nada sem atalhos ou sem acesso a eles. */
    static void adicionarAoMenu(final Launcher l, Ui.Folha f, AppStore.App app) {
        final LauncherApps la = l.store.la;
        List<ShortcutInfo> lista;
        try {
            // When app.info is null or the launcher lacks shortcut host permission, the menu gets
            // no shortcut rows at all, and its other rows still appear.
            if (app.info == null || !la.hasShortcutHostPermission()) return;
            // Dynamic and manifest shortcuts of the app's own activity are asked for, with pinned
            // ones left out, so each published shortcut appears once.
            lista = la.getShortcuts(new LauncherApps.ShortcutQuery()
                    .setPackage(app.pkg).setActivity(app.componente())
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST), app.user);
        } catch (Exception e) { return; }
        if (lista == null) return;
        for (final ShortcutInfo si : lista) {
            // The short label is preferred and the long label is the fallback; if both are null,
            // the row text is an empty string.
            CharSequence rotulo = si.getShortLabel() != null ? si.getShortLabel() : si.getLongLabel();
            f.item(null, rotulo == null ? "" : rotulo.toString(), () -> {
                try {
                    // A shortcut removed or disabled after the menu was built throws here, and the
                    // user sees a notice instead of a crash.
                    la.startShortcut(si.getPackage(), si.getId(), null, null, si.getUserHandle());
                } catch (Exception e) {
                    Ui.aviso(l, T.t("Este atalho não está mais disponível"));
                }
            });
            // A linha recém-criada ganha o ícone do atalho no lugar do glifo.
            ImageView iv = new ImageView(l);
            iv.setImageBitmap(l.icones.atalho(si, Ui.dp(22)));
            // This relies on f.item having just appended its row as the last child of f.lista, and
            // on that row being a LinearLayout. Index 0 puts the 22 dp icon before the row's text,
            // with a 16 margin on its right.
            LinearLayout linha = (LinearLayout) f.lista.getChildAt(f.lista.getChildCount() - 1);
            linha.addView(iv, 0, Ui.margens(Ui.lp(Ui.dp(22), Ui.dp(22)), 0, 0, 16, 0));
        }
    }
}
