/*
 * Draws a full-screen overlay that lets one grid cell be resized by dragging a handle on each side
 * of its frame, with the size snapping to whole cells. On touch down the code picks a handle, the
 * Options or Done button, or the cell body. Moves update a free-floating frame (vis) and, when the
 * model accepts the new box, the snapped grid box x/y/w/h, which moldar writes into the item and
 * the cell's layout params. On release the floating frame springs to the snapped frame from
 * quadro. terminar applies the box, removes the overlay, saves if the box changed, and rebuilds
 * pages or updates widget size as needed.
 */
package com.bravenex.emerald;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.appwidget.AppWidgetHostView;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Alça de redimensionamento: a célula mostra uma moldura com bolinhas no
 * meio de cada lado; arrastar uma bolinha estica/encolhe, e tudo encaixa na
 * grade e respeita o que já existe. Enquanto ela está aberta, tocar fora
 * fecha, abre outra, ou arrastar a célula fecha-e-arrasta.
 */
final class Redimensionar extends View {

    final Launcher launcher;
    final View alvo;
    final HomeModel.Item item;
    final CellLayout cellLayout;
    final boolean pasta;
    /**
     * Grid box at opening time; terminar compares the final box against these to decide whether to
     * save and notify a widget.
     */
    final int x0, y0, w0, h0;
    // estilo original da pasta, para saber ao fechar se ele mudou
    final String estilo0;
    /**
     * Current snapped grid box in cells; it only changes after launcher.model.cabe accepts a
     * candidate box.
     */
    int x, y, w, h;
    /**
     * Spring animation started by encaixar; a new touch down cancels it so it does not keep
     * rewriting vis during the next gesture.
     */
    ValueAnimator deslize;

    Redimensionar(Launcher launcher, View alvo, HomeModel.Item item, CellLayout cellLayout) {
        super(launcher);
        this.launcher = launcher;
        this.alvo = alvo;
        this.item = item;
        this.cellLayout = cellLayout;
        // Folders get extra sizing rules in onTouchEvent and a small/large style switch in moldar.
        this.pasta = "pasta".equals(item.tipo);
        this.x0 = item.x;
        this.y0 = item.y;
        this.w0 = item.w;
        this.h0 = item.h;
        this.estilo0 = item.estilo;
        this.x = x0;
        this.y = y0;
        this.w = w0;
        this.h = h0;
        // textPaint is a field initializer, so it already exists here even though it is declared
        // further down.
        textPaint.setTypeface(Theme.fonteForte);
        textPaint.setTextSize(Ui.dp(14));
        textPaint.setTextAlign(Paint.Align.CENTER);
        setContentDescription(T.t("Arraste as bolinhas para mudar o tamanho"));
    }

    /** Abre a alça sobre uma célula, com a moldura entrando animada. */
    static void comecar(final Launcher launcher, final View view, final HomeModel.Item item) {
        // Only cells placed directly in a CellLayout can be resized, since all the grid math reads
        // that layout's cell size, columns and rows.
        if (!(view.getParent() instanceof CellLayout)) {
            return;
        }
        // Removes any overlay already present without calling terminar on it, so only the new one
        // receives touches.
        sumir(launcher);
        final Redimensionar redim = new Redimensionar(launcher, view, item, (CellLayout) view.getParent());
        // Covers the whole root so taps outside the cell also reach this view and can close or
        // move the overlay.
        launcher.raiz.addView(redim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        Ui.leve(redim);
        // entrada runs from 0 to 1 and scales the backdrop alpha, handle radius and button size in
        // onDraw.
        ValueAnimator abrir = ValueAnimator.ofFloat(0, 1);
        abrir.setDuration(Anim.MEDIO);
        abrir.setInterpolator(Anim.ENTRA);
        abrir.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator v) {
                redim.entrada = (Float) v.getAnimatedValue();
                redim.invalidate();
            }
        });
        abrir.start();
    }

    static boolean aberta(Launcher launcher) {
        // Scans from the top child down and reports whether any overlay is attached.
        for (int i = launcher.raiz.getChildCount() - 1; i >= 0; i--) {
            if (launcher.raiz.getChildAt(i) instanceof Redimensionar) {
                return true;
            }
        }
        return false;
    }

    static HomeModel.Item itemAberto(Launcher launcher) {
        // Returns the item of the topmost overlay, or null when none is open.
        for (int i = launcher.raiz.getChildCount() - 1; i >= 0; i--) {
            if (launcher.raiz.getChildAt(i) instanceof Redimensionar) {
                return ((Redimensionar) launcher.raiz.getChildAt(i)).item;
            }
        }
        return null;
    }

    /** Fecha a alça aberta, se houver, e diz se havia uma. */
    static boolean fecharAberta(Launcher launcher) {
        // Closes only the first overlay found from the top, through terminar(), which also stops
        // the tremor.
        for (int i = launcher.raiz.getChildCount() - 1; i >= 0; i--) {
            View child = launcher.raiz.getChildAt(i);
            if (child instanceof Redimensionar) {
                ((Redimensionar) child).terminar();
                return true;
            }
        }
        return false;
    }

    static void sumir(Launcher launcher) {
        // Detaches every overlay without applying or saving, unlike fecharAberta.
        for (int i = launcher.raiz.getChildCount() - 1; i >= 0; i--) {
            View child = launcher.raiz.getChildAt(i);
            if (child instanceof Redimensionar) {
                launcher.raiz.removeView(child);
            }
        }
    }

    /**
     * Reusable buffer for the CellLayout's screen position, refilled on every quadro call.
     */
    final int[] origem = new int[2];

    /** Moldura da posição/tamanho ATUAL, em coordenadas desta view. */
    RectF quadro() {
        // Maps cells to pixels of this view: the grid origin is the CellLayout's screen position
        // minus this view's, plus scaled padding. Example: cw 100 and esc 0.9 give 90 per cell, so
        // x 1 and w 2 span ox+90 to ox+270.
        cellLayout.getLocationOnScreen(origem);
        int[] mine = new int[2];
        getLocationOnScreen(mine);
        float esc = esc();
        float ox = origem[0] - mine[0] + cellLayout.getPaddingLeft() * esc;
        float oy = origem[1] - mine[1] + cellLayout.getPaddingTop() * esc;
        float cw = cellLayout.cw * esc;
        float ch = cellLayout.ch * esc;
        return new RectF(ox + x * cw, oy + y * ch, ox + (x + w) * cw, oy + (y + h) * ch);
    }

    /**
     * Multiplies the X scale of the CellLayout and each View ancestor so cell sizes match the
     * scaled grid on screen; a product of zero or less falls back to 1.
     */
    float esc() {
        float esc = 1f;
        ViewParent p = cellLayout;
        while (p instanceof View) {
            esc *= ((View) p).getScaleX();
            p = ((View) p).getParent();
        }
        return esc <= 0 ? 1f : esc;
    }

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Opening progress, 0 to 1, written by the animator in comecar.
     */
    float entrada;

    /**
     * Free-floating frame while a handle is dragged or springing back; null means onDraw and touch
     * use the snapped frame from quadro.
     */
    RectF vis;

    /**
     * Hit box of the Options button, recomputed in each onDraw, so touches test the last drawn
     * position.
     */
    final RectF opcoes = new RectF();

    /**
     * Hit box of the Done button, kept the same way as opcoes.
     */
    final RectF pronto = new RectF();

    /** Onde o dedo pegou: 0 = esquerda, 1 = topo, 2 = direita, 3 = base,
     *  4 = Opções, 5 = Pronto, 6 = arrastar o app/pasta. */
    int alca = -1;

    /**
     * Touch-down point, used to tell a tap on the cell body from a drag past 10dp.
     */
    float dx0, dy0;

    @Override
    protected void onDraw(Canvas canvas) {
        // Backdrop alpha grows from 0 to 70 as entrada goes from 0 to 1.
        canvas.drawColor(Theme.comAlfa(Theme.escuro ? 0xFF000000 : 0xFF0B1A12, Math.round(70 * entrada)));
        // Copied so the inset below never changes vis itself.
        RectF r = new RectF(vis != null ? vis : quadro());
        r.inset(Ui.dp(3), Ui.dp(3));
        // moldura do gesto
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(2.5f));
        paint.setColor(Theme.destaque);
        canvas.drawRoundRect(r, Ui.dp(22), Ui.dp(22), paint);
        paint.setStyle(Paint.Style.FILL);
        // bolinhas no meio de cada lado
        float raio = Ui.dp(8) * entrada;
        // Points come in the order left, top, right, bottom, matching alca codes 0 to 3.
        for (float[] ponto : alcas(r)) {
            paint.setColor(0xFFFFFFFF);
            paint.setShadowLayer(Ui.dp(3), 0, Ui.dp(1), 0x40000000);
            canvas.drawCircle(ponto[0], ponto[1], raio + Ui.dp(2.5f), paint);
            paint.clearShadowLayer();
            paint.setColor(Theme.destaque);
            canvas.drawCircle(ponto[0], ponto[1], raio, paint);
        }
        // tamanho no topo — só se a célula for alta o bastante pro chip
        String rotulo = w + " × " + h;
        // Chip width is the label width plus 10dp padding on each side.
        float lw = textPaint.measureText(rotulo) + Ui.dp(20);
        RectF chip = new RectF(r.centerX() - lw / 2f, r.top + Ui.dp(14),
                r.centerX() + lw / 2f, r.top + Ui.dp(40));
        // The size chip is drawn only when the frame is taller than 90dp, so it does not cover a
        // short cell.
        if (r.height() > Ui.dp(90)) {
            paint.setColor(Theme.destaque);
            canvas.drawRoundRect(chip, Ui.dp(13), Ui.dp(13), paint);
            textPaint.setColor(Theme.sobreDestaque);
            canvas.drawText(rotulo, chip.centerX(),
                    chip.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
        // botões acima da moldura (ou abaixo, sem espaço): "Opções" e "Pronto"
        float altB = Ui.dp(40);
        float gap = Ui.dp(10);
        String rotO = T.t("Opções");
        String rotP = T.t("Pronto");
        float lO = textPaint.measureText(rotO) + Ui.dp(36);
        float lP = textPaint.measureText(rotP) + Ui.dp(36);
        // Buttons sit 22dp above the frame; if their top would fall under 40dp from the view top,
        // they move 22dp below the frame instead.
        float topo1 = r.top - Ui.dp(22) - altB;
        if (topo1 < Ui.dp(40)) {
            topo1 = r.bottom + Ui.dp(22);
        }
        // Centres the button pair on the frame, then clamps it inside 12dp side margins, the left
        // margin winning when space is short. Example at density 1: width 1080, pair 300, centre
        // 1000 gives min(768, 850) = 768.
        float inicio = Math.max(Ui.dp(12), Math.min(getWidth() - Ui.dp(12) - (lO + gap + lP), r.centerX() - (lO + gap + lP) / 2f));
        opcoes.set(inicio, topo1, inicio + lO, topo1 + altB);
        pronto.set(inicio + lO + gap, topo1, inicio + lO + gap + lP, topo1 + altB);
        // botões crescem com a entrada
        float apr = 0.9f + 0.1f * entrada;
        canvas.save();
        canvas.scale(apr, apr, r.centerX(), topo1 + altB / 2f);
        paint.setColor(Theme.superficie);
        paint.setShadowLayer(Ui.dp(8), 0, Ui.dp(2), 0x33000000);
        canvas.drawRoundRect(opcoes, altB / 2, altB / 2, paint);
        paint.setColor(Theme.destaque);
        canvas.drawRoundRect(pronto, altB / 2, altB / 2, paint);
        paint.clearShadowLayer();
        textPaint.setColor(Theme.texto);
        canvas.drawText(rotO, opcoes.centerX(),
                opcoes.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        textPaint.setColor(Theme.sobreDestaque);
        canvas.drawText(rotP, pronto.centerX(),
                pronto.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        canvas.restore();
    }

    float[][] alcas(RectF r) {
        // Handle centres are the midpoints of the four sides of the given frame.
        return new float[][]{
            {r.left, r.centerY()}, {r.centerX(), r.top},
            {r.right, r.centerY()}, {r.centerX(), r.bottom}};
    }

    /** Dedo dona da alça (um 2.º dedo na tela não sequestra o gesto). */
    private int dedo = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Snapped frame for this event, used for body hits and as the base for cell rounding.
        RectF r = quadro();
        int acao = event.getActionMasked();
        if (acao == MotionEvent.ACTION_DOWN) {
            // A new gesture always belongs to the first finger; later fingers are ignored by the
            // index lookup below.
            dedo = event.getPointerId(0);
        }
        // When the owning finger is not in this event, any handle drag is snapped and the gesture
        // is reset while still consuming the event.
        int di = event.findPointerIndex(dedo);
        if (di < 0) {
            if (alca >= 0 && alca <= 3) {
                encaixar();
            }
            alca = -1;
            return true;
        }
        float fx = event.getX(di);
        float fy = event.getY(di);
        switch (acao) {
            case MotionEvent.ACTION_DOWN:
                alca = -1;
                if (deslize != null) {
                    deslize.cancel();
                }
                // a bolinha mais próxima dentro do raio de toque
                float menor = Ui.dp(36);
                float[][] pontos = alcas(vis != null ? vis : r);
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(fx - pontos[i][0], fy - pontos[i][1]);
                    if (d < menor) {
                        menor = d;
                        alca = i;
                    }
                }
                // Priority on down is handle, then Options, then Done, then the cell body;
                // anything else leaves alca at -1.
                if (alca < 0 && opcoes.contains(fx, fy)) {
                    alca = 4;
                }
                if (alca < 0 && pronto.contains(fx, fy)) {
                    alca = 5;
                }
                if (alca < 0 && r.contains(fx, fy)) {
                    alca = 6;
                }
                dx0 = fx;
                dy0 = fy;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the body more than 10dp closes without stopping the tremor and hands the
                // cell to the launcher's drag.
                if (alca == 6 && Math.hypot(fx - dx0, fy - dy0) > Ui.dp(10)) {
                    alca = -1;
                    terminar(false);
                    launcher.arrastarDaMoldura(alvo, this.item);
                    break;
                }
                if (alca < 0 || alca > 3) {
                    break;
                }
                // The floating frame follows the finger freely before the grid box is rounded to
                // cells.
                seguirDedo(fx, fy);
                // onde o DEDO caiu em células (mantendo a âncora)
                float cw = cellLayout.cw * esc();
                float ch = cellLayout.ch * esc();
                // Grid origin recovered from the snapped frame and the current cell position, so
                // rounding is relative to the grid's first line.
                float ox = r.left - x * cw;
                float oy = r.top - y * ch;
                // Rounds to the nearest grid line, so an edge snaps once the finger passes half a
                // cell. Example: cw 90 and finger 260px from the origin gives 2.89, rounded to 3.
                int cx = Math.round((fx - ox) / cw);
                int cy = Math.round((fy - oy) / ch);
                int nx = x, ny = y, nw = w, nh = h;
                if (alca == 0) {                     // bolinha da esquerda
                    // Moves the left edge while keeping the right edge fixed and at least one
                    // column. Example: x 2, w 3, cx 6 gives nx min(4, 6) = 4 and nw 1.
                    nx = Math.max(0, Math.min(x + w - 1, cx));
                    nw = x + w - nx;
                }
                if (alca == 2) {                     // bolinha da direita
                    // Width runs from x to the finger's grid line, from 1 up to the columns left.
                    // Example: x 1, cols 5, cx 7 gives min(4, 6) = 4.
                    nw = Math.max(1, Math.min(cellLayout.cols - x, cx - x));
                }
                if (alca == 1) {                     // bolinha de cima
                    // Same as the left handle, vertically: the bottom edge stays and at least one
                    // row remains.
                    ny = Math.max(0, Math.min(y + h - 1, cy));
                    nh = y + h - ny;
                }
                if (alca == 3) {                     // bolinha de baixo
                    // Same as the right handle, vertically, limited by the rows left below y.
                    nh = Math.max(1, Math.min(cellLayout.rows - y, cy - y));
                }
                // pasta grande tem ao menos 2 colunas e cabe na grade
                if (pasta && nw * nh > 1) {
                    // A multi-cell folder one column wide is widened to two; with the left handle,
                    // x moves so the right edge stays put.
                    if (nw == 1) {
                        nw = 2;
                        if (alca == 0) {
                            nx = Math.max(0, x + w - 2);
                        }
                    }
                    if (nh == 1 && nw < 2) {
                        nh = 2;
                    }
                    // Widening can pass the last column, so the box is shifted left to fit.
                    if (nx + nw > cellLayout.cols) {
                        nx = cellLayout.cols - nw;
                    }
                }
                // The box changes only when it differs from the current one and the model says it
                // fits; otherwise the cell keeps its last accepted size.
                if ((nx != x || ny != y || nw != w || nh != h)
                        && launcher.model.cabe(cellLayout.onde, cellLayout.pagina,
                                nx, ny, nw, nh, cellLayout.cols, cellLayout.rows, item)) {
                    x = nx;
                    y = ny;
                    w = nw;
                    h = nh;
                    // The item and layout params change right away, so the cell reflows during the
                    // drag, not only on release.
                    moldar();
                    // um tique a cada célula encaixada
                    Ui.leve(this);
                    // quadro has changed with the new box, so the floating frame is recomputed
                    // against it.
                    seguirDedo(fx, fy);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the owning finger lifting ends the drag; dedo -1 makes later events take
                // the reset path above.
                if (event.getPointerId(event.getActionIndex()) == dedo) {
                    if (alca >= 0 && alca <= 3) {
                        encaixar();
                    }
                    alca = -1;
                    dedo = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (alca >= 0 && alca <= 3) {
                    encaixar();
                }
                // Buttons fire only when the finger goes up inside the same button where it went
                // down.
                if (alca == 4 && opcoes.contains(fx, fy)) {
                    terminar(false);
                    launcher.menuItem(alvo, this.item);
                } else if (alca == 5 && pronto.contains(fx, fy)) {
                    terminar();
                } else if (alca < 0 && !r.contains(fx, fy)) {
                    // toque fora = fecha; outra célula redimensionável
                    // reabre a alça nela
                    View outra = viewEm(event.getRawX(), event.getRawY());
                    // Looks up the grid cell under the tap in screen coordinates, then its item.
                    HomeModel.Item novo = outra == null ? null : launcher.itemDaView(outra);
                    // Tapping empty space, an app or a shortcut closes; tapping any other item
                    // type moves the overlay to that cell without stopping the tremor.
                    if (novo == null || "app".equals(novo.tipo) || "atalho".equals(novo.tipo)) {
                        terminar();
                    } else {
                        terminar(false);
                        comecar(launcher, outra, novo);
                    }
                }
                alca = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still snaps the floating frame so it does not stay off the
                // grid.
                if (alca >= 0 && alca <= 3) {
                    encaixar();
                }
                alca = -1;
                dedo = -1;
                break;
        }
        return true;
    }

    /** Moldura visual acompanhando o dedo na bolinha segurada. */
    void seguirDedo(float fx, float fy) {
        RectF r = quadro();
        RectF nova = new RectF(r);
        // Keeps each dragged edge at least 80% of the smaller cell side from the opposite edge, so
        // the frame cannot invert.
        float minCel = Math.min(cellLayout.cw, cellLayout.ch) * 0.8f * esc();
        if (alca == 0) {
            nova.left = Math.min(r.right - minCel, fx);
        }
        if (alca == 2) {
            nova.right = Math.max(r.left + minCel, fx);
        }
        if (alca == 1) {
            nova.top = Math.min(r.bottom - minCel, fy);
        }
        if (alca == 3) {
            nova.bottom = Math.max(r.top + minCel, fy);
        }
        vis = nova;
        invalidate();
    }

    /** Encaixe elástico na célula final. */
    void encaixar() {
        // Without a floating frame there is nothing to spring back.
        if (vis == null) {
            return;
        }
        // The target is the snapped frame at the moment of release; later box changes are not
        // followed by this animation.
        final RectF destino = quadro();
        final RectF inicio = new RectF(vis);
        deslize = ValueAnimator.ofFloat(0, 1);
        deslize.setDuration(Anim.MEDIO);
        // Overshoot makes the frame pass the target slightly before settling, for the elastic
        // feel.
        deslize.setInterpolator(new OvershootInterpolator(1.4f));
        deslize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator v) {
                float k = (Float) v.getAnimatedValue();
                vis = new RectF(inicio.left + (destino.left - inicio.left) * k,
                        inicio.top + (destino.top - inicio.top) * k,
                        inicio.right + (destino.right - inicio.right) * k,
                        inicio.bottom + (destino.bottom - inicio.bottom) * k);
                invalidate();
            }
        });
        deslize.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing vis returns drawing and handle hit tests to quadro.
                vis = null;
                invalidate();
            }
        });
        deslize.start();
    }

    /** Aplica x/y/w/h e estica a célula (visual + param) para o novo tamanho
     *  com animação curta. */
    void moldar() {
        // Writes straight into the model item; saving to storage happens only in terminar.
        item.x = x;
        item.y = y;
        item.w = w;
        item.h = h;
        if (pasta) {
            // pasta de mais de uma célula é grande
            item.estilo = (w * h > 1) ? "grande" : "pequena";
            if (alvo instanceof ItemView) {
                ((ItemView) alvo).grande = (w * h > 1);
            }
        }
        if (alvo.getLayoutParams() instanceof CellLayout.LP) {
            CellLayout.LP cp = (CellLayout.LP) alvo.getLayoutParams();
            // When the params already match, nothing is animated, laid out or invalidated.
            if (cp.x == x && cp.y == y && cp.w == w && cp.h == h) {
                return;
            }
            cp.x = x;
            cp.y = y;
            cp.w = w;
            cp.h = h;
            // transformar must run before requestLayout so it captures the old on-screen box.
            transformar(alvo);
            alvo.requestLayout();
        }
        alvo.invalidate();
    }

    /** Morfa uma view para o novo layout: começa escalada na caixa antiga
     *  e anima até a nova. */
    static void transformar(View view) {
        // Old visual box, including any translation and scale still running from an earlier morph.
        final float left0 = view.getLeft() + view.getTranslationX();
        final float top0 = view.getTop() + view.getTranslationY();
        final float w0 = view.getWidth() * view.getScaleX();
        final float h0 = view.getHeight() * view.getScaleY();
        // A view not yet measured has no box to start from, so it just jumps to the new layout.
        if (w0 <= 0 || h0 <= 0) {
            return;
        }
        // Stops a running morph so its end values do not fight the new start values.
        view.animate().cancel();
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                    int ol, int ot, int or, int ob) {
                // One-shot listener: it acts only on the layout pass that follows this change.
                v.removeOnLayoutChangeListener(this);
                int nw = r - l;
                int nh = b - t;
                if (nw <= 0 || nh <= 0) {
                    return;
                }
                // Top-left pivot lets scale and translation together place the view exactly on the
                // old box.
                v.setPivotX(0);
                v.setPivotY(0);
                // Example: an old width of 100 and a new width of 200 start the view at scale 0.5,
                // which then grows to 1.
                v.setScaleX(w0 / nw);
                v.setScaleY(h0 / nh);
                v.setTranslationX(left0 - l);
                v.setTranslationY(top0 - t);
                v.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0)
                        .setDuration(Anim.MEDIO).setInterpolator(new OvershootInterpolator(1.1f))
                        .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Restores a centre pivot once the morph ends.
                        v.setPivotX(v.getWidth() / 2f);
                        v.setPivotY(v.getHeight() / 2f);
                    }
                })
                        .start();
            }
        });
    }

    /** View da grade sob um ponto de TELA. */
    View viewEm(float rawX, float rawY) {
        int[] p = new int[2];
        // Checks the top child first so overlapping cells resolve to the one drawn on top.
        for (int i = cellLayout.getChildCount() - 1; i >= 0; i--) {
            View c = cellLayout.getChildAt(i);
            c.getLocationOnScreen(p);
            if (rawX >= p[0] && rawX < p[0] + c.getWidth()
                    && rawY >= p[1] && rawY < p[1] + c.getHeight()) {
                return c;
            }
        }
        return null;
    }

    void terminar() {
        // Default close, which also stops the home screen tremor.
        terminar(true);
    }

    /** @param pararTremor se o tremor da casa deve parar ao fechar. */
    void terminar(boolean pararTremor) {
        // Applies the final box again so the item and params match x/y/w/h before saving.
        moldar();
        if (getParent() != null) {
            ((FrameLayout) getParent()).removeView(this);
        }
        // Compared with the box at opening, so a resize that ends on the original size saves
        // nothing.
        boolean mudou = x != x0 || y != y0 || w != w0 || h != h0;
        if (mudou) {
            launcher.model.salvar();
        }
        // String.valueOf lets a null style be compared without failing.
        boolean trocouEstilo = pasta && !String.valueOf(estilo0).equals(String.valueOf(item.estilo));
        if (pararTremor) {
            launcher.pararTremor();
        }
        // estilo mudou → remonta as páginas
        if (trocouEstilo) {
            // A style change needs the pages rebuilt, not just this cell laid out again.
            launcher.montarPaginas();
        }
        // widget: informa o novo tamanho
        if (mudou && alvo instanceof AppWidgetHostView) {
            // Deferred with post, so the widget size update runs later on the view's thread rather
            // than inside this call.
            alvo.post(new Runnable() {
                @Override
                public void run() {
                    launcher.atualizarTamanhoWidget(
                            (AppWidgetHostView) alvo, item);
                }
            });
        }
    }
}
