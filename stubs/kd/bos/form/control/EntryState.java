/* Stand-in for the platform: the focus row of an entry grid. */
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
