/*
 * Tests the dialog that exports a manual tally bill as a reusable template, plus the custom field
 * message builder and the write-off conversion. openBill creates a parent bill and keeps its view
 * in the bill field. dialog shows the export form from that bill, so openBill must run first.
 * saveDialog fills group, number and name and saves. grant writes permission rows that decide the
 * saved status. Ext is registered through PluginProxy to veto an export or copy extension fields
 * into it. Results are read from Store, page cache, return data and notifications.
 */
package kd.fi.fr.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.fr.TestData;
import kd.fi.fr.utils.CustomFieldValidator;
import kd.fi.iep.util.DateUtil;
import kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension;

class ManualTallyTplExportFormPluginTest {
    /**
     * Template group saved fresh for each test and chosen in the dialog by saveDialog.
     */
    private DynamicObject group;
    /**
     * First account book in the store. get(0) throws if TestData.setUp saved none.
     */
    private DynamicObject book;
    /**
     * View of the parent bill, set by openBill. dialog() shows the export form from it, and tests
     * read success notifications from it.
     */
    private FormView bill;

    @BeforeEach
    void setUp() {
        TestData.setUp();
        group = Store.save("fr_manualtally_tpl_group", "number", "G01", "name", "常用");
        book = Store.all("gl_accountbook").get(0);
    }

    /** The parent manual tally bill of the company and its book. */
    private DynamicObject openBill() {
        bill = Host.openNew("fr_manualtallybill");
        bill.getModel().setValue("tallycompany", TestData.company.getPkValue());
        bill.getModel().setValue("accountbook", book.getPkValue());
        bill.getModel().setValue("abstract", "月末计提");
        // Returns the bill's data entity, so tests can add tally rows to it directly before the
        // dialog reads the bill.
        return bill.getModel().getDataEntity(true);
    }

    private FormView openDialog() {
        openBill();
        return dialog();
    }

    private FormView dialog() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fr_manualtally_tpl_export");
        bill.showForm(p);
        // The export form is shown as a child of the bill, and the harness hands back its view.
        return Host.lastShownView(bill);
    }

    private FormView saveDialog(String number, String name) {
        FormView d = openDialog();
        d.getModel().setValue("manualtally_tpl_group", group.getPkValue());
        d.getModel().setValue("number", number);
        d.getModel().setValue("name", name);
        // The save result is ignored; callers check Store, notifications and the dialog's return
        // data.
        Host.invokeOperation(d, "save");
        return d;
    }

    private static void grant(String... items) {
        for (String item : items) {
            // One permission row per item for the test user, the company, app fr and the template
            // entity.
            Store.save("perm_userperm", "user", TestData.user, "org", TestData.company, "app", "fr",
                    "entity", "fr_manualtally_tpl", "permitem", item);
        }
    }

    private static DynamicObject subRow(DynamicObject row, String entry, Object... kv) {
        // Adds a row to a sub-entry of row, then sets alternating name/value pairs. An odd count
        // of kv throws at kv[i + 1], and a non-String name throws ClassCastException.
        DynamicObject r = row.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    /**
     * Extension used by the tests. validateOnExport returns the fixed veto list: null lets the
     * export go on, while a list of field names stops it. The copy hooks write values the tests
     * can check.
     */
    static final class Ext implements IManualTallyCustomFieldExtension {
        private final List<String> veto;

        Ext(List<String> veto) {
            this.veto = veto;
        }

        public List<String> validateOnExport(String target) {
            return veto;
        }

        public void copyHeadFieldsOnExport(DynamicObject source, DynamicObject target) {
            target.set("description", "ext:" + source.getString("abstract"));
        }

        public void copyEntryFieldsOnExport(DynamicObjectCollection source, DynamicObjectCollection target) {
            // Writes "ext" plus the source row count into the first target row, so it throws on an
            // empty target.
            target.get(0).set("extfield", "ext" + source.size());
        }
    }

    @Test
    void mx1_dialogBuildsTemplateFromParentBill() {
        PluginProxy.register("kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension", new Ext(null));
        DynamicObject t1 = Store.save("bd_asstacttype", "number", "T1", "name", "客户");
        DynamicObject t2 = Store.save("bd_asstacttype", "number", "T2", "name", "项目");
        DynamicObject t3 = Store.save("bd_asstacttype", "number", "T3", "name", "部门");
        DynamicObject other = Store.save("bos_org", "number", "C02", "name", "分公司");
        // Two cash flow items share number CF01. This one belongs to another org; the next one,
        // saved without createorg, has one optional (T1) and one required (T2) assist type.
        DynamicObject cfOther = Store.save("bd_cashflowitem", "number", "CF01", "isleaf", true, "createorg", other);
        DynamicObject cf = Store.save("bd_cashflowitem", "number", "CF01", "isleaf", true);
        subRow(cf, "asstentry", "asstactitem", t1, "isrequire", false);
        subRow(cf, "asstentry", "asstactitem", t2, "isrequire", true);
        Store.save(cf);
        DynamicObject cfGroup = Store.save("bd_cashflowitem", "number", "CF02", "isleaf", false);
        DynamicObjectCollection rows = openBill().getDynamicObjectCollection("tallyentryentity");
        DynamicObject r0 = rows.addNew();
        r0.set("maincfitem", cfOther);
        subRow(r0, "mainasstactentry", "mainfieldname", t1, "maintxtval", "甲");
        subRow(r0, "mainasstactentry", "mainfieldname", t1, "maintxtval", "乙");
        subRow(r0, "mainasstactentry", "mainfieldname", t3, "maintxtval", "丙");
        subRow(r0, "asstactentry", "fieldname", t3, "number", "N1", "txtval", "x");
        // The second row uses a non-leaf item, which must come out empty.
        rows.addNew().set("maincfitem", cfGroup);
        FormView d = dialog();

        // The dialog keeps the built template serialized as Base64 in the page cache under this
        // key.
        DynamicObject tpl = (DynamicObject) SerializationUtils.deSerializeFromBase64(d.getPageCache().get("cache_manual_tally_tpl"));
        assertEquals(TestData.company.getPkValue(), tpl.get("tallycompany_id"));
        assertEquals(book.getPkValue(), tpl.get("accountbook_id"));
        assertEquals(TestData.user.getPkValue(), tpl.get("creator_id"));
        assertEquals("A", tpl.get("status"));
        assertEquals("ext:月末计提", tpl.get("description"));
        DynamicObjectCollection out = tpl.getDynamicObjectCollection("tallyentryentity");
        // Two source rows give extfield "ext2". Row 0's CF01 must resolve to the item without
        // createorg.
        assertEquals(2, out.size());
        assertEquals("ext2", out.get(0).get("extfield"));
        assertEquals(cf.getPkValue(), out.get(0).get("maincfitem_id"));
        DynamicObjectCollection main = out.get(0).getDynamicObjectCollection("mainasstactentry");
        // Source assist rows T1 "甲", T1 "乙" and T3 become two: the first T1 value is kept, T2 is
        // added as required, and the second T1 and T3 are dropped. The group text is "客户:甲".
        assertEquals(2, main.size());
        assertEquals("甲", main.get(0).get("maintxtval"));
        assertEquals(t2.getPkValue(), main.get(1).get("mainfieldname_id"));
        assertEquals(Boolean.TRUE, main.get(1).get("mainisrequire"));
        assertEquals("客户:甲", out.get(0).get("maincfassgrp"));
        assertEquals("N1", out.get(0).getDynamicObjectCollection("asstactentry").get(0).get("valuenumber"));
        assertNull(out.get(1).get("maincfitem"));
    }

    @Test
    void mx2_numberPreviewFollowsGroupAndName() {
        Store.save("bos_coderule", "billobj", "fr_manualtally_tpl", "prefix", "TPL-", "field", "group", "length", 3, "serial", 4);
        FormView d = openDialog();
        // Rule with prefix "TPL-", length 3 and serial 4 previews "TPL-005". Picking group G01
        // inserts its number ("TPL-G01005"), while a name change leaves it unchanged.
        assertEquals("TPL-005", d.getModel().getValue("number"));
        assertFalse(d.isEnabled("number"));
        d.getModel().setValue("manualtally_tpl_group", group.getPkValue());
        assertEquals("TPL-G01005", d.getModel().getValue("number"));
        d.getModel().setValue("name", "模板一");
        assertEquals("TPL-G01005", d.getModel().getValue("number"));
    }

    @Test
    void mx3_saveStoresTemplateWithStatusByPermissionAndReturnsToParent() {
        grant("submit");
        FormView d = saveDialog("M01", "模板一");
        List<DynamicObject> tpls = Store.all("fr_manualtally_tpl");
        assertEquals(1, tpls.size());
        DynamicObject tpl = tpls.get(0);
        assertEquals("M01", tpl.get("number"));
        assertEquals("模板一", tpl.get("name"));
        assertEquals(group.getPkValue(), tpl.get("group_id"));
        // With only submit granted, status is "B" and the success message says submitted. The
        // dialog returns TRUE and closes.
        assertEquals("B", tpl.get("status"));
        assertEquals(TestData.company.getPkValue(), tpl.get("tallycompany_id"));
        assertEquals(List.of("模式单据已成功导出，状态为“已提交”。请联系管理员审核。"), bill.getNotifications("success"));
        assertEquals(Boolean.TRUE, d.getReturnData());
        assertTrue(d.isClosed());
    }

    @Test
    void saveStatusDraftWithoutSubmitAuditedWithBothAndCodeRuleNumber() {
        // Audit alone gives status "A" (draft message).
        grant("audit");
        saveDialog("M01", "模板一");
        assertEquals("A", Store.all("fr_manualtally_tpl").get(0).get("status"));
        assertEquals(List.of("模式单据已成功导出，状态为“暂存”。请联系管理员审核。"), bill.getNotifications("success"));

        // Grants accumulate, so now both items are held: status "C", and the code rule replaces
        // the typed number with TPL001.
        grant("submit");
        Store.save("bos_coderule", "billobj", "fr_manualtally_tpl", "prefix", "TPL", "length", 3, "serial", 0);
        saveDialog("typed", "模板二");
        DynamicObject tpl = Store.all("fr_manualtally_tpl").get(1);
        assertEquals("C", tpl.get("status"));
        assertEquals("TPL001", tpl.get("number"));
        assertEquals(List.of("导出成功。"), bill.getNotifications("success"));
    }

    @Test
    void saveRefusesMissingGroupDuplicateNumberAndDuplicateName() {
        // Seed template for the same company and book, giving the number and name clashes below.
        Store.save("fr_manualtally_tpl", "number", "M01", "name", "模板一", "tallycompany", TestData.company, "accountbook", book);
        FormView d = openDialog();
        d.getModel().setValue("number", "M02");
        d.getModel().setValue("name", "模板二");
        // No group is chosen yet, so the first save is refused with the group tip.
        Host.invokeOperation(d, "save");
        assertEquals(List.of("模式单据类别已删除。"), d.getNotifications("tip"));

        d.getModel().setValue("manualtally_tpl_group", group.getPkValue());
        d.getModel().setValue("number", "M01");
        Host.invokeOperation(d, "save");
        // Tips accumulate on the dialog: index 1 is the number clash and index 2 the name clash.
        // The dialog stays open, and only the seed is stored.
        assertEquals("该“编号”已存在，请修改。", d.getNotifications("tip").get(1));

        d.getModel().setValue("number", "M02");
        d.getModel().setValue("name", "模板一");
        Host.invokeOperation(d, "save");
        assertEquals("该“名称”已存在，请修改。", d.getNotifications("tip").get(2));
        assertFalse(d.isClosed());
        assertEquals(1, Store.all("fr_manualtally_tpl").size());
    }

    @Test
    void exportVetoedByExtensionClosesWithFalse() {
        // A non-empty veto list stops the export as soon as the dialog opens. The names are joined
        // with commas in the tip, and the dialog closes returning FALSE.
        PluginProxy.register("kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension", new Ext(Arrays.asList("f1", "f2")));
        FormView d = openDialog();
        assertEquals(List.of("模式单据中没有二开字段f1,f2，无法导出为模式单据。"), d.getNotifications("tip"));
        assertEquals(Boolean.FALSE, d.getReturnData());
        assertTrue(d.isClosed());
    }

    @Test
    void cv1_validatorBuildsExportAndImportMessages() {
        assertEquals("模式单据中没有二开字段a,b，无法导出为模式单据。", CustomFieldValidator.buildExportErrorMessage(Arrays.asList("a", "b")));
        // An empty list gives the import message with no field names in it.
        assertEquals("通用转账记账单中没有二开字段，无法从模式单据导入。", CustomFieldValidator.buildImportErrorMessage(Collections.emptyList()));
    }

    @Test
    void wo1_writeOffResetsDateAndApplierFromCurrentUser() {
        DynamicObject other = Store.save("bos_org", "number", "C02", "name", "分公司", "iscompany", true);
        DynamicObject src = Store.save("fr_manualtallybill", "billno", "MT01", "bizdate", TestData.date(2020, 1, 5),
                "applier", Store.save("bos_user", "name", "李四"), "applierposition", "出纳", "company", other, "org", other,
                "abstract", "计提");
        // Without the app parameter, the write-off takes today's day start, the current user as
        // applier and creator, position "会计", and the company and department from TestData. The
        // abstract is copied from the source.
        ConvertOperationResult r = push(src);
        DynamicObject t = r.getTargetDataObjects().get(0);
        assertEquals(DateUtil.getCurrentDayStart(new Date()), t.getDate("bizdate"));
        assertEquals(TestData.user.getPkValue(), t.get("applier_id"));
        assertEquals(TestData.user.getPkValue(), t.get("creator_id"));
        assertEquals("会计", t.get("applierposition"));
        assertEquals(TestData.company.getPkValue(), t.get("company_id"));
        assertEquals(TestData.dept.getPkValue(), t.get("org_id"));
        assertEquals("计提", t.get("abstract"));

        // With this parameter set true for the company, the source bizdate 2020-01-05 is kept. The
        // applier becomes the new current user, a user saved with only a name, and the company
        // stays the source's.
        Store.save("bos_appparam", "app", "0efa1992000000ac", "org", TestData.company, "key", "writeoffsrcbillbizdate", "value", true);
        DynamicObject noOrg = Store.save("bos_user", "name", "王五");
        Host.setUser(noOrg.getLong("id"), TestData.company.getLong("id"));
        t = push(src).getTargetDataObjects().get(0);
        assertEquals(TestData.date(2020, 1, 5), t.getDate("bizdate"));
        assertEquals(noOrg.getPkValue(), t.get("applier_id"));
        assertEquals(other.getPkValue(), t.get("company_id"));
    }

    private static ConvertOperationResult push(DynamicObject src) {
        PushArgs args = new PushArgs();
        args.setRuleId("fr_manualtallybill_writeoff");
        args.getSelectedRows().add(new ListSelectedRow(src.getPkValue()));
        ConvertOperationResult r = ConvertServiceHelper.push(args);
        // Fails the test with the conversion's message when the push does not succeed.
        assertTrue(r.isSuccess(), r.getMessage());
        return r;
    }
}
