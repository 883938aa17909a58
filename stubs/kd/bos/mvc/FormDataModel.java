/* Stand-in for the platform: the data model of an open form over one record typed by its metadata;
   setValue outside beginInit/endInit fires propertyChanged, row changes fire afterAddRow/afterDeleteRow. */
package kd.bos.mvc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Metadata;
import kd.bos.mvc.form.FormView;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private final Metadata.Form form;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> warned = new HashSet<>();
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(FormView view, Metadata.Form form, DynamicObject data) {
        this.view = view;
        this.form = form;
        this.data = data;
    }

    private Metadata.Prop prop(String key) {
        return form == null ? null : form.prop(key);
    }

    /** The basedata prop of an {@code x_id} key, or null. */
    private Metadata.Prop idProp(String key) {
        if (key.endsWith("_id")) {
            Metadata.Prop p = prop(key.substring(0, key.length() - 3));
            if (p != null && "basedata".equals(p.type)) {
                return p;
            }
        }
        return null;
    }

    private void warn(String key) {
        if (!"id".equals(key) && warned.add(key)) {
            System.err.println("[stand-in] form " + view.getFormId() + ": no field '" + key + "' in its metadata");
        }
    }

    /** The record holding a field: the header, or the entry row (the current row when row < 0). */
    private DynamicObject owner(Metadata.Prop p, int row) {
        if (p.entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(p.entry);
        int r = row < 0 ? getEntryCurrentRowIndex(p.entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    private int rowOf(Metadata.Prop p, int row) {
        return p.entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(p.entry) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        Metadata.Prop p = prop(key);
        Metadata.Prop idOf = p == null ? idProp(key) : null;
        if (p == null && idOf == null) {
            if (!data.getDataEntityType().getProperties().containsKey(key)) {
                warn(key);
            }
            return "id".equals(key) ? data.getPkValue() : data.get(key);
        }
        if (idOf != null) {
            DynamicObject owner = owner(idOf, row);
            Object ref = owner == null ? null : owner.get(idOf.name);
            Object pk = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            return pk instanceof Number ? (Object) ((Number) pk).longValue() : (pk == null ? (Object) 0L : pk);
        }
        if ("entry".equals(p.type)) {
            return data.getDynamicObjectCollection(p.name);
        }
        DynamicObject owner = owner(p, row);
        return owner == null ? null : owner.get(p.name);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        Metadata.Prop p = prop(key);
        if (p == null) {
            p = idProp(key);
        }
        if (p == null || "entry".equals(p.type)) {
            if (p == null && !data.getDataEntityType().getProperties().containsKey(key)) {
                warn(key);
            }
            data.set(key, value);
            dataChanged = true;
            return;
        }
        DynamicObject owner = owner(p, row);
        if (owner == null) {
            System.err.println("[stand-in] form " + view.getFormId() + ": no row " + row + " of entry " + p.entry + " to set " + key);
            return;
        }
        Object newValue = convert(p, value);
        Object oldValue = owner.get(p.name);
        owner.values().put(p.name, newValue);
        dataChanged = true;
        if (initDepth == 0 && !same(oldValue, newValue)) {
            ChangeData change = new ChangeData(owner, rowOf(p, row), oldValue, newValue);
            PropertyChangedArgs args = new PropertyChangedArgs(this, p, new ChangeData[] {change});
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    /** A value converted to the field's type (decimal 0, boolean false and integer 0 for null). */
    static Object convert(Metadata.Prop p, Object value) {
        switch (p.type) {
            case "basedata":
                return p.reference(value);
            case "decimal":
                if (value == null || "".equals(value)) {
                    return BigDecimal.ZERO;
                }
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                if (value == null || "".equals(value)) {
                    return 0;
                }
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                if (value == null || "".equals(value)) {
                    return 0L;
                }
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return value instanceof String ? parseDate((String) value) : value;
            case "text":
                return value == null || value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }

    private static Date parseDate(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The current row of an entry: the one last focused, created or clicked; 0 by default, -1 when empty. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        if (size == 0) {
            return -1;
        }
        int row = currentRows.getOrDefault(entryKey, 0);
        return Math.max(0, Math.min(row, size - 1));
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        dataChanged = true;
        if (rowCount > 0) {
            currentRows.put(entryKey, indexes[rowCount - 1]);
            if (initDepth == 0) {
                AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entryKey), added);
                view.fire(plugin -> plugin.afterAddRow(args));
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        dataChanged = true;
        Integer current = currentRows.get(entryKey);
        if (current != null && current >= row && current > 0) {
            currentRows.put(entryKey, current - 1);
        }
        if (initDepth == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(this, entryProp(entryKey), new int[] {row});
            view.fire(plugin -> plugin.afterDeleteRow(args));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    private IDataEntityProperty entryProp(String entryKey) {
        Metadata.Prop p = prop(entryKey);
        return p != null ? p : () -> entryKey;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isInitializing() {
        return initDepth > 0;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored: this stub keeps every entry row inside the one record, so
        // both overloads return the same object, while in the platform the flag asks for the entry
        // rows to be included.
        return data;
    }

    /** The field, entry or control of that key in the form's metadata; null when it declares none. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        Metadata.Prop p = prop(key);
        return p != null && (p.isField() || "entry".equals(p.type)) ? p : null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (data.getDataEntityType() instanceof MainEntityType) {
            return (MainEntityType) data.getDataEntityType();
        }
        return form.type();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
