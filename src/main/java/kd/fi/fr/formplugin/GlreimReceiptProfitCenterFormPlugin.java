/*
 * After data binding, shows the profitcenter and cprofitcenter fields only when ProfitCenterHelper
 * reports profit centers enabled for the bill's accounting organization, and hides them otherwise.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.fi.fr.helper.ProfitCenterHelper;

/**
 * 盈利中心前端控制实现类
 */
public class GlreimReceiptProfitCenterFormPlugin  extends AbstractBillPlugIn {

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
		// A null or zero accountingorg_id hides both fields without calling
		// ProfitCenterHelper.isEnableProfitCenter.
		Long companyId = (Long) getModel().getValue("accountingorg_id");
		if (ProfitCenterHelper.isNullOrZero(companyId)) {
			return false;
		}
		return ProfitCenterHelper.isEnableProfitCenter(companyId);
	}
	

}
