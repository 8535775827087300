// Stand-in for the host platform: a small KSQL parser. It reads a script of statements separated by
// ';': DELETE FROM t [WHERE c], INSERT INTO t[(cols)] VALUES (values), IF c statement; conditions
// of comparisons, AND, OR, parentheses and [NOT] EXISTS (SELECT ... FROM t [WHERE c]); literals
// 'text', N'text', integers, decimals, {ts'yyyy-MM-dd HH:mm:ss'} and NULL. Comments -- and /* */.
package kd.bos.ksql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDecimalExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;

final class KSqlParser {
    private static final List<String> COMPARISONS = List.of("=", "<>", "!=", "<", ">", "<=", ">=");
    private static final String DATETIME_TEXT = "\\d{4}-\\d{1,2}-\\d{1,2}(\\s+\\d{1,2}:\\d{1,2}(:\\d{1,2}(\\.\\d+)?)?)?";

    private final String src;
    private int pos;
    /** The current token: its kind, its text (literal content for quoted ones) and its place. */
    private Kind kind;
    private String text;
    private int start;
    private int lastEnd;

    private enum Kind {
        NAME, NUMBER, CHAR, NCHAR, DATETIME, SYMBOL, END
    }

    KSqlParser(String src) {
        this.src = src == null ? "" : src;
        next();
    }

    List<SqlStmt> script() {
        List<SqlStmt> stmts = new ArrayList<>();
        while (kind != Kind.END) {
            if (symbol(";")) {
                next();
            } else {
                stmts.add(statement());
            }
        }
        return stmts;
    }

    private SqlStmt statement() {
        if (word("DELETE")) {
            next();
            if (word("FROM")) {
                next();
            }
            SqlDelete delete = new SqlDelete();
            delete.tableName = name();
            if (word("WHERE")) {
                next();
                // The WHERE condition is only checked for syntax and then dropped, because this
                // stub's SqlDelete holds just the table; the platform's delete node keeps its
                // condition.
                condition();
            }
            return new SqlDeleteStmt(delete);
        } else if (word("INSERT")) {
            next();
            expectWord("INTO");
            SqlInsert insert = new SqlInsert();
            insert.tableName = name();
            if (symbol("(")) {
                next();
                insert.columnList.add(name());
                while (comma()) {
                    insert.columnList.add(name());
                }
                expect(")");
            }
            expectWord("VALUES");
            expect("(");
            insert.valueList.add(primary());
            while (comma()) {
                insert.valueList.add(primary());
            }
            expect(")");
            return new SqlInsertStmt(insert);
        } else if (word("IF")) {
            next();
            SqlExpr condition = condition();
            return new SqlIfStmt(condition, statement());
        }
        // Any other statement, such as UPDATE or a top-level SELECT, is a syntax error in this
        // stub; the platform's KSQL parser reads those too.
        throw error("DELETE, INSERT or IF");
    }

    private SqlSelect select() {
        expectWord("SELECT");
        if (symbol("*")) {
            next();
        } else {
            primary();
            while (comma()) {
                primary();
            }
        }
        expectWord("FROM");
        name();
        // The selected columns and the table name are read and dropped, so this stub's SqlSelect
        // holds only the WHERE condition; the platform's select node keeps them as well.
        SqlSelect select = new SqlSelect();
        if (word("WHERE")) {
            next();
            select.condition = condition();
        }
        return select;
    }

    /** or := and {OR and}; and := term {AND term}. */
    private SqlExpr condition() {
        return joined("OR", this::andCondition);
    }

    private SqlExpr andCondition() {
        return joined("AND", this::term);
    }

    /** operand {keyword operand}, joined from the left. */
    private SqlExpr joined(String keyword, Supplier<SqlExpr> operand) {
        int from = start;
        SqlExpr left = operand.get();
        while (word(keyword)) {
            next();
            left = orgValue(new SqlBinaryOpExpr(left, keyword, operand.get()), from);
        }
        return left;
    }

    /** term := [NOT] EXISTS (select) | (condition) | primary op primary. */
    private SqlExpr term() {
        int from = start;
        boolean not = word("NOT");
        if (not) {
            next();
        }
        if (word("EXISTS")) {
            next();
            expect("(");
            SqlSelect select = select();
            expect(")");
            return orgValue(new SqlExistsExpr(select, not), from);
        } else if (not) {
            throw error("EXISTS");
        }
        if (symbol("(")) {
            next();
            SqlExpr inner = condition();
            expect(")");
            return inner;
        }
        SqlExpr left = primary();
        if (kind == Kind.SYMBOL && COMPARISONS.contains(text)) {
            String op = text;
            next();
            return orgValue(new SqlBinaryOpExpr(left, op, primary()), from);
        }
        throw error("a comparison");
    }

    /** A literal or a name. */
    private SqlExpr primary() {
        int from = start;
        SqlExpr expr;
        if (kind == Kind.CHAR) {
            expr = new SqlCharExpr(text);
        } else if (kind == Kind.NCHAR) {
            expr = new SqlNCharExpr(text);
        } else if (kind == Kind.DATETIME) {
            if (!text.trim().matches(DATETIME_TEXT)) {
                throw error("a date-time yyyy-MM-dd HH:mm:ss");
            }
            expr = new SqlDateTimeExpr(text);
        } else if (word("NULL")) {
            expr = new SqlNullExpr();
        } else if (kind == Kind.NUMBER || symbol("-")) {
            String number = "";
            if (symbol("-")) {
                next();
                number = "-";
                if (kind != Kind.NUMBER) {
                    throw error("a number");
                }
            }
            try {
                expr = number(number + text);
            } catch (NumberFormatException e) {
                throw error("a number");
            }
        } else if (kind == Kind.NAME) {
            expr = new SqlIdentifierExpr(text);
        } else {
            throw error("a value");
        }
        next();
        return orgValue(expr, from);
    }

    private static SqlExpr number(String s) {
        BigDecimal d = new BigDecimal(s);
        if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            try {
                long l = d.longValueExact();
                return l == (int) l ? new SqlIntExpr((int) l) : new SqlLongExpr(l);
            } catch (ArithmeticException e) {
                // beyond long: a decimal
            }
        }
        return new SqlDecimalExpr(d);
    }

    private SqlExpr orgValue(SqlExpr expr, int from) {
        expr.setOrgValue(src.substring(from, lastEnd).trim());
        return expr;
    }

    // ------------------------------------------------------------ tokens

    private boolean word(String w) {
        return kind == Kind.NAME && w.equalsIgnoreCase(text);
    }

    private boolean symbol(String s) {
        return kind == Kind.SYMBOL && s.equals(text);
    }

    private boolean comma() {
        if (symbol(",")) {
            next();
            return true;
        }
        return false;
    }

    private String name() {
        if (kind != Kind.NAME) {
            throw error("a name");
        }
        String n = text;
        next();
        return n;
    }

    private void expect(String s) {
        if (!symbol(s)) {
            throw error("'" + s + "'");
        }
        next();
    }

    private void expectWord(String w) {
        if (!word(w)) {
            throw error(w);
        }
        next();
    }

    private IllegalArgumentException error(String expected) {
        int line = 1;
        for (int i = 0; i < start && i < src.length(); i++) {
            if (src.charAt(i) == '\n') {
                line++;
            }
        }
        String found = kind == Kind.END ? "the end of the script" : "'" + src.substring(start, pos) + "'";
        return new IllegalArgumentException("KSQL syntax error at line " + line + ": expected " + expected + " but found " + found);
    }

    private void next() {
        lastEnd = pos;
        skipBlanks();
        start = pos;
        if (pos >= src.length()) {
            kind = Kind.END;
            text = "";
            return;
        }
        char c = src.charAt(pos);
        if ((c == 'N' || c == 'n') && pos + 1 < src.length() && src.charAt(pos + 1) == '\'') {
            pos++;
            kind = Kind.NCHAR;
            text = quoted();
        } else if (c == '\'') {
            kind = Kind.CHAR;
            text = quoted();
        } else if (c == '{') {
            pos++;
            int w = pos;
            while (pos < src.length() && Character.isLetter(src.charAt(pos))) {
                pos++;
            }
            String prefix = src.substring(w, pos);
            if (!"ts".equalsIgnoreCase(prefix) || pos >= src.length() || src.charAt(pos) != '\'') {
                kind = Kind.SYMBOL;
                throw error("{ts'...'}");
            }
            text = quoted();
            if (pos >= src.length() || src.charAt(pos) != '}') {
                kind = Kind.SYMBOL;
                throw error("'}'");
            }
            pos++;
            kind = Kind.DATETIME;
        } else if (Character.isDigit(c) || c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))) {
            while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                pos++;
            }
            kind = Kind.NUMBER;
            text = src.substring(start, pos);
        } else if (Character.isLetter(c) || c == '_' || c == '#') {
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || "_#$.".indexOf(src.charAt(pos)) >= 0)) {
                pos++;
            }
            kind = Kind.NAME;
            text = src.substring(start, pos);
        } else {
            String two = pos + 1 < src.length() ? src.substring(pos, pos + 2) : "";
            pos += "<=".equals(two) || ">=".equals(two) || "<>".equals(two) || "!=".equals(two) ? 2 : 1;
            kind = Kind.SYMBOL;
            text = src.substring(start, pos);
        }
    }

    private void skipBlanks() {
        while (pos < src.length()) {
            if (Character.isWhitespace(src.charAt(pos))) {
                pos++;
            } else if (src.startsWith("--", pos)) {
                int eol = src.indexOf('\n', pos);
                pos = eol < 0 ? src.length() : eol;
            } else if (src.startsWith("/*", pos)) {
                int close = src.indexOf("*/", pos + 2);
                pos = close < 0 ? src.length() : close + 2;
            } else {
                return;
            }
        }
    }

    /** Reads a quoted literal at pos ('' stands for one quote); returns its content. */
    private String quoted() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= src.length()) {
                kind = Kind.END;
                throw error("the closing quote");
            }
            char c = src.charAt(pos++);
            if (c == '\'') {
                if (pos < src.length() && src.charAt(pos) == '\'') {
                    pos++;
                } else {
                    return sb.toString();
                }
            }
            sb.append(c);
        }
    }
}
