/*
 * Builds the app's shared colour palette and fonts from user preferences, the system night mode
 * and the wallpaper colours, and stores them in static fields. atualizar must run before those
 * fields are read. It picks the accent first, then derives the surfaces, home-screen text colours
 * and typefaces from it, and finally copies Prefs.versao into versao. suavizar, misturar and
 * comAlfa are the pure colour helpers used for this, and the blur and wallpaper checks use
 * reflection, treating any failure as "no".
 */
package com.bravenex.emerald;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;

final class Theme {

    final static int EMERALD_ESCURO = 0xff7cc4a0; // verde mais claro, para o tema escuro
    final static int EMERALD = 0xff4e9c78;   // verde esmeralda

    static int texto, texto2, vidro, vidroBorda, destaque, destaqueSuave, superficie,
            superficie2, painel, placa, traco, divisor, sobreDestaque, textoHome, textoHome2, sombraHome;
    static boolean escuro, desfoque;
    static Typeface fonte, fonteForte, fonteFina;
    static int versao = -1;
    final static String[] PALETA = {
            "#4E9C78", "#6FAF8F", "#5B9E9A", "#5E8FB0", "#7A86B8", "#9A84B5",
            "#B5859A", "#C08A7A", "#C7A06A", "#9DAA6B", "#7C9A85", "#8A9590"
    };

    static void atualizar(Context ctx) {
        String tema = Prefs.s("tema");
        boolean sistemaEscuro = (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Any theme value other than "escuro" or "auto" gives the light theme.
        escuro = "escuro".equals(tema) || ("auto".equals(tema) && sistemaEscuro);

        WallpaperColors papel = null;
        try {
            papel = WallpaperManager.getInstance(ctx).getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
        } catch (Throwable ignorado) {}

        int cor = escuro ? EMERALD_ESCURO : EMERALD;
        String ds = Prefs.s("destaque");
        // If "papel" is set but there are no wallpaper colours, neither branch applies, so the
        // default green stays. A custom hex string that does not parse also keeps the default.
        if ("papel".equals(ds) && papel != null) {
            cor = suavizar(papel.getPrimaryColor().toArgb(), escuro);
        } else if (ds.startsWith("#")) {
            try { cor = suavizar(Color.parseColor(ds), escuro); } catch (Exception ignorado) {}
        }
        destaque = cor;

        desfoque = desfoqueReal(ctx);
        // The intensity is clamped to 10..100 before it sets the glass alpha. In the dark theme,
        // 10 gives round(14.5)+110 = 125 and 100 gives 255. In the light theme, 10 gives 134 and
        // 100 gives 255.
        int intensidade = Math.max(10, Math.min(100, Prefs.i("vidro")));

        if (escuro) {
            texto = 0xffe6f0ea;
            texto2 = 0xff93a99d;
            destaqueSuave = misturar(0xff16201b, destaque, 0.22f);
            // tonalizado pela cor de destaque; quanto maior a intensidade, mais opaco
            vidro = comAlfa(misturar(0xff16201b, destaque, 0.06f), Math.round(intensidade * 1.45f) + 110);
            vidroBorda = 0x1affffff;
            superficie = misturar(0xff161f1a, destaque, 0.04f);
            superficie2 = misturar(0xff1f2a24, destaque, 0.06f);
            painel = desfoque ? comAlfa(superficie, 228) : superficie;
            placa = misturar(0xff1d2a23, destaque, 0.08f);
            traco = misturar(destaque, 0xffffffff, 0.15f);
            divisor = 0x14ffffff;
            sobreDestaque = 0xff10201a;
        } else {
            texto = 0xff1e2b24;
            texto2 = 0xff5e7268;
            destaqueSuave = misturar(0xffffffff, destaque, 0.20f);
            vidro = comAlfa(0xfff9fcfa, Math.round(intensidade * 1.35f) + 120);
            vidroBorda = 0xb3ffffff;
            superficie = misturar(0xfff6faf7, destaque, 0.03f);
            superficie2 = 0xffffffff;
            painel = desfoque ? comAlfa(superficie, 235) : superficie;
            placa = misturar(0xfff7fbf8, destaque, 0.03f);
            traco = misturar(destaque, 0xff000000, 0.12f);
            divisor = 0x14000000;
            sobreDestaque = 0xffffffff;
        }

        // cores do texto sobre a tela inicial
        String th = Prefs.s("texto_home");
        // "escuro" and "claro" force the home text colour. Otherwise the wallpaper's dark-text
        // hint decides. Without wallpaper colours, the home text is dark when the theme is light.
        boolean escuroHome = "escuro".equals(th) || (!"claro".equals(th)
                && (papel != null ? papelClaro(papel) : !escuro));
        textoHome = escuroHome ? 0xff1e2b24 : 0xfff4faf6;
        textoHome2 = escuroHome ? 0xff4f6358 : 0xccf4faf6;
        // texto claro ganha sombra; texto escuro fica sem
        sombraHome = escuroHome ? 0 : 0x66000000;

        String fb = Prefs.s("fonte");
        fonte = Typeface.create(fb, Typeface.NORMAL);
        // For plain sans-serif, the strong and thin faces come from the medium and thin families.
        // Any other family uses the BOLD style, and its thin face is just the normal one.
        fonteForte = Typeface.create("sans-serif".equals(fb) ? "sans-serif-medium" : fb,
                "sans-serif".equals(fb) ? Typeface.NORMAL : Typeface.BOLD);
        fonteFina = "sans-serif".equals(fb)
                ? Typeface.create("sans-serif-thin", Typeface.NORMAL) : fonte;
        versao = Prefs.versao;
    }

    // fundo das telas cheias; translúcido quando há desfoque
    static int fundoTelaCheia() {
        int t = escuro ? 0xff0f1612 : 0xfff1f6f2;
        return desfoque ? comAlfa(t, escuro ? 214 : 205) : t;
    }

    /**
     * Blur is used only when the preference is on, Ui.fraco is false, the API is 31 or higher, and
     * the window manager reports cross-window blur as enabled. Any reflection failure counts as
     * off.
     */
    static boolean desfoqueReal(Context ctx) {
        if (!Prefs.b("desfoque") || Ui.fraco
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            Object wm = ctx.getSystemService(Context.WINDOW_SERVICE);
            return (Boolean) wm.getClass().getMethod("isCrossWindowBlurEnabled").invoke(wm);
        } catch (Throwable t) { return false; }
    }

    /**
     * Prefers the dark-text hint read by reflection. If that fails, it uses the weighted luminance
     * of the primary colour: pure white gives 1.0 and counts as light, while mid grey 128 gives
     * about 0.5 and counts as dark.
     */
    static boolean papelClaro(WallpaperColors w) {
        try {
            int hints = (Integer) w.getClass().getMethod("getColorHints").invoke(w);
            return (hints & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0;
        } catch (Throwable t) {
            int c = w.getPrimaryColor().toArgb();
            double lum = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
            return lum > 0.6;
        }
    }

    /**
     * Reads only the red channel: 0x1e (30) for dark text and 0xf4 (244) for light text.
     */
    static boolean textoHomeEscuro() { return Color.red(textoHome) < 128; }

    // Cor para a interface: limita a saturação e o brilho do tom escolhido.
    static int suavizar(int cor, boolean escuroTema) {
        float[] hsv = new float[3];
        Color.colorToHSV(cor, hsv);
        // Saturation ends up between 0.05 and 0.5175; for example, full saturation 1.0 becomes
        // 0.55·0.85+0.05. Brightness is clamped to 0.72..0.85 in the dark theme and 0.52..0.66 in
        // the light theme.
        hsv[1] = Math.min(hsv[1], 0.55f) * 0.85f + 0.05f;
        hsv[2] = escuroTema ? Math.max(0.72f, Math.min(hsv[2], 0.85f))
                : Math.max(0.52f, Math.min(hsv[2], 0.66f));
        return Color.HSVToColor(hsv);
    }

    /**
     * Linear blend of each channel, alpha included: a weight of 0 returns base and 1 returns mix.
     * The int cast truncates, so red 22 toward 255 at 0.22 gives 73.
     */
    static int misturar(int base, int mix, float peso) {
        int r = (int) (Color.red(base) + (Color.red(mix) - Color.red(base)) * peso);
        int g = (int) (Color.green(base) + (Color.green(mix) - Color.green(base)) * peso);
        int b = (int) (Color.blue(base) + (Color.blue(mix) - Color.blue(base)) * peso);
        int a = (int) (Color.alpha(base) + (Color.alpha(mix) - Color.alpha(base)) * peso);
        return Color.argb(a, r, g, b);
    }

    static int comAlfa(int cor, int alfa) {
        // Clamps alfa to 0..255 and replaces only the top byte, keeping the RGB.
        return (Math.max(0, Math.min(255, alfa)) << 24) | (cor & 0xffffff);
    }

}
