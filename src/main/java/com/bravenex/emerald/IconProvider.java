package com.bravenex.emerald;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Renderiza e memoriza icones prontos no formato escolhido.
 */
final class IconProvider {

    /** Formas disponiveis. “Sistema” usa a mascara real do aparelho. */
    static final String[] FORMAS =
            {"sistema", "squircle", "circulo", "arredondado", "quadrado",
                    "gota", "folha", "capsula", "hexagono", "octogono", "flor"};

    static String nomeForma(String id) {
        switch (id) {
            case "squircle": return T.t("Squircle");
            case "circulo": return T.t("Círculo");
            case "arredondado": return T.t("Quadrado arredondado");
            case "quadrado": return T.t("Quadrado");
            case "gota": return T.t("Gota");
            case "folha": return T.t("Folha");
            case "capsula": return T.t("Cápsula");
            case "hexagono": return T.t("Hexágono");
            case "octogono": return T.t("Octógono");
            case "flor": return T.t("Flor");
            // Any unlisted id, "sistema" included, gets this label.
            default: return T.t("Do Android (padrão)");
        }
    }

    private static IconProvider inst;

    /** Workers que renderizam icones em paralelo. */
    static final int NUCLEOS = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() - 1));
    final java.util.concurrent.ExecutorService fila = new java.util.concurrent.ThreadPoolExecutor(
            NUCLEOS, NUCLEOS, 30, java.util.concurrent.TimeUnit.SECONDS,
            // “offerFirst”: o pedido mais recente e atendido primeiro (LIFO).
            new java.util.concurrent.LinkedBlockingDeque<Runnable>() {
                // ThreadPoolExecutor enqueues through offer(). The deque is unbounded, so offer
                // never fails, the pool never grows past NUCLEOS and no task is rejected.
                @Override public boolean offer(Runnable r) { return offerFirst(r); }
            });
    // Pre-aquecimento do cache roda num executor separado, para nao disputar a fila.
    final java.util.concurrent.ExecutorService fundo = java.util.concurrent.Executors.newSingleThreadExecutor();
    final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    int versao = 0;   // invalida entregas antigas quando o cache e limpo

    final Context ctx;
    final LruCache<String, Bitmap> cache;

    static IconProvider get(Context c) {
        // The application context is kept so that no Activity is held by the singleton.
        if (inst == null) inst = new IconProvider(c.getApplicationContext());
        return inst;
    }

    private IconProvider(Context ctx) {
        this.ctx = ctx;
        // Orcamento de memoria: ~1/5 do heap, medido em KB.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 5);
        cache = new LruCache<String, Bitmap>(kb) {
            // Integer division: a bitmap under 1 KB counts as 0. A 48×48 ARGB bitmap counts as 9.
            @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
        };
    }

    /**
     * Limpa os icones renderizados e o que os pacotes de icones guardam.
     */
    void limpar() {
        cache.evictAll();
        IconPack.esquecer();
        versao++;   // entregas em voo de antes nao tocam mais a tela
    }

    /**
     * Descarta os icones renderizados de um pacote (apps e atalhos).
     */
    void esquecer(String pkg) {
        for (String k : new java.util.ArrayList<>(cache.snapshot().keySet())) {
            // Matches app keys starting with "pkg/" and shortcut keys starting with "sc:pkg/". The
            // trailing slash keeps "com.a" from matching "com.ab".
            if (k.startsWith(pkg + "/") || k.startsWith("sc:" + pkg + "/")) {
                cache.remove(k);
            }
        }
    }

    int tamanhoPx() {
        return Ui.dp(Prefs.i("tamanho_icone"));
    }

    /** Icone do app no formato atual (memorizado). */
    Bitmap app(AppStore.App a) {
        return app(a, tamanhoPx());
    }

    /**
     * Icone do app com resolucao alvo “tam”. Varias chaves de cache por app
     * (uma por tamanho em uso).
     */
    Bitmap app(AppStore.App a, int tam) {
        String key = a.chave() + "@" + tam;
        Bitmap b = cache.get(key);
        // No lock: concurrent misses on one key each render, and the later put replaces the
        // earlier one. A render that a limpar() overtook is returned but not cached.
        if (b == null) {
            final int v = versao;
            b = montar(a, tam);
            if (v == versao) cache.put(key, b);
        }
        return b;
    }

    /**
     * Icone ja renderizado, se estiver no cache (nunca renderiza).
     */
    Bitmap emCache(AppStore.App a, int tam) {
        return cache.get(a.chave() + "@" + tam);
    }

    /**
     * Entrega o icone via callback na thread da UI — usa o cache se ja houver,
     * senao renderiza na fila (LIFO). Se o cache foi limpo enquanto esperava,
     * descarta a entrega.
     */
    void appAsync(AppStore.App a, int tam, Pronto cb) {
        Bitmap hit = emCache(a, tam);
        // A cache hit calls back synchronously on the caller's thread, before appAsync returns.
        // Only misses are delivered later through main.
        if (hit != null) { cb.pronto(hit); return; }
        // The version is captured before enqueueing, so a limpar() call at any point before
        // delivery drops the result on the main thread.
        final int v = versao;
        fila.execute(new Runnable() {
            @Override public void run() {
                final Bitmap b = app(a, tam);
                main.post(new Runnable() {
                    @Override public void run() { if (v == versao) cb.pronto(b); }
                });
            }
        });
    }

    interface Pronto { void pronto(Bitmap bm); }

    /**
     * Pre-aquece o cache dos icones num tamanho, fora da thread da UI.
     * Para sozinho se o cache for limpo no meio.
     */
    void aquecer(final java.util.List<AppStore.App> apps, final int tam) {
        final int v = versao;
        // Copied so that the caller may change its list after this returns.
        final java.util.List<AppStore.App> copia = new java.util.ArrayList<>(apps);
        fundo.execute(new Runnable() {
            @Override public void run() {
                for (AppStore.App a : copia) {
                    // Checked only between apps; a render already in progress still finishes and
                    // is cached.
                    if (v != versao) return;            // cache limpo: para
                    // One app that fails to render doesn't stop the rest.
                    try { app(a, tam); } catch (Exception ignored) {}
                }
            }
        });
    }

    /** Icone de um atalho (shortcut) dinamico, memorizado. */
    Bitmap atalho(android.content.pm.ShortcutInfo si, int tam) {
        // The "sc:" prefix keeps shortcut keys apart from app keys and is what esquecer matches.
        String key = "sc:" + si.getPackage() + "/" + si.getId() + "@" + tam;
        Bitmap b = cache.get(key);
        if (b == null) {
            android.graphics.drawable.Drawable d = null;
            try {
                android.content.pm.LauncherApps la = (android.content.pm.LauncherApps)
                        ctx.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                d = la.getShortcutIconDrawable(si, ctx.getResources().getDisplayMetrics().densityDpi);
            } catch (Exception ignored) {}
            b = (d == null) ? glifo("app", tam)
                    : formatar(d, tam, false);
            cache.put(key, b);
        }
        return b;
    }

    private Bitmap montar(AppStore.App a, int size) {
        // 1) Troca de icone salva (do seletor de icones).
        String ov = AppStore.get(ctx).icones.get(a.chave());
        if (ov != null) {
            Bitmap b = deOrigem(ov, size);
            // An override that can't be rendered falls through to the next source.
            if (b != null) return b;
        }

        // 2) Icone do pacote de icones escolhido.
        String pkg = Prefs.s("pacote_icones");
        IconPack pack = IconPack.abrir(ctx, pkg);
        if (pack != null) {
            // 2a) Desenho proprio do app no pacote.
            android.graphics.drawable.Drawable d =
                    pack.desenho(pack.desenhoPara(a.pkg, a.cls));
            if (d != null) {
                // Com “forma_pacote”, o desenho e recortado pela forma escolhida;
                // sem, entra liso.
                return doPacote(d, size);
            }

            // 2b) Sem desenho proprio: compoe o original sobre um fundo do pacote.
            if (!pack.fundos.isEmpty()) {
                // Null when the app has no original icon or the background can't be loaded, and
                // montar then moves on.
                Bitmap comp = comFundoDoPacote(pack, original(a), a, size);
                if (comp != null) return comp;
            }
        }

        // 3) O proprio launcher ganha a gema; os demais, o original na forma escolhida.
        if (a.pkg.equals(ctx.getPackageName())) return glifo("gema", size);
        android.graphics.drawable.Drawable d = original(a);
        return d == null ? glifo("app", size)
                : formatar(d, size, Prefs.b("icones_tema"));
    }

    /** Icone original do app (com o que o aparelho traz), ou nulo. */
    private android.graphics.drawable.Drawable original(AppStore.App a) {
        try {
            if (a.info != null) return a.info.getIcon(ctx.getResources().getDisplayMetrics().densityDpi);
        } catch (Exception ignored) { }
        return null;
    }

    /** Renderiza uma origem salva (pack:/app:/glifo:) no tamanho pedido. */
    Bitmap deOrigem(String val, int size) {
        try {
            if (val.startsWith("pack:")) {
                // The limit of 3 lets the drawable name contain colons. A value with no second
                // colon throws on p[2], which is caught below and yields null.
                String[] p = val.split(":", 3);
                IconPack pk = IconPack.abrir(ctx, p[1]);
                android.graphics.drawable.Drawable d =
                        pk == null ? null : pk.desenho(p[2]);
                return d == null ? null : doPacote(d, size);
            }
            if (val.startsWith("app:")) {
                AppStore.App src =
                        AppStore.get(ctx).achar(val.substring(4));
                android.graphics.drawable.Drawable d = src == null ? null : original(src);
                return d == null ? null
                        : formatar(d, size, Prefs.b("icones_tema"));
            }
            // An unknown prefix yields null.
            if (val.startsWith("glifo:")) return glifo(val.substring(6), size);
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * Desenho proprio do pacote: recortado pela forma escolhida com
     * “forma_pacote”, ou inteiro, com uma margem de 2%.
     */
    private Bitmap doPacote(android.graphics.drawable.Drawable d, int size) {
        if (Prefs.b("forma_pacote")) {
            return formatar(d, size, false);
        }
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // For size 96 the margin is 2 px, so the drawable spans 2 to 94.
        int p = Math.round(size * 0.02f);
        d.setBounds(p, p, size - p, size - p);
        d.draw(c);
        return out;
    }

    /**
     * Compoe o icone sobre um fundo do pacote: fundo, frente recortada pela
     * mascara (DST_OUT) e, por cima, a sobreposicao do pacote.
     */
    private Bitmap comFundoDoPacote(IconPack pack, android.graphics.drawable.Drawable frente,
                                    AppStore.App a, int size) {
        if (frente == null) return null;
        // Um fundo por app, escolhido de forma estavel pelo pacote.
        String arq = pack.fundos.get(Math.abs(a.pkg.hashCode()) % pack.fundos.size());
        Bitmap fundo = pack.bitmap(arq);
        if (fundo == null) return null;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        android.graphics.Paint p =
                new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);

        // 1) Fundo ocupando o tile inteiro.
        c.drawBitmap(fundo, null,
                new RectF(0, 0, size, size), p);

        // 2) A frente centrada, na escala do pacote, recortada pela mascara.
        int d = Math.round(size * pack.escala);
        // Example: size 96 and escala 0.8 give d = 77 and pos = 9, since integer division rounds
        // 9.5 down.
        int pos = (size - d) / 2;
        // The foreground gets its own layer so that the DST_OUT mask erases only the foreground.
        // Drawn straight on out, it would also punch holes in the background.
        Bitmap camadaFrente = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cf = new Canvas(camadaFrente);
        frente.setBounds(pos, pos, pos + d, pos + d);
        frente.draw(cf);
        Bitmap mask = pack.bitmap(pack.mascara);
        if (mask != null) {
            android.graphics.Paint recorte =
                    new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
            // DST_OUT removes the destination wherever the mask is opaque, so the pack mask marks
            // what to cut away, not what to keep.
            recorte.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            cf.drawBitmap(mask, null, new RectF(0, 0, size, size), recorte);
        }
        c.drawBitmap(camadaFrente, 0, 0, p);

        // 3) Sobreposicao do pacote por cima, se houver.
        Bitmap ov = pack.bitmap(pack.sobreposicao);
        if (ov != null) {
            c.drawBitmap(ov, null, new RectF(0, 0, size, size), p);
        }
        return out;
    }

    /** Lado do miolo: menor com “Relevo”, deixando folga para a sombra. */
    static float area(float size) {
        // For size 96 the miolo is 86.4 px (offset 4.8) with Relevo, or 94.08 px (offset 0.96)
        // without.
        return size * (Prefs.b("relevo") ? 0.90f : 0.98f);
    }

    /** Desenha um icone recortado pela forma escolhida. */
    Bitmap formatar(android.graphics.drawable.Drawable d,
                                    int size, boolean iconeTema) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float inner = area(size);
        float off = (size - inner) / 2f;   // o miolo fica centrado no tile

        Path path = forma(Prefs.s("forma"), inner);
        // The path is built at the origin with side inner, then moved onto the miolo.
        path.offset(off, off);

        android.graphics.drawable.Drawable mono = null;
        // Icones tematicos: a camada monocromatica do sistema, pintada numa
        // cor so (SRC_IN).
        boolean relevo = Prefs.b("relevo");
        // “Relevo”: sombra sob a forma.
        if (relevo) sombra(canvas, path, size);

        // Themed only when iconeTema is set and the drawable has a monochrome layer. Otherwise it
        // falls through to the normal drawing below.
        if (iconeTema) mono = monocromatico(d);

        int salvo = canvas.save();
        canvas.clipPath(path);

        if (mono != null) {
            canvas.drawColor(Theme.placa);
            // mutate() keeps the colour filter from reaching other drawables that share the same
            // constant state.
            mono.mutate();
            mono.setColorFilter(new PorterDuffColorFilter(Theme.traco, PorterDuff.Mode.SRC_IN));
            camada(canvas, mono, off, inner);
        } else if (d instanceof AdaptiveIconDrawable) {
            AdaptiveIconDrawable a = (AdaptiveIconDrawable) d;
            if (a.getBackground() != null) camada(canvas, a.getBackground(), off, inner);
            if (a.getForeground() != null) camada(canvas, a.getForeground(), off, inner);
        } else {
            if (cheio(d)) {
                // O desenho cobre o tile inteiro: preenche o miolo com sobra,
                // e a forma corta as pontas.
                float over = inner * 0.06f;          // sobra alem do miolo
                float edge = off - over, far = off + inner + over;
                d.setBounds(Math.round(edge), Math.round(edge),
                        Math.round(far), Math.round(far));
                d.draw(canvas);
            } else if (Prefs.b("placa")) {
                // Placa ligada: o desenho vai num fundo claro, com 72% do miolo.
                canvas.drawColor(0xFFF4F7F5);
                // With inner 86.4 the drawable is about 62.2 px wide and starts about 16.9 px in.
                float lado = inner * 0.72f;
                float ini = off + (inner - lado) / 2f;
                d.setBounds(Math.round(ini), Math.round(ini),
                        Math.round(ini + lado), Math.round(ini + lado));
                d.draw(canvas);
            } else {
                // Sem placa: o desenho entra livre, sem recorte pela forma.
                canvas.restoreToCount(salvo);
                Bitmap livre = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas lc = new Canvas(livre);
                d.setBounds(Math.round(off), Math.round(off),
                        Math.round(off + inner), Math.round(off + inner));
                d.draw(lc);
                return livre;
            }
        }

        // “Relevo”: brilho por cima do miolo.
        if (relevo) brilho(canvas, size, off, inner);

        canvas.restoreToCount(salvo);
        // “Relevo”: contorno na borda da forma.
        if (relevo) contorno(canvas, path);
        return out;
    }

    /**
     * O desenho tapa o tile de ponta a ponta? Amostra se quase toda a borda
     * e coberta.
     */
    static boolean cheio(android.graphics.drawable.Drawable d) {
        // Renders into a temporary 48 px bitmap. Samples sit 2 to 6 px in from the edges, alpha
        // above 200 counts as covered, and one uncovered sample is tolerated.
        int s = 48;
        Bitmap bm = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, s, s);
        d.draw(new Canvas(bm));
        // Amostras nas quinas e nos centros das bordas.
        int[][] amostras = {{6, 6}, {41, 6}, {6, 41}, {41, 41},
                {24, 2}, {24, 45}, {2, 24}, {45, 24}};
        int cobertos = 0;
        for (int[] p : amostras)
            if ((bm.getPixel(p[0], p[1]) >>> 24) > 200) cobertos++;
        bm.recycle();
        return cobertos >= 7;   // 7 de 8 amostras
    }

    private static void camada(Canvas c, android.graphics.drawable.Drawable d, float off, float inner) {
        // Each layer extends 25% beyond the miolo on every side. The drawn side is 1.5× the miolo,
        // the 108/72 ratio of adaptive icon layers to their visible area. With inner 86.4 the
        // layer is 129.6 px.
        float over = inner * 0.25f;   // a camada e maior que o miolo; corta nas bordas
        d.setBounds(Math.round(off - over), Math.round(off - over),
                Math.round(off + inner + over), Math.round(off + inner + over));
        d.draw(c);
    }

    /** Retorna a camada monocromatica do sistema, se houver. */
    static android.graphics.drawable.Drawable monocromatico(
            android.graphics.drawable.Drawable d) {
        if (d instanceof AdaptiveIconDrawable) {
            try {
                // getMonochrome is reached by reflection. Where the method doesn't exist the throw
                // is caught and null means no themed layer.
                return (android.graphics.drawable.Drawable) d.getClass().getMethod("getMonochrome").invoke(d);
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /** Icone desenhado: um glifo sobre a placa, na forma escolhida. */
    Bitmap glifo(String chave, int size) {
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        float inner = area(size);
        float off = (size - inner) / 2f;   // o miolo fica centrado no tile
        Path path = forma(Prefs.s("forma"), inner);
        path.offset(off, off);

        boolean relevo = Prefs.b("relevo");
        // “Relevo”: sombra sob a forma.
        if (relevo) sombra(canvas, path, size);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(Theme.placa);
        canvas.drawPath(path, p);

        int s = canvas.save();
        canvas.clipPath(path);
        if (relevo) brilho(canvas, size, off, inner);
        canvas.restoreToCount(s);

        // Glifo centrado no miolo, na cor do traco.
        float espessura = inner * 0.27f;
        Glyph.desenhar(canvas, chave, Theme.traco,
                off + espessura, off + espessura, inner * 0.46f, 1.6f);
        if (relevo) contorno(canvas, path);
        return out;
    }

    /** Borda fina no limite da forma. */
    private static void contorno(Canvas c, Path path) {
        android.graphics.Paint pb = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        pb.setStyle(android.graphics.Paint.Style.STROKE);
        pb.setStrokeWidth(Math.max(1, Ui.densidade * 0.6f));
        pb.setColor(Theme.escuro ? 0x14FFFFFF : 0x1A1E2B24);
        c.drawPath(path, pb);
    }

    /** Sombra bem leve embaixo da forma, pra “assentar” os icones. */
    private static void sombra(Canvas c, Path path, int size) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        // Alpha 1 keeps the shape itself practically invisible, so only the shadow layer shows.
        // The shadow colours are not opaque, so their own alpha is used.
        p.setColor(0x01000000);
        // For size 96 the blur radius is 4.8 px and the shadow is shifted 2.88 px down.
        p.setShadowLayer(size * 0.05f, 0, size * 0.03f, Theme.escuro ? 0x55000000 : 0x2E1E3C2D);
        c.drawPath(path, p);
    }

    /**
     * Brilho branco de cima para baixo, que se apaga em 60% do miolo.
     */
    private static void brilho(Canvas c, int size, float off, float inner) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setShader(new android.graphics.LinearGradient(0, off, 0, off + inner * 0.60f,
                        0x1CFFFFFF, 0x00FFFFFF, android.graphics.Shader.TileMode.CLAMP));
        c.drawRect(0, 0, size, size, p);
    }

    // ------------------------------ formas ------------------------------

    static Path forma(String id, float s) {
        Path p = new Path();
        switch (id) {
            // With no system mask this case has no break and falls through into the squircle
            // below. Keep default directly after "sistema" and don't add a break before it.
            case "sistema":
                // A mascara real do aparelho. Se nao der, cai no squircle padrao.
                Path mask = mascaraDoSistema();
                if (mask != null) {
                    Path dest = new Path();
                    Matrix mx = new Matrix();
                    // The system mask is normalised to 0..100, so this scales it to side s.
                    mx.setScale(s / 100f, s / 100f);
                    mask.transform(mx, dest);
                    p = dest;
                    break;
                }
            default: // squircle
                // Superellipse with exponent 4.2. Point 120 equals point 0, closing the curve.
                for (int i = 0; i <= 120; i++) {
                    double t = 2 * Math.PI * i / 120;
                    // signum restores the sign lost by abs in the power below.
                    double cx = s / 2f * Math.signum(Math.cos(t)),
                            cy = s / 2f * Math.signum(Math.sin(t));
                    float x = (float) (s / 2 + cx * Math.pow(Math.abs(Math.cos(t)), 2 / 4.2));
                    float y = (float) (s / 2 + cy * Math.pow(Math.abs(Math.sin(t)), 2 / 4.2));
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                p.close();
                break;
            case "circulo":
                p.addCircle(s / 2f, s / 2f, s / 2f, Path.Direction.CW);
                break;
            case "arredondado":
                p.addRoundRect(new RectF(0, 0, s, s), s * 0.24f, s * 0.24f,
                        Path.Direction.CW);
                break;
            case "quadrado":
                p.addRoundRect(new RectF(0, 0, s, s), s * 0.07f, s * 0.07f,
                        Path.Direction.CW);
                break;
            case "gota": {
                // Tres cantos totalmente redondos e o inferior direito quase reto.
                float r = s / 2f, u = s * 0.12f;
                p.addRoundRect(new RectF(0, 0, s, s),
                        new float[]{r, r, r, r, u, u, r, r}, Path.Direction.CW);
                break;
            }
            case "folha": {
                float raio = s * 0.45f, pt = s * 0.08f;
                // Top-left and bottom-right get 8% corners; the other two get 45%.
                p.addRoundRect(new RectF(0, 0, s, s),
                        new float[]{pt, pt, raio, raio, pt, pt, raio, raio},
                        Path.Direction.CW);
                break;
            }
            case "capsula":
                // The 84% width with radius 0.42s makes top and bottom fully round, a vertical
                // capsule.
                p.addRoundRect(new RectF(s * 0.08f, 0, s * 0.92f, s),
                        s * 0.42f, s * 0.42f, Path.Direction.CW);
                break;
            case "hexagono":
                // Vertices start at 30°, giving points at top and bottom and flat sides left and
                // right.
                poligono(p, s, 6, (float) (Math.PI / 6), s * 0.08f);
                break;
            case "octogono":
                // Vertices start at 22.5°, so the edges face up, down, left and right.
                poligono(p, s, 8, (float) (Math.PI / 8), s * 0.05f);
                break;
            case "flor":
                for (int i = 0; i <= 180; i++) {
                    double t = 2 * Math.PI * i / 180;
                    // The radius swings between 0.38s and 0.50s, giving eight petals; the tips
                    // touch the tile edge.
                    double r = s * (0.44 + 0.06 * Math.cos(8 * t));
                    float x = (float) (s / 2 + r * Math.cos(t));
                    float y = (float) (s / 2 + r * Math.sin(t));
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                p.close();
                break;
        }
        return p;
    }

    /** Poligono regular, com cantos arredondados pra nao serrilhar. */
    private static void poligono(Path out, float s, int lados, float rot, float arr) {
        Path t = new Path();
        for (int i = 0; i < lados; i++) {
            double a = rot + 2 * Math.PI * i / lados;
            float x = (float) (s / 2 + (s / 2) * Math.cos(a));
            float y = (float) (s / 2 + (s / 2) * Math.sin(a));
            if (i == 0) t.moveTo(x, y); else t.lineTo(x, y);
        }
        t.close();
        android.graphics.Paint pp = new android.graphics.Paint();
        pp.setPathEffect(new android.graphics.CornerPathEffect(arr));
        pp.setStyle(android.graphics.Paint.Style.FILL);
        // getFillPath writes the polygon with CornerPathEffect's rounded corners into out.
        pp.getFillPath(t, out);
    }

    private static Path mascaraDoSistema() {
        try {
            AdaptiveIconDrawable a =
                    new AdaptiveIconDrawable(new BitmapDrawable(), new BitmapDrawable());
            Path mask = a.getIconMask();
            RectF b = new RectF();
            mask.computeBounds(b, true);
            if (b.width() <= 0f) return null;
            Matrix mx = new Matrix();
            // FILL stretches the mask bounds to a 100×100 square even if they are not square.
            mx.setRectToRect(b, new RectF(0, 0, 100, 100), Matrix.ScaleToFit.FILL);
            Path n = new Path();
            mask.transform(mx, n);
            return n;
        } catch (Throwable t) {
            return null;
        }
    }
}
