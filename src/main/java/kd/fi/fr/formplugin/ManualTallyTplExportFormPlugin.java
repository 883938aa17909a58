/*
 * Builds a manual tally template from the bill in the parent view when this dialog opens, and
 * saves it once the dialog's save operation succeeds. Header fields and entry rows are copied at
 * creation, with each row's main cash flow item resolved against the tally company. Registered
 * extensions may veto the export or copy custom fields. The built object lives Base64-serialized
 * in the page cache: afterCreateNewData writes it, propertyChanged refreshes its group and name,
 * and doSave reads it back. Before saving, the code validates the input, picks a status from the
 * user's permissions, closes the dialog and returns to the parent.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.business.vo.AssistEntryVO;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fr.enums.PermissionItemEnum;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.CustomFieldValidator;
import kd.fi.fr.utils.DynamicObjectUtils;
import kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * desc: 导出模板插件
 *
 */
public class ManualTallyTplExportFormPlugin extends AbstractFormPlugin {
    private static final String ENTRY_ASSTACT = "asstactentry";
    private static final String ENTRY_MAINASSTACT = "mainasstactentry";
    private static final String ENTRY_TALLY = "tallyentryentity";
    private static final String OP_SAVE = "save";
    private static final String FORM_STATUS_DRAFT = "A";
    private static final String FORM_STATUS_SUBMITTED = "B";
    private static final String FORM_STATUS_AUDITED = "C";
    /**
     * Page cache key for the serialized template object, so every later event works on the same
     * object built in afterCreateNewData.
     */
    private static final String CACHE_MANUAL_TALLY_TPL = "cache_manual_tally_tpl";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject manualTallyTpl = (DynamicObject) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CACHE_MANUAL_TALLY_TPL));
        // The coding rule check runs against the cached object, so it sees the group and name last
        // stored there rather than the form's current values.
        boolean isManualTallyTplCodeRuleExist = this.isManualTallyTplCodeRuleExist(manualTallyTpl);

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        // Changes to number itself are excluded, so the setValue on number below does not loop
        // back through this branch. Without a coding rule nothing is refreshed here; doSave copies
        // number, name and group from the model anyway.
        if (isManualTallyTplCodeRuleExist && !StringUtils.equals(propName,"number")) {
            // Only group and name are mirrored into the cached object; any other field change
            // still re-reads the number with the existing values.
            if (StringUtils.equals(propName, "manualtally_tpl_group")) {
                manualTallyTpl.set("group", propValue);
            } else if (StringUtils.equals(propName, "name")) {
                manualTallyTpl.set("name", propValue);
            }

            // 暂存编号
            String number = this.readManualTallyTplNumberByCodeRule(manualTallyTpl);
            this.getModel().setValue("number", number);

            // Writes the updated object back, so isNumberValid and doSave see the new group and
            // name.
            this.getPageCache().put(CACHE_MANUAL_TALLY_TPL, SerializationUtils.serializeToBase64(manualTallyTpl));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject manualTallyTpl = this.initManualTallyTplObj();

        // 暂存编号
        if (this.isManualTallyTplCodeRuleExist(manualTallyTpl)) {
            String number = this.readManualTallyTplNumberByCodeRule(manualTallyTpl);
            this.setAndEnableNumber(number);
            manualTallyTpl.set("number", number);
        }

        // The object is cached even when no coding rule exists, because doSave always deserializes
        // it.
        this.getPageCache().put(CACHE_MANUAL_TALLY_TPL, SerializationUtils.serializeToBase64(manualTallyTpl));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // The form's own save operation only triggers this; the template record is written by
        // doSave, and only when that operation succeeded.
        if (e.getOperationResult().isSuccess() && OP_SAVE.equals(e.getOperateKey())) {
            // 保存后，检查「编号」和「名称」是否重复，如不重复，关闭界面，回填父界面字段
            this.doSave();
        }
    }
    private void doSave() {
        // Each validator shows its own tip where it has one and returns false. Returning here
        // leaves the dialog open, so the user can correct the input and save again.
        boolean isFormDataValid = this.isFormDataValidWhenSave();
        if (!isFormDataValid) {
            return;
        }

        boolean hasSubmitPerm = this.hasSubmitPermission();
        boolean hasAuditPerm = this.hasAuditPermission();
        String tips = "";
        // 默认状态为暂存
        String status = FORM_STATUS_DRAFT;
        // Submit plus audit permission gives status C with a short success message. Submit only
        // gives B. No submit permission gives A, even if the user holds audit permission.
        if (hasSubmitPerm) {
            if (hasAuditPerm) {
                // 有提交、审核权限
                status = FORM_STATUS_AUDITED;
                tips = ResManager.loadKDString("导出成功。",
                    "ManualTallyTplExportFormPlugin_4", "fi-fr-formplugin");
            } else {
                // 只有提交权限
                status = FORM_STATUS_SUBMITTED;
                tips = ResManager.loadKDString("模式单据已成功导出，状态为“已提交”。请联系管理员审核。",
                    "ManualTallyTplExportFormPlugin_3", "fi-fr-formplugin");
            }
        } else {
            // 无提交权限
            tips = ResManager.loadKDString("模式单据已成功导出，状态为“暂存”。请联系管理员审核。",
                "ManualTallyTplExportFormPlugin_2", "fi-fr-formplugin");
        }

        // Header and entries come from the object built at creation; only number, name, group and
        // status are refreshed from the dialog.
        DynamicObject manualTallyTpl = (DynamicObject) SerializationUtils
            .deSerializeFromBase64(this.getPageCache().get(CACHE_MANUAL_TALLY_TPL));

        IDataModel dataModel = this.getModel();
        manualTallyTpl.set("number", dataModel.getValue("number"));
        manualTallyTpl.set("name", dataModel.getValue("name"));
        manualTallyTpl.set("group", dataModel.getValue("manualtally_tpl_group"));
        manualTallyTpl.set("status", status);
        // When the coding rule yields a non-blank number, it overrides the previewed or typed one.
        // A blank result keeps the model's number.
        String number = this.getManualTallyTplNumberByCodeRule(manualTallyTpl);
        if (StringUtils.isNotBlank(number)) {
            manualTallyTpl.set("number", number);
        }
        SaveServiceHelper.save(new DynamicObject[] {manualTallyTpl});

        if (StringUtils.isNotBlank(tips)) {
            // The tip goes to the parent view because this view is closed straight afterwards.
            this.getView().getParentView().showSuccessNotification(tips);
        }

        // true tells the parent the export succeeded; initManualTallyTplObj hands it false instead
        // when an extension rejects the export.
        this.getView().returnDataToParent(true);
        this.getView().close();
    }

    /**
     * Checks run in the order group, number, name and stop at the first failure, so at most one
     * tip appears.
     */
    private boolean isFormDataValidWhenSave() {
        if (!this.isTplGroupValid()) {
            return false;
        }

        if (!this.isNumberValid()) {
            return false;
        }

        if (!this.isNameValid()) {
            return false;
        }

        return true;
    }

    private boolean isTplGroupValid() {
        IDataModel dataModel = this.getModel();
        DynamicObject tplObj = dataModel.getDataEntity();
        // A null or 0 group id, or an id whose group record no longer exists, both fail with the
        // same "deleted" message.
        Long groupId = tplObj.getLong("manualtally_tpl_group_id");
        if (isNullOrZero(groupId) || !DynamicObjectUtils.isEntityExist("fr_manualtally_tpl_group", groupId)) {
            this.getView().showTipNotification(ResManager.loadKDString("模式单据类别已删除。",
                "ManualTallyTplExportFormPlugin_5", "fi-fr-formplugin"));
            return false;
        }

        return true;
    }
    private boolean isNumberValid() {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();

        DynamicObject manualTallyTpl = (DynamicObject) SerializationUtils
            .deSerializeFromBase64(this.getPageCache().get(CACHE_MANUAL_TALLY_TPL));
        // Uniqueness of the number is only checked when no coding rule applies; with a rule,
        // doSave takes the number from getNumber.
        boolean isManualTallyTplCodeRuleExist = this.isManualTallyTplCodeRuleExist(manualTallyTpl);
        if (!isManualTallyTplCodeRuleExist) {
            // 编号规则未启用
            String number = (String) dataModel.getValue("number");
            // A blank number fails without any tip, so the dialog just stays open.
            if (StringUtils.isBlank(number)) {
                // 编号为空，不校验，直接返回false
                return false;
            }

            // The number must be unique across all templates, whereas the name check below is
            // scoped to company and account book.
            boolean isExistedSameNumberObj = this.isExistedSpecificValueObj("number", number);
            if (isExistedSameNumberObj) {
                // 已有一样编号
                view.showTipNotification(ResManager.loadKDString("该“编号”已存在，请修改。",
                    "ManualTallyTplExportFormPlugin_0", "fi-fr-formplugin"));
                return false;
            }
        }

        return true;
    }

    private boolean isNameValid() {
        // Name uniqueness is scoped to the parent bill's tally company and account book; the same
        // name under another company passes.
        IDataModel parentDataModel = this.getView().getParentView().getModel();

        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        String name = (String) dataModel.getValue("name");
        // A blank name also fails silently, with no tip.
        if (StringUtils.isBlank(name)) {
            // 名称为空，不校验，直接返回false
            return false;
        }

        DynamicObject curObject = parentDataModel.getDataEntity(true);
        Long tallyCompanyId = curObject.getLong("tallycompany_id");
        Long accountBookId = curObject.getLong("accountbook_id");
        QFilter qFilter = new QFilter("name", "=", name);
        qFilter.and(new QFilter("tallycompany.id", "=", tallyCompanyId));
        qFilter.and(new QFilter("accountbook.id", "=", accountBookId));
        boolean isExisted = this.isExistedOfSpecificFilters(new QFilter[] {qFilter});
        if (isExisted) {
            // 已有一样的名称
            view.showTipNotification(ResManager.loadKDString("该“名称”已存在，请修改。",
                "ManualTallyTplExportFormPlugin_1", "fi-fr-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * Builds the template only in memory; nothing is persisted until doSave.
     */
    private DynamicObject initManualTallyTplObj() {
        // 从父界面取得人工记账单数据
        IDataModel parentDataModel = this.getView().getParentView().getModel();
        DynamicObject curObject = parentDataModel.getDataEntity(true);

        DynamicObject manualTallyTpl = BusinessDataServiceHelper.newDynamicObject("fr_manualtally_tpl");
        // Every new template starts as draft; doSave overwrites the status according to
        // permissions.
        this.initManualTallyTplFormHead(manualTallyTpl, curObject, FORM_STATUS_DRAFT);
        this.initManualTallyTplFEntries(manualTallyTpl, curObject);

        // 扩展插件：导出前校验自定义字段
        PluginProxy<IManualTallyCustomFieldExtension> pluginProxy = PluginProxy.create(
            IManualTallyCustomFieldExtension.class,
            "kd.sdk.fi.fr.extpoint.IManualTallyCustomFieldExtension");
        List<IManualTallyCustomFieldExtension> extensions = pluginProxy.getPlugins();
        for (IManualTallyCustomFieldExtension ext : extensions) {
            List<String> incompatibleFields = ext.validateOnExport("fr_manualtally_tpl");
            if (incompatibleFields != null && !incompatibleFields.isEmpty()) {
                String errorMessage = CustomFieldValidator.buildExportErrorMessage(incompatibleFields);
                this.getView().showTipNotification(errorMessage);
                this.getView().returnDataToParent(false);
                this.getView().close();
                return manualTallyTpl;
            }
        }

        // 扩展插件：导出时复制自定义字段
        DynamicObjectCollection sourceEntries = curObject.getDynamicObjectCollection(ENTRY_TALLY);
        DynamicObjectCollection targetEntries = manualTallyTpl.getDynamicObjectCollection(ENTRY_TALLY);
        for (IManualTallyCustomFieldExtension ext : extensions) {
            ext.copyHeadFieldsOnExport(curObject, manualTallyTpl);
            ext.copyEntryFieldsOnExport(sourceEntries, targetEntries);
        }

        return manualTallyTpl;
    }

    private boolean hasSubmitPermission() {
        Long userId = ContextUtil.getUserId();
        Object orgObj = this.getView().getParentView().getModel().getValue("tallycompany_id");
        Long orgId = Long.valueOf(orgObj.toString());
        // Only a result of exactly 1 counts as granted; any other value is treated as no
        // permission.
        int permissionResult = PermissionServiceHelper.checkPermission(userId, orgId, "fr", "fr_manualtally_tpl", PermissionItemEnum.SUBMIT.getId());
        // 判断提交权限
        return permissionResult == 1;
    }
    private boolean hasAuditPermission() {
        Long userId = ContextUtil.getUserId();
        Object orgObj = this.getView().getParentView().getModel().getValue("tallycompany_id");
        Long orgId = Long.valueOf(orgObj.toString());
        int permissionResult = PermissionServiceHelper.checkPermission(userId, orgId, "fr", "fr_manualtally_tpl", PermissionItemEnum.AUDIT.getId());
        // 判断审核权限
        return permissionResult == 1;
    }

    /**
     * Number, name and group come from this dialog's model, and creator and modifier are the
     * current user. The remaining header fields are copied from the parent bill, and the template
     * is marked enabled with "1".
     */
    private void initManualTallyTplFormHead(DynamicObject manualTallyTpl, DynamicObject curObject, String status) {
        IDataModel dataModel = this.getModel();
        Long userId = ContextUtil.getUserId();

        manualTallyTpl.set("number", dataModel.getValue("number"));
        manualTallyTpl.set("name", dataModel.getValue("name"));
        manualTallyTpl.set("group", dataModel.getValue("manualtally_tpl_group"));
        manualTallyTpl.set("modifier_id", userId);
        manualTallyTpl.set("creator_id", userId);
        manualTallyTpl.set("company_id", curObject.get("company_id"));
        manualTallyTpl.set("org_id", curObject.get("org_id"));
        manualTallyTpl.set("applierposition", curObject.get("applierposition"));
        manualTallyTpl.set("tallycompany_id", curObject.get("tallycompany_id"));
        manualTallyTpl.set("accountbook_id", curObject.get("accountbook_id"));
        manualTallyTpl.set("applydate", curObject.get("applydate"));
        manualTallyTpl.set("bizdate", curObject.get("bizdate"));
        manualTallyTpl.set("bookdate", curObject.get("bookdate"));
        manualTallyTpl.set("period", curObject.get("period"));
        manualTallyTpl.set("applier", curObject.get("applier"));
        manualTallyTpl.set("vouchertype_id", curObject.get("vouchertype_id"));
        manualTallyTpl.set("biztype_id", curObject.get("biztype_id"));
        manualTallyTpl.set("bizdetailtype_id", curObject.get("bizdetailtype_id"));
        manualTallyTpl.set("hrelatebill_id", curObject.get("hrelatebill_id"));
        manualTallyTpl.set("hrelatebillno", curObject.get("hrelatebillno"));
        manualTallyTpl.set("currency", curObject.get("currency"));
        manualTallyTpl.set("ismulticurrency", curObject.get("ismulticurrency"));
        manualTallyTpl.set("amount", curObject.get("amount"));
        manualTallyTpl.set("abstract", curObject.get("abstract"));
        manualTallyTpl.set("description", curObject.get("description"));
        manualTallyTpl.set("pricebackcal", curObject.get("pricebackcal"));
        manualTallyTpl.set("exratebackcal", curObject.get("exratebackcal"));
        manualTallyTpl.set("oribackcal", curObject.get("oribackcal"));
        manualTallyTpl.set("createtime", TimeServiceHelper.now());
        manualTallyTpl.set("modifytime", TimeServiceHelper.now());
        manualTallyTpl.set("status", status);
        manualTallyTpl.set("enable", "1");
        manualTallyTpl.set("cashfloworicurrency", curObject.get("cashfloworicurrency"));
    }

    private void initManualTallyTplFEntries(DynamicObject manualTallyTpl, DynamicObject curObject) {
        DynamicObjectCollection tplEntries = manualTallyTpl.getDynamicObjectCollection(ENTRY_TALLY);
        DynamicObjectCollection tallyEntries = curObject.getDynamicObjectCollection(ENTRY_TALLY);
        DynamicObject tallyCompany = curObject.getDynamicObject("tallycompany");
        if (!CollectionUtils.isEmpty(tallyEntries)) {
            // Collects the distinct numbers of the entries' main cash flow items. The matching
            // items are then loaded for the tally company as of one day before
            // AccountRefUtils.getEndDate(), keeping those that pass getLeaf.
            Set<String> maincfitemNums = tallyEntries.stream()
                .filter(r -> r.get("maincfitem") != null)
                .map(obj -> (DynamicObject) obj.get("maincfitem"))
                .map(maincfitem -> (String) maincfitem.get("number"))
                .collect(Collectors.toSet());

            Map<String, CashFlowItemVO> cashFlowItemVOMap = CashFlowItemHelper
                .loadForVersion(maincfitemNums.toArray(new String[0]), tallyCompany.getLong("id"),
                    DateUtils.addDays(AccountRefUtils.getEndDate(), -1),
                    cashFlowItemVO -> cashFlowItemVO.getLeaf());

            for (DynamicObject tallyEntry : tallyEntries) {
                // Per-row map from auxiliary type id to the resolved cash flow item's auxiliary
                // entry. It stays empty when the item is not resolved, so that row then keeps no
                // main auxiliary rows.
                Map<Long, AssistEntryVO> assistTypeIdMap = new HashMap<>(16);
                Set<String> ignoreKeys = new HashSet<>();
                ignoreKeys.add(ENTRY_MAINASSTACT);
                ignoreKeys.add(ENTRY_ASSTACT);
                // 新增一行人工记账模板分录
                DynamicObject toRow = tplEntries.addNew();
                // Copies all row properties except the two auxiliary subentries, which are rebuilt
                // below.
                DynamicObjectUtils.copyProperties(toRow, tallyEntry, ignoreKeys, null, false);

                // 处理主现金流量
                DynamicObject maincfitem = toRow.getDynamicObject("maincfitem");

                // An item absent from the map, for example one not loaded or filtered out by
                // getLeaf, is cleared together with its auxiliary summary text.
                if (null != maincfitem && null != cashFlowItemVOMap.get(maincfitem.getString("number"))) {
                    // 主现金流量在cashFlowItemVOMap中
                    CashFlowItemVO cashFlowItemVO = cashFlowItemVOMap.get(maincfitem.getString("number"));
                    // Replaces the copied reference with the id of the item version that was
                    // actually loaded.
                    toRow.set("maincfitem_id", cashFlowItemVO.getId());
                    List<AssistEntryVO> assistEntryVOS = cashFlowItemVO.getAssistEntryVOS();
                    for (AssistEntryVO assistEntryVO : assistEntryVOS) {
                        long assistTypeId = assistEntryVO.getAssistTypeId();
                        assistTypeIdMap.put(assistTypeId, assistEntryVO);
                    }
                } else {
                    // 置空后续关联字段
                    toRow.set("maincfitem", null);
                    toRow.set("maincfassgrp", null);
                }

                // 处理辅助核算
                DynamicObjectCollection toRowSub = toRow.getDynamicObjectCollection(ENTRY_ASSTACT);
                DynamicObjectCollection toRowMainSub = toRow.getDynamicObjectCollection(ENTRY_MAINASSTACT);

                DynamicObjectCollection asstSubEntry = tallyEntry.getDynamicObjectCollection(ENTRY_ASSTACT);
                DynamicObjectCollection mainAsstSubEntry = tallyEntry.getDynamicObjectCollection(ENTRY_MAINASSTACT);

                // Auxiliary accounting rows are copied one for one; the source "number" field goes
                // into "valuenumber".
                for (DynamicObject asstSubRow : asstSubEntry) {
                    // 新增一行辅助核算
                    DynamicObject newRow = toRowSub.addNew();
                    newRow.set("fieldname_id", asstSubRow.get("fieldname_id"));
                    newRow.set("value_id", asstSubRow.get("value_id"));
                    newRow.set("valuenumber", asstSubRow.get("number"));
                    newRow.set("txtval", asstSubRow.get("txtval"));
                    newRow.set("valuesstr", asstSubRow.get("valuesstr"));
                    newRow.set("isrequire", asstSubRow.get("isrequire"));
                }
                toRow.set(ENTRY_ASSTACT, toRowSub);

                // Keeps only main auxiliary rows whose type belongs to the resolved item. Removing
                // the type from the map keeps just the first row per type and leaves behind the
                // types that had no row. Example: item types {10, 20} and source rows 10, 10, 30
                // copy one row of type 10, drop the second 10 and the 30, and leave 20 in the map.
                for (DynamicObject mainAsstSubRow : mainAsstSubEntry) {
                    long mainfieldnameId = (long) mainAsstSubRow.get("mainfieldname_id");
                    if (assistTypeIdMap.containsKey(mainfieldnameId)) {
                        // 新增一行主现金流量辅助项
                        DynamicObject newRow = toRowMainSub.addNew();
                        newRow.set("mainfieldname", mainAsstSubRow.get("mainfieldname"));
                        newRow.set("mainvalue_id", mainAsstSubRow.get("mainvalue_id"));
                        newRow.set("mainnumber", mainAsstSubRow.get("mainnumber"));
                        newRow.set("maintxtval", mainAsstSubRow.get("maintxtval"));
                        newRow.set("mainvaluesstr", mainAsstSubRow.get("mainvaluesstr"));
                        newRow.set("mainisrequire", mainAsstSubRow.get("mainisrequire"));
                        assistTypeIdMap.remove(mainfieldnameId);
                    }
                }

                // Adds an empty row for each type still in the map, carrying only the type and its
                // required flag from the item. In the example above, a blank row of type 20 is
                // added.
                if (!assistTypeIdMap.isEmpty()) {
                    for (Map.Entry<Long, AssistEntryVO> assistTypeIdEntry : assistTypeIdMap.entrySet()) {
                        // 新增一行主现金流量辅助项，补齐现金流量项目的其余辅助项
                        DynamicObject newRow = toRowMainSub.addNew();
                        DynamicObject asstacttype = BusinessDataServiceHelper.loadSingleFromCache(
                            assistTypeIdEntry.getValue().getAssistTypeId(), "bd_asstacttype");
                        newRow.set("mainfieldname", asstacttype);
                        newRow.set("mainisrequire", assistTypeIdEntry.getValue().isRequire());
                    }
                }

                // 补充主现金流量辅助项名称字段
                String desc = AsstactTypeUtil.getDescMain(toRowMainSub);
                toRow.set("maincfassgrp", desc);
                toRow.set(ENTRY_MAINASSTACT, toRowMainSub);
            }
        }
    }

    private boolean isExistedSpecificValueObj(String property, String value) {
        // Searches all templates with no company or account book scope.
        return QueryServiceHelper.exists("fr_manualtally_tpl", new QFilter[] {new QFilter(property, "=", value)});
    }

    private boolean isExistedOfSpecificFilters(QFilter[] qFilters) {
        return QueryServiceHelper.exists("fr_manualtally_tpl", qFilters);
    }

    private void setAndEnableNumber(String number) {
        // A blank number leaves the field editable and unchanged.
        if (StringUtils.isNotBlank(number)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"number"});
            this.getModel().setValue("number", number);
        }
    }

    private String getManualTallyTplNumberByCodeRule(DynamicObject manualTallyTpl) {
        // Takes the final number from the coding rule at save time, unlike the preview used while
        // the dialog is open.
        return CodeRuleServiceHelper.getNumber("fr_manualtally_tpl", manualTallyTpl, null);
    }

    private String readManualTallyTplNumberByCodeRule(DynamicObject manualTallyTpl) {
        return CodeRuleServiceHelper.readNumber("fr_manualtally_tpl", manualTallyTpl, null);
    }

    private boolean isManualTallyTplCodeRuleExist(DynamicObject manualTallyTpl) {
        return CodeRuleServiceHelper.isExist("fr_manualtally_tpl", manualTallyTpl, null);
    }

    public static boolean isNullOrZero(Long longValue) {
        // Unboxes only after the null check, so a null input returns true rather than failing.
        return longValue == null || longValue == 0L;
    }

    public static boolean isNotNullOrZero(Long longValue) {
        return !isNullOrZero(longValue);
    }
}
