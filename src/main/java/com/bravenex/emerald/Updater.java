/*
 * Checks the latest GitHub release for an APK asset whose version beats the installed one, then
 * downloads it into a PackageInstaller session. verificar queries on a worker thread and posts the
 * outcome to the main thread, where it is stored in the shared static fields disponivel and link.
 * instalar proceeds only once link is set and no download is running. The session's status intent
 * targets SettingsActivity with action emerald.INSTALAR, and resultado reads such an intent.
 * instaladorDoSistema vets the confirmation screen before resultado launches it.
 */
package com.bravenex.emerald;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Atualizador por GitHub Releases. O APK da release se chama emerald-launcher.apk.
 */
final class Updater {
    static final String API = "https://api.github.com/repos/example-owner/emerald/releases/latest";
    static final String ARQUIVO = "emerald-launcher.apk";

    /**
     * Time in milliseconds of the last check; the starting 0 lets the first automatic check
     * through.
     */
    static long ultimaVerificacao = 0;
    /**
     * Both are written only on the main thread by verificar. disponivel is the newer version
     * without a leading v, or null when none was found or the query failed. link is the asset
     * download URL that instalar uses.
     */
    static String disponivel, link;
    /**
     * True while a download runs, so a second call to instalar returns early; the worker's finally
     * block clears it.
     */
    static boolean baixando;

    /** Consulta o GitHub; se houver versão maior, guarda e, se pedido, avisa o usuário. */
    static void verificar(Context contexto, boolean avisar, Runnable depois) {
        // Automatic checks (avisar false) are throttled to one per six hours, 21,600,000 ms, while
        // a check the user asked for always runs.
        if (!avisar && System.currentTimeMillis() - ultimaVerificacao < 6 * 60 * 60 * 1000) return;
        // The timestamp is set before the thread starts, so a query that fails or is still running
        // also counts for the throttle.
        ultimaVerificacao = System.currentTimeMillis();
        String atual = SettingsActivity.versao(contexto);
        new Thread(new Runnable() {
            public void run() {
                String nova = null, url = null;
                try {
                    JSONObject rel = new JSONObject(Clima.baixar(API));
                    // A tag such as v1.4.2 becomes 1.4.2 before the comparison.
                    nova = rel.optString("tag_name").replaceFirst("^v", "");
                    JSONArray anexos = rel.optJSONArray("assets");
                    // Every asset is scanned, and the download URL is taken from the one named
                    // exactly ARQUIVO.
                    for (int i = 0; anexos != null && i < anexos.length(); i++) {
                        JSONObject anexo = anexos.getJSONObject(i);
                        if (ARQUIVO.equals(anexo.optString("name"))) url = anexo.optString("browser_download_url");
                    }
                    // A release without that asset, or one not newer than atual, is reported as no
                    // update.
                    if (url == null || !maior(nova, atual)) nova = null;
                } catch (Exception ignorar) { nova = null; }
                final String versaoNova = nova, linkNovo = url;
                // Results go through the main-thread handler, so the static fields and Ui.aviso
                // are touched only from the UI thread.
                main.post(new Runnable() {
                    public void run() {
                        disponivel = versaoNova; link = linkNovo;
                        if (avisar) {
                            Ui.aviso(contexto, versaoNova != null
                                    ? T.f("Emerald %s disponível", versaoNova)
                                    : T.t("Você já tem a versão mais nova"));
                        }
                        // depois runs only when an update was found.
                        if (versaoNova != null && depois != null) depois.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Compares dot-separated parts numerically and pads the shorter version with zeros. For
     * example, 1.10 against 1.9 returns true at the second part (10 > 9), while 2.0 against 2
     * returns false because every part ties.
     */
    static boolean maior(String nova, String atual) {
        String[] a = nova.split("\\."), b = atual.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? numero(a[i]) : 0, y = i < b.length ? numero(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }
    /**
     * Every non-digit is dropped before parsing, so 3-beta counts as 3; a part left empty or too
     * large for int counts as 0.
     */
    private static int numero(String s) { try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; } }

    /** Baixa o APK e o entrega ao instalador de pacotes por uma sessão de instalação. */
    static void instalar(final android.app.Activity atividade) {
        // Needs a link from a successful verificar and no download already in progress.
        if (link == null || baixando) return;
        // Without the install-unknown-apps permission nothing is downloaded. The dialog only opens
        // the system settings page for this package, and instalar has to be called again
        // afterwards.
        if (!atividade.getPackageManager().canRequestPackageInstalls()) {
            Ui.confirmar(atividade, T.t("Permitir atualizações"),
                    T.t("O Android pede uma permissão para o Emerald instalar a própria atualização."),
                    T.t("Abrir configuração"), new Runnable() {
                public void run() {
                    atividade.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            android.net.Uri.parse("package:" + atividade.getPackageName())));
                }
            });
            return;
        }
        baixando = true;
        Ui.aviso(atividade, T.t("Baixando a atualização..."));
        new Thread(new Runnable() {
            public void run() {
                try {
                    PackageInstaller pi = atividade.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams parametros =
                            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Ties the session to this app's own package name, so the APK is accepted only
                    // as an update of this app.
                    parametros.setAppPackageName(atividade.getPackageName());
                    int id = pi.createSession(parametros);
                    try (PackageInstaller.Session sessao = pi.openSession(id)) {
                        HttpURLConnection conexao = (HttpURLConnection) new URL(link).openConnection();
                        conexao.setInstanceFollowRedirects(true);
                        conexao.setConnectTimeout(15000);
                        conexao.setReadTimeout(30000);
                        try (InputStream rede = conexao.getInputStream();
                             OutputStream gravar = sessao.openWrite(ARQUIVO, 0, Math.max(-1, conexao.getContentLength()))) {
                            byte[] buf = new byte[65536]; int n;
                            while ((n = rede.read(buf)) > 0) gravar.write(buf, 0, n);
                            // fsync flushes the written bytes to storage before the session is
                            // committed.
                            sessao.fsync(gravar);
                        }
                        Intent voltar = new Intent(atividade, SettingsActivity.class).setAction("emerald.INSTALAR");
                        // The installer reports its status through this PendingIntent.
                        // FLAG_MUTABLE lets it add the status extras that resultado reads.
                        sessao.commit(PendingIntent.getActivity(atividade, 0, voltar,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                    } catch (Exception e) {
                        pi.abandonSession(id);   // a failed download leaves no session behind
                        throw e;
                    }
                } catch (Exception e) {
                    // Every failure ends in one message on the main thread, including the one
                    // rethrown after the session is abandoned.
                    main.post(new Runnable() { public void run() {
                        Ui.aviso(atividade, T.t("Não foi possível baixar a atualização"));
                    } });
                } finally { baixando = false; }
            }
        }).start();
    }

    /** Resultado do instalador de pacote: ou peça a confirmação do sistema, ou avise o erro. */
    static void resultado(android.app.Activity atividade, Intent dados) {
        // -999 marks an intent without a status extra, and such an intent shows nothing.
        int status = dados.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmar = dados.getParcelableExtra(Intent.EXTRA_INTENT);
            // The confirmation intent comes from the extras, so it is started only after
            // instaladorDoSistema has checked it and pinned its component.
            if (confirmar != null && instaladorDoSistema(atividade, confirmar)) atividade.startActivity(confirmar);
        } else if (status != PackageInstaller.STATUS_SUCCESS && status != -999) {
            Ui.aviso(atividade, T.t("A atualização não foi instalada"));
        }
    }

    /** A confirmação só segue para a tela de instalação do sistema, sem conceder acesso a URIs. */
    private static boolean instaladorDoSistema(Context contexto, Intent intent) {
        // An intent that asks to grant URI read or write access is refused outright.
        if ((intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0) return false;
        android.content.pm.ResolveInfo ri = contexto.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || ri.activityInfo == null || ri.activityInfo.applicationInfo == null) return false;
        // The resolved activity must belong to another package, and the next check also requires a
        // system app.
        if (contexto.getPackageName().equals(ri.activityInfo.packageName)) return false;
        if ((ri.activityInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) return false;
        // Making the intent explicit means the activity started is exactly the one just checked.
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        return true;
    }

    /**
     * Main-thread handler that both worker threads use to post results and messages back to the
     * UI.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
}
