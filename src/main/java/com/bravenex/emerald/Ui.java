/*
 * Builds the shared look of the screens: pixel conversion, glass-style drawables, text and layout
 * helpers, window setup for translucent dialogs, and a bottom sheet that the chooser, confirmation
 * and text-input helpers fill with rows before showing it. Call init first, because dp reads
 * densidade, which init sets, and fraco is only computed there; before init, densidade is 1 and dp
 * returns its input rounded. Colors come from static Theme fields. Vidro reads them when its
 * bounds change, and the other helpers read them when they build a view. A Folha is built, filled
 * through item, view or itemSe, and then shown with mostrar; each row dismisses the dialog before
 * running its action.
 */
package com.bravenex.emerald;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Fabrica todo o vidro, dialogos, folhas e toques usados pelas telas.
 */
final class Ui {

    /* Marca aparelhos fracos (pouca memoria), medido uma vez em init. */
    static boolean fraco = false;

    /**
     * Reads the display density, then marks the device as weak if the platform reports low RAM,
     * the per-app memory class is under 160, or total memory is below 3L*1024*1024*1024 =
     * 3221225472 bytes. If any call throws, densidade is already set and fraco keeps its earlier
     * value.
     */
    static void init(Context c) {
        densidade = c.getResources().getDisplayMetrics().density;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            fraco = am.isLowRamDevice()
                    || am.getMemoryClass() < 160
                    || mi.totalMem < 3L * 1024 * 1024 * 1024;
        } catch (Throwable ignored) {}
    }

    /**
     * Stays 1 until init runs.
     */
    static float densidade = 1f;
    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(8) = round(22.0) = 22
     * and dp(0.8f) = round(2.2) = 2.
     */
    static int dp(float v) { return Math.round(densidade * v); }

    /* ---- shapes ---- */
    static GradientDrawable redondo(int cor, float raioDp) {
        // Used both as an opaque background and as the ripple mask in toque.
        GradientDrawable g = new GradientDrawable();
        g.setColor(cor);
        g.setCornerRadius(dp(raioDp));
        return g;
    }

    /** Vidro fino (glassmorphism): um preenchimento gradiente translucido sobre o
     *  que ja esta desenhado atras. O destaque superior e uma faixa em gradiente
     *  que se apaga. */
    static Drawable vidro(float raioDp) {
        return new Vidro(Theme.vidro, raioDp);
    }

    /** Vidro opaco para superficies grandes (folhas, dialogos). */
    static Drawable painel(float raioDp) {
        return new Vidro(Theme.painel, raioDp);
    }

    /**
     * Draws three layers: a diagonal gradient fill, a thin border stroke, and an inner highlight
     * stroke that fades out downward. The shaders depend on the bounds and on Theme.escuro, so
     * they are rebuilt only in onBoundsChange.
     */
    static final class Vidro extends Drawable {
        final Paint pf = new Paint(Paint.ANTI_ALIAS_FLAG);   // preenchimento
        final Paint pb = new Paint(Paint.ANTI_ALIAS_FLAG);   // borda
        final Paint pl = new Paint(Paint.ANTI_ALIAS_FLAG);   // reflexo
        final RectF r = new RectF();
        final float raio;
        final int cor;

        /**
         * The stroke widths are floored at 1 pixel. At density 0.5, dp(0.8f) rounds to 0, so
         * without the floor the border would vanish.
         */
        Vidro(int corBase, float raioDp) {
            cor = corBase;
            raio = dp(raioDp);
            pb.setStyle(Paint.Style.STROKE);
            pb.setStrokeWidth(Math.max(1, dp(0.8f)));
            pb.setColor(Theme.vidroBorda);
            pl.setStyle(Paint.Style.STROKE);
            pl.setStrokeWidth(Math.max(1, dp(1.1f)));
        }

        @Override protected void onBoundsChange(Rect b) {
            int a = Color.alpha(cor);
            // Mixes the base color toward white, then puts back the base color's own alpha byte so
            // the gradient stays exactly as translucent as cor. The & binds before the |, so the
            // rgb is masked first.
            int claro = Theme.misturar(cor, 0xFFFFFFFF, Theme.escuro ? 0.07f : 0.35f) & 0xFFFFFF | (a << 24);
            // In dark mode the gradient end is darkened toward black by 10%. In light mode it is
            // only tinted 4% toward the accent.
            int base = Theme.misturar(cor, Theme.escuro ? 0xFF000000 : Theme.destaque,
                    Theme.escuro ? 0.10f : 0.04f) & 0xFFFFFF | (a << 24);
            // The gradient runs from the top-left to the bottom-right corner: the lighter tone at
            // 0, the base color at 55%, and the darker tone at the end.
            pf.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                    new int[]{claro, cor, base}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
            int brilho = Theme.escuro ? 0x40FFFFFF : 0xE6FFFFFF;
            // Sets the height of the highlight fade, capped at the view height. For example, with
            // raio = 56 px at density 2: 56 * 1.6 + 12 = 101.6 px. The second color is brilho with
            // alpha zero, and CLAMP keeps the stroke transparent below alt.
            float alt = Math.min(b.height(), raio * 1.6f + dp(6));
            pl.setShader(new LinearGradient(0, b.top, 0, b.top + alt,
                    new int[]{brilho, brilho & 0xFFFFFF}, null, Shader.TileMode.CLAMP));
        }

        /* Sem sombra: a hierarquia vem do preenchimento e do reflexo. */
        @Override public void draw(Canvas c) {
            r.set(getBounds());
            // Caps the corner radius at half the shorter side, so a small view becomes a pill
            // instead of overlapping arcs.
            float rr = Math.min(raio, Math.min(r.width(), r.height()) / 2f);
            c.drawRoundRect(r, rr, rr, pf);
            // Insetting by half the stroke width keeps the border inside the bounds. The second
            // inset places the highlight just inside the border.
            float e = pb.getStrokeWidth() / 2f;
            r.inset(e, e);
            c.drawRoundRect(r, rr, rr, pb);
            r.inset(e, e);
            c.drawRoundRect(r, rr, rr, pl);
        }

        /**
         * Only the fill takes the alpha and color filter; the border and highlight keep their own
         * paints.
         */
        @Override public void setAlpha(int a) { pf.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { pf.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /* Recorte arredondado, com alpha de 90% do alpha da cor. */
        @Override public void getOutline(Outline o) {
            Rect b = getBounds();
            o.setRoundRect(b, Math.min(raio, Math.min(b.width(), b.height()) / 2f));
            o.setAlpha(Color.alpha(cor) / 255f * 0.9f);
        }
    }

    /** Onda ao tocar, recortada num retangulo arredondado. */
    static Drawable toque(Drawable forma,
                                                     float raioDp) {
        // The white rounded mask only bounds the ripple to the corner radius. With forma null, as
        // in Folha.item, the row shows nothing but the ripple.
        return new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(Theme.comAlfa(Theme.destaque, 40)),
                forma, redondo(Color.WHITE, raioDp));
    }

    /* ---- texts ---- */
    static TextView texto(Context c, String s, float sp, int cor) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(cor);
        t.setTypeface(Theme.fonte);
        // Without font padding, the text height follows the font's line metrics, so dp paddings
        // around it align predictably.
        t.setIncludeFontPadding(false);
        return t;
    }

    static TextView titulo(Context c, String s, float sp) {
        TextView t = texto(c, s, sp, Theme.texto);
        t.setTypeface(Theme.fonteForte);
        return t;
    }

    /**
     * Sizes the icon as a dp square. Folha.item passes its own layout params to addView, and those
     * replace these.
     */
    static ImageView icone(Context c, String nome, int cor, float dpTam) {
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(new Glyph(nome, cor, dpTam));
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(dpTam), dp(dpTam)));
        return iv;
    }

    /**
     * Takes raw pixel sizes or MATCH_PARENT/WRAP_CONTENT, unlike margens, which takes dp.
     */
    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * With width 0 and a positive weight, the child takes the remaining row width, as the text
     * column does in Folha.item.
     */
    static LinearLayout.LayoutParams lp(int w, int h, float peso) {
        return new LinearLayout.LayoutParams(w, h, peso);
    }

    /**
     * Margins are given in dp and converted here, so callers pass dp values, not pixels.
     */
    static LinearLayout.LayoutParams margens(LinearLayout.LayoutParams p, int l, int t, int r, int b) {
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    static LinearLayout linha(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout coluna(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /* ---- dialogos ---- */
    static void vibrar(View v) { v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); }
    /**
     * Lighter feedback than vibrar, which uses the long-press constant.
     */
    static void leve(View v) { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); }

    static void aviso(Context c, String s) {
        Toast.makeText(c.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deixa tudo em cinza com uma camada de saturacao zero por cima da view,
     * quando a preferencia "cinza" esta ligada.
     */
    static void aplicarCinza(View v) {
        // The preference is read on every call, so calling this again after the setting changes
        // switches the gray on or off. The hardware layer draws the whole view through a
        // zero-saturation color matrix; LAYER_TYPE_NONE removes both the layer and the filter.
        if (Prefs.b("cinza")) {
            android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
            cm.setSaturation(0f);
            Paint p = new Paint();
            p.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
            v.setLayerType(View.LAYER_TYPE_HARDWARE, p);
        } else {
            v.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /** Barras transparentes: é o que deixa o desfoque chegar até a borda de
     *  cima e de baixo, em vez de terminar antes delas. O ícone da barra fica
     *  escuro no claro e claro no escuro, para aparecer em qualquer fundo. */
    static void barrasTransparentes(Window w, boolean iconesEscuros) {
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters are looked up by reflection and only from Q onward. If
        // lookup or invocation fails, it is ignored and the system's own bar contrast handling
        // stays as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { w.getClass().getMethod("setNavigationBarContrastEnforced",
                    boolean.class).invoke(w, false); } catch (Throwable ignored) {}
            try { w.getClass().getMethod("setStatusBarContrastEnforced",
                    boolean.class).invoke(w, false); } catch (Throwable ignored) {}
        }
        // iconesEscuros adds the light-bar flags, which make the bar icons dark. Callers pass
        // !Theme.escuro.
        int visibilidade = iconesEscuros
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Both flag sets ask for layout behind the status and navigation bars, so the content must
        // add the insets itself, as respeitarBarras does.
        w.getDecorView().setSystemUiVisibility(visibilidade);
    }

    /** Desfoque do que está atrás da folha. Quando não dá para desfocar,
     *  escurece mais, para manter a folha legível. */
    static void desfocarAtras(Window w, int raioDp) {
        // Blur is tried only when Theme.desfoque is set. setBlurBehindRadius is called through
        // reflection, so where it is missing the exception is swallowed and desfocou stays false.
        boolean desfocou = false;
        if (Theme.desfoque) {
            try {
                w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                WindowManager.LayoutParams lpw = w.getAttributes();
                lpw.getClass().getMethod("setBlurBehindRadius",
                        int.class).invoke(lpw, dp(raioDp));
                w.setAttributes(lpw);
                desfocou = true;
            } catch (Throwable ignorou) {}
        }
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Dims lightly (0.12) over a blur. Without blur it dims more: 0.6 in dark mode and 0.4 in
        // light mode.
        w.setDimAmount(desfocou ? 0.12f : (Theme.escuro ? 0.6f : 0.4f));
    }

    /**
     * Painel cheio da tela com o fundo desfocado inteiro (liquid glass).
     */
    static Dialog painelTelaCheia(Context c, View conteudo) {
        Dialog d = new Dialog(c, R.style.Emerald_Panel);
        d.setContentView(conteudo, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Window w = d.getWindow();
        if (w != null) {
            // Done after setContentView so the window covers the whole screen instead of wrapping
            // the content.
            w.setLayout(MATCH_PARENT, MATCH_PARENT);
            barrasTransparentes(w, !Theme.escuro);
            desfocarAtras(w, 40);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The gray filter goes on the content view, not the window, so the dim and blur behind it
        // keep their color.
        aplicarCinza(conteudo);
        return d;
    }

    /** Empurra o painel para ficar abaixo das barras do sistema e do teclado. */
    static void respeitarBarras(View raiz, int extraTopo, int extraBaixo) {
        // The original padding is captured once, so every inset pass adds to it instead of to the
        // previous result. For example, with top padding 12 and a status inset of 80, the top
        // becomes 92 on every pass, not 172 on the second.
        final int l = raiz.getPaddingLeft(), t = raiz.getPaddingTop();
        final int r = raiz.getPaddingRight(), b = raiz.getPaddingBottom();
        raiz.setOnApplyWindowInsetsListener((v, ins) -> {
            v.setPadding(l + ins.getSystemWindowInsetLeft(),
                    t + ins.getSystemWindowInsetTop() + extraTopo,
                    r + ins.getSystemWindowInsetRight(),
                    b + ins.getSystemWindowInsetBottom() + extraBaixo);
            // Returns the insets unconsumed, so child views still receive them.
            return ins;
        });
        // Forces an inset pass, so the listener runs even if the view is already attached.
        raiz.requestApplyInsets();
    }

    interface Escolha { void escolheu(int indice); }

    static void escolher(Context c, String t, java.util.List<String> opcoes,
                         int atual, Escolha escolha) {
        // Each option becomes a row, and the row at index atual gets the check icon. Unchecked
        // rows are padded left by dp(16 + 38) = dp(54), which matches 16 of padding + 22 of icon +
        // 16 of icon margin, so all labels line up. If atual is out of range, every row is padded.
        Folha f = new Folha(c, t);
        for (int i = 0; i < opcoes.size(); i++) {
            final int pos = i;
            f.item(i == atual ? "check" : null, opcoes.get(i), () -> escolha.escolheu(pos));
            if (i != atual) {
                // Relies on item appending the new row as the last child of lista.
                View item = f.lista.getChildAt(f.lista.getChildCount() - 1);
                item.setPadding(dp(16 + 38), item.getPaddingTop(), item.getPaddingRight(),
                        item.getPaddingBottom());
            }
        }
        f.mostrar();
    }

    /** Confirmacao em uma folha desenhada no app: nunca o AlertDialog do sistema. */
    static void confirmar(Context c, String titulo, String corpo,
                          String rotuloOk, Runnable ao) {
        Folha f = new Folha(c, titulo);
        if (corpo != null) {
            TextView t = texto(c, corpo, 14.5f, Theme.texto2);
            t.setLineSpacing(0, 1.2f);
            t.setPadding(dp(16), 0, dp(16), dp(10));
            f.view(t);
        }
        // The confirm row runs ao after the sheet closes; the cancel row has no action and only
        // dismisses.
        f.item("check", rotuloOk, ao);
        f.item("x", T.t("Cancelar"), null);
        f.mostrar();
    }

    /** Dialogo com um campo de texto. */
    interface Texto { void digitou(String valor); }

    static void pedirTexto(Context c, String titulo, String atual,
                           boolean ip, Texto destino) {
        Folha f = new Folha(c, titulo);
        EditText edit = campo(c, atual);
        // With ip set, the field uses the numeric keypad and hides the digits as a password.
        if (ip) edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams lpw = margens(lp(MATCH_PARENT, dp(52)), 12, 0, 12, 10);
        f.view(edit);
        // Replaces the params that addView assigned, giving the field a 52 dp height and dp
        // margins.
        edit.setLayoutParams(lpw);
        // Both the keyboard action and the "Pronto" row submit through this, passing the trimmed
        // text after dismissing.
        Runnable ok = () -> { f.dialogo.dismiss(); destino.digitou(edit.getText().toString().trim()); };
        // Any editor action id submits, not only IME_ACTION_DONE.
        edit.setOnEditorActionListener((v, id, evento) -> { ok.run(); return true; });
        f.item("check", T.t("Pronto"), ok);
        f.dialogo.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        f.mostrar();
        edit.requestFocus();
        // Waits 200 ms so the dialog window can take focus before the keyboard is requested.
        edit.postDelayed(() -> {
            InputMethodManager im = (InputMethodManager)
                    c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(edit, 0);
        }, 200);
    }

    /** Campo de texto que combina com o vidro do menu. */
    static EditText campo(Context c, String atual) {
        EditText e = new EditText(c);
        // A null value becomes an empty field, and the cursor is placed at the end of the text.
        e.setText(atual == null ? "" : atual);
        e.setSelection(e.getText().length());
        e.setSingleLine(true);
        e.setTextColor(Theme.texto);
        e.setHintTextColor(Theme.texto2);
        e.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        e.setTypeface(Theme.fonte);
        e.setBackground(vidro(18));
        // Vertical padding is zero, so the height comes from the caller's layout params, such as
        // the 52 dp in pedirTexto.
        e.setPadding(dp(18), 0, dp(18), 0);
        return e;
    }

    static void esconderTeclado(View v) {
        InputMethodManager im = (InputMethodManager)
                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Walks down the ContextWrapper chain and returns the first Activity found. If the chain ends
     * without one, for example from the application context, it returns null.
     */
    static Activity atividade(Context c) {
        Context x = c;
        while (x instanceof ContextWrapper) {
            if (x instanceof Activity) return (Activity) x;
            x = ((ContextWrapper) x).getBaseContext();
        }
        return null;
    }

    /** Folha deslizante "liquid glass" reutilizada em todo o app. */
    static final class Folha {
        final Dialog dialogo;
        /**
         * caixa is the visible card with the background; lista is the column inside the scroll
         * view that receives the rows.
         */
        final LinearLayout caixa, lista;
        final Context c;

        Folha(Context c, String titulo) {
            this.c = c;
            dialogo = new Dialog(c, R.style.Emerald_Panel);
            FrameLayout raiz = new FrameLayout(c);
            // A tap on the full-screen root, outside the card, closes the sheet.
            raiz.setOnClickListener(v -> dialogo.dismiss());

            caixa = coluna(c);
            caixa.setBackground(painel(28));
            caixa.setPadding(dp(8), dp(18), dp(8), dp(12));
            // Making the card clickable consumes taps on it, so they do not reach the root and
            // close the sheet.
            caixa.setClickable(true);

            if (titulo != null) {
                TextView t = titulo(c, titulo, 17);
                t.setPadding(dp(16), 0, dp(16), dp(12));
                caixa.addView(t);
            }
            lista = coluna(c);
            // Long lists scroll inside the card. The 60 dp top margin keeps a gap above a tall
            // card.
            ScrollView sv = new ScrollView(c);
            sv.setVerticalScrollBarEnabled(false);
            sv.addView(lista);
            caixa.addView(sv, lp(MATCH_PARENT, WRAP_CONTENT));

            // The card width is the screen width minus 20 dp, capped at 560 dp. For example, at
            // 1080 px and density 2.75: min(1080 - 55, 1540) = 1025 px.
            int tela = c.getResources().getDisplayMetrics().widthPixels;
            FrameLayout.LayoutParams lpw = new FrameLayout.LayoutParams(
                    Math.min(tela - dp(20), dp(560)), WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lpw.setMargins(dp(10), dp(60), dp(10), dp(10));
            raiz.addView(caixa, lpw);
            // Pads the root by the system insets, so the bottom-anchored card sits above the
            // navigation bar and, with resize, the keyboard.
            respeitarBarras(raiz, 0, 0);

            dialogo.setContentView(raiz, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            Window w = dialogo.getWindow();
            if (w != null) {
                w.setLayout(MATCH_PARENT, MATCH_PARENT);
                barrasTransparentes(w, !Theme.escuro);
                desfocarAtras(w, 24);
            }
            aplicarCinza(raiz);
        }

        /** Fundo opaco, sem desfoque nem escurecimento do que esta atras. */
        Folha semDesfoque() {
            // Meant to be chained right after the constructor. It clears the blur flag, sets the
            // dim to zero, and gives the card a solid surface-colored background.
            Window w = dialogo.getWindow();
            if (w != null) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                w.setDimAmount(0f);
            }
            caixa.setBackground(redondo(Theme.comAlfa(Theme.superficie, 255), 28));
            return this;
        }

        /** Linha de opcao da folha, so quando a condicao vale. */
        Folha itemSe(boolean mostrar, String ic, String rotulo, String detalhe, Runnable fn) {
            // If the condition is false, nothing is added and the same sheet is returned for
            // chaining.
            return mostrar ? item(ic, rotulo, detalhe, fn) : this;
        }

        Folha item(String ic, String rotulo, Runnable fn) { return item(ic, rotulo, null, fn); }

        /**
         * Builds a row with an optional accent icon, the label, and an optional smaller detail
         * line below it. The row is appended to lista, and the sheet is returned for chaining.
         */
        Folha item(String icone, String rotulo, String detalhe, Runnable fn) {
            LinearLayout linha = linha(c);
            linha.setPadding(dp(16), dp(13), dp(16), dp(13));
            linha.setBackground(toque(null, 18));
            if (icone != null)
                linha.addView(icone(c, icone, Theme.destaque, 22), margens(lp(dp(22), dp(22)), 0, 0, 16, 0));
            LinearLayout textos = coluna(c);
            textos.addView(texto(c, rotulo, 15.5f, Theme.texto));
            // Both null and empty detail strings skip the second line.
            if (detalhe != null && !detalhe.isEmpty()) {
                TextView d = texto(c, detalhe, 12.5f, Theme.texto2);
                d.setPadding(0, dp(4), 0, 0);
                textos.addView(d);
            }
            linha.addView(textos, lp(0, WRAP_CONTENT, 1));
            // The dialog is dismissed before fn runs. A null fn just closes the sheet.
            linha.setOnClickListener(v -> {
                dialogo.dismiss();
                if (fn != null) fn.run();
            });
            lista.addView(linha, lp(MATCH_PARENT, WRAP_CONTENT));
            return this;
        }

        /** Adiciona uma view customizada a lista da folha. */
        Folha view(View v) { lista.addView(v); return this; }

        /**
         * The helpers call this last, after all rows are added. It shows the dialog and then
         * starts the card's entrance animation through Anim.subir.
         */
        Folha mostrar() {
            dialogo.show();
            Anim.subir(caixa, 70, 340, 0);
            return this;
        }
    }
}
