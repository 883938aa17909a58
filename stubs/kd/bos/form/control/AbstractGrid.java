/* Stand-in for the platform: a grid; keeps its selected rows, column properties, row-click and hyperlink listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private int[] selectRows = new int[0];

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        if (rows != null && rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.computeIfAbsent(columnKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        Map<String, Object> props = columnProperties.get(columnKey);
        return props == null ? null : props.get(property);
    }

    /** A user clicks row {@code row}: it becomes the current row, then entryRowClick goes to the listeners. */
    public void fireRowClick(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    /** A user clicks the hyperlink cell {@code fieldName} of row {@code row}. */
    public void fireHyperLinkClick(String fieldName, int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(evt);
        }
    }
}
