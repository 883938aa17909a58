/*
 * Stand-in for the platform: runs SQL unchanged on one in-memory H2 database. The tables the SQL
 * names are created at start: the module's own from /db/t_fr.sql, the platform's below.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DB {
    private static final String PLATFORM_TABLES =
            "CREATE TABLE t_tk_paramcontrol (fid BIGINT PRIMARY KEY, fisshow VARCHAR(10), fdescription VARCHAR(255),"
            + " fparamvalue VARCHAR(255), fparamname VARCHAR(255), fnumber VARCHAR(255));"
            + "CREATE TABLE t_bd_businessitem (fid BIGINT PRIMARY KEY, fnumber VARCHAR(255));"
            + "CREATE TABLE t_bd_businessitemreldept (fentryid BIGINT PRIMARY KEY, fbusinesstypeid BIGINT);";
    private static Connection connection;

    private DB() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:fr;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
            createTables();
        }
        return connection;
    }

    private static void createTables() throws SQLException {
        try (InputStream in = DB.class.getResourceAsStream("/db/t_fr.sql"); Statement st = connection.createStatement()) {
            st.execute(PLATFORM_TABLES);
            if (in != null) {
                st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /** Drops every table and creates them again, empty. */
    public static synchronized void reset() {
        try {
            try (Statement st = connection().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * The route argument is ignored here, as in every method of this stub, so all SQL goes to the
     * one H2 database, unlike the platform, where the DBRoute chooses which database runs it.
     */
    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, new Object[0]); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return queryDataSet(algoKey, route, builder.getSQL(), builder.getParams());
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(rows(sql, params));
    }

    private static List<Row> rows(String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i] instanceof DynamicObject ? ((DynamicObject) params[i]).getPkValue() : params[i];
            ps.setObject(i + 1, v);
        }
    }

    /** Writes a record of a table-backed entity: column fid for the pk and f + field for each field. */
    public static synchronized void saveRow(String table, DynamicObject obj) {
        Map<String, Object> columns = new LinkedHashMap<>();
        columns.put("fid", obj.getPkValue());
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties().values()) {
            Object v = obj.get(p.getName());
            columns.put("f" + p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
        }
        merge(table, "fid", columns);
    }

    /** Inserts or updates the row whose key column holds the key's value. */
    public static synchronized void merge(String table, String key, Map<String, Object> columns) {
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        execute(null, "MERGE INTO " + table + " (" + String.join(",", columns.keySet()) + ") KEY (" + key + ") VALUES (" + marks + ")",
                columns.values().toArray());
    }

    /** Reads every row of a table-backed entity as records of its type. */
    public static synchronized List<DynamicObject> loadRows(String table, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Row row : rows("SELECT * FROM " + table, new Object[0])) {
            DynamicObject obj = type.newObject();
            obj.set("id", row.getLong("fid"));
            for (IDataEntityProperty p : type.getProperties().values()) {
                obj.set(p.getName(), row.get("f" + p.getName()));
            }
            list.add(obj);
        }
        return list;
    }
}
