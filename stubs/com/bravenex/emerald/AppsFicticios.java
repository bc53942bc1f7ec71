/*
 * The apps exist only as entries in Robolectric's PackageManager and LauncherApps shadows. No APK
 * is written at sourceDir, and each icon is a plain coloured oval. Unlike a real install, the
 * install time is not the moment of installing: it is the current time minus one minute per uid.
 * Because uid grows with each app, later apps look older. For example, the first app moves uid to
 * 10101 and is dated 10101 minutes, about seven days, back.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Constructor;

/**
 * Stand-in apps for the home screen: each is a package with one launcher activity (label,
 * placeholder icon in its own colour) in Robolectric's PackageManager and LauncherApps, some
 * answering the intents that the first layout looks for (dialer, messages, browser, camera...).
 * "Notas" publishes two shortcuts. The system would install these; here the start and the
 * tests do.
 */
final class AppsFicticios {

    /** {rótulo, pacote, cor, ação, categoria} — ação e categoria do filtro extra, se houver. */
    static final Object[][] PADRAO = {
        {"Telefone", "com.exemplo.telefone", 0xFF2E7D32, Intent.ACTION_DIAL, Intent.CATEGORY_DEFAULT},
        {"Mensagens", "com.exemplo.mensagens", 0xFF1565C0, Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING},
        {"Navegador", "com.exemplo.navegador", 0xFFEF6C00, Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER},
        {"Câmera", "com.exemplo.camera", 0xFF6A1B9A, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, Intent.CATEGORY_DEFAULT},
        {"Galeria", "com.exemplo.galeria", 0xFFC62828, Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY},
        {"Mapas", "com.exemplo.mapas", 0xFF00838F, Intent.ACTION_MAIN, Intent.CATEGORY_APP_MAPS},
        {"Música", "com.exemplo.musica", 0xFFAD1457, Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC},
        {"Agenda", "com.exemplo.agenda", 0xFF4E342E, Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR},
        {"Notas", "com.exemplo.notas", 0xFFF9A825, null, null},
    };

    private static int uid = 10100;

    /** Instala os apps padrão e os atalhos de "Notas", do zero; o launcher pode ler atalhos. */
    static void instalarTodos() {
        SombraLauncherApps.atalhos.clear();
        for (Object[] a : PADRAO)
            instalar((String) a[0], (String) a[1], (Integer) a[2], (String) a[3], (String) a[4]);
        ShadowLauncherApps sla = shadowOf(launcherApps());
        sla.setHasShortcutHostPermission(true);
        // The Builder runs in the test's context, so each shortcut is re-owned to
        // "com.exemplo.notas" inside publicarAtalho. A real shortcut is published from the app's
        // own process.
        publicarAtalho("com.exemplo.notas", "nova", "Nova nota", 0xFFFFD54F);
        publicarAtalho("com.exemplo.notas", "compras", "Lista de compras", 0xFF8D6E63);
    }

    static LauncherApps launcherApps() {
        return (LauncherApps) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    static ComponentName componente(String pkg) {
        return new ComponentName(pkg, pkg + ".Principal");
    }

    static GradientDrawable icone(int cor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(cor);
        d.setSize(96, 96);
        return d;
    }

    /** Instala um app com uma atividade de início e, se dados, um filtro extra (ação, categoria). */
    static void instalar(String rotulo, String pkg, int cor, String acao, String categoria) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = componente(pkg);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = rotulo;
        ai.sourceDir = "/data/app/" + pkg + "/base.apk";
        ai.uid = uid++;
        ai.enabled = true;
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = cn.getClassName();
        act.nonLocalizedLabel = rotulo;
        act.applicationInfo = ai;
        act.exported = true;
        act.enabled = true;
        // Here uid has already been incremented. The first app is dated now minus 10101 × 60000
        // ms, and each next app one minute earlier, the reverse of real install order.
        instalarPacote(ai).firstInstallTime = System.currentTimeMillis() - uid * 60_000L;

        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.addOrUpdateActivity(act);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, f);
        if (acao != null) {
            IntentFilter extra = new IntentFilter(acao);
            extra.addCategory(categoria);
            extra.addCategory(Intent.CATEGORY_DEFAULT);
            spm.addIntentFilterForActivity(cn, extra);
        }
        spm.setUnbadgedApplicationIcon(pkg, icone(cor));

        ShadowLauncherApps sla = shadowOf(launcherApps());
        sla.addActivity(Process.myUserHandle(), launcherActivityInfo(app, act));
        sla.addApplicationInfo(Process.myUserHandle(), pkg, ai);
        sla.addEnabledPackage(Process.myUserHandle(), pkg);
        sla.notifyPackageAdded(pkg);
    }

    /** O sistema instala o pacote do app descrito em ai; devolve o PackageInfo guardado. */
    static PackageInfo instalarPacote(ApplicationInfo ai) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = ai.packageName;
        pi.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return pi;
    }

    /** Remove o app: some do PackageManager e do LauncherApps, e o launcher é avisado. */
    static void remover(String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(pkg);
        try {
            java.lang.reflect.Field f = ShadowLauncherApps.class.getDeclaredField("activityList");
            f.setAccessible(true);
            com.google.common.collect.Multimap<?, LauncherActivityInfo> m =
                    (com.google.common.collect.Multimap<?, LauncherActivityInfo>) f.get(shadowOf(launcherApps()));
            m.values().removeIf(l -> l.getComponentName().getPackageName().equals(pkg));
        } catch (Exception e) { throw new IllegalStateException(e); }
        shadowOf(launcherApps()).notifyPackageRemoved(pkg);
    }

    static LauncherActivityInfo launcherActivityInfo(Context c, ActivityInfo act) {
        try {
            Constructor<LauncherActivityInfo> k = LauncherActivityInfo.class.getDeclaredConstructor(
                    Context.class, LauncherActivityInfoInternal.class);
            k.setAccessible(true);
            return k.newInstance(c, new LauncherActivityInfoInternal(act, null, Process.myUserHandle()));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** O app publica um atalho dinâmico ligado à sua atividade de início. */
    static ShortcutInfo publicarAtalho(String pkg, String id, String rotulo, int cor) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(cor);
        ShortcutInfo si = new ShortcutInfo.Builder(RuntimeEnvironment.getApplication(), id)
                .setShortLabel(rotulo)
                .setActivity(componente(pkg))
                .setIcon(Icon.createWithBitmap(b))
                .setIntent(new Intent(Intent.ACTION_VIEW).setComponent(componente(pkg)).putExtra("atalho", id))
                .build();
        // O Builder grava o pacote de quem cria; o atalho é do app.
        try {
            java.lang.reflect.Field f = ShortcutInfo.class.getDeclaredField("mPackageName");
            f.setAccessible(true);
            f.set(si, pkg);
        } catch (Exception e) { throw new IllegalStateException(e); }
        SombraLauncherApps.publicar(si);
        return si;
    }
}
