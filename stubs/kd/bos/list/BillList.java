/* Stand-in for the platform: the grid of a list; keeps the selected rows and the current row. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentRow) {
        this.currentRow = currentRow;
    }
}
