/*
 * Builds show parameters for opening forms from a plug-in. openBillNewPage gives the parameter
 * that opens an existing bill by its pk in the given form, show type and status; the caller shows
 * it.
 */
package kd.fi.fr.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;

/**
 * 打开表单工具类
 */
public class OpenFormUtils {

    private OpenFormUtils() {
    }

    /**
     * 打开单据页面的参数
     */
    public static BillShowParameter openBillNewPage(String formId, Long pkId, ShowType showType, OperationStatus status) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.setPkId(pkId);
        billShowParameter.getOpenStyle().setShowType(showType);
        billShowParameter.setStatus(status);
        return billShowParameter;
    }
}
