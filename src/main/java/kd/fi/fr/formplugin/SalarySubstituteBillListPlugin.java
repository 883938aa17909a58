/*
 * Carries the receipt kind chosen by a list operation over to the bill form that operation opens.
 * beforeDoOperation stores the operation key in the page cache, and beforeShowBill maps it to a
 * RequestBillTypeEnum value passed as a custom parameter, always disabling bill-type selection.
 */
package kd.fi.fr.formplugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class SalarySubstituteBillListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only these two keys overwrite the cached value; any other operation leaves the last
        // stored kind in place for later opens.
        if(StringUtils.equals(operateKey, "salarysubstitute") || StringUtils.equals(operateKey, "fundsubstitute")){
            getPageCache().put("requestbilltype", operateKey);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        String requestbilltype = getPageCache().get("requestbilltype");
        if(StringUtils.isNotEmpty(requestbilltype)){
            if(StringUtils.equals(requestbilltype, "salarysubstitute")){
                e.getParameter().setCustomParam("requestbilltype", RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue());
            } else if(StringUtils.equals(requestbilltype, "fundsubstitute")){
                e.getParameter().setCustomParam("requestbilltype", RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue());
            }
        }

        // Set whether or not a kind was cached, so the bill-type choice is disabled on every bill
        // opened from this list.
        e.getParameter().setCustomParam("disableBillType", true);
    }



}
