/*
 * Tests the dialog a pay bill opens to pick bills to link. open passes creator and accounting org
 * as strings, the status list and the request type, plus an optional business-item-to-forms map
 * and already linked bill numbers. For type A the dialog lists bills of the mapped pay, receipt
 * and tally forms. For B, C and D it lists ssc_tallyapplybill provision bills filtered by request
 * type, reversal mark, unoffset amount, org and status. Registered ISalaryPayFilterExtension
 * filters narrow the B list but not the D list. Rows land in entryentity, and btn_submit returns
 * the selected rows as maps and closes.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.fi.fr.TestData;
import kd.sdk.fi.fr.extpoint.ISalaryPayFilterExtension;

class GLReimBilllAssoApplyFormPluginTest {
    private static final String FORM = "fr_glrpaybill_assoapply";
    private static final String TALLY = "ssc_tallyapplybill";
    private static final String EXT = "kd.sdk.fi.fr.extpoint.ISalaryPayFilterExtension";
    private DynamicObject b1;

    @BeforeEach
    void setUp() {
        TestData.setUp();
        b1 = Store.save("bd_businessitem", "number", "B1");
    }

    /** The dialog as the pay bill opens it: creator and org as strings, statuses, request type. */
    private static FormView open(String requestType, List<String> statuses, Map<String, List<String>> rel, List<String> linked) {
        Map<String, Object> params = new HashMap<>();
        params.put("creator", String.valueOf(TestData.user.getPkValue()));
        params.put("accountingorg", String.valueOf(TestData.company.getPkValue()));
        params.put("billstatuslist", statuses);
        params.put("requestbilltype", requestType);
        // relbilltype and billnolist are put only when given, so the dialog is also exercised with
        // those keys absent.
        if (rel != null) {
            params.put("relbilltype", rel);
        }
        if (linked != null) {
            params.put("billnolist", linked);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setCustomParams(params);
        return Host.open(p);
    }

    private static List<String> column(FormView v, String key) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < v.getModel().getEntryRowCount("entryentity"); i++) {
            // String.valueOf turns a null cell into the text null instead of failing.
            list.add(String.valueOf(v.getModel().getValue(key, i)));
        }
        return list;
    }

    private DynamicObject saved(String entity, String billno, Object... kv) {
        DynamicObject o = Metadata.newObject(entity);
        o.set("billno", billno);
        // Every bill defaults to status D and the fixture creator; later kv pairs overwrite these,
        // as P4 and P5 do.
        o.set("billstatus", "D");
        o.set("creator", TestData.user);
        o.set("description", "d-" + billno);
        // kv alternates field name and value; an odd length throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return Store.save(o);
    }

    /** A provision tally bill of the company with rows of the given unoffset amounts. */
    private DynamicObject provision(String billno, String type, String mark, Object org, String... unoffset) {
        // tallyamounttotal is fixed at 88 while rows carry their own unoffset amounts; aa2 shows
        // the listed total is 88, not the 80 the rows sum to.
        DynamicObject o = saved(TALLY, billno, "requestbilltype", type, "reversalmark", mark, "tallycompany", org,
                "mainbiztype", b1, "orgcurrency", TestData.cny, "tallyamounttotal", new BigDecimal("88"));
        for (String u : unoffset) {
            o.getDynamicObjectCollection("tallyentryentity").addNew().set("unoffsetamount", new BigDecimal(u));
        }
        // Saved again after the rows are added, so the entries are stored too.
        return Store.save(o);
    }

    private static void register(QFilter filter) {
        // Each call adds one extension instance; aa2 registers a real filter and one returning
        // null, and the null one must not hide any rows.
        PluginProxy.register(EXT, (ISalaryPayFilterExtension) () -> filter);
    }

    @Test
    void aa1_listsLinkableBillsOfFourTypes() {
        DynamicObject c = TestData.company;
        saved("fr_glreim_paybill", "P1", "accountingorg", c, "biztype", b1, "requestbilltype", "A", "currencyfield", TestData.usd,
                "totalamount", new BigDecimal("10"));
        saved("fr_glreim_recbill", "R1", "accountingorg", c, "biztype", b1, "requestbilltype", "A", "recamountsum", new BigDecimal("20"));
        saved("fr_manualtallybill", "M1", "tallycompany", c, "biztype", b1, "amount", new BigDecimal("30"));
        saved(TALLY, "T1", "tallycompany", c, "mainbiztype", b1, "requestbilltype", "A", "tallyamounttotal", new BigDecimal("40"));
        Map<String, List<String>> rel = Map.of("B1", List.of("fr_glreim_paybill", "fr_glreim_recbill"),
                "B2", List.of("fr_manualtallybill", TALLY));
        FormView v = open("A", List.of("D", "G"), rel, null);
        List<String> billnos = column(v, "billno");
        // Sorted because row order across forms is not asserted; the R1 and P1 indexes are then
        // read from a fresh unsorted column.
        billnos.sort(null);
        assertEquals(List.of("M1", "P1", "R1", "T1"), billnos);
        int r = column(v, "billno").indexOf("R1");
        assertEquals("fr_glreim_recbill", v.getModel().getValue("bill", r));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) v.getModel().getValue("totalamount", r)));
        int p = column(v, "billno").indexOf("P1");
        assertEquals(TestData.usd.getPkValue(), ((DynamicObject) v.getModel().getValue("currencyfield", p)).getPkValue());
        assertEquals(b1.getPkValue(), ((DynamicObject) v.getModel().getValue("biztype", p)).getPkValue());
    }

    @Test
    void aa2_salaryRequestListsProvisionBillsWithExtensionFilters() {
        // S1 has rows of 50 and 30, S2 is removed by the registered filter, and X1 has another
        // request type, leaving only S1.
        provision("S1", "B", "1", TestData.company, "50", "30");
        provision("S2", "B", "3", TestData.company, "5");
        provision("X1", "D", "1", TestData.company, "5");
        register(new QFilter("billno", "!=", "S2"));
        register(null);
        FormView v = open("B", List.of("D"), null, null);
        assertEquals(List.of("S1"), column(v, "billno"));
        assertEquals(TALLY, v.getModel().getValue("bill", 0));
        assertEquals(0, new BigDecimal("88").compareTo((BigDecimal) v.getModel().getValue("totalamount", 0)));
        assertEquals("本位币", ((EntryGrid) v.getControl("entryentity")).getColumnProperty("currencyfield", "header"));
    }

    @Test
    void aa3_submitReturnsSelectedRowsAndCloses() {
        provision("S1", "C", "1", TestData.company, "5");
        provision("S2", "C", "1", TestData.company, "5");
        FormView v = open("C", List.of("D"), null, null);
        int s2 = column(v, "billno").indexOf("S2");
        // S2's row is found by bill number, since row order is not asserted.
        Host.selectEntryRows(v, "entryentity", s2);
        Host.click(v, "btn_submit");
        assertTrue(v.isClosed());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) v.getReturnData();
        assertEquals(1, rows.size());
        assertEquals("S2", rows.get(0).get("billno"));
        assertEquals(TALLY, rows.get(0).get("formid"));
        // Ids come back as longs, so they are compared with getLong values.
        assertEquals(b1.getLong("id"), rows.get(0).get("biztypeid"));
        assertEquals(TestData.cny.getLong("id"), rows.get(0).get("currencyfield"));
    }

    @Test
    void submitWithoutSelectionClosesReturningNothing() {
        provision("S1", "C", "1", TestData.company, "5");
        FormView v = open("C", List.of("D"), null, null);
        Host.click(v, "btn_submit");
        assertTrue(v.isClosed());
        // With nothing selected the dialog still closes but sets no return data.
        assertNull(v.getReturnData());
    }

    @Test
    void taxRequestExcludesLinkedReversedSettledOtherOrgAndUnauditedBills() {
        DynamicObject other = Store.save("bos_org", "number", "C02");
        // K1 has mark 3 and a zero and a positive row. K2 is already linked, K3 has mark 2, K4 has
        // only zero unoffset, K5 belongs to another org, and K6 is moved to status A, outside the
        // D list.
        provision("K1", "D", "3", TestData.company, "0", "7");
        provision("K2", "D", "1", TestData.company, "7");
        provision("K3", "D", "2", TestData.company, "7");
        provision("K4", "D", "1", TestData.company, "0");
        provision("K5", "D", "1", other, "7");
        DynamicObject k6 = provision("K6", "D", "1", TestData.company, "7");
        k6.set("billstatus", "A");
        Store.save(k6);
        // This filter would keep only K2, yet K1 is listed, so the extension does not narrow the
        // type D result.
        register(new QFilter("billno", "=", "K2"));
        FormView v = open("D", List.of("D"), null, List.of("K2"));
        assertEquals(List.of("K1"), column(v, "billno"));
        assertNull(((EntryGrid) v.getControl("entryentity")).getColumnProperty("currencyfield", "header"));
    }

    @Test
    void reimPayBillQueriesOnlyTheCreatorsMatchingBills() {
        DynamicObject c = TestData.company;
        DynamicObject b9 = Store.save("bd_businessitem", "number", "B9");
        DynamicObject other = Store.save("bos_user", "name", "王五");
        saved("fr_glreim_paybill", "P1", "accountingorg", c, "biztype", b1, "requestbilltype", "A");
        saved("fr_glreim_paybill", "P2", "accountingorg", c, "biztype", b1, "requestbilltype", "B");
        saved("fr_glreim_paybill", "P3", "accountingorg", c, "biztype", b9, "requestbilltype", "A");
        saved("fr_glreim_paybill", "P4", "accountingorg", c, "biztype", b1, "requestbilltype", "A", "creator", other);
        saved("fr_glreim_paybill", "P5", "accountingorg", c, "biztype", b1, "requestbilltype", "A", "billstatus", "A");
        saved("fr_glreim_paybill", "P6", "accountingorg", c, "biztype", b1, "requestbilltype", "A");
        // Only P1 has the current creator, item B1 mapped to the pay bill form, type A and status
        // D, and is not already linked. An empty map lists nothing.
        FormView v = open("A", List.of("D"), Map.of("B1", List.of("fr_glreim_paybill")), List.of("P6"));
        assertEquals(List.of("P1"), column(v, "billno"));
        assertEquals(0, open("A", List.of("D"), new HashMap<>(), null).getModel().getEntryRowCount("entryentity"));
    }
}
