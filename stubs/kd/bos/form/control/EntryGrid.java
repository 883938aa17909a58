/* Stand-in for the platform: the grid of an entry; its focus row is the entry's current row. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends AbstractGrid {
    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }
}
