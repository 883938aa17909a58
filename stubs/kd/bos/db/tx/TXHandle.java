/* Stand-in for the platform: a transaction scope; the stand-in's database commits each statement. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
