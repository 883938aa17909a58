/* Stand-in for the platform: the host's part of the form side; opens forms from their metadata firing the
   plug-in events in the platform's order, sets the current user, and acts as the user on an open form. */
package kd.bos.host;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertEngine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {
    private Host() {
    }

    // ---- context

    /** Sets the current user and org (the user's name is read from its bos_user record when there is one). */
    public static void setUser(long userId, long orgId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        RequestContext.set(userId, user == null ? "" : user.getString("name"), orgId);
    }

    // ---- opening forms

    /** Opens a new bill (or dialog) of the form. */
    public static FormView openNew(String formId) {
        FormShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setStatus(OperationStatus.ADDNEW);
        return open(param);
    }

    /** Opens the stored bill with that pk, in EDIT status. */
    public static FormView openBill(String formId, Object pk) {
        return openBill(formId, pk, OperationStatus.EDIT);
    }

    public static FormView openBill(String formId, Object pk, OperationStatus status) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(pk);
        param.setStatus(status);
        return open(param);
    }

    /** Opens a new bill copied from the stored bill with that pk; custom param iscopy is Boolean.TRUE. */
    public static FormView openCopy(String formId, Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setStatus(OperationStatus.ADDNEW);
        param.setCustomParam("iscopy", Boolean.TRUE);
        return open(param, null, pk);
    }

    /** Opens a list form (its metadata names the listed entity). */
    public static ListView openList(String listFormId) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(listFormId);
        return (ListView) open(param);
    }

    /**
     * Opens a form by show parameter (custom params, app id, status; a BillShowParameter with a pk
     * loads that bill, with a cache page id the converted bill of a push).
     */
    public static FormView open(FormShowParameter param) {
        return open(param, null, null);
    }

    /** Opens a form as a child of {@code parent} (what a shown form with metadata does). */
    public static FormView open(FormShowParameter param, IFormView parent) {
        return open(param, parent, null);
    }

    private static FormView open(FormShowParameter param, IFormView parent, Object copyFrom) {
        Metadata.Form form = Metadata.get(param.getFormId());
        if (form == null) {
            throw new IllegalArgumentException("no metadata/" + param.getFormId() + ".properties");
        }
        if (param.getPageId() == null) {
            param.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        String cachePageId = param instanceof BillShowParameter ? ((BillShowParameter) param).getCachePageId() : null;
        DynamicObject cached = ConvertEngine.cached(cachePageId);
        if (pk != null && copyFrom == null && cached == null && param.getStatus() == OperationStatus.ADDNEW) {
            param.setStatus(OperationStatus.EDIT);
        }

        FormView view;
        if (param instanceof ListShowParameter) {
            ListShowParameter lsp = (ListShowParameter) param;
            if (lsp.getBillFormId() == null) {
                lsp.setBillFormId(form.entity);
            }
            view = new ListView(form, lsp, parent);
        } else if (form.prop("billno") != null || form.prop("billstatus") != null) {
            view = new BillView(form, param, parent);
        } else {
            view = new FormView(form, param, parent);
        }
        for (String className : form.plugins) {
            view.addPlugin(newPlugin(className, true));
        }
        for (String className : param.getCustPlugins()) {
            AbstractFormPlugin plugin = newPlugin(className, false);
            if (plugin != null) {
                view.addPlugin(plugin);
            }
        }

        DynamicObject data;
        String mode;
        if (view instanceof ListView) {
            data = form.type().newObject();
            mode = "list";
        } else if (cached != null) {
            data = cached;
            mode = "new";
        } else if (copyFrom != null) {
            data = copyOf(form, load(form, copyFrom));
            mode = "copy";
        } else if (pk != null) {
            data = load(form, pk);
            mode = "load";
        } else {
            data = form.type().newObject();
            newDefaults(form, data);
            mode = "new";
        }
        view.setModel(new FormDataModel(view, form, data));

        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view, param);
        view.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return view;
        }
        EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(e));
        switch (mode) {
            case "list":
                ((ListView) view).fireListEvents();
                break;
            case "copy":
                view.fire(p -> p.afterCopyData(e));
                break;
            case "load":
                view.fire(p -> p.afterLoadData(e));
                break;
            default:
                view.fire(p -> p.afterCreateNewData(e));
                break;
        }
        view.fire(p -> p.afterBindData(e));
        return view;
    }

    private static AbstractFormPlugin newPlugin(String className, boolean required) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            if (!required) {
                System.err.println("[stand-in] plug-in " + className + " is not here; skipped");
                return null;
            }
            throw new IllegalStateException("plug-in " + className + " not found", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    private static DynamicObject load(Metadata.Form form, Object pk) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, form.entity);
        if (data == null) {
            throw new IllegalArgumentException("no " + form.entity + " record with id " + pk);
        }
        return data;
    }

    /** What the platform fills in a new bill: pk 0 (assigned on save), the creator (current user), the creation time. */
    private static void newDefaults(Metadata.Form form, DynamicObject data) {
        data.values().put("id", 0L);
        Metadata.Prop creator = form.prop("creator");
        if (creator != null && "basedata".equals(creator.type) && creator.entry == null) {
            data.values().put("creator", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), creator.baseEntity));
        }
        Metadata.Prop createTime = form.prop("createtime");
        if (createTime != null && "date".equals(createTime.type) && createTime.entry == null) {
            data.values().put("createtime", new Date());
        }
    }

    /** A new bill copied from a stored one: new ids, number, status and audit fields reset, creator and time new. */
    private static DynamicObject copyOf(Metadata.Form form, DynamicObject source) {
        DynamicObject copy = Store.copy(source);
        for (Object v : copy.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.set("id", Store.newId());
                }
            }
        }
        for (String key : new String[] {"billno", "billstatus", "auditor", "auditdate", "modifier", "modifytime"}) {
            Metadata.Prop p = form.prop(key);
            if (p != null && p.entry == null) {
                copy.values().put(key, p.defaultValue());
            }
        }
        newDefaults(form, copy);
        return copy;
    }

    // ---- acting as the user

    /** The user types or picks a value (an entry field without a row goes to the entry's current row). */
    public static void setValue(IFormView view, String key, Object value) {
        view.getModel().setValue(key, value);
    }

    /** The same on row {@code row} of the field's entry (the row becomes current first). */
    public static void setValue(IFormView view, String key, Object value, int row) {
        currentRow(view, key, row);
        view.getModel().setValue(key, value, row);
    }

    /**
     * The user clicks a toolbar item: beforeItemClick (cancellable), the item's operation if its
     * metadata line names one ({@code bar_save=item save}; else bar_x runs x), then itemClick.
     * Returns false when cancelled.
     */
    public static boolean clickItem(IFormView view, String itemKey) {
        return ((FormView) view).clickItem(itemKey);
    }

    /** The user clicks a control: a button, a label, the button of a text field, or a basedata field (its picker). */
    public static void click(IFormView view, String controlKey) {
        ((FormView) view).click(controlKey);
    }

    /** The same on row {@code row} of the field's entry (the row becomes current first). */
    public static void click(IFormView view, String controlKey, int row) {
        currentRow(view, controlKey, row);
        ((FormView) view).click(controlKey);
    }

    private static void currentRow(IFormView view, String fieldKey, int row) {
        Metadata.Prop p = ((FormView) view).getForm().prop(fieldKey);
        if (p != null && p.entry != null) {
            view.getModel().setEntryCurrentRowIndex(p.entry, row);
        }
    }

    /** The user clicks a row of a grid: it becomes the current row, then entryRowClick. */
    public static void clickRow(IFormView view, String gridKey, int row) {
        ((FormView) view).clickRow(gridKey, row);
    }

    /** The user clicks a hyperlink cell of an entry grid (its row becomes current). */
    public static void clickHyperLink(IFormView view, String gridKey, String fieldName, int row) {
        ((FormView) view).clickHyperLink(gridKey, fieldName, row);
    }

    /** The user clicks a hyperlink cell of a list's row (bill pk): billListHyperLinkClick, uncancelled the bill opens. */
    public static void clickListHyperLink(IFormView list, String fieldName, Object pk) {
        ((ListView) list).clickListHyperLink(fieldName, pk);
    }

    /** The user selects rows of an entry grid (the first becomes current). */
    public static void selectEntryRows(IFormView view, String gridKey, int... rows) {
        ((kd.bos.form.control.AbstractGrid) view.getControl(gridKey)).selectRows(rows);
    }

    /** The user selects bills in a list (by pk, or ListSelectedRow for entry rows); the first is the current row. */
    public static void selectRows(IFormView list, Object... pks) {
        ((ListView) list).selectRows(pks);
    }

    /** The rows a list shows. */
    public static DynamicObjectCollection listRows(IFormView list) {
        return ((ListView) list).getData();
    }

    /** The list opens a bill (pk null: a new one) after beforeShowBill; returns the bill's show parameter. */
    public static BillShowParameter listOpenBill(IFormView list, Object pk) {
        return ((ListView) list).openBill(pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }

    /** The user opens the picker of a basedata field: beforeF7Select; returns the filters the listeners added. */
    public static List<QFilter> openPicker(IFormView view, String fieldKey) {
        BasedataEdit edit = view.getControl(fieldKey);
        edit.click();
        return edit.getLastF7Event().getCustomQFilters();
    }

    /** The same on row {@code row} of the field's entry (the row becomes current first). */
    public static List<QFilter> openPicker(IFormView view, String fieldKey, int row) {
        currentRow(view, fieldKey, row);
        return openPicker(view, fieldKey);
    }

    /** Invokes an operation as a toolbar would: beforeDoOperation (cancellable), the operation, afterDoOperation. */
    public static OperationResult invokeOperation(IFormView view, String operateKey) {
        return view.invokeOperation(operateKey);
    }

    public static OperationResult invokeOperation(IFormView view, String operateKey, OperateOption option) {
        return view.invokeOperation(operateKey, option);
    }

    /** The last form shown by this view that has no metadata (a picker, a list) returns data and closes. */
    public static void closeShown(IFormView view, Object returnData) {
        ((FormView) view).closeShown(returnData);
    }

    public static void closeShown(IFormView view, String formId, Object returnData) {
        ((FormView) view).closeShown(formId, returnData);
    }

    /** The last child view opened from this view (a shown form with metadata), or null. */
    public static FormView lastShownView(IFormView view) {
        List<IFormView> views = view.getShownViews();
        return views.isEmpty() ? null : (FormView) views.get(views.size() - 1);
    }
}
