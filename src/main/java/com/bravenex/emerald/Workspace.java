package com.bravenex.emerald;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

// =========================================================================
// WORKSPACE - Painel que guarda as páginas e permite deslizar entre elas
// com o dedo, aplicando o efeito de transição escolhido.
// =========================================================================
class Workspace extends ViewGroup {

    interface Ouvinte {
        /**
         * posicao in rolando is in pages: 1.5 means halfway between pages 1 and 2.
         */
        void paginaMudou(int posicao);
        void rolando(float posicao);
    }

    Ouvinte ouvinte;
    FeedGoogle feed;
    int atual;
    boolean travado;

    final OverScroller scroller;
    final int slop;
    final int minFling;

    private VelocityTracker vt;
    private float downX, downY, ultimoX;
    private int dedo = -1;
    private boolean arrastando;
    private String efeito;
    private float puxado;     // quanto já foi puxado em direção ao feed

    Workspace(Context c) {
        super(c);
        scroller = new OverScroller(c, new DecelerateInterpolator(1.6f));
        ViewConfiguration vc = ViewConfiguration.get(c);
        slop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity() * 2;
        // Scaled, rotated and translated pages must be able to draw outside their own bounds.
        setClipChildren(false);
        setChildrenDrawingOrderEnabled(true);   // pode girar a ordem (efeito carta)
    }

    int paginas() { return getChildCount(); }

    @Override
    protected void onMeasure(int w, int h) {
        int largura = MeasureSpec.getSize(w);
        int altura = MeasureSpec.getSize(h);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(largura, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(altura, MeasureSpec.EXACTLY));
        setMeasuredDimension(largura, altura);
    }

    @Override
    protected void onLayout(boolean mudou, int l, int t, int r, int b) {
        int largura = r - l;
        // o espaço entre o fim do painel e o fim da raiz vai para a página de notícias
        int[] xy = new int[2];
        getLocationInWindow(xy);
        int raiz = getRootView().getHeight();
        // Example: root 2000 tall, panel top at 100, panel height 1700 gives folga 200. Only a
        // NewsPage gets that extra height.
        int folga = Math.max(0, raiz - xy[1] - (b - t));
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int altura = (b - t) + (v instanceof NewsPage ? folga : 0);
            if (altura != v.getMeasuredHeight())
                v.measure(MeasureSpec.makeMeasureSpec(largura, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(altura, MeasureSpec.EXACTLY));
            v.layout(i * largura, 0, i * largura + largura, altura);
        }
        if (mudou) scrollTo(atual * largura, 0);
    }

    // ---- trocar de página ------------------------------------------------

    void irPara(int posicao, boolean animar) {
        posicao = Math.max(0, Math.min(getChildCount() - 1, posicao));
        int largura = getWidth();
        // Before the first layout there is no width to scroll by. Only atual is stored, and
        // onLayout scrolls to it.
        if (largura == 0) { atual = posicao; return; }
        if (animar) {
            scroller.forceFinished(true);
            int distancia = largura * posicao - getScrollX();
            // Time grows with distance but is capped. 300 px takes 220 ms, 1080 px would take 376
            // and is limited to 360.
            int tempo = Math.min(360, 160 + Math.abs(distancia) / 5);
            scroller.startScroll(getScrollX(), 0, distancia, 0, tempo);
            postInvalidateOnAnimation();
        } else {
            scroller.forceFinished(true);
            scrollTo(largura * posicao, 0);
        }
        // The listener fires when the move starts, not when the animation ends, and only if the
        // page really changes.
        if (posicao != atual) {
            atual = posicao;
            if (ouvinte != null) ouvinte.paginaMudou(posicao);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        aplicarTransicao();
        if (ouvinte != null && getWidth() > 0) ouvinte.rolando((float) l / getWidth());
    }

    // ---- A TRANSIÇÃO (o efeito dos deslizadores) -------------------------

    void aplicarTransicao() {
        int largura = getWidth();
        if (largura == 0) return;
        String efeito = efeito();
        float pos = (float) getScrollX() / largura;       // 0 = primeira página

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            float d = i - pos;                            // distância da página que está entrando
            float ad = Math.abs(d);
            // zera tudo, cada efeito liga o que precisa
            v.setTranslationX(0);
            v.setRotationY(0);
            v.setScaleX(1);
            v.setScaleY(1);
            v.setAlpha(1);
            // The cube moves the pivot to a side edge; the other effects scale around the centre.
            v.setPivotX(v.getWidth() / 2f);
            v.setPivotY(v.getHeight() / 2f);
            // Camera distance scales with the width so the rotation's perspective looks the same
            // on any screen.
            v.setCameraDistance(largura * 8f);

            // Pages are reset before this skip, so a page that leaves the screen loses the
            // transforms from earlier frames.
            if (ad >= 1f) continue;   // fora da tela: nada a fazer
            switch (efeito) {
                case "zoom": {
                    // deslizador Zoom: a página da frente "sai" ficando menor/apagando
                    float s = 1f - 0.18f * ad;
                    v.setScaleX(s);
                    v.setScaleY(s);
                    v.setAlpha(1f - 0.6f * ad);
                    break;
                }
                case "cubo":
                    // deslizador Cubo: as faces giram como um cubo
                    v.setPivotX(d < 0 ? largura : 0);
                    v.setPivotY(v.getHeight() / 2f);
                    v.setRotationY(70f * d);
                    break;
                case "sumir":
                    // deslizador Desaparecendo: a página fica parada e apaga
                    v.setTranslationX(-d * largura);
                    v.setAlpha(1f - ad);
                    break;
                case "carta":
                    // deslizador Cartão: a página seguinte fica parada atrás, menor e apagada
                    if (d > 0) {
                        v.setTranslationX(-d * largura);
                        float s = 1f - 0.12f * d;
                        v.setScaleX(s);
                        v.setScaleY(s);
                        v.setAlpha(1f - 0.5f * d);
                    }
                    break;
                default:
                    // Simples: nada acontece, desliza normal
                    break;
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int total, int i) {
        // efeito carta: desenha na ordem inversa, a primeira página fica por cima
        if ("carta".equals(efeito())) return total - 1 - i;
        return i;
    }

    private String efeito() {
        // lê uma vez e guarda; cada toque zera o valor guardado
        if (efeito == null) efeito = Prefs.s("transicao");
        return efeito;
    }

    // ---- o toque: deslizar ------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (travado) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dedo = e.getPointerId(0);
                downX = ultimoX = e.getX();
                downY = e.getY();
                efeito = null;   // relê a config de transição a cada toque
                // Touching while the scroller still runs stops it on the spot and counts as a drag
                // at once, skipping the slop test.
                arrastando = !scroller.isFinished();      // tocou parando = já é arrasto
                if (arrastando) scroller.forceFinished(true);
                iniciarVelocidade(e);
                break;
            case MotionEvent.ACTION_MOVE: {
                int i = e.findPointerIndex(dedo);
                if (i < 0) break;
                float dx = Math.abs(e.getX(i) - downX);
                float dy = Math.abs(e.getY(i) - downY);
                // só vira arrasto se for claramente HORIZONTAL
                if (dx > slop && dx > dy * 1.2f) {
                    arrastando = true;
                    ultimoX = e.getX(i);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (vt != null) vt.addMovement(e);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                trocarDedo(e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // If a drag has started, onTouchEvent now owns the velocity tracker and releases
                // it there.
                if (!arrastando) soltarVelocidade();
                break;
        }
        // Returning true sends the following events to onTouchEvent and a cancel to the child that
        // had the touch.
        return arrastando;   // true = os filhos NÃO recebem o arrasto
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (vt == null) iniciarVelocidade(e);
        vt.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dedo = e.getPointerId(0);
                downX = ultimoX = e.getX();
                downY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int i = e.findPointerIndex(dedo);
                // If the tracked pointer is gone, pointer 0 takes over and ultimoX is reset so the
                // page does not jump.
                if (i < 0) { dedo = e.getPointerId(0); ultimoX = e.getX(0); i = 0; }
                float dx = Math.abs(e.getX(i) - downX);
                float dy = Math.abs(e.getY(i) - downY);
                if (!arrastando && dx > slop && dx > dy * 1.2f) {
                    arrastando = true;
                    ultimoX = e.getX(i);
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (arrastando) {
                    // A positive delta means the finger moved left, so the scroll moves right.
                    float delta = ultimoX - e.getX(i);
                    ultimoX = e.getX(i);
                    // PUXAR PARA O FEED: na primeira página, arrastar para a direita
                    // puxa o feed em vez de rolar
                    if (feed != null && feed.pronto && getScrollX() <= 0
                            && (delta < 0 || puxado > 0)) {
                        if (puxado == 0) feed.comecarPuxar();
                        puxado = Math.max(0, puxado - delta);
                        feed.puxar(puxado / getWidth());
                        if (puxado > 0) { scrollTo(0, 0); break; }
                    }
                    int fim = (getChildCount() - 1) * getWidth();
                    float novo = getScrollX() + delta;
                    // Beyond either end only 35% of the finger movement applies. Dragging 100 px
                    // right at scroll 0 moves the page just 35 px.
                    if (novo < 0 || novo > fim) novo = getScrollX() + delta * 0.35f; // luta nas pontas
                    scrollTo(Math.round(novo), 0);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                trocarDedo(e);
                break;
            case MotionEvent.ACTION_UP: {
                vt.computeCurrentVelocity(1000);
                float vx = dedo >= 0 ? vt.getXVelocity(dedo) : vt.getXVelocity();
                // PUXADO PARA O FEED: solta e abre se o gesto foi rápido
                if (puxado > 0) {
                    // A positive velocity is a rightward movement, which opens the feed.
                    boolean abrir = vx > minFling;   // gesto rápido de arrastar abre
                    puxado = 0;
                    feed.soltar();
                    if (abrir) feed.abrir(true);
                    arrastando = false;
                    soltarVelocidade();
                    break;
                }
                int largura = getWidth();
                float pos = (float) getScrollX() / largura;
                int destino = Math.round(pos);
                // largou mais de um quarto pra um lado = vai pra página vizinha
                float dif = pos - atual;
                if (dif > 0.25f) destino = atual + 1;
                else if (dif < -0.25f) destino = atual - 1;
                // arrastou rápido = gesto vence a distância
                if (vx < -minFling) destino = (int) Math.floor(pos) + 1;
                else if (vx > minFling) destino = (int) Math.ceil(pos) - 1;
                // ROLAGEM INFINITA: passar de uma ponta leva à outra
                if (Prefs.b("rolagem_infinita") && getChildCount() > 1) {
                    if (destino >= getChildCount()) {
                        arrastando = false;
                        soltarVelocidade();
                        irPara(0, true);
                        break;
                    }
                    if (destino < 0) {
                        arrastando = false;
                        soltarVelocidade();
                        irPara(getChildCount() - 1, true);
                        break;
                    }
                }
                arrastando = false;
                soltarVelocidade();
                irPara(destino, true);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (puxado > 0) { puxado = 0; feed.soltar(); }
                arrastando = false;
                soltarVelocidade();
                // Math.max(1, ...) avoids dividing by zero before layout. The page snaps to the
                // nearest position.
                irPara(Math.round((float) getScrollX() / Math.max(1, getWidth())), true);
                break;
        }
        return true;
    }

    private void iniciarVelocidade(MotionEvent e) {
        if (vt == null) vt = VelocityTracker.obtain(); else vt.clear();
        vt.addMovement(e);
    }

    private void soltarVelocidade() {
        if (vt != null) { vt.recycle(); vt = null; }
    }

    private void trocarDedo(MotionEvent e) {
        int idx = e.getActionIndex();
        if (e.getPointerId(idx) != dedo) return;
        int novo = idx == 0 ? 1 : 0;                 // assume o próximo dedo sem pular a tela
        dedo = e.getPointerId(novo);
        ultimoX = e.getX(novo);
        // The new finger inherits the distance already travelled: with downX 100 and the lifted
        // finger at 300, a new finger at 500 gets downX 300, so the 200 pixels still count toward
        // the slop test.
        downX = e.getX(novo) - (e.getX(idx) - downX);
        downY = e.getY(novo);
        if (vt != null) vt.clear();
    }
}
