/*
 * Tests the receipt change bill list. It covers the nextauditor column built from pending workflow
 * tasks, and the source and check items and filter columns trimmed for the dhc app. It also covers
 * the hyperlinks to the source pay bill or the workflow chart, and the push of picked pay bills
 * into a new change bill. The last checks are the single-row guard on two toolbar items and the
 * one-time back-fill of detail currencies, guarded by a task_paramcontrol flag. setUp stores one
 * pay bill and two change bills, of which only bill1 is linked to that pay bill. The tests read
 * list rows in the order bill1, bill2.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.fr.TestData;

class ReceiptChangeBillListPluginTest {
    private static final String LIST = "fr_receipt_changebill_list";
    private DynamicObject payBill;
    private DynamicObject bill1;
    private DynamicObject bill2;

    @BeforeEach
    void setUp() {
        TestData.setUp();
        payBill = Store.save("fr_glreim_paybill", "billno", "P01", "creator", TestData.user, "accountingorg", TestData.company);
        // Only bill1 has a source bill; bill2 is left unlinked so that its row shows nothing
        // pending.
        bill1 = Store.save("fr_receipt_changebill", "billno", "RC01", "sourcebill", payBill);
        bill2 = Store.save("fr_receipt_changebill", "billno", "RC02");
    }

    private static ListSelectedRowCollection rows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    private static List<String> fields(List<FilterColumn> columns) {
        List<String> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.getFieldName()));
        return names;
    }

    @Test
    void cl1_nextHandlerColumnNamesPendingHandlers() {
        DynamicObject li = Store.save("bos_user", "name", "李四");
        String key = String.valueOf(bill1.getPkValue());
        // Tasks are matched to bills through the bill's primary key as a string. Only pending
        // tasks count, so bill2's finished task leaves its column empty, and bill1's two handlers
        // are joined with a comma.
        Store.save("wf_task", "businesskey", key, "handler", TestData.user, "pending", true);
        Store.save("wf_task", "businesskey", key, "handler", li, "pending", true);
        Store.save("wf_task", "businesskey", String.valueOf(bill2.getPkValue()), "handler", li, "pending", false);
        List<DynamicObject> shown = Host.listRows(Host.openList(LIST));
        assertEquals("张三,李四", shown.get(0).get("nextauditor"));
        assertEquals("", shown.get(1).get("nextauditor"));
    }

    @Test
    void cl2_dhcHidesSourceAndCheckAndFilterPanelIsTrimmed() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(LIST);
        // The dhc app id alone causes the trimming: the same list opened without an app id shows
        // selectsource again.
        p.setAppId("dhc");
        ListView list = (ListView) Host.open(p);
        assertFalse(list.isVisible("selectsource"));
        assertFalse(list.isVisible("tblcheck"));
        assertFalse(fields(list.getCommonFilterColumns()).contains("createtime"));
        List<String> scheme = fields(list.getSchemeFilterColumns());
        assertFalse(scheme.contains("billno") || scheme.contains("creator.number") || scheme.contains("auditdate"));
        assertTrue(scheme.contains("billstatus") && scheme.contains("creator.name"));
        assertTrue(Host.openList(LIST).isVisible("selectsource"));
    }

    @Test
    void cl3_hyperlinksOpenSourcePayBillOrWorkflowChart() {
        ListView list = Host.openList(LIST);
        Host.clickListHyperLink(list, "sourcebill_billno", bill1.getPkValue());
        BillShowParameter p = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("fr_glreim_paybill", p.getFormId());
        assertEquals(payBill.getPkValue(), p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());

        // The nextauditor link records a flowchart view of page id and business key instead of
        // opening a form, so the shown-form count stays 1.
        Host.clickListHyperLink(list, "nextauditor", bill2.getPkValue());
        String[] chart = WorkflowServiceHelper.getViewedFlowcharts().get(0);
        assertEquals(list.getPageId(), chart[0]);
        assertEquals(String.valueOf(bill2.getPkValue()), chart[1]);
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void cl4_pickedPayBillsArePushedIntoNewChangeBillCarryingTheirSource() {
        DynamicObject org2 = Store.save("bos_org", "number", "C02", "name", "分公司", "iscompany", true, "functions", "10");
        DynamicObject supplier = Store.save("bd_supplier", "number", "S01", "name", "供应商");
        // The supplier needs a CNY bank row to be offered by the account picker, and the second
        // supplier S02 is there so the picker's filter has something to exclude.
        supplier.getDynamicObjectCollection("entry_bank").addNew().set("currency", TestData.cny);
        Store.save(supplier);
        Store.save("bd_supplier", "number", "S02", "name", "别的供应商");
        DynamicObject person = Store.save("er_payeer", "name", "王五");
        String supplierId = String.valueOf(supplier.getPkValue());
        String personId = String.valueOf(person.getPkValue());
        // The first pay bill is moved to org2 with a supplier payee in CNY; the second uses a
        // person payee in USD with request type B.
        for (Object[] kv : new Object[][] {{"accountingorg", org2}, {"payeetype", "bd_supplier"}, {"payeeid", supplierId},
                {"currencyfield", TestData.cny}}) {
            payBill.set((String) kv[0], kv[1]);
        }
        Store.save(payBill);
        DynamicObject payBill2 = Store.save("fr_glreim_paybill", "billno", "P02", "requestbilltype", "B",
                "creator", TestData.user, "payeetype", "er_payeer", "payeeid", personId, "currencyfield", TestData.usd);
        ListView list = Host.openList(LIST);
        Host.invokeOperation(list, "selectsource_mul");
        Host.closeShown(list, rows(payBill.getPkValue(), payBill2.getPkValue()));
        FormView bill = Host.lastShownView(list);
        assertEquals("fr_receipt_changebill", bill.getFormId());
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        // The new bill takes its accounting org and its header source bill from the first picked
        // pay bill.
        assertEquals(org2.getPkValue(), ((DynamicObject) bill.getModel().getValue("accountingorg")).getPkValue());
        // The botptag_of_datasource parameter and the ConvertOperationResult cache entry show that
        // the bill came from a push conversion.
        assertEquals("true", bill.getFormShowParameter().getCustomParam("botptag_of_datasource"));
        assertNotNull(list.getPageCache().get("ConvertOperationResult"));
        assertEquals(payBill.getPkValue(), ((DynamicObject) bill.getModel().getValue("sourcebill")).getPkValue());
        List<List<Object>> details = new ArrayList<>();
        for (DynamicObject r : bill.getModel().getEntryEntity("changedetail")) {
            details.add(List.of(r.get("esourcebillid"), r.get("esourcebillno"), r.get("sourcerequestbilltype"),
                    r.get("epayeetype"), r.get("epayeeid"), ((DynamicObject) r.get("currency")).getPkValue()));
        }
        // Each picked pay bill gives one detail row, in pick order, carrying its id, number,
        // request type, payee type, payee id and currency.
        assertEquals(List.of(
                List.of(String.valueOf(payBill.getPkValue()), "P01", "A", "bd_supplier", supplierId, TestData.cny.getPkValue()),
                List.of(String.valueOf(payBill2.getPkValue()), "P02", "B", "er_payeer", personId, TestData.usd.getPkValue())),
                details);

        // The pushed rows serve CE2 (that payee's accounts) and CE3 (the source bill), and once saved the list's link.
        Host.click(bill, "epayeeaccountnew", 0);
        ListShowParameter accounts = (ListShowParameter) bill.getShownForms().get(0);
        // Loading the account list's own filter returns only the chosen supplier, which shows the
        // filter is by that row's payee id.
        assertEquals(List.of(supplier.getPkValue()), Store.load(accounts.getBillFormId(),
                new QFilter[] {accounts.getListFilterParameter().getFilter()}).stream().map(DynamicObject::getPkValue).toList());
        Host.clickHyperLink(bill, "changedetail", "esourcebillno", 0);
        BillShowParameter source = (BillShowParameter) bill.getShownForms().get(1);
        assertEquals(List.of("fr_glreim_paybill", payBill.getPkValue(), OperationStatus.VIEW),
                List.of(source.getFormId(), source.getPkId(), source.getStatus()));
        // Once saved, the list hyperlink on the new bill resolves its source pay bill.
        Host.invokeOperation(bill, "save");
        Host.clickListHyperLink(list, "sourcebill_billno", bill.getModel().getDataEntity().getPkValue());
        BillShowParameter opened = (BillShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals(List.of("fr_glreim_paybill", payBill.getPkValue()), List.of(opened.getFormId(), opened.getPkId()));
    }

    @Test
    void pushFailureOrEmptyChoiceOpensNothing() {
        ListView list = Host.openList(LIST);
        Host.invokeOperation(list, "selectsource_single");
        assertEquals("fr_select_sourcebill", list.getShownForms().get(0).getFormId());
        // Closing with null does nothing. Closing with an id that has no pay bill raises the
        // push-failure error and opens no change bill, so only the picker counts as shown.
        Host.closeShown(list, null);
        Host.closeShown(list, rows(999L));
        assertEquals(List.of("单据下推失败：no fr_glreim_paybill record with id 999"), list.getNotifications("error"));
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    void cl5_twoItemsRefuseMultiRowSelection() {
        ListView list = Host.openList(LIST);
        Host.selectRows(list, bill1.getPkValue(), bill2.getPkValue());
        // With two rows selected, both items are refused with one tip each, while tblcheck is
        // still allowed; with one row, baritemap2 goes through.
        assertFalse(Host.clickItem(list, "baritemap2"));
        assertFalse(Host.clickItem(list, "baritemap3"));
        assertEquals(2, list.getNotifications("tip").size());
        assertEquals("不支持批量操作，请重新选择数据。", list.getNotifications("tip").get(0));
        assertTrue(Host.clickItem(list, "tblcheck"));
        Host.selectRows(list, bill1.getPkValue());
        assertTrue(Host.clickItem(list, "baritemap2"));
    }

    /** A saved change bill whose detail rows name these source bills, without a currency. */
    private static DynamicObject changeBill(Object... sourceBillIds) {
        DynamicObject change = Metadata.newObject("fr_receipt_changebill");
        change.set("creator", TestData.user);
        for (Object id : sourceBillIds) {
            // Source ids are written as strings, the same form the pushed rows use.
            change.getDynamicObjectCollection("changedetail").addNew().set("esourcebillid", String.valueOf(id));
        }
        return Store.save(change);
    }

    @Test
    void cl6_backFillsDetailCurrencyThenWritesFlag() {
        DynamicObject hkd = Store.save("bd_currency", "number", "HKD", "name", "港币");
        Object paid = Store.save("fr_glreim_paybill", "billno", "P1", "currencyfield", hkd).getPkValue();
        // Builds 1000 rows pointing at the HKD pay bill, followed by ids 0 and 999, which have no
        // pay bill. Row 999, the last copy, gets HKD, so the back-fill reaches past the first 999
        // rows, while rows 1000 and 1001 stay empty. Only one flag row is written, with paramvalue
        // "true".
        List<Object> sources = new ArrayList<>(Collections.nCopies(1000, paid));
        sources.addAll(List.of(0, 999));
        DynamicObject change = changeBill(sources.toArray());
        Host.openList(LIST);
        IDataModel model = Host.openBill("fr_receipt_changebill", change.getPkValue()).getModel();
        assertEquals("HKD", ((DynamicObject) model.getValue("currency", 999)).getString("number"));
        assertNull(model.getValue("currency", 1000));
        assertNull(model.getValue("currency", 1001));
        List<DynamicObject> flags = Store.all("task_paramcontrol");
        assertEquals(1, flags.size());
        assertEquals("frReceiptChangeUpgradeFlag", flags.get(0).get("number"));
        assertEquals("true", flags.get(0).get("paramvalue"));
    }

    @Test
    void setFlagSkipsBackFill() {
        // When the flag already exists, opening the list leaves the detail currency empty, so the
        // back-fill only runs while the flag is missing.
        Store.save("task_paramcontrol", "number", "frReceiptChangeUpgradeFlag", "paramvalue", "true");
        DynamicObject change = changeBill(Store.save("fr_glreim_paybill", "billno", "P1", "currencyfield", TestData.usd).getPkValue());
        Host.openList(LIST);
        assertNull(Store.get("fr_receipt_changebill", change.getPkValue()).getDynamicObjectCollection("changedetail").get(0).get("currency"));
    }
}
