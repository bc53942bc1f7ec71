/*
 * Shared helpers for the home-screen tests. They place apps and folders straight into the
 * launcher's model, mount pages and dock from it, and feed the root view touch and drag events.
 * The model helpers do not save, so tests add their items first and call montar once.
 */
package com.bravenex.emerald;

import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

/** Ajudantes dos testes da tela inicial: itens no modelo e toques na raiz. */
abstract class HomeBase extends Base {

    /** Põe o app do pacote no modelo (sem salvar). */
    static HomeModel.Item app(Launcher l, String pkg, String onde, int p, int x, int y) {
        HomeModel.Item it = l.model.novo("app");
        it.chave = l.store.acharPacote(pkg).chave();
        it.onde = onde; it.pagina = p; it.x = x; it.y = y;
        return l.model.item(it);
    }

    static HomeModel.Item pasta(Launcher l, String estilo, int p, int x, int y, String... pkgs) {
        HomeModel.Item f = l.model.novo("pasta");
        f.rotulo = "Minha"; f.estilo = estilo; f.pagina = p; f.x = x; f.y = y;
        // A grande folder covers 2×2 cells; any other style covers a single cell.
        f.w = f.h = "grande".equals(estilo) ? 2 : 1;
        l.model.item(f);
        // Members point to the folder through "pasta:" plus its id, and ordem follows the argument
        // order, so the first package takes slot 0.
        for (int i = 0; i < pkgs.length; i++) app(l, pkgs[i], "pasta:" + f.id, 0, 0, 0).ordem = i;
        return f;
    }

    static void montar(Launcher l) {
        // Saving before rebuilding keeps home.json in step with what is mounted, which the restart
        // test reads back.
        l.model.salvar();
        l.montarPaginas();
        l.montarDock();
        rodar();
    }

    static ItemView iv(Launcher l, String rotulo) {
        View v = achar(l.raiz, rotulo);
        if (!(v instanceof ItemView)) throw new AssertionError(rotulo + " não está: " + textos(l.raiz));
        return (ItemView) v;
    }

    /** Um gesto de um dedo na raiz, de (x0,y0) a (x1,y1) em n passos de dt ms. */
    static void arrastar(Launcher l, float x0, float y0, float x1, float y1, int n, long dt) {
        long t0 = SystemClock.uptimeMillis();
        ev(l, t0, t0, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= n; i++)
            ev(l, t0, t0 + i * dt, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n);
        ev(l, t0, t0 + (n + 1) * dt, MotionEvent.ACTION_UP, x1, y1);
        rodar();
    }

    static void ev(Launcher l, long t0, long t, int acao, float x, float y) {
        MotionEvent e = MotionEvent.obtain(t0, t, acao, x, y, 0);
        l.raiz.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Entrega um evento de arrasto ao ouvinte de arrasto que o app registrou na view. */
    static boolean arrasto(View v, int acao, float x, float y, Object estado, boolean res) {
        // View has no public getter for its drag listener, so it is read from the mListenerInfo
        // field by reflection; the view must already have a listener set.
        Object info = org.robolectric.util.ReflectionHelpers.getField(v, "mListenerInfo");
        View.OnDragListener o = org.robolectric.util.ReflectionHelpers.getField(info, "mOnDragListener");
        return o.onDrag(v, DragEvent.obtain(acao, x, y, 0, 0, 0, estado, null, null, null, null, res));
    }

    /** Centro da célula (c,r) da grade, nas coordenadas da grade. */
    static float[] celula(CellLayout cl, int c, int r) {
        // With a left padding of 10 and cw of 100, column 2 is centred at 10 + 2.5 × 100 = 260.
        return new float[]{cl.getPaddingLeft() + (c + .5f) * cl.cw, cl.getPaddingTop() + (r + .5f) * cl.ch};
    }

    /** Segura o item e o leva, passando dos 24dp, até a célula (c,r) da grade, e solta ali. */
    static boolean levar(Launcher l, View item, CellLayout cl, int c, int r) {
        item.performLongClick();
        Launcher.Arrasto a = l.arrasto;
        if (a == null) throw new AssertionError("o arrasto não começou");
        float[] p = celula(cl, c, r);
        // The first location sits one cell right of and below the target, so the drag travels a
        // full cell before settling and dropping. DRAG_ENDED then carries the drop result to the
        // root.
        arrasto(cl, DragEvent.ACTION_DRAG_LOCATION, p[0] + cl.cw, p[1] + cl.ch, a, false);
        arrasto(cl, DragEvent.ACTION_DRAG_LOCATION, p[0], p[1], a, false);
        boolean ok = arrasto(cl, DragEvent.ACTION_DROP, p[0], p[1], a, false);
        arrasto(l.raiz, DragEvent.ACTION_DRAG_ENDED, 0, 0, a, ok);
        rodar();
        return ok;
    }
}
