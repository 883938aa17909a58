/* Stand-in for the platform: opens transaction scopes (plain here). */
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
