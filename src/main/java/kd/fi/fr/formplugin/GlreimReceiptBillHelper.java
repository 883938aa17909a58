/*
 * Static helpers of the receipt bill edit plug-in. changeReceiptAccount keeps the receipter's
 * account fields (receipteraccount, receipterfinbank, receipteraccountid) in line with the
 * receipter and the currency: a chosen account that is still one of the receipter's
 * bd_accountbanks accounts in the bill currency is kept, otherwise the receipter's default account
 * in that currency is filled, and the fields are cleared when there is none or when the receipter
 * or the currency is empty. beforeSubstituteF7 narrows the substitute picker to internal
 * companies other than the accounting org, as GLReimPaybillHelper.beforePrePaidF7 does.
 */
package kd.fi.fr.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;

/**
 * 收款单帮助类
 */
public class GlreimReceiptBillHelper {

	/**
	 * 刷新收款单位账户
	 */
	public static void changeReceiptAccount(IFormView view, IDataModel model) {
		DynamicObject receipter = (DynamicObject) model.getValue("receipter");
		DynamicObject currency = (DynamicObject) model.getValue("currencyfield");
		if (receipter == null || currency == null) {
			ReimbursePayerAcctUtils.fillReceipterFinBankInfo(model, view, null);
			return;
		}
		Long receipterId = receipter.getLong("id");
		Long currencyId = currency.getLong("id");
		// 已选账户仍属于收款单位且币种一致时保留
		Object accountId = model.getValue("receipteraccountid");
		if (accountId != null && !"".equals(accountId.toString()) && !"0".equals(accountId.toString())) {
			QFilter filter = new QFilter("id", "=", accountId);
			filter.and(new QFilter("company.id", "=", receipterId));
			filter.and(new QFilter("currency.id", "=", currencyId));
			if (QueryServiceHelper.exists("bd_accountbanks", new QFilter[] { filter })) {
				return;
			}
		}
		AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(), receipterId, currencyId);
		ReimbursePayerAcctUtils.fillReceipterFinBankInfo(model, view, accountInfo);
	}

	/**
	 * 代收付单位F7过滤：内部单位，且不是核算组织本身
	 */
	public static void beforeSubstituteF7(List<QFilter> customQFilters, IDataModel model) {
		GLReimPaybillHelper.beforePrePaidF7(customQFilters, model);
	}
}
