/*
 * Builds the home screen's own widgets from an item's code string and keeps them current while
 * they are attached. criar sends a code to a digital or analog clock, a search bar or button, a
 * card from Cartoes, or the rotating Pilha. Opcoes adds the matching rows to the edit sheet,
 * writes the chosen values to Prefs or to the item, and then has the launcher reload or rebuild.
 * The clocks and the stack schedule their own work on a main-looper Handler when attached and
 * remove it when detached: clocks tick just after each minute turns, and the stack listens to
 * battery broadcasts, media sessions and Clima.ouvintes. They share Prefs keys such as
 * "relogio24", "nota", "pilha_giro", "lat" and "cidade".
 */
package com.bravenex.emerald;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Widgets próprios da home: relógios (digital e de ponteiros), a barra de "Buscar" e a pilha
 * que gira entre música, agenda, clima, nota e bateria.
 */
final class EmeraldWidgets {

    /**
     * Monta o widget certo conforme o código do item. "relogio[:estilo]" é um relógio; "c:..." é um
     * cartão; "busca" é a barra de buscar; "pilha" é a pilha que gira; o resto é a pilha fixa
     * naquele tipo.
     */
    static View criar(Launcher l, HomeModel.Item it) {
        // A null code is treated as empty, which matches none of the prefixes below and ends in a
        // Pilha fixed on "", shown through conteudo's default date branch.
        String v = it.emerald == null ? "" : it.emerald;
        if (v.startsWith("relogio")) {
            // O estilo vem depois dos dois pontos: relogio:central, relogio:fino,
            // relogio:cartao, relogio:analogico.
            String forma = v.contains(":") ? v.substring(v.indexOf(':') + 1) : "fino";
            // "relogio" alone gives "fino"; "relogio:" gives an empty style, which Relogio draws
            // like "fino" because it only tests for "cartao" and "central".
            return "analogico".equals(forma) ? new Analogico(l) : new Relogio(l, forma);
        }
        if (v.startsWith("c:")) {          // um cartão
            View cartao = Cartoes.criar(l, v);
            // When Cartoes.criar returns null the code falls through, and a "c:..." code then
            // reaches the Pilha below as its fixed type, which conteudo renders as the date.
            if (cartao != null) return cartao;
        }
        if ("busca".equals(v)) return barraBusca(l);
        // Any other code, for example "bateria", becomes a Pilha locked to that type; only "pilha"
        // gives a null fixed type and with it rotation and swipes.
        return new Pilha(l, "pilha".equals(v) ? null : v);
    }

    // ---------- O botão/barra de "Buscar" ----------

    static View barraBusca(Launcher l) {
        // The value "pequena" under Prefs key "busca_tamanho" swaps the whole bar for the compact
        // button; any other value, unset included, builds the full pill.
        if ("pequena".equals(Prefs.s("busca_tamanho"))) return botaoBusca(l);

        boolean escuro = Theme.textoHomeEscuro();
        // Sobre o papel de parede: pílula clara quando o texto da home é escuro, escura no contrário.
        int corFundo = escuro ? 0xF2FFFFFF
                : Theme.comAlfa(Theme.misturar(0xFF151C18, Theme.destaque, 0.10f), 236);
        int corTexto = escuro ? 0xFF1E2B24 : 0xFFEAF3EE;
        int corIcone = escuro ? 0xFF5E7268 : 0xB3EAF3EE;

        // The array lets the anonymous FrameLayout below reach views that are created after it;
        // its slots stay null until filled at the end of this method, hence the null check in
        // onMeasure.
        final View[] estreitos = new View[2];                // somem quando a barra fica estreita
        FrameLayout pilula = new FrameLayout(l) {
            @Override protected void onMeasure(int wSpec, int hSpec) {
                // When the offered width is under Ui.dp(150), the label and the microphone are
                // hidden before the children are measured, leaving the centered magnifier; the
                // test runs on every measure pass, so widening the pill shows them again.
                boolean apertado = MeasureSpec.getSize(wSpec) < Ui.dp(150);
                int vis = apertado ? View.GONE : View.VISIBLE;
                // Visibility is written only when it differs from the wanted value, so repeated
                // measure passes leave the children alone.
                for (View v : estreitos) if (v != null && v.getVisibility() != vis)
                    v.setVisibility(vis);
                super.onMeasure(wSpec, hSpec);
            }
        };
        GradientDrawable corpo = Ui.redondo(corFundo, 30);
        // Um filete fino dá o recorte da pílula.
        corpo.setStroke(Math.max(1, Ui.dp(0.8f)), escuro ? 0x14000000 : 0x1AFFFFFF);
        pilula.setBackground(Ui.toque(corpo, 30));
        pilula.setElevation(Ui.dp(escuro ? 2 : 0));

        LinearLayout miolo = Ui.linha(l);
        miolo.addView(Ui.icone(l, "lupa", Theme.destaque, 20),
                Ui.margens(Ui.lp(Ui.dp(20), Ui.dp(20)), 0, 0, 10, 0));
        TextView texto = Ui.texto(l, T.t("Buscar"), 16, corTexto);
        texto.setMaxLines(1);
        texto.setHorizontallyScrolling(false);
        texto.setEllipsize(TextUtils.TruncateAt.END);
        texto.setTypeface(Theme.fonteForte);
        miolo.addView(texto);
        // The magnifier and label row is centered on its own while the microphone is pinned to the
        // end, so the row stays centered whether or not the microphone is shown.
        pilula.addView(miolo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView mic = Ui.icone(l, "mic", corIcone, 20);
        mic.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
        mic.setBackground(Ui.toque(null, 22));
        // The microphone has its own click listener, so a tap on it starts voice search and does
        // not also reach the pill's listener.
        mic.setOnClickListener(v -> l.buscaPorVoz());
        // The margin is set afterwards through getLayoutParams, which returns the params object
        // just passed to addView, so the microphone sits Ui.dp(8) in from the end.
        pilula.addView(mic, new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44), Gravity.END | Gravity.CENTER_VERTICAL));
        ((FrameLayout.LayoutParams) mic.getLayoutParams()).rightMargin = Ui.dp(8);

        // A tap anywhere else on the pill opens search with an empty query.
        pilula.setOnClickListener(v -> l.abrirBusca(""));
        estreitos[0] = texto;
        estreitos[1] = mic;
        return pilula;
    }

    // O botão pequeno: lupa e a palavra "Buscar". Sem microfone aqui; o microfone é da barra maior.
    static View botaoBusca(Launcher l) {
        boolean escuro = Theme.textoHomeEscuro();
        // The compact button takes its icon and label color straight from Theme.textoHome instead
        // of the fixed pill colors.
        int cor = Theme.textoHome;                          // acompanha o papel de parede

        LinearLayout b = Ui.linha(l);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Ui.dp(12), 0, Ui.dp(14), 0);
        b.setBackground(Ui.toque(Ui.redondo(
                escuro ? 0x24000000 : 0x40FFFFFF, 16), 16));
        b.addView(Ui.icone(l, "lupa", cor, 15), Ui.margens(Ui.lp(Ui.dp(15), Ui.dp(15)), 0, 0, 6, 0));
        TextView t = Ui.texto(l, T.t("Buscar"), 14, cor);
        t.setMaxLines(1);
        // Light text over the wallpaper gets a soft shadow; dark text is drawn without one.
        if (!escuro) t.setShadowLayer(Ui.dp(2), 0, Ui.dp(0.5f), 0x40000000);
        b.addView(t);
        b.setOnClickListener(v -> l.abrirBusca(""));
        return b;
    }

    // ---------- Relógio ----------

    /** Relógio de ponteiros: mostrador de vidro, doze marcas e os ponteiros de hora e minuto. */
    static final class Analogico extends View {

        /**
         * One Paint serves the disc, the marks, both hands and the center dot; each section sets
         * style, color and stroke width before drawing, so the order of the sections matters.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A main-looper handler makes tic's invalidate run on the UI thread.
         */
        final Handler h = new Handler(Looper.getMainLooper());

        Analogico(Launcher l) {
            super(l);
            setOnClickListener(v -> l.abrirIntent(new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)));
        }

        @Override protected void onDraw(Canvas c) {
            // The dial fits the smaller side less Ui.dp(16) and is centered; in a 300 by 200 px
            // view where Ui.dp(16) is 32 px, lado is 168 px and r is 84 px.
            float lado = Math.min(getWidth(), getHeight()) - Ui.dp(16);
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = lado / 2f;

            // O mostrador: um disco de vidro com sombra.
            p.setStyle(Paint.Style.FILL);
            p.setColor(Theme.vidro);
            p.setShadowLayer(Ui.dp(10), 0, Ui.dp(4), Theme.escuro ? 0x40000000 : 0x1F1E3C2D);
            c.drawCircle(cx, cy, r, p);
            // The shadow is cleared right after the disc so the marks and hands are drawn without
            // it.
            p.clearShadowLayer();

            // As doze marcas (mais grossas no 12, 3, 6 e 9).
            p.setColor(Theme.texto2);
            for (int i = 0; i < 12; i++) {
                // Angles run clockwise from twelve: x adds sin and y subtracts cos because screen
                // y grows downward; i = 3 gives π/2 and puts the mark at (cx + 0.82r, cy).
                double ang = 2 * Math.PI * i / 12;
                float x = (float) (cx + Math.sin(ang) * r * 0.82f);
                float y = (float) (cy - Math.cos(ang) * r * 0.82f);
                // i % 3 == 0 selects i = 0, 3, 6 and 9 for the larger dots.
                c.drawCircle(x, y, Ui.dp(i % 3 == 0 ? 2.2f : 1.3f), p);
            }

            Calendar agora = Calendar.getInstance();
            float min = agora.get(Calendar.MINUTE);
            // Calendar.HOUR runs 0 to 11, so noon and midnight point straight up; at 3:30 hora is
            // 3.5, and 3.5/12 is about 0.29 of a turn, halfway between the 3 and 4 marks.
            float hora = agora.get(Calendar.HOUR) + min / 60f;

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(Ui.dp(4));
            p.setColor(Theme.texto);
            ponteiro(c, cx, cy, hora / 12f, r * 0.45f);
            p.setStrokeWidth(Ui.dp(3));
            p.setColor(Theme.destaque);
            // Seconds are not read, so the minute hand moves in whole-minute steps.
            ponteiro(c, cx, cy, min / 60f, r * 0.66f);

            p.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy, Ui.dp(4), p);

            // Redesenha logo depois da virada do próximo minuto.
            h.removeCallbacks(tic);
            // Each draw schedules the next one, and removing tic first keeps a single pending
            // redraw; 42 300 ms into a minute the delay is 60 000 − 42 300 + 50 = 17 750 ms,
            // landing 50 ms after the minute turns.
            h.postDelayed(tic, 60000 - System.currentTimeMillis() % 60000 + 50);
        }

        /**
         * fracao is a fraction of a full turn, 0 at twelve and 0.25 at three; the line runs from
         * the center to comprimento along that angle with the same sin and cos convention as the
         * marks.
         */
        private void ponteiro(Canvas c, float cx, float cy, float fracao, float comprimento) {
            double ang = 2 * Math.PI * fracao;
            c.drawLine(cx, cy, (float) (cx + Math.sin(ang) * comprimento),
                    (float) (cy - Math.cos(ang) * comprimento), p);
        }

        final Runnable tic = this::invalidate;

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Removing tic on detach ends the redraw chain; the next onDraw after reattaching
            // starts it again.
            h.removeCallbacks(tic);
        }
    }

    /**
     * Digital clock as a vertical column of hour text over date text, styled by estilo: "cartao",
     * "central", or anything else as the large thin style. onMeasure fits the text sizes to the
     * space, and atualizar rewrites the text on attach, just after each minute turns and whenever
     * Clima notifies.
     */
    static final class Relogio extends LinearLayout {

        final Launcher l;
        final String estilo;
        final TextView hora, data;
        final Handler h = new Handler(Looper.getMainLooper());

        Relogio(Launcher l, String estilo) {
            super(l);
            this.l = l;
            this.estilo = estilo;
            setOrientation(VERTICAL);
            boolean cartao = "cartao".equals(estilo);
            boolean central = "central".equals(estilo);
            setGravity(central ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);

            // The card style uses the theme's text colors, while the other styles use the home
            // colors that sit on the wallpaper; the starting sizes 38 and 78 are replaced by
            // ajustar on the first measure.
            hora = Ui.texto(l, "", cartao ? 38 : 78, cartao ? Theme.texto : Theme.textoHome);
            hora.setTypeface(cartao ? Theme.fonte : central ? Theme.fonteForte : Theme.fonteFina);
            hora.setLetterSpacing(cartao ? -0.02f : -0.04f);
            if (central) hora.setGravity(Gravity.CENTER);
            data = Ui.texto(l, "", cartao ? 13 : 16, cartao ? Theme.texto2 : Theme.textoHome2);
            // Data e hora têm UMA linha cada.
            data.setMaxLines(1);
            data.setHorizontallyScrolling(false);
            data.setEllipsize(TextUtils.TruncateAt.END);
            hora.setMaxLines(1);
            hora.setHorizontallyScrolling(false);
            // Only the thin style gives the date a Ui.dp(4) left inset; ajustar later rewrites
            // just the top padding and keeps this left value.
            int pad = Ui.dp(cartao || central ? 0 : 4);
            data.setPadding(pad, Ui.dp(cartao ? 6 : 10), 0, 0);
            if (central) {
                data.setGravity(Gravity.CENTER);
                data.setTypeface(Theme.fonteForte);
                data.setTextColor(Theme.textoHome);
            }
            // Fora do cartão, a sombra do tema destaca o texto sobre o papel de parede.
            if (!cartao && Theme.sombraHome != 0) {
                hora.setShadowLayer(Ui.dp(6), 0, Ui.dp(1), Theme.sombraHome);
                data.setShadowLayer(Ui.dp(4), 0, Ui.dp(1), Theme.sombraHome);
            }
            addView(hora);
            addView(data);
            if (cartao) {
                setBackground(Ui.vidro(26));
                setPadding(Ui.dp(18), 0, Ui.dp(14), 0);
            } else if (!central) setPadding(Ui.dp(14), 0, 0, 0);

            // A hora abre os alarmes; a data abre a agenda.
            hora.setOnClickListener(x -> l.abrirIntent(new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)));
            data.setOnClickListener(x -> l.abrirAgenda());
            // The hour and date have their own click listeners and so receive long presses
            // themselves; forwarding performLongClick to the clock keeps the clock's own
            // long-click handling reachable from the text.
            hora.setOnLongClickListener(x -> performLongClick());
            data.setOnLongClickListener(x -> performLongClick());
        }

        /** Ajusta o tamanho da hora e da data ao espaço disponível antes de medir. */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            // Sizes are set before super.onMeasure so this same pass measures the text at its new
            // size.
            ajustar(MeasureSpec.getSize(wSpec), MeasureSpec.getSize(hSpec));
            super.onMeasure(wSpec, hSpec);
        }

        private void ajustar(int largura, int altura) {
            // A zero size in either spec, as with an UNSPECIFIED spec of size 0, leaves the
            // current sizes untouched.
            if (largura <= 0 || altura <= 0) return;
            boolean cartao = "cartao".equals(estilo);
            boolean central = "central".equals(estilo);
            // Multiplying by scaledDensity makes the caps below sp values that follow the user's
            // font scale.
            float s = getResources().getDisplayMetrics().scaledDensity;
            float maxHora = (cartao ? 44 : central ? 76 : 84) * s;
            float maxData = (cartao ? 14 : central ? 18 : 17) * s;

            // Tamanho que a hora prefere, limitado pela altura e pela largura.
            float dh = Math.min(maxHora, Math.min(altura * (cartao ? 0.42f : 0.55f), (central ? 0.26f : 0.4f) * largura));
            // Worked case for the thin style with s = 2, altura 200 px and largura 300 px: dh =
            // min(168, min(110, 120)) = 110 px, and dd = max(22, min(34, 26)) = 26 px; the date
            // never goes below 11 sp.
            float dd = Math.max(11 * s, Math.min(maxData, altura * 0.13f));

            // Se "00:00" não couber na largura útil com a mesma fonte, encolhe na proporção.
            Paint pm = new Paint();
            pm.setTypeface(hora.getTypeface());
            pm.setLetterSpacing(hora.getLetterSpacing());
            pm.setTextSize(dh);
            // The usable width is the clock width less its horizontal padding and another Ui.dp(4)
            // of slack.
            float caixa = largura - getPaddingLeft() - getPaddingRight() - Ui.dp(4);
            float w = pm.measureText("00:00");
            // If "00:00" measures 330 px in a 280 px box, dh is scaled by 280/330 to about 93 px;
            // the w > 0 test keeps the division from running on an empty measure.
            if (w > caixa && w > 0) dh *= caixa / w;

            // Pixel units are used because dh and dd are already in pixels.
            hora.setTextSize(TypedValue.COMPLEX_UNIT_PX, dh);
            data.setTextSize(TypedValue.COMPLEX_UNIT_PX, dd);
            // Espaço entre hora e data proporcional ao tamanho da hora.
            data.setPadding(data.getPaddingLeft(), Math.round(dh * 0.08f), 0, 0);
        }

        void atualizar() {
            Date agora = new Date();
            // Prefs "relogio24" picks the 24-hour pattern; the 12-hour pattern here shows no AM or
            // PM marker.
            boolean s24 = Prefs.b("relogio24");
            hora.setText(DateFormat.format(s24 ? "HH:mm" : "h:mm", agora));
            // The central style uses the short weekday name to leave room for the weather on the
            // same line; the others spell it out.
            String d = DateFormat.format("central".equals(estilo) ? "EEE, d 'de' MMMM" : "EEEE, d 'de' MMMM", agora).toString();
            // No estilo central, a data ganha o ícone do clima e a temperatura na mesma linha.
            if ("central".equals(estilo) && Clima.temDados()) {
                android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(d + "   ");
                int a = sb.length();
                // The ImageSpan covers exactly the character range a to a + 1, so the placeholder
                // letter is drawn as the icon.
                sb.append("x");   // 1 caractere; o span desenha o ícone vetorial em cima.
                // The icon is 15 percent larger than the date text, so 26 px text gives a 30 px
                // square.
                int tam = Math.round(data.getTextSize() * 1.15f);
                Glyph g = new Glyph(Clima.glifo(Clima.codigo), Theme.textoHome,
                        tam / Ui.densidade);
                g.setBounds(0, 0, tam, tam);
                sb.setSpan(new ImageSpan(g, ImageSpan.ALIGN_BOTTOM), a, a + 1, 0);
                sb.append(" ").append(Clima.grau());
                data.setText(sb);
            } else {
                // Outside the central style the temperature follows the date after a dot when
                // Clima has data, except in the card style.
                if (Clima.temDados() && !"cartao".equals(estilo)) d += "  ·  " + Clima.grau();
                data.setText(d);
            }
            // Removing first keeps one pending tic even when climaMudou calls atualizar in the
            // middle of a minute.
            h.removeCallbacks(tic);
            // Agenda a próxima batida logo depois da virada do próximo minuto.
            h.postDelayed(tic, 60000 - System.currentTimeMillis() % 60000 + 50);
        }

        final Runnable tic = this::atualizar;

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            Clima.ouvintes.add(climaMudou);   // assina antes de atualizar o clima
            Clima.atualizar(getContext(), false);
            // Calling atualizar on attach restarts the minute chain that onDetachedFromWindow
            // removed.
            atualizar();
        }

        // Quando o clima mudar, redesenha.
        final Runnable climaMudou = this::atualizar;

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            Clima.ouvintes.remove(climaMudou);
            h.removeCallbacks(tic);
        }
    }

    // ---------- Pilha inteligente ----------

    /**
     * O cartão que gira entre as coisas úteis do dia: música, o próximo compromisso, a data ou o
     * clima, a nota rápida e a bateria. Desliza para cima/baixo para trocar, gira sozinho se
     * configurado, e o toque abre o que estiver à mostra. Com {@code fixo}, mostra só esse tipo.
     */
    static final class Pilha extends LinearLayout {

        final Launcher l;
        final String fixo;          // null = gira entre tudo; senão, mostra sempre esse tipo
        final TextView titulo;
        /**
         * y0 and x0 hold the touch-down point; trocou marks that the current gesture has already
         * flipped the stack, so one swipe changes the content once and the rest of its events are
         * swallowed.
         */
        private float y0, x0;
        private boolean trocou;

        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            if (fixo != null) return false;  // pilha fixa não troca por gesto
            // On DOWN the origin is saved and the parent is told not to intercept, so a vertical
            // swipe is not taken by a scrolling parent; a move past Ui.dp(12) that is mostly
            // sideways hands the gesture back so page swipes still work.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    y0 = e.getY(); x0 = e.getX(); trocou = false;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dy = e.getY() - y0, dx = e.getX() - x0;
                    if (Math.abs(dx) > Ui.dp(12) && Math.abs(dx) > Math.abs(dy)) {
                        // Gesto para o lado: devolve o gesto para o pai.
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else if (!trocou && Math.abs(dy) > Ui.dp(24)) {
                        // Gesto para cima/baixo: a pilha fica com o gesto e troca o conteúdo.
                        trocou = true;
                        // A finger moving up (dy < 0) goes to the next source and moving down to
                        // the previous; agendarGiro restarts the timer so auto-rotation does not
                        // fire right after a manual flip.
                        mudar(dy < 0 ? 1 : -1);
                        agendarGiro();
                        // Returning true takes the rest of the gesture away from the children, and
                        // its later events arrive in onTouchEvent.
                        return true;
                    }
                    break;
                }
            }
            // Returning trocou keeps every later event of a flipped gesture intercepted.
            return trocou;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // After a flip every event is consumed until UP or CANCEL, which clears trocou for the
            // next gesture.
            if (trocou) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP
                        || e.getActionMasked() == MotionEvent.ACTION_CANCEL) trocou = false;
                return true;
            }
            // Mesmo gesto quando o toque chega direto aqui, sem passar pela interceptação.
            if (fixo == null) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    y0 = e.getY(); x0 = e.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dy = e.getY() - y0, dx = e.getX() - x0;
                    if (Math.abs(dx) > Ui.dp(12) && Math.abs(dx) > Math.abs(dy)) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else if (Math.abs(dy) > Ui.dp(24)) {
                        trocou = true;
                        mudar(dy < 0 ? 1 : -1);
                        agendarGiro();
                        // The long press that super.onTouchEvent started on DOWN is cancelled so a
                        // flip does not also count as a long press.
                        cancelLongPress();
                        return true;
                    }
                }
            }
            // Without a flip the default handling runs, which delivers the click to acao and the
            // long press as usual.
            return super.onTouchEvent(e);
        }
        final TextView sub;
        final ImageView icone;
        final FrameLayout bolha;
        final LinearLayout controles, pontos;
        final Handler h = new Handler(Looper.getMainLooper());
        /**
         * fontes holds the type codes in rotation, rebuilt on every montar call, and indice points
         * into it.
         */
        final List<String> fontes = new ArrayList<>();
        int indice;
        Runnable acao;          // o toque atual (cada conteúdo tem o seu)
        /**
         * musica is the session picked by escolherSessao, or null when there are no sessions or no
         * notification access.
         */
        MediaController musica;
        android.media.session.MediaSessionManager.OnActiveSessionsChangedListener sessoes;
        BroadcastReceiver bateria;
        /**
         * carga stays −1 until the first battery broadcast, and temBateria false keeps the battery
         * card out of rotation.
         */
        int carga = -1;
        boolean temBateria = true;
        boolean carregando;

        Pilha(Launcher l, String fixo) {
            super(l);
            this.l = l;
            this.fixo = fixo;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackground(Ui.vidro(26));
            setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(14), Ui.dp(12));
            bolha = new FrameLayout(l);
            bolha.setBackground(Ui.redondo(Theme.destaqueSuave, 14));
            icone = new ImageView(l);
            bolha.addView(icone, new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.CENTER));
            // Left to right the row holds the icon bubble, the text column that takes the
            // remaining width through weight 1 and width 0, the media controls and the dots.
            addView(bolha, Ui.margens(Ui.lp(Ui.dp(44), Ui.dp(44)), 0, 0, 14, 0));

            LinearLayout col = Ui.coluna(l);
            titulo = Ui.titulo(l, "", 15);
            titulo.setSingleLine(true);
            titulo.setEllipsize(TextUtils.TruncateAt.END);
            sub = Ui.texto(l, "", 13.5f, Theme.texto2);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setPadding(0, Ui.dp(4), 0, 0);
            col.addView(titulo);
            col.addView(sub);
            addView(col, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            controles = Ui.linha(l);
            addView(controles);

            pontos = Ui.coluna(l);
            pontos.setGravity(Gravity.CENTER);
            addView(pontos, Ui.margens(Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT), 10, 0, 0, 0));

            // A click runs whatever acao the last montar installed, so the tap always matches the
            // content on screen.
            setOnClickListener(v -> {
                if (acao != null) acao.run();
            });
        }

        /** Ajusta margens, ícone e textos à altura disponível antes de medir. */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            ajustar(MeasureSpec.getSize(heightSpec));
            super.onMeasure(widthSpec, heightSpec);
        }

        /** Padding, tamanho da bolha do ícone e tamanho dos textos conforme a altura da pilha. */
        private void ajustar(int altura) {
            if (altura <= 0) return;
            // If Ui.dp(40), Ui.dp(6) and Ui.dp(12) are 100, 15 and 30 px, a height of 140 px gives
            // (140 − 100) / 2 = 20 px of vertical padding, while 110 px gives 5, raised to 15.
            int pad = Math.max(Ui.dp(6), Math.min(Ui.dp(12), (altura - Ui.dp(40)) / 2));
            setPadding(Ui.dp(14), pad, Ui.dp(12), pad);
            // The bubble side is the height less both paddings, kept between Ui.dp(28) and
            // Ui.dp(44).
            int lado = Math.max(Ui.dp(28), Math.min(Ui.dp(44), altura - pad * 2));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bolha.getLayoutParams();
            // Params and background change only when the side changes, so repeated measures do not
            // rebuild the drawable, and setting them before super.onMeasure applies the new side
            // in this same pass.
            if (lp.width != lado) {
                lp.width = lp.height = lado;
                lp.rightMargin = Ui.dp(lado < Ui.dp(40) ? 10 : 14);
                // The corner follows the side at 0.32 of it, keeping the bubble's shape as it
                // shrinks.
                bolha.setBackground(Ui.redondo(Theme.destaqueSuave, lado / Ui.densidade * 0.32f));
            }

            // Heights under Ui.dp(64) get smaller title and subtitle text and a tighter gap.
            boolean baixa = altura < Ui.dp(64);
            titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, baixa ? 14 : 15);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, baixa ? 12.5f : 13.5f);
            sub.setPadding(0, Ui.dp(baixa ? 2 : 4), 0, 0);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            bateria = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    int nivel = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int escala = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    // The level becomes a percentage: nivel 45 with escala 50 gives 90;
                    // Math.max(1, escala) keeps a zero scale from dividing by zero, and a missing
                    // level leaves carga at −1.
                    carga = nivel >= 0 ? nivel * 100 / Math.max(1, escala) : -1;
                    // A battery reported absent, or a missing level, sets temBateria false, and
                    // montar then drops the battery card.
                    temBateria = i.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true) && nivel >= 0;
                    int st = i.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    // A full battery counts as charging, so the card keeps saying it is charging
                    // while plugged in at 100 percent.
                    carregando = st == BatteryManager.BATTERY_STATUS_CHARGING
                            || st == BatteryManager.BATTERY_STATUS_FULL;
                    // Com o conteúdo travado em "bateria", o mostrador tem de acompanhar o nível
                    if (fixo == null || "bateria".equals(fixo)) montar();
                }
            };
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
            // soon after registering instead of waiting for the next change.
            getContext().registerReceiver(bateria, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Clima.ouvintes.add(climaMudou);
            Clima.atualizar(getContext(), false);
            // Listeners are set up before the first montar so its content already reflects the
            // media state; agendarGiro then starts the rotation timer.
            ligarMusica();
            montar();
            agendarGiro();
        }

        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            try { getContext().unregisterReceiver(bateria); } catch (Exception ignored) {}
            Clima.ouvintes.remove(climaMudou);
            if (musica != null) musica.unregisterCallback(cbMusica);
            if (sessoes != null) {
                try {
                    ((android.media.session.MediaSessionManager) getContext()
                            .getSystemService(Context.MEDIA_SESSION_SERVICE)).removeOnActiveSessionsChangedListener(sessoes);
                } catch (Exception ignored) {}
            }
            // Clearing the handler drops the pending girar and any media callbacks queued on it,
            // since cbMusica was registered with h.
            h.removeCallbacksAndMessages(null);
        }

        /**
         * A weather change rebuilds the content so the weather card shows the new data.
         */
        final Runnable climaMudou = this::montar;

        // ---- música ----

        private void ligarMusica() {
            // Fixed stacks of any other type never touch media sessions.
            if (fixo != null && !"musica".equals(fixo)) return;   // só acompanha a mídia se a música pode aparecer
            try {
                android.media.session.MediaSessionManager mgr = (android.media.session.MediaSessionManager)
                        getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                // The system checks notification-listener access for this component; without it,
                // getActiveSessions throws the SecurityException caught below.
                android.content.ComponentName qual = new android.content.ComponentName(getContext(), NotifService.class);
                // Every change in the active sessions reselects the controller and rebuilds, so a
                // player that just started appears.
                sessoes = ativas -> {
                    escolherSessao(ativas);
                    montar();
                };
                mgr.addOnActiveSessionsChangedListener(sessoes, qual);
                escolherSessao(mgr.getActiveSessions(qual));
            } catch (SecurityException e) {
                musica = null;   // sem o acesso a notificações, a pilha só mostra o resto
            }
        }

        /**
         * The callbacks run on h and rebuild on play, pause or track change, which also swaps the
         * middle control between play and pause.
         */
        final MediaController.Callback cbMusica = new MediaController.Callback() {
            @Override public void onPlaybackStateChanged(PlaybackState s) { montar(); }
            @Override public void onMetadataChanged(MediaMetadata md) { montar(); }
        };

        private void escolherSessao(List<MediaController> ativas) {
            // The old controller's callback is removed before switching so a stale session no
            // longer calls montar.
            if (musica != null) musica.unregisterCallback(cbMusica);
            musica = null;
            if (ativas == null || ativas.isEmpty()) return;
            MediaController qualquer = ativas.get(0);   // na falta de uma sessão tocando, fica a primeira
            // The first playing session wins, otherwise the first in the list: with paused A and
            // playing B the pick is B; with A and B both paused it is A.
            for (MediaController c : ativas) {
                PlaybackState ps = c.getPlaybackState();
                if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) { musica = c; break; }
            }
            if (musica == null) musica = qualquer;
            musica.registerCallback(cbMusica, h);
        }

        /**
         * Buffering counts as playing, and this test alone decides whether "musica" enters the
         * rotation.
         */
        boolean tocando() {
            if (musica == null) return false;
            PlaybackState ps = musica.getPlaybackState();
            return ps != null && (ps.getState() == PlaybackState.STATE_PLAYING
                    || ps.getState() == PlaybackState.STATE_BUFFERING);
        }

        // ---- rotação ----

        void agendarGiro() {
            h.removeCallbacks(girar);
            // Prefs "pilha_giro" holds seconds, so 8 posts girar after 8000 ms; fixed stacks never
            // rotate.
            int giro = Prefs.i("pilha_giro");   // 0 = desligado
            if (fixo == null && giro > 0) h.postDelayed(girar, giro * 1000L);
        }

        /**
         * Each tick advances one source and reschedules itself, so the chain lasts until detach or
         * until agendarGiro finds rotation off.
         */
        final Runnable girar = () -> {
            mudar(1);
            agendarGiro();
        };

        void mudar(int dir) {
            // With zero or one source there is nothing to switch to and no animation runs.
            if (fontes.size() <= 1) return;
            // Adding the size before the modulo keeps a backward step in range: indice 0, dir −1
            // and four sources give 3.
            indice = (indice + dir + fontes.size()) % fontes.size();
            // The stack fades out sliding Ui.dp(10) in the swipe direction, montar swaps the
            // content while it is invisible, and the new content enters from the opposite side.
            animate().alpha(0).translationY(-Ui.dp(10) * dir).setDuration(Anim.CURTO).setInterpolator(Anim.SAI)
                    .withEndAction(() -> {
                        montar();
                        setTranslationY(Ui.dp(10) * dir);
                        animate().alpha(1).translationY(0).setDuration(Anim.MEDIO).setInterpolator(Anim.ENTRA).start();
                    }).start();
        }

        // ---- montagem ----

        void montar() {
            // The list is rebuilt from the current state on each call: music only while playing,
            // the calendar only with an event in the window, weather or date depending on "lat",
            // the note when not empty, the battery when present; for example with nothing playing,
            // no event, "lat" set and an empty note the list is clima, bateria.
            fontes.clear();
            if (fixo != null) {
                fontes.add(fixo);   // pilha dedicada a um tipo só
            } else {
                // Ordem: o que está rolando agora, depois o que vem, depois o retrato do tempo.
                if (tocando()) fontes.add("musica");
                if (proximoEvento() != null) fontes.add("agenda");
                fontes.add(Prefs.s("lat").isEmpty() ? "data" : "clima");
                if (!Prefs.s("nota").isEmpty()) fontes.add("nota");
                if (temBateria) fontes.add("bateria");
            }
            // When the list has shrunk below the index, the stack restarts at the first source.
            if (indice >= fontes.size()) indice = 0;

            Conteudo c = conteudo(fontes.get(indice));
            icone.setImageDrawable(new Glyph(c.glifo, Theme.destaque, 22));
            titulo.setText(c.titulo);
            titulo.setTextColor(Theme.texto);
            sub.setText(c.sub);
            // A null or empty subtitle is hidden so the title stands alone in the column.
            sub.setVisibility(c.sub == null || c.sub.isEmpty() ? GONE : VISIBLE);
            acao = c.toque;

            controles.removeAllViews();
            // Controls are rebuilt on every call, and only music content with a controller asks
            // for them.
            if (c.controles) montarControles();

            pontos.removeAllViews();
            // Dots appear only with more than one source; the current one is drawn taller, 14
            // against 5.
            if (fontes.size() > 1) {
                for (int k = 0; k < fontes.size(); k++) {
                    View p = new View(getContext());
                    boolean on = k == indice;
                    p.setBackground(Ui.redondo(on ? Theme.destaque : Theme.comAlfa(Theme.texto2, 90), 3));
                    pontos.addView(p, Ui.margens(Ui.lp(Ui.dp(5), Ui.dp(on ? 14 : 5)), 0, 2, 0, 2));
                }
            }
        }

        private void montarControles() {
            // Each button pairs an icon name with a tag; the middle icon is chosen from the
            // playback state when the controls are built.
            String[][] bts = {{"anterior", "a"}, {tocando() ? "pause" : "play", "p"}, {"proximo", "n"}};
            for (String[] b : bts) {
                ImageView v = Ui.icone(getContext(), b[0], Theme.texto, 22);
                v.setPadding(Ui.dp(6), Ui.dp(6), Ui.dp(6), Ui.dp(6));
                v.setBackground(Ui.toque(null, 18));
                v.setOnClickListener(x -> {
                    if (musica == null) return;
                    MediaController.TransportControls t = musica.getTransportControls();
                    // The middle button reads tocando() again when tapped, so it toggles from the
                    // live state rather than from its icon.
                    if ("a".equals(b[1])) t.skipToPrevious();
                    else if ("n".equals(b[1])) t.skipToNext();
                    else if (tocando()) t.pause(); else t.play();
                });
                controles.addView(v, Ui.lp(Ui.dp(36), Ui.dp(36)));
            }
        }

        /** O que cada tipo mostra e pra onde toca. */
        Conteudo conteudo(String tipo) {
            Conteudo c = new Conteudo();
            Context ctx = getContext();
            switch (tipo) {
                case "musica":
                    c.glifo = "musica";
                    // Controls appear only with a controller; without one the card becomes a
                    // prompt for notification access.
                    c.controles = musica != null;
                    if (musica != null) {
                        MediaMetadata md = musica.getMetadata();
                        String nome = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_TITLE);
                        String artista = md == null ? null : md.getString(MediaMetadata.METADATA_KEY_ARTIST);
                        // The title falls back from the track title to "Tocando agora" while
                        // playing, then to "Nada tocando".
                        c.titulo = nome != null ? nome : tocando() ? T.t("Tocando agora") : T.t("Nada tocando");
                        c.sub = artista != null ? artista : "";
                        // The package is read when the content is built, so the tap opens the app
                        // that was playing at that moment.
                        String pkg = musica.getPackageName();
                        c.toque = () -> l.abrirPacote(pkg);   // abre o app que está tocando
                    } else {
                        c.titulo = T.t("Música");
                        c.sub = T.t("Toque para permitir o acesso às notificações");
                        c.toque = l::pedirAcessoNotificacoes;
                    }
                    break;

                case "agenda":
                    c.glifo = "calendario";
                    // Without calendar permission the card becomes a prompt whose tap asks the
                    // launcher for READ_CALENDAR.
                    if (ctx.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                            != PackageManager.PERMISSION_GRANTED) {
                        c.titulo = T.t("Agenda");
                        c.sub = T.t("Toque para mostrar seus compromissos");
                        c.toque = () -> l.pedirPermissao(android.Manifest.permission.READ_CALENDAR);
                        break;
                    }
                    // The casts below follow proximoEvento's array order: title, start, all-day
                    // flag, location, event id.
                    Object[] ev = proximoEvento();
                    if (ev == null) {
                        c.titulo = T.t("Nenhum compromisso");
                        c.sub = T.t("Nada nas próximas 24 horas");
                        c.toque = l::abrirAgenda;
                    } else {
                        long inicio = (Long) ev[1];
                        boolean diaTodo = (Boolean) ev[2];
                        c.titulo = (String) ev[0];
                        String quando = diaTodo ? T.t("Hoje, o dia todo") : quandoTexto(inicio);
                        String onde = (String) ev[3];
                        // The location is appended after a dot only when present and not empty.
                        c.sub = quando + (onde == null || onde.isEmpty() ? "" : " · " + onde);
                        long id = (Long) ev[4];
                        // The tap opens the event through its EVENT_ID appended to the Events
                        // content URI.
                        c.toque = () -> l.abrirIntent(new Intent(Intent.ACTION_VIEW,
                                android.content.ContentUris.withAppendedId(
                                        android.provider.CalendarContract.Events.CONTENT_URI, id)));
                    }
                    break;

                case "clima":
                    // Saved weather is loaded before deciding between the three states below.
                    Clima.carregarGuardado();
                    if (Prefs.s("lat").isEmpty()) {
                        c.glifo = "sol";
                        c.titulo = T.t("Clima");
                        c.sub = T.t("Toque para escolher sua cidade");
                        c.toque = () -> l.escolherCidade(null);
                    } else if (!Clima.temDados()) {
                        c.glifo = "nuvem";
                        c.titulo = Prefs.s("cidade");
                        c.sub = T.t("Carregando o clima...");
                        c.toque = () -> Clima.atualizar(ctx, true);
                    } else {
                        c.glifo = Clima.glifo(Clima.codigo);
                        c.titulo = Clima.grau() + "  " + Clima.descricao(Clima.codigo);
                        c.sub = cidadeCurta() + " · "
                                + T.f("mín %d° máx %d°", Clima.minima, Clima.maxima);
                        // The tap runs a web search for the word for weather plus the short city
                        // name, encoded for a URL.
                        c.toque = () -> l.abrirUrl("https://www.google.com/search?q="
                                + Uri.encode(T.t("clima") + " " + cidadeCurta()));
                    }
                    break;

                case "nota":
                    c.glifo = "nota";
                    String n = Prefs.s("nota");
                    c.titulo = n.isEmpty() ? T.t("Nota rápida") : n;
                    c.sub = n.isEmpty() ? T.t("Toque para escrever um lembrete") : "";
                    // The tap passes the current note to Ui.pedirTexto; its callback writes Prefs
                    // "nota" and rebuilds this stack only, while the edit sheet's version reloads
                    // the whole launcher.
                    c.toque = () -> Ui.pedirTexto(ctx, T.t("Nota rápida"), Prefs.s("nota"), false, t -> {
                        Prefs.put("nota", t);
                        montar();
                    });
                    break;

                case "bateria":
                    c.glifo = "bateria";
                    c.titulo = carga < 0 ? T.t("Bateria") : T.f("Bateria em %d%%", carga);
                    // Charging takes precedence; otherwise 0 to 20 percent gives the low-battery
                    // warning, so 15 percent unplugged warns, and an unknown level reads as fine.
                    c.sub = carregando ? T.t("Carregando")
                            : carga >= 0 && carga <= 20 ? T.t("Bateria fraca: hora de carregar") : T.t("Tudo certo");
                    c.toque = () -> l.abrirIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
                    break;

                case "data":
                // The default branch also takes any unknown fixed type, such as "" or a "c:..."
                // code.
                default:
                    c.glifo = "calendario";
                    Date hoje = new Date();
                    String dia = DateFormat.format("EEEE", hoje).toString();
                    // The weekday name gets its first letter uppercased in the default locale, so
                    // "segunda-feira" becomes "Segunda-feira".
                    c.titulo = dia.substring(0, 1).toUpperCase(Locale.getDefault()) + dia.substring(1);
                    c.sub = DateFormat.getLongDateFormat(ctx).format(hoje);
                    c.toque = l::abrirAgenda;
                    break;
            }
            return c;
        }

        String cidadeCurta() {
            String cidade = Prefs.s("cidade");
            // The city is cut at the first comma, or else at the first "·": "Porto, Portugal"
            // gives "Porto"; a separator at position 0 keeps the whole string because v must be
            // above 0.
            int v = cidade.indexOf(',');
            if (v < 0) v = cidade.indexOf('·');
            return v > 0 ? cidade.substring(0, v).trim() : cidade;
        }

        /** "Agora", "Daqui a N min", "Hoje às ..." ou "Amanhã às ...". */
        static String quandoTexto(long inicio) {
            long agora = System.currentTimeMillis();
            boolean s24 = Prefs.b("relogio24");
            // This 12-hour pattern includes the AM or PM marker, unlike the clock's.
            String hora = DateFormat.format(s24 ? "HH:mm" : "h:mm a", inicio).toString();
            long falta = inicio - agora;
            // An event that has already begun, which proximoEvento still returns within its
            // one-hour lookback, reads as now.
            if (falta <= 0) return T.t("Agora");
            // Under an hour the text shows whole minutes with a floor of 1: 90 s gives 1, 20 s
            // gives 0 raised to 1, and 59 min 59 s gives 59.
            if (falta < 3600000) return T.f("Daqui a %d min", Math.max(1, falta / 60000));
            Calendar hoje = Calendar.getInstance();
            Calendar quando = Calendar.getInstance();
            quando.setTimeInMillis(inicio);
            // Beyond an hour the day of year decides; proximoEvento only returns starts less than
            // 24 hours ahead, so a different day there is the next one.
            boolean mesmoDia = hoje.get(Calendar.DAY_OF_YEAR) == quando.get(Calendar.DAY_OF_YEAR);
            return mesmoDia ? T.f("Hoje às %s", hora) : T.f("Amanhã às %s", hora);
        }

        /** O próximo compromisso, no formato [titulo, inicioMs, diaInteiro, local, id]. Null se não há. */
        Object[] proximoEvento() {
            Context ctx = getContext();
            if (ctx.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) return null;
            long agora = System.currentTimeMillis();
            // A janela começa uma hora atrás: evento que acabou de começar ainda tem de aparecer.
            Uri.Builder q = android.provider.CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes begin and end times in milliseconds as path segments, here
            // from one hour back to 24 hours ahead.
            android.content.ContentUris.appendId(q, agora - 3600000);
            android.content.ContentUris.appendId(q, agora + 86400000);
            // This column order sets the indices read below: 0 title, 1 begin, 2 all-day, 3
            // location, 4 event id, 5 end.
            String[] cols = {android.provider.CalendarContract.Instances.TITLE,
                    android.provider.CalendarContract.Instances.BEGIN,
                    android.provider.CalendarContract.Instances.ALL_DAY,
                    android.provider.CalendarContract.Instances.EVENT_LOCATION,
                    android.provider.CalendarContract.Instances.EVENT_ID,
                    android.provider.CalendarContract.Instances.END};
            // As ocorrências vêm ordenadas por início: a primeira que ainda não terminou é a próxima.
            try (Cursor cur = ctx.getContentResolver().query(q.build(), cols, null, null,
                    android.provider.CalendarContract.Instances.BEGIN + " ASC")) {
                while (cur != null && cur.moveToNext()) {
                    // Instances that have ended are skipped; a 10:00 to 11:00 event checked at
                    // 10:30 is returned with its 10:00 start and reads as now.
                    if (cur.getLong(5) >= agora) return new Object[]{
                            cur.getString(0) == null ? T.t("Compromisso") : cur.getString(0),
                            cur.getLong(1),
                            cur.getInt(2) == 1,
                            cur.getString(3),
                            cur.getLong(4)};
                }
            } catch (Exception ignored) {}
            // Null covers no permission, no matching rows, a null cursor and a failed query.
            return null;
        }
    }

    // ---------- Opções de editar ----------

    /** As opções que cada widget acrescenta à folha de edição. */
    static final class Opcoes {
        /**
         * Each row is added only for the codes it applies to; every action writes the item or
         * Prefs and then has the launcher rebuild, so widgets pick up the change.
         */
        static void adicionar(Launcher l, Ui.Folha folha, HomeModel.Item item) {
            String v = item.emerald == null ? "" : item.emerald;
            if (v.startsWith("relogio")) {
                folha.item("relogio", T.t("Estilo do relógio"), () -> {
                    final String[] cods = {"relogio:central", "relogio:fino", "relogio:cartao", "relogio:analogico"};
                    List<String> nomes = Arrays.asList(T.t("Central"), T.t("Grande e fino"),
                            T.t("Em cartão"), T.t("De ponteiros"));
                    // indexOf gives −1 for a bare "relogio" code with no style suffix.
                    int idx = Arrays.asList(cods).indexOf(v);
                    Ui.escolher(l, T.t("Estilo do relógio"), nomes, idx, i -> {
                        item.emerald = cods[i];
                        // The item's id is removed from l.widgetsVivos before the model is saved
                        // and the pages are rebuilt.
                        l.widgetsVivos.remove(item.id);
                        l.model.salvar();
                        l.montarPaginas();
                    });
                });
                folha.item("relogio", Prefs.b("relogio24") ? T.t("Usar 12 horas") : T.t("Usar 24 horas"),
                        () -> {
                            // Flipping "relogio24" and reloading reformats every clock and the
                            // stack's event times.
                            Prefs.put("relogio24", !Prefs.b("relogio24"));
                            l.recarregar();
                        });
            }
            // O clima tem cidade em qualquer um dos seus widgets
            if ("pilha".equals(v) || "clima".equals(v) || v.startsWith("relogio"))
                folha.item("pin_mapa", T.t("Cidade do clima"), Prefs.s("cidade").isEmpty() ? T.t("Nenhuma") : Prefs.s("cidade"),
                        () -> l.escolherCidade(null));
            if ("pilha".equals(v)) {
                folha.item("atualizar", T.t("Girar sozinha"), Prefs.i("pilha_giro") == 0 ? T.t("Desligado")
                        : T.f("A cada %d segundos", Prefs.i("pilha_giro")), () -> {
                    final int[] t = {0, 5, 8, 15, 30};
                    List<String> nomes = Arrays.asList(T.t("Não girar"), T.f("%d segundos",5),
                            T.f("%d segundos",8), T.f("%d segundos",15), T.f("%d segundos",30));
                    int idx = 0;
                    // idx is the position of the stored interval in t, or 0 when the stored value
                    // is not one of them, such as 10.
                    for (int k = 0; k < t.length; k++) if (t[k] == Prefs.i("pilha_giro")) idx = k;
                    Ui.escolher(l, T.t("Girar sozinha"), nomes, idx, i -> {
                        // The interval is stored in seconds, and the reload lets agendarGiro read
                        // the new value.
                        Prefs.put("pilha_giro", t[i]);
                        l.recarregar();
                    });
                });
            }
            // Note editing is offered on the note and stack codes; saving here reloads the whole
            // launcher.
            if ("nota".equals(v) || "pilha".equals(v))
                folha.item("nota", T.t("Editar a nota"), () -> Ui.pedirTexto(l, T.t("Nota rápida"),
                        Prefs.s("nota"), false, t -> {
                    Prefs.put("nota", t);
                    l.recarregar();
                }));
        }
    }

    /** Uma fatia de conteúdo da pilha. */
    static final class Conteudo {
        /**
         * glifo names the icon passed to Glyph, titulo and sub fill the two text lines, controles
         * asks for media buttons, and toque is the click action.
         */
        String glifo, titulo, sub;
        boolean controles;
        Runnable toque;
    }

    static float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, Resources.getSystem().getDisplayMetrics());
    }
}
