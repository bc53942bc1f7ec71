/*
 * Shadows View's drag start, acting only on the shadow builder's view.
 */
package com.bravenex.emerald;

import android.content.ClipData;
import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Stand-in for the system's drag and drop, which under Robolectric refuses every drag (the window
 * has no valid surface): starting a drag from an attached view measures its shadow as the system
 * does, keeps the drag's local state and sends ACTION_DRAG_STARTED to the views of its window.
 * The later drag events are sent by the test, as a finger would. The method is static, so it runs
 * for every kind of view whatever Robolectric's own shadow of it; the dragged view is the one its
 * drag shadow was built from, as the system draws it.
 */
@Implements(View.class)
public class SombraArrasto extends ShadowView {

    @Implementation
    protected static boolean startDragAndDrop(ClipData dados, View.DragShadowBuilder sombra, Object estado, int flags) {
        View real = sombra.getView();
        if (real == null || !real.isAttachedToWindow()) return false;
        Point tamanho = new Point(), toque = new Point();
        sombra.onProvideShadowMetrics(tamanho, toque);
        if (tamanho.x <= 0 || tamanho.y <= 0) throw new IllegalStateException("Drag shadow dimensions must be positive");
        // Coordinates are zero here; the system's started event gives the drag's start point.
        real.getRootView().dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0,
                estado, dados == null ? null : dados.getDescription(), null, null, null, false));
        return true;
    }
}
