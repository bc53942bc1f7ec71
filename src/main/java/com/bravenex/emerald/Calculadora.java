package com.bravenex.emerald;

/**
 * Conta simples: soma, subtrai, divide, multiplica, potência, %, parênteses.
 *
 * Não é um "eval" genérico: é um analisador recursivo de expressão
 * aritmética, com precedência, feito à mão. Não roda código nem resolve
 * função nenhuma. Entrada inválida devolve null.
 */
final class Calculadora
{
    /** Resultado da query, ou null se não for uma conta. */
    static Double calcular(String q)
    {
        // The input is normalised before validation. 'x' and '×' become '*', so "3x4" works, and
        // ',' is read as a decimal point.
        String s = q.replace(" ", "")
                .replace(',', '.')
                .replace('×', '*')
                .replace('x', '*')
                .replace('÷', '/')
                .replace('−', '-');
        if (s.isEmpty()) return null;
        // Só aceita um conjunto FECHADO de caracteres: nenhuma letra passa.
        if (!s.matches("[0-9.+\\-*/^%()]+")) return null;
        // At least one digit is required, so "()" or "+-" is rejected. A bare number such as "42"
        // passes here but fails the operator check below, so it is not treated as a calculation.
        if (!s.matches(".*[0-9].*")) return null;
        // Precisa parecer uma EXPRESSÃO: operandos dos dois lados de um
        // operador, ou terminar em %.
        if (!s.matches(".*[0-9)%]\\s*[+\\-*/^].*[0-9(].*")
                && !s.endsWith("%")) return null;
        try {
            Calculadora p = new Calculadora(s);
            double r = p.soma();
            // Input left after parsing means an unmatched ')' or a stray token. For example,
            // "2+3)" stops at ')' and returns null.
            if (p.pos != s.length()) return null; // sobrou lixo
            return r;
        } catch (Exception e) {
            // This covers a missing operand (from primario) and malformed numbers such as "1.2.3"
            // (NumberFormatException). Division by zero does not throw: it yields Infinity or NaN.
            return null;
        }
    }

    private final String s;
    private int pos;

    private Calculadora(String s) { this.s = s; }

    // expressão := termo (('+'|'-') termo)*
    private double soma()
    {
        double r = produto();
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '+') { pos++; r += produto(); }
            else if (c == '-') { pos++; r -= produto(); }
            else break;
        }
        return r;
    }

    // termo := fator (('*'|'/') fator)*
    private double produto()
    {
        double r = potencia();
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '*') { pos++; r *= potencia(); }
            else if (c == '/') { pos++; r /= potencia(); }
            else break;
        }
        return r;
    }

    // potência := unário ('^' potência)?
    private double potencia()
    {
        double base = unario();
        if (pos < s.length() && s.charAt(pos) == '^') {
            pos++;
            // Power is right-recursive, so 2^3^2 = 2^9 = 512.
            return Math.pow(base, potencia());
        }
        return base;
    }

    // unário := '-' unário | '+' unário | primário '%'?
    private double unario()
    {
        // Unary minus binds tighter than '^' here, so -2^2 = (-2)^2 = 4.
        if (pos < s.length() && s.charAt(pos) == '-') { pos++; return -unario(); }
        if (pos < s.length() && s.charAt(pos) == '+') { pos++; return unario(); }
        double r = primario();
        // '%' divides its own operand by 100. "50%" gives 0.5, and "200*10%" gives 20.
        if (pos < s.length() && s.charAt(pos) == '%') { pos++; r /= 100; }
        return r;
    }

    // primário := número | '(' soma ')'
    private double primario()
    {
        if (pos < s.length() && s.charAt(pos) == '(') {
            pos++;
            double r = soma();
            // A missing ')' is tolerated: "(2+3" gives 5.
            if (pos < s.length() && s.charAt(pos) == ')') pos++;
            return r;
        }
        int ini = pos;
        while (pos < s.length()
                && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
            pos++;
        if (ini == pos) throw new IllegalStateException();
        return Double.parseDouble(s.substring(ini, pos));
    }
}
