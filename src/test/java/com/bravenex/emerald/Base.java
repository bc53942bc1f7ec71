/*
 * Shared base for the Robolectric tests. The @Before method clears the app's static state, because
 * it outlives a test in the sandbox, then installs the fictitious apps. iniciar starts the
 * Launcher with the system's HOME intent and keeps its controller, which fechar tears down after
 * the test. The static helpers find visible views by exact text, tap, type into the top sheet,
 * capture drawn text and gradient alphas, and pop started intents. Native graphics mode gives
 * these helpers real measuring and drawing.
 */
package com.bravenex.emerald;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the tests: the app's statics outlive a test inside Robolectric's sandbox, so each test
 * starts from a clean app with the stand-in apps installed, and starts the Launcher as the
 * system does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Base {

    /**
     * Set by iniciar and torn down by fechar; it stays null in tests that never start the
     * launcher.
     */
    ActivityController<Launcher> controle;

    @Before public void limpar() throws Exception {
        // Process memory is dropped first, then every static is reset. The apps are installed
        // last, into the cleared state.
        esquecerProcesso();
        Prefs.versao = 0;
        Theme.versao = -1;
        GestureService.ativo = null;
        NotifService.ouvintes.clear();
        NotifService.contagens.clear();
        NotifService.conectado = false;
        Clima.ouvintes.clear();
        Clima.temperatura = Integer.MIN_VALUE;
        Clima.quando = 0;
        NewsPage.cache.clear();
        NewsPage.cacheQuando.clear();
        T.espanhol = false;
        Updater.disponivel = null;
        Updater.link = null;
        Updater.ultimaVerificacao = 0;
        Updater.baixando = false;
        Clima.buscando = false;
        PlayerFicticio.tocando.clear();
        WidgetsFicticios.Servico.apagados.clear();
        AppsFicticios.instalarTodos();
    }

    @After public void fechar() {
        // Null when the test never started the launcher.
        if (controle != null) controle.pause().stop().destroy();
    }

    /**
     * f.set(null, ...) works only on static fields, so campo must name a static.
     */
    static void zerar(Class<?> c, String campo) throws Exception {
        Field f = c.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Início como o sistema faz: a HOME com a ação MAIN. */
    Launcher iniciar() {
        controle = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        rodar();
        return controle.get();
    }

    /** Início sem a tela de boas-vindas por cima. */
    Launcher iniciarSemBoasVindas() {
        Prefs.init(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the flag is stored before the launcher reads it at
        // startup.
        Prefs.sp.edit().putBoolean("iniciado", true).commit();
        return iniciar();
    }

    /** Fecha o launcher e o abre de novo, com a memória do app zerada (o que fica é o salvo). */
    Launcher reiniciar() throws Exception {
        fechar();
        esquecerProcesso();
        return iniciar();
    }

    /** O que o processo do app guarda na memória (lojas, ícones, preferências abertas). */
    static void esquecerProcesso() throws Exception {
        // Os ícones ainda em obra no processo anterior param antes: um deles abriria uma loja nova
        // ao mesmo tempo que o teste seguinte.
        IconProvider ip = org.robolectric.util.ReflectionHelpers.getStaticField(IconProvider.class, "inst");
        if (ip != null)
            for (java.util.concurrent.ExecutorService e : List.of(ip.fila, ip.fundo)) {
                e.shutdownNow();
                e.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        zerar(AppStore.class, "inst");
        zerar(IconProvider.class, "inst");
        IconPack.esquecer();
        Prefs.sp = null;
        Launcher.atual = null;
    }

    static void rodar() {
        // idleFor moves the paused main looper's clock ahead by 2 s and runs every task due by
        // then, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static List<View> janelas() { return Inicio.janelas(); }

    /** A janela de cima (o diálogo aberto por último). */
    static View topo() {
        List<View> j = janelas();
        // With no window open, this throws instead of returning null.
        return j.get(j.size() - 1);
    }

    static List<String> textos(View v) { return Inicio.textos(v); }

    /** A view visível que mostra exatamente esse texto, na janela dada. */
    static View achar(View raiz, String texto) {
        List<View> r = new ArrayList<>();
        juntar(raiz, texto, r);
        return r.isEmpty() ? null : r.get(0);
    }

    private static void juntar(View v, String texto, List<View> r) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        List<String> t = new ArrayList<>();
        // An ItemView matches on its rotulo field and any other TextView on its text; both need
        // exact equality.
        if (v instanceof ItemView) t.add(((ItemView) v).rotulo);
        else if (v instanceof android.widget.TextView) t.add(String.valueOf(((android.widget.TextView) v).getText()));
        if (t.contains(texto)) r.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                juntar(((ViewGroup) v).getChildAt(i), texto, r);
    }

    /** Toca o texto: clica na primeira view clicável que o contém. */
    static void tocar(View raiz, String texto) {
        View v = achar(raiz, texto);
        if (v == null) throw new AssertionError("'" + texto + "' não está na tela: " + textos(raiz));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        rodar();
    }

    /** A primeira view da classe dada na árvore. */
    static <T> T achar(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T e = achar(((ViewGroup) v).getChildAt(i), c);
            if (e != null) return e;
        }
        return null;
    }

    static EditText campo(View v) { return achar(v, EditText.class); }

    /** Escreve no campo de texto da folha de cima e toca "Pronto". */
    static void digitar(String texto) {
        View f = topo();
        campo(f).setText(texto);
        tocar(f, "Pronto");
    }

    /** Desenha a view e devolve cada texto escrito, com o ponto onde foi escrito. */
    static Map<String, PointF> desenho(View v) {
        Map<String, PointF> r = new LinkedHashMap<>();
        // Math.max(1, …) is needed because createBitmap refuses a width or height of 0, which an
        // unlaid view has.
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(CharSequence t, int a, int b, float x, float y, Paint p) {
                float w = p.measureText(t, a, b);
                // The left edge is worked out from the alignment. For example, centered text drawn
                // at x=100 with a width of 40 starts at 80.
                float x0 = p.getTextAlign() == Paint.Align.CENTER ? x - w / 2 : p.getTextAlign() == Paint.Align.RIGHT ? x - w : x;
                // The stored point lies inside the text: at most 4 px right of its left edge and 4
                // px above the baseline. A text drawn twice keeps the later point.
                r.put(t.subSequence(a, b).toString(), new PointF(x0 + Math.min(w / 2, 4), y - 4));
                super.drawText(t, a, b, x, y, p);
            }
        };
        v.draw(c);
        return r;
    }

    /** Desenha a view duas vezes, como quadros seguidos, e dá a opacidade de cada gradiente
     *  (formas pintadas com shader) do segundo quadro. */
    static Set<Integer> alfasDosGradientes(View v) {
        Set<Integer> r = new HashSet<>();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // The first frame is thrown away; only shader-painted round rects of the second frame are
        // recorded.
        v.draw(new Canvas(b) {
            @Override public void drawRoundRect(RectF q, float rx, float ry, Paint p) {
                if (p.getShader() != null) r.add(p.getAlpha());
                super.drawRoundRect(q, rx, ry, p);
            }
        });
        return r;
    }

    /** A próxima atividade que o app pediu para abrir. */
    static Intent aberta() {
        // Each call removes the intent it returns; it gives null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
