/*
 * Keeps ServidorFicticio running around every test in subclasses, and lets a test pump the
 * Robolectric main looper until work finished on other threads makes a condition true.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

/** Base dos testes de rede: o servidor fictício (stubs/) no ar durante cada teste. */
public abstract class BaseRede extends Base {

    @Before public void subirServidor() { ServidorFicticio.subir(); }

    @After public void pararServidor() { ServidorFicticio.parar(); }

    /** Roda o looper principal até a condição valer (as buscas correm em outras threads). */
    static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // The condition is checked before each step, so one that is already true goes straight to
        // rodar(). Otherwise the loop polls up to 750 times with 20 ms sleeps, about 15 s of real
        // time, before it fails.
        for (int i = 0; !condicao.getAsBoolean(); i++) {
            if (i == 750) throw new AssertionError("não aconteceu a tempo");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rodar();
    }
}
