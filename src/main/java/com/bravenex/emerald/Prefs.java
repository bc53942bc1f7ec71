/*
 * Stores the user's settings in a single private SharedPreferences file named "emerald" and reads
 * them back through typed getters. Each getter falls back to the factory value in PADRAO when a
 * key is unset or holds another type. init must run before any other call, because every method
 * uses sp directly. Each write or reset increments versao.
 */
package com.bravenex.emerald;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/** 
Todas as escolhas do usuário, com os valores de fábrica em PADRAO. */ 
final class Prefs {

    /**
     * Null until init runs; any getter, put or restaurarPadrao called before that dereferences
     * null.
     */
    static SharedPreferences sp;
    static int versao = 0; // sobe a cada gravação
    /**
     * The Java type of each default decides what the getters fall back to. "vidro" is an Integer,
     * so i("vidro") gives 60 when unset, while s("vidro") gives "" because its default is not a
     * String.
     */
    static final Map<String, Object> PADRAO = new HashMap<>();

    static {
        PADRAO.put("tema", "auto");
        PADRAO.put("destaque", "emerald");
        PADRAO.put("vidro", 60);
        PADRAO.put("desfoque", true);
        PADRAO.put("fonte", "sans-serif");
        PADRAO.put("cinza", false);
        PADRAO.put("texto_home", "auto");
        PADRAO.put("colunas", 4);
        PADRAO.put("linhas", 6);
        PADRAO.put("nomes", true);
        PADRAO.put("tamanho_nome", 13);
        PADRAO.put("busca_pos", "baixo");
        PADRAO.put("busca_tamanho", "inteira");
        PADRAO.put("indicador", true);
        PADRAO.put("noticias", true);
        PADRAO.put("feed", "google");
        PADRAO.put("categorias_qtd", "padrao");
        PADRAO.put("status_oculta", false);
        PADRAO.put("transicao", "deslizar");
        PADRAO.put("travar", false);
        PADRAO.put("margem", 18);
        PADRAO.put("rolagem_infinita", false);
        PADRAO.put("dock", true);
        PADRAO.put("dock_qtd", 4);
        PADRAO.put("dock_vidro", false);
        PADRAO.put("dock_nomes", false);
        PADRAO.put("gaveta_estilo", "categorias");
        PADRAO.put("gaveta_todos", true);
        PADRAO.put("gaveta_colunas", 4);
        PADRAO.put("gaveta_ordem", "az");
        PADRAO.put("mais_usados", true);
        PADRAO.put("letras", true);
        PADRAO.put("gaveta_teclado", false);
        PADRAO.put("pacote_icones", "");
        PADRAO.put("forma", "sistema");
        PADRAO.put("tamanho_icone", 60);
        PADRAO.put("estilo_inicio", "limpa");
        PADRAO.put("rever_boas_vindas", false);
        PADRAO.put("icones_tema", false);
        PADRAO.put("placa", true);
        PADRAO.put("relevo", false);
        PADRAO.put("forma_pacote", false);
        PADRAO.put("pasta_estilo", "grande");
        PADRAO.put("pasta_colunas", 3);
        PADRAO.put("pasta_cor", "vidro");
        PADRAO.put("pasta_aberta", "cartao");
        PADRAO.put("busca_web", "google");
        PADRAO.put("busca_contatos", true);
        PADRAO.put("calculadora", true);
        PADRAO.put("busca_ajustes", true);
        PADRAO.put("gesto_cima", "gaveta");
        PADRAO.put("gesto_baixo", "notificacoes");
        PADRAO.put("gesto_baixo_zona", "alto");
        PADRAO.put("gesto_cima_zona", "baixo");
        PADRAO.put("gesto_duplo", "bloquear");
        PADRAO.put("gesto_pinca", "editar");
        PADRAO.put("gesto_dois_baixo", "ajustes_rapidos");
        PADRAO.put("gesto_home", "inicio");
        PADRAO.put("badges", "ponto");
        PADRAO.put("cidade", "");
        PADRAO.put("lat", "");
        PADRAO.put("lon", "");
        PADRAO.put("unidade", "c");
        PADRAO.put("pilha_giro", 8);
        PADRAO.put("relogio24", true);
        PADRAO.put("nota", "");
        PADRAO.put("noticias_temas", "manchetes,tecnologia,ciencia");
        PADRAO.put("noticias_extra", "");
        PADRAO.put("pin", "");
        PADRAO.put("iniciado", false);
    }

    static void init(Context ctx) {
        if (sp == null) {
            // Only the first call opens the file. Holding the application context keeps this
            // static reference from pinning the calling Activity.
            sp = ctx.getApplicationContext().getSharedPreferences("emerald", Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the stored int, or the PADRAO default when the key is unset. Keys without a default,
     * or with a non-Integer default, fall back to 0. For example, an unset "colunas" reads as 4.
     */
    static int i(String chave) {
        Object padrao = PADRAO.get(chave);
        try {
            return sp.getInt(chave, padrao instanceof Integer
                    ? (Integer) padrao : 0);
        } catch (ClassCastException e) {
            // The key holds a value of another type, e.g. a string, so the default is returned
            // instead of failing.
            return padrao instanceof Integer ? (Integer) padrao : 0;
        }
    }

    /**
     * Same rules as i for booleans: the fallback is the Boolean default, or false when there is
     * none.
     */
    static boolean b(String chave) {
        Object padrao = PADRAO.get(chave);
        try {
            return sp.getBoolean(chave, padrao instanceof Boolean
                    ? (Boolean) padrao : false);
        } catch (ClassCastException e) {
            return padrao instanceof Boolean && (Boolean) padrao;
        }
    }

    /**
     * Same rules for strings: the fallback is the String default, or "" when there is none.
     */
    static String s(String chave) {
        Object padrao = PADRAO.get(chave);
        try {
            return sp.getString(chave, padrao instanceof String
                    ? (String) padrao : "");
        } catch (ClassCastException e) {
            return padrao instanceof String ? (String) padrao : "";
        }
    }

    static void put(String k, Object v) {
        SharedPreferences.Editor e = sp.edit();
        // Only Integer and Boolean keep their type. Every other value is stored as its
        // String.valueOf text, so a Long or Float becomes a string that i() then reads as its
        // default.
        if (v instanceof Integer) e.putInt(k, (Integer) v);
        else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
        else e.putString(k, String.valueOf(v));
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after put already sees the new value.
        e.apply();
        versao++;
    }

    /** Some com o ajuste escolhido: a leitura cai de volta no valor de fábrica. */
    static void restaurarPadrao(String k) {
        // Also increments versao, so a reset counts as a change just like a put.
        sp.edit().remove(k).apply();
        versao++;
    }

}
