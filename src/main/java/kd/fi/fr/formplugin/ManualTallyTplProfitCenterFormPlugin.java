/*
 * Shows or hides the profit center fields on the template bill after data binding, depending on
 * whether ProfitCenterHelper reports profit centers enabled for the bill's tally company.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.fi.fr.helper.ProfitCenterHelper;

/**
 * 模式单界面利润中心字段插件
 */
public class ManualTallyTplProfitCenterFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initProfitCenterFieldsProperties();
    }

    private void initProfitCenterFieldsProperties() {
        setProfitCentersVisible(isEnableProfitCenter());
    }
    private void setProfitCentersVisible(boolean visible) {
        // The head field and the "cprofitcenter" field are always toggled together.
        this.getView().setVisible(visible, new String[] { "profitcenter", "cprofitcenter"});

    }

    private boolean isEnableProfitCenter() {
        Long companyId = (Long) this.getModel().getValue("tallycompany_id");
        // With no tally company, the fields are hidden without calling the helper.
        if (ProfitCenterHelper.isNullOrZero(companyId)) {
            return false;
        }

        return ProfitCenterHelper.isEnableProfitCenter(companyId);
    }
}
