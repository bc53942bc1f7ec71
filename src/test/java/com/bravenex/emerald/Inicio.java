/*
 * Runs the Tela test from a plain main method through JUnitCore, with ServidorFicticio started
 * before the run and stopped after it, and exits with 0 or 1 according to the JUnit result. Inside
 * the test, the launcher activity is built from a HOME intent and the main looper is advanced so
 * posted work settles. Every window registered with WindowManagerGlobal is then walked: textos
 * collects its visible labels for stdout, and salvarPng renders it to a numbered file.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the home screen under Robolectric as the system would (HOME intent), on a phone-sized
 * screen with the stand-in apps installed, prints the text of each window and writes a PNG of
 * each under target/.
 * Run: mvn -q test-compile exec:exec@iniciar
 */
public class Inicio {

    public static void main(String[] args) {
        ServidorFicticio.subir();   // clima, notícias e atualizações vêm do servidor fictício
        Result r = JUnitCore.runClasses(Tela.class);
        // runClasses collects failures instead of throwing, so parar runs even when the test
        // fails.
        ServidorFicticio.parar();
        // Only failure traces are printed; the exit code alone tells a calling script whether the
        // run passed.
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** As janelas abertas agora, de baixo para cima. */
    static List<View> janelas() {
        // The registry's views are copied into a new list, so the loop in iniciar walks a
        // snapshot.
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** Os textos visíveis de uma árvore de views, em ordem. */
    static List<String> textos(View v) {
        List<String> r = new ArrayList<>();
        // An invisible view adds nothing and its children are not visited, so a hidden container
        // drops its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return r;
        // Each view adds at most one label, in priority order: a non-empty ItemView rotulo, then
        // non-empty TextView text, then the content description. An ItemView with an empty rotulo
        // falls through to the later checks.
        if (v instanceof ItemView && !((ItemView) v).rotulo.isEmpty()) r.add(((ItemView) v).rotulo);
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            r.add(((TextView) v).getText().toString());
        else if (v.getContentDescription() != null) r.add(v.getContentDescription().toString());
        // Children are visited after the parent's own label, depth first in child index order, so
        // the list follows the tree from top to bottom.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                r.addAll(textos(((ViewGroup) v).getChildAt(i)));
        return r;
    }

    static void salvarPng(View v, File arq) throws Exception {
        // createBitmap rejects a zero width or height, so a window that has not been laid out yet
        // produces a 1×1 image instead of throwing.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // a janela da home é transparente: no lugar do papel de parede, um fundo em que o texto
        // escolhido para a home se lê (claro sob texto escuro, sem sombra; escuro sob texto claro)
        c.drawColor(Theme.sombraHome == 0 ? 0xFFDCEDE3 : 0xFF1B3A2F);
        // The view is drawn after the fill, so its transparent areas show the chosen background.
        v.draw(c);
        // mkdirs creates target/ when it is missing; its result is ignored, and any failure
        // appears when the stream opens.
        arq.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(arq)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /**
     * The qualifiers fix the locale to pt-BR and the screen to 360×780 dp. NATIVE graphics mode
     * makes draw produce real pixels for the PNGs.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "pt-rBR-w360dp-h780dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Tela {
        @Test public void iniciar() throws Exception {
            // Apps are installed before the activity is built, so the launcher's first load
            // already sees them.
            AppsFicticios.instalarTodos();
            Robolectric.buildActivity(Launcher.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
            // idleFor advances the paused main looper's clock by three seconds and runs every task
            // due within that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            int n = 0;
            for (View v : janelas()) {
                // ++n numbers the windows from 1 in bottom-to-top order, so inicio-1.png is the
                // lowest window.
                File arq = new File("target/inicio-" + (++n) + ".png");
                System.out.println("== Janela " + n + " (" + arq + ")");
                // A multi-line label is joined with " / " so that it prints on one line.
                for (String t : textos(v)) System.out.println("  " + t.replace("\n", " / "));
                salvarPng(v, arq);
            }
        }
    }
}
