/*
 * Drives the list page for receipt-information change bills. Each fetched page of rows gets a
 * next-handler value, some filter columns are hidden, and hyperlink clicks open either the source
 * payment bill or the workflow chart. New change bills are made in two steps: an operation opens a
 * modal selector, and its close callback pushes the chosen source bills through a conversion rule
 * and opens the result as a new bill. After every data bind, a background job may back-fill the
 * currency on change-detail rows from their source bills, then write a parameter row so later
 * binds stop starting it.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.botp.ConvertResultMutex;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.fr.utils.ViewFlowchartUtil;

/**
 * 收款信息变更单列表
 */
public class ReceiptChangeBillListPlugin extends AbstractListPlugin {
    /**
     * Scheme filter columns whose field name equals one of these exactly are dropped in
     * filterContainerInit; common filter columns are handled separately there.
     */
    private static final String[] NEED_DEL_SCHEME_FIELD = {"billno","creator.number","createtime","modifier.number","modifier.name","modifytime","auditor.number","auditor.name","auditdate"};

    /**
     * 下一处理人虚拟字段
     */
    private static final String NEXT_AUDITOR = "nextauditor";

    /**
     * App id under which the source-selection and check toolbar items are hidden when the list
     * opens.
     */
    private static final String DHC_APPID = "dhc";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so every page of rows the list fetches passes through here
        // before display, letting the virtual next-handler column be filled per page.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // Only the first row's entity type is checked, since every row in one page shares
                // it; an empty page, or a layout without the nextauditor property, is returned
                // untouched with no workflow lookup.
                if(!dynObjs.isEmpty() && dynObjs.get(0).getDataEntityType().getProperties().containsKey(NEXT_AUDITOR)){
                    List<String> ids = new ArrayList<>(dynObjs.size());
                    // Ids are turned into strings because setNextAuditor matches the lookup result
                    // by String.valueOf of the same primary key.
                    dynObjs.forEach(v->ids.add(String.valueOf(v.getPkValue())));
                    if(ids.size() > 0){
                        setNextAuditor(dynObjs,ids);
                    }
                }
                return dynObjs;
            }
        });

        //dhc 隐藏下推、校验
        String appId = getView().getFormShowParameter().getAppId();
        // The constant is on the left, so a null app id simply fails the comparison and nothing is
        // hidden.
        if(DHC_APPID.equals(appId)){
            getView().setVisible(false,"selectsource","tblcheck");
        }
    }

    /**
     * 设置下一处理人
     *
     * @param collection 单据集合
     * @param ids  单据id集合
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
        // One lookup covers the whole page rather than one call per row.
        Map<String,String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
        collection.forEach(v->{
            String id = String.valueOf(v.getPkValue());
            // Rows with no pending handler get an empty string, so the cell shows blank instead of
            // null.
            v.set(NEXT_AUDITOR,nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }

    /**
     * 过滤方案 去除没必要的字段
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //移除创建时间
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.removeIf(next -> next.getFieldName().equals("createtime"));
        //移除不需要的系统字段
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // Removes system fields such as bill number, creator, modifier and auditor from the scheme
        // filter, as listed in NEED_DEL_SCHEME_FIELD.
        schemeFilterColumns.removeIf(next -> Arrays.asList(NEED_DEL_SCHEME_FIELD).contains(next.getFieldName()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("sourcebill_billno".equals(fieldName)) {
            // Cancelling stops the default action on the source bill number link, and the source
            // payment bill is opened read-only in its place.
            args.setCancel(true);
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            if (selectedRow == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择您要打开的一条数据。", "ReceiptChangeBillListPlugin_0", "fi-fr-formplugin"));
                return;
            }
            Long id = (Long) selectedRow.getPrimaryKeyValue();
            // Reads only the sourcebill reference of the clicked change bill; if no row matches
            // the id, queryOne gives null and nothing opens.
            DynamicObject billInfo = QueryServiceHelper.queryOne("fr_receipt_changebill", "sourcebill", new QFilter[]{new QFilter("id", "=", id)});
            if (billInfo != null) {
                Long sourceBillId = billInfo.getLong("sourcebill");
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("fr_glreim_paybill");
                billShowParameter.setPkId(sourceBillId);
                //设置弹出页面方式
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //设置页面打开方式
                billShowParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(billShowParameter);
            }
        } else if(NEXT_AUDITOR.equals(fieldName)){
            // A click on the next-handler column is cancelled too, and the workflow flowchart of
            // the clicked bill is shown on this list page instead.
            args.setCancel(true);
            BillList billList = getControl("billlistap");
            ListSelectedRow selectedRowInfo = billList.getCurrentSelectedRowInfo();
            // Going through String.valueOf accepts a primary key held either as a Long or as a
            // string.
            Long billId = Long.parseLong(String.valueOf(selectedRowInfo.getPrimaryKeyValue()));
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            String pageId = listShowParameter.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, billId);
        }
    }

    /**
     * Only opens a selector; the push itself happens in closedCallBack when the modal closes,
     * keyed by the action id set on the callback here.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if ("selectsource_single".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("fr_select_sourcebill");// 单选页面标识
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("总账付款报账单", "ReceiptChangeBillListPlugin_2", "fi-fr-formplugin"));
            // The callback action id equals the operation key, so closedCallBack can recognise
            // both the single and the multi selector with one check.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectsource_single"));
            getView().showForm(formShowParameter);
        }

        if ("selectsource_mul".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("fr_select_sourcebill_mul");// 多选页面标识
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("总账付款报账单", "ReceiptChangeBillListPlugin_2", "fi-fr-formplugin"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "selectsource_mul"));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return value means the selector closed without a choice, so nothing is pushed.
        if (("selectsource_single".equals(actionId) || "selectsource_mul".equals(actionId)) && returnData != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            PushArgs pushArgs = new PushArgs();
            // With auto-save off, the converted bill is not saved by the push; it is opened below
            // as a new bill for the user to complete.
            pushArgs.setAutoSave(false);
            // Fixed conversion rule used to turn fr_glreim_paybill rows into
            // fr_receipt_changebill.
            pushArgs.setRuleId("1858139261635799040");
            pushArgs.setSelectedRows(listSelectedRows);
            pushArgs.setSourceEntityNumber("fr_glreim_paybill");
            pushArgs.setTargetEntityNumber("fr_receipt_changebill");
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (pushResult.isSuccess()) {
                showAddNewTargetView(pushResult);
            } else {
                // On failure the push result's message is shown inside the localized error text
                // and no form opens.
                String failMessage = pushResult.getMessage();
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("单据下推失败：%s", "ReceiptChangeBillListPlugin_1", "fi-fr-formplugin"), failMessage));
            }
        }
    }

    /** 打开新建收款信息变更单界面 */
    private void showAddNewTargetView(ConvertOperationResult pushResult) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("fr_receipt_changebill"); // 打开单据标识
        // Only the first cached page id is read, and it is used both as cache id and as page id,
        // so the new form loads the converted data held under that id.
        billShowParameter.setCachePageId(pushResult.getCachePageIds().get(0));

        // 标题状态为新建
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setPageId(pushResult.getCachePageIds().get(0));
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 主页显示
        billShowParameter.setHasRight(true);
        // 忽略许可校验参数
        billShowParameter.setCustomParam("isIgnoreLicense", true);
        // 是否来自下推或者上查
        billShowParameter.setCustomParam("botptag_of_datasource", String.valueOf(true));
        // 打开跳转校验
        billShowParameter.setCustomParam("checkRightAppId", "fr");
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String resultJson = SerializationUtils.toJsonString(pushResult);
        // The full conversion result is serialized to JSON into this view's page cache under a
        // fixed key, next to the simplified copy cached below.
        pageCache.put("ConvertOperationResult", resultJson);
        // 单据上的锁,提交时释放源单锁
        Set<String> srcBillIds = new HashSet<>(pushResult.getDataMutexSrcBillIds());
        ConvertResultMutex convertResultMutex = new ConvertResultMutex(pushResult.getSourceEntityNumber(),
                srcBillIds);
        billShowParameter.setCustomParam("botp_mutex_message", SerializationUtils.toJsonString(convertResultMutex));
        // 缓存下推日志信息
        String simpleResultJson = SerializationUtils.toJsonString(pushResult.createSimpleConvertOperationResult());
        pageCache.put("ConvertOperationResult_Simple", simpleResultJson);
        // 追踪插件
        billShowParameter.addCustPlugin("kd.bos.form.plugin.botp.ConvertTrackerEdit");
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Selected rows are read on every toolbar click, but only the two item keys below act on
        // them.
        Object[] primaryKeys = selectedRows.getPrimaryKeyValues();
        // For these two items, more than one selected row cancels the click with a tip; zero or
        // one selected row lets it go on.
        if ("baritemap2".equals(itemKey) || "baritemap3".equals(itemKey)) {
            if (primaryKeys.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "ReceiptChangeBillListPlugin_3", "fi-fr-formplugin"));
                evt.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind; once the flag parameter reads "true", this costs only one parameter
        // query.
        historyCurrencyUpgrade();
    }

    /**
     * 历史币别字段数据更新
     */
    private void historyCurrencyUpgrade() {
        // A missing flag row, or any value other than exactly "true", starts the upgrade job.
        DynamicObject upgradeParam = QueryServiceHelper.queryOne("task_paramcontrol", "paramvalue", new QFilter[]{new QFilter("number","=","frReceiptChangeUpgradeFlag")});
        if(upgradeParam == null || !"true".equals(upgradeParam.getString("paramvalue"))){
            // The job runs off the request thread with the request context, under a fixed key; the
            // job itself takes a distributed lock, so only one run does the work at a time.
            ThreadPools.executeOnceIncludeRequestContext("frReceiptChangeBillUpgraded", new currencyUpgradeTask());
        }
    }

    /** 收款信息变更单变更明细币别历史数据升级 */
    public static class currencyUpgradeTask implements Runnable {
        private final static Log log = LogFactory.getLog(currencyUpgradeTask.class);
        /**
         * Parameterised update filled by executeBatch with pairs of currency and entry id.
         */
        private final static String UPDATE_SQL = "update t_fr_receiptchangedetail set fcurrency = ? where fentryid = ?";

        @Override
        public void run() {
            log.info("开始执行收款信息变更单的变更明细币别升级");

            try (DLock dLock = DLock.create("fi/fr/receiptChangeUpgradeFlag")) {
                // Waits up to 5000 ms; if another run holds the lock, this one ends without
                // writing the flag, so a later bind can start it again.
                boolean lock = dLock.tryLock(5000);

                if(!lock){
                    log.info("未获取到锁，升级结束");
                    return;
                }

                //需要升级数据的起点（升级之后的最后一条数据的分录id）
                Long minEntryId = 0L;

                // Keyset paging: each pass reads up to 1000 rows whose currency is 0 and whose
                // entry id is above the last one seen, in ascending order. For example, a pass
                // ending at entry 5000 makes the next query use fentryid > 5000, so rows left at 0
                // are not read again.
                while (true){
                    //收集分录ID与源单ID的映射
                    Map<Long,Long> entryIdSourceBillMap = new HashMap<>(16);
                    //收集源单ID和源单币别字段的映射
                    Map<Long,Long> sourceBillCurrencyMap = new HashMap<>(16);
                    // Counts every row read, including those without a usable source id, so when
                    // the loop stops depends on how many rows the query returned, not on how many
                    // were updated.
                    int count = 0;

                    //查询变更明细中的数据，每次查询1000条
                    String needUpdateDataSql = "select top 1000 fentryid, fsourcebillid from t_fr_receiptchangedetail where fcurrency = 0 and fentryid > "+minEntryId+" order by fentryid asc";
                    try (DataSet ds = DB.queryDataSet("frReceiptChangeUpgrade_queryUpdateData",DBRoute.of("fi"),needUpdateDataSql)){
                        // Rows whose source id is empty or "0" still move minEntryId forward, but
                        // they get no currency and stay at 0.
                        for (Row row : ds) {
                            count++;
                            //获取分录ID
                            Long entryId = row.getLong("fentryid");
                            //获取源单ID
                            String sourceBillId = row.getString("fsourcebillid");
                            //放入一个映射，分录ID和源单ID的映射
                            if(StringUtils.isNotEmpty(sourceBillId) && !"0".equals(sourceBillId))
                                entryIdSourceBillMap.put(entryId,Long.valueOf(sourceBillId));
                            //记录这次查询中最大的分录id
                            minEntryId = entryId;
                        }
                    }

                    //如果查询结果为0，跳出循环
                    if(count == 0)
                        break;

                    //根据源单id获取源单中的币别字段
                    SqlBuilder queryTargetSqlBuilder = new SqlBuilder();
                    queryTargetSqlBuilder.append("select fid, fcurrencyfield from t_fr_glrpaybill where");
                    // Several entries of the same source bill add the same id more than once; the
                    // result map keeps one currency per bill.
                    queryTargetSqlBuilder.appendIn("fid", entryIdSourceBillMap.values().toArray(new Long[0]));

                    try (DataSet ds = DB.queryDataSet("frReceiptChangeUpgrade_queryTargetData",DBRoute.of("fi"),queryTargetSqlBuilder)){
                        for (Row row : ds) {
                            //获取源单的主键id
                            Long sourceBillId = row.getLong("fid");
                            //获取源单的币别字段
                            Long currency = row.getLong("fcurrencyfield");
                            //映射为源单id与币别字段
                            sourceBillCurrencyMap.put(sourceBillId,currency);
                        }
                    }

                    //需要更新的sql参数列表，第一个为对应的币别字段，第二个为变更明细分录ID(主键id)
                    List<Object[]> updateParamsList = new ArrayList<>();

                    //匹配变更明细中的源单id与源单，获取源单中的币别字段
                    for (Map.Entry<Long, Long> entry : entryIdSourceBillMap.entrySet()) {
                        // Entries whose source bill is not found in t_fr_glrpaybill get no update
                        // and keep currency 0.
                        Long currency = sourceBillCurrencyMap.get(entry.getValue());
                        if(currency != null)
                            updateParamsList.add(new Object[]{currency,entry.getKey()});
                    }


                    //对变更明细中的币别字段进行更新
                    if(!updateParamsList.isEmpty()){
                        // Each batch is written in a new transaction, separate from any
                        // surrounding one.
                        try(TXHandle txHandle = TX.requiresNew("t_fr_receiptchangedetail_currency_update")){
                            DB.executeBatch(DBRoute.of("fi"), UPDATE_SQL,updateParamsList);
                        }
                    }

                    //如果这次查询的结果不到1000条，需要跳出循环
                    if(count < 1000){
                        // A pass shorter than 1000 rows means the scan reached the end; a full
                        // pass loops again, and an empty next pass ends the loop through the count
                        // check above.
                        log.info("本次查询出来的数据量为" + count + "，不足1000，跳出循环");
                        break;
                    }
                }

                // After all passes, the flag row is deleted and then inserted with value "true" in
                // its own transaction, so the insert works whether or not the row already existed,
                // and historyCurrencyUpgrade stops starting the job.
                try(TXHandle txHandle = TX.requiresNew("t_tk_paramcontrol_update")){
                    //删除参数
                    String deleteParamSql = "DELETE FROM t_tk_paramcontrol WHERE FID = 2305095442767049728;";
                    //插入参数
                    String insertParamSql = "INSERT INTO t_tk_paramcontrol(FID,FISSHOW,FDESCRIPTION,FPARAMVALUE,FPARAMNAME,FNUMBER) VALUES (2305095442767049728,'1',' ','true','frReceiptChangeUpgradeFlag','frReceiptChangeUpgradeFlag');";
                    //删除标记
                    DB.execute(DBRoute.of("fi"),deleteParamSql);
                    //插入标记，以便以后不再升级
                    DB.execute(DBRoute.of("fi"),insertParamSql);
                }
            }
        }
    }
}
