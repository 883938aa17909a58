/* Stand-in for the platform: the view of a list form; its grid billlistap keeps the selected and
   current rows, its rows come from the data provider, a bill it opens fires beforeShowBill. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.host.Metadata;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    /** The system fields every bill list offers in its filter panel besides the entity's own fields. */
    private static final List<String> SYSTEM_FILTER_FIELDS = Arrays.asList("billno", "billstatus", "creator.number",
            "creator.name", "createtime", "modifier.number", "modifier.name", "modifytime", "auditor.number",
            "auditor.name", "auditdate");

    private final BillList billList;
    private ListDataProvider dataProvider = new ListDataProvider();
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public ListView(Metadata.Form form, ListShowParameter showParameter, IFormView parentView) {
        super(form, showParameter, parentView);
        this.billList = new BillList("billlistap", this);
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return billList;
        }
        return super.createControl(key);
    }

    /** The listed bill form (the show parameter's bill form id, else the list metadata's entity). */
    public String getBillFormId() {
        String billFormId = ((ListShowParameter) showParameter).getBillFormId();
        return billFormId != null ? billFormId : getEntityId();
    }

    /** The list plug-ins' list events at opening: beforeCreateListDataProvider, then filterContainerInit. */
    public void fireListEvents() {
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        if (providerArgs.getListDataProvider() != null) {
            dataProvider = providerArgs.getListDataProvider();
        }
        List<String> fields = new ArrayList<>();
        Metadata.Form entityForm = Metadata.get(getBillFormId());
        if (entityForm != null) {
            entityForm.props.values().stream().filter(p -> p.isField() && p.entry == null).forEach(p -> fields.add(p.name));
        }
        for (String f : SYSTEM_FILTER_FIELDS) {
            if (!fields.contains(f)) {
                fields.add(f);
            }
        }
        fields.forEach(f -> commonFilterColumns.add(new FilterColumn(f)));
        fields.forEach(f -> schemeFilterColumns.add(new FilterColumn(f)));
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, commonFilterColumns, schemeFilterColumns);
        fireList(p -> p.filterContainerInit(filterArgs));
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** The rows the list shows (through its data provider, with the show parameter's filters). */
    public DynamicObjectCollection getData() {
        List<QFilter> filters = new ArrayList<>();
        ListShowParameter param = (ListShowParameter) showParameter;
        if (param.getListFilterParameter() != null) {
            if (param.getListFilterParameter().getFilter() != null) {
                filters.add(param.getListFilterParameter().getFilter());
            }
            filters.addAll(param.getListFilterParameter().getQFilters());
        }
        dataProvider.bind(getBillFormId(), form, filters);
        return dataProvider.getData(0, Integer.MAX_VALUE);
    }

    /** The user selects these bills (by pk); the first becomes the current row. */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(pk instanceof ListSelectedRow ? (ListSelectedRow) pk : new ListSelectedRow(pk));
        }
        billList.setSelectedRows(rows);
        billList.setCurrentSelectedRowInfo(rows.isEmpty() ? null : rows.get(0));
    }

    /** A click on the hyperlink cell {@code fieldName} of the bill {@code pk}; uncancelled, the bill opens. */
    public void clickListHyperLink(String fieldName, Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        billList.setCurrentSelectedRowInfo(row);
        if (billList.getSelectedRows().isEmpty()) {
            billList.getSelectedRows().add(row);
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, 0));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(pk, OperationStatus.VIEW);
        }
    }

    /** The list opens a bill (a new one when pk is null): beforeShowBill, then the bill is shown. */
    public BillShowParameter openBill(Object pk, OperationStatus status) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(getBillFormId());
        param.setPkId(pk);
        param.setStatus(status);
        param.setAppId(showParameter.getAppId());
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, param);
        fireList(p -> p.beforeShowBill(evt));
        if (!evt.isCancel()) {
            showForm(param);
        }
        return param;
    }

    /** List operations: new opens a new bill, modify and view open the current row's bill. */
    @Override
    protected OperationResult execute(String operateKey, String type) {
        ListSelectedRow current = billList.getCurrentSelectedRowInfo();
        switch (type) {
            case "new":
            case "addnew":
                openBill(null, OperationStatus.ADDNEW);
                return new OperationResult();
            case "modify":
            case "edit":
                if (current != null) {
                    openBill(current.getPrimaryKeyValue(), OperationStatus.EDIT);
                }
                return new OperationResult();
            case "view":
                if (current != null) {
                    openBill(current.getPrimaryKeyValue(), OperationStatus.VIEW);
                }
                return new OperationResult();
            default:
                return new OperationResult();
        }
    }
}
