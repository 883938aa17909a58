/* Stand-in for the platform: the submit operation (stores the bill with status B). */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
