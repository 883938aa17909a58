/* Stand-in for the platform: an open form; fires the plug-in events, runs operations and
   keeps what plug-ins asked for (visibility, notifications, forms shown...) for the host's part. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.mvc.PageCache;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    protected final Metadata.Form form;
    protected final FormShowParameter showParameter;
    protected final IFormView parentView;
    protected IDataModel model;
    protected OperationStatus status;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<IFormView> shownViews = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(Metadata.Form form, FormShowParameter showParameter, IFormView parentView) {
        this.form = form;
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.status = showParameter.getStatus();
    }

    // ---- set up by the host's part

    public Metadata.Form getForm() {
        return form;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Fires one event on every plug-in of the form, in metadata order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    // ---- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    /** The control of a key, a plain one when the metadata does not name it (for listeners on such keys). */
    public Control control(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Control(key, this);
            controls.put(key, c);
        }
        return c;
    }

    protected Control createControl(String key) {
        Metadata.Prop p = form == null ? null : form.prop(key);
        if (p == null) {
            return null;
        }
        switch (p.type) {
            case "entry":
            case "grid":
                return new EntryGrid(key, this);
            case "toolbar":
                return new Toolbar(key, this);
            case "label":
                return new Label(key, this);
            case "image":
                return new Image(key, this);
            case "button":
                return new Button(key, this);
            case "basedata":
                return new BasedataEdit(key, this, p.baseEntity, p.entry);
            case "date":
                return new DateEdit(key, this);
            default:
                return p.isField() ? new TextEdit(key, this) : new Control(key, this);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public String getEntityId() {
        return form == null ? showParameter.getFormId() : form.entity;
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IDataModel.class) {
            return (T) model;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, Boolean.TRUE.equals(enabled));
        }
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        for (String key : keys) {
            this.enabled.put(key + "#" + row, Boolean.TRUE.equals(enabled));
        }
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications are only recorded with their kind, for getNotifications to read back; the
        // platform shows them on the page instead.
        notifications.add(new String[] {"tip", message});
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[] {"error", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[] {"success", message});
    }

    @Override
    public void showMessage(String message) {
        notifications.add(new String[] {"message", message});
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
        if (result.getAllErrorInfo().isEmpty() && result.getMessage() != null) {
            notifications.add(new String[] {"operation", result.getMessage()});
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            notifications.add(new String[] {"operation", info.getMessage()});
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only the message is kept: the options and listener are dropped, so no confirmCallBack
        // ever reaches a plug-in, unlike the platform, which calls the listener back once the user
        // answers.
        confirms.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** A shown form is recorded; one that has metadata opens as a child view of this one. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        shownForms.add(parameter);
        if (Metadata.get(parameter.getFormId()) != null) {
            try {
                shownViews.add(Host.open(parameter, this));
            } catch (RuntimeException e) {
                // The child is a page of its own: its failure does not stop this form's handler.
                System.err.println("[stand-in] opening " + parameter.getFormId() + " failed: " + e);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the form; the parent's CloseCallBack plug-in then gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parentView instanceof FormView && callBack != null) {
            ((FormView) parentView).fireClosedCallBack(callBack, returnData);
        }
    }

    /** A form shown from this one closed: the CloseCallBack's plug-in gets closedCallBack. */
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        AbstractFormPlugin target = null;
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            target = (AbstractFormPlugin) callBack.getPlugin();
        } else {
            for (AbstractFormPlugin p : plugins) {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    target = p;
                }
            }
        }
        if (target != null) {
            target.closedCallBack(evt);
        }
    }

    @Override
    public void updateView() {
        // Only the asked key is recorded (empty for the whole form, key#row for a cell); the
        // platform pushes the model's current values to the page instead.
        updatedKeys.add("");
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "#" + row);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (cancellable), the operation, then afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = operationType(operateKey);
        FormOperate operate;
        if ("save".equals(type)) {
            operate = new Save(operateKey, option, this);
        } else if ("submit".equals(type)) {
            operate = new Submit(operateKey, option, this);
        } else {
            operate = new FormOperate(operateKey, option, this);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(operateKey, type);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * The type of an operation: the second word of the item line that names it in the metadata
     * ({@code salarysubstitute=item salarysubstitute new}), else the operate key itself. An entry
     * operation names its entry last ({@code newentry1=item newentry1 newentry tallyentry}).
     */
    protected String operationType(String operateKey) {
        String[] spec = operationOf(operateKey);
        if (spec != null && spec.length > 1 && !isEntryKey(spec[1])) {
            return spec[1];
        }
        return operateKey;
    }

    /** The words after {@code item} on the metadata line whose first word is this operate key. */
    protected String[] operationOf(String operateKey) {
        if (form != null) {
            for (Metadata.Prop p : form.props.values()) {
                if ("item".equals(p.type) && p.defaultText != null) {
                    String[] spec = p.defaultText.trim().split("\\s+");
                    if (spec[0].equals(operateKey)) {
                        return spec;
                    }
                }
            }
        }
        return null;
    }

    private boolean isEntryKey(String key) {
        Metadata.Prop p = form == null ? null : form.prop(key);
        return p != null && "entry".equals(p.type);
    }

    /** Runs an operation: save and submit store a bill (submit sets status B, audit D, unaudit and unsubmit A); entry operations change rows; others just succeed. */
    protected OperationResult execute(String operateKey, String type) {
        OperationResult result = new OperationResult();
        result.setBillCount(1);
        String[] spec = operationOf(operateKey);
        String entry = spec != null && spec.length > 1 && isEntryKey(spec[spec.length - 1]) ? spec[spec.length - 1] : null;
        switch (type) {
            case "save":
                store(null, result);
                break;
            case "submit":
                store("B", result);
                break;
            case "unsubmit":
            case "unaudit":
                store("A", result);
                break;
            case "audit":
                store("D", result);
                break;
            case "newentry":
                if (entry != null) {
                    model.createNewEntryRow(entry);
                }
                break;
            case "deleteentry":
                if (entry != null && model.getEntryCurrentRowIndex(entry) >= 0) {
                    model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                }
                break;
            case "copyentry":
                if (entry != null && model.getEntryCurrentRowIndex(entry) >= 0) {
                    copyEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                }
                break;
            default:
                break;
        }
        return result;
    }

    /** Whether save and submit store the data (bills do; a dynamic form's data is not stored). */
    protected boolean storesData() {
        return false;
    }

    private void store(String billStatus, OperationResult result) {
        if (!storesData()) {
            return;
        }
        DynamicObject data = model.getDataEntity(true);
        if (billStatus != null && form != null && form.prop("billstatus") != null) {
            data.set("billstatus", billStatus);
        }
        if (form != null && form.prop("billno") != null && StringUtils.isEmpty(data.getString("billno"))) {
            // An unnumbered bill gets the next number of its coding rule, else a plain serial.
            String number = CodeRuleServiceHelper.getNumber(form.entity, data, String.valueOf(RequestContext.get().getOrgId()));
            data.set("billno", number != null ? number : String.valueOf(Store.newId()));
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        result.getSuccessPkIds().add(data.getPkValue());
        model.setDataChanged(false);
        if (status == OperationStatus.ADDNEW) {
            status = OperationStatus.EDIT;
        }
    }

    private void copyEntryRow(String entry, int row) {
        DynamicObject source = model.getEntryRowEntity(entry, row);
        model.beginInit();
        int index = model.createNewEntryRow(entry);
        DynamicObject target = model.getEntryRowEntity(entry, index);
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if (!"id".equals(e.getKey())) {
                target.values().put(e.getKey(), e.getValue());
            }
        }
        model.endInit();
        // The copy is an added row: afterAddRow sees it with the copied values.
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs args = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                model, form.prop(entry), new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(index, target)});
        fire(p -> p.afterAddRow(args));
    }

    // ---- user actions, for the host's part

    /** A click on a toolbar item: beforeItemClick (cancellable), its operation if it has one, then itemClick. */
    public boolean clickItem(String itemKey) {
        Control item = control(itemKey);
        String operateKey = itemOperation(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(item, itemKey, operateKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        if (operateKey != null) {
            OperationResult result = invokeOperation(operateKey);
            if (!result.isSuccess()) {
                return false;
            }
        }
        ItemClickEvent click = new ItemClickEvent(item, itemKey, operateKey);
        fire(p -> p.itemClick(click));
        return true;
    }

    /** The operation of an item: the first word after {@code item} in its metadata line, else bar_x gives x. */
    protected String itemOperation(String itemKey) {
        Metadata.Prop p = form == null ? null : form.prop(itemKey);
        if (p != null && p.defaultText != null && !p.defaultText.trim().isEmpty()) {
            return p.defaultText.trim().split("\\s+")[0];
        }
        return itemKey.startsWith("bar_") ? itemKey.substring(4) : null;
    }

    /** A click on a control (button, label, a text field's button, a basedata field's picker). */
    public void click(String key) {
        control(key).fireClick();
    }

    public void clickRow(String gridKey, int row) {
        ((AbstractGrid) getControl(gridKey)).fireRowClick(row);
    }

    public void clickHyperLink(String gridKey, String fieldName, int row) {
        ((AbstractGrid) getControl(gridKey)).fireHyperLinkClick(fieldName, row);
    }

    /** The last shown form (a picker, a list or a dialog without metadata) returns data and closes. */
    public void closeShown(Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shownForms.get(i).getCloseCallBack();
            if (callBack != null) {
                fireClosedCallBack(callBack, data);
                return;
            }
        }
        throw new IllegalStateException("no shown form with a close callback");
    }

    /** The last shown form of that form id returns data and closes. */
    public void closeShown(String formId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = shownForms.get(i);
            if (formId.equals(p.getFormId()) && p.getCloseCallBack() != null) {
                fireClosedCallBack(p.getCloseCallBack(), data);
                return;
            }
        }
        throw new IllegalStateException("no shown form " + formId + " with a close callback");
    }

    // ---- what plug-ins asked for

    @Override
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public boolean isEnabled(String key, int row) {
        Boolean rowState = enabled.get(key + "#" + row);
        return rowState != null ? rowState : isEnabled(key);
    }

    @Override
    public List<String> getNotifications() {
        List<String> list = new ArrayList<>();
        notifications.forEach(n -> list.add(n[1]));
        return list;
    }

    @Override
    public List<String> getNotifications(String kind) {
        List<String> list = new ArrayList<>();
        notifications.stream().filter(n -> n[0].equals(kind)).forEach(n -> list.add(n[1]));
        return list;
    }

    @Override
    public List<String> getConfirms() {
        return confirms;
    }

    @Override
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public List<IFormView> getShownViews() {
        return shownViews;
    }

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    public String getLabelText(String key) {
        return ((Label) getControl(key)).getText();
    }

    public String getImageUrl(String key) {
        return ((Image) getControl(key)).getUrl();
    }

    public java.util.Date getMinDate(String key) {
        return ((DateEdit) getControl(key)).getMinDate();
    }

    public java.util.Date getMaxDate(String key) {
        return ((DateEdit) getControl(key)).getMaxDate();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFormId() + ", " + status + "]";
    }
}
