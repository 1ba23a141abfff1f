package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the kd.bos.algo stand-in: reads the platform's row set expressions (field names, named parameters,
 * literals, comparisons, in, and/or, + - * /, case when, null, concat, String, Round, TO_CHAR, TO_DATE).
 */
abstract class Expr {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|'([^']*)'|([A-Za-z_][\\w.]*)|(==|!=|<>|<=|>=|[=<>+\\-*/(),]))");

    abstract Object eval(Row row, Map<String, Object> params);

    static Expr parse(String text) {
        List<String> tokens = new ArrayList<>(16);
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group(2) != null ? "'" + matcher.group(2) : matcher.group().trim());
            end = matcher.end();
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        Parser parser = new Parser(tokens);
        Expr expr = parser.or();
        if (parser.pos != tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return expr;
    }

    private static class Parser {
        private final List<String> tokens;
        private int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private boolean accept(String token) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("expected " + token + " at " + tokens.subList(pos, tokens.size()));
            }
        }

        Expr or() {
            Expr left = and();
            while (accept("or")) {
                Expr a = left, b = and();
                left = of((r, p) -> Boolean.TRUE.equals(a.eval(r, p)) || Boolean.TRUE.equals(b.eval(r, p)));
            }
            return left;
        }

        Expr and() {
            Expr left = comparison();
            while (accept("and")) {
                Expr a = left, b = comparison();
                left = of((r, p) -> Boolean.TRUE.equals(a.eval(r, p)) && Boolean.TRUE.equals(b.eval(r, p)));
            }
            return left;
        }

        Expr comparison() {
            Expr a = additive();
            if (accept("in")) {
                Expr list = primary();
                return of((r, p) -> {
                    Object value = a.eval(r, p);
                    for (Object item : (Collection<?>) list.eval(r, p)) {
                        if (same(value, item)) {
                            return true;
                        }
                    }
                    return false;
                });
            }
            for (String op : new String[]{"==", "=", "!=", "<>", "<=", ">=", "<", ">"}) {
                if (accept(op)) {
                    Expr b = additive();
                    return of((r, p) -> compare(op, a.eval(r, p), b.eval(r, p)));
                }
            }
            return a;
        }

        Expr additive() {
            return binary(this::multiplicative, "+", "-");
        }

        Expr multiplicative() {
            return binary(this::primary, "*", "/");
        }

        private Expr binary(Supplier<Expr> operand, String... ops) {
            Expr left = operand.get();
            while (pos < tokens.size() && Arrays.asList(ops).contains(tokens.get(pos))) {
                String op = tokens.get(pos++);
                Expr a = left, b = operand.get();
                left = of((r, p) -> arithmetic(op, a.eval(r, p), b.eval(r, p)));
            }
            return left;
        }

        Expr primary() {
            String token = tokens.get(pos++);
            if (token.startsWith("'")) {
                String literal = token.substring(1);
                return of((r, p) -> literal);
            }
            if (Character.isDigit(token.charAt(0))) {
                BigDecimal number = new BigDecimal(token);
                return of((r, p) -> number);
            }
            if ("-".equals(token)) {
                Expr a = primary();
                return of((r, p) -> arithmetic("-", BigDecimal.ZERO, a.eval(r, p)));
            }
            if ("(".equals(token)) {
                Expr inner = or();
                expect(")");
                return inner;
            }
            if ("null".equalsIgnoreCase(token)) {
                return of((r, p) -> null);
            }
            if ("case".equalsIgnoreCase(token)) {
                return caseWhen();
            }
            if (accept("(")) {
                List<Expr> args = new ArrayList<>(4);
                while (!accept(")")) {
                    args.add(or());
                    accept(",");
                }
                return function(token.toLowerCase(), args);
            }
            return of((r, p) -> r.has(token) ? r.get(token) : param(p, token));
        }

        Expr caseWhen() {
            List<Expr[]> branches = new ArrayList<>(4);
            while (accept("when")) {
                Expr condition = or();
                expect("then");
                branches.add(new Expr[]{condition, or()});
            }
            Expr otherwise = accept("else") ? or() : of((r, p) -> null);
            expect("end");
            return of((r, p) -> {
                for (Expr[] branch : branches) {
                    if (Boolean.TRUE.equals(branch[0].eval(r, p))) {
                        return branch[1].eval(r, p);
                    }
                }
                return otherwise.eval(r, p);
            });
        }
    }

    private interface Body {
        Object eval(Row row, Map<String, Object> params);
    }

    private static Expr of(Body body) {
        return new Expr() {
            @Override
            Object eval(Row row, Map<String, Object> params) {
                return body.eval(row, params);
            }
        };
    }

    private static Object param(Map<String, Object> params, String name) {
        if (!params.containsKey(name)) {
            throw new IllegalArgumentException("unknown field or parameter " + name);
        }
        return params.get(name);
    }

    private static Expr function(String name, List<Expr> args) {
        return of((r, p) -> {
            List<Object> values = new ArrayList<>(args.size());
            for (Expr arg : args) {
                values.add(arg.eval(r, p));
            }
            Object first = values.get(0);
            switch (name) {
                case "concat":
                    StringBuilder text = new StringBuilder();
                    values.forEach(v -> text.append(v == null ? "" : text(v)));
                    return text.toString();
                case "string":
                    return first == null ? null : text(first);
                case "round":
                    return first == null ? null : decimal(first).setScale(decimal(values.get(1)).intValue(), RoundingMode.HALF_UP);
                case "to_char":
                    return first == null ? null : new SimpleDateFormat((String) values.get(1)).format((Date) first);
                case "to_date":
                    try {
                        return first == null ? null : new SimpleDateFormat((String) values.get(1)).parse((String) first);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        });
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static Object arithmetic(String op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = decimal(a), y = decimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date) {
            return DataSet.compareValues(a instanceof Date ? ((Date) a).getTime() : a,
                    b instanceof Date ? ((Date) b).getTime() : b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static Object compare(String op, Object a, Object b) {
        switch (op) {
            case "=":
            case "==":
                return same(a, b);
            case "!=":
            case "<>":
                return !same(a, b);
            default:
                if (a == null || b == null) {
                    return false;
                }
                int c = a instanceof Date ? Long.compare(((Date) a).getTime(), ((Date) b).getTime()) : DataSet.compareValues(a, b);
                return "<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0;
        }
    }
}
