/*
 * Robolectric tests for the update flow on the settings "sobre" screen. Each test sets the
 * installed versionName, points ServidorFicticio at a releases folder and taps "Procurar
 * atualização". It then follows the download and install intents the activity starts, feeding each
 * one back through ajustes.newIntent. The installer shadow records the bytes written to each
 * session, and the folder swap a test makes is undone after every test.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Issue 7, atualizações: a release do servidor fictício, o download na sessão e a resposta do instalador. */
@Config(shadows = InstaladorFicticio.class)
public class UpdaterTest extends BaseRede {

    ActivityController<SettingsActivity> ajustes;
    final File pasta = ServidorFicticio.lancamentos;

    @After public void voltar() { ServidorFicticio.lancamentos = pasta; }

    /**
     * Order matters here: the version and the installed app must be in place before the activity
     * is set up. Install permission starts denied, so the first install attempt has to go through
     * the unknown-sources settings screen.
     */
    SettingsActivity sobre(String versaoDoApp) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo("com.bravenex.emerald").versionName = versaoDoApp;
        InstaladorFicticio.instalarApp();
        shadowOf(pm).setCanRequestPackageInstalls(false);
        ajustes = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("tela", "sobre")).setup();
        return ajustes.get();
    }

    /** Uma pasta de releases com uma só tag, cujo APK diz o pacote dado. */
    static File release(String tag, String pacote) throws Exception {
        // The layout is a temp dir holding one folder per tag, each with emerald-launcher.apk.
        // That file is a zip whose only entry is a text manifest carrying the package attribute,
        // which is enough for the test to vary the package.
        File d = Files.createTempDirectory("releases").toFile(), t = new File(d, tag);
        t.mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(new File(t, "emerald-launcher.apk").toPath()))) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<manifest package=\"" + pacote + "\"/>").getBytes());
        }
        return d;
    }

    static void aviso(String texto) throws Exception {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent esperarAberta() throws Exception {
        Intent[] i = new Intent[1];
        // A one-slot array lets the polling lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        esperar(() -> (i[0] = aberta()) != null);
        return i[0];
    }

    /** Baixa e instala: devolve a resposta final do instalador, depois da confirmação. */
    Intent instalar(SettingsActivity s) throws Exception {
        tocar(s.lista, "Procurar atualização");
        aviso("Baixando a atualização...");
        Intent resposta = esperarAberta();
        assertEquals("emerald.INSTALAR", resposta.getAction());
        ajustes.newIntent(resposta);
        rodar();
        Intent confirmar = aberta();
        assertEquals(InstaladorFicticio.TELA, confirmar.getComponent());
        InstaladorFicticio.confirmar(confirmar);
        Intent fim = esperarAberta();
        ajustes.newIntent(fim);
        rodar();
        return fim;
    }

    @Test public void achaAVersaoNovaEInstalaPelaSessao() throws Exception {
        SettingsActivity s = sobre("1.9");
        tocar(s.lista, "Procurar atualização");
        // "1.10" must count as newer than "1.9". Compared as strings it would sort lower, so the
        // test expects versions to be compared by their numeric parts, where 10 > 9.
        aviso("Emerald 1.10 disponível");
        esperar(() -> textos(s.lista).contains("Versão 1.10 disponível"));
        // The second tap, with install permission still denied, shows a dialog. Its "Abrir
        // configuração" button must open ACTION_MANAGE_UNKNOWN_APP_SOURCES before the permission
        // is granted.
        tocar(s.lista, "Procurar atualização");
        tocar(topo(), "Abrir configuração");
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, aberta().getAction());
        shadowOf(s.getPackageManager()).setCanRequestPackageInstalls(true);
        Intent fim = instalar(s);
        byte[] apk = Files.readAllBytes(new File(pasta, "v1.10/emerald-launcher.apk").toPath());
        // The session id comes from the final intent, and the bytes the shadow recorded for that
        // session must equal the release APK byte for byte.
        assertArrayEquals("o APK baixado vai para a sessão", apk, InstaladorFicticio.escrito.get(
                fim.getIntExtra(android.content.pm.PackageInstaller.EXTRA_SESSION_ID, -1)).toByteArray());
        // The latest toast must not be the failure message that
        // apkDeOutroPacoteOInstaladorRecusaEOAppAvisa expects.
        assertNotEquals("A atualização não foi instalada", ShadowToast.getTextOfLatestToast());
    }

    @Test public void releaseMaisVelhaDizQueEstaEmDia() throws Exception {
        // A single release tagged v0.9, below the app's 1.0, so the check ends with no update and
        // leaves Updater.disponivel null.
        ServidorFicticio.lancamentos = release("v0.9", "com.bravenex.emerald");
        SettingsActivity s = sobre("1.0");
        tocar(s.lista, "Procurar atualização");
        aviso("Você já tem a versão mais nova");
        assertEquals(null, Updater.disponivel);
    }

    @Test public void apkDeOutroPacoteOInstaladorRecusaEOAppAvisa() throws Exception {
        // The APK claims a different package. The test expects the install to fail and the app to
        // show the failure toast.
        ServidorFicticio.lancamentos = release("v2.0", "com.exemplo.outro");
        SettingsActivity s = sobre("1.0");
        shadowOf(s.getPackageManager()).setCanRequestPackageInstalls(true);
        tocar(s.lista, "Procurar atualização");
        aviso("Emerald 2.0 disponível");
        instalar(s);
        aviso("A atualização não foi instalada");
    }
}
