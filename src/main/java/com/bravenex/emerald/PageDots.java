/*
 * Draws a row of page dots: definir stores the page count and fractional position and requests a
 * redraw, and onDraw stretches each dot toward pill width and blends its color toward the accent
 * by closeness to that position.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Indicador de página: “posição” anda com fração, e a pílula alonga
 *  enquanto atravessa a bolinha da página atual. */
class PageDots extends View {

    int total = 1, primeiraEspecial = -1;
    float posicao;              // página atual, com fração.
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    PageDots(Context c) { super(c); }

    void definir(int tot, float pos) {
        total = tot;
        posicao = pos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (total <= 1) return;
        final float raio = Ui.dp(2.6f),
                    passo = Ui.dp(7f), pil = Ui.dp(14f);
        // Row width assumes one full pill, because the t values of two neighbouring pages sum to 1
        // (posicao 1.5 gives 0.5 each), so the row stays centred mid-swipe.
        float larg = (total - 1) * (raio * 2 + passo) + pil;
        float x = (getWidth() - larg) / 2f, cy = getHeight() / 2f;
        for (int i = 0; i < total; i++) {
            // t is 1 on the current page, falls linearly, and is 0 one page away or more.
            float t = Math.max(0, 1 - Math.abs(posicao - i));
            float wi = raio * 2 + (pil - raio * 2) * t;
            p.setColor(Theme.misturar(Theme.comAlfa(Theme.textoHome, 0x5A),
                    Theme.destaque, t));
            c.drawRoundRect(new RectF(x, cy - raio, x + wi, cy + raio), raio, raio, p);
            x += wi + passo;
        }
    }
}
