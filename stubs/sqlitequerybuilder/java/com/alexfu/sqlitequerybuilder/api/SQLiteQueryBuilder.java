/*
 * Stand-in for com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder (alexfu/SQLiteQueryBuilder),
 * which was never published to a Maven repository. Pure-Java SQL string builder with the chain the
 * app calls; it only builds text, values are passed separately as bind arguments.
 */
package com.alexfu.sqlitequerybuilder.api;

/**
 * Fluent SQL text builder. Every step returns the builder itself (callers keep a partly built
 * chain in a SQLiteQueryBuilder variable and finish it later):
 * <pre>
 * select("a", "b").from("t").join("u").on("t.id=u.id").where("x = ?").and("y = ?")
 *         .orderBy("a").desc().limit(10).offset(20).build()
 *   -> SELECT a,b FROM t JOIN u ON t.id=u.id WHERE x = ? AND y = ? ORDER BY a DESC LIMIT 10 OFFSET 20
 * delete().from("t").where("x = ?").build()
 *   -> DELETE FROM t WHERE x = ?
 * </pre>
 * Clauses are appended in call order, separated by one space; fragments are used verbatim.
 */
public class SQLiteQueryBuilder {

    private final StringBuilder mSql = new StringBuilder();

    private SQLiteQueryBuilder(String keyword, String fragment) {
        append(keyword, fragment);
    }

    /** Starts a SELECT of the given columns, joined by ",". */
    public static SQLiteQueryBuilder select(String... columns) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                list.append(',');
            }
            list.append(columns[i]);
        }
        return new SQLiteQueryBuilder("SELECT", list.toString());
    }

    /** Starts a DELETE; follow with from(table) and optionally where(condition). */
    public static SQLiteQueryBuilder delete() {
        return new SQLiteQueryBuilder("DELETE", null);
    }

    private SQLiteQueryBuilder append(String keyword, String fragment) {
        if (mSql.length() > 0) {
            mSql.append(' ');
        }
        mSql.append(keyword);
        if (fragment != null) {
            mSql.append(' ').append(fragment);
        }
        return this;
    }

    public SQLiteQueryBuilder from(String table) {
        return append("FROM", table);
    }

    public SQLiteQueryBuilder join(String table) {
        return append("JOIN", table);
    }

    public SQLiteQueryBuilder leftOuterJoin(String table) {
        return append("LEFT OUTER JOIN", table);
    }

    public SQLiteQueryBuilder on(String condition) {
        return append("ON", condition);
    }

    public SQLiteQueryBuilder where(String condition) {
        return append("WHERE", condition);
    }

    public SQLiteQueryBuilder and(String condition) {
        return append("AND", condition);
    }

    public SQLiteQueryBuilder orderBy(String column) {
        return append("ORDER BY", column);
    }

    public SQLiteQueryBuilder asc() {
        return append("ASC", null);
    }

    public SQLiteQueryBuilder desc() {
        return append("DESC", null);
    }

    public SQLiteQueryBuilder limit(int limit) {
        return append("LIMIT", String.valueOf(limit));
    }

    public SQLiteQueryBuilder offset(int offset) {
        return append("OFFSET", String.valueOf(offset));
    }

    /** The SQL text built so far. */
    public String build() {
        return mSql.toString();
    }

    @Override
    public String toString() {
        return build();
    }
}
