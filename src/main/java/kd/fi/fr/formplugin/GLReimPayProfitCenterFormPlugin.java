/*
 * Shows or hides the profit-center fields on a reimbursement bill. The fields appear only when the
 * bill's accounting organisation has profit centers enabled. afterBindData sets the initial state;
 * propertyChanged updates it when the multi-payee flag is toggled. "cprofitcenter" and
 * "paymentcprofitcenter" are always shown one at a time: the payment-level field when there are
 * several payees, the header-level field otherwise.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.fr.helper.ProfitCenterHelper;

/**
 * 费用报账单支付信息--利润中心界面动态控制
 */
public class GLReimPayProfitCenterFormPlugin extends AbstractBillPlugIn {
	
	private static final String ISMUTILPAYEE = "ismultipayee";
	

    @Override
    public void afterBindData(EventObject e) {
    	super.afterBindData(e);
    	
    	// Runs after the bill's data is bound, so the model values it reads are already loaded.
    	this.initProfitCenterFieldsProperties();
    }
    
    /**
	   * 利润中心显隐控制
	   */
	  private void initProfitCenterFieldsProperties() {
	    setProfitCentersVisible(isEnableProfitCenter());
	  }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      String propName = e.getProperty().getName();
      ChangeData[] changeSet = e.getChangeSet();
      // Only the first change in the change set is examined.
      Object newVal = changeSet[0].getNewValue();
      // Nothing changes when profit centers are off, because afterBindData has already hidden all
      // of these fields.
      if (ISMUTILPAYEE.equals(propName) && isEnableProfitCenter()) {
        Boolean isMulti = (Boolean)newVal;
        if (isMulti) {
          this.getView().setVisible(true, new String[] { "paymentcprofitcenter" });
          this.getView().setVisible(false, new String[] { "cprofitcenter" });
        } else {
          this.getView().setVisible(true, new String[] { "cprofitcenter" });
          this.getView().setVisible(false, new String[] { "paymentcprofitcenter" });
        } 
      } 
    }
    
    private void setProfitCentersVisible(boolean visible) {
      // When disabled, all four profit-center fields are hidden, including the detail ones.
      if (!visible) {
        this.getView().setVisible(false, new String[] { "cprofitcenter", 
                "detailprofitcenter", "detailcprofitcenter", "paymentcprofitcenter" });
        return;
      } 
      // The detail-level fields are shown whenever profit centers are on; only the two
      // payee-dependent fields then follow the multi-payee flag.
      this.getView().setVisible(true, new String[] { "detailprofitcenter", "detailcprofitcenter" });
      
      Boolean isMulti = (Boolean)this.getModel().getValue(ISMUTILPAYEE);
      if (isMulti) {
        this.getView().setVisible(true, new String[] { "paymentcprofitcenter" });
        this.getView().setVisible(false, new String[] { "cprofitcenter" });
      } else {
        this.getView().setVisible(true, new String[] { "cprofitcenter" });
        this.getView().setVisible(false, new String[] { "paymentcprofitcenter" });
      } 
    }
    
    private boolean isEnableProfitCenter() {
      // A missing or zero organisation id counts as disabled, and the helper is not called.
      Long companyId = (Long)this.getModel().getValue("accountingorg_id");
      if (ProfitCenterHelper.isNullOrZero(companyId)) {
        return false;
      }
      return ProfitCenterHelper.isEnableProfitCenter(companyId);
    }
}
