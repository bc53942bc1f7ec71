/*
 * Runs the launcher under the Spanish locale to check the translated screens, then verifies the
 * translation table by reading source text. The second test loads every main source file, finds
 * each T.t/T.f call and takes its key from the literal(s) passed in. When the argument is a
 * variable, it takes the keys instead from the table that TABELAS says feeds it. A small scanner
 * (argumento, fimDoTexto, tabela) skips over quoted text and tracks bracket depth, so commas and
 * braces inside strings or nested calls do not cut an argument short. The keys are checked against
 * T's private ES map, read by reflection, and T.f keys must keep the same format specifiers.
 */
package com.bravenex.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Issue 9: num celular em espanhol, T lê assets/es.txt e os menus aparecem em espanhol. */
@Config(qualifiers = "es")
public class EspanholTest extends Base {

    @Test public void celularEmEspanholMostraInicioGavetaBuscaEAjustesEmEspanhol() {
        assertEquals("es", Locale.getDefault().getLanguage());
        Launcher l = iniciar();
        List<String> boasVindas = textos(topo());
        assertTrue(boasVindas.toString(), boasVindas.contains("¿Claro u oscuro?") && boasVindas.contains("Omitir"));
        assertTrue(textos(l.raiz).contains("Titulares"));

        l.executar("gaveta");
        rodar();
        List<String> gaveta = textos(topo());
        assertTrue(gaveta.toString(), gaveta.contains("Todas las apps") && gaveta.contains("Nueva categoría"));
        assertTrue(gaveta.toString(), gaveta.stream().anyMatch(t -> t.matches("\\d+ apps en \\d+ categorías")));
        l.fecharPaineis();
        rodar();

        // o ajuste do sistema é achado pelo nome em espanhol
        l.abrirBusca("pantal");
        rodar();
        List<String> busca = textos(topo());
        assertTrue(busca.toString(), busca.contains("Pantalla") && busca.contains("Buscar \"pantal\""));

        View ajustes = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        rodar();
        assertTrue(textos(ajustes).toString(), textos(ajustes).containsAll(
                List.of("Apariencia", "Cajón de apps", "Acerca de Emerald")));
    }

    /** Toda chave que o código passa a T.t/T.f está no es.txt que T carrega, com os mesmos %s e %d. */
    @Test public void todaChaveDoCodigoEstaNoEsTxt() throws Exception {
        T.init(RuntimeEnvironment.getApplication());
        // T.init runs first so that ES holds what it loaded; the field is private, hence
        // setAccessible.
        Field f = T.class.getDeclaredField("ES");
        f.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, String> es = (Map<String, String>) f.get(null);
        List<String> faltam = new ArrayList<>(), formato = new ArrayList<>();
        TreeSet<String> deF = new TreeSet<>();
        // chaves fills deF as a side effect, so the format check below must come after this loop.
        for (String k : chaves(deF)) if (!es.containsKey(k)) faltam.add(k);
        for (String k : deF)
            if (es.containsKey(k) && !especificadores(k).equals(especificadores(es.get(k)))) formato.add(k);
        assertEquals("faltam no es.txt", List.of(), faltam);
        assertEquals("%s/%d diferentes", List.of(), formato);
    }

    /**
     * Matches one Java string literal: a quote, then any run of characters that are neither quote
     * nor backslash, or backslash escapes, then the closing quote. An escaped quote inside the
     * text therefore does not end the match.
     */
    static final String LIT = "\"(?:[^\"\\\\]|\\\\.)*\"";

    /**
     * Textos guardados em tabelas e passados a T depois: o argumento como está na chamada, o
     * começo da tabela no código e a coluna (-1: todos os textos da lista).
     */
    static final String[][] TABELAS = {
            {"CAPITULOS[c][1]", "CAPITULOS = {", "1"},
            {"tipo[1]", "TIPOS = {", "1"},
            {"tipo[2]", "TIPOS = {", "2"},
            {"op[0]", "opcoes = new String[][]{", "0"},
            {"ev[i][0]", "String[][] ev = {", "0"},
            {"o[2]", "TODOS = {", "2"},
            {"t", "for (String t : new String[]{", "-1"},
            {"c[1]", "String[][] botoes = {", "1"},
            {"x[1]", "TEMAS = {", "1"},
            {"tema[1]", "TEMAS = {", "1"},
            {"GALERIA[i / 2]", "GALERIA = {", "-1"},
            {"(String) LISTA[i][0]", "LISTA = {", "0"},
            {"ajuste[1]", "AJUSTES = {", "1"},
            {"item[1]", "DO_EMERALD = {", "1"},
            {"item[2]", "DO_EMERALD = {", "2"},
    };

    /**
     * As chaves: os literais de cada chamada (com + juntando) e as colunas das tabelas acima; as
     * de T.f vão também para deF.
     */
    static TreeSet<String> chaves(TreeSet<String> deF) throws Exception {
        StringBuilder tudo = new StringBuilder();
        for (File a : new File("src/main/java/com/bravenex/emerald").listFiles())
            tudo.append(unicode(new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8)));
        String s = tudo.toString();
        TreeSet<String> r = new TreeSet<>();
        // The \b stops a longer name ending in T, such as XT.t(, from counting as a call.
        Matcher m = Pattern.compile("\\bT\\.[tf]\\(").matcher(s);
        while (m.find()) {
            String arg = argumento(s, m.end());
            if (arg.isEmpty()) continue;                 // "T.t()" citado num comentário
            // An argument made only of literals joined by + becomes a single key; "Abrir " + "app"
            // yields "Abrir app".
            if (arg.matches(LIT + "(\\s*\\+\\s*" + LIT + ")*")) {
                r.add(String.join("", literais(arg)));
                if (m.group().startsWith("T.f")) deF.add(String.join("", literais(arg)));
                continue;
            }
            String[] tab = null;
            // Any other argument must match a TABELAS entry exactly as written in the call, or the
            // assertion fails and names it.
            for (String[] t : TABELAS) if (t[0].equals(arg)) tab = t;
            assertTrue("T recebe um texto que o teste não sabe de onde vem: " + arg, tab != null);
            r.addAll(tabela(s, tab[1], Integer.parseInt(tab[2])));
        }
        return r;
    }

    /** O primeiro argumento da chamada que começa em i, até a vírgula ou o parêntese dela. */
    static String argumento(String s, int i) {
        // nivel counts open brackets, so the comma in T.t(x(a, b)) is not taken as the end; quoted
        // text is jumped over whole. The loop has no bound and relies on the call being closed
        // before the end of s.
        int ini = i, nivel = 0;
        for (;; i++) {
            char c = s.charAt(i);
            if (c == '"') i = fimDoTexto(s, i);
            else if ("([{".indexOf(c) >= 0) nivel++;
            else if (nivel > 0 && ")]}".indexOf(c) >= 0) nivel--;
            else if (nivel == 0 && (c == ',' || c == ')')) return s.substring(ini, i).trim();
        }
    }

    static int fimDoTexto(String s, int i) {
        // Returns the index of the closing quote. A backslash also skips the next character, so \"
        // does not end the text, and the caller's i++ then moves past the quote.
        for (i++; s.charAt(i) != '"'; i++) if (s.charAt(i) == '\\') i++;
        return i;
    }

    /** Os textos da coluna de cada linha da tabela que começa no marco (col -1: a lista toda). */
    static List<String> tabela(String s, String marco, int col) {
        // ini is the first '{' after the marker, for example the one at the end of "CAPITULOS =
        // {".
        int ini = s.indexOf('{', s.indexOf(marco)), i = ini, nivel = 0;
        assertTrue("tabela " + marco, s.indexOf(marco) >= 0);
        // Finds the brace that closes the whole table, counting depth and skipping string contents
        // so that braces inside texts do not count.
        for (;; i++) {
            char c = s.charAt(i);
            if (c == '"') i = fimDoTexto(s, i);
            else if (c == '{') nivel++;
            else if (c == '}' && --nivel == 0) break;
        }
        String corpo = s.substring(ini + 1, i);
        List<String> r = new ArrayList<>();
        // Column -1 is used for flat lists, where every literal in the body is a key.
        if (col < 0) return literais(corpo);
        // Each match is one innermost row {…}, whose content may hold literals, even ones
        // containing braces, or any character other than a brace or quote.
        Matcher linha = Pattern.compile("\\{((?:" + LIT + "|[^{}\"])*)\\}").matcher(corpo);
        while (linha.find()) {
            List<String> el = new ArrayList<>();
            // Splits a row into elements: a whole literal, or a run without commas or quotes.
            // Blank runs are dropped, so in {"a", "b", 3} column 1 is "b". The column asked for
            // must be a literal.
            Matcher e = Pattern.compile(LIT + "|[^,\"]+").matcher(linha.group(1));
            while (e.find()) if (!e.group().isBlank()) el.add(e.group().trim());
            assertTrue(marco + " coluna " + col + ": " + el, el.get(col).startsWith("\""));
            r.addAll(literais(el.get(col)));
        }
        return r;
    }

    static List<String> literais(String s) {
        List<String> r = new ArrayList<>();
        Matcher m = Pattern.compile(LIT).matcher(s);
        while (m.find()) r.add(desescapar(m.group().substring(1, m.group().length() - 1)));
        return r;
    }

    /** Os \\uXXXX do código-fonte, que o Java troca antes de tudo. */
    static String unicode(String s) {
        Matcher m = Pattern.compile("(?<!\\\\)\\\\u+([0-9a-fA-F]{4})").matcher(s);
        StringBuilder r = new StringBuilder();
        while (m.find()) m.appendReplacement(r, Matcher.quoteReplacement(
                String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        return m.appendTail(r).toString();
    }

    static String desescapar(String s) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // Consumes the character after the backslash, so an escaped backslash cannot start
                // a second escape.
                c = s.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c;  // \" \\ \' ficam o próprio caractere
            }
            r.append(c);
        }
        return r.toString();
    }

    static List<String> especificadores(String s) {
        List<String> r = new ArrayList<>();
        // Matches printf-style specifiers, with optional flags, argument index, width and
        // precision, such as %1$s, %.1f or %%.
        Matcher m = Pattern.compile("%[-#+ 0,(\\d.$]*[a-zA-Z%]").matcher(s);
        while (m.find()) r.add(m.group());
        return r;
    }
}
