/*
 * Builds and applies home-screen wallpapers from two sources: full-size images bundled in the
 * app's assets, and radial-gradient backgrounds drawn on the device from the rows of LISTA.
 * escolher fills a sheet with two grids of previews. Tapping a cell dismisses the sheet and calls
 * aplicarGaleria or aplicar, and each of these wraps its image source in a Fonte. aplicarCom then
 * asks whether to apply to the home screen alone or to the home and lock screens. It generates the
 * bitmap and sets the wallpaper on a background thread, then returns to the main thread to record
 * "papel_versao" and ask the running Launcher to reload.
 */
package com.bravenex.emerald;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** 
Papéis de parede: a galeria de imagens dos assets e degradês radiais
desenhados no aparelho. */ 
final class Papeis {

    /** Cada papéis são três manchas radiais sobre um fundo das profundidades:
     * {nome, fundo, cor 1, x1, y1, raio1, cor 2, x2, y2, raio2, cor 3, x3, y3, raio3}. */
    static final Object[][] LISTA = {
        {"Sálvia", 0xFFDCEBE1, 0xFFEEF5F0, 0.15f, 0.1f, 1.1f, 0xFFC6DDCD, 0.9f, 0.85f, 0.9f, 0xFFE4F0E8, 0.8f, 0.3f, 0.5f},
        {"Menta", 0xFFD7EEE4, 0xFFF1FAF5, 0.2f, 0.15f, 1.0f, 0xFFB9E0CF, 0.85f, 0.9f, 0.9f, 0xFFCDEBDD, 0.1f, 0.7f, 0.6f},
        {"Névoa", 0xFFE3EBE7, 0xFFF5F8F6, 0.5f, 0.0f, 1.1f, 0xFFD0DDD7, 0.1f, 1.0f, 0.9f, 0xFFDDE8E2, 0.9f, 0.55f, 0.5f},
        {"Jade", 0xFFBFDCCB, 0xFFDDF0E4, 0.2f, 0.2f, 0.9f, 0xFF9CC9AF, 0.9f, 0.8f, 1.0f, 0xFFB2D6C1, 0.6f, 0.4f, 0.5f},
        {"Orvalho", 0xFFE0EDE9, 0xFFF4FAF8, 0.8f, 0.1f, 1.0f, 0xFFC9E2DA, 0.2f, 0.9f, 0.9f, 0xFFE9DFC9, 0.9f, 0.9f, 0.45f},
        {"Musgo", 0xFF1B2A22, 0xFF22362B, 0.2f, 0.1f, 1.0f, 0xFF16201B, 0.9f, 0.9f, 1.0f, 0xFF2A4335, 0.8f, 0.3f, 0.5f},
        {"Floresta", 0xFF14201A, 0xFF1F3A2C, 0.85f, 0.15f, 0.9f, 0xFF101813, 0.1f, 0.9f, 1.0f, 0xFF25402F, 0.2f, 0.4f, 0.45f},
        {"Noite de jade", 0xFF162420, 0xFF234A3A, 0.5f, 1.0f, 1.1f, 0xFF111A17, 0.5f, 0.0f, 0.9f, 0xFF1C332A, 0.9f, 0.4f, 0.5f}
    };

    /**
     * Each name covers two asset images: even gallery index i uses GALERIA[i / 2], and the next
     * odd index is its "claro" variant. The eight names therefore give sixteen files numbered 00
     * to 15.
     */
    static final String[] GALERIA = {
        "Esmeralda líquida", "Facetas", "Aurora", "Relevo", "Vidro", "Órbita", "Folhagem", "Nebulosa"
    };

    /**
     * Holds back the work of producing the bitmap so that aplicarCom can run it on its worker
     * thread, and only after a target has been chosen.
     */
    static interface Fonte {
        Bitmap gerar() throws Exception;
    }

    /**
     * idx must be a valid LISTA row, and w and h must be positive. The result is a new ARGB_8888
     * bitmap of exactly w by h that the caller owns.
     */
    static Bitmap desenhar(int idx, int w, int h) {
        Object[] p = LISTA[idx];
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor((Integer) p[1]);
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // Radii scale with the longer side, so a spot's size relative to the screen is the same in
        // portrait and in landscape.
        float dim = Math.max(w, h);
        for (int m = 0; m < 3; m++) {
            // Row offsets for spot m: colour at 2+4m, x at 3+4m, y at 4+4m, radius at 5+4m. So m=0
            // reads cells 2 to 5, m=1 reads 6 to 9 and m=2 reads 10 to 13. The casts need every
            // colour to be an int literal and every coordinate to be a float literal.
            int cor = (Integer) p[2 + m * 4];
            float cx = w * (Float) p[3 + m * 4];
            float cy = h * (Float) p[4 + m * 4];
            // On a 1080×2400 screen, the first spot of "Sálvia" is centred at (162, 240) with
            // radius 1.1 × 2400 × 0.7 = 1848 px.
            float raio = (Float) p[5 + m * 4] * dim * 0.7f;
            // The gradient fades from the full colour at the centre, through the comAlfa(…, 120)
            // value at 45% of the radius, to comAlfa(…, 0) at the edge. CLAMP keeps the edge value
            // beyond the radius, so each full-canvas drawRect only tints the area around its spot,
            // and the three spots layer in order over the background.
            pt.setShader(new RadialGradient(cx, cy, raio, new int[] {
                cor, Theme.comAlfa(cor, 120), Theme.comAlfa(cor, 0)
            }, new float[] {0, 0.45f, 1}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, pt);
        }
        // grão quase imperceptível para o fundo não ficar chapado
        Random rnd = new Random(idx);
        Paint g = new Paint();
        // About one point per 90 pixels: 1080×2400 gets 28,800 points, each a nearly transparent
        // white or black.
        for (int i = 0; i < w * h / 90; i++) {
            g.setColor(rnd.nextBoolean() ? 0x05FFFFFF : 0x05000000);
            c.drawPoint(rnd.nextInt(w), rnd.nextInt(h), g);
        }
        return b;
    }

    static String nomeGaleria(int i) {
        // For example, i = 5 gives the name for GALERIA[2] followed by " · " and the text for
        // "claro", while i = 4 gives the GALERIA[2] name alone.
        return T.t(GALERIA[i / 2]) + (i % 2 == 0 ? "" : " · " + T.t("claro"));
    }

    static void escolher(final Context ctx) {
        final Ui.Folha f = new Ui.Folha(ctx, T.t("Papéis de parede do Emerald"));
        LinearLayout col = Ui.coluna(ctx);
        col.addView(secao(ctx, T.t("Galeria Emerald · alta resolução")));
        GridLayout galeria = new GridLayout(ctx);
        galeria.setColumnCount(3);
        galeria.setPadding(Ui.dp(8), 0, Ui.dp(8), Ui.dp(8));
        // Usable width is the screen width less a margin, capped so the grids stop growing on wide
        // screens, less a further inset.
        int larguraTela = Math.min(ctx.getResources().getDisplayMetrics().widthPixels - Ui.dp(20),
                Ui.dp(560)) - Ui.dp(16);
        // Three columns share what remains after the grid's side padding and the horizontal
        // margins of the cells.
        int wg = (larguraTela - Ui.dp(16) - Ui.dp(8) * 3) / 3;
        // Sixteen cells, one per asset pair entry; k keeps the index for the click handler.
        for (int i = 0; i < GALERIA.length * 2; i++) {
            final int k = i;
            LinearLayout cel = Ui.coluna(ctx);
            cel.setGravity(Gravity.CENTER_HORIZONTAL);
            final ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setClipToOutline(true);
            iv.setBackground(Ui.redondo(0xFF102018, 16));
            // Thumbnail names are zero-padded to two digits, e.g. "papeis/07-mini.webp"; the full
            // image for the same cell is "papeis/07.webp".
            try (InputStream is = ctx.getAssets().open(
                    String.format(Locale.ROOT, "papeis/%02d-mini.webp", i))) {
                iv.setImageBitmap(BitmapFactory.decodeStream(is));
            } catch (Exception e) {
                // sem miniatura: a célula fica verde escura e ainda assim aplica o papéis
            }
            // Tall portrait thumbnails: height is 2.22 times the cell width.
            cel.addView(iv, Ui.lp(wg, Math.round(wg * 2.22f)));
            TextView nome = Ui.texto(ctx, nomeGaleria(i), 12, Theme.texto2);
            nome.setGravity(Gravity.CENTER);
            nome.setPadding(0, Ui.dp(6), 0, Ui.dp(12));
            cel.addView(nome, Ui.lp(wg, ViewGroup.LayoutParams.WRAP_CONTENT));
            cel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tap feedback runs and the sheet is dismissed before the apply flow
                    // starts, so its own chooser dialog does not open over the sheet.
                    BoasVindas.apertar(iv);
                    f.dialogo.dismiss();
                    aplicarGaleria(ctx, k);
                }
            });
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.setMargins(Ui.dp(4), 0, Ui.dp(4), 0);
            galeria.addView(cel, gp);
        }
        col.addView(galeria);
        col.addView(secao(ctx, T.t("Degradês suaves")));
        GridLayout grade = new GridLayout(ctx);
        grade.setColumnCount(4);
        grade.setPadding(Ui.dp(8), 0, Ui.dp(8), Ui.dp(8));
        // The gradient grid uses four narrower columns, with previews 1.8 times taller than they
        // are wide.
        int larg = (larguraTela - Ui.dp(16) - Ui.dp(8) * 4) / 4;
        int alt = Math.round(larg * 1.8f);
        for (int i = 0; i < LISTA.length; i++) {
            final int idx = i;
            LinearLayout cel = Ui.coluna(ctx);
            cel.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView iv = new ImageView(ctx);
            // Previews are drawn at half the cell size and scaled up by CENTER_CROP, which cuts
            // the drawing and grain work to about a quarter.
            iv.setImageBitmap(desenhar(i, larg / 2, alt / 2));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setClipToOutline(true);
            iv.setBackground(Ui.redondo(0xFFFFFFFF, 14));
            cel.addView(iv, Ui.lp(larg, alt));
            TextView nome = Ui.texto(ctx, T.t((String) LISTA[i][0]), 12, Theme.texto2);
            nome.setGravity(Gravity.CENTER);
            nome.setPadding(0, Ui.dp(6), 0, Ui.dp(10));
            cel.addView(nome, Ui.lp(larg, ViewGroup.LayoutParams.WRAP_CONTENT));
            cel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    f.dialogo.dismiss();
                    aplicar(ctx, idx);
                }
            });
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams();
            gp.setMargins(Ui.dp(4), 0, Ui.dp(4), 0);
            grade.addView(cel, gp);
        }
        col.addView(grade);
        f.view(col);
        f.mostrar();
    }

    static TextView secao(Context ctx, String nome) {
        TextView t = Ui.texto(ctx, nome.toUpperCase(), 12, Theme.texto2);
        t.setTypeface(Theme.fonteForte);
        t.setLetterSpacing(0.08f);
        t.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        return t;
    }

    /**
     * n is the same gallery index as in escolher. A missing asset makes open throw, and aplicarCom
     * reports that as a failure.
     */
    static void aplicarGaleria(final Context ctx, final int n) {
        aplicarCom(ctx, new Fonte() {
            public Bitmap gerar() throws Exception {
                try (InputStream is = ctx.getAssets().open(
                        String.format(Locale.ROOT, "papeis/%02d.webp", n))) {
                    return BitmapFactory.decodeStream(is);
                }
            }
        });
    }

    static void aplicar(final Context ctx, final int idx) {
        aplicarCom(ctx, new Fonte() {
            public Bitmap gerar() {
                // getRealMetrics gives the full display size, system bars included, so the
                // gradient is drawn at the wallpaper's real resolution.
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRealMetrics(dm);
                return desenhar(idx, dm.widthPixels, dm.heightPixels);
            }
        });
    }

    static void aplicarCom(final Context ctx, final Fonte fonte) {
        // The position in this list becomes lugar: 0 is home screen only, 1 is home and lock
        // screens.
        List<String> onde = Arrays.asList(T.t("Tela inicial"),
                T.t("Tela inicial e de bloqueio"));
        Ui.escolher(ctx, T.t("Aplicar em"), onde, -1, new Ui.Escolha() {
            public void escolheu(final int lugar) {
                Ui.aviso(ctx, T.t("Aplicando..."));
                // Generating and setting a full-size wallpaper is slow, so it runs off the main
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Bitmap b = fonte.gerar();
                            WallpaperManager wm = WallpaperManager.getInstance(ctx);
                            // A null crop hint uses the whole bitmap, and true allows the
                            // wallpaper to be backed up.
                            wm.setBitmap(b, null, true,
                                    lugar == 0 ? WallpaperManager.FLAG_SYSTEM
                                            : WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                            // The bitmap is used only here, so its pixel memory is released as
                            // soon as the wallpaper has been set.
                            b.recycle();
                            // Preferences and the Launcher are touched back on the main thread.
                            // The new "papel_versao" value, in seconds since the epoch, marks that
                            // the wallpaper changed, and the reload is asked for only when a
                            // Launcher instance is running.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    Prefs.put("papel_versao", (int) (System.currentTimeMillis() / 1000));
                                    if (Launcher.atual != null) Launcher.atual.recarregarSeMudou();
                                }
                            }, 400);
                        } catch (Exception e) {
                            // Any failure in generating or setting the wallpaper ends here; the
                            // message is shown from the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    Ui.aviso(ctx, T.t("Não foi possível trocar o papel de parede"));
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }
}
