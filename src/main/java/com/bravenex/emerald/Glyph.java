/*
 * Turns compact text outlines, stored in a static id-keyed table, into Android paths and draws
 * them as round-capped lines. The constructor looks the id up and hands the text to analisar,
 * which fills one Path in 24-unit grid coordinates; it also sets up a Paint. draw later fits that
 * grid into the Drawable's bounds by a uniform scale, and desenhar wraps the same steps for a
 * one-off draw onto a given Canvas. The table is parsed again on every construction, so a changed
 * entry affects only Glyphs built afterwards. The stroke width is given in grid units, not pixels,
 * because draw scales the Canvas before painting.
 */
package com.bravenex.emerald;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Sistemas de ÍCONES do Emerald. Tudo desenhado em código, no Canvas,
 * como contorno monocromático fino e consistente.
 *
 * <p>Os desenhos ficam em um micro-dialeto SVG ({@code M/L/H/V/C/Q} e {@code Z},
 * letras minúsculas relativas, mais o comando próprio {@code O} = círculo e
 * {@code R} = retângulo arredondado), sempre numa grade de 24×24.</p>
 *
 * <p>Dois jeitos de uso: {@link #desenhar} rasteriza o ícone direto numa área do
 * Canvas, e o próprio {@link Glyph} pode ser usado como {@link Drawable}.</p>
 */
final class Glyph extends Drawable {

    /** Tamanho virtual da grade em que os caminhos foram desenhados. */
    private static final float VB = 24f;

    /** id → definição do caminho no pequeno dialeto SVG descrito acima. */
    static final Map<String, String> PATHS = new HashMap<>();

    static {
        // Categorias.
        PATHS.put("cat_todos", "R 4 4 7 7 2.5 R 13 4 7 7 2.5 R 4 13 7 7 2.5 O 16.5 16.5 3.5");
        // Letters and numbers may touch, as in M3.5, because analisar's split also breaks between
        // a letter and a following digit, dot or minus, giving M, 3.5 and 19.5.
        PATHS.put("cat_social", "O 9 8.5 3 M3.5 19.5 C3.5 13.5 14.5 13.5 14.5 19.5 "
                + "M15.5 5.6 C18.2 5.6 18.9 9.9 16.2 11.1 M17 13.8 C19.4 14.5 20.5 16.6 20.5 19.5");
        // After Z the current point returns to 3.5,6.5, and the following M starts a separate
        // subpath rather than drawing a line to 19,8.2.
        PATHS.put("cat_comunicacao", "M3.5 6.5 C3.5 5.1 4.6 4 6 4 H14 C15.4 4 16.5 5.1 16.5 6.5 V10.5 "
                + "C16.5 11.9 15.4 13 14 13 H9 L5.5 16 V13 C4.4 12.8 3.5 11.9 3.5 10.5 Z "
                + "M19 8.2 C19.9 8.5 20.5 9.4 20.5 10.4 V14.5 C20.5 15.6 19.9 16.4 19 16.7 "
                + "V19.5 L15.8 17 H11.5 C10.6 17 9.8 16.6 9.4 15.9");
        PATHS.put("cat_fotos", "M3.5 8.5 C3.5 7.4 4.4 6.5 5.5 6.5 H7.8 L9.4 4.5 H14.6 L16.2 6.5 "
                + "H18.5 C19.6 6.5 20.5 7.4 20.5 8.5 V17 C20.5 18.1 19.6 19 18.5 19 H5.5 "
                + "C4.4 19 3.5 18.1 3.5 17 Z O 12 12.6 3.6");
        PATHS.put("cat_musica", "M4 15.5 V12 C4 7.6 7.6 4 12 4 C16.4 4 20 7.6 20 12 V15.5 "
                + "R 3.5 13.5 4.5 6.5 1.8 R 16 13.5 4.5 6.5 1.8");
        PATHS.put("cat_videos", "R 3 6.5 18 13 3 M10.2 10.2 V15.8 L14.8 13 Z "
                + "M8.5 3.5 L11 6.5 M15.5 3.5 L13 6.5");
        PATHS.put("cat_midia", "O 12 12 8.5 M10.2 8.8 V15.2 L15.4 12 Z");
        // Radii written as .45 parse directly, since Float.parseFloat accepts a missing leading
        // zero.
        PATHS.put("cat_jogos", "M7 8 H17 C19.2 8 21 9.8 21 12 V13 C21 15.8 17.2 16.8 15.5 14.6 "
                + "L14 13 H10 L8.5 14.6 C6.8 16.8 3 15.8 3 13 V12 C3 9.8 4.8 8 7 8 Z "
                + "M8 10.3 V13.3 M6.5 11.8 H9.5 O 15.6 10.6 .45 O 17.4 12.4 .45");
        PATHS.put("cat_compras", "M5 8.5 H19 L18 19 C17.9 19.9 17.2 20.5 16.3 20.5 H7.7 "
                + "C6.8 20.5 6.1 19.9 6 19 Z M9 11 V7.5 C9 3.5 15 3.5 15 7.5 V11");
        PATHS.put("cat_financas", "R 3 5.5 18 13 2.5 M3 10 H21 M6.5 14.5 H10.5 M15 14.5 H17.5");
        PATHS.put("cat_mapas", "M9 4.5 L3.5 6.5 V19.5 L9 17.5 L15 19.5 L20.5 17.5 V4.5 "
                + "L15 6.5 Z M9 4.5 V17.5 M15 6.5 V19.5");
        PATHS.put("cat_noticias", "M4 5.5 C4 4.7 4.7 4 5.5 4 H15 C15.8 4 16.5 4.7 16.5 5.5 V18 "
                + "C16.5 19.1 17.4 20 18.5 20 H6 C4.9 20 4 19.1 4 18 Z M16.5 9 H20 V18 "
                + "C20 19.1 19.6 20 18.5 20 M7 8 H13 M7 11.5 H13 M7 15 H11");
        PATHS.put("cat_produtividade", "R 4.5 3.5 15 17 3 M8 8.6 L9.4 10 L11.8 7.5 "
                + "M8 14.6 L9.4 16 L11.8 13.5 M14 8.8 H16.5 M14 14.8 H16.5");
        PATHS.put("cat_educacao", "M2.5 9.5 L12 5 L21.5 9.5 L12 14 Z M6.5 11.6 V16 "
                + "C9 18.6 15 18.6 17.5 16 V11.6 M21.5 9.5 V14.5");
        PATHS.put("cat_saude", "M12 19.5 C6 15.5 3.5 12.5 3.5 9.3 C3.5 5 9 3.6 12 7.5 "
                + "C15 3.6 20.5 5 20.5 9.3 C20.5 12.5 18 15.5 12 19.5 Z M6 11.8 H8.8 "
                + "L10.4 9.2 L12.8 14.2 L14.4 11.8 H18");
        PATHS.put("cat_ferramentas", "R 3.5 8 17 11.5 2.5 M9 8 V6 C9 5.2 9.6 4.5 10.5 4.5 "
                + "H13.5 C14.4 4.5 15 5.2 15 6 V8 M3.5 13 H20.5 M10.5 11.8 V14.2 M13.5 11.8 V14.2");
        PATHS.put("cat_sistema", "R 6.5 6.5 11 11 2.5 R 9.8 9.8 4.4 4.4 1 "
                + "M9.5 3.5 V6.5 M14.5 3.5 V6.5 M9.5 17.5 V20.5 M14.5 17.5 V20.5 "
                + "M3.5 9.5 H6.5 M3.5 14.5 H6.5 M17.5 9.5 H20.5 M17.5 14.5 H20.5");
        PATHS.put("cat_diaadia", "R 4 5 16 15 3 M4 10 H20 M9 3 V7 M15 3 V7 "
                + "M8 13.5 H10 M14 13.5 H16 M8 16.5 H10");

        // UI em geral
        PATHS.put("lupa", "O 11 11 6.5 M16 16 L20.5 20.5");
        PATHS.put("mic", "R 9 3 6 11 3 M5.5 11 C5.5 19.7 18.5 19.7 18.5 11 M12 17.5 V21");
        PATHS.put("config", "O 12 12 3 M12 3 V5.5 M12 18.5 V21 M3 12 H5.5 M18.5 12 H21 "
                + "M5.6 5.6 L7.4 7.4 M16.6 16.6 L18.4 18.4 M5.6 18.4 L7.4 16.6 M16.6 7.4 L18.4 5.6");
        PATHS.put("imagem", "R 4 4 16 16 3 M4 16 L9 11 L13 15 L16 12 L20 16 O 15.5 8.5 1.3");
        PATHS.put("widgets", "R 4 4 7 7 2 R 13 4 7 7 2 R 4 13 7 7 2 R 13 13 7 7 2");
        PATHS.put("lapis", "M4 20 L4.5 16 L15.5 5 C16.5 4 18 4 19 5 C20 6 20 7.5 19 8.5 "
                + "L8 19.5 Z M14 6.5 L17.5 10");
        // A move followed by a 0.2-unit vertical line, drawn with the round caps set in the
        // constructor, paints a spot about one stroke wide; calculadora, dock and wifi use the
        // same trick.
        PATHS.put("info", "O 12 12 9 M12 11 V16.5 M12 7.6 V7.8");
        PATHS.put("lixeira", "M4 7 H20 M9 7 V4.5 H15 V7 M6 7 L7 20 H17 L18 7 M10 11 V16 M14 11 V16");
        PATHS.put("olho", "M2.5 12 C6 5 18 5 21.5 12 C18 19 6 19 2.5 12 Z O 12 12 3");
        PATHS.put("ocultar", "M2.5 12 C6 5 18 5 21.5 12 C18 19 6 19 2.5 12 Z "
                + "O 12 12 3 M4 4 L20 20");
        PATHS.put("cadeado", "R 5 10.5 14 10 2.5 M8 10.5 V7.5 C8 2.5 16 2.5 16 7.5 V10.5 "
                + "M12 14.5 V16.5");
        PATHS.put("mais", "M12 5 V19 M5 12 H19");
        PATHS.put("voltar", "M15 5 L8 12 L15 19");
        PATHS.put("seta", "M9 5 L16 12 L9 19");
        PATHS.put("check", "M5 12.5 L10 17.5 L19 7");
        PATHS.put("x", "M6 6 L18 18 M18 6 L6 18");
        PATHS.put("pasta", "M3.5 7 C3.5 5.5 4.5 5 5.5 5 H9.5 L11.5 7 H18.5 C19.5 7 20.5 7.5 20.5 9 "
                + "V17.5 C20.5 18.5 19.5 19 18.5 19 H5.5 C4.5 19 3.5 18.5 3.5 17.5 Z");
        PATHS.put("estrela", "M12 3.5 L14.6 9 L20.5 9.6 L16 13.6 L17.3 19.5 L12 16.5 L6.7 19.5 "
                + "L8 13.6 L3.5 9.6 L9.4 9 Z");
        PATHS.put("relogio", "O 12 12 8.5 M12 7.5 V12 L15 14");

        // Meteorologia
        PATHS.put("sol", "O 12 12 4 M12 2 V4 M12 20 V22 M2 12 H4 M20 12 H22 "
                + "M4.9 4.9 L6.3 6.3 M17.7 17.7 L19.1 19.1 M4.9 19.1 L6.3 17.7 M17.7 6.3 L19.1 4.9");
        PATHS.put("lua", "M19.5 14.5 C15 16 9 12.5 10 5 C5.5 6 3.5 10.5 4.5 14.5 "
                + "C5.5 19 11 21.5 15.5 19.5 C17.5 18.5 18.8 16.8 19.5 14.5 Z");
        PATHS.put("nuvem", "M7 18.5 C3.5 18.5 3 13.5 6.5 13 C6.5 8.5 12.5 7.5 14 11 "
                + "C17.5 9.5 20.5 12.5 19.5 15 C21 16 20.5 18.5 18.5 18.5 Z");
        PATHS.put("chuva", "M7 15 C3.5 15 3 10 6.5 9.5 C6.5 5 12.5 4 14 7.5 C17.5 6 20.5 9 19.5 11.5 "
                + "C21 12.5 20.5 15 18.5 15 Z M8 18 L7 20.5 M12 18 L11 20.5 M16 18 L15 20.5");
        PATHS.put("neve", "M7 14 C3.5 14 3 9 6.5 8.5 C6.5 4 12.5 3 14 6.5 C17.5 5 20.5 8 19.5 10.5 "
                + "C21 11.5 20.5 14 18.5 14 Z M8 18 V18.2 M12 19.5 V19.7 M16 18 V18.2");
        PATHS.put("raio", "M7 14 C3.5 14 3 9 6.5 8.5 C6.5 4 12.5 3 14 6.5 C17.5 5 20.5 8 19.5 10.5 "
                + "C21 11.5 20.5 14 18.5 14 M12.5 13 L10 17.5 H14 L11.5 21.5");
        PATHS.put("nevoa", "M4 9 H20 M6 13 H18 M4 17 H20");

        // Web / apps
        PATHS.put("mais_opcoes", "O 12 5.5 .6 O 12 12 .6 O 12 18.5 .6");
        PATHS.put("android", "M5 17 V12 C5 8.1 8.1 5 12 5 C15.9 5 19 8.1 19 12 V17 Z "
                + "M8 2.8 L9.6 5.6 M16 2.8 L14.4 5.6 O 9.3 11 .9 O 14.7 11 .9");

        // Música e controles de mídia
        PATHS.put("musica", "M9 18 V5 L20 3 V16 O 6.5 18 2.5 O 17.5 16 2.5");
        // The closing Z draws the third side back to 8,5.5 and resets the current point there.
        PATHS.put("play", "M8 5.5 V18.5 L19 12 Z");
        PATHS.put("pause", "M8 5 V19 M16 5 V19");
        PATHS.put("proximo", "M6 6 V18 L15 12 Z M18 6 V18");
        PATHS.put("anterior", "M18 6 V18 L9 12 Z M6 6 V18");

        PATHS.put("calendario", "R 4 5 16 15 2 M4 10 H20 M9 3 V7 M15 3 V7");
        PATHS.put("bateria", "R 3 7 16 10 2.5 M21 10.5 V13.5 M6 10 V14 M9 10 V14");
        PATHS.put("nota", "M6 3 H15 L19 7 V21 H6 Z M15 3 V7 H19 M9 12 H15 M9 16 H13");
        PATHS.put("web", "O 12 12 9 M3 12 H21 M12 3 C15 6 15 18 12 21 M12 3 C9 6 9 18 12 21");
        PATHS.put("contato", "O 12 9 3.5 M5 20 C5 11 19 11 19 20");
        PATHS.put("telefone", "M5 4 H8 L10 9 L7.5 10.5 C9 13.5 10.5 15 13.5 16.5 L15 14 L20 16 "
                + "V19 C20 20 19 21 18 21 C9 20.5 3.5 15 3 6 C3 5 4 4 5 4 Z");
        PATHS.put("mensagem", "M4 5 H20 V16 H9 L4 20 Z");

        PATHS.put("calculadora", "R 5 3 14 18 2.5 M8.5 7 H15.5 M9 12 V12.2 M12 12 V12.2 M15 12 V12.2 "
                + "M9 16 V16.2 M12 16 V16.2 M15 16 V16.2");
        PATHS.put("paleta", "M12 3 C6.5 3 3 7 3 12 C3 17 7 21 12 21 C13.5 21 14 20 13.5 18.8 "
                + "C13 17.5 13.8 16 15.3 16 H17.5 C19.5 16 21 14.5 21 12 C21 7 17 3 12 3 Z "
                + "O 7.5 11.5 1.2 O 10 7.5 1.2 O 14.5 7.5 1.2 O 17 11 1.2");
        // A corner radius of 6 on a 16-unit square rounds a large share of each side; addRoundRect
        // receives it as both the x and y radius.
        PATHS.put("forma", "R 4 4 16 16 6");
        PATHS.put("mao", "M8 13 V5.5 C8 3.5 11 3.5 11 5.5 V11 M11 10 V4 C11 2 14 2 14 4 V11 "
                + "M14 10 V5 C14 3 17 3 17 5 V12 M17 9 C17 7 20 7 20 9 V14 C20 18.5 17 21 13.5 21 "
                + "C10.5 21 9 20 7 17.5 L4.5 14 C3.5 12.5 5.5 11 7 12.3 L8 13.5");
        PATHS.put("jornal", "M4 5 H17 V19 H6 C5 19 4 18 4 17 Z M17 9 H20 V17 C20 18 19 19 18 19 H17 "
                + "M7 8 H14 M7 12 H14 M7 16 H11");
        PATHS.put("nuvem_seta", "M7 18.5 C3.5 18.5 3 13.5 6.5 13 C6.5 8.5 12.5 7.5 14 11 "
                + "C17.5 9.5 20.5 12.5 19.5 15 C21 16 20.5 18.5 18.5 18.5 Z "
                + "M12 17 V12.5 M10 14.5 L12 12.5 L14 14.5");
        PATHS.put("atualizar", "M19.5 12 C19.5 16 16 19.5 12 19.5 C8 19.5 4.5 16 4.5 12 "
                + "C4.5 8 8 4.5 12 4.5 C14.5 4.5 16.7 5.7 18 7.5 M18.5 3.5 V8 H14");

        PATHS.put("paginas", "R 6 3 12 18 2.5 M3 6 V18 M21 6 V18");
        PATHS.put("fonte", "M4 19 L9.5 5 L15 19 M6.2 14 H12.8 M16 19 V13 C16 10 21 10 21 13 V19 "
                + "M21 15.5 C19 14.5 16 15 16 17");
        PATHS.put("grade", "R 4 4 16 16 2.5 M9.3 4 V20 M14.7 4 V20 M4 9.3 H20 M4 14.7 H20");
        PATHS.put("dock", "R 3 15 18 5 2.5 M7 17.5 V17.6 M12 17.5 V17.6 M17 17.5 V17.6 "
                + "M3 11 H21 M3 7 H21");
        PATHS.put("gaveta", "O 6 6 1.4 O 12 6 1.4 O 18 6 1.4 O 6 12 1.4 O 12 12 1.4 O 18 12 1.4 "
                + "O 6 18 1.4 O 12 18 1.4 O 18 18 1.4");
        PATHS.put("sino", "M6 16.5 V11 C6 7 8.5 4.5 12 4.5 C15.5 4.5 18 7 18 11 V16.5 L19.5 18 "
                + "H4.5 Z M10 20.5 C10.5 21.5 13.5 21.5 14 20.5");
        PATHS.put("escudo", "M12 3 L19.5 6 V11.5 C19.5 16 16.5 19.5 12 21 C7.5 19.5 4.5 16 "
                + "4.5 11.5 V6 Z M9 12 L11.2 14.2 L15.5 9.8");
        PATHS.put("baixar", "M12 4 V15 M7.5 10.5 L12 15 L16.5 10.5 M5 19.5 H19");
        PATHS.put("loja", "M5 8 H19 L18 20 H6 Z M9 8 V6 C9 2 15 2 15 6 V8");
        PATHS.put("lanterna", "M8 3 H16 V7 L14.5 10 V21 H9.5 V10 L8 7 Z M8 7 H16 M12 13 V15");
        PATHS.put("arrastar", "M5 9 H19 M5 15 H19");
        PATHS.put("app", "R 4 4 16 16 5");
        PATHS.put("redimensionar", "M4 9 V4 H9 M15 4 H20 V9 M20 15 V20 H15 M9 20 H4 V15");
        PATHS.put("cubo", "M12 3 L20 7.5 V16.5 L12 21 L4 16.5 V7.5 Z M4 7.5 L12 12 L20 7.5 "
                + "M12 12 V21");
        PATHS.put("gema", "M8 4.5 H16 L20.5 10 L12 20.5 L3.5 10 Z M3.5 10 H20.5 M8 4.5 L12 10 "
                + "L16 4.5 M12 10 V20.5");
        PATHS.put("filtro", "M4 5 H20 L14 12.5 V19 L10 17 V12.5 Z");
        PATHS.put("ordenar", "M7 4 V20 M3.5 16.5 L7 20 L10.5 16.5 M17 20 V4 M13.5 7.5 L17 4 "
                + "L20.5 7.5");
        PATHS.put("vibrar", "R 8 4 8 16 2 M4 9 V15 M20 9 V15");
        PATHS.put("termometro", "M10 14.5 V5 C10 2.5 14 2.5 14 5 V14.5 C16.5 16 15.5 20.5 12 20.5 "
                + "C8.5 20.5 7.5 16 10 14.5 Z M12 11 V16");
        PATHS.put("vento", "M3 9 H14 C16.5 9 16.5 5 14 5 C12.8 5 12 5.8 12 7 "
                + "M3 13 H18 C20.5 13 20.5 17 18 17 C16.8 17 16 16.2 16 15 M3 17 H10");

        PATHS.put("pin_mapa", "M12 21 C12 21 6 15 6 10 C6 2 18 2 18 10 C18 15 12 21 12 21 Z "
                + "O 12 10 2.2");
        PATHS.put("aviao", "M3 13 L21 5 L15 21 L12 14 Z M12 14 L21 5");
        PATHS.put("wifi", "M2.5 9 C8 4 16 4 21.5 9 M5.5 12.5 C9.5 9 14.5 9 18.5 12.5 "
                + "M8.5 16 C10.5 14.5 13.5 14.5 15.5 16 M12 19.5 V19.7");
        PATHS.put("bluetooth", "M7 7 L17 16.5 L12 21 V3 L17 7.5 L7 17");
        PATHS.put("tela", "R 6 2.5 12 19 2.5 M10.5 18.5 H13.5");
        PATHS.put("som", "M4 9.5 H8 L13 5 V19 L8 14.5 H4 Z "
                + "M16.5 9 C18 10.5 18 13.5 16.5 15 M19 6.5 C22 9.5 22 14.5 19 17.5");
        PATHS.put("armazenamento", "R 4 4 16 6 2 R 4 14 16 6 2 M7.5 7 V7.2 M7.5 17 V17.2");
        // draw fits only the 0 to 24 range into the bounds; points near the edge, like 1.5 and
        // 22.5 here, stay inside even with half the stroke added (22.5 + 0.85 = 23.35).
        PATHS.put("localizacao", "O 12 12 3 O 12 12 8 M12 1.5 V4 M12 20 V22.5 M1.5 12 H4 M20 12 H22.5");
        PATHS.put("carga", "M13.5 3 L6 13.5 H11.5 L10.5 21 L18 10.5 H12.5 Z");
        PATHS.put("energia", "M12 3 V11 M6.5 6.5 C2.5 10.5 4.5 20 12 20 C19.5 20 21.5 10.5 17.5 6.5");
        PATHS.put("jogo", "M7 8 H17 C19.2 8 21 9.8 21 12 V13 C21 15.8 17.2 16.8 15.5 14.6 "
                + "L14 13 H10 L8.5 14.6 C6.8 16.8 3 15.8 3 13 V12 C3 9.8 4.8 8 7 8 Z "
                + "M8 10.5 V13.5 M6.5 12 H9.5");
    }

    /**
     * Holds the parsed outline in grid units; the constructor builds it once and it is never
     * rebuilt, so setCor and cheio only change how it is painted.
     */
    private final Path path = new Path();
    private final float tamanhoDp;
    /**
     * All styling state lives here (stroke width, color, alpha, filter and style), and draw reads
     * it on each call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Parses the definition for id right away; stroke is in grid units, so after draw scales by k
     * it becomes stroke × k pixels.
     */
    Glyph(String id, int cor, float sizeDp, float stroke) {
        tamanhoDp = sizeDp;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(cor);
        String def = PATHS.get(id);
        // An id missing from PATHS leaves the path empty, so the Glyph keeps its size but draws
        // nothing.
        if (def != null) analisar(def, path);
    }

    /**
     * Uses a stroke of 1.7 grid units, which on a 48-pixel square (k = 2) paints about 3.4 pixels.
     */
    Glyph(String id, int cor, float sizeDp) {
        this(id, cor, sizeDp, 1.7f);
    }

    /** Troca o contorno por ícone preenchido. */
    Glyph cheio() {
        // Returns the same instance so the call can be chained after new; fill is added on top of
        // the stroke, so outlines keep their width.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return this;
    }

    /**
     * Both dimensions use the same value, so the natural shape is square, matching the square
     * grid.
     */
    @Override public int getIntrinsicWidth() { return Ui.dp(tamanhoDp); }
    @Override public int getIntrinsicHeight() { return Ui.dp(tamanhoDp); }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The smaller side decides the scale so the whole grid fits: bounds of 100×60 give k = 60
        // / 24 = 2.5 and a drawn square of 60×60.
        float k = Math.min(b.width(), b.height()) / VB;
        int n = canvas.save();
        // Centers the scaled square in the leftover space; in the 100×60 case the offset is (100 −
        // 60) / 2 = 20 on x and 0 on y.
        canvas.translate(b.left + (b.width() - VB * k) / 2f,
                b.top + (b.height() - VB * k) / 2f);
        // Scaling after translating lets the path keep its grid coordinates, and it scales the
        // stroke width as well.
        canvas.scale(k, k);
        canvas.drawPath(path, paint);
        // Restores exactly the state saved above, so the caller's Canvas gets its own transform
        // back even if it already had earlier saves.
        canvas.restoreToCount(n);
    }

    /**
     * Alpha and color filter go straight to the Paint and persist; setCor's setColor carries its
     * own alpha and replaces any value set here.
     */
    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    /**
     * Reported as translucent regardless of the content or the alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /** Permite tingir o mesmo ícone. */
    void setCor(int cor) {
        paint.setColor(cor);
        // invalidateSelf asks the attached callback, if any, to redraw with the new color.
        invalidateSelf();
    }

    /** Rasteriza um ícone direto no Canvas, no quadrado {@code x,y,tam}. */
    static void desenhar(Canvas canvas, String id, int cor, float x, float y,
                         float tam, float stroke) {
        // The size passed only feeds the intrinsic size, which the setBounds call below makes
        // irrelevant here; every call builds a new Glyph and parses the definition again.
        Glyph g = new Glyph(id, cor, VB, stroke);
        // Float edges are truncated separately: x = 10.7 with tam = 20 gives left 10 and right 30,
        // a width of 20, while x = 10.3 with tam = 20.5 gives 10 and 30, still a width of 20.
        g.setBounds((int) x, (int) y, (int) (x + tam), (int) (y + tam));
        g.draw(canvas);
    }

    /** Analisador do micro-dialeto SVG descrito no topo da classe. */
    static void analisar(String def, Path p) {
        // Commas become spaces, then the split cuts on runs of whitespace, between a letter and a
        // following digit, dot or minus, and between a digit or dot and a following letter; "R 4 4
        // 7 7 2.5" becomes six tokens and "V10.5" two.
        String[] t = def.replace(",", " ").trim()
                .split("\\s+|(?<=[A-Za-z])(?=[-0-9.])|(?<=[0-9.])(?=[A-Za-z])");
        // x,y is the current point used by relative commands and by H and V; sx,sy remember where
        // the current subpath began so Z can return there.
        float x = 0, y = 0, sx = 0, sy = 0;
        // Starting with M means numbers that appear before any letter are read as a move followed
        // by lines.
        char cmd = 'M';
        int i = 0;
        while (i < t.length) {
            String tk = t[i];
            // Empty tokens carry no data and are skipped without changing the command.
            if (tk.isEmpty()) { i++; continue; }
            char c = tk.charAt(0);
            // A token starting with a letter switches the command and consumes no numbers; the
            // loop then reads numbers under that command until the next letter, so L 1 2 3 4 draws
            // two segments.
            if (Character.isLetter(c)) {
                cmd = c;
                i++;
                // Closing sets the current point back to the subpath start, so a following
                // relative command such as l is measured from there.
                if (cmd == 'Z' || cmd == 'z') {
                    p.close();
                    x = sx;
                    y = sy;
                }
                continue;
            }
            // If a command runs out of numbers, t[i++] goes past the array and throws
            // ArrayIndexOutOfBoundsException out of the constructor.
            switch (cmd) {
                // After a move, further pairs are read as lines: M 1 2 3 4 moves to 1,2 and then
                // draws to 3,4; the lowercase m switches to l in the same way.
                case 'M': x = n(t[i++]); y = n(t[i++]); sx = x; sy = y; p.moveTo(x, y); cmd = 'L'; break;
                case 'm': x += n(t[i++]); y += n(t[i++]); sx = x; sy = y; p.moveTo(x, y); cmd = 'l'; break;
                case 'L': x = n(t[i++]); y = n(t[i++]); p.lineTo(x, y); break;
                case 'l': x += n(t[i++]); y += n(t[i++]); p.lineTo(x, y); break;
                // H and V change one coordinate and keep the other from the current point: from
                // 4,6, H14 draws to 14,6.
                case 'H': x = n(t[i++]); p.lineTo(x, y); break;
                case 'h': x += n(t[i++]); p.lineTo(x, y); break;
                case 'V': y = n(t[i++]); p.lineTo(x, y); break;
                case 'v': y += n(t[i++]); p.lineTo(x, y); break;
                case 'C': {
                    float c1x = n(t[i++]), c1y = n(t[i++]);
                    float c2x = n(t[i++]), c2y = n(t[i++]);
                    x = n(t[i++]); y = n(t[i++]);
                    p.cubicTo(c1x, c1y, c2x, c2y, x, y);
                    break;
                }
                // Both control points and the end point are offsets from the point where the curve
                // starts, all read before x,y is advanced.
                case 'c': {
                    float c1x = x + n(t[i++]), c1y = y + n(t[i++]);
                    float c2x = x + n(t[i++]), c2y = y + n(t[i++]);
                    x += n(t[i++]); y += n(t[i++]);
                    p.cubicTo(c1x, c1y, c2x, c2y, x, y);
                    break;
                }
                // Only the absolute form is handled; a lowercase q falls through to default.
                case 'Q': {
                    float qx = n(t[i++]), qy = n(t[i++]);
                    x = n(t[i++]); y = n(t[i++]);
                    p.quadTo(qx, qy, x, y);
                    break;
                }
                // O and R add closed shapes without touching x,y or sx,sy; the table follows each
                // O and R with M, another O or R, or the end, so no later command depends on them.
                case 'O': {
                    float cx = n(t[i++]), cy = n(t[i++]), rr = n(t[i++]);
                    p.addCircle(cx, cy, rr, Path.Direction.CW);
                    break;
                }
                // Reads x, y, width, height and one corner radius: "R 4 4 7 7 2.5" is the
                // rectangle from 4,4 to 11,11 with corners of 2.5.
                case 'R': {
                    float rx = n(t[i++]), ry = n(t[i++]);
                    float rw = n(t[i++]), rh = n(t[i++]), rad = n(t[i++]);
                    p.addRoundRect(new RectF(rx, ry, rx + rw, ry + rh),
                            rad, rad, Path.Direction.CW);
                    break;
                }
                default:
                    // Numbers that arrive after Z, or under a letter with no case here, land in
                    // this branch and are dropped one at a time.
                    i++; // token desconhecido: pula para não travar o desenho
                    break;
            }
        }
    }

    /**
     * Accepts forms such as .45 or -1; any other text throws NumberFormatException, which
     * propagates out of the constructor.
     */
    private static float n(String s) {
        return Float.parseFloat(s);
    }
}
