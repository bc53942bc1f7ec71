/*
 * A custom horizontal slider view that draws its own track, step ticks, thumb and value balloon,
 * and handles touch itself. valor holds the snapped integer result, while pos is a separately
 * animated 0..1 fraction that onDraw uses to place the thumb. aperto, also 0..1, makes the thumb
 * swell and the balloon appear. Touch events call mover, which snaps the finger position to a
 * step, reports each change to the Ouvinte with pronto false, and animates pos toward the new
 * value. Lifting the finger sends a final report with pronto true.
 */
package com.bravenex.emerald;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Slider baseado em eventos de toque (não usa o SeekBar do sistema, pra
 *  ter total controle do visual). Arrastar mostra um balão com o valor e
 *  o polegar "incha". Funciona rolando a tela, o touch é resolvido na mão. */
final class Deslizante extends View {
    /**
     * pronto is false for changes during a drag. It is true once the gesture ends on lift, or on
     * cancel after a drag had been claimed.
     */
    interface Ouvinte { void mudou(int v, boolean pronto); }

    /**
     * The constructor forces passo to at least 1, so the divisions by passo in onDraw and mover
     * never divide by zero.
     */
    final int min, max, passo;
    final String unidade;
    /**
     * Kept within min..max. After a touch it sits at min plus a multiple of passo, unless it was
     * clamped to max.
     */
    int valor;

    int corCheia;     // trilho preenchido; 0 = destaque do tema
    int corTrilho;    // trilho vazio; 0 = padrão
    int corTextoBalao;
    Ouvinte ouvinte;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private float pos; // posição animada 0..1
    /**
     * 0 when released and 1 when fully pressed. The thumb radius grows from 11dp to 14dp, and the
     * balloon is drawn only above 0.01.
     */
    private float aperto; // animação do polegar
    private ValueAnimator animPos, animAperto;
    /**
     * Where ACTION_DOWN landed, used to measure how far and in which direction the finger has
     * moved since.
     */
    private float tx0, ty0;
    /**
     * True once the gesture has been claimed as a horizontal drag.
     */
    private boolean pegou;

    Deslizante(Context c, int min, int max, int passo, int valor, String unidade) {
        super(c);
        this.min = min; this.max = max; this.passo = Math.max(1, passo);
        this.unidade = unidade == null ? "" : unidade;
        // Out-of-range input is clamped, so min 0, max 100 and valor 150 start at 100.
        this.valor = Math.max(min, Math.min(max, valor));
        this.pos = frac(this.valor);
        // The 30dp top padding leaves room above the track for the balloon, which rises as aperto
        // grows.
        setPadding(Ui.dp(14), Ui.dp(30), Ui.dp(14), Ui.dp(10));
        setClickable(true);
    }

    private float frac(int v) {
        // With max equal to min the fraction would be 0/0, which is NaN, so 0 is returned instead.
        return max == min ? 0 : (float) (v - min) / (max - min);
    }

    @Override
    protected void onMeasure(int w, int h) {
        // Width comes from the offered spec size, while the height is fixed at 64dp whatever the
        // parent asks.
        setMeasuredDimension(MeasureSpec.getSize(w), Ui.dp(64));
    }

    @Override
    protected void onDraw(Canvas cv) {
        float l = getPaddingLeft(), rr = getWidth() - getPaddingRight();
        // cy is the vertical centre of the area between top and bottom padding, and every shape is
        // centred on it.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop()
                - getPaddingBottom()) / 2f;
        float h = Ui.dp(6);
        float cursor = l + (rr - l) * pos;
        int cor = corCheia != 0 ? corCheia : Theme.destaque;
        p.setStyle(Paint.Style.FILL);
        p.setColor(corTrilho != 0 ? corTrilho
                : Theme.comAlfa(Theme.texto2, Theme.escuro ? 60 : 45));
        r.set(l, cy - h / 2f, rr, cy + h / 2f);
        cv.drawRoundRect(r, h, h, p);
        p.setColor(cor);
        r.set(l, cy - h / 2f, cursor, cy + h / 2f);
        cv.drawRoundRect(r, h, h, p);

        // Marquinhas de degrau quando a faixa tem de 2 a 12 passos.
        int divisoes = (max - min) / passo;
        // With min 0, max 100 and passo 10 there are 10 divisions and 11 ticks. With passo 1 there
        // would be 100, so no ticks are drawn.
        if (divisoes > 1 && divisoes <= 12) {
            for (int i = 0; i <= divisoes; i++) {
                // Each tick sits at a value the thumb snaps to, min + i × passo.
                float mx = l + (rr - l) * i * passo / (float) (max - min);
                // Ticks at or left of the thumb lie on the filled part, so they use the on-accent
                // colour.
                p.setColor(mx <= cursor
                        ? Theme.comAlfa(Theme.sobreDestaque, 150)
                        : Theme.comAlfa(Theme.texto2, 110));
                cv.drawCircle(mx, cy, Ui.dp(1.5f), p);
            }
        }

        float base = Ui.dp(11);
        float raio = base + Ui.dp(3) * aperto;
        // Polegar com sombra rasa pra dar profundidade mesmo fora do clique.
        p.setColor(0x33000000);
        cv.drawCircle(cursor, cy + Ui.dp(1.5f), raio + Ui.dp(0.5f), p);
        p.setColor(Theme.escuro ? 0xFFF1F7F3 : 0xFFFFFFFF);
        cv.drawCircle(cursor, cy, raio, p);
        p.setColor(cor);
        cv.drawCircle(cursor, cy, Ui.dp(4.5f) + Ui.dp(1.5f) * aperto, p);

        // Balão com o valor, surgindo por cima do polegar enquanto ele está apertado.
        if (aperto > 0.01f) {
            String txt = valor + unidade;
            p.setTextSize(Ui.dp(13));
            p.setTypeface(Theme.fonteForte);
            float tw = p.measureText(txt);
            float bw = tw + Ui.dp(18), bh = Ui.dp(26);
            // As aperto goes from 0 to 1 the balloon rises by its own height bh from just above
            // the thumb.
            float by = cy - raio - Ui.dp(8) - aperto * bh;
            // Keeps the balloon inside the view. With a thumb at x 5 and bw 60, cursor − bw/2 is
            // −25, so bx becomes 0.
            float bx = Math.max(0, Math.min(getWidth() - bw, cursor - bw / 2f));
            p.setAlpha(255);
            p.setColor(Theme.comAlfa(cor, (int) (255 * aperto)));
            r.set(bx, by, bx + bw, by + bh);
            cv.drawRoundRect(r, bh / 2f, bh / 2f, p);
            p.setColor(Theme.comAlfa(
                    corTextoBalao != 0 ? corTextoBalao : Theme.sobreDestaque,
                    (int) (255 * aperto)));
            // Subtracting the average of ascent and descent puts the baseline so the glyphs are
            // vertically centred in the balloon.
            cv.drawText(txt, bx + (bw - tw) / 2f, by + bh / 2f
                    - (p.ascent() + p.descent()) / 2f, p);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int touch = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN only records the start point. Returning true below keeps the following MOVE
                // and UP events coming to this view.
                tx0 = e.getX(); ty0 = e.getY(); pegou = false; break;
            case MotionEvent.ACTION_MOVE: {
                if (!pegou) {
                    float dx = Math.abs(e.getX() - tx0), dy = Math.abs(e.getY() - ty0);
                    // The drag is claimed only after the finger passes the touch slop and moves
                    // more sideways than vertically. Until then a scrolling parent can still take
                    // the gesture, which ends here as ACTION_CANCEL.
                    if (dx > touch && dx > dy) {
                        pegou = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        animarAperto(1f);
                    }
                }
                if (pegou) mover(e.getX());
                break;
            }
            case MotionEvent.ACTION_UP:
                // A tap without a drag jumps the thumb to where the finger lifted.
                if (!pegou) mover(e.getX()); // toque simples move o polegar até ali
                animarAperto(0f);
                // Sent on every lift, even when the value did not change.
                if (ouvinte != null) ouvinte.mudou(valor, true);
                pegou = false; break;
            case MotionEvent.ACTION_CANCEL:
                animarAperto(0f);
                // A cancelled gesture reports a final value only if a drag had been claimed.
                if (pegou && ouvinte != null) ouvinte.mudou(valor, true);
                pegou = false; break;
            default:
                return super.onTouchEvent(e);
        }
        return true;
    }

    private void mover(float x) {
        float l = getPaddingLeft();
        float rr = getWidth() - getPaddingRight();
        // The x position is clamped to 0..1 of the track, and Math.max(1, …) avoids dividing by a
        // zero-width track.
        float f = Math.max(0, Math.min(1, (x - l) / Math.max(1, rr - l)));
        // With l 40, rr 440, x 250, min 0, max 100 and passo 10, f is 0.525, which gives 52.5 / 10
        // = 5.25. That rounds to 5, so bruto is 50.
        int bruto = min + Math.round(f * (max - min) / passo) * passo;
        // Needed when the range is not a multiple of passo. With min 0, max 25, passo 10 and f 1,
        // 2.5 rounds to 3, giving 30, which is clamped to 25.
        int novo = Math.max(min, Math.min(max, bruto));
        if (novo != valor) {
            valor = novo;
            Ui.leve(this);
            if (ouvinte != null) ouvinte.mudou(valor, false);
        }
        // pos glides to the snapped fraction over 90 ms, so the thumb hops between steps rather
        // than tracking the finger exactly.
        animarPos(frac(valor), 90);
    }

    private void animarPos(float alvo, int dur) {
        // The running animator is cancelled so two animators never write pos at once, and the new
        // one begins at the current pos, so the thumb does not jump.
        if (animPos != null) animPos.cancel();
        animPos = Anim.valor(pos, alvo, dur, new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                pos = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
    }

    private void animarAperto(float alvo) {
        // Same pattern as animarPos, for the 220 ms press and release of the thumb.
        if (animAperto != null) animAperto.cancel();
        animAperto = Anim.valor(aperto, alvo, 220, new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                aperto = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
    }
}
