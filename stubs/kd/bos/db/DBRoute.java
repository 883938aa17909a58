/* Stand-in for the platform: a database route; every route leads to the one in-memory H2 database. */
package kd.bos.db;

public final class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
