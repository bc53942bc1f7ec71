/*
 * Answers the next started document request with RESULT_OK at once, with no picker UI and no way
 * to cancel. Its content Uri is served from a cache file that is opened anew on each read or
 * write.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the system's document picker (ACTION_CREATE_DOCUMENT / ACTION_OPEN_DOCUMENT):
 * answers the activity's last request with a content:// document backed by a file in a folder of
 * its own (the document provider: reads and writes go to that file). Creating names the document
 * with the request's EXTRA_TITLE; opening picks the document the person chose by name.
 */
final class SeletorDeArquivos {

    static File pasta() {
        File p = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "documentos");
        p.mkdirs();
        return p;
    }

    interface Abrir<T> { T abrir() throws IOException; }

    static <T> T abrir(Abrir<T> a) {
        try { return a.abrir(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** A pessoa escolhe o documento: responde ao pedido da atividade com RESULT_OK e a Uri. */
    static File responder(Activity a, String escolhido) {
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        Intent i = pedido.intent;
        if (!Intent.ACTION_CREATE_DOCUMENT.equals(i.getAction())
                && !Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction()))
            throw new IllegalStateException("não é um pedido de documento: " + i);
        File f = new File(pasta(), Intent.ACTION_CREATE_DOCUMENT.equals(i.getAction())
                ? i.getStringExtra(Intent.EXTRA_TITLE) : escolhido);
        Uri uri = Uri.parse("content://documentos.ficticios/" + Uri.encode(f.getName()));
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        cr.registerOutputStreamSupplier(uri, () -> abrir(() -> new FileOutputStream(f)));
        cr.registerInputStreamSupplier(uri, () -> abrir(() -> new FileInputStream(f)));
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(uri));
        return f;
    }
}
