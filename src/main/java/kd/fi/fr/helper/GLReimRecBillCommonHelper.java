/*
 * Checks shared by the reimbursement receipt bill's operations. validateRecPushPay decides whether
 * a receipt bill may be pushed to a payment request (the receivepushpay operation), reading the
 * saved bill rather than the form: the bill must exist, be audited (billstatus D) and have at least
 * one settlement row with an unpaid amount above zero. The reasons it may not are returned under
 * "errorMsgs", a list that is empty when the push may go ahead.
 */
package kd.fi.fr.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款报账单公共Helper
 */
public class GLReimRecBillCommonHelper {

    private static final String GLREIM_RECBILL = "fr_glreim_recbill";
    /**
     * 已审核
     */
    private static final String PASS_STATUS = "D";

    private GLReimRecBillCommonHelper() {
    }

    /**
     * 校验收款报账单能否下推付款
     */
    public static Map<String, Object> validateRecPushPay(Object billPk) {
        Map<String, Object> result = new HashMap<>(2);
        List<String> errorMsgs = new ArrayList<>(2);
        result.put("errorMsgs", errorMsgs);

        // An unsaved bill has no pk (null or 0) and is not in the store; that is the only reason
        // given then, since the other checks need the saved bill.
        DynamicObject bill = null;
        if (billPk != null && !"0".equals(String.valueOf(billPk))) {
            bill = QueryServiceHelper.queryOne(GLREIM_RECBILL, "id,billstatus",
                    new QFilter[] { new QFilter("id", "=", billPk) });
        }
        if (bill == null) {
            errorMsgs.add(ResManager.loadKDString("请先保存单据。", "GLReimRecBillCommonHelper_1", "fi-fr-formplugin"));
            return result;
        }
        // 只有已审核的单据才能下推付款
        if (!PASS_STATUS.equals(bill.getString("billstatus"))) {
            errorMsgs.add(ResManager.loadKDString("只有已审核的收款报账单才能下推付款申请。", "GLReimRecBillCommonHelper_2", "fi-fr-formplugin"));
        }
        // 结算信息中须有未付金额大于0的行. An empty unpaid amount counts as zero.
        DynamicObjectCollection rows = QueryServiceHelper.query(GLREIM_RECBILL, "id,settleentry.unpayamt",
                new QFilter[] { new QFilter("id", "=", billPk) });
        boolean hasUnpaid = false;
        for (DynamicObject row : rows) {
            BigDecimal unpayAmt = row.getBigDecimal("settleentry.unpayamt");
            if (unpayAmt != null && unpayAmt.compareTo(BigDecimal.ZERO) > 0) {
                hasUnpaid = true;
                break;
            }
        }
        if (!hasUnpaid) {
            errorMsgs.add(ResManager.loadKDString("收款报账单没有未付金额，不能下推付款申请。", "GLReimRecBillCommonHelper_3", "fi-fr-formplugin"));
        }
        return result;
    }
}
