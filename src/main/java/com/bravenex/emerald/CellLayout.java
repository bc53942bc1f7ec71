/*
 * Lays out children on a fixed cols × rows grid, placing each one by the cell rectangle stored in
 * its LP (x, y, w, h) rather than by its position in the child list. onMeasure derives the cell
 * size cw/ch from the offered size, and onLayout, celula, celulaPara and mostrarAlvo all read
 * those two fields, so they give meaningful results only after a measure pass. During a drag,
 * callers map touch points to cells with celula or celulaPara, check occupancy with filhoEm, and
 * show or clear a drop target with mostrarAlvo/limparAlvo. onDraw paints that target, plus a dot
 * grid while editando is set.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grade de células: a posição de cada filho vem dos seus params
 * (col, row, spanX, spanY), não da ordem dos filhos.
 */
class CellLayout extends ViewGroup
{
    int pagina;
    int cols, rows;
    /**
     * Cell width and height in pixels, recomputed on every onMeasure; they stay 0 until the first
     * measure.
     */
    float cw, ch;
    final String onde;

    boolean editando; // mostra a grade de pontos
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drop target in pixels, already inset; null means nothing is drawn, and alvoOk picks the
     * accepted or rejected colors.
     */
    private RectF alvo;
    private boolean alvoOk;

    CellLayout(Context c, String onde, int pagina, int cols, int rows)
    {
        super(c);
        this.onde = onde;
        this.pagina = pagina;
        this.cols = cols;
        this.rows = rows;
        setWillNotDraw(false); // ViewGroup pula o onDraw; a gente precisa dele (grade/alvo)
        // Children are not clipped to this view or its padding, so scaled or translated children
        // can draw past their cells.
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * The child's place comes only from the LP span; the order in which views are added has no
     * effect on where they land.
     */
    void adicionar(View v, int x, int y, int w, int h)
    {
        addView(v, new LP(x, y, w, h));
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec)
    {
        int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
        // Only the spec sizes are used, whatever the mode. Example: a width of 1080 with no
        // padding and 4 columns gives cw = 270 px.
        cw = (w - getPaddingLeft() - getPaddingRight()) / (float) cols;
        ch = (h - getPaddingTop() - getPaddingBottom()) / (float) rows;
        for (int i = 0; i < getChildCount(); i++) {
            View f = getChildAt(i);
            LP p = (LP) f.getLayoutParams();
            // Cada filho ocupa suas células menos o respiro dos dois lados.
            int m = respiro(f);
            // With cw = 270 px, a 2-column child with an 18 px margin (6 dp at density 3) gets
            // round(540) − 36 = 504 px; max(0, …) keeps tiny cells from going negative.
            int larg = Math.max(0, Math.round(p.w * cw) - 2 * m);
            int alt = Math.max(0, Math.round(p.h * ch) - 2 * m);
            f.measure(MeasureSpec.makeMeasureSpec(larg, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(alt, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean chg, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++) {
            View f = getChildAt(i);
            LP p = (LP) f.getLayoutParams();
            int m = respiro(f);
            // Rounding from the float origin of each span, plus the same margin removed in
            // onMeasure, keeps the child centered in its cells without drift accumulating across
            // columns.
            int cx = Math.round(getPaddingLeft() + p.x * cw) + m;
            int cy = Math.round(p.y * ch + getPaddingTop()) + m;
            f.layout(cx, cy, cx + f.getMeasuredWidth(), cy + f.getMeasuredHeight());
        }
    }

    /**
     * Margem que a célula aplica ao redor do item. Os demais recebem respiro;
     * ItemView ocupa a célula inteira.
     */
    static int respiro(View f)
    {
        return f instanceof ItemView ? 0 : Ui.dp(6);
    }

    /** Célula [col,row] sob o ponto (x,y), limitada à grade. */
    int[] celula(float x, float y)
    {
        // Floor, then clamp, so a point in the padding or past the last edge still maps to the
        // first or last column or row.
        int col = (int) Math.floor((x - getPaddingLeft()) / cw);
        int row = (int) Math.floor((y - getPaddingTop()) / ch);
        col = Math.max(0, Math.min(cols - 1, col));
        row = Math.max(0, Math.min(rows - 1, row));
        return new int[]{col, row};
    }

    /** Canto ideal pro item ficar centrado no ponto, recolocado DENTRO da página. */
    int[] celulaPara(float x, float y, int lx, int ly)
    {
        // Subtracting half the span centers the item on the point: x at 2.7 cells with lx = 2
        // gives round(1.7) = 2. Clamping to cols − lx keeps the whole span on the page.
        int col = Math.round((x - getPaddingLeft()) / cw - lx / 2f);
        int row = Math.round((y - getPaddingTop()) / ch - ly / 2f);
        col = Math.max(0, Math.min(cols - lx, col));
        row = Math.max(0, Math.min(rows - ly, row));
        return new int[]{col, row};
    }

    /** Filho cuja área COBRE a célula (c,r), ou null. */
    View filhoEm(int c, int r)
    {
        // Returns the first child in child order whose span contains the cell; overlaps are not
        // resolved any further.
        for (int i = 0; i < getChildCount(); i++) {
            View f = getChildAt(i);
            LP p = (LP) f.getLayoutParams();
            if (c >= p.x && c < p.x + p.w && r >= p.y && r < p.y + p.h)
                return f;
        }
        return null;
    }

    void mostrarAlvo(int col, int row, int lx, int ly, boolean ok)
    {
        // Uses the same padding and cell sizes as onLayout, so the target lines up with where the
        // item would be placed.
        alvo = new RectF(
                getPaddingLeft() + col * cw,
                getPaddingTop() + row * ch,
                getPaddingLeft() + (col + lx) * cw,
                getPaddingTop() + (row + ly) * ch);
        alvo.inset(Ui.dp(4), Ui.dp(4));
        alvoOk = ok;
        invalidate();
    }

    void limparAlvo()
    {
        // Invalidates only when a target was showing, so repeated calls cause no extra redraws.
        if (alvo != null) {
            alvo = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas cv)
    {
        if (editando) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.comAlfa(Theme.textoHome, 50));
            // Uses <= so a dot lands on every line crossing, outer edges included: a 4 × 5 grid
            // draws 5 × 6 dots.
            for (int c = 0; c <= cols; c++)
                for (int r = 0; r <= rows; r++)
                    cv.drawCircle(
                            getPaddingLeft() + c * cw,
                            getPaddingTop() + r * ch,
                            Ui.dp(1.4f), paint);
        }
        if (alvo != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(alvoOk
                    ? Theme.comAlfa(Theme.destaque, 46) : 0x22C0504D);
            cv.drawRoundRect(alvo, Ui.dp(18), Ui.dp(18), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(1.5f));
            // The shared Paint gets a dash effect only for the outline, and it is cleared right
            // after so later fills are solid.
            paint.setPathEffect(new DashPathEffect(
                    new float[]{Ui.dp(6), Ui.dp(5)}, 0));
            paint.setColor(alvoOk ? Theme.destaque : 0xAAC0504D);
            cv.drawRoundRect(alvo, Ui.dp(18), Ui.dp(18), paint);
            paint.setPathEffect(null);
        }
    }

    /**
     * Holds the cell span. The MATCH_PARENT sizes passed to the superclass are ignored, because
     * onMeasure sizes each child from w and h.
     */
    static final class LP extends LayoutParams
    {
        int x, y, w, h;

        LP(int x, int y, int w, int h)
        {
            super(MATCH_PARENT, MATCH_PARENT);
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
