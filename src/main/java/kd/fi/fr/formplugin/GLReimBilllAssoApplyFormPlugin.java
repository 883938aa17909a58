/*
 * Builds a pick list of bills that a reimbursement bill can be linked to, and hands the rows the
 * user picks back to the calling form. afterCreateNewData reads the custom parameters passed by
 * the parent. It then takes one of two paths. One path queries up to four bill entities by
 * creator, organisation, status and business type. The other queries ssc_tallyapplybill for the
 * salary, insurance or tax request nodes. Both paths write into the same "entryentity" grid
 * through setValue. The submit button reads the selected grid rows back into maps and returns them
 * before closing the form.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.sdk.fi.fr.extpoint.ISalaryPayFilterExtension;

/**
 * 费用报账->核销申请，界面插件
 * 列出可关联的单据，选中后返回给父界面。
 **/
public class GLReimBilllAssoApplyFormPlugin extends AbstractFormPlugin {
    /**
     * Shared by all instances; used to record missing parameters and metadata lookups that fail.
     */
    private static Log log = LogFactory.getLog(GLReimBilllAssoApplyFormPlugin.class);
    /** 支持的单据实体类型范围 */
    private Set<String> typeRange = new HashSet<>(Arrays.asList(
            "fr_glreim_paybill", "fr_glreim_recbill", "fr_manualtallybill", "ssc_tallyapplybill"
    ));

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the listener is what routes the submit button's clicks into click(); without
        // it, click() never sees "btn_submit".
        Button control = this.getControl("btn_submit");
        control.addClickListener(this);
    }

    /**
     * Fills the grid once, when the form's data is first created. The parent must pass "creator"
     * and "accountingorg" as numeric strings, because Long.valueOf rejects a missing or
     * non-numeric value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取界面传入的参数
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> params = showParam.getCustomParams();
        // 制单人
        Long creatorId = Long.valueOf((String) params.get("creator"));
        // 核算组织
        Long accOrg = Long.valueOf((String) params.get("accountingorg"));
        // 报账单单据状态
        List<String> billStatusList = (List<String>) params.get("billstatuslist");
        // 我的申请单类型
        String requestBillType = (String) params.get("requestbilltype");
        // 报账已关联的核销申请单
        List<String> billnoList = (List<String>) params.get("billnolist");

        // Only the REIMPAYBILL request type takes the multi-entity path; every other request type
        // goes to the ssc_tallyapplybill-only path.
        if (StringUtils.equals(RequestBillTypeEnum.REIMPAYBILL.getValue(), requestBillType)) {
            // 报销业务类型编码与单据类型的映射
            Map<String, List<String>> relbillType = (Map<String, List<String>>) params.get("relbilltype");
            // With no mapping there is nothing to query, so the grid stays empty and only a
            // warning is logged.
            if (relbillType == null || relbillType.isEmpty()) {
                log.warn(this.getClass() + ".afterCreateNewData() relbillType = " + relbillType);
                return;
            }
            // 报销业务类型的编码集合
            Set<String> bizTypeNum = relbillType.keySet();
            // 报销单据类型，一个单据类型出现多次也只存储一个
            Set<String> billTypes = new HashSet<>(4);
            // Collapses all mapped lists into one set of entity names, skipping null lists. For
            // example, {B1:[fr_glreim_paybill], B2:[fr_glreim_paybill, fr_manualtallybill]} gives
            // the types {fr_glreim_paybill, fr_manualtallybill} and the codes {B1, B2}. Every code
            // is then applied to every type's query, not only to the types it was mapped to.
            for (List<String> typeList : relbillType.values()) {
                if (typeList != null) {
                    billTypes.addAll(typeList);
                }
            }
            // 分录数据
            setEntryData(creatorId, accOrg, bizTypeNum, billTypes, billStatusList, billnoList);
        } else {
            // 【薪酬报销请款、社保公积金请款、个税请款】查询条件包含核算组织，报账单据状态，单据号
            setEntryDataForRequest(requestBillType, accOrg, billStatusList, billnoList);
        }
    }

    /**
     * 薪酬报销请款、社保公积金请款、个税请款节点，我的申请数据列表
     * @param requestBillType 我的申请单类型
     * @param accOrg 核算组织
     * @param billStatusList 报账单状态
     * @param billnoList 报账已经关联的单据编码
     */
    private void setEntryDataForRequest(String requestBillType, Long accOrg, List<String> billStatusList, List<String> billnoList) {
        // Issues one query against ssc_tallyapplybill. It ANDs the organisation, status,
        // exclusion, reversal-mark, non-zero unoffset amount and request-type filters, plus any
        // extension filters. Each bill number becomes one grid row.
        IDataModel model = getModel();
        String algoKey = this.getClass() + ".setEntryDataForRequest()";
        // 核算组织过滤
        QFilter accOrgFil = new QFilter("tallycompany", "=", accOrg);
        // 报账状态过滤
        QFilter qFilter = new QFilter("billstatus", "in", billStatusList);
        // The exclusion is added only when there are bill numbers to exclude, so a null or empty
        // list adds no "not in" condition.
        if (billnoList != null && !billnoList.isEmpty()) {
            // 已关联的核销申请单不用放入到分录中
            qFilter.and("billno", "not in", billnoList);
        }
        // 冲账标识过滤
        QFilter markFilter = new QFilter("reversalmark", "in", new String[]{"1", "3"});
        // 未核销金额为0的单据不可选择
        QFilter amountFilter = new QFilter("tallyentryentity.unoffsetamount", "!=", 0);
        // At most one of the three checks below matches. Each maps a request node to its provision
        // type. Any other request type leaves this list empty.
        List<String> requestTypeList = new ArrayList<>(10);
        if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)) {
            // 薪酬报销请款节点查询薪酬预提类型的核销申请单
            requestTypeList.add(RequestBillTypeEnum.SALARYPROVISION.getValue());
            // 调整分录列标题
            this.setEntryName();
        }
        if (StringUtils.equals(RequestBillTypeEnum.INSURANCEREQUEST.getValue(), requestBillType)) {
            // 社保公积金请款节点查询社保公积金预提类型的核销申请单
            requestTypeList.add(RequestBillTypeEnum.INSURANCEPROVISION.getValue());
            this.setEntryName();
        }
        if (StringUtils.equals(RequestBillTypeEnum.TAXPAY.getValue(), requestBillType)) {
            // 个税请款节点查询个税计提类型的核销申请单
            requestTypeList.add(RequestBillTypeEnum.TAXPROVISION.getValue());
        }
        QFilter typeFilter = new QFilter("requestbilltype", "in", requestTypeList);

        // 查询薪酬支付单的额外过滤条件集合
        QFilter extFilter = null;
        // Extension filters are collected only for the salary request node.
        if (StringUtils.equals(RequestBillTypeEnum.SALARYREQUEST.getValue(), requestBillType)) {
            // Every registered ISalaryPayFilterExtension plugin is asked for its extra filter.
            // Null results are dropped and the rest are ANDed in plugin order. With no plugins, or
            // only nulls, extFilter stays null and adds nothing.
            PluginProxy<ISalaryPayFilterExtension> pluginProxy = PluginProxy.create(
                    ISalaryPayFilterExtension.class, "kd.sdk.fi.fr.extpoint.ISalaryPayFilterExtension");
            // 聚合所有钩子类，以AND逻辑与合并所有返回的QFilter。
            extFilter = pluginProxy.getPlugins().stream()
                    .map(ISalaryPayFilterExtension::getAdditionalFilters)
                    .filter(Objects::nonNull) // 过滤掉空值
                    .reduce((left, right) -> left.and(right)) // 按顺序合并
                    .orElse(null); // 如果没有Filter，返回null
        }
        // 组装最终过滤条件
        QFilter combinedFilter = qFilter.and(accOrgFil).and(typeFilter).and(markFilter).and(amountFilter);
        // Appended last so that extension conditions narrow the built-in ones and never replace
        // them.
        if (Objects.nonNull(extFilter)) {
            combinedFilter = combinedFilter.and(extFilter);
        }

        String selFields = "id, billno, mainbiztype, bizdate, description, orgcurrency, tallyamounttotal";
        // 类型：核销申请单
        Set<String> billnoSet = new HashSet<>(16);
        // Try-with-resources closes the DataSet even if filling the grid throws.
        try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_1", "ssc_tallyapplybill",
                selFields, combinedFilter.toArray(), null)) {
            // The same bill number can come back in more than one row. billnoSet keeps only the
            // first row for each bill number, so every bill appears in the grid once.
            for (Row row : dSet) {
                String billno = row.getString("billno");
                // 添加失败，已存在
                if (!billnoSet.add(billno)) {
                    continue;
                }
                // 新增一行，数据
                int index = model.createNewEntryRow("entryentity");
                this.setValue(model, "ssc_tallyapplybill",
                        row.get("id"), row.get("billno"), row.get("mainbiztype"), row.get("bizdate"),
                        row.get("description"), row.get("orgcurrency"), row.get("tallyamounttotal"), index);
            }
        }
    }

    /**
     * 社保公积金请款、薪酬报销请款节点，调整分录币别、金额列标题
     */
    private void setEntryName() {
        // Called only for the salary and insurance nodes. It relabels the currency and amount
        // column headers, because on these nodes the columns show orgcurrency and
        // tallyamounttotal. The labels are loaded through ResManager so they can be localized.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.setColumnProperty(
                "currencyfield", "header", ResManager.loadKDString("本位币", "GLReimBilllAssoApplyFormPlugin_1", "fi-fr-formplugin")
        );
        entryGrid.setColumnProperty(
                "totalamount", "header", ResManager.loadKDString("报账金额（本位币）", "GLReimBilllAssoApplyFormPlugin_2", "fi-fr-formplugin")
        );
    }

    /**
     * Only "btn_submit" is handled; clicks from any other control return without doing anything.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if ("btn_submit".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The selection is forwarded only if at least one row is selected, but the form closes
            // either way. Submitting with nothing selected therefore closes without returning
            // data.
            int[] rowIndexs = entryGrid.getSelectRows();
            if (rowIndexs!=null && rowIndexs.length>0) {
                this.getView().returnDataToParent(getAllSelectRows(rowIndexs));
            }
            this.getView().close();
        }
    }

    /**
     * 分录数据
     * @param creatorId 制单人
     * @param accOrg 核算组织
     * @param bizTypeNum 报销业务类型集合
     * @param billTypes 报销单据集合，不包含重复元素
     * @param billStatusList 报账单据状态集合
     * @param billnoList 已关联过核销申请单的单据编码
     */
    private void setEntryData(Long creatorId, Long accOrg, Set<String> bizTypeNum, Set<String> billTypes,
                              List<String> billStatusList, List<String> billnoList) {
        // Runs one query per bill entity type and appends the results to the grid. The creator,
        // status and exclusion filters are shared by every query; the organisation and
        // business-type filters are rebuilt per type, because their field names differ.
        QFilter qFilter = new QFilter("billstatus", "in", billStatusList);
        // 已经关联过的单据不再查询
        if (billnoList!=null && !billnoList.isEmpty()) {
            qFilter.and("billno", "not in", billnoList);
        }

        // 制单人过滤
        QFilter creatorFil = new QFilter("creator", "=", creatorId);
        // 核算组织过滤
        QFilter accOrgFil = null;
        // 报销业务类型过滤
        QFilter bizTypeFil = null;
        String algoKey = this.getClass() + ".setEntryData()";
        IDataModel model = this.getModel();
        // This running row index is shared across every entity type. It assumes each
        // createNewEntryRow appends at the end of a grid that starts empty, so the first row
        // written is 0, the next is 1, and so on.
        int i = 0;
        for (String billType : billTypes) {
            String entityName = billType;
            // An entity outside typeRange is mapped to the supported entity it inherits from.
            // entityName keeps the original name, so the query still runs against the derived
            // entity, while the branch and the stored "bill" value follow the base type.
            if (!typeRange.contains(billType)) {
                // 得到被继承实体的名称
                billType = this.searchInheritBill(billType);
                // If the entity has no supported ancestor, or its metadata cannot be loaded, it is
                // skipped without adding any rows.
                if (kd.bos.util.StringUtils.isEmpty(billType)) {
                    continue;
                }
            }
            // This branch and the next filter organisation on "accountingorg"; the manual tally
            // and tally-apply branches use "tallycompany".
            if ("fr_glreim_paybill".equals(billType)) {
                accOrgFil = new QFilter("accountingorg", "=", accOrg);
                bizTypeFil = new QFilter("biztype.number", "in", bizTypeNum);
                // 查询条件：支持关联核销申请单的申请单据类型
               QFilter requestTypeFilter = new QFilter("requestbilltype",
                       "=", RequestBillTypeEnum.REIMPAYBILL.getValue());
                // 查询字段
                String selFields = "id,billno,biztype,applydate,description,currencyfield,totalamount";
                // Query keys are suffixed _0 to _3 so that each branch's query carries its own
                // key.
                try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_0", entityName, selFields,
                        new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil, requestTypeFilter}, null)) {
                    for (Row row : dSet) {
                        // 新增一行
                        model.createNewEntryRow("entryentity");
                        // setValue writes "bill" again with the same value on the next line.
                        model.setValue("bill", "fr_glreim_paybill", i);
                        this.setValue(model, "fr_glreim_paybill",
                                row.get("id"), row.get("billno"), row.get("biztype"), row.get("applydate"),
                                row.get("description"), row.get("currencyfield"), row.get("totalamount"), i);
                        i++;
                    }
                }
            } else if ("fr_glreim_recbill".equals(billType)) {
                // The request-type filter here compares against a literal code rather than an enum
                // value.
                accOrgFil = new QFilter("accountingorg", "=", accOrg);
                bizTypeFil = new QFilter("biztype.number", "in", bizTypeNum);
                // 查询条件：支持关联核销申请单的申请单据类型
                QFilter requestTypeFilter = new QFilter("requestbilltype",
                        "=", "A");
                // This entity's amount is "recamountsum". It is written into the shared
                // "totalamount" column below.
                String selFields = "id,billno,biztype,applydate,description,currencyfield,recamountsum";
                try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_1", entityName, selFields,
                        new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil, requestTypeFilter}, null)) {
                    for (Row row : dSet) {
                        model.createNewEntryRow("entryentity");
                        this.setValue(model, "fr_glreim_recbill",
                                row.get("id"), row.get("billno"), row.get("biztype"), row.get("applydate"),
                                row.get("description"), row.get("currencyfield"), row.get("recamountsum"), i);
                        i++;
                    }
                }
            } else if ("fr_manualtallybill".equals(billType)) {
                // Manual tally bills are the only type queried without a request-type condition.
                accOrgFil = new QFilter("tallycompany", "=", accOrg);
                bizTypeFil = new QFilter("biztype.number", "in", bizTypeNum);
                String selFields = "id,billno,biztype,applydate,description,currency,amount";
                try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_2", entityName, selFields,
                        new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil}, null)) {
                    for (Row row : dSet) {
                        model.createNewEntryRow("entryentity");
                        this.setValue(model, "fr_manualtallybill",
                                row.get("id"), row.get("billno"), row.get("biztype"), row.get("applydate"),
                                row.get("description"), row.get("currency"), row.get("amount"), i);
                        i++;
                    }
                }
            } else if ("ssc_tallyapplybill".equals(billType)) {
                // The business type is matched through "mainbiztype", not "biztype", on this
                // entity.
                accOrgFil = new QFilter("tallycompany", "=", accOrg);
                bizTypeFil = new QFilter("mainbiztype.number", "in", bizTypeNum);
                // 申请单据类型过滤
                QFilter requestTypeFilter = new QFilter("requestbilltype",
                        "=", RequestBillTypeEnum.APPLYBILL.getValue());
                String selFields = "id,billno,mainbiztype,bizdate,description,orgcurrency,tallyamounttotal";
                // The columns mainbiztype, bizdate, orgcurrency and tallyamounttotal are mapped
                // onto the grid's biztype, applydate, currencyfield and totalamount.
                try (DataSet dSet = QueryServiceHelper.queryDataSet(algoKey + "_3", entityName, selFields,
                        new QFilter[]{creatorFil, qFilter, accOrgFil, bizTypeFil, requestTypeFilter}, null)) {
                    for (Row row : dSet) {
                        model.createNewEntryRow("entryentity");
                        this.setValue(model, "ssc_tallyapplybill",
                                row.get("id"), row.get("billno"), row.get("mainbiztype"), row.get("bizdate"),
                                row.get("description"), row.get("orgcurrency"), row.get("tallyamounttotal"), i);
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Maps one source row onto the grid's fixed columns at row i. This lets differently named
     * fields from each entity share one layout. The "bill" column records which entity the row
     * came from.
     */
    private void setValue(IDataModel model, Object bill, Object billid, Object billno, Object biztype,
                          Object applydate, Object description, Object currencyfield, Object totalamount, int i) {
        model.setValue("bill", bill, i);
        model.setValue("billid", billid, i);
        model.setValue("billno", billno, i);
        model.setValue("biztype", biztype, i);
        model.setValue("applydate", applydate, i);
        model.setValue("description", description, i);
        model.setValue("currencyfield", currencyfield, i);
        model.setValue("totalamount", totalamount, i);
    }

    /**
     * 获取所有选中行的数据
     */
    private List<Map<String, Object>> getAllSelectRows(int[] rowIndexs) {
        // Builds one map per selected row, in the order of the selection array. "bill" is renamed
        // to "formid" for the parent.
        IDataModel model = getModel();
        List<Map<String, Object>> resultMapList = new ArrayList<>(10);
        for (int i : rowIndexs) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("billid", model.getValue("billid", i));
            map.put("formid", model.getValue("bill", i));
            map.put("billno", model.getValue("billno", i));
            map.put("biztype", model.getValue("biztype", i));
            // Business type is passed both as the object and as its id. The id defaults to 0 when
            // the row has no business type.
            long biztypeid = 0L;
            DynamicObject bizTypeObj = (DynamicObject)model.getValue("biztype", i);
            if (bizTypeObj != null) {
                biztypeid = bizTypeObj.getLong("id");
            }
            map.put("biztypeid", biztypeid);
            map.put("applydate", model.getValue("applydate", i));
            // Currency is passed only as an id, and 0 means the row has no currency.
            long currencyid = 0L;
            DynamicObject currencyfield = (DynamicObject) model.getValue("currencyfield", i);
            if (currencyfield != null) {
                currencyid = currencyfield.getLong("id");
            }
            map.put("currencyfield", currencyid);
            map.put("totalamount", model.getValue("totalamount", i));
            map.put("description", model.getValue("description", i));
            resultMapList.add(map);
        }
        return resultMapList;
    }

    /**
     * 得到被继承实体的名称
     * @param entityNum 实体名称
     */
    private String searchInheritBill(String entityNum) {
        // Returns null, and logs a warning, when the entity's metadata cannot be loaded.
        MainEntityType met;
        try {
            met = MetadataServiceHelper.getDataEntityType(entityNum);
        } catch (KDException e) {
            log.warn("searchInheritBill(), entityNum = " + entityNum + ";", e);
            return null;
        }
        // 继承路径
        String[] inherit = met.getInheritPath().split(",");
        // Walks the comma-separated inheritance path in order and returns the first ancestor
        // entity number found in typeRange.
        for (int i = 0; i < inherit.length; i++) {
            String inheritEntityNum = MetadataDao.getEntityNumberById(inherit[i]);
            if (this.typeRange.contains(inheritEntityNum)) {
                return inheritEntityNum;
            }
        }
        // Reached when no ancestor is supported; the caller treats this as "skip this type".
        return null;
    }

}
