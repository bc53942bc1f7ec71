package com.bravenex.emerald;

import android.content.Context;

import java.util.Locale;

final class T {

    static boolean espanhol = false;
    private static final java.util.Map<String, String> ES = new java.util.HashMap<String, String>();

    static void init(Context ctx) {
        espanhol = "es".equals(Locale.getDefault().getLanguage());
        // The map is loaded only once, and only for Spanish. A read failure leaves it empty or
        // partial, and t() then returns the Portuguese text.
        if (!espanhol || !ES.isEmpty()) return;
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                ctx.getAssets().open("es.txt"), "UTF-8"))) {
            String l;
            while ((l = r.readLine()) != null) {
                int t = l.indexOf('\t');
                // Lines with no tab, or a tab in the first position, are skipped. A literal \n
                // becomes a newline in both the key and the value.
                if (t > 0)
                    ES.put(l.substring(0, t).replace("\\n", "\n"),
                            l.substring(t + 1).replace("\\n", "\n"));
            }
        } catch (Exception ignorado) {}
    }

    /** texto traduzido ao espanhol quando o celular está nesse idioma; senão o original. */
    static String t(String pt) {
        return espanhol ? ES.get(pt) != null ? ES.get(pt) : pt : pt;
    }

    /** traduz e formata um texto com argumentos; a chave é o texto em português. */
    static String f(String ptKey, Object... args) {
        return String.format(Locale.getDefault(), t(ptKey), args);
    }

}
