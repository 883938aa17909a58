/* Stand-in for the platform: listener of grid row clicks. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
