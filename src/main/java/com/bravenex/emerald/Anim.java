package com.bravenex.emerald;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * A única linguagem de movimento do app.
 *
 *  · Entrada usa a bezier "entra" (0.05/0.7/0.1/1.0).
 *  · Saída é mais curta e acelera (0.3/0/0.8/0.15).
 *
 * Tudo roda no animator da própria View.
 */
final class Anim
{
    /**
     * Entry curve: it leaves fast and settles slowly into place. Used by every "entering" helper.
     */
    static final Interpolator ENTRA =
            new PathInterpolator(0.05f, 0.70f, 0.10f, 1.00f);
    /**
     * Exit curve: it starts slow and speeds up toward the end. descer pairs it with CURTO so exits
     * finish sooner than entries.
     */
    static final Interpolator SAI =
            new PathInterpolator(0.30f, 0.00f, 0.80f, 0.15f);
    static final Interpolator PADRAO =
            new PathInterpolator(0.20f, 0.00f, 0.00f, 1.00f);
    /** Mola subamortecida. */
    static final Interpolator MOLA = new Mola(0.9f, 9f);

    /** Durations in milliseconds. */
    static final int CURTO = 160;
    static final int MEDIO = 300;
    static final int LONGO = 420;

    /** Sobe um pouco e encontra o lugar — para itens ENTRANDO. */
    static void subir(View v, float deDp, int dur, long atraso)
    {
        // The start state is set before animate(), so the first frame is already hidden and
        // lowered. The animator runs from the view's current values.
        v.setAlpha(0f);
        v.setTranslationY(Ui.dp(deDp));
        v.animate().alpha(1f).translationY(0f)
                .setStartDelay(atraso).setDuration(dur)
                .setInterpolator(ENTRA).start();
    }

    /** Desce e some — para itens SAINDO. Roda sempre em menos tempo. */
    static void descer(View v, float paraDp, Runnable fim)
    {
        // No start values are set here, so an exit interrupting an entry continues from wherever
        // the view is. setStartDelay(0) clears any delay a previous call left on the view's reused
        // ViewPropertyAnimator.
        v.animate().alpha(0f).translationY(Ui.dp(paraDp))
                .setStartDelay(0).setDuration(CURTO)
                .setInterpolator(SAI).withEndAction(fim).start();
    }

    /** Camada de fundo: apenas opacidade, sem deslocar. */
    static void fundo(View v)
    {
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(MEDIO)
                .setInterpolator(PADRAO).start();
    }

    /**
     * Folha que surge: parte de um leve zoom reduzido até o tamanho
     * natural, enquanto aparece.
     */
    static void surgir(View v)
    {
        v.setScaleX(0.86f);
        v.setScaleY(0.86f);
        v.setAlpha(0f);
        v.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(LONGO).setInterpolator(ENTRA).start();
    }

    /**
     * Cada filho entra um pouco depois do anterior, na ordem da grade.
     * O atraso para de crescer a partir do 15º item.
     */
    static void cascata(ViewGroup g, float deDp, int passoMs)
    {
        int n = g.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = g.getChildAt(i);
            // Parte um pouquinho menor (escala) e mais abaixo, depois assenta.
            v.setAlpha(0f);
            v.setTranslationY(Ui.dp(deDp));
            v.setScaleX(0.96f);
            v.setScaleY(0.96f);
            // The delay is capped at 14 steps. With passoMs = 30, child 20 waits 420 ms, the same
            // as child 14.
            v.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setStartDelay((long) Math.min(i, 14) * passoMs)
                    .setDuration(LONGO).setInterpolator(ENTRA).start();
        }
    }

    /**
     * Parte "puxada pra trás" (um pouco maior e translúcida) e assenta no
     * tamanho natural.
     */
    static void voltarParaCasa(View... vs)
    {
        for (View v : vs) {
            // Null entries are skipped, so callers can pass optional views.
            if (v == null) continue;
            v.setScaleX(1.06f);
            v.setScaleY(1.06f);
            v.setAlpha(0.4f);
            v.animate().scaleX(1f).scaleY(1f).alpha(1f)
                    .setStartDelay(0).setDuration(LONGO)
                    .setInterpolator(ENTRA).start();
        }
    }

    /** Anima um valor de "de" até "para" e devolve o animator já iniciado. */
    static ValueAnimator valor(float de, float para, int dur,
                               ValueAnimator.AnimatorUpdateListener onF)
    {
        // The caller gets the started animator back so it can cancel it.
        ValueAnimator a = ValueAnimator.ofFloat(de, para);
        a.setDuration(dur);
        a.setInterpolator(PADRAO);
        a.addUpdateListener(onF);
        a.start();
        return a;
    }

    /** Mola 1 − e^(−ζωt)·(cos(ωd·t) + (ζ/√(1−ζ²))·sin(ωd·t)) saturada em 1. */
    static final class Mola implements Interpolator
    {
        final double z, w, wd;

        Mola(float zeta, float omega)
        {
            z = zeta;
            w = omega;
            // Damped frequency ωd = ω·√(1−ζ²). With ζ = 0.9 and ω = 9, that is 9·0.436 ≈ 3.92. ζ
            // must stay below 1, or the root is NaN.
            wd = w * Math.sqrt(1 - z * z);
        }

        @Override
        public float getInterpolation(float x)
        {
            // The curve only approaches 1 near t = 1. Returning exactly 1 for x ≥ 1 makes the
            // animation land on its final value.
            if (x >= 1f) return 1f;
            double t = x;
            double e = 1 - Math.exp(-z * w * t)
                    * (Math.cos(wd * t) + (z * w / wd) * Math.sin(wd * t));
            return (float) e;
        }
    }
}
