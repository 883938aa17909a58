/* Stand-in for the platform: builds SQL text with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(' ').append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** Appends {@code field in (?, ?, ...)}, or a condition that is never true for no values. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            sql.append(" 1 = 0");
            return this;
        }
        sql.append(' ').append(field).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        Collections.addAll(params, values);
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
