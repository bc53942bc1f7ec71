/*
 * Builds the home-screen cards as self-drawing views. A factory maps a type key, with or without a
 * "c:" prefix, to one of eight Cartao subclasses, and helpers render a card offscreen into a
 * bitmap for the size picker. The Cartao base owns each frame: onSizeChanged picks a size family,
 * and onDraw paints the background, sets the text colours, clips, and calls estreito or desenhar.
 * Every draw rebuilds the tap zones that performClick tests before falling back to tocar.
 * Attaching calls ligar, detaching cancels posted work and calls desligar, and window visibility
 * restarts the relogio loop that calls atualizar and reschedules itself by intervalo.
 */
package com.bravenex.emerald;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Os cartões da tela inicial. Cada um sabe desenhar-se em qualquer tamanho:
 * a “família” (s, l, p, m, g) escolhe quanto mostrar conforme o espaço.
 */
final class Cartoes {

    /** Catálogo: tipo, nome, descrição da função, ícone. */
    static final String[][] TIPOS = {
            {"clima", "Clima", "Agora, nas próximas horas e nos próximos dias", "sol"},
            {"agenda", "Agenda", "A data e seus próximos compromissos", "calendario"},
            {"musica", "Música", "Capa do álbum, progresso e controles", "musica"},
            {"bateria", "Bateria", "Carga, tempo para encher e saúde", "bateria"},
            {"sugestoes", "Sugestões", "Os apps que você mais usa", "estrela"},
            {"atalhos", "Controles rápidos", "Lanterna, Wi-Fi, Bluetooth, não perturbe e mais", "lanterna"},
            {"espaco", "Espaço e memória", "Armazenamento e memória livres", "armazenamento"},
            {"lembretes", "Lembretes", "Uma lista de tarefas para marcar", "check"}
    };

    /**
     * Stored placements carry a "c:" prefix, so it is stripped first; "c:clima" and "clima" both
     * yield a CClima. An unknown key falls to the default branch and returns null, so every caller
     * has to handle a missing card (foto does it with its instanceof test).
     */
    static View criar(Launcher l, String tipo) {
        if (tipo.startsWith("c:")) tipo = tipo.substring(2);
        return switch (tipo) {
            case "clima" -> new CClima(l);
            case "agenda" -> new CAgenda(l);
            case "musica" -> new CMusica(l);
            case "bateria" -> new CBateria(l);
            case "sugestoes" -> new CSugestoes(l);
            case "atalhos" -> new CAtalhos(l);
            case "espaco" -> new CEspaco(l);
            case "lembretes" -> new CLembretes(l);
            default -> null;
        };
    }

    /**
     * Uppercases only the first character, using the default locale, and leaves the rest as it is;
     * null or empty input gives "". The weekday and month names from DateFormat pass through here,
     * for example "ter" becomes "Ter".
     */
    static String capitalizar(String s) {
        return s == null || s.isEmpty() ? "" : s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /**
     * Desenha o cartão do tipo dado, no modo de exemplo, num bitmap do tamanho
     * pedido (em dp) multiplicado pela escala.
     */
    static Bitmap foto(Launcher l, String tipo, float largura, float altura, float escala) {
        // The card is built but never attached to a window, so ligar and the relogio loop never
        // run for it; prever below loads its data instead.
        View v = criar(l, tipo);
        // Covers both a null from criar and any non-Cartao view; the caller then gets null and
        // shows no image.
        if (!(v instanceof Cartao c)) return null;
        // Set before prever and draw, because several subclasses read exemplo there to substitute
        // sample data for empty real data.
        c.exemplo = true;
        int w = Ui.dp(largura), h = Ui.dp(altura);
        // Measuring and laying out with EXACTLY specs gives the view a real width and height. The
        // layout call fires onSizeChanged, which picks fam; without it fam would stay "m" and
        // onDraw would see a zero-size rectangle.
        c.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        c.layout(0, 0, w, h);
        // Runs after layout so size-dependent loading (CSugestoes reloads in onSizeChanged) has
        // already happened before the snapshot's data is fetched.
        c.prever();
        // The bitmap is the laid-out size times escala, rounded, and never below 1 pixel on either
        // side, since a zero dimension cannot be allocated. Example: w 400 px with escala 0.78
        // gives a 312 px wide bitmap.
        Bitmap out = Bitmap.createBitmap(
                Math.max(1, Math.round(w * escala)), Math.max(1, Math.round(h * escala)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Scaling the canvas lets the card draw at its full layout size while landing inside the
        // smaller bitmap, so text and strokes shrink together.
        canvas.scale(escala, escala);
        c.draw(canvas);
        return out;
    }

    /** Miniatura do cartão: a foto é gerada depois e aparece num fade. */
    static View miniatura(Launcher l, String tipo, float wDp, float hDp, float escala) {
        // The placeholder already has the final scaled size, so the sheet lays out correctly
        // before the picture exists, and starts fully transparent.
        ImageView iv = new ImageView(l);
        iv.setLayoutParams(new ViewGroup.LayoutParams(
                Math.round(Ui.dp(wDp) * escala), Math.round(Ui.dp(hDp) * escala)));
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setAlpha(0f);
        // Posting defers the offscreen render until after the view is queued, so the sheet can
        // appear first. The fade runs even when foto returned null, leaving an empty but visible
        // slot.
        iv.post(() -> {
            // a foto é gerada na próxima passada da fila da view
            Bitmap b = foto(l, tipo, wDp, hDp, escala);
            if (b != null) iv.setImageBitmap(b);
            iv.animate().alpha(1f).setDuration(Anim.CURTO).start();
        });
        return iv;
    }

    /**
     * tipo is one row of TIPOS: index 0 is the key, 1 the name and 2 the description. Each of the
     * three size options becomes a tappable row holding a live thumbnail; a tap closes the sheet
     * and reports the prefixed key with the option's column and row counts.
     */
    static void escolherTamanho(Launcher l, String[] tipo, Widgets.Escolheu cb) {
        var folha = new Ui.Folha(l, T.t(tipo[1]));
        TextView d = Ui.texto(l, T.t(tipo[2]), 13, Theme.texto2);
        d.setPadding(Ui.dp(16), 0, Ui.dp(16), Ui.dp(10));
        folha.view(d);
        // tamanho em células e a dimensão aproximada em dp de cada opção
        var opcoes = new String[][]{
                {"Pequeno", "2", "2", "168", "168"},
                {"Médio", "4", "2", "344", "168"},
                {"Grande", "4", "4", "344", "344"}
        };
        // Available thumbnail width: the screen width divided by Ui.densidade, less 20, capped at
        // 560, less 56. Example: a value of 412 gives min(392, 560) - 56 = 336.
        float boxDp = Math.min(l.getResources().getDisplayMetrics().widthPixels / Ui.densidade - 20, 560) - 56;
        for (var op : opcoes) {
            LinearLayout card = Ui.coluna(l);
            card.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(12));
            card.setBackground(Ui.toque(null, 20));
            card.addView(Ui.titulo(l,
                    T.t(op[0]) + "  ·  " + op[1] + " × " + op[2], 14));
            var titulo = card.getChildAt(0);
            titulo.setPadding(Ui.dp(4), 0, 0, Ui.dp(8));
            // Columns 3 and 4 of an option hold the thumbnail's width and height in dp, parsed
            // here and handed to miniatura.
            float w = Float.parseFloat(op[3]), h = Float.parseFloat(op[4]);
            // All options share one scale so the 344-wide previews fit boxDp, never enlarged past
            // 1, with "Grande" further capped at 0.78. Example: boxDp 336 gives about 0.977 for
            // "Pequeno" and "Médio" and 0.78 for "Grande".
            float esc = Math.min(1f, Math.min(boxDp / 344f, op[0].equals("Grande") ? 0.78f : 1f));
            card.addView(miniatura(l, "c:" + tipo[0], w, h, esc));
            card.setOnClickListener(v -> {
                // The sheet is dismissed before the callback runs, so whatever the callback opens
                // is not shown under the sheet.
                folha.dialogo.dismiss();
                cb.emerald("c:" + tipo[0], Integer.parseInt(op[1]), Integer.parseInt(op[2]));
            });
            folha.view(card);
        }
        folha.mostrar();
    }

    // Base: desenha fundo, borda e recorte. As subclasses só pintam o conteúdo
    // dentro do retângulo recebido.
    static abstract class Cartao extends View {
        /**
         * The launcher is consulted for editing and shaking state in performClick and provides the
         * actions that the tap handlers open.
         */
        final Launcher launcher;
        /**
         * Captured once at construction; every dp-to-pixel step in this class multiplies by this
         * value.
         */
        final float densidade = Ui.densidade;
        /**
         * One paint is shared by all drawing helpers, so its shader, style, colour and alpha carry
         * over between calls; each helper resets the parts it relies on, and a stale translucent
         * alpha is the reason several subclasses force alpha back to 255.
         */
        final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint pincelTexto = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The card's inset rectangle, recomputed at the start of every onDraw and read by the
         * background painters of the subclasses.
         */
        final RectF retangulo = new RectF();
        /**
         * Posts on the main looper: the relogio loop, delayed redraws and delayed list edits. All
         * of it is dropped in onDetachedFromWindow.
         */
        final Handler manipulador = new Handler(Looper.getMainLooper());
        /**
         * zonas and acoes are parallel lists, where index i of one pairs with index i of the
         * other. Both are cleared at the start of each frame and filled again by the zona calls
         * made while drawing.
         */
        final List<RectF> zonas = new ArrayList<>();
        final List<Runnable> acoes = new ArrayList<>();
        // Glyph pronto por (ícone+cor+tamanho)
        private final Map<String, Glyph> glifos = new HashMap<>();
        /**
         * Position of the last ACTION_DOWN in view coordinates; performClick tests the zones
         * against it because a click carries no coordinates of its own.
         */
        private float toqueX, toqueY;
        /**
         * Sample mode for offscreen previews: the subclasses show sample content instead of
         * permission or empty-state prompts.
         */
        boolean exemplo;
        // família pelo tamanho em dp: “s” estreito, “l” faixa baixa, “p”, “m”, “g”
        String fam = "m";
        // opacidade do fundo (255 = opaco)
        int fundoAlfa = 255;

        /**
         * Being clickable makes View.onTouchEvent turn a completed tap into a performClick call,
         * which is where the zones and tocar are dispatched.
         */
        Cartao(Launcher l) {
            super(l);
            launcher = l;
            setClickable(true);
            setLongClickable(true);
        }

        /**
         * Families are tested in order on the size in dp: width under 130 is "s" at any height,
         * then height under 110 is "l", width under 250 is "p", height under 290 is "m", and
         * anything larger is "g". Examples: 120×300 gives "s", 300×100 gives "l", 200×200 gives
         * "p", 344×168 gives "m", 344×344 gives "g".
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            float cw = w / densidade, ch = h / densidade;
            fam = cw < 130 ? "s" : ch < 110 ? "l" : cw < 250 ? "p" : ch < 290 ? "m" : "g";
        }

        // Cartões com fundo próprio desenham o seu e usam texto branco; os
        // outros ganham este vidro neutro.
        boolean fundoProprio() { return false; }

        /**
         * The shader is cleared first because a gradient left by an earlier helper would otherwise
         * tint the glass. The fill is followed by a one-densidade-wide stroke using the same
         * rounded rectangle.
         */
        void desenharFundo(Canvas c, float raio) {
            pincel.setShader(null);
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(Theme.vidro);
            c.drawRoundRect(retangulo, raio, raio, pincel);
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeWidth(densidade);
            pincel.setColor(Theme.vidroBorda);
            c.drawRoundRect(retangulo, raio, raio, pincel);
        }

        /**
         * Clearing the zones first means taps only ever match the layout of the most recent frame.
         * The rectangle is inset 2 dp on every side and the corners use a 26 dp radius.
         */
        @Override protected final void onDraw(Canvas c) {
            zonas.clear();
            acoes.clear();
            float m = 2 * densidade;
            retangulo.set(m, m, getWidth() - m, getHeight() - m);
            float raio = 26 * densidade;
            // fundo translúcido numa camada à parte
            if (fundoAlfa < 255) {
                int camada = c.saveLayerAlpha(null, fundoAlfa);
                desenharFundo(c, raio);
                c.restoreToCount(camada);
            } else {
                desenharFundo(c, raio);
            }
            // The colours are chosen after the background so that desenhar and estreito read them:
            // white and 80% white on cards with their own art, the theme's text colours on glass.
            boolean clareado = fundoProprio();
            corPrimaria = clareado ? 0xFFFFFFFF : Theme.texto;
            corSecundaria = clareado ? 0xCCFFFFFF : Theme.texto2;
            c.save();
            // The content is clipped to the inset rectangle so nothing drawn by a subclass spills
            // into the 2 dp margin.
            c.clipRect(retangulo);
            // The narrow "s" family routes to estreito; every other family goes to desenhar with
            // the same rectangle.
            if ("s".equals(fam)) estreito(c, retangulo.left, retangulo.top, retangulo.width(), retangulo.height());
            else desenhar(c, retangulo.left, retangulo.top, retangulo.width(), retangulo.height());
            c.restore();
        }

        abstract void desenhar(Canvas c, float x, float y, float w, float h);

        // forma da família estreita; por padrão é o mesmo desenho normal.
        void estreito(Canvas c, float x, float y, float w, float h) {
            desenhar(c, x, y, w, h);
        }

        int corPrimaria, corSecundaria;

        // grelha de mini-apps por tamanho: {colunas, linhas, têm nome}.
        int[] grade(float w, float h) {
            float cw = (w - densidade * 24) / densidade, ch = (h - densidade * 24) / densidade;
            int cols = Math.max(1, Math.min(5, (int) (cw / 70)));
            boolean rotulo = ch >= 76;
            int rows = Math.max(1, Math.min(4, (int) (ch / (rotulo ? 84f : 56))));
            return new int[]{cols, rows, rotulo ? 1 : 0};
        }

        // maior tamanho (em sp, até o teto) em que o texto cabe na largura dada.
        float caber(CharSequence s, float spTeto, float maxPx, Typeface peso) {
            pincelTexto.setTypeface(peso == null ? Theme.fonte : peso);
            pincelTexto.setTextSize(emPixels(spTeto));
            float w = pincelTexto.measureText(s, 0, s.length());
            return w <= maxPx || w <= 0 ? spTeto : Math.max(8, spTeto * maxPx / w);
        }

        /**
         * A press shrinks the card to 96.5% and a release or cancel springs it back with an
         * overshoot. Calling super keeps the normal click and long-click detection that ends in
         * performClick.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    toqueX = e.getX();
                    toqueY = e.getY();
                    animate().scaleX(0.965f).scaleY(0.965f).setDuration(Anim.CURTO)
                            .setInterpolator(Anim.ENTRA).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animate().scaleX(1f).scaleY(1f).setDuration(Anim.MEDIO)
                            .setInterpolator(new OvershootInterpolator(2.5f)).start();
                    break;
            }
            return super.onTouchEvent(e);
        }

        /**
         * super runs first so any listeners and accessibility events still fire. While editing
         * every tap is swallowed; while shaking a tap starts resizing this card's item; otherwise
         * the zones are checked from the last registered to the first, so a zone drawn later and
         * on top wins. If no zone matches, tocar handles the tap, and the method always reports
         * the click as handled.
         */
        @Override public boolean performClick() {
            super.performClick();
            if (launcher.editando) return true;
            if (launcher.tremendo) {
                var it = launcher.itemDaView(this);
                if (it != null) Redimensionar.comecar(launcher, this, it);
                return true;
            }
            // zonas internas primeiro
            for (int i = zonas.size() - 1; i >= 0; i--) {
                if (zonas.get(i).contains(toqueX, toqueY)) {
                    Ui.leve(this);
                    acoes.get(i).run();
                    return true;
                }
            }
            tocar();
            return true;
        }

        /** Registra área (coordenadas locais) cujo toque chama “acao”. */
        void zona(float l, float t, float r, float b, Runnable acao) {
            zonas.add(new RectF(l, t, r, b));
            acoes.add(acao);
        }

        /** Desenha texto com posição, cor, alinhamento e limite de largura. */
        float texto(Canvas c, CharSequence s, float x, float y, float sp, int cor,
                    Typeface peso, Paint.Align alinha, float maxPx) {
            if (s == null) return 0;
            pincelTexto.setTypeface(peso == null ? Theme.fonte : peso);
            pincelTexto.setTextSize(emPixels(sp));
            pincelTexto.setColor(cor);
            pincelTexto.setTextAlign(alinha);
            CharSequence dado = maxPx > 0
                    ? TextUtils.ellipsize(s, pincelTexto, maxPx, TextUtils.TruncateAt.END) : s;
            c.drawText(dado, 0, dado.length(), x, y, pincelTexto);
            return pincelTexto.measureText(dado, 0, dado.length());
        }

        /**
         * Left-aligned shorthand; passes maxPx through, so 0 still means no width limit.
         */
        float texto(Canvas c, CharSequence s, float x, float y, float sp, int cor, Typeface peso, float maxPx) {
            return texto(c, s, x, y, sp, cor, peso, Paint.Align.LEFT, maxPx);
        }

        /**
         * Converts sp to pixels with the display's scaledDensity. The layouts also use it for
         * vertical offsets, so the spacing between lines follows the user's font scale.
         */
        float emPixels(float sp) {
            return sp * getResources().getDisplayMetrics().scaledDensity;
        }

        // Ícone na posição em pixels, com o tamanho em dp.
        void glifo(Canvas c, String nome, float x, float y, float tam, int cor) {
            String chave = nome + cor + "@" + tam;
            Glyph g = glifos.get(chave);
            if (g == null) {
                g = new Glyph(nome, cor, tam);
                glifos.put(chave, g);
            }
            int px = Math.round(tam * densidade);
            g.setBounds(Math.round(x), Math.round(y),
                    Math.round(x) + px, Math.round(y) + px);
            g.draw(c);
        }

        // anel de progresso: arco colorido por cima de uma trilha translúcida.
        void anel(Canvas c, float cx, float cy, float r, float esp, float prog, int cor, int trilha) {
            pincel.setShader(null);
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeWidth(esp);
            pincel.setStrokeCap(Paint.Cap.ROUND);
            pincel.setColor(trilha);
            c.drawCircle(cx, cy, r, pincel);
            pincel.setColor(cor);
            c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90f,
                    Math.max(0.005f, Math.min(1, prog)) * 360f, false, pincel);
        }

        // barra de progresso com extremidades redondas.
        void barra(Canvas c, float x, float y, float w, float h, float prog, int cor, int trilha) {
            pincel.setShader(null);
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(trilha);
            RectF r = new RectF(x, y, x + w, y + h);
            c.drawRoundRect(r, h / 2, h / 2, pincel);
            pincel.setColor(cor);
            r.right = x + Math.max(h, Math.max(0, Math.min(1, prog)) * w);
            c.drawRoundRect(r, h / 2, h / 2, pincel);
        }

        void circulo(Canvas c, float cx, float cy, float r, int cor) {
            pincel.setShader(null);
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(cor);
            c.drawCircle(cx, cy, r, pincel);
        }

        // Atualiza, redesenha e agenda a próxima rodada conforme intervalo().
        final Runnable relogio = new Runnable() {
            @Override public void run() {
                atualizar();
                invalidate();
                long t = intervalo();
                if (t > 0) manipulador.postDelayed(this, t);
            }
        };

        /** Recarrega os dados (e redesenha logo após). */
        void atualizar() {}

        /** Carrega os dados para a pré-visualização. Por padrão equivale a
         * {@link #atualizar()}. */
        void prever() { atualizar(); }

        /** Passo da atualização automática em ms; 0 = não atualiza sozinho. */
        long intervalo() { return 60_000; }

        /** Cartão sem nada para mostrar: ícone + texto em vez de zeros. */
        void aviso(Canvas c, float x, float y, float w, float h, String icone, String linha1, String linha2) {
            float g = fam.equals("l") ? 22 : 30;
            if (fam.equals("l")) {
                glifo(c, icone, x + 16 * densidade, y + h / 2 - g * densidade / 2, g, Theme.destaque);
                float tx = x + 16 * densidade + g * densidade + 12 * densidade;
                texto(c, linha1, tx, y + h / 2 - 2 * densidade, 14.5f, corPrimaria, Theme.fonteForte, x + w - tx - 12 * densidade);
                texto(c, linha2, tx, y + h / 2 + emPixels(15), 12.5f, corSecundaria, null, x + w - tx - 12 * densidade);
            } else {
                // On cards with their own art the centred icon is white to match the white text;
                // the strip variant always uses the accent colour.
                glifo(c, icone, x + w / 2 - g * densidade / 2, y + h / 2 - g * densidade - 18 * densidade, g,
                        fundoProprio() ? 0xFFFFFFFF : Theme.destaque);
                texto(c, linha1, x + w / 2, y + h / 2 + 4 * densidade, 14.5f, corPrimaria, Theme.fonteForte,
                        Paint.Align.CENTER, w - 24 * densidade);
                texto(c, linha2, x + w / 2, y + h / 2 + 4 * densidade + emPixels(18), 12.5f, corSecundaria, null,
                        Paint.Align.CENTER, w - 24 * densidade);
            }
        }

        /**
         * The sensors, receivers and listeners of each subclass live exactly between attach and
         * detach; an offscreen preview card never reaches this point.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            ligar();
        }
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Removing every pending message also cancels delayed one-off work such as the
            // reminder removal in CLembretes, before desligar releases the system listeners.
            manipulador.removeCallbacksAndMessages(null);
            desligar();
        }
        @Override protected void onWindowVisibilityChanged(int v) {
            super.onWindowVisibilityChanged(v);
            // Any pending tick is removed first so the loop never runs twice; becoming visible
            // runs one update and redraw at once, while becoming hidden leaves the loop stopped.
            manipulador.removeCallbacks(relogio);
            if (v == VISIBLE) relogio.run();
        }

        /** Inicia sensores/receivers do cartão. */
        void ligar() {}
        void desligar() {}

        /** Toque fora de qualquer elemento interno. */
        abstract void tocar();
    }

    // Clima

    static final class CClima extends Cartao {
        /**
         * Starts empty, with no data; desenharFundo replaces it at the start of every frame, and
         * desenhar and estreito read it afterwards, which relies on onDraw painting the background
         * before the content.
         */
        Tempo tempo = new Tempo();

        CClima(Launcher l) {
            super(l);
        }

        // No modo de exemplo, sem cidade ou sem dados, mostra o tempo de exemplo.
        boolean deExemplo() {
            return exemplo && (Prefs.s("lat").isEmpty() || !Clima.temDados());
        }

        /**
         * Refreshes every 15 minutes instead of the default one minute.
         */
        @Override long intervalo() { return 15 * 60_000; }
        @Override void atualizar() { Clima.atualizar(getContext(), false); }

        /**
         * Registers the listener before loading the stored data, and desligar removes the same
         * listener so a detached card stops receiving redraw requests.
         */
        @Override void ligar() {
            Clima.ouvintes.add(mudou);
            Clima.carregarGuardado();
        }
        @Override void desligar() { Clima.ouvintes.remove(mudou); }

        // Na pré-visualização só carrega o que já está guardado.
        @Override void prever() { Clima.carregarGuardado(); }

        /**
         * Kept as one field instance so that the object removed from Clima.ouvintes in desligar is
         * the same one that ligar added.
         */
        final Runnable mudou = new Runnable() {
            @Override public void run() { invalidate(); }
        };

        // Fundo do cartão: um gradiente vertical entre as duas cores do céu,
        // com estrelinhas quando é noite e o céu está limpo.
        @Override boolean fundoProprio() { return true; }

        /**
         * The code ranges are tested in order: 95 and above first, then 71 to 77, 85 and 86, then
         * 51 and above, then 2 and above, then the rest. Day and night only change the last three
         * pairs, and with no data the day pair is used. Example: code 61 by day gives {0xFF5B7089,
         * 0xFF33445A}; code 73 gives the second pair at any hour.
         */
        int[] coresCeu() {
            int cod = tempo.codigo;
            boolean dia = tempo.temDados() ? tempo.dia : true;
            return cod >= 95 ? new int[]{0xFF3B3756, 0xFF1C1A2B}
                    : (cod >= 71 && cod <= 77) || cod == 85 || cod == 86
                    ? new int[]{0xFF9FB4CC, 0xFF6B83A3}
                    : cod >= 51 ? dia ? new int[]{0xFF5B7089, 0xFF33445A}
                                      : new int[]{0xFF2E3A4C, 0xFF151C27}
                    : cod >= 2 ? dia ? new int[]{0xFF6F8BAE, 0xFF4A6688}
                                     : new int[]{0xFF2A3550, 0xFF12182A}
                    : dia ? new int[]{0xFF3C8DE8, 0xFF1F5FBF}
                               : new int[]{0xFF1B2547, 0xFF0A0F22};
        }

        /**
         * The snapshot is refreshed here because this is the first step of each frame, so the sky
         * colour and the content come from the same data.
         */
        @Override void desenharFundo(Canvas c, float raio) {
            tempo = deExemplo() ? Tempo.EXEMPLO : Tempo.atual();
            int[] cores = coresCeu();
            pincel.setStyle(Paint.Style.FILL);
            // Opaque, so the alpha left by the last frame's bars or stars does not fade the sky.
            pincel.setAlpha(255);
            pincel.setShader(new LinearGradient(0, retangulo.top, 0, retangulo.bottom,
                    cores[0], cores[1], Shader.TileMode.CLAMP));
            c.drawRoundRect(retangulo, raio, raio, pincel);
            pincel.setShader(null);
            // Stars are drawn only with data, at night and with a code under 2. The fixed seed 7
            // puts the 18 stars at the same places every frame, so they do not jump on redraw;
            // they are kept in the upper 55% of the card, with radii from 0.6 to 1.6 dp.
            if (tempo.temDados() && !tempo.dia && tempo.codigo < 2) {
                pincel.setColor(0x66FFFFFF);
                Random r = new Random(7);
                for (int i = 0; i < 18; i++) {
                    float sx = retangulo.left + r.nextFloat() * retangulo.width();
                    float sy = retangulo.top + r.nextFloat() * retangulo.height() * 0.55f;
                    c.drawCircle(sx, sy, densidade * (0.6f + r.nextFloat()), pincel);
                }
            }
        }

        /**
         * Cuts the saved name at the first comma, or failing that at the first '·', keeping only
         * what comes before, trimmed; a separator at index 0 or none leaves the name whole.
         * Example: "Lisboa, Portugal" gives "Lisboa".
         */
        String cidade() {
            String c = deExemplo() ? "São Paulo" : Prefs.s("cidade");
            int i = c.indexOf(','); if (i < 0) i = c.indexOf('·');
            return i > 0 ? c.substring(0, i).trim() : c;
        }

        /**
         * Without a saved latitude (outside sample mode) the card asks for a city; with a city but
         * no data it shows a loading notice. Only after both checks does the per-family layout
         * run.
         */
        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            if (Prefs.s("lat").isEmpty() && !deExemplo()) {
                aviso(c, x, y, w, h, "pin_mapa",
                        T.t("Clima"),
                        T.t("Toque para escolher sua cidade"));
                return;
            }
            if (!tempo.temDados()) {
                aviso(c, x, y, w, h, "nuvem",
                        cidade(),
                        T.t("Carregando o clima..."));
                return;
            }
            float p = 16 * densidade;
            String cond = Clima.descricao(tempo.codigo);
            String faixa = T.f("Máx %d°  Mín %d°", tempo.maxima, tempo.minima);
            if (fam.equals("l")) {
                // uma faixa: ícone + número + rótulo
                glifo(c, tempo.glifoAgora(), x + 16 * densidade, y + h / 2 - 13 * densidade, 26, 0xFFFFFFFF);
                float tx = x + 16 * densidade + 38 * densidade;
                // The returned width of the temperature text places the city and the condition
                // line just after it. Example: a 60 px temperature drawn at tx leaves the city at
                // tx + 60 px + 12 dp.
                float cidadeX = tx + texto(c, tempo.grau(), tx, y + h / 2 + emPixels(12), 32, 0xFFFFFFFF, Theme.fonteFina, 0) + 12 * densidade;
                texto(c, cidade(), cidadeX, y + h / 2 - 2 * densidade, 14, 0xFFFFFFFF, Theme.fonteForte, x + w - cidadeX - p);
                texto(c, cond + " · " + faixa, cidadeX, y + h / 2 + emPixels(15), 12, 0xCCFFFFFF, null, x + w - cidadeX - p);
            } else if (fam.equals("p")) {
                // cidade no topo, e o resto amarrado no rodapé
                texto(c, cidade(), x + p, y + p + emPixels(13), 14, 0xFFFFFFFF, Theme.fonteForte, w * 0.9f);
                // Baseline of the large temperature: the city's line height plus 44 sp below the
                // top padding.
                float gy = y + p + emPixels(13) + emPixels(44);
                texto(c, tempo.grau(), x + p - 2 * densidade, gy, 44, 0xFFFFFFFF, Theme.fonteFina, 0);
                float by = y + h - p;
                // The icon is lifted above the two footer lines, which sit at by - 14 sp and by.
                glifo(c, tempo.glifoAgora(), x + p, by - emPixels(12) - emPixels(16) - 18 * densidade + 2 * densidade, 18, 0xFFFFFFFF);
                texto(c, cond, x + p, by - emPixels(14), 12.5f, 0xFFFFFFFF, Theme.fonteForte, w - 2 * p);
                texto(c, faixa, x + p, by, 12, 0xCCFFFFFF, null, w - 2 * p);
            } else {
                // bloco no topo e previsão abaixo
                float gy;
                texto(c, cidade(), x + p, y + p + emPixels(13), 14, 0xFFFFFFFF, Theme.fonteForte, w * 0.55f);
                gy = y + p + emPixels(13) + emPixels(46);
                texto(c, tempo.grau(), x + p - 2 * densidade, gy, 48, 0xFFFFFFFF, Theme.fonteFina, 0);
                float rx = x + w - p;
                glifo(c, tempo.glifoAgora(), rx - 24 * densidade, y + p, 24, 0xFFFFFFFF);
                texto(c, cond, rx, y + p + 24 * densidade + emPixels(16), 12.5f, 0xFFFFFFFF, Theme.fonteForte, Paint.Align.RIGHT, w * 0.4f);
                texto(c, faixa, rx, y + p + 24 * densidade + emPixels(32), 12, 0xCCFFFFFF, null, Paint.Align.RIGHT, w * 0.4f);
                // In "m" the hourly row is anchored to the bottom edge; in "g" it sits 18 dp under
                // the temperature baseline, which leaves room for the daily list beneath it.
                float fy = fam.equals("m")
                        ? y + h - p - emPixels(11) - 22 * densidade - emPixels(13) - 10 * densidade
                        : gy + 18 * densidade;
                // previsão das próximas horas, a partir da hora atual
                int start = tempo.primeiraHora(), n = Math.min(6, tempo.horaTemp.length - start);
                if (n > 0) {
                    float col = (w - 2 * p) / n;
                    for (int i = 0; i < n; i++) {
                        int k = start + i;
                        float cx = x + p + i * col + col / 2;
                        texto(c, i == 0 ? T.t("Agora") : tempo.horaNome[k], cx, fy + emPixels(11), 11.5f, 0xCCFFFFFF, Theme.fonteForte, Paint.Align.CENTER, col);
                        int cod = tempo.horaCod[k];
                        // Code 0 chooses the sun or moon icon from that hour's own day flag; the
                        // other codes go through Clima.glifo.
                        glifo(c, cod == 0 ? (tempo.horaDia[k] ? "sol" : "lua") : Clima.glifo(cod), cx - 11 * densidade, fy + emPixels(11) + 6 * densidade, 22, 0xFFFFFFFF);
                        texto(c, tempo.horaTemp[k] + "°", cx, fy + emPixels(11) + 6 * densidade + 22 * densidade + 4 * densidade + emPixels(12), 13.5f, 0xFFFFFFFF, Theme.fonteForte, Paint.Align.CENTER, col);
                    }
                }
                // previsão dos próximos dias, com a faixa de mínima e máxima
                if (fam.equals("g")) {
                    // Places the daily list 16 dp below the hourly temperatures, with a
                    // one-densidade divider 8 dp above it.
                    float ty = fy + emPixels(11) + 6 * densidade + 22 * densidade + 4 * densidade + emPixels(12) + 16 * densidade;
                    pincel.setShader(null);
                    pincel.setColor(0x33FFFFFF);
                    c.drawRect(x + p, ty - 8 * densidade, x + w - p, ty - 8 * densidade + densidade, pincel);
                    int inicio = tempo.primeiroDia();
                    int nd = Math.min(5, tempo.diaMax.length - inicio);
                    if (nd > 0) {
                        // Rows are 34 dp tall at most, shrinking so that nd rows fit between ty
                        // and the bottom padding.
                        float rowH = Math.min(34 * densidade, (y + h - p - ty) / nd);
                        // All bars share one scale, from the lowest minimum to the highest maximum
                        // among the days shown, so they can be compared across rows. span is at
                        // least 1, which avoids dividing by zero when every value is equal.
                        // Example: mins 15..19 and maxes 22..29 give span 14, so an 18–27 day
                        // covers 3/14 to 12/14 of the track.
                        int gMin = Integer.MAX_VALUE, gMax = Integer.MIN_VALUE;
                        for (int i = 0; i < nd; i++) { gMin = Math.min(gMin, tempo.diaMin[inicio + i]); gMax = Math.max(gMax, tempo.diaMax[inicio + i]); }
                        float span = Math.max(1, gMax - gMin);
                        for (int i = 0; i < nd; i++) {
                            int k = inicio + i;
                            float cy = ty + i * rowH + rowH / 2;
                            texto(c, i == 0 ? T.t("Hoje") : capitalizar(DateFormat.format("EEE", new Date(tempo.diaData[k])).toString().replace(".", "")), x + p, cy + emPixels(5), 13.5f, 0xFFFFFFFF, Theme.fonteForte, w * 0.22f);
                            // The daily icon never shows a moon: "lua" is replaced by "sol".
                            glifo(c, Clima.glifo(tempo.diaCod[k]).equals("lua") ? "sol" : Clima.glifo(tempo.diaCod[k]), x + p + w * 0.24f, cy - 10 * densidade, 20, 0xFFFFFFFF);
                            // The track starts 64 dp past the icon column and stops 36 dp short of
                            // the right edge, leaving room for the right-aligned maximum.
                            float bx = x + p + w * 0.24f + 64 * densidade, bw = x + w - p - 36 * densidade - bx;
                            texto(c, tempo.diaMin[k] + "°", bx - 8 * densidade, cy + emPixels(5), 13, 0xB3FFFFFF, null, Paint.Align.RIGHT, 0);
                            texto(c, tempo.diaMax[k] + "°", x + w - p, cy + emPixels(5), 13, 0xFFFFFFFF, Theme.fonteForte, Paint.Align.RIGHT, 0);
                            pincel.setColor(0x33FFFFFF);
                            c.drawRoundRect(new RectF(bx, cy - 2.5f * densidade, bx + bw, cy + 2.5f * densidade), 3 * densidade, 3 * densidade, pincel);
                            float l = bx + (tempo.diaMin[k] - gMin) * bw / span;
                            float rr = bx + (tempo.diaMax[k] - gMin) * bw / span;
                            // Drawing the track left 0x33 in the paint's alpha, which would
                            // otherwise fade the gradient.
                            pincel.setAlpha(255);   // not the track's translucent alpha
                            pincel.setShader(new LinearGradient(bx, 0, bx + bw, 0, 0xFF8EE3C8, 0xFFFFC56B, Shader.TileMode.CLAMP));
                            // The coloured bar is at least 5 dp wide, so a day whose minimum
                            // equals its maximum still shows a mark.
                            c.drawRoundRect(new RectF(l, cy - 2.5f * densidade, Math.max(l + 5 * densidade, rr), cy + 2.5f * densidade), 3 * densidade, 3 * densidade, pincel);
                            pincel.setShader(null);
                        }
                    }
                }
            }
        }

        /**
         * Since && binds tighter than ||, the test is (no latitude and not a sample) or no data;
         * the icon still chooses the pin whenever the latitude is empty.
         */
        @Override void estreito(Canvas c, float x, float y, float w, float h) {
            if (Prefs.s("lat").isEmpty() && !deExemplo() || !tempo.temDados()) {
                aviso(c, x, y, w, h,
                        Prefs.s("lat").isEmpty() ? "pin_mapa" : "nuvem",
                        T.t("Clima"),
                        "");
                return;
            }
            float m = 10 * densidade, cx = x + w / 2;
            // Above 150 dp of height the city and the max/min line are added under the
            // temperature.
            boolean alto = h > 150 * densidade;
            // ícone + número soltos no fundo do céu, sem caixinha.
            float gIcon = 22 * densidade;
            // The temperature is shrunk until it fits between 10 dp side margins, from a ceiling
            // of 40 sp when tall or 30 sp otherwise.
            float tam = caber(tempo.grau(), alto ? 40 : 30, w - 2 * m, Theme.fonteFina);
            float blocoH = gIcon + 6 * densidade + emPixels(tam);
            // The icon-and-number block, plus the two extra lines when tall, is centred
            // vertically, but never closer than m to the top.
            float blocoY = y + Math.max(m, (h - (blocoH + (alto ? emPixels(14) + emPixels(28) : 0))) / 2);
            glifo(c, tempo.glifoAgora(), cx - gIcon / 2, blocoY, 22, 0xFFFFFFFF);
            float gy = blocoY + gIcon + 4 * densidade + emPixels(tam) * 0.9f;
            // The number is drawn centred but nudged right by a tenth of its pixel size.
            texto(c, tempo.grau(), cx + emPixels(tam) * 0.1f, gy, tam, 0xFFFFFFFF, Theme.fonteFina, Paint.Align.CENTER, 0);
            if (alto) {
                texto(c, cidade(), cx, gy + emPixels(16), 12.5f, 0xFFFFFFFF, Theme.fonteForte, Paint.Align.CENTER, w - 2 * m);
                texto(c, tempo.maxima + "° " + tempo.minima + "°", cx, gy + emPixels(16) + emPixels(15), 11.5f, 0xCCFFFFFF, null, Paint.Align.CENTER, w - 2 * m);
            }
        }

        /**
         * With no city the chooser opens and redraws the card when it finishes; otherwise the
         * query word plus the city is encoded with Uri.encode and opened as a web search.
         */
        @Override void tocar() {
            if (Prefs.s("lat").isEmpty()) {
                launcher.escolherCidade(this::invalidate);
            } else {
                String q = T.t("clima") + " " + cidade();
                launcher.abrirUrl("https://www.google.com/search?q=" + Uri.encode(q));
            }
        }
    }

    // Agenda

    static final class CAgenda extends Cartao {
        /**
         * Registered only while the permission is granted and the card is attached; it stays null
         * if registration threw.
         */
        ContentObserver obs;
        List<Evento> eventos = new ArrayList<>();

        CAgenda(Launcher l) { super(l); }

        /**
         * Checked at each use rather than cached, because the permission can be granted or revoked
         * while the card is on screen.
         */
        boolean permitido() {
            return getContext().checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Without permission no observer is registered, but atualizar still runs on the default
         * one-minute relogio and checks the permission again, so events appear after a later
         * grant.
         */
        @Override void ligar() {
            if (!permitido()) return;
            // Content changes are delivered on manipulador, that is, on the main thread, and
            // trigger a reload followed by a redraw.
            obs = new ContentObserver(manipulador) {
                @Override public void onChange(boolean self) { atualizar(); invalidate(); }
            };
            try {
                getContext().getContentResolver().registerContentObserver(
                        CalendarContract.Events.CONTENT_URI, true, obs);
            } catch (Exception e) { obs = null; }
        }
        @Override void desligar() {
            if (obs != null) getContext().getContentResolver().unregisterContentObserver(obs);
            obs = null;
        }
        /**
         * Loads at most six events; without permission the list is replaced by an empty one.
         */
        @Override void atualizar() { eventos = permitido() ? proximos(getContext(), 6) : new ArrayList<>(); }

        // Próximos eventos a partir de agora (inclui o que começou há pouco).
        static List<Evento> proximos(Context cx, int max) {
            List<Evento> out = new ArrayList<>();
            long agora = System.currentTimeMillis();
            Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(b, agora - 3600_000L);
            ContentUris.appendId(b, agora + 7 * 86_400_000L);
            String[] cols = {CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY,
                    CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.DISPLAY_COLOR};
            try (Cursor cur = cx.getContentResolver().query(b.build(), cols, null, null,
                    CalendarContract.Instances.BEGIN + " ASC")) {
                // The null check comes first, and the max test only ends the loop after moveToNext
                // has advanced; skipped rows do not count toward max.
                while (cur != null && cur.moveToNext() && out.size() < max) {
                    var e = new Evento();
                    e.fim = cur.getLong(2);
                    if (e.fim < agora) continue;
                    e.titulo = cur.getString(0) == null ? T.t("Compromisso") : cur.getString(0);
                    e.inicio = cur.getLong(1);
                    e.diaTodo = cur.getInt(3) == 1;
                    e.local = cur.getString(4);
                    e.id = cur.getLong(5);
                    // The display colour is ORed with full alpha so it is always opaque; a null
                    // colour falls back to the accent.
                    e.cor = cur.isNull(6) ? Theme.destaque : (0xFF000000 | cur.getInt(6));
                    out.add(e);
                }
            } catch (Exception ignored) {}
            return out;
        }

        // Dados de mentira para a pré-visualização, para o cartão não ficar vazio.
        static List<Evento> exemplos() {
            List<Evento> out = new ArrayList<>();
            Calendar c = Calendar.getInstance();
            String[][] ev = {{"Reunião de equipe", "2", "Sala 3"}, {"Academia", "5", ""},
                    {"Jantar com a família", "26", ""}};
            int[] cor = {0xFF4F9D7E, 0xFFE8A13A, 0xFF5B8DEF};
            for (int i = 0; i < ev.length; i++) {
                var e = new Evento();
                e.titulo = T.t(ev[i][0]);
                e.local = ev[i][2];
                c.setTimeInMillis(System.currentTimeMillis() + Integer.parseInt(ev[i][1]) * 3_600_000L);
                c.set(Calendar.MINUTE, i == 1 ? 30 : 0);
                e.inicio = c.getTimeInMillis();
                e.fim = e.inicio + 3_600_000L;
                e.cor = cor[i];
                e.id = -1;
                out.add(e);
            }
            return out;
        }

        /**
         * Checked in order: all-day, already started ("Agora"), under an hour (minutes, at least
         * 1), a different day of the year (tomorrow, else the abbreviated weekday with the time),
         * else just the time in the 12 or 24 hour format chosen in Prefs. Example: 45 minutes
         * ahead gives 2,700,000 / 60,000 = 45; 30 seconds ahead gives 0, raised to 1.
         */
        String quando(Evento e) {
            if (e.diaTodo) return T.t("O dia todo");
            Calendar hoje = Calendar.getInstance(), ev = Calendar.getInstance();
            ev.setTimeInMillis(e.inicio);
            String hora = DateFormat.format(Prefs.b("relogio24") ? "HH:mm" : "h:mm a", e.inicio).toString();
            long agora = System.currentTimeMillis();
            long delta = e.inicio - agora;
            if (delta <= 0) return T.t("Agora");
            if (delta < 3_600_000L)
                return T.f("Daqui a %d min", Math.max(1L, delta / 60_000L));
            if (hoje.get(Calendar.DAY_OF_YEAR) != ev.get(Calendar.DAY_OF_YEAR)) {
                // Moves today's calendar forward one day and compares again, to tell tomorrow from
                // any later day.
                hoje.add(Calendar.DAY_OF_YEAR, 1);
                if (hoje.get(Calendar.DAY_OF_YEAR) == ev.get(Calendar.DAY_OF_YEAR)) {
                    return T.f("Amanhã, %s", hora);
                }
                return capitalizar(DateFormat.format("EEE", e.inicio).toString().replace(".", ""))
                        + ", " + hora;
            }
            return hora;
        }

        // Linha de um compromisso: marcador colorido, título, quando e local.
        float evento(Canvas c, Evento e, float x, float y, float w) {
            // Row height is two text lines plus 6 dp; the 3.5 dp coloured marker spans it with 1
            // dp trimmed at each end. The height is returned so the caller can stack rows.
            float h = emPixels(14) + emPixels(13) + 6 * densidade;
            pincel.setShader(null);
            pincel.setStyle(Paint.Style.FILL);
            pincel.setColor(e.cor);
            c.drawRoundRect(new RectF(x, y + 1 * densidade, x + 3.5f * densidade, y + h - 1 * densidade), 2 * densidade, 2 * densidade, pincel);
            texto(c, e.titulo, x + 10 * densidade, y + emPixels(13), 13.5f, corPrimaria, Theme.fonteForte, w - 10 * densidade);
            String sub = quando(e) + (e.local != null && !e.local.isEmpty() ? " · " + e.local : "");
            texto(c, sub, x + 10 * densidade, y + emPixels(13) + emPixels(15) + 1 * densidade, 12, corSecundaria, null, w - 10 * densidade);
            // Only real events, with id 0 or more, get a zone; it opens the event through its
            // content URI.
            if (e.id >= 0) zona(x, y, x + w, y + h, () -> launcher.abrirIntent(
                    new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, e.id))));
            return h;
        }

        /**
         * The date header is recomputed on every draw, so it changes at midnight without a reload.
         */
        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            float m = 16 * densidade;
            Date hoje = new Date();
            String diaSem = DateFormat.format("EEEE", hoje).toString().toUpperCase(Locale.getDefault());
            String num = DateFormat.format("d", hoje).toString();
            if (!permitido() && !exemplo) {
                aviso(c, x, y, w, h, "calendario",
                        T.t("Agenda"),
                        T.t("Toque para ver seus compromissos"));
                return;
            }
            // In sample mode an empty list is filled once with sample events and kept in the field
            // for later frames.
            if (exemplo && eventos.isEmpty()) eventos = exemplos();
            if (fam.equals("l")) {
                float rx = x + m;
                // The first three characters of the uppercased weekday go above the day number,
                // both centred on the same column.
                texto(c, diaSem.substring(0, Math.min(3, diaSem.length())), rx + 18 * densidade, y + h / 2 - emPixels(7), 11f, Theme.destaque, Theme.fonteForte, Paint.Align.CENTER, 0);
                texto(c, num, rx + 18 * densidade, y + h / 2 + emPixels(15), 24, corPrimaria, Theme.fonte, Paint.Align.CENTER, 0);
                float tx = rx + 32 * densidade + 18 * densidade;
                if (eventos.isEmpty()) {
                    texto(c, T.t("Nenhum compromisso"), tx, y + h / 2 - 2 * densidade, 14, corPrimaria, Theme.fonteForte, x + w - tx - m);
                    texto(c, T.t("Aproveite o dia"), tx, y + h / 2 + emPixels(15), 12.5f, corSecundaria, null, x + w - tx - m);
                } else {
                    // The single event is centred vertically using the same height formula that
                    // evento uses.
                    evento(c, eventos.get(0), tx, y + h / 2 - (emPixels(14) + emPixels(13) + 6 * densidade) / 2, x + w - tx - m);
                }
                return;
            }
            // The date column takes the whole width in "p" and 36% of it otherwise.
            float lw = fam.equals("p") ? (w - 2 * m) : (w * 0.36f);
            texto(c, diaSem, x + m, y + m + emPixels(12), 12, Theme.destaque, Theme.fonteForte, lw);
            texto(c, num, x + m - 1 * densidade, y + m + emPixels(12) + emPixels(40), 40, corPrimaria, Theme.fonte, 0);
            if (fam.equals("p")) {
                float ey = y + m + emPixels(12) + emPixels(40) + 12 * densidade;
                if (eventos.isEmpty())
                    texto(c, T.t("Nenhum compromisso"), x + m, ey + emPixels(13), 13, corSecundaria, null, w - 2 * m);
                else
                    evento(c, eventos.get(0), x + m, ey, w - 2 * m);
                return;
            }
            texto(c, capitalizar(DateFormat.format("MMMM", hoje).toString()), x + m, y + m + emPixels(12) + emPixels(40) + emPixels(18), 13, corSecundaria, null, lw);
            float ax = x + w * 0.4f, aw = x + w - m - ax;
            float ay = y + m;
            // "m" lists up to three events and other families two, until "g" recomputes the count.
            int max = fam.equals("m") ? 3 : 2;
            // In "g" the month grid takes the top half of the right column, and the events move
            // below it, spanning the full width; their count is the remaining height divided by
            // one row plus the 10 dp gap.
            if (fam.equals("g")) {
                desenharMes(c, ax, y + m, aw, h * 0.5f);
                ay = y + m + h * 0.5f + 6 * densidade;
                ax = x + m; aw = w - 2 * m;
                max = Math.max(1, (int) ((y + h - m - ay) / (emPixels(14) + emPixels(13) + 16 * densidade)));
            }
            if (eventos.isEmpty()) {
                texto(c, T.t("Nenhum compromisso"), ax, ay + emPixels(14), 14, corPrimaria, Theme.fonteForte, aw);
                texto(c, T.t("Nada nos próximos 7 dias"), ax, ay + emPixels(14) + emPixels(17), 12.5f, corSecundaria, null, aw);
            } else {
                // Each row advances ay by its own height plus 10 dp.
                for (int i = 0; i < Math.min(max, eventos.size()); i++)
                    ay += evento(c, eventos.get(i), ax, ay, aw) + 10 * densidade;
            }
        }

        // Minicalendário do mês: cabeçalho com as letras dos dias e o dia de
        // hoje num círculo cheio.
        void desenharMes(Canvas c, float x, float y, float w, float h) {
            Calendar mes = Calendar.getInstance();
            int hoje = mes.get(Calendar.DAY_OF_MONTH);
            mes.set(Calendar.DAY_OF_MONTH, 1);
            int offset = (mes.get(Calendar.DAY_OF_WEEK) - mes.getFirstDayOfWeek() + 7) % 7;
            int dias = mes.getActualMaximum(Calendar.DAY_OF_MONTH);
            int semanas = (offset + dias + 6) / 7;
            float cw = w / 7, ch = h / (semanas + 1);
            String[] letras = new String[7];
            Calendar d = Calendar.getInstance();
            for (int i = 0; i < 7; i++) {
                // Wraps the weekday numbers 1..7 from the first day. Example: Monday first (2)
                // with i = 6 gives (2 + 6 - 1) % 7 + 1 = 1, Sunday.
                d.set(Calendar.DAY_OF_WEEK, (d.getFirstDayOfWeek() + i - 1) % 7 + 1);
                letras[i] = DateFormat.format("EEEEE", d).toString().toUpperCase(Locale.getDefault());
            }
            for (int i = 0; i < 7; i++)
                texto(c, letras[i], x + i * cw + cw / 2, y + ch * 0.7f, 10.5f, corSecundaria, Theme.fonteForte, Paint.Align.CENTER, 0);
            for (int dia = 1; dia <= dias; dia++) {
                int idx = offset + dia - 1;
                // The column is idx % 7 and the row idx / 7, shifted down one row for the letter
                // header.
                float cx = x + (idx % 7) * cw + cw / 2;
                float cy = y + (idx / 7 + 1) * ch + ch / 2;
                // Today's circle has 46% of the smaller cell side as radius, and its number
                // switches to the on-accent colour.
                if (dia == hoje) circulo(c, cx, cy, Math.min(cw, ch) * 0.46f, Theme.destaque);
                texto(c, String.valueOf(dia), cx, cy + emPixels(4), 11.5f,
                        dia == hoje ? Theme.sobreDestaque : corPrimaria,
                        dia == hoje ? Theme.fonteForte : null, Paint.Align.CENTER, 0);
            }
        }

        /**
         * Stacks the weekday abbreviation and the fitted day number; the next event is added only
         * when taller than 150 dp and there is one to show.
         */
        @Override void estreito(Canvas c, float x, float y, float w, float h) {
            if (!permitido() && !exemplo) {
                aviso(c, x, y, w, h, "calendario", T.t("Agenda"), "");
                return;
            }
            if (exemplo && eventos.isEmpty()) eventos = exemplos();
            Date hoje = new Date();
            String diaSem = DateFormat.format("EEE", hoje).toString().replace(".", "")
                    .toUpperCase(Locale.getDefault());
            String num = DateFormat.format("d", hoje).toString();
            float m = 10 * densidade, cx = x + w / 2;
            boolean temEvento = h > 150 * densidade && !eventos.isEmpty();
            float tam = caber(num, 34, w - 2 * m, Theme.fonte);
            float blocoH = emPixels(11) + 4 * densidade + emPixels(tam);
            // The block is centred vertically, counting the event lines when present, and kept at
            // least m below the top.
            float ey = y + Math.max(m, (h - (blocoH + (temEvento ? emPixels(28) + 8 * densidade : 0))) / 2);
            texto(c, diaSem, cx, ey + emPixels(11), 11, Theme.destaque, Theme.fonteForte, Paint.Align.CENTER, w - 2 * m);
            float numY = ey + emPixels(11) + 2 * densidade + emPixels(tam);
            texto(c, num, cx, numY, tam, corPrimaria, Theme.fonte, Paint.Align.CENTER, 0);
            if (temEvento) {
                Evento e = eventos.get(0);
                texto(c, e.titulo, cx, numY + 8 * densidade + emPixels(13), 12, corPrimaria, Theme.fonteForte, Paint.Align.CENTER, w - 2 * m);
                texto(c, quando(e), cx, numY + 8 * densidade + emPixels(13) + emPixels(14), 11, corSecundaria, null, Paint.Align.CENTER, w - 2 * m);
            }
        }

        /**
         * Without permission a tap asks for it; with it, a tap opens the agenda.
         */
        @Override void tocar() {
            if (!permitido()) launcher.pedirPermissao(android.Manifest.permission.READ_CALENDAR);
            else launcher.abrirAgenda();
        }
    }

    // Música

    static final class CMusica extends Cartao {
        /**
         * The chosen session; cb is registered on it, and every switch in escolher unregisters the
         * old one first.
         */
        MediaController musica;
        /**
         * The 12×12 copy is stretched with bitmap filtering over the whole card, which spreads the
         * art into soft colour areas behind the text.
         */
        Bitmap desfoque, capa;  // desfoque = capa reduzida para o fundo; capa = nítida
        /**
         * Set when listing media sessions throws SecurityException; the card then shows an access
         * prompt.
         */
        boolean semAcesso;
        MediaSessionManager.OnActiveSessionsChangedListener sessoes;

        CMusica(Launcher l) {
            super(l);
        }

        /**
         * A playback change re-arms the one-second clock, a metadata change fetches the art again,
         * and a destroyed session clears the choice.
         */
        final MediaController.Callback cb =
                new MediaController.Callback() {
                    @Override public void onPlaybackStateChanged(PlaybackState s) { relogioRapido(); invalidate(); }
                    @Override public void onMetadataChanged(MediaMetadata m) { pegarCapa(); invalidate(); }
                    @Override public void onSessionDestroyed() { escolher(null); invalidate(); }
                };

        /**
         * While playing or buffering the relogio loop ticks every second to move the progress bar;
         * otherwise it returns 0 and the loop stops after that run.
         */
        @Override long intervalo() { return tocando() ? 1_000 : 0; }

        /**
         * Needed because the loop stops itself once playback stops: when playback resumes, this
         * posts relogio again, only if the window is visible. Removing first avoids two loops.
         */
        void relogioRapido() {
            manipulador.removeCallbacks(relogio);
            if (getWindowVisibility() == VISIBLE && tocando()) manipulador.postDelayed(relogio, 1_000);
        }

        @Override boolean fundoProprio() { return true; }

        /**
         * Sessions are listed on behalf of the NotifService component. The change listener picks a
         * session again on every update.
         */
        @Override void ligar() {
            try {
                var sm = (MediaSessionManager)
                        getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                var quem = new ComponentName(getContext(), NotifService.class);
                sessoes = list -> { escolher(list); invalidate(); };
                sm.addOnActiveSessionsChangedListener(sessoes, quem);
                escolher(sm.getActiveSessions(quem));
                semAcesso = false;
            } catch (SecurityException e) { semAcesso = true; }
        }
        /**
         * When access was missing, each run of the loop, such as the one when the window becomes
         * visible, tries ligar again.
         */
        @Override void atualizar() { if (semAcesso) ligar(); }
        @Override void desligar() {
            if (musica != null) musica.unregisterCallback(cb);
            if (sessoes != null) {
                try {
                    ((MediaSessionManager)
                            getContext().getSystemService(Context.MEDIA_SESSION_SERVICE))
                            .removeOnActiveSessionsChangedListener(sessoes);
                } catch (Exception ignored) { }
            }
        }

        // Prefere a sessão que está tocando; se nenhuma, a primeira da lista.
        void escolher(List<MediaController> list) {
            if (musica != null) musica.unregisterCallback(cb);
            musica = null;
            if (list != null && !list.isEmpty()) {
                musica = list.get(0);
                for (var c : list) {
                    var st = c.getPlaybackState();
                    if (st != null && st.getState() == PlaybackState.STATE_PLAYING) {
                        musica = c;
                        break;
                    }
                }
                musica.registerCallback(cb, manipulador);
            }
            pegarCapa();
            relogioRapido();
        }

        /**
         * Tries album art, then general art, then the display icon. The 12×12 copy is rebuilt only
         * when the bitmap reference changes, so repeated metadata callbacks with the same image
         * skip the scaling.
         */
        void pegarCapa() {
            var md = musica == null ? null : musica.getMetadata();
            Bitmap b = md == null ? null : md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (b == null && md != null) b = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (b == null && md != null) b = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
            if (b != capa) {
                capa = b;
                desfoque = b == null ? null : Bitmap.createScaledBitmap(b, 12, 12, true);
            }
        }

        /**
         * Buffering counts as playing, so the pause glyph and the one-second clock stay on while a
         * track loads.
         */
        boolean tocando() {
            if (musica == null) return false;
            var st = musica.getPlaybackState();
            return st != null && (st.getState() == PlaybackState.STATE_PLAYING
                    || st.getState() == PlaybackState.STATE_BUFFERING);
        }

        /**
         * With art, the stretched 12×12 copy is clipped to the rounded rectangle and darkened;
         * without art, a diagonal gradient runs from the accent mixed 45% with black to 80% with
         * black. Neither branch draws the glass border.
         */
        @Override void desenharFundo(Canvas c, float raio) {
            pincel.setStyle(Paint.Style.FILL);
            if (desfoque != null) {
                c.save();
                var p = new Path();
                p.addRoundRect(retangulo, raio, raio, Path.Direction.CW);
                c.clipPath(p);
                var bp = new Paint(Paint.FILTER_BITMAP_FLAG);
                c.drawBitmap(desfoque, null, retangulo, bp);
                c.drawColor(0x73000000); // escurece para o texto
                c.restore();
            } else {
                int a = Theme.misturar(Theme.destaque, 0xFF000000, 0.45f),
                        b = Theme.misturar(Theme.destaque, 0xFF000000, 0.8f);
                pincel.setAlpha(255);   // the controls leave a translucent alpha behind
                pincel.setShader(new LinearGradient(retangulo.left, retangulo.top,
                        retangulo.right, retangulo.bottom, a, b, Shader.TileMode.CLAMP));
                c.drawRoundRect(retangulo, raio, raio, pincel);
                pincel.setShader(null);
            }
        }

        // a capa arredondada na posição e tamanho pedidos, ou um quadradinho
        // translúcido com nota se a sessão não trouxe imagem.
        void capaEm(Canvas c, float x, float y, float t) {
            var r = new RectF(x, y, x + t, y + t);
            float raio = t * 0.16f;
            if (capa != null) {
                c.save();
                var p = new Path();
                p.addRoundRect(r, raio, raio, Path.Direction.CW);
                c.clipPath(p);
                c.drawBitmap(capa, null, r, new Paint(Paint.FILTER_BITMAP_FLAG));
                c.restore();
            } else {
                pincel.setStyle(Paint.Style.FILL);
                pincel.setColor(0x33FFFFFF);
                c.drawRoundRect(r, raio, raio, pincel);
                glifo(c, "musica", x + t / 2 - t * 0.2f, y + t / 2 - t * 0.2f,
                        t * 0.4f / densidade, 0xE6FFFFFF);
            }
        }

        // anterior · play/pause · próxima, centrados em (cx, cy), com base no
        // tamanho dado (o central é um pouco maior).
        void controles(Canvas c, float cx, float cy, float t) {
            String[] g = {"anterior", tocando() ? "pause" : "play", "proximo"};
            float passo = t * 2.2f;
            for (int i = 0; i < 3; i++) {
                float bx = cx + (i - 1) * passo;
                float s = i == 1 ? t * 1.25f : t;
                if (i == 1) circulo(c, bx, cy, s * 0.95f, 0x33FFFFFF);
                glifo(c, g[i], bx - s / 2, cy - s / 2, s / densidade, 0xFFFFFFFF);
                // A final copy of i for the lambda, which cannot capture the changing loop
                // variable.
                final int o = i;
                zona(bx - passo / 2, cy - t * 1.3f, bx + passo / 2, cy + t * 1.3f,
                        () -> comando(o));
            }
        }

        /**
         * 0 skips back, 2 skips forward and 1 toggles according to the current state; with no
         * session nothing happens.
         */
        void comando(int o) {
            if (musica == null) return;
            var c = musica.getTransportControls();
            if (o == 0) c.skipToPrevious();
            else if (o == 2) c.skipToNext();
            else if (tocando()) c.pause();
            else c.play();
        }

        // Posição interpolada pelo tempo decorrido (a sessão só manda a base).
        float progresso() {
            if (musica == null) return 0f;
            var m = musica.getMetadata();
            var s = musica.getPlaybackState();
            long total = m == null ? 0 : m.getLong(MediaMetadata.METADATA_KEY_DURATION);
            if (total <= 0 || s == null) return -1f;
            long pos = s.getPosition();
            if (s.getState() == PlaybackState.STATE_PLAYING) {
                long dt = SystemClock.elapsedRealtime() - s.getLastPositionUpdateTime();
                pos += (long) (dt * s.getPlaybackSpeed());
            }
            return Math.max(0, Math.min(1f, pos / (float) total));
        }

        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            if (semAcesso && !exemplo) {
                aviso(c, x, y, w, h, "musica", T.t("Música"),
                        T.t("Toque para permitir o acesso às notificações"));
                return;
            }
            var md = musica == null ? null : musica.getMetadata();
            String titulo = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_TITLE);
            String artista = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_ARTIST);
            // Fallback text for a missing title or artist depends on whether any session exists;
            // an existing session with no artist shows an empty line.
            if (titulo == null) titulo = musica == null ? T.t("Nada tocando") : T.t("Tocando agora");
            if (artista == null) artista = musica == null ? T.t("Toque para abrir a música") : "";
            float m = 16 * densidade;
            float prog = progresso();
            // In preview with no session, sample text and a 38% bar are shown instead.
            if (exemplo && musica == null) {
                titulo = T.t("Sua música favorita");
                artista = T.t("Artista");
                prog = 0.38f;
            }
            boolean controles = musica != null || exemplo;
            if (fam.equals("l")) {
                // faixa: capa quadrada à esquerda, controles à direita
                float ch = h - 24 * densidade;
                capaEm(c, x + 12 * densidade, y + 12 * densidade, ch);
                boolean grande = w > 280 * densidade;
                float tx = x + 12 * densidade + ch + 12 * densidade;
                // The text stops before the controls: 120 dp are reserved for three buttons, 52 dp
                // for the single one.
                float rxLimite = x + w - (grande ? 120 : 52) * densidade;
                texto(c, titulo, tx, y + h / 2 - 2 * densidade, 14, 0xFFFFFFFF, Theme.fonteForte, rxLimite - tx);
                texto(c, artista, tx, y + h / 2 + emPixels(15), 12.5f, 0xCCFFFFFF, null, rxLimite - tx);
                if (controles && grande) controles(c, x + w - 60 * densidade, y + h / 2, 18 * densidade);
                else if (controles) {
                    float bx = x + w - 30 * densidade, by = y + h / 2;
                    circulo(c, bx, by, 17 * densidade, 0x33FFFFFF);
                    glifo(c, tocando() ? "pause" : "play", bx - 9 * densidade, by - 9 * densidade, 18, 0xFFFFFFFF);
                    zona(bx - 24 * densidade, by - 24 * densidade, bx + 24 * densidade, by + 24 * densidade,
                            () -> comando(1));
                }
                return;
            }
            if (fam.equals("p")) {
                // capa no canto superior esquerdo, play redondo no direito,
                // título e artista no rodapé.
                float cq = Math.min(w, h) * 0.42f;
                capaEm(c, x + m, y + m, cq);
                if (controles) {
                    float bx = x + w - m - 20 * densidade, by = y + m + 20 * densidade;
                    circulo(c, bx, by, 20 * densidade, 0xFFFFFFFF);
                    glifo(c, tocando() ? "pause" : "play", bx - 10 * densidade, by - 10 * densidade, 20, 0xFF111111);
                    zona(bx - 26 * densidade, by - 26 * densidade, bx + 26 * densidade, by + 26 * densidade, () -> comando(1));
                }
                // When a bar is shown the text baseline rises 8 dp to clear it.
                float infBase = y + h - m - (prog >= 0 ? 8 * densidade : 0);
                texto(c, titulo, x + m, infBase - emPixels(16), 14, 0xFFFFFFFF, Theme.fonteForte, w - 2 * m);
                texto(c, artista, x + m, infBase, 12.5f, 0xCCFFFFFF, null, w - 2 * m);
                if (prog >= 0) barra(c, x + m, y + h - m - 2 * densidade, w - 2 * m, 3 * densidade, prog, 0xFFFFFFFF, 0x40FFFFFF);
                return;
            }
            if (fam.equals("g")) {
                // capa centrada no topo e o resto empilhado embaixo, centrado.
                float cq = Math.min(w - 2 * m, h * 0.5f);
                capaEm(c, x + w / 2 - cq / 2, y + m, cq);
                float my = y + m + cq + 14 * densidade;
                texto(c, titulo, x + w / 2, my + emPixels(16), 16, 0xFFFFFFFF, Theme.fonteForte, Paint.Align.CENTER, w - 2 * m);
                texto(c, artista, x + w / 2, my + emPixels(16) + emPixels(18), 13, 0xCCFFFFFF, null, Paint.Align.CENTER, w - 2 * m);
                float barY = my + emPixels(16) + emPixels(18) + 16 * densidade;
                if (prog >= 0) barra(c, x + m, barY, w - 2 * m, 4 * densidade, prog, 0xFFFFFFFF, 0x40FFFFFF);
                // The controls are centred between the bar and the bottom padding, shifted down 4
                // dp.
                if (controles) controles(c, x + w / 2, (barY + y + h - m) / 2 + 4 * densidade, 22 * densidade);
                return;
            }
            // horizontal (padrão): capa quadrada à esquerda, texto em cima e
            // barra + controles embaixo. Limitar pela altura mantém a capa
            // quadrada e os controles dentro do cartão em qualquer largura.
            float cq = Math.min(h - 2 * m, w * 0.4f);
            capaEm(c, x + m, y + m, cq);
            float tx = x + m + cq + 14 * densidade;
            float tw = x + w - m - tx;
            texto(c, titulo, tx, y + m + emPixels(15), 15, 0xFFFFFFFF, Theme.fonteForte, tw);
            texto(c, artista, tx, y + m + emPixels(15) + emPixels(17), 12.5f, 0xCCFFFFFF, null, tw);
            if (prog >= 0) barra(c, tx, y + m + emPixels(15) + emPixels(17) + 12 * densidade, tw, 3 * densidade, prog, 0xFFFFFFFF, 0x40FFFFFF);
            if (controles) controles(c, tx + tw / 2, y + h - m - 18 * densidade, 20 * densidade);
        }

        /**
         * When the card is more than 56 dp taller than wide and has something to control, the
         * button moves below the art; otherwise it sits over the art's centre with a radius of at
         * most 18 dp or 28% of the art. Example: 120×200 dp gives art of min(100, 128) = 100 dp at
         * a top of max(10, 24) = 24 dp.
         */
        @Override void estreito(Canvas c, float x, float y, float w, float h) {
            if (semAcesso && !exemplo) {
                aviso(c, x, y, w, h, "musica", T.t("Música"), "");
                return;
            }
            float m = 10 * densidade;
            boolean nudge = h - w > 56 * densidade && (musica != null || exemplo);
            float cq = Math.min(w - 2 * m, h - 2 * m - (nudge ? 52 * densidade : 0));
            float cx = x + w / 2;
            float cy0 = Math.max(m, (h - cq - (nudge ? 52 * densidade : 0)) / 2) + y;
            capaEm(c, cx - cq / 2, cy0, cq);
            if (musica != null || exemplo) {
                float by = nudge ? cy0 + cq + 30 * densidade : cy0 + cq / 2;
                float br = nudge ? 20 * densidade : Math.min(18 * densidade, cq * 0.28f);
                circulo(c, cx, by, br, nudge ? 0xFFFFFFFF : 0xE6FFFFFF);
                glifo(c, tocando() ? "pause" : "play", cx - br / 2, by - br / 2, br / densidade, 0xFF111111);
                zona(cx - br - 8 * densidade, by - br - 8 * densidade, cx + br + 8 * densidade, by + br + 8 * densidade,
                        () -> comando(1));
            }
        }

        /**
         * With no access, the user is asked for it; with a session, its app opens; otherwise the
         * system's music app selector is used.
         */
        @Override void tocar() {
            if (semAcesso) launcher.pedirAcessoNotificacoes();
            else if (musica != null) launcher.abrirPacote(musica.getPackageName());
            else launcher.abrirIntent(Intent.makeMainSelectorActivity(
                    Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
        }
    }

    // Bateria

    static final class CBateria extends Cartao {
        /**
         * These fields are filled by ler from the battery intent; carga stays -1 until a level
         * arrives, and the layouts show a dash for it.
         */
        boolean carregando;
        int plug;
        BroadcastReceiver rec;
        int saude;
        int temp;
        int volts;
        int carga = -1;

        CBateria(Launcher l) { super(l); }

        /**
         * No periodic refresh: updates arrive only through the battery broadcasts.
         */
        @Override long intervalo() { return 0; }

        /**
         * ACTION_BATTERY_CHANGED is a sticky broadcast, so the current state reaches ler right
         * after registering, without waiting for a change.
         */
        @Override void ligar() {
            rec = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { ler(intent); }
            };
            getContext().registerReceiver(rec, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        // lê o último estado fixo da bateria, sem esperar um broadcast novo
        @Override void prever() {
            Intent intent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) ler(intent);
        }

        /**
         * The level becomes a percentage of the scale, which is at least 1; a missing level gives
         * -1. Example: level 57 of 100 gives 57; level 3 of 5 gives 60. Charging covers both the
         * charging and full states.
         */
        void ler(Intent intent) {
            int nivel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int escala = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            carga = nivel >= 0 ? nivel * 100 / Math.max(1, escala) : -1;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            carregando = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            saude = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            volts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            invalidate();
        }

        @Override void desligar() {
            try { getContext().unregisterReceiver(rec); } catch (Exception ignored) { }
        }

        /**
         * Charging overrides the level; otherwise 0–20% uses the low colour and everything else,
         * including an unknown level, the accent.
         */
        int corCarga() { return carregando ? 0xFF34C759 : carga >= 0 && carga <= 20 ? 0xFFE5534B : Theme.destaque; }

        /**
         * At 100% or more a charging battery shows complete. The remaining time comes from
         * computeChargeTimeRemaining (API 28 and later) and is shown only when positive. Example:
         * 5,400,000 ms is 90 minutes, shown as 1 h 30 min; under a minute shows 1 min.
         */
        String estado() {
            if (carregando) {
                long resta = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        resta = ((BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE))
                                .computeChargeTimeRemaining();
                    } catch (Exception ignored) { }
                }
                if (carga >= 100) return T.t("Carga completa");
                if (resta > 0) {
                    long min = resta / 60_000L;
                    return min >= 60 ? T.f("Completa em %d h %d min", min / 60, min % 60)
                            : T.f("Completa em %d min", Math.max(1L, min));
                }
                return T.t("Carregando");
            }
            return carga >= 0 && carga <= 20 ? T.t("Bateria fraca: hora de carregar") : T.t("Na bateria");
        }

        // Anel da carga com o % no meio (ou o ícone, se sp <= 0).
        void centro(Canvas c, float cx, float cy, float r, float esp, float sp) {
            anel(c, cx, cy, r, esp, carga / 100f, corCarga(), Theme.comAlfa(corPrimaria, 30));
            if (sp <= 0) {
                float g = r * 0.9f;
                glifo(c, carregando ? "carga" : "bateria", cx - g / 2, cy - g / 2, g / densidade, corCarga());
            } else {
                String s = carga < 0 ? "—" : carga + "%";
                float tam = caber(s, sp, (r - esp) * 1.5f, Theme.fonteForte);
                texto(c, s, cx, cy + emPixels(tam) * 0.36f, tam, corPrimaria, Theme.fonteForte, Paint.Align.CENTER, 0);
                if (carregando)
                    glifo(c, "carga", cx - 7 * densidade, cy - emPixels(tam) * 0.36f - 18 * densidade, 14, corCarga());
            }
        }

        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            float m = 16 * densidade;
            if (fam.equals("l")) {
                // In the strip the ring radius is half the height minus 16 dp, and the text starts
                // 14 dp after the ring.
                float r = h / 2 - 16 * densidade;
                centro(c, x + m + r, y + h / 2, r, 5 * densidade, 12);
                float tx = x + m + 2 * r + 14 * densidade;
                texto(c, T.t("Bateria"), tx, y + h / 2 - 2 * densidade, 14, corPrimaria, Theme.fonteForte, x + w - tx - m);
                texto(c, estado(), tx, y + h / 2 + emPixels(15), 12.5f, corSecundaria, null, x + w - tx - m);
            } else if (fam.equals("p")) {
                float r = Math.min(w, h) * 0.25f;
                centro(c, x + w / 2, y + m + r + 6 * densidade, r, 9 * densidade, 20);
                texto(c, T.t("Bateria"), x + w / 2, y + h - m - emPixels(15), 13.5f, corPrimaria, Theme.fonteForte, Paint.Align.CENTER, w - 2 * m);
                texto(c, estado(), x + w / 2, y + h - m, 11.5f, corSecundaria, null, Paint.Align.CENTER, w - 2 * m);
            } else {
                boolean grande = fam.equals("g");
                // "g" gives the top 45% of the height to the ring and its text, and the rest to
                // the four detail tiles.
                float topo = grande ? h * 0.45f : h;
                // The ring radius is capped at 50 dp.
                float r = Math.min(Math.min(topo, w) / 2 - m - 4 * densidade, 50 * densidade);
                centro(c, x + m + r + 8 * densidade, y + topo / 2, r, 10 * densidade, 0);
                float tx = x + m + 2 * r + 30 * densidade;
                float tw = x + w - m - tx;
                texto(c, carga < 0 ? "—" : carga + "%", tx, y + topo / 2 - 4 * densidade, 34, corPrimaria, Theme.fonteFina, tw);
                texto(c, estado(), tx, y + topo / 2 + emPixels(18), 13, corSecundaria, null, tw);
                // A negative level is raised to 0 so the bar shows its empty dot.
                barra(c, tx, y + topo / 2 + emPixels(18) + 12 * densidade, tw, 6 * densidade, Math.max(0, carga) / 100f,
                        corCarga(), Theme.comAlfa(corPrimaria, 30));
                if (grande) {
                    // quatro blocos de detalhe: temperatura, saúde, tensão e fonte
                    String[][] info = {
                            {"termometro", T.t("Temperatura"),
                                    temp == 0 ? "—" : String.format(Locale.getDefault(), "%.1f °C", temp / 10f)},
                            {"escudo", T.t("Saúde"), saudeTexto()},
                            {"energia", T.t("Tensão"),
                                    volts == 0 ? "—" : String.format(Locale.getDefault(), "%.2f V", volts / 1000f)},
                            {"bateria", T.t("Ligado em"), plugTexto()}
                    };
                    float gy = y + topo + 4 * densidade;
                    // A 2×2 grid with 10 dp gaps; i % 2 picks the column and i / 2 the row.
                    float bw = (w - 2 * m - 10 * densidade) / 2;
                    float bh = (y + h - m - gy - 10 * densidade) / 2;
                    for (int i = 0; i < 4; i++) {
                        float bx = x + m + (i % 2) * (10 * densidade + bw);
                        float by = gy + (i / 2) * (10 * densidade + bh);
                        pincel.setStyle(Paint.Style.FILL);
                        pincel.setShader(null);
                        pincel.setColor(Theme.comAlfa(corPrimaria, 14));
                        c.drawRoundRect(new RectF(bx, by, bx + bw, by + bh), 16 * densidade, 16 * densidade, pincel);
                        glifo(c, info[i][0], bx + 12 * densidade, by + 12 * densidade, 18, Theme.destaque);
                        texto(c, info[i][1], bx + 12 * densidade, by + bh - 12 * densidade - emPixels(17), 11.5f, corSecundaria, null, bw - 24 * densidade);
                        texto(c, info[i][2], bx + 12 * densidade, by + bh - 12 * densidade, 15, corPrimaria, Theme.fonteForte, bw - 24 * densidade);
                    }
                }
            }
        }

        /**
         * The label is added when the card is more than 30 dp taller than wide. The ring is at
         * least 5 dp thick, or 17% of its radius when that is larger.
         */
        @Override void estreito(Canvas c, float x, float y, float w, float h) {
            float m = 10 * densidade;
            boolean rotulo = h - w > 30 * densidade;
            float r = Math.min(w, h - (rotulo ? 34 * densidade : 0)) / 2 - m;
            float esp = Math.max(5 * densidade, 0.17f * r);
            float cy = y + (rotulo ? m + r + 4 * densidade : h / 2);
            centro(c, x + w / 2, cy, r, esp, 20);
            if (rotulo)
                texto(c, T.t("Bateria"), x + w / 2, cy + r + esp / 2 + emPixels(17), 12.5f, corPrimaria, Theme.fonteForte, Paint.Align.CENTER, w - 2 * m);
        }

        /**
         * Health codes not listed map to a dash.
         */
        String saudeTexto() {
            return switch (saude) {
                case BatteryManager.BATTERY_HEALTH_GOOD -> T.t("Boa");
                case BatteryManager.BATTERY_HEALTH_OVERHEAT -> T.t("Quente demais");
                case BatteryManager.BATTERY_HEALTH_DEAD -> T.t("Gasta");
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> T.t("Tensão alta");
                case BatteryManager.BATTERY_HEALTH_COLD -> T.t("Fria");
                default -> "—";
            };
        }

        /**
         * Any other plug code, including 0 for not plugged, shows the unplugged text.
         */
        String plugTexto() {
            return switch (plug) {
                case BatteryManager.BATTERY_PLUGGED_AC -> T.t("Tomada");
                case BatteryManager.BATTERY_PLUGGED_USB -> "USB";
                case BatteryManager.BATTERY_PLUGGED_WIRELESS -> T.t("Sem fio");
                default -> T.t("Desligado");
            };
        }

        /**
         * A tap anywhere outside zones opens the system's power usage summary.
         */
        @Override void tocar() {
            launcher.abrirIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
        }
    }

    // Controles rápidos

    static final class CAtalhos extends Cartao {
        /**
         * Each row holds the action key, the glyph name and the label. Their order is the grid
         * order, and the grid shows only as many as fit.
         */
        static final String[][] TODOS = {
                {"lanterna", "lanterna", "Lanterna"},
                {"wifi", "wifi", "Wi-Fi"},
                {"bluetooth", "bluetooth", "Bluetooth"},
                {"silencio", "lua", "Não perturbe"},
                {"internet", "web", "Internet"},
                {"volume", "som", "Volume"},
                {"camera", "cat_fotos", "Câmera"},
                {"alarme", "relogio", "Alarme"},
        };

        CAtalhos(Launcher l) {
            super(l);
        }

        /**
         * Kept so desligar can unregister exactly this callback; it stays null if registration
         * failed.
         */
        CameraManager.TorchCallback tocha;

        /**
         * Only the torch has a callback, so the other toggles are re-read every 30 seconds to
         * catch changes made elsewhere.
         */
        @Override long intervalo() { return 30_000; }  // para refletir mudanças externas
        /**
         * Torch changes update the launcher's shared lanternaLigada flag, which ligado reads for
         * the "lanterna" tile.
         */
        @Override void ligar() {
            try {
                var cm = (CameraManager)
                        getContext().getSystemService(Context.CAMERA_SERVICE);
                tocha = new CameraManager.TorchCallback() {
                    @Override public void onTorchModeChanged(String id, boolean ligada) {
                        launcher.lanternaLigada = ligada;
                        invalidate();
                    }
                };
                cm.registerTorchCallback(tocha, manipulador);
            } catch (Exception ignored) { tocha = null; }
        }
        @Override void desligar() {
            if (tocha == null) return;
            try {
                ((CameraManager)
                        getContext().getSystemService(Context.CAMERA_SERVICE))
                        .unregisterTorchCallback(tocha);
            } catch (Exception ignored) { }
        }

        /**
         * Only the torch, Wi-Fi, Bluetooth and do-not-disturb tiles have an on state; every other
         * key, and any exception, reads as off. Do-not-disturb counts as on for any interruption
         * filter above INTERRUPTION_FILTER_ALL.
         */
        boolean ligado(String a) {
            try {
                return switch (a) {
                    case "lanterna" -> launcher.lanternaLigada;
                    case "wifi" -> ((WifiManager) getContext().getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
                    case "bluetooth" -> {
                        var bt = BluetoothAdapter.getDefaultAdapter();
                        yield bt != null && bt.isEnabled();
                    }
                    case "silencio" -> ((NotificationManager)
                            getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                            .getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
                    default -> false;
                };
            } catch (Exception e) { return false; }
        }

        /**
         * The torch toggles in place, the volume key only shows the media volume panel, and
         * do-not-disturb switches directly between all and priority when policy access is granted;
         * those three return early. Every other key builds an intent for the launcher to open,
         * with "alarme" reaching the default branch.
         */
        void acionar(String a) {
            Intent i;
            switch (a) {
                case "lanterna" -> { launcher.executar("lanterna"); invalidate(); return; }
                // From Android 10 (Q) the settings panel is used instead of the full settings
                // screen.
                case "wifi" -> i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new Intent(Settings.Panel.ACTION_WIFI)
                        : new Intent(Settings.ACTION_WIFI_SETTINGS);
                case "bluetooth" -> i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                case "internet" -> i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                        : new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                case "silencio" -> {
                    var nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm.isNotificationPolicyAccessGranted()) {
                        boolean off = ligado("silencio");
                        nm.setInterruptionFilter(off
                                ? NotificationManager.INTERRUPTION_FILTER_ALL
                                : NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        Ui.aviso(getContext(), off ? T.t("Não perturbe desligado") : T.t("Não perturbe ligado"));
                        // The redraw is delayed 300 ms so ligado reads the new filter.
                        manipulador.postDelayed(this::invalidate, 300);
                        return;
                    }
                    Ui.aviso(getContext(), T.t("Permita o Emerald em \"Não perturbe\" para ligar daqui"));
                    i = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                }
                case "volume" -> {
                    // mostra o painel de volume da mídia sem mudar o nível
                    var am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_SAME,
                            AudioManager.FLAG_SHOW_UI);
                    return;
                }
                case "camera" -> i = new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                default -> i = new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS);
            }
            launcher.abrirIntent(i);
        }

        /**
         * The grid capacity is capped at the number of actions and the rows are recomputed from
         * what is actually shown. Example: 5 columns by 2 rows gives min(10, 8) = 8 tiles in 2
         * rows; 4 by 1 gives torch, Wi-Fi, Bluetooth and do-not-disturb.
         */
        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            int[] g = grade(w, h);
            int cols = g[0];
            int total = Math.min(cols * g[1], TODOS.length);
            int rows = (total + cols - 1) / cols;
            boolean rotulo = g[2] == 1;
            float m = 12 * densidade;
            float cw = (w - 2 * m) / cols, ch = (h - 2 * m) / rows;
            float rot = rotulo ? emPixels(12) + 6 * densidade : 0;
            // The tile side is the smallest of 70% of the column, the row height minus the label
            // and 6 dp, and 60 dp.
            float glifo = Math.min(Math.min(cw * 0.7f, ch - rot - 6 * densidade), 60 * densidade);
            for (int k = 0; k < total; k++) {
                String[] o = TODOS[k];
                boolean on = ligado(o[0]);
                float cx = x + m + (k % cols) * cw + cw / 2;
                float top = y + m + (k / cols) * ch + (ch - glifo - rot) / 2;
                pincel.setShader(null);
                pincel.setStyle(Paint.Style.FILL);
                // Active tiles are filled with the accent and draw the glyph in the on-accent
                // colour; inactive ones use a translucent primary.
                pincel.setColor(on ? Theme.destaque : Theme.comAlfa(corPrimaria, 22));
                c.drawRoundRect(new RectF(cx - glifo / 2, top, cx + glifo / 2, top + glifo),
                        glifo * 0.32f, glifo * 0.32f, pincel);
                float g2 = glifo * 0.46f;
                glifo(c, o[1], cx - g2 / 2, top + glifo / 2 - g2 / 2, g2 / densidade,
                        on ? Theme.sobreDestaque : corPrimaria);
                if (rotulo)
                    texto(c, T.t(o[2]), cx, top + glifo + 4 * densidade + emPixels(11), 11, corPrimaria, null, Paint.Align.CENTER, cw - 4 * densidade);
                // The zone spans the full column width, from 4 dp above the tile to the bottom of
                // its label.
                zona(cx - cw / 2, top - 4 * densidade, cx + cw / 2, top + glifo + rot, () -> acionar(o[0]));
            }
        }


        /**
         * Taps outside the tiles do nothing; all actions go through the zones.
         */
        @Override void tocar() { }
    }

    // Armazenamento e memória

    static final class CEspaco extends Cartao {
        long discoTotal, discoLivre, ramTotal, ramLivre;

        CEspaco(Launcher l) { super(l); }

        /**
         * Storage figures come from the data partition through StatFs; if that fails the previous
         * values stay. Memory comes from ActivityManager.MemoryInfo.
         */
        @Override void atualizar() {
            try {
                var s = new StatFs(Environment.getDataDirectory().getPath());
                discoTotal = s.getTotalBytes();
                discoLivre = s.getAvailableBytes();
            } catch (Exception ignored) { }
            var am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            var mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            ramTotal = mi.totalMem;
            ramLivre = mi.availMem;
        }

        /**
         * Decimal gigabytes (10^9 bytes), with no decimals from 100 GB up. Example:
         * 128,000,000,000 gives "128 GB" and 54,300,000,000 gives "54.3 GB" in the default
         * locale's format.
         */
        static String gb(long bytes) {
            double g = bytes / 1e9;
            return g >= 100 ? String.format(Locale.getDefault(), "%.0f GB", g)
                    : String.format(Locale.getDefault(), "%.1f GB", g);
        }

        /**
         * Used fraction is 1 minus free over total; an unknown total gives 0 instead of dividing
         * by zero.
         */
        float usoDisco() { return discoTotal <= 0 ? 0 : 1f - discoLivre / (float) discoTotal; }
        float usoRam() { return ramTotal <= 0 ? 0 : 1f - ramLivre / (float) ramTotal; }

        /**
         * Above 90% uses the warning red, above 75% the amber, otherwise the accent.
         */
        int corUso(float uso) { return uso > 0.9f ? 0xFFE5534B : uso > 0.75f ? 0xFFF0A23B : Theme.destaque; }

        // Uma medida (anel % + rótulo + detalhe) centrada em (cx, cy).
        void bloco(Canvas c, float cx, float cy, float r, float esp, float uso, String rotulo, String detalhe) {
            anel(c, cx, cy, r, esp, uso, corUso(uso), Theme.comAlfa(corPrimaria, 30));
            // o % centrado dentro do anel
            String pct = Math.round(uso * 100) + "%";
            float tam = caber(pct, 19, (r - esp) * 1.5f, Theme.fonteForte);
            texto(c, pct, cx, cy + emPixels(tam) * 0.36f, tam, corPrimaria, Theme.fonteForte, Paint.Align.CENTER, 0);
            if (rotulo != null) {
                texto(c, rotulo, cx, cy + r + esp + emPixels(15), 13, corPrimaria, Theme.fonteForte, Paint.Align.CENTER, r * 2.6f);
                texto(c, detalhe, cx, cy + r + esp + emPixels(15) + emPixels(15), 11.5f, corSecundaria, null, Paint.Align.CENTER, r * 2.8f);
            }
        }

        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            // A zero total means nothing has been read yet, so the first draw loads the figures
            // before the one-minute loop does.
            if (discoTotal == 0) atualizar();
            float m = 16 * densidade;
            String di = T.f("%s livres", gb(discoLivre)),
                    ra = T.f("%s livres", gb(ramLivre));
            if (fam.equals("l")) {
                // The strip splits the width into two halves with a margin between them, storage
                // on the left and memory on the right.
                float half = (w - 3 * m) / 2;
                texto(c, T.t("Armazenamento"), x + m, y + h / 2 - 8 * densidade, 13, corPrimaria, Theme.fonteForte, half);
                barra(c, x + m, y + h / 2, half, 6 * densidade, usoDisco(), corUso(usoDisco()), Theme.comAlfa(corPrimaria, 30));
                texto(c, di, x + m, y + h / 2 + 6 * densidade + emPixels(14), 11.5f, corSecundaria, null, half);
                float bx = x + m + half + m;
                texto(c, T.t("Memória"), bx, y + h / 2 - 8 * densidade, 13, corPrimaria, Theme.fonteForte, half);
                barra(c, bx, y + h / 2, half, 6 * densidade, usoRam(), corUso(usoRam()), Theme.comAlfa(corPrimaria, 30));
                texto(c, ra, bx, y + h / 2 + 6 * densidade + emPixels(14), 11.5f, corSecundaria, null, half);
            } else {
                float rotulos = emPixels(15) * 2;
                float pad = rotulos + 8 * densidade;
                if (fam.equals("p")) {
                    // só o armazenamento, com legenda e detalhe embaixo
                    float rr = Math.min(w - 2 * m, h - 2 * m - pad) / 2 - 6 * densidade;
                    bloco(c, x + w / 2, y + m + rr + 6 * densidade, rr, 9 * densidade, usoDisco(),
                            T.t("Armazenamento"), di);
                } else {
                    // Only "g" taller than 300 dp keeps the top 62% for the rings and adds the
                    // free-space button and the used-of-total line below.
                    boolean barraEmpilhada = fam.equals("g") && h > 300 * densidade;
                    float areaH = barraEmpilhada ? h * 0.62f : h;
                    // Each ring gets a quarter of the width inside the margins, or half the ring
                    // area's height less the labels, whichever is smaller, minus 4 dp.
                    float r = Math.min((w - 3 * m) / 4, (areaH - 2 * m - pad) / 2) - 4 * densidade;
                    float cy = y + m + r + 8 * densidade;
                    bloco(c, x + w * 0.27f, cy, r, 10 * densidade, usoDisco(), T.t("Armazenamento"), di);
                    bloco(c, x + w * 0.73f, cy, r, 10 * densidade, usoRam(), T.t("Memória"), ra);
                    if (barraEmpilhada) {
                        float by = y + areaH + 6 * densidade, bh = Math.min(48 * densidade, y + h - m - by);
                        pincel.setStyle(Paint.Style.FILL);
                        pincel.setShader(null);
                        pincel.setColor(Theme.destaqueSuave);
                        RectF r2 = new RectF(x + m, by, x + w - m, by + bh);
                        c.drawRoundRect(r2, bh / 2, bh / 2, pincel);
                        texto(c, T.t("Liberar espaço"), w / 2 + x, by + bh / 2 + emPixels(5), 14, Theme.destaque, Theme.fonteForte, Paint.Align.CENTER, 0);
                        // The pill's zone runs the same action as a tap elsewhere on the card.
                        zona(r2.left, r2.top, r2.right, r2.bottom, () -> tocar());
                        texto(c, T.f("%s de %s usados", gb(discoTotal - discoLivre), gb(discoTotal)),
                                x + w / 2, y + h - m, 11.5f, corSecundaria, null, Paint.Align.CENTER, w - 2 * m);
                    }
                }
            }
        }

        /**
         * The small cell shows the storage ring only; the free amount goes under it when the card
         * is more than 30 dp taller than wide.
         */
        @Override void estreito(Canvas c, float x, float y, float w, float h) {
            if (discoTotal == 0) atualizar();
            float m = 10 * densidade;
            boolean rotulo = h - w > 30 * densidade;
            float r = Math.min(w, h - (rotulo ? 34 * densidade : 0)) / 2 - m;
            float esp = Math.max(5 * densidade, 0.17f * r);
            float cy = y + (rotulo ? m + r + 4 * densidade : h / 2);
            // sem rótulo “Armazenamento” na célula pequena
            bloco(c, x + w / 2, cy, r, esp, usoDisco(), null, null);
            if (rotulo)
                texto(c, T.f("%s livres", gb(discoLivre)), x + w / 2, cy + r + esp / 2 + emPixels(17), 11.5f, corSecundaria, null, Paint.Align.CENTER, w - 2 * m);
        }

        /**
         * A tap opens the internal storage settings.
         */
        @Override void tocar() {
            launcher.abrirIntent(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
        }
    }

    // Sugestões

    static final class CSugestoes extends Cartao {
        List<AppStore.App> apps = new ArrayList<>();

        CSugestoes(Launcher l) { super(l); }

        /**
         * The list is refreshed every five minutes.
         */
        @Override long intervalo() { return 300_000; }

        /**
         * The upper bound on how many apps atualizar collects.
         */
        int quantos() { return 20; }

        /**
         * The most used apps come first; the visible apps fill the list up to the limit, with
         * duplicates skipped through contains.
         */
        @Override void atualizar() {
            AppStore store = AppStore.get(getContext());
            int n = quantos();
            // os mais usados primeiro, completados com os apps visíveis
            List<AppStore.App> lista = new ArrayList<>(store.maisUsados(n));
            for (AppStore.App a : store.visiveis()) {
                if (lista.size() >= n) break;
                if (!lista.contains(a)) lista.add(a);
            }
            apps = lista;
        }

        /**
         * The list is also reloaded whenever the size changes, which also covers the offscreen
         * preview as it is laid out.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            atualizar();
        }

        /**
         * With no apps nothing is drawn and no zones exist, so any tap reaches tocar.
         */
        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            int[] g = grade(w, h);
            int cols = g[0];
            int total = Math.min(g[0] * g[1], apps.size());
            if (total == 0) return;
            int rows = (total + cols - 1) / cols;
            boolean rotulo = g[2] == 1;
            float m = 12 * densidade;
            float cw = (w - 2 * m) / cols, ch = (h - 2 * m) / rows;
            float rot = rotulo ? emPixels(12) + 6 * densidade : 0;
            // The icon size is truncated to whole pixels, so cache lookups and loads use the same
            // exact size.
            int glifo = (int) Math.min(Math.min(cw * 0.66f, ch - rot - 6 * densidade), 60 * densidade);
            IconProvider ip = IconProvider.get(getContext());
            for (int k = 0; k < total; k++) {
                var a = apps.get(k);
                float cx = x + m + (k % cols) * cw + cw / 2;
                float top = y + m + (k / cols) * ch + (ch - glifo - rot) / 2;
                // A cached bitmap is drawn at once. In preview mode a missing one is loaded
                // synchronously so the snapshot has icons; otherwise it loads asynchronously and
                // the card redraws when it arrives, leaving that slot empty for this frame.
                Bitmap ic = ip.emCache(a, glifo);
                // no exemplo o ícone é carregado na hora
                if (ic == null && exemplo) ic = ip.app(a, glifo);
                if (ic == null) {
                    ip.appAsync(a, glifo, b -> invalidate());
                } else {
                    c.drawBitmap(ic, null, new RectF(cx - glifo / 2f, top, cx + glifo / 2f, top + glifo), pincel);
                }
                if (rotulo)
                    texto(c, a.rotulo, cx, top + glifo + 4 * densidade + emPixels(11), 11, corPrimaria, null, Paint.Align.CENTER, cw - 6 * densidade);
                // The zone opens the app, passing this card to abrirApp.
                zona(cx - cw / 2, top - 4 * densidade, cx + cw / 2, top + glifo + rot,
                        () -> launcher.abrirApp(a, this));
            }
        }

        /**
         * A tap outside the icons opens the app drawer.
         */
        @Override void tocar() { launcher.abrirGaveta(null); }
    }

    // Lembretes

    static final class CLembretes extends Cartao {

        CLembretes(Launcher l) {
            super(l);
        }

        /**
         * No periodic refresh: the card redraws after each edit.
         */
        @Override long intervalo() { return 0; }

        // A lista vive inteira em Prefs: {"t":texto,"f":feito}.
        static JSONArray lista() {
            try {
                return new JSONArray(Prefs.s("lembretes").isEmpty()
                        ? "[]" : Prefs.s("lembretes"));
            } catch (Exception e) { return new JSONArray(); }
        }
        static void salvar(JSONArray a) { Prefs.put("lembretes", a.toString()); }

        /**
         * Counts the items whose "f" flag is false or missing.
         */
        int pendentes(JSONArray a) {
            int n = 0;
            for (int i = 0; i < a.length(); i++)
                if (!a.optJSONObject(i).optBoolean("f")) n++;
            return n;
        }

        /**
         * Flips the done flag of item i, saves and redraws. A newly done item is removed 1.6 s
         * later: the list is read again and the first done item with the same text is dropped, so
         * the removal does not depend on the index. Detaching the card cancels this pending
         * removal.
         */
        void marcar(int i) {
            JSONArray a = lista();
            JSONObject o = a.optJSONObject(i);
            if (o == null) return;
            boolean f = !o.optBoolean("f");
            try { o.put("f", f); } catch (Exception ignored) { }
            salvar(a);
            invalidate();
            if (f) {
                // o feito some da lista logo depois
                String t = o.optString("t");
                manipulador.postDelayed(() -> {
                    JSONArray b = lista();
                    JSONArray novo = new JSONArray();
                    boolean tirou = false;
                    for (int i2 = 0; i2 < b.length(); i2++) {
                        JSONObject x = b.optJSONObject(i2);
                        if (!tirou && x.optBoolean("f") && x.optString("t").equals(t)) { tirou = true; continue; }
                        novo.put(x);
                    }
                    salvar(novo);
                    invalidate();
                }, 1600);
            }
        }

        /**
         * Whitespace-only input is ignored; the trimmed text is appended as not done.
         */
        void novo() {
            Ui.pedirTexto(getContext(), T.t("Novo lembrete"), "", false, t -> {
                if (t.trim().isEmpty()) return;
                JSONArray a = lista();
                try { a.put(new JSONObject().put("t", t.trim()).put("f", false)); }
                catch (Exception ignored) { }
                salvar(a);
                invalidate();
            });
        }

        /**
         * The index is the one captured when the dialog opened, while the list is read again when
         * it closes. Clearing the text deletes item i; any other text replaces it, trimmed.
         */
        void editar(int i) {
            JSONObject o = lista().optJSONObject(i);
            if (o == null) return;
            Ui.pedirTexto(getContext(), T.t("Lembrete"), o.optString("t"), false, t -> {
                JSONArray a = lista();
                if (t.trim().isEmpty()) {
                    JSONArray b = new JSONArray();
                    for (int k = 0; k < a.length(); k++) if (k != i) b.put(a.opt(k));
                    salvar(b);
                } else {
                    try { a.optJSONObject(i).put("t", t.trim()); } catch (Exception ignored) { }
                    salvar(a);
                }
                invalidate();
            });
        }

        // Uma linha: bolinha de marcar à esquerda, texto até o fim da largura.
        float item(Canvas c, JSONObject o, int i, float x, float ly, float lw) {
            boolean feito = o.optBoolean("f");
            float bola = 9 * densidade;
            float h = Math.max(bola * 2 + 6 * densidade, emPixels(15) + 10 * densidade);
            float cy = ly + h / 2;
            pincel.setShader(null);
            if (feito) {
                circulo(c, x + bola, cy, bola, Theme.destaque);
                glifo(c, "check", x + bola - 7 * densidade, cy - 7 * densidade, 14, Theme.sobreDestaque);
            } else {
                pincel.setStyle(Paint.Style.STROKE);
                pincel.setStrokeWidth(1.6f * densidade);
                pincel.setColor(Theme.comAlfa(corPrimaria, 110));
                c.drawCircle(x + bola, cy, bola, pincel);
            }
            float tx = x + bola * 2 + 10 * densidade;
            pincelTexto.setStrikeThruText(feito);
            // The text may use the remaining width, that is lw minus the offset of tx from x.
            texto(c, o.optString("t"), tx, cy + emPixels(5), 14, feito ? corSecundaria : corPrimaria, null, lw - tx + x);
            pincelTexto.setStrikeThruText(false);
            // a bolinha marca; o texto abre a edição
            zona(x - 6 * densidade, ly, x + bola * 2 + 8 * densidade, ly + h, () -> marcar(i));
            zona(tx, ly, x + lw, ly + h, () -> editar(i));
            return h;
        }

        @Override void desenhar(Canvas c, float x, float y, float w, float h) {
            JSONArray a = lista();
            // In preview an empty list is replaced by four sample items for this frame only; they
            // are never saved.
            if (exemplo && a.length() == 0) {
                a = new JSONArray();
                for (String t : new String[]{"Comprar pão", "Pagar a conta de luz", "Ligar para a vó", "Regar as plantas"})
                    try { a.put(new JSONObject().put("t", T.t(t)).put("f", false)); } catch (Exception ignored) { }
            }
            float m = 16 * densidade;
            int n = pendentes(a);
            // “+” no canto superior direito (não aparece na faixa)
            float plusX = x + w - m - 13 * densidade, plusY = y + m + 13 * densidade;
            // The add button and its 48 dp-wide zone are skipped in the strip.
            if (!fam.equals("l")) {
                circulo(c, plusX, plusY, 14 * densidade, Theme.destaqueSuave);
                glifo(c, "mais", plusX - 9 * densidade, plusY - 9 * densidade, 18, Theme.destaque);
                zona(plusX - 24 * densidade, plusY - 24 * densidade, plusX + 24 * densidade, plusY + 24 * densidade, this::novo);
            }

            if (fam.equals("l")) {
                if (a.length() == 0) {
                    aviso(c, x, y, w, h, "check", T.t("Lembretes"), T.t("Toque para adicionar"));
                    return;
                }
                float lw = w - 2 * m - 50 * densidade;
                // The strip shows the first item and, at the right, the number still pending.
                item(c, a.optJSONObject(0), 0, x + m, y + h / 2 - 14 * densidade, lw);
                texto(c, String.valueOf(n), x + w - m, y + h / 2 + emPixels(9), 26, Theme.destaque, Theme.fonteForte, Paint.Align.RIGHT, 0);
                return;
            }
            float lx, lwd, ly;
            // "m" puts the pending count and title in a left column and the list from 36% of the
            // width, leaving 34 dp at the right for the add button.
            if (fam.equals("m")) {
                // bloco do número à esquerda, lista à direita
                texto(c, String.valueOf(n), x + m, y + m + emPixels(34), 36, Theme.destaque, Theme.fonteForte, 0);
                texto(c, T.t("Lembretes"), x + m, y + m + emPixels(34) + emPixels(18), 14, corPrimaria, Theme.fonteForte, w * 0.3f);
                lx = x + w * 0.36f;
                lwd = x + w - m - 34 * densidade - lx;
                ly = y + m - 2 * densidade;
            } else {
                texto(c, T.t("Lembretes"), x + m, y + m + emPixels(15), 15, Theme.destaque, Theme.fonteForte, w * 0.6f);
                lx = x + m;
                lwd = w - 2 * m;
                ly = y + m + emPixels(15) + 12 * densidade;
            }
            if (a.length() == 0) {
                texto(c, T.t("Nada por enquanto."), lx, ly + emPixels(16), 13.5f, corSecundaria, null, lwd);
                texto(c, T.t("Toque no + para adicionar"), lx, ly + emPixels(16) + emPixels(18), 12, corSecundaria, null, lwd);
                return;
            }
            for (int i = 0; i < a.length(); i++) {
                // When the next row would pass the bottom padding by more than 4 dp, the number of
                // items left is printed and the loop stops. Example: 7 items of which 4 fit gives
                // "+3" at i = 4.
                if (ly + 24 * densidade > y + h - m + 4 * densidade) {
                    texto(c, T.f("+%d mais", a.length() - i), lx, y + h - m + 2 * densidade,
                            11.5f, corSecundaria, null, lwd);
                    break;
                }
                ly += item(c, a.optJSONObject(i), i, lx, ly, lwd);
            }
        }

        /**
         * Only the pending count and the title are shown; an empty list in preview counts 4,
         * matching the four sample items.
         */
        @Override void estreito(Canvas c, float x, float y, float w, float h) {
            JSONArray a = lista();
            int n = exemplo && a.length() == 0 ? 4 : pendentes(a);
            float m = 10 * densidade, cx = x + w / 2;
            float tam = caber(String.valueOf(n), 34, w - 2 * m, Theme.fonteForte);
            float bloco = emPixels(tam) + emPixels(16);
            float ey = y + Math.max(m, (h - bloco) / 2);
            texto(c, String.valueOf(n), cx, ey + emPixels(tam) * 0.85f, tam, Theme.destaque, Theme.fonteForte, Paint.Align.CENTER, 0);
            texto(c, T.t("Lembretes"), cx, ey + emPixels(tam) * 0.85f + emPixels(16), 12, corPrimaria, Theme.fonteForte, Paint.Align.CENTER, w - 2 * m);
        }

        /**
         * A tap outside the rows and the add button opens the new-reminder dialog.
         */
        @Override void tocar() { novo(); }
    }

    // Um compromisso da agenda.
    static final class Evento {
        /**
         * An opaque colour for the event's marker, taken from the calendar or the accent.
         */
        int cor;
        boolean diaTodo;
        long fim;
        /**
         * The instance's event id; -1 marks a sample event that opens nothing.
         */
        long id;
        long inicio;
        String local;
        String titulo;
    }

    // Retrato do clima usado no desenho: o atual (de Clima) ou o de exemplo.
    static final class Tempo {
        /**
         * Built once in the static block when the class is loaded. Its hour names start at that
         * hour, so loading at 22 gives 22h, 23h, 00h, 01h, 02h and 03h, and the day dates start
         * from that moment.
         */
        static final Tempo EXEMPLO;
        int codigo;
        int maxima;
        int minima;
        /**
         * false for the sample, which makes primeiraHora and primeiroDia start at index 0.
         */
        boolean real;
        /**
         * Integer.MIN_VALUE means no data; temDados tests exactly this value.
         */
        int temperatura = Integer.MIN_VALUE;
        boolean dia = true;
        int[] horaTemp = new int[0];
        int[] horaCod = new int[0];
        int[] diaMax = new int[0];
        int[] diaMin = new int[0];
        int[] diaCod = new int[0];
        boolean[] horaDia = new boolean[0];
        String[] horaNome = new String[0];
        long[] diaData = new long[0];
        long[] horaData = new long[0];

        static {
            EXEMPLO = new Tempo();
            Tempo t = EXEMPLO;
            t.temperatura = 24;
            t.codigo = 1;
            t.maxima = 27;
            t.minima = 18;
            t.horaTemp = new int[]{24, 25, 26, 26, 25, 23};
            t.horaCod = new int[]{1, 1, 2, 3, 61, 3};
            t.horaDia = new boolean[]{true, true, true, true, true, true};
            int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            t.horaNome = new String[6];
            for (int i = 0; i < 6; i++)
                t.horaNome[i] = String.format(Locale.ROOT, "%02dh", (hora + i) % 24);
            t.diaMax = new int[]{27, 29, 25, 22, 26};
            t.diaMin = new int[]{18, 19, 17, 15, 17};
            t.diaCod = new int[]{1, 0, 61, 63, 2};
            t.diaData = new long[5];
            for (int i = 0; i < 5; i++)
                t.diaData[i] = System.currentTimeMillis() + i * 86_400_000L;
        }

        /**
         * Scalars are copied, while the arrays are shared by reference with Clima rather than
         * copied.
         */
        static Tempo atual() {
            Tempo t = new Tempo();
            t.real = true;
            t.temperatura = Clima.temperatura;
            t.codigo = Clima.codigo;
            t.maxima = Clima.maxima;
            t.minima = Clima.minima;
            t.dia = Clima.dia;
            t.horaTemp = Clima.horaTemp;
            t.horaCod = Clima.horaCod;
            t.horaDia = Clima.horaDia;
            t.horaNome = Clima.horaNome;
            t.horaData = Clima.horaData;
            t.diaMax = Clima.diaMax;
            t.diaMin = Clima.diaMin;
            t.diaCod = Clima.diaCod;
            t.diaData = Clima.diaData;
            return t;
        }

        boolean temDados() { return temperatura != Integer.MIN_VALUE; }

        String grau() { return temperatura + "°"; }

        /**
         * Code 0 picks the sun or moon by the dia flag; every other code goes through Clima.glifo.
         */
        String glifoAgora() { return codigo == 0 ? dia ? "sol" : "lua" : Clima.glifo(codigo); }

        // primeira hora da previsão que ainda não passou
        int primeiraHora() {
            if (!real) return 0;
            long agora = System.currentTimeMillis();
            for (int i = 0; i < horaData.length; i++)
                if (horaData[i] == 0L || horaData[i] + 3_600_000L > agora) return i;
            return horaData.length;
        }

        // primeiro dia da previsão a partir de hoje
        int primeiroDia() {
            if (!real) return 0;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < diaData.length; i++)
                if (diaData[i] >= c.getTimeInMillis()) return i;
            return diaData.length;
        }
    }

}
