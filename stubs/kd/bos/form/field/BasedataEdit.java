/* Stand-in for the platform: a basedata field; click() fires beforeF7Select on its listeners and records the picker shown. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final String baseEntity;
    private final String entryKey;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private BeforeF7SelectEvent lastF7Event;

    public BasedataEdit(String key, IFormView view, String baseEntity, String entryKey) {
        super(key, view);
        this.baseEntity = baseEntity;
        this.entryKey = entryKey;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** Opens the picker: listeners get beforeF7Select; unless cancelled, the picker (a list of the base entity) is shown. */
    public void click() {
        int row = entryKey == null ? -1 : view.getModel().getEntryCurrentRowIndex(entryKey);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(baseEntity);
        lsp.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, lsp);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(evt);
        }
        lastF7Event = evt;
        if (!evt.isCancel()) {
            lsp.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
            view.showForm(lsp);
        }
    }

    @Override
    public void fireClick() {
        click();
    }

    /** The event of the last click(), to read the filters listeners added. */
    public BeforeF7SelectEvent getLastF7Event() {
        return lastF7Event;
    }
}
