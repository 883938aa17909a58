/*
 * Helpers for tracing the cash receipt bills (cas_recbill) that a reimbursement receipt bill has
 * produced downstream. The receipt bill keeps their bill numbers as one comma-separated text;
 * splitStringByComma turns it into a list, queryRecBillByNOs loads the receipt bills with those
 * numbers, and assembleRecBillQFilter builds the filter a receipt bill list is opened with.
 */
package kd.fi.fr.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款处理单Helper
 */
public class GLRecBillHelper {

    /**
     * 收款处理单实体
     */
    private static final String CAS_REC_BILL = "cas_recbill";

    private GLRecBillHelper() {
    }

    /**
     * 按逗号拆分单据号
     */
    public static List<String> splitStringByComma(String str) {
        // Both the half-width and the full-width comma separate numbers. Each part is trimmed, and
        // blank parts and repeats are dropped, keeping the first occurrence: " R1,R2，,R1" gives
        // [R1, R2]. A null or blank text gives an empty list.
        Set<String> numbers = new LinkedHashSet<>();
        if (str != null) {
            for (String part : str.split("[,，]")) {
                String number = part.trim();
                if (!number.isEmpty()) {
                    numbers.add(number);
                }
            }
        }
        return new ArrayList<>(numbers);
    }

    /**
     * 根据单据号查询收款处理单
     */
    public static DynamicObject[] queryRecBillByNOs(List<String> recBillNOList) {
        // Numbers without a receipt bill are simply missing from the result, which is empty when
        // none is found.
        return BusinessDataServiceHelper.load(CAS_REC_BILL, "id,billno",
                new QFilter[] { assembleRecBillQFilter(recBillNOList) });
    }

    /**
     * 组装收款处理单单据号过滤条件
     */
    public static QFilter assembleRecBillQFilter(List<String> recBillNOList) {
        return new QFilter("billno", "in", recBillNOList);
    }
}
