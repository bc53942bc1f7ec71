package com.bravenex.emerald;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * O fundo: uma cor de base e três bolhas com gradiente radial que circulam
 * num relógio de 18s, posicionadas por uma matriz trocada por quadro.
 */
final class FundoVivo extends View {

    /**
     * Index 0 is the base colour and 1 to 3 are the bubbles. iniciais and novas need at least 4
     * entries, or arraycopy throws.
     */
    private final int[] cores = new int[4];
    private final Paint pb;
    private final Paint[] pBolha = new Paint[3];
    private final Matrix m = new Matrix();
    private final float[] fase = {0f, .33f, .66f};

    private float t;
    private ValueAnimator relogio;
    private ValueAnimator troca;
    private final int[] de = new int[4];
    private final int[] para = new int[4];

    FundoVivo(Context ctx, int[] iniciais) {
        super(ctx);
        pb = new Paint(Paint.ANTI_ALIAS_FLAG);
        System.arraycopy(iniciais, 0, cores, 0, 4);
        for (int i = 0; i < 3; i++) pBolha[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
        atualizarShaders();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new clock is made on every attach, and detaching cancels it. One run is ten turns of
        // 18 s, so the vertical rates below also end on whole cycles and nothing jumps at the wrap.
        relogio = ValueAnimator.ofFloat(0f, 10f);
        relogio.setDuration(180000);
        relogio.setRepeatCount(ValueAnimator.INFINITE);
        relogio.setInterpolator(new LinearInterpolator());
        relogio.addUpdateListener(a -> {
            t = (float) a.getAnimatedValue();
            invalidate();
        });
        relogio.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (relogio != null) relogio.cancel();
        if (troca != null) troca.cancel();
    }

    /** Troca as cores com um crossfade de 900 ms. */
    void mudarCores(int[] novas) {
        // Starting from the current colours means an interrupted crossfade continues from
        // mid-transition without a jump.
        System.arraycopy(cores, 0, de, 0, 4);
        System.arraycopy(novas, 0, para, 0, 4);
        if (troca != null) troca.cancel();
        ArgbEvaluator ev = new ArgbEvaluator();
        troca = Anim.valor(0f, 1f, 900, a -> {
            float f = (float) a.getAnimatedValue();
            for (int i = 0; i < 4; i++) cores[i] = (int) ev.evaluate(f, de[i], para[i]);
            atualizarShaders();
            invalidate();
        });
    }

    private void atualizarShaders() {
        pb.setColor(cores[0]);
        for (int i = 0; i < 3; i++) {
            int c = cores[i + 1];
            // Each gradient has unit radius at the origin and is placed by the local matrix in
            // onDraw. It runs from full colour to 0x66 alpha at 45% to transparent at the edge.
            pBolha[i].setShader(new RadialGradient(0, 0, 1f,
                    new int[]{c, c & 0x00ffffff | 0x66000000, c & 0x00ffffff},
                    new float[]{0f, .45f, 1f}, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        canvas.drawRect(0, 0, w, h, pb);
        for (int i = 0; i < 3; i++) {
            final double ang = 2 * Math.PI * (t + fase[i]);
            float cx = (float) (w * (.5 + .38 * Math.sin(ang)));
            // Each bubble moves vertically at its own rate, 0.7, 0.9 and 1.1 cycles per 18 s
            // turn, against one horizontal cycle.
            float cy = (float) (h * (.42 + .30 * Math.cos(2 * Math.PI * (t * (.7f + .2f * i) + fase[i]))));
            // Radii are 0.55, 0.63 and 0.71 of the longer side. On a 1080x2400 view that gives
            // 1320, 1512 and 1704.
            float r = Math.max(w, h) * (.55f + .08f * i);
            // setScale resets the matrix, so translations from earlier frames do not pile up.
            m.setScale(r, r);
            m.postTranslate(cx, cy);
            pBolha[i].getShader().setLocalMatrix(m);
            canvas.drawCircle(cx, cy, r, pBolha[i]);
        }
    }
}
