/*
 * Stand-in for a Salesforce org (not the real service): the SOQL that data-dump sends, parsed and
 * evaluated over the stand-in's own records. SELECT of fields, relationship fields and COUNT(Id);
 * one FROM object; WHERE with AND, OR, parentheses, = != < <= > >=, IN (...); ORDER BY; LIMIT.
 */
package stub.salesforce;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Soql {

    public static class Select {
        public String name;
        public boolean count;
        public String alias;
    }

    public static class Condition {
        public String op;
        public String field;
        public List<Object> values = new ArrayList<>();
        public List<Condition> children = new ArrayList<>();
    }

    public static class Order {
        public String field;
        public boolean desc;
    }

    public List<Select> select = new ArrayList<>();
    public String from;
    public Condition where;
    public List<Order> orderBy = new ArrayList<>();
    public Integer limit;

    /** A date or datetime literal, kept apart from strings. */
    public static class DateLiteral {
        public final String text;

        DateLiteral(String text) {
            this.text = text;
        }
    }

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    public static Soql parse(String text) {
        Soql soql = new Soql();
        soql.tokenize(text);
        soql.parseQuery();
        return soql;
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (s.charAt(i) != '\'') {
                    if (s.charAt(i) == '\\') {
                        // A backslash only makes the next character literal in this stub, so an
                        // escape such as \n yields the letter n, whereas Salesforce reads SOQL
                        // escapes such as \n and \t as control characters.
                        i++;
                    }
                    sb.append(s.charAt(i++));
                }
                i++;
                tokens.add(sb.toString());
            } else if ("(),".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                int start = i++;
                if (i < s.length() && s.charAt(i) == '=') {
                    i++;
                }
                tokens.add(s.substring(start, i));
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "(),=!<>'".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(s.substring(start, i));
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String keyword) {
        if (peek().equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private void expect(String keyword) {
        if (!accept(keyword)) {
            throw new IllegalArgumentException("expecting " + keyword + " at " + peek());
        }
    }

    private void parseQuery() {
        expect("SELECT");
        do {
            Select item = new Select();
            String name = next();
            if (name.equalsIgnoreCase("COUNT") && accept("(")) {
                item.count = true;
                if (!peek().equals(")")) {
                    next();
                }
                expect(")");
                if (!peek().equalsIgnoreCase("FROM") && !peek().equals(",")) {
                    item.alias = next();
                }
            } else {
                item.name = name;
            }
            select.add(item);
        } while (accept(","));
        expect("FROM");
        from = next();
        if (accept("WHERE")) {
            where = parseOr();
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                Order order = new Order();
                order.field = next();
                if (accept("DESC")) {
                    order.desc = true;
                } else {
                    accept("ASC");
                }
                orderBy.add(order);
            } while (accept(","));
        }
        if (accept("LIMIT")) {
            limit = Integer.valueOf(next());
        }
        // Clauses that Salesforce accepts, such as GROUP BY, OFFSET or NULLS FIRST after ORDER BY,
        // end up here as unexpected tokens.
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected token " + peek());
        }
    }

    private Condition parseOr() {
        Condition left = parseAnd();
        if (!peek().equalsIgnoreCase("OR")) {
            return left;
        }
        Condition or = new Condition();
        or.op = "OR";
        or.children.add(left);
        while (accept("OR")) {
            or.children.add(parseAnd());
        }
        return or;
    }

    private Condition parseAnd() {
        Condition left = parsePrimary();
        if (!peek().equalsIgnoreCase("AND")) {
            return left;
        }
        Condition and = new Condition();
        and.op = "AND";
        and.children.add(left);
        while (accept("AND")) {
            and.children.add(parsePrimary());
        }
        return and;
    }

    private Condition parsePrimary() {
        if (accept("(")) {
            Condition inner = parseOr();
            expect(")");
            return inner;
        }
        Condition condition = new Condition();
        condition.field = next();
        String op = next().toUpperCase(Locale.ROOT);
        if (op.equals("NOT")) {
            expect("IN");
            op = "NOT IN";
        }
        condition.op = op;
        if (op.endsWith("IN")) {
            expect("(");
            do {
                condition.values.add(literal(next()));
            } while (accept(","));
            expect(")");
        } else if ("= != < <= > >=".contains(op)) {
            condition.values.add(literal(next()));
        } else {
            throw new IllegalArgumentException("unknown operator " + op);
        }
        return condition;
    }

    private static Object literal(String token) {
        if (token.startsWith("'")) {
            return token.substring(1);
        }
        if (token.equalsIgnoreCase("null")) {
            return null;
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        if (token.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return new DateLiteral(token);
        }
        // Date literals that Salesforce accepts, such as TODAY or LAST_N_DAYS:n, reach this line
        // and fail as numbers.
        return new java.math.BigDecimal(token);
    }
}
