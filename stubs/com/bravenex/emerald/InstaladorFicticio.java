/*
 * Unlike a real installer, a successful confirmation never adds the package to PackageManager; it
 * only sends STATUS_SUCCESS. Commit never installs anything on its own: it always answers
 * STATUS_PENDING_USER_ACTION first, and the test must call confirmar.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands for the system's package installer behind a PackageInstaller session: the session keeps
 * the bytes the app writes; every commit gets STATUS_PENDING_USER_ACTION with the confirm
 * intent of the installer app (a system app, installed here by instalarApp); when the person
 * confirms there, the installer reads the APK (a zip with an AndroidManifest.xml naming the
 * session's package) and answers STATUS_SUCCESS, or STATUS_FAILURE_INVALID when it is not one.
 * Answers go to the commit's IntentSender.
 * Put on a test with @Config(shadows = InstaladorFicticio.class).
 */
@Implements(PackageInstaller.Session.class)
public class InstaladorFicticio extends ShadowPackageInstaller.ShadowSession {

    static final String PACOTE = "com.android.packageinstaller";
    static final ComponentName TELA = new ComponentName(PACOTE, PACOTE + ".InstallStart");
    static final Map<Integer, ByteArrayOutputStream> escrito = new HashMap<>();
    static final Map<Integer, IntentSender> respostas = new HashMap<>();

    int id() { return ReflectionHelpers.getField(this, "sessionId"); }

    @Implementation
    protected OutputStream openWrite(String nome, long inicio, long tamanho) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        escrito.put(id(), o);
        return o;
    }

    @Implementation
    protected void commit(IntentSender resposta) {
        respostas.put(id(), resposta);
        Intent confirmar = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id());
        responder(id(), PackageInstaller.STATUS_PENDING_USER_ACTION, confirmar);
    }

    /** A pessoa toca "Instalar" na tela do instalador aberta pela intent de confirmação. */
    static void confirmar(Intent tela) throws Exception {
        int id = tela.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        PackageInstaller pi = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        String pacote = pi.getSessionInfo(id).getAppPackageName();
        boolean ok = false;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(escrito.get(id).toByteArray()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                if (e.getName().equals("AndroidManifest.xml"))
                    ok = new String(z.readAllBytes(), StandardCharsets.UTF_8).contains("package=\"" + pacote + "\"");
        }
        responder(id, ok ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID, null);
    }

    static void responder(int id, int status, Intent confirmar) {
        Intent r = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmar != null) r.putExtra(Intent.EXTRA_INTENT, confirmar);
        try {
            respostas.get(id).sendIntent(RuntimeEnvironment.getApplication(), 0, r, null, null, null);
        } catch (IntentSender.SendIntentException e) { throw new IllegalStateException(e); }
    }

    /** O app instalador do sistema, que atende a intent de confirmação. */
    static void instalarApp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = PACOTE;
        ai.flags = ApplicationInfo.FLAG_SYSTEM;
        ActivityInfo act = new ActivityInfo();
        act.packageName = PACOTE;
        act.name = TELA.getClassName();
        act.applicationInfo = ai;
        act.exported = true;
        AppsFicticios.instalarPacote(ai);
        shadowOf(pm).addOrUpdateActivity(act);
        IntentFilter f = new IntentFilter(PackageInstaller.ACTION_CONFIRM_INSTALL);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(TELA, f);
    }
}
