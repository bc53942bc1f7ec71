/*
 * Draws a vector gem in a 48-unit design square, scaled to the view's shorter side, and animates
 * it. tocar runs a 2.3 s linear animation that writes prog. onDraw uses faixa to turn prog into a
 * separate window for each part: plate, outlines, halo, ring, sweep and star. When that animation
 * ends, comecarLoop starts an endless 4.2 s cycle that writes respiro, brilho and pisca, and
 * onDraw reads them once prog reaches 1. All outlines are parsed once from path strings by svg,
 * and one shared Paint is set up again before each drawing step.
 */
package com.bravenex.emerald;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A gema desenhando-se sozinha, um degrau de cada vez, e ganhando vida.
 * Animacao vetorial: os contornos sao percorridos no tempo.
 *
 * Com placa, a placa de fundo abre primeiro; ao fim do desenho (2.3s) a gema
 * passa a respirar em loop, com um brilho cruzando na diagonal.
 */
final class GemaAnimada extends View {

    /**
     * Degrees of tilt applied around the centre (24,24) to both ring halves and to the black
     * backing under the front half, so all three stay aligned.
     */
    private static final float GIRO = -21f;

    private static final String DEGRAU1 = "M18.1 11.5H29.9L34.5 16.1V31.9L29.9 36.5H18.1L13.5 31.9V16.1Z";
    private static final String DEGRAU2 = "M19.9 14.7H28.1L31.3 17.9V30.1L28.1 33.3H19.9L16.7 30.1V17.9Z";
    private static final String DEGRAU3 = "M21.65 17.8H26.35L28.2 19.65V28.35L26.35 30.2H21.65L19.8 28.35V19.65Z";
    private static final String CANTOS = "M18.1 11.5L21.65 17.8M29.9 11.5L26.35 17.8M34.5 16.1L28.2 19.65M34.5 31.9L28.2 28.35M"
            + "29.9 36.5L26.35 30.2M18.1 36.5L21.65 30.2M13.5 31.9L19.8 28.35M13.5 16.1L19.8 19.65";

    private static final int VERDE1 = 0xFF9AF5C6;
    private static final int VERDE2 = 0xFF7FE6B0;
    private static final int VERDE3 = 0xFF5FD39A;
    private static final int MENTA = 0xFFC4FFE0;

    private final boolean comPlaca;
    private final Path degrauExterno = svg(DEGRAU1);
    private final Path degrauMeio = svg(DEGRAU2);
    private final Path degrauInterno = svg(DEGRAU3);
    private final Path cantos = svg(CANTOS);
    /**
     * Scratch path reused by tracar on every frame instead of allocating a new one.
     */
    private final Path parcial = new Path();
    private final Path frenteAnel = new Path();
    private final Path trasAnel = new Path();
    private final Path placa = new Path();
    /**
     * Shared by every step of onDraw, so each step sets the style, colour, alpha, width and shader
     * it needs; leftovers from an earlier step would leak into later ones.
     */
    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PathMeasure medida = new PathMeasure();

    private ValueAnimator anim;   // desenho inicial
    private ValueAnimator loop;   // respiracao continua

    private float prog;           // 0→1 do desenho
    private float brilho = -1f;   // posicao do brilho da faisca (0→1, -1 = fora de cena)
    private float respiro;        // -1→1, deslocamento vertical da gema
    private float pisca = 1f;     // escala da estrela do brilho (1 no repouso)

    GemaAnimada(Context ctx, boolean comPlaca) {
        super(ctx);
        this.comPlaca = comPlaca;
        // frente e tras do anel: as duas metades da elipse
        RectF r = new RectF(3f, 17.8f, 45f, 30.2f);
        frenteAnel.addArc(r, 0f, 180f);
        trasAnel.addArc(r, 180f, 180f);
        placa.addRoundRect(new RectF(0f, 0f, 48f, 48f), 11.1f, 11.1f, Path.Direction.CW);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /** Reinicia o desenho apos o atraso dado; ao terminar, comeca o loop. */
    void tocar(long atraso) {
        // Cancelling a started animator also fires onAnimationEnd, which calls comecarLoop. The
        // draw animation is therefore cancelled first and the loop second, so no loop survives a
        // restart.
        if (anim != null) anim.cancel();
        if (loop != null) loop.cancel();
        // At prog 0 nothing is traced and quique(0) = 0, so the plate is skipped and the first
        // frame after a restart is empty.
        prog = 0f;
        // Keeps the sweep hidden at prog = 1 until the loop's first update writes brilho.
        brilho = -1f;
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(2300);
        anim.setStartDelay(atraso);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            prog = (Float) a.getAnimatedValue();
            invalidate();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                comecarLoop();   // depois do desenho, a gema passa a respirar
            }
        });
        anim.start();
    }

    private void comecarLoop() {
        if (loop != null) loop.cancel();
        loop = ValueAnimator.ofFloat(0f, 1f);
        loop.setDuration(4200);
        loop.setRepeatCount(ValueAnimator.INFINITE);
        loop.setInterpolator(new LinearInterpolator());
        loop.addUpdateListener(a -> {
            float t = (Float) a.getAnimatedValue();
            // One full sine per cycle; onDraw multiplies it by 0.35, so the gem bobs ±0.35 design
            // units.
            respiro = (float) Math.sin(t * Math.PI * 2);
            // For example, t = 0.15 gives brilho 0.5, the middle of the sweep.
            brilho = t < 0.3f ? t / 0.3f : -1f;   // a faisca passa so nos primeiros 30% de cada ciclo
            // Ranges from 0.5 to 1.0 and pulses twice per cycle: t = 0 gives 1, t = 0.25 gives
            // 0.5.
            pisca = 0.75f + 0.25f * (float) Math.cos(t * Math.PI * 4);
            invalidate();
        });
        loop.start();
    }

    /**
     * Same cancel order as in tocar, so the end listener cannot leave a loop running after detach.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (anim != null) anim.cancel();
        if (loop != null) loop.cancel();
    }

    /**
     * Maps p linearly onto the window [inicio, fim] and clamps the result to 0..1. For example,
     * faixa(0.3, 0.25, 0.55) = 0.05/0.30 ≈ 0.17. Requires fim ≠ inicio.
     */
    private static float faixa(float p, float inicio, float fim) {
        return Math.max(0f, Math.min(1f, (p - inicio) / (fim - inicio)));
    }

    /**
     * Ease-out with overshoot: 0 maps to 0 and 1 maps to 1, but 0.5 gives 1 − 2.70158·0.125 +
     * 1.70158·0.25 ≈ 1.088. That overshoot is why the plate and the star swell slightly past full
     * size.
     */
    private static float quique(float t) {
        float c1 = 1.70158f;
        return 1f + (c1 + 1f) * (float) Math.pow(t - 1f, 3) + c1 * (float) Math.pow(t - 1f, 2);
    }

    /**
     * Draws nothing at prog ≤ 0 and the whole path at prog ≥ 1, skipping PathMeasure entirely in
     * both cases.
     */
    private void tracar(Canvas c, Path caminho, float prog) {
        if (prog <= 0f) return;
        if (prog >= 1f) {
            c.drawPath(caminho, pincel);
            return;
        }
        medida.setPath(caminho, false);
        parcial.reset();
        // setPath places the measure on the first contour and nextContour advances it. Passing
        // true to getSegment starts each piece with a moveTo, so separate contours are not joined.
        do {
            // cada contorno do caminho e percorrido na mesma fracao
            medida.getSegment(0f, medida.getLength() * prog, parcial, true);
        } while (medida.nextContour());
        c.drawPath(parcial, pincel);
    }

    /**
     * The ring shader is created in the rotated coordinates, so the gradient follows the ring's
     * tilt. It is cleared afterwards so later fills are not tinted.
     */
    private void anel(Canvas c, Path quais, float prog) {
        if (prog <= 0f) return;
        c.save();
        c.rotate(GIRO, 24f, 24f);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeWidth(2.3f);
        pincel.setShader(new LinearGradient(3f, 0f, 45f, 0f,
                new int[]{0xFF3FBF80, VERDE2, MENTA}, null, Shader.TileMode.CLAMP));
        tracar(c, quais, prog);
        pincel.setShader(null);
        c.restore();
    }

    @Override protected void onDraw(Canvas c) {
        // Centres a square of the shorter side and maps 48 units onto it. A 300×200 view gives
        // lado 200, an offset of (50,0) and a scale of about 4.17.
        float lado = Math.min(getWidth(), getHeight());
        c.save();
        c.translate((getWidth() - lado) / 2f, (getHeight() - lado) / 2f);
        c.scale(lado / 48f, lado / 48f);
        pincel.setStrokeJoin(Paint.Join.ROUND);
        pincel.setStrokeCap(Paint.Cap.ROUND);

        if (comPlaca) {
            // placa abre com quique de mola e aparece suave do centro
            float escala = quique(faixa(prog, 0f, 0.25f));
            if (escala > 0.01f) {
                c.save();
                c.scale(escala, escala, 24f, 24f);
                pincel.setStyle(Paint.Style.FILL);
                pincel.setColor(Color.BLACK);
                // Set after setColor, because setColor replaces alpha; it is reset to 255
                // afterwards.
                pincel.setAlpha((int) (255 * faixa(prog, 0f, 0.10f)));
                c.drawPath(placa, pincel);
                pincel.setAlpha(255);
                c.restore();
            }
        }

        // gema inteira (anel + logo) respirando
        c.save();
        // Scaled around the centre, so the ring, strokes, sweep and star below all share this
        // shrink and the respiro offset.
        c.scale(0.8715f, 0.8715f, 24f, 24f);
        c.translate(0f, respiro * 0.35f);

        // Timeline in prog: outer octagon 0.12–0.45, middle 0.25–0.55, inner 0.35–0.62, corners
        // fade 0.40–0.60, halo 0.45–0.75, ring 0.55–0.90, sweep 0.82–1, star 0.85–1.
        float pAnel = faixa(prog, 0.55f, 0.90f);   // metade de tras do anel...
        c.save();                                  // (por tras da silhueta dos degraus)
        // Excludes the outer octagon's interior, so the back half of the ring shows only outside
        // the gem.
        c.clipOutPath(degrauExterno);
        anel(c, trasAnel, pAnel);
        c.restore();
        float pLogo = faixa(prog, 0.45f, 0.75f);
        if (pLogo > 0f) {
            // brilho proprio do logo: halo verde-menta por tras dos degraus
            pincel.setStyle(Paint.Style.FILL);
            // The halo fades from alpha 0 to 140 with the same RGB at both stops; for example,
            // pLogo 0.5 gives alpha 70 at the centre, fading to transparent at radius 12.
            int alpha = (int) (pLogo * 140);
            pincel.setShader(new RadialGradient(24f, 24f, 12f,
                    (alpha << 24) | 0x8FF0C0, 0x008FF0C0, Shader.TileMode.CLAMP));
            c.drawCircle(24f, 24f, 12f, pincel);
            pincel.setShader(null);
        }
        pincel.setStyle(Paint.Style.STROKE);

        pincel.setColor(VERDE1);
        pincel.setStrokeWidth(2.2f);
        tracar(c, degrauExterno, faixa(prog, 0.12f, 0.45f));   // 1ª volta: externo

        pincel.setColor(VERDE3);                               // 2ª volta: os 8 cantos
        pincel.setStrokeWidth(1.05f);
        // The corner lines are not traced; the whole path fades in, from alpha 0 to 140.
        pincel.setAlpha((int) (140 * faixa(prog, 0.40f, 0.60f)));
        c.drawPath(cantos, pincel);

        pincel.setColor(VERDE2);                               // 3ª volta: meio
        pincel.setStrokeWidth(1.45f);
        pincel.setAlpha((int) (200 * faixa(prog, 0.28f, 0.40f)));
        tracar(c, degrauMeio, faixa(prog, 0.25f, 0.55f));

        pincel.setColor(VERDE3);                               // 4ª volta: interno
        pincel.setStrokeWidth(1.15f);
        pincel.setAlpha((int) (153 * faixa(prog, 0.38f, 0.50f)));
        tracar(c, degrauInterno, faixa(prog, 0.35f, 0.62f));
        // Paint alpha also scales shader output, so without this reset the sweep and ring
        // gradients would be dimmed.
        pincel.setAlpha(255);

        // While drawing, prog drives the sweep; afterwards, brilho from the loop drives it. The
        // strict bounds mean 0, 1 and −1 all draw nothing.
        float passe = prog < 1f ? faixa(prog, 0.82f, 1f) : brilho;
        if (passe > 0f && passe < 1f) {                        // faisca cruza a diagonal da gema
            c.save();
            // The clip is set before the rotation, so it stays aligned to the gem while only the
            // band tilts.
            c.clipPath(degrauExterno);
            // The band centre moves from 8 to 42; passe 0.5 gives fx 25 and a band from 20 to 30.
            float fx = 8f + passe * 34f;
            float larg = 5f;
            pincel.setStyle(Paint.Style.FILL);
            pincel.setShader(new LinearGradient(fx - larg, 0f, fx + larg, 0f,
                    new int[]{0x00C4FFE0, 0x80C4FFE0, 0x00C4FFE0},
                    null, Shader.TileMode.CLAMP));
            c.rotate(20f, 24f, 24f);   // faixa inclinada
            // A y range of −10..58 keeps the tilted band covering the full 48-unit height.
            c.drawRect(fx - larg, -10f, fx + larg, 58f, pincel);
            pincel.setShader(null);
            c.restore();
        }

        if (pAnel > 0f) {                          // ...e a da frente por cima dos degraus
            if (comPlaca) {
                c.save();
                c.rotate(GIRO, 24f, 24f);
                pincel.setStyle(Paint.Style.STROKE);
                // Twice the ring width, so the black stroke extends 1.15 units beyond each side of
                // the ring. This matches the black plate and cuts a gap in the strokes beneath.
                pincel.setStrokeWidth(2.3f + 2.3f);
                pincel.setColor(Color.BLACK);
                // Traced with the same pAnel as the ring, so the backing grows in step with it.
                tracar(c, frenteAnel, pAnel);
                c.restore();
            }
            anel(c, frenteAnel, pAnel);
        }

        // estrela do brilho: surge com quique e pisca durante o loop
        float pBrilho = quique(faixa(prog, 0.85f, 1f)) * (prog >= 1f ? pisca : 1f);
        if (pBrilho > 0.01f) {
            c.save();
            // Scales around the star's centre, the midpoint of its four tips.
            c.scale(pBrilho, pBrilho, 38.6f, 10.9f);
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(MENTA);
            Path estrela = new Path();
            estrela.moveTo(38.6f, 9.2f); estrela.lineTo(39.1f, 10.4f); estrela.lineTo(40.3f, 10.9f);
            estrela.lineTo(39.1f, 11.4f); estrela.lineTo(38.6f, 12.6f); estrela.lineTo(38.1f, 11.4f);
            estrela.lineTo(36.9f, 10.9f); estrela.lineTo(38.1f, 10.4f); estrela.close();
            c.drawPath(estrela, pincel);
            c.restore();
        }
        c.restore();   // respiro

        c.restore();
    }

    /** Parser SVG minimo: so M L H V Z absolutos (o que as geometrias usam). */
    static Path svg(String d) {
        Path p = new Path();
        Matcher m = Pattern.compile("([MLHVZ])([^MLHVZ]*)").matcher(d);
        float x = 0, y = 0;
        while (m.find()) {
            String cmd = m.group(1);
            // Z has no arguments, giving an empty array. Numbers split on spaces or commas, so
            // "H29.9" gives ["29.9"].
            String[] nums = m.group(2).trim().isEmpty()
                    ? new String[0] : m.group(2).trim().split("[ ,]+");
            switch (cmd) {
                case "M":
                    x = Float.parseFloat(nums[0]); y = Float.parseFloat(nums[1]);
                    p.moveTo(x, y);
                    // Extra coordinate pairs after M become lines, as in SVG path syntax.
                    for (int i = 2; i + 1 < nums.length; i += 2) {
                        x = Float.parseFloat(nums[i]); y = Float.parseFloat(nums[i + 1]);
                        p.lineTo(x, y);
                    }
                    break;
                case "L":
                    for (int i = 0; i + 1 < nums.length; i += 2) {
                        x = Float.parseFloat(nums[i]); y = Float.parseFloat(nums[i + 1]);
                        p.lineTo(x, y);
                    }
                    break;
                // H keeps the current y and V keeps x, which is why x and y are tracked between
                // commands.
                case "H": x = Float.parseFloat(nums[0]); p.lineTo(x, y); break;
                case "V": y = Float.parseFloat(nums[0]); p.lineTo(x, y); break;
                case "Z": p.close(); break;
            }
        }
        return p;
    }
}
