/*
 * Part of the stand-in for the chemistry toolkit's Chemical Terms (not part of this program):
 * the parser that compiles an expression into Expression nodes.
 */
package beldetia.jep;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import beldetia.nfunk.jep.ParseException;

/**
 * Recursive-descent parser. Precedence, lowest first: {@code || or}, {@code && and},
 * {@code ! not}, comparisons, {@code + -}, {@code * / %}, unary minus, {@code ^}.
 */
final class ExpressionParser {

    private final String text;
    private int pos;

    ExpressionParser(String text) {
        this.text = text;
    }

    Expression parse() throws ParseException {
        Expression e = parseOr();
        skipSpace();
        if (pos < text.length()) {
            throw error("Unexpected '" + text.charAt(pos) + "'");
        }
        return e;
    }

    private Expression parseOr() throws ParseException {
        Expression left = parseAnd();
        while (accept("||") || acceptWord("or")) {
            Expression l = left;
            Expression r = parseAnd();
            left = mol -> Expression.toBoolean(l.evaluate(mol)) || Expression.toBoolean(r.evaluate(mol));
        }
        return left;
    }

    private Expression parseAnd() throws ParseException {
        Expression left = parseNot();
        while (accept("&&") || acceptWord("and")) {
            Expression l = left;
            Expression r = parseNot();
            left = mol -> Expression.toBoolean(l.evaluate(mol)) && Expression.toBoolean(r.evaluate(mol));
        }
        return left;
    }

    private Expression parseNot() throws ParseException {
        skipSpace();
        if ((text.startsWith("!", pos) && !text.startsWith("!=", pos) && accept("!")) || acceptWord("not")) {
            Expression e = parseNot();
            return mol -> !Expression.toBoolean(e.evaluate(mol));
        }
        return parseComparison();
    }

    private Expression parseComparison() throws ParseException {
        Expression left = parseSum();
        String[] operators = {"<=", ">=", "==", "!=", "<", ">", "="};
        for (String op : operators) {
            if (accept(op)) {
                Expression right = parseSum();
                return mol -> compare(op, left.evaluate(mol), right.evaluate(mol));
            }
        }
        return left;
    }

    private static Boolean compare(String op, Object a, Object b) throws ParseException {
        if (op.equals("==") || op.equals("=") || op.equals("!=")) {
            boolean equal;
            if (a instanceof String && b instanceof String) {
                equal = a.equals(b);
            } else if (a instanceof Boolean || b instanceof Boolean) {
                equal = Expression.toBoolean(a) == Expression.toBoolean(b);
            } else {
                equal = Expression.toDouble(a) == Expression.toDouble(b);
            }
            return op.equals("!=") != equal;
        }
        double x = Expression.toDouble(a);
        double y = Expression.toDouble(b);
        switch (op) {
            case "<":
                return x < y;
            case "<=":
                return x <= y;
            case ">":
                return x > y;
            default:
                return x >= y;
        }
    }

    private Expression parseSum() throws ParseException {
        Expression left = parseProduct();
        while (true) {
            char op = peekOperator("+-");
            if (op == 0) {
                return left;
            }
            Expression l = left;
            Expression r = parseProduct();
            left = mol -> arithmetic(op, l.evaluate(mol), r.evaluate(mol));
        }
    }

    private Expression parseProduct() throws ParseException {
        Expression left = parseUnary();
        while (true) {
            char op = peekOperator("*/%");
            if (op == 0) {
                return left;
            }
            Expression l = left;
            Expression r = parseUnary();
            left = mol -> arithmetic(op, l.evaluate(mol), r.evaluate(mol));
        }
    }

    private Expression parseUnary() throws ParseException {
        if (accept("-")) {
            Expression e = parseUnary();
            return mol -> arithmetic('-', 0, e.evaluate(mol));
        }
        if (accept("+")) {
            return parseUnary();
        }
        return parsePower();
    }

    private Expression parsePower() throws ParseException {
        Expression base = parsePrimary();
        if (accept("^")) {
            Expression exponent = parseUnary();
            return mol -> Math.pow(Expression.toDouble(base.evaluate(mol)), Expression.toDouble(exponent.evaluate(mol)));
        }
        return base;
    }

    /** Integers stay integers under + - * and %; a string + anything concatenates. */
    private static Object arithmetic(char op, Object a, Object b) throws ParseException {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return String.valueOf(a) + b;
        }
        if (a instanceof Integer && b instanceof Integer && op != '/') {
            int x = (Integer) a;
            int y = (Integer) b;
            switch (op) {
                case '+':
                    return x + y;
                case '-':
                    return x - y;
                case '*':
                    return x * y;
                default:
                    if (y == 0) {
                        throw new ParseException("Division by zero");
                    }
                    return x % y;
            }
        }
        double x = Expression.toDouble(a);
        double y = Expression.toDouble(b);
        switch (op) {
            case '+':
                return x + y;
            case '-':
                return x - y;
            case '*':
                return x * y;
            case '/':
                return x / y;
            default:
                return x % y;
        }
    }

    private Expression parsePrimary() throws ParseException {
        skipSpace();
        if (pos >= text.length()) {
            throw error("Unexpected end of expression");
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Expression e = parseOr();
            expect(")");
            return e;
        }
        if (c == '"' || c == '\'') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw error("Unterminated string");
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return mol -> s;
        }
        if (Character.isDigit(c) || c == '.') {
            return parseNumber();
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (accept("(")) {
                List<Expression> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(parseOr());
                    } while (accept(","));
                    expect(")");
                }
                return ChemFunctions.create(name, args);
            }
            switch (name.toLowerCase(Locale.ROOT)) {
                case "true":
                    return mol -> Boolean.TRUE;
                case "false":
                    return mol -> Boolean.FALSE;
                default:
                    throw error("Unknown name '" + name + "'");
            }
        }
        throw error("Unexpected '" + c + "'");
    }

    private Expression parseNumber() throws ParseException {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            int save = pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = save;
            }
        }
        String s = text.substring(start, pos);
        try {
            if (s.matches("\\d+")) {
                Integer value = Integer.valueOf(s);
                return mol -> value;
            }
            Double value = Double.valueOf(s);
            return mol -> value;
        } catch (NumberFormatException e) {
            throw error("Invalid number '" + s + "'");
        }
    }

    /** @return the operator at the position if it is one of the given characters, else 0 */
    private char peekOperator(String operators) {
        skipSpace();
        if (pos < text.length() && operators.indexOf(text.charAt(pos)) >= 0) {
            return text.charAt(pos++);
        }
        return 0;
    }

    private boolean accept(String token) {
        skipSpace();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        skipSpace();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length())
                && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(String token) throws ParseException {
        if (!accept(token)) {
            throw error("Expected '" + token + "'");
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private ParseException error(String message) {
        return new ParseException(message + " at position " + (pos + 1) + " in expression: "
                + Objects.toString(text));
    }
}
