/*
 * Tests wallpaper choices made through SettingsActivity and the sheets it opens on top, under the
 * SombraPapelDeParede shadow. Results are read back from Robolectric's ShadowWallpaperManager for
 * each flag. Applying a wallpaper does not finish on the main thread, so esperar polls until a
 * bitmap appears for the flag. The cases check the gallery thumbnails, an image applied to both
 * screens at its own size, the launcher rebuild, the accent color taken from the image, a
 * home-only gradient sized to the screen, and the phone's picker chooser.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWallpaperManager;

/** Papéis de parede: a galeria e os degradês, aplicados no WallpaperManager; o seletor do celular. */
@Config(shadows = SombraPapelDeParede.class)
public class PapeisTest extends Base {

    /**
     * The manager's shadow is looked up on every call, so it always belongs to the current
     * application.
     */
    static ShadowWallpaperManager papel() {
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Espera a linha de trabalho que aplica o papel. */
    static Bitmap esperar(int onde) throws Exception {
        // Polls up to 100 times at 50 ms intervals, about five seconds, and returns null if
        // nothing was set for the flag. rodar then drains the main looper before the bitmap is
        // read.
        for (int i = 0; i < 100 && papel().getBitmap(onde) == null; i++) Thread.sleep(50);
        rodar();
        return papel().getBitmap(onde);
    }

    View escolherNaGaleria(Launcher l) {
        SettingsActivity a = AjustesTest.abrir(null);
        tocar(a.raiz, "Papel de parede");
        tocar(topo(), "Papéis de parede do Emerald");
        return topo();
    }

    @Test public void daGaleriaParaATelaInicialEDeBloqueio() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        View folha = escolherNaGaleria(l);
        // The gallery is expected to have 16 entries, named by Papeis.nomeGaleria for indices 0
        // through 15.
        for (int i = 0; i < 16; i++) {
            View nome = achar(folha, Papeis.nomeGaleria(i));
            assertNotNull(Papeis.nomeGaleria(i), nome);
            // The thumbnail is taken as the first child of the LinearLayout that holds the name,
            // so this cast depends on that row layout.
            ImageView mini = (ImageView) ((LinearLayout) nome.getParent()).getChildAt(0);
            assertTrue("miniatura " + i, mini.getDrawable() instanceof BitmapDrawable);
        }
        // The first element of each LISTA row is the label shown in the sheet.
        for (Object[] p : Papeis.LISTA) assertNotNull(achar(folha, (String) p[0]));
        View raizAntes = l.raiz;
        tocar(folha, Papeis.nomeGaleria(4));
        tocar(topo(), "Tela inicial e de bloqueio");
        Bitmap casa = esperar(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(casa);
        // Entry 4 was chosen, so the applied bitmap must be as wide as the decoded papeis/04.webp
        // asset. This shows the image is applied at its own size rather than scaled to the screen.
        assertEquals(android.graphics.BitmapFactory.decodeStream(l.getAssets().open("papeis/04.webp")).getWidth(),
                casa.getWidth());
        assertNotNull(papel().getBitmap(WallpaperManager.FLAG_LOCK));
        // The sleep followed by rodar gives the launcher's rebuild time to land before the root is
        // compared.
        Thread.sleep(100);
        rodar();
        assertNotSame("a tela inicial recarrega", raizAntes, l.raiz);
        // destaque "do papel de parede": a cor vem da imagem aplicada
        SettingsActivity a = AjustesTest.abrir("aparencia");
        tocar(a.raiz, "Do papel de parede");
        // The expected accent is the top-left pixel of the applied image, passed through
        // Theme.suavizar with the current dark flag.
        assertEquals(Theme.suavizar(casa.getPixel(0, 0), Theme.escuro), Theme.destaque);
    }

    @Test public void degradeSoNaTelaInicialEOSeletorDoCelular() throws Exception {
        Launcher l = iniciarSemBoasVindas();
        View folha = escolherNaGaleria(l);
        tocar(folha, "Jade");
        tocar(topo(), "Tela inicial");
        Bitmap casa = esperar(WallpaperManager.FLAG_SYSTEM);
        // A gradient is generated at the screen's pixel width, unlike gallery images.
        assertEquals(l.getResources().getDisplayMetrics().widthPixels, casa.getWidth());
        // Only "Tela inicial" was chosen, so no lock-screen bitmap may exist.
        assertEquals(null, papel().getBitmap(WallpaperManager.FLAG_LOCK));

        SettingsActivity a = AjustesTest.abrir(null);
        tocar(a.raiz, "Papel de parede");
        tocar(topo(), "Escolher do celular");
        // The started intent is read from the shadow of the settings activity a, which launched
        // the picker.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
