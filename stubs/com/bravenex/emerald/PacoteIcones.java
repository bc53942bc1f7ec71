/*
 * Only part of the manifest is read: the package, the application label (which must be a resource
 * reference), the activity names, and their filters' actions and categories. Data elements, other
 * components and permissions never reach PackageManager. getResourcesForApplication is served from
 * ShadowPackageManager.resources, not from a real install.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;

/**
 * Stand-in for an icon pack app from the Play Store: target/iconpack.apk, which the build's aapt
 * compiles from stubs/iconpack (manifest, appfilter, placeholder drawables). Installing it does
 * what the system does on install: reads the APK's manifest and puts its package, label,
 * activities and their intent filters into Robolectric's PackageManager, with Resources over
 * the APK for getResourcesForApplication.
 */
final class PacoteIcones {

    static final String APK = "target/iconpack.apk";
    private static final String NS = "http://schemas.android.com/apk/res/android";

    /** Instala o pacote e devolve o nome dele. */
    static String instalar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetManager am = new AssetManager();
        int cookie = am.addAssetPath(new File(APK).getAbsolutePath());
        if (cookie == 0) throw new IllegalStateException(APK + " não abriu");
        Resources res = new Resources(am, app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration());
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        ApplicationInfo ai = new ApplicationInfo();
        ActivityInfo act = null;
        IntentFilter filtro = null;
        XmlResourceParser p = am.openXmlResourceParser(cookie, "AndroidManifest.xml");
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.END_TAG && "intent-filter".equals(p.getName())) {
                spm.addIntentFilterForActivity(new ComponentName(ai.packageName, act.name), filtro);
            }
            if (ev != XmlPullParser.START_TAG) continue;
            switch (p.getName()) {
                case "manifest":
                    pi.packageName = ai.packageName = p.getAttributeValue(null, "package");
                    pi.applicationInfo = ai;
                    break;
                case "application":
                    ai.nonLocalizedLabel = res.getString(p.getAttributeResourceValue(NS, "label", 0));
                    ai.sourceDir = ai.publicSourceDir = new File(APK).getAbsolutePath();
                    ai.enabled = true;
                    spm.installPackage(pi);
                    break;
                case "activity":
                    act = new ActivityInfo();
                    act.packageName = ai.packageName;
                    String nome = p.getAttributeValue(NS, "name");
                    act.name = nome.startsWith(".") ? ai.packageName + nome : nome;
                    act.applicationInfo = ai;
                    act.exported = act.enabled = true;
                    spm.addOrUpdateActivity(act);
                    break;
                case "intent-filter": filtro = new IntentFilter(); break;
                case "action": filtro.addAction(p.getAttributeValue(NS, "name")); break;
                case "category": filtro.addCategory(p.getAttributeValue(NS, "name")); break;
                default:
            }
        }
        ShadowPackageManager.resources.put(ai.packageName, res);
        return ai.packageName;
    }
}
