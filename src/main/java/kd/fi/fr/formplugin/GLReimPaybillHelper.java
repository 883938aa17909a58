/*
 * Static helpers that the reimbursement payment bill edit plugin delegates to for clicks,
 * operation hooks and dialog results, all working through the passed view's model. Linking takes
 * two steps: addAssoApplyClick checks the header and opens a modal selection form with
 * close-callback id assoapply_add, and selectedAssoBill turns the returned maps into assoapply
 * rows. Unaudit also takes two passes: beforeDoUnaudit cancels the user's unaudit and asks for a
 * reason, and setUnauditMsg reissues it with an opKey flag that beforeDoUnaudit lets through. The
 * other methods open linked bills read-only, report full provision reversal results and filter a
 * company lookup.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.enums.BillStatusEnum;
import kd.fi.fr.enums.ParamValueEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.BusinessItemServiceHelper;
import kd.fi.fr.utils.AccountBookUtil;

/**
 * 报账付款单表单插件Helper
 *
 */
public class GLReimPaybillHelper {

    /**
     * 增加关联报账单
     */
    public static void addAssoApplyClick(BeforeItemClickEvent e, GLReimPayBillEditPlugin billEditPlugin, IFormView view) {
        // Checks accounting organization, business type and currency in that order. The first
        // empty one shows a tip and cancels the click, so the selection form opens only when all
        // three are set.
        final IDataModel model = view.getModel();
        final Object accOrg = model.getValue("accountingorg");
        if (accOrg == null) {
            // 请先选择核算组织。
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "GLReimPayBillEditPlugin_2", "fi-fr-formplugin"));
            e.setCancel(true);
            return;
        }
        final Object bizType = model.getValue("biztype");
        if (bizType == null) {
            // 请先选择“报账业务类型”。
            view.showTipNotification(ResManager.loadKDString("请先选择“报账业务类型”。", "GLReimPayBillEditPlugin_3", "fi-fr-formplugin"));
            e.setCancel(true);
            return;
        }
        final Object currency = model.getValue("currencyfield");
        if (currency == null) {
            // 请先选择“币种”。
            view.showTipNotification(ResManager.loadKDString("请先选择“币种”。", "GLReimPayBillEditPlugin_4", "fi-fr-formplugin"));
            e.setCancel(true);
            return;
        }
        showBillAssoApply(billEditPlugin, view, model);
    }

    /**
     * 弹出关联报账单界面
     */
    private static void showBillAssoApply(GLReimPayBillEditPlugin billEditPlugin, IFormView view, IDataModel model) {
        // Builds the selection form's custom parameters. Nothing is shown, and no message appears,
        // when the bill's request type is empty or not recognized for fr_glreim_paybill.
        final Map<String, Object> params = new HashMap<>(16);

        final String requestBillType = (String) model.getValue("requestbilltype");
        if (StringUtils.isNotEmpty(requestBillType)) {
            final RequestBillTypeEnum typeByVal = RequestBillTypeEnum.getTypeByVal(requestBillType, "fr_glreim_paybill");
            if (typeByVal != null) {
                DynamicObject creator = (DynamicObject) model.getValue("creator");
                DynamicObject accOrg = (DynamicObject) model.getValue("accountingorg");
                DynamicObject bizType = (DynamicObject) model.getValue("biztype");

                List<String> billStatusList = new ArrayList<>();
                // Picks the allowed source bill statuses by request type. REIMPAYBILL allows four
                // statuses and also passes related bill types derived from the business item's
                // KD_0002 parameter. The three request types below allow only the approved status.
                // Any other type leaves the list empty.
                switch (typeByVal) {
                    case REIMPAYBILL: {
                        // 获取业务项的相关单据类型
                        final List<String> bizTypeIds =
                            BusinessItemServiceHelper.getParamValue(ParamValueEnum.KD_0002.getCode(), bizType.getPkValue());
                        final Map<String, List<String>> relBillType =
                            BusinessItemServiceHelper.getRelBillType(bizTypeIds);
                        params.put("accountingorg", String.valueOf(accOrg.getPkValue()));
                        params.put("relbilltype", relBillType);
                        billStatusList.add(BillStatusEnum.PASS_STATUS.getType());
                        billStatusList.add(BillStatusEnum.WAITPAY_STATUS.getType());
                        billStatusList.add(BillStatusEnum.PARTPAY_STATUS.getType());
                        billStatusList.add(BillStatusEnum.PAYED_STATUS.getType());
                        break;
                    }
                    case SALARYREQUEST: {
                        // 状态过滤条件为“已审核”
                        billStatusList.add(BillStatusEnum.PASS_STATUS.getType());
                        break;
                    }
                    case INSURANCEREQUEST: {
                        // 状态过滤条件为“已审核”
                        billStatusList.add(BillStatusEnum.PASS_STATUS.getType());
                        break;
                    }
                    case TAXPAY: {
                        // 状态过滤条件为“已审核”
                        billStatusList.add(BillStatusEnum.PASS_STATUS.getType());
                        break;
                    }
                    default:
                        break;
                }
                // 获取已关联的报账单号
                final int entryRowCount = model.getEntryRowCount("assoapply");
                List<String> billnoList = new ArrayList<>(entryRowCount);
                for (int i = 0; i < entryRowCount; i++) {
                    final String billno = (String)model.getValue("assoreimbillnum", i);
                    if (StringUtils.isNotEmpty(billno)) {
                        billnoList.add(billno);
                    }
                }
                if (!billnoList.isEmpty()) {
                    params.put("billnolist", billnoList);
                }
                params.put("billstatuslist", billStatusList);
                params.put("accountingorg", String.valueOf(accOrg.getPkValue()));
                params.put("requestbilltype", requestBillType);
                params.put("creator", String.valueOf(creator.getPkValue()));

                // The action id assoapply_add lets the edit plugin's close callback recognize this
                // dialog's result.
                FormShowParameter showForm = viewShowForm("fr_glrpaybill_assoapply", params, billEditPlugin, "assoapply_add");
                view.showForm(showForm);
            }
        }
    }

    /**
     * 界面显示关联报账单界面
     */
    private static FormShowParameter viewShowForm(String formId, Map<String, Object> params, GLReimPayBillEditPlugin billEditPlugin, String actionId){
        // Opens the given form as a modal dialog, with a title, the has-right flag set and the
        // given parameters. Closing it calls back into the edit plugin with the given action id.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId(formId);
        showParam.setCustomParams(params);
        showParam.setHasRight(true);

        showParam.setShowTitle(true);
        //动态表单模态显示
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(new CloseCallBack(billEditPlugin, actionId));

        return showParam;

    }

    /**
     * 校验合计金额（本位币）的整数位长度
     */
    public static void checkStdAmountPrecision(BeforeItemClickEvent e, IFormView view) {
        final IDataModel model = view.getModel();
        // A null total skips the check entirely.
        BigDecimal stdRecAmtSum = (BigDecimal) model.getValue("totalamountloc");

        if (stdRecAmtSum != null) {
            // Integer digit count is precision minus scale. For example, 12345.67 has precision 7
            // and scale 2, giving 5, while 1E+14 has precision 1 and scale -14, giving 15. That
            // exceeds 13, so the click is cancelled. Values below one give zero or less.
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
            if(length > 13) {
                view.showTipNotification(ResManager.loadKDString("合计金额（本位币）、记账明细-合计金额（本位币）超出限制。", "GLReimPayBillEditPlugin_1", "fi-fr-formplugin"));
                e.setCancel(true);
            }
        }
    }

    /**
     * 增加关联报账单返回的结果
     */
    public static void selectedAssoBill(IFormView view, Object returnData) {
        final IDataModel model = view.getModel();
        // Expects a list of maps, one per selected bill; a null or empty result adds nothing. Each
        // map becomes a new assoapply row, and the applier always comes from this bill's creator
        // rather than from the map.
        List<Map<String, Object>> resultMapList = (List<Map<String, Object>>)returnData;
        if (CollectionUtils.isNotEmpty(resultMapList)) {
            for (Map<String, Object> map : resultMapList) {
                int rowIdx = model.createNewEntryRow("assoapply");
                model.setValue("assoreimbillnum", map.get("billno"), rowIdx);
                model.setValue("biztype_aa", map.get("biztypeid"), rowIdx);
                model.setValue("applier", model.getValue("creator"), rowIdx);
                model.setValue("applydate_aa", map.get("applydate"), rowIdx);
                model.setValue("currency_aa", map.get("currencyfield"), rowIdx);
                model.setValue("reimamount_aa", map.get("totalamount"), rowIdx);
                model.setValue("describle_aa", map.get("description"), rowIdx);
                // Stores the linked bill's id and form id on the row; assoReimBillNumClick reads
                // these two values to open it later.
                model.setValue("assoreimbillid", map.get("billid"), rowIdx);
                model.setValue("assoreimbilltype", map.get("formid"), rowIdx);
            }
        }

    }

    /**
     * 记录反审核原因并执行反审核
     */
    public static void setUnauditMsg(IFormView view, Object returnData) {
        // This is the second pass of unaudit. The reason is read from the msg key, stamped with
        // the current user and time, and stored under the bill number plus "msg", e.g. "A001msg"
        // for bill A001.
        IDataModel model = view.getModel();
        Map<String, String> resultMap = (Map<String, String>) returnData;
        String msg = resultMap.get("msg");
        msg = getMsg(msg);
        OperateOption operateOption = OperateOption.create();
        // 将生成反审核原因及反审核人
        operateOption.setVariableValue(model.getValue("billno") + "msg", msg);
        // 即将走反审核逻辑
        operateOption.setVariableValue("opKey", "true");
        view.invokeOperation("unaudit", operateOption);
    }

    /**
     * 获取反审核信息
     */
    public static String getMsg(String msg) {
        // Joins the reason, the user name and the current time (formatted yyyy-MM-dd HH:mm:ss)
        // with "|" separators. A null msg becomes the text "null" in the first part.
        String userName = RequestContext.get().getUserName();
        String date = DateUtils.formatString(new Date(), "yyyy-MM-dd HH:mm:ss");
        return msg + "|" + userName + "|" + date;
    }

    /**
     * 反审核之前的处理逻辑
     */
    public static void beforeDoUnaudit(BeforeDoOperationEventArgs args, GLReimPayBillEditPlugin billEditPlugin, IFormView view) {
        IDataModel model = view.getModel();
        FormOperate operate = (FormOperate)args.getSource();
        // opKey defaults to "false", so only an unaudit issued by setUnauditMsg skips the checks
        // below.
        String opKey = operate.getOption().getVariableValue("opKey", "false");

        if ("true".equals(opKey)) {
            return;
        }
        // 单据如已生成凭证，则不允许反审核
        Object billId = model.getValue("id");
        // The checks run in order: a generated voucher blocks first, then any write-off reference.
        // The reason dialog appears only when both pass.
        if (AccountBookUtil.isGenerateVoucher(billId)) {
            view.showTipNotification(ResManager.loadKDString("该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。", "GLReimPayBillEditPlugin_7", "fi-fr-formplugin"));
            args.setCancel(true);
        } else {
            // 单据已核销引用
            List<String> recBillNos = checkRecOpsStatus(model);
            // checkRecOpsStatus returns null when no rows match, hence the null check. The
            // referencing bill numbers appear in brackets in the message, e.g. [R1, R2].
            if (recBillNos != null && recBillNos.size() > 0) {
                args.setCancel(true);
                String message = String.format(ResManager.loadKDString("当前单据已被总账收款报账单”%1$s”核销引用，不允许反审核，请先取消核销引用。",
                    "GLReimPayBillEditPlugin_16", "fi-fr-formplugin"), Arrays.toString(recBillNos.toArray()));
                view.showTipNotification(message);
                return;
            }
            // 弹出反审核原因界面
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fr_unauditmsg");
            //动态表单模态显示
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(billEditPlugin, "fr_unauditmsg"));
            view.showForm(showParameter);
        }
    }

    /**
     * 检查下游是否有已核销
     */
    private static List<String> checkRecOpsStatus(IDataModel model){
        // Returns the t_fr_glrrecbill bill numbers whose fid appears in t_fr_glrreccaventry with
        // fsourcebillno equal to this bill's number, queried on the fi route. Returns null rather
        // than an empty list when nothing matches, and try-with-resources closes the DataSet.
        final String algoKey = "checkRecOpsStatus()";
        final String sql = "select fbillno from t_fr_glrrecbill where fid in (select fid from t_fr_glrreccaventry where fsourcebillno = (?))";
        final Object[] paramArr = new Object[] { model.getValue("billno")};
        List<String> list = null;
        try (DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
            if(!ds.isEmpty()){
                list = new ArrayList<>();
                for(Row row: ds){
                    String fbillno = row.getString("fbillno");
                    list.add(fbillno);
                }
            }
        }
        return list;
    }

    /**
     * 超额原因“收款单号”单击事件
     */
    public static void receiptBillnoClick(IFormView view, int rowIndex) {
        final IDataModel model = view.getModel();
        // Opens the fr_receipt_changebill whose bill number matches the row's value. Blank values
        // and unmatched numbers do nothing, with no message.
        final String receiptbillno = (String)model.getValue("mutilreceiptbillno", rowIndex);
        if (StringUtils.isEmpty(receiptbillno)) {
            return;
        }
        QFilter qFilter = new QFilter("billno", "=", receiptbillno);
        DynamicObject frReceiptChangebill = QueryServiceHelper.queryOne("fr_receipt_changebill", "id, billno", qFilter.toArray());
        if (frReceiptChangebill != null) {
            viewShowBill(view, frReceiptChangebill.getLong("id"), "fr_receipt_changebill");
        }
    }

    /**
     * 关联报账单执行关联列表查看
     */
    private static void viewShowBill(IFormView view, Long id, String formId) {
        // Opens the bill by primary key, in view status, in a new main tab.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(id);
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.VIEW);
        view.showForm(billShowParameter);
    }

    /**
     * 单击事件--关联报账单号
     */
    public static void assoReimBillNumClick(IFormView view, int rowIndex) {
        final IDataModel model = view.getModel();
        // The linked bill id is stored as text and parsed to a long. Rows missing either the id or
        // the form id are ignored.
        final String assoreimbillid = (String) model.getValue("assoreimbillid", rowIndex);
        final String assoreimbilltype = (String) model.getValue("assoreimbilltype", rowIndex);
        if (StringUtils.isEmpty(assoreimbillid) || StringUtils.isEmpty(assoreimbilltype)) {
            return;
        }
        // 转成对应的单据再打开
        viewShowBill(view, Long.parseLong(assoreimbillid), getReimBillFormId(assoreimbillid, assoreimbilltype));
    }

    /**
     * 根据业务类型获取单据
     */
    private static String getReimBillFormId(String assoreimbillid, String assoreimbilltype) {
        // Only ssc_tallyapplybill rows are remapped. Their request bill type sends salary and
        // insurance provisions to fr_salary_provision and tax provisions to fr_tax_provision. Any
        // other type, a missing bill or a blank request type keeps the stored form id.
        if (StringUtils.equals(assoreimbilltype, "ssc_tallyapplybill")){
            // 获取报账业务类型
            QFilter filter = new QFilter("id", "=", Long.parseLong(assoreimbillid));
            DynamicObject dyn = QueryServiceHelper.queryOne(assoreimbilltype, "requestbilltype", new QFilter[]{filter});
            if (dyn != null){
                String requestbilltype = dyn.getString("requestbilltype");
                if (StringUtils.isNotEmpty(requestbilltype)){
                    RequestBillTypeEnum typeByVal = RequestBillTypeEnum.getTypeByVal(requestbilltype, "ssc_tallyapplybill");
                    if (typeByVal == null) {
                        return assoreimbilltype;
                    }
                    switch (typeByVal){
                        case SALARYPROVISION:
                        case INSURANCEPROVISION:
                            return "fr_salary_provision";
                        case TAXPROVISION:
                            return "fr_tax_provision";
                        default:
                           return assoreimbilltype;
                    }
                }
            }
        }
        return assoreimbilltype;
    }

    /**
     * 全额冲销计提操作之后的结果提示
     */
    public static void afterReversalProvision(AfterDoOperationEventArgs e, IFormView view, int num) {
        // Runs only when the operation reports success. Per-bill failures arrive as JSON lists in
        // the validatemsg and oprrrormsg option variables, and each is parsed only when present
        // and non-empty.
        if (e.getOperationResult().isSuccess()) {
            FormOperate operate = (FormOperate)e.getSource();

            String opErrorMsg = "";
            String validateMsg = "";
            List<Map<String, Object>> validateErrorInfos = new ArrayList<>(10);
            List<Map<String, Object>> opErrorInfos = new ArrayList<>(10);
            if (operate.getOption().containsVariable("validatemsg")) {
                validateMsg = operate.getOption().getVariableValue("validatemsg");
                if (StringUtils.isNotEmpty(validateMsg)) {
                    validateErrorInfos = (List<Map<String, Object>>)SerializationUtils.fromJsonString(validateMsg, List.class);
                }
            }
            if (operate.getOption().containsVariable("oprrrormsg")) {
                opErrorMsg = operate.getOption().getVariableValue("oprrrormsg");
                if (StringUtils.isNotEmpty(opErrorMsg)) {
                    opErrorInfos = (List<Map<String, Object>>)SerializationUtils.fromJsonString(opErrorMsg, List.class);
                }
            }
            // 两种都为空，说明都为执行成功
            if (CollectionUtils.isEmpty(validateErrorInfos) && CollectionUtils.isEmpty(opErrorInfos)) {
                view.showSuccessNotification(ResManager.loadKDString("全额冲销计提成功。", "GLReimPaybillHelper_2", "fi-fr-formplugin"));
            } else {
                OperationResult errorResult = new OperationResult();
                List<OperateErrorInfo> errorInfos = new ArrayList<>(10);
                // 表单校验 错误信息
                if (CollectionUtils.isNotEmpty(validateErrorInfos)) {
                    // Each validation entry contributes its message field as one warning.
                    for (Map<String, Object> errorInfo : validateErrorInfos) {
                        OperateErrorInfo opErrorInfo = new OperateErrorInfo();
                        opErrorInfo.setLevel(ErrorLevel.Warning);
                        String message = (String)errorInfo.get("message");
                        opErrorInfo.setMessage(message);
                        errorInfos.add(opErrorInfo);
                    }
                }
                // 操作错误信息
                if (CollectionUtils.isNotEmpty(opErrorInfos)) {
                    // Operation errors are reduced to their pkValue ids. These are looked up in
                    // ssc_tallyapplybill so that all the bills can be named in a single warning.
                    List<Long> ids = new ArrayList<>(opErrorInfos.size());
                    for (Map<String, Object> errorInfo : opErrorInfos) {
                        ids.add((Long)errorInfo.get("pkValue"));
                    }
                    StringBuilder sb = new StringBuilder();
                    if (CollectionUtils.isNotEmpty(ids)) {
                        QFilter filter = new QFilter("id", "in", ids);
                        DynamicObjectCollection tallyapplybills = QueryServiceHelper.query("ssc_tallyapplybill", "id, billno", new QFilter[]{filter});
                        for (DynamicObject tallyapplybill : tallyapplybills) {
                            String billno = tallyapplybill.getString("billno");
                            // Joins bill numbers with commas: B1 then B2 gives "B1,B2".
                            sb.append(sb.length() > 0 ? "," + billno : billno);
                        }
                    }
                    if (sb.length() > 0) {
                        OperateErrorInfo opErrorInfo = new OperateErrorInfo();
                        opErrorInfo.setLevel(ErrorLevel.Warning);
                        String msg = String.format(ResManager.loadKDString("薪酬发放报账单关联的计提单（%1$s）不满足冲销条件（单据需审核通过、已生成凭证、非冲销单，且记账明细分录行的未冲销金额≠0），请到薪酬计提报账单列表检查并手动冲销。", "GLReimPaybillHelper_1", "fi-fr-formplugin"), sb.toString());
                        opErrorInfo.setMessage(msg);
                        errorInfos.add(opErrorInfo);
                    }
                }
                // num is reported as the bill count. If no warnings were built, e.g. the ids
                // matched no bill, nothing is shown at all.
                if (CollectionUtils.isNotEmpty(errorInfos)) {
                    errorResult.setAllErrorInfo(errorInfos);
                    errorResult.setBillCount(num);
                    view.showOperationResult(errorResult);
                }
            }
        }

    }

    /**
     * 工资发放或保险发放单据 导入明细之后，工资发放类型为B的行将记账金额写入未收金额
     */
    public static void afterCopyTallyDetails(IFormView view) {
        final IDataModel model = view.getModel();
        // Applies only to salary and insurance requests. For every tallydetails row whose
        // salarypaytype is B, unreceiveamt is overwritten with that row's tallyamount; other rows
        // are left untouched.
        String requestBillType = (String)model.getValue("requestbilltype");
        if (StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYREQUEST.getValue()) ||
            StringUtils.equals(requestBillType, RequestBillTypeEnum.INSURANCEREQUEST.getValue())) {
            // 分录行数
            final int entryRowCount = model.getEntryRowCount("tallydetails");

            for (int i = 0; i < entryRowCount; i++) {
                // 工资发放类型为B时，将记账金额带出到未收金额
                if (StringUtils.equals("B", (String)model.getValue("salarypaytype", i))) {
                    model.setValue("unreceiveamt", model.getValue("tallyamount", i), i);
                }
            }

        }
    }


    /**
     * 全额冲销计提 操作之前把当前业务应用ID放入操作参数
     */
    public static void beforeDoReversalProvision(BeforeDoOperationEventArgs args, IFormView view) {
        // Copies the app id from the form's show parameter into the operation option under
        // currbizappid before the reversal runs.
        FormOperate formOperate = (FormOperate)args.getSource();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String appId = formShowParameter.getAppId();
        formOperate.getOption().setVariableValue("currbizappid", appId);
    }

    /**
     * 公司F7动态过滤
     */
    public static void beforePrePaidF7(List<QFilter> customQFilters, IDataModel model) {
        // Restricts the lookup to companies flagged as internal. Once an accounting organization
        // is chosen, it also excludes rows whose internal_company id equals that organization's
        // id.
        DynamicObject accountingorg = (DynamicObject)model.getValue("accountingorg");
        customQFilters.add(new QFilter("chkisinternalcompany", "=", true));
        if (accountingorg != null) {
            customQFilters.add(new QFilter("internal_company.id", "!=", accountingorg.getLong("id")));
        }

    }

}
