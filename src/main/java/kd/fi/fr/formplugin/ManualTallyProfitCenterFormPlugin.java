/*
 * After data binding, shows the profitcenter and cprofitcenter fields only when ProfitCenterHelper
 * reports profit centers enabled for the manual tally bill's company, and hides them otherwise.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.fi.fr.helper.ProfitCenterHelper;

/**
 * 手工计提单盈利中心前端控制实现类	
 *
 */
public class ManualTallyProfitCenterFormPlugin extends AbstractBillPlugIn{
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initProfitCenterFieldsProperties();
		
	}
	
	private void initProfitCenterFieldsProperties() {
		setProfitCentersVisible(isEnableProfitCenter());
		
	}
	
	private void setProfitCentersVisible(boolean visible) {
		getView().setVisible(visible, new String[]{"profitcenter", "cprofitcenter"});	
	}
	
	
	private boolean isEnableProfitCenter() {
		// The company comes from tallycompany_id; a null or zero id hides both fields without
		// calling isEnableProfitCenter.
		Long companyId = (Long) getModel().getValue("tallycompany_id");
		if (ProfitCenterHelper.isNullOrZero(companyId)) {
			return false;
		}
		return ProfitCenterHelper.isEnableProfitCenter(companyId);
	}
	

}
