/*
 * Runs the edit form of a receipt bill and keeps its settlement (payer) rows, tally rows,
 * write-off rows and header totals consistent as the user edits them. Field edits arrive in
 * propertyChanged, which dispatches to helpers that compute base-currency amounts as amount ×
 * exchange rate and re-sum the tally rows into recamountsum and standardrecamountsum. Choosing an
 * account takes two steps: a picker opens with a CloseCallBack action id, and closedCallBack
 * writes the returned row back into the model. The page cache carries state between these steps.
 * Toolbar clicks are checked and possibly cancelled in beforeItemClick, and billstatus decides
 * which buttons are shown.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fr.business.helper.GLRecBillHelper;
import kd.fi.fr.constant.EntityField;
import kd.fi.fr.enums.InternalAccSourceEnum;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.GLReimRecBillCommonHelper;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.I18nCurrencyUtil;
import kd.fi.fr.utils.ListConstructorHelper;
import kd.fi.fr.utils.OpenFormUtils;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 收款单FormPlugin
 */
public class GlreimReceiptBillFormPlugin extends AbstractBillPlugIn implements RowClickEventListener, ClickListener, BeforeF7SelectListener {
	/**
	 * The four payer types that each have their own basedata field on a settlement row.
	 * clearOtherPayer walks this array to null every payer field except the one just chosen; the
	 * "other" type is not in it, because it has no field of its own.
	 */
	private static String[] payerTypeArray = { PayerTypeEnum.PAYER.getType(),
			PayerTypeEnum.CASORG.getType(), PayerTypeEnum.CUSTOMER.getType(),
			PayerTypeEnum.SUPPLIER.getType() };
	private static final Log log = LogFactory.getLog(GlreimReceiptBillFormPlugin.class);
	/** initLableValue 的调用方标识：afterBindData **/
	private static final String Caller_BindData = "bindData";
	/** 保存 **/
	private static final String BAR_SAVE = "bar_save";
	/** 提交 **/
	private static final String BAR_SUBMIT = "bar_submit";
	/** 反审核 **/
	private static final String BAR_UNAUDIT = "bar_unaudit";
	/**
	 * Toolbar item on the write-off entry. beforeItemClick opens the pay-bill selection page for
	 * it only when a currency is already set.
	 */
	private static final String BAR_ADDROW2 = "addrow2";
	/**
	 * Toolbars registered through addItemClickListeners, so clicks on their items reach
	 * beforeItemClick.
	 */
	private static final String TOOLBAR_ADVCON = "advcontoolbarap";
	private static final String TOOLBAR_ADVCON1 = "advcontoolbarap1";
	private static final String TOOLBAR_ADVCON2 = "advcontoolbarap2";
	/** 结算信息 **/
	private static final String ENTRY_SETTLE = "settleentry";
	/** 记账明细 **/
	private static final String ENTRY_TALLY = "tallyentry";
	/** 核销明细 **/
	private static final String ENTRY_CAV = "caventry";
	/** 现金回写明细 **/
	private static final String ENTRY_CASWRITEBACK = "caswritebackentry";
	/**
	 * Action id of the pay-bill selection popup. closedCallBack appends the chosen pay-bill tally
	 * rows to caventry when the popup returns with this id.
	 */
	private static final String CALL_BACK_PAGE_PAYBILL_SELC = "callback_page_paybill_selc";
	/**
	 * Action id of the payer account list. On return, closedCallBack reads either primary keys or
	 * entry keys from the selection, depending on the payer type and on the internal_org and
	 * bank_account_source page-cache flags set before the list opened.
	 */
	private static final String CALL_BACK_PAGE_PAYERACCOUNTBANK = "callback_page_payeraccountbank";
	/**
	 * Action id of the receipter (own organisation) account list. Its single selected primary key
	 * is turned into bank info for the receipter fields.
	 */
	private static final String CALL_BACK_PAGE_RECEIPTERACCOUNTBANK = "callback_page_receipteraccountbank";
	
	
	/**
	 * 资金下查收款处理
	 */
	public static final String BAR_TRACKDOWNRB = "bar_trackdownrb";
	/** 收款单 **/
	private static final String CAS_REC_BILL = "cas_recbill";
	/** 收款单列表自定义插件 **/
	public static final String CAS_REC_BILL_CUSTOM_LIST_PLUGIN = "kd.bos.ext.fr.plugin.CASRecBillCustomListPlugin";
	
	private static final char SPLIT_COMMA = ',';
	/**
	 * Generic list form used by initRecListShowParameter when the bill has more than one
	 * downstream receipt bill to show.
	 */
	private static final String BOS_LIST_FORM_ID = "bos_list";
	private static final String businessItemKey = "businessitem";
	/**
	 * Selects the ids of business items that have no row in the department relation table.
	 * getNoRelatedBusItemsByDept runs it so that such items stay usable for every department.
	 */
	private static final String SQL_QUERY_NORELATION_ITEM = "SELECT fid FROM t_bd_businessitem A WHERE NOT EXISTS (SELECT 1 FROM t_bd_businessitemreldept B WHERE A.fid = B.fbusinesstypeid)";
	private static final String DHC_APPID = "dhc";
	/**
	 * Label key that shows the source bill number. It is also a click target: click opens the
	 * source pay bill whose id is held in resourcebillid.
	 */
	private static final String RESOURCEBILLNO_LABLE = "resourcebillnolab";
	private static final String RESOURCEBILLID_LABLE = "resourcebillid";
	/**
	 * Action id of the free-choice account form that is opened for internal customers or suppliers
	 * under self-selection. The form returns a map holding "id" and "entity", not a row
	 * collection.
	 */
	private static final String CALL_BACK_PAGE_RECEIPTERACCOUNTBANK_SELFSELECTION = "callback_page_payeraccountbank_selfselection";

	/**
	 * Each control fetched here gets its listener without a null check. The button-click listeners
	 * route clicks on the payer name, payer account, receipter account and cavpayamount buttons
	 * into click(). The F7 listeners route payer, customer and substitute picks into
	 * beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		TextEdit payerName = (TextEdit) this.getControl("payername");
		TextEdit payerAccount = (TextEdit) this.getControl("payeraccount");
		TextEdit receipteraccount = (TextEdit) this.getControl("receipteraccount");
		TextEdit cavpayamount = (TextEdit) this.getControl("cavpayamount");
		BasedataEdit payer = (BasedataEdit) this.getControl("payer");
		BasedataEdit customer = (BasedataEdit) this.getControl("customer");
		AbstractGrid tallyentry = (AbstractGrid) this.getControl(ENTRY_TALLY);
		BasedataEdit substitute = (BasedataEdit) this.getControl("substitute");
		
		payerName.addButtonClickListener(this);
		payerAccount.addButtonClickListener(this);
		receipteraccount.addButtonClickListener(this);
		cavpayamount.addButtonClickListener(this);

		tallyentry.addRowClickListener(this);
		customer.addBeforeF7SelectListener(this);
		substitute.addBeforeF7SelectListener(this);
		this.addClickListeners(new String[] { BAR_SAVE });
		this.addClickListeners(new String[] { BAR_SUBMIT });
		this.addItemClickListeners(new String[] { TOOLBAR_ADVCON });
		this.addItemClickListeners(new String[] { TOOLBAR_ADVCON1 });
		this.addItemClickListeners(new String[] { TOOLBAR_ADVCON2 });
		this.addClickListeners(new String[]{ENTRY_TALLY});
		this.addClickListeners(new String[]{RESOURCEBILLNO_LABLE});
		// 设置结算信息付款人F7事件
		payer.addBeforeF7SelectListener(this);
		
		// The business-type and detail pickers get separate listener objects. They receive the
		// entity name and the field keys accountingorg, userdept and, for the detail picker,
		// biztype.
		String entityName = this.getModel().getDataEntityType().getName();
		BasedataEdit biztypeF7 = (BasedataEdit)this.getControl("biztype");
		biztypeF7.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(), entityName, "accountingorg", "userdept"));
		
		BasedataEdit expenseItemF7 = (BasedataEdit)this.getControl("tbiztypedetail");
		expenseItemF7.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(), entityName, "accountingorg", "userdept", "biztype"));
		
	}

	/**
	 * Sets defaults on a new bill: the receipter comes from the accounting organisation, and
	 * userdept comes from dept. requestbilltype takes the kind the list passes, and disableBillType
	 * locks it. The dhc app id is remembered so that setButtonVisible can hide the
	 * voucher and audit buttons.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		DynamicObject accountingorg = (DynamicObject)model.getValue("accountingorg");
		if (accountingorg != null) {
			Long orgId = accountingorg.getLong("id");
			// An accounting organisation that has the bankroll function receives the money itself.
			// Otherwise the receipter is the organisation that getToOrg returns for the given
			// codes, and the field stays empty when that call returns null.
			boolean isBankRole = OrgUnitServiceHelper.checkOrgFunction(orgId, OrgViewTypeEnum.IS_BANKROLL.getViewType());
			if (isBankRole) {
				model.setValue("receipter", accountingorg);
			}
			else {
				Long entrustOrgId = OrgUnitServiceHelper.getToOrg("10", "08", orgId, false);
				if (entrustOrgId != null) {
					model.setValue("receipter", entrustOrgId);
				}
			}
			// 收款单位更改效果相同，复用收款单位更改的方法
			receipterChangeAction();
		}
		// 使用部门默认取申请部门
		model.setValue("userdept", model.getValue("dept"));
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String requestBillType = showParameter.getCustomParam("requestbilltype");
		if (StringUtils.isNotEmpty(requestBillType)) {
			model.setValue("requestbilltype", requestBillType);
		}
		if (Boolean.TRUE.equals(showParameter.getCustomParam("disableBillType"))) {
			this.getView().setEnable(Boolean.FALSE, "requestbilltype");
		}
		
		// The app id is stored in the page cache because setButtonVisible reads it from there, not
		// from the show parameter.
		String appId =  this.getView().getFormShowParameter().getAppId();
		if (DHC_APPID.equals(appId)) {
			this.getPageCache().put("appId", DHC_APPID);
		}
	}
	

	/**
	 * Runs for new bills and for loaded ones. It repeats the app-id caching because
	 * afterCreateNewData does not run when an existing bill is opened. The cache must be filled
	 * before setButtonVisible, which reads it.
	 */
	@Override
	public void afterBindData(EventObject e) {
		String appId =  this.getView().getFormShowParameter().getAppId();
		if (DHC_APPID.equals(appId)) {
			this.getPageCache().put("appId", DHC_APPID);
		}
		this.setButtonVisible();
		this.initLableValue(GlreimReceiptBillFormPlugin.Caller_BindData);
		this.setReceipterBankVisible();

		// 设置单据编号label
		Label label = (Label)this.getControl(RESOURCEBILLNO_LABLE);
		label.setText(this.getModel().getValue("resourcebillno").toString());
		// 设置结算信息分录行内付款方是否为客户供应商
		setEntryInternalCusSupVisible();

		// A rate table with forbidmodifyrate set locks the exchange rate field. When no table is
		// chosen, the field's enabled state is left as it is.
		DynamicObject exRateTableObj = (DynamicObject) getModel().getValue("exratetable");
		if (exRateTableObj != null) {
			getView().setEnable(
					!exRateTableObj.getBoolean("forbidmodifyrate"),
					"exchangerate");
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	/**
	 * Any operation can change billstatus, so the button layout is rebuilt after each one.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		this.setButtonVisible();
	}
	

	/**
	 * Prepares a copied bill. clearDataWhenCopy runs first, so the write-off, cash write-back and
	 * received amounts are reset before anything else is recomputed. The rest keeps the request
	 * type, recomputes base amounts if the rate was changed, resets the voucher flag and
	 * revalidates the business type against the department.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		clearDataWhenCopy();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// 复制时保留申请单类型参数
		String requestBillType = (String)model.getValue("requestbilltype");
		if (StringUtils.isNotEmpty(requestBillType)) {
			this.getView().getFormShowParameter().setCustomParam("requestbilltype", requestBillType);
		}
		// The copychangedrate flag must read "true" in the page cache. When it does, base amounts
		// are recomputed with the current rate. setStdAmount writes rows without change events, so
		// the header sum is then rebuilt explicitly.
		if ("true".equals(this.getPageCache().get("copychangedrate"))) {
			// 当前有修改汇率, 修改后重复设置一下
			BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate");
			setStdAmount(exchangeRate);
			setRecStdAmountSum();
		}
		model.setValue("isgenvoucher", "0");

		// 使用部门默认取申请部门
		model.setValue("userdept", model.getValue("dept"));
		// The business type is cleared when no department is set, or when isBiztypeUseable rejects
		// it for that department. An unset business type is left as it is.
		Object deptDt = model.getValue("userdept");
		Object biztypeDt = model.getValue("biztype");
		if (null == deptDt) {
			this.getModel().setValue("biztype", null);
		} else if (biztypeDt != null) {
			Long deptId = ((DynamicObject)deptDt).getLong("id");
			Long biztypeId = ((DynamicObject)biztypeDt).getLong("id");
			if (!isBiztypeUseable(deptId, biztypeId)) {
				this.getModel().setValue("biztype", null);
			}
		}
		// On each settlement row whose payer is a customer or supplier, unpayamt is reset to the
		// row's recamount when either linked record has chkisinternalcompany set. Example:
		// recamount 500 on such a row gives unpayamt 500.
		int settleRowCount = model.getEntryRowCount(ENTRY_SETTLE);
		for (int i = 0; i < settleRowCount; i++) {
			String payerType = (String)model.getValue("payertype", i);
			if (org.apache.commons.lang3.StringUtils.equals("bd_customer", payerType)
					|| org.apache.commons.lang3.StringUtils.equals("bd_supplier", payerType)) {
				DynamicObject customer = (DynamicObject) model.getValue("customer", i);
				DynamicObject supplier = (DynamicObject) model.getValue("supplier", i);
				if ((customer != null && customer.getBoolean("chkisinternalcompany"))
						|| (supplier != null && supplier.getBoolean("chkisinternalcompany"))) {
					// 客户或供应商为内部单位时, 未收金额 = 收款金额
					model.setValue("unpayamt", model.getValue("recamount", i), i);
				}
			} 
		}
		// 刷新收款单位账户
		GlreimReceiptBillHelper.changeReceiptAccount(view, model);
	}

	/**
	 * Central dispatcher for field edits. The model setValue calls made by the helpers re-enter
	 * this method; that is how totals cascade. For example, a tallyamount edit sets
	 * standardtallyamount, whose case re-sums standardrecamountsum, whose case refreshes the
	 * amount label. Code that must not cascade wraps its writes in beginInit and endInit.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		String fieldKey = e.getProperty().getName();

		// Only the first entry of the change set is read. A change reported for several rows at
		// once is therefore handled for the first row only.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();// 获取当前修改的行号

		switch (fieldKey) {
			case "supplier":
			case "customer":
			case "casorg":
			case "payer":
				// Picking a supplier, customer, organisation or payer fixes the row's payer type,
				// clears the other payer fields and fills in the payer name and default account.
				this.setAccountInfoByPayer(fieldKey, rowIndex);
				break;
			case "payertype":
				// 清空旧值
				ReimbursePayerAcctUtils.clearOldPayer(this.getView(), rowIndex,
						(String) changeData.getNewValue());
				// Column visibility depends on the payer types of all rows, so it is recomputed
				// after any row's type changes.
				setEntryInternalCusSupVisible();
				break;
			case "payername":
				String payerName = (String) changeData.getNewValue();
				// 付款方名称更改
				payerNameChangeAction(payerName, rowIndex);
				break;
			case "receipter":
				// 收款单位
				receipterChangeAction();
				initLbReceipterValue((DynamicObject)changeData.getNewValue());
				break;
			
			case "recamountsum":
				// 收款金额
				setCasToRecAmount((BigDecimal)changeData.getNewValue());				
				break;
			case "standardrecamountsum":
				// 记账合计金额（本位币）,设置收款金额（本位币）显示
				this.initLbAmountValue((BigDecimal)changeData.getNewValue());
				break;
			case "exchangerate":
				// 汇率
				setStdAmount((BigDecimal)changeData.getNewValue());
				setRecStdAmountSum();
				break;
			case "tallyamount":
				// 收款金额
				BigDecimal tallyamount = (BigDecimal)changeData.getNewValue();
				// 本位币收款金额
				setStdTallyAmount(tallyamount, rowIndex);
				// 设置收款合计金额
				setRecAmountSum();
				break;
			case "standardtallyamount":
				// 设置本位币收款金额合计
				setRecStdAmountSum();
				break;
			case "cavpayamount":
				// 本次核销金额
				BigDecimal cavpayamount = (BigDecimal)changeData.getNewValue();
				// 检查本次核销金额范围
				checkCavpayamountScope(cavpayamount, changeData);
				break;
			case "exratedate":
				// 汇率日期
				checkExrateDate(changeData.getNewValue(), changeData.getOldValue());
				break;
			case "exratetable":
				// 汇率表
				checkExrateTable(changeData.getNewValue(), changeData.getOldValue());
				break;
			case "recamount":
				// 收款金额
				setStandardRecAmount((BigDecimal)changeData.getNewValue(), rowIndex);
				break;
			case "receipteraccount":
				// 收款方账户
				if (changeData.getNewValue() == null
						|| org.apache.commons.lang3.StringUtils
								.isEmpty(changeData.getNewValue().toString())) {
					model.setValue("receipterfinbank", null);
					model.setValue("receipteraccountid", null);
				}
				break;
			case "payeraccount":
				// Any change to the typed payer account text drops the stored account id for that
				// row.
				clearPayerAccountId(rowIndex);
				break;
			case "biztype":
				clearBizTypeDetail();
				break;
			case "dept":
				Object newVal  = changeData.getNewValue();
				// userdept follows dept. Its own change event then fires, if a handler exists for
				// it.
				this.getModel().setValue("userdept", newVal);
				break;
			case "currencyfield":
				// 币种
				currencychanged(e.getChangeSet()[0], view, model);
				break;
			case "settlementtype":
				settlementTypeChanged(e.getChangeSet()[0], model);
				break;
			default:
				break;
		}
	}

	/**
	 * Each check may call evt.setCancel(true), but the branch still runs the remaining checks, so
	 * several tips can appear for one click. Save runs the write-off and precision checks. Submit
	 * also requires the settlement and tally totals to be equal.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		if (org.apache.commons.lang3.StringUtils.equals(key, BAR_SAVE)) {
			// 检查核销分录上的已核销金额是否有变动
			checkCavEntryAmount(evt);
			// 检查标准币金额精度
			checkStdAmountPrecision(evt);
		} else if (org.apache.commons.lang3.StringUtils.equals(key, BAR_ADDROW2)) {
			// Write-off rows are tied to a currency, so the selection page opens only when
			// currencyfield is set.
			if (this.getModel().getValue("currencyfield") != null) {
				// 打开付款单选择页面，选择待核销的付款单分录
				this.showPagePaybillSelc();
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择“币种”。",
								"GLReimPayBillEditPlugin_4",
								"fi-fr-formplugin"));
			}
		} else if (org.apache.commons.lang3.StringUtils.equals(key, BAR_SUBMIT)) {
			// 检查结算信息收款金额与记账明细收款金额是否一致
			checkEntryAmount(evt);
			// 检查核销分录上的已核销金额是否有变动
			checkCavEntryAmount(evt);
			// 检查标准币金额精度
			checkStdAmountPrecision(evt);
		} else if (BAR_UNAUDIT.equals(key)) {
			// 生成凭证后单据不能反审核
			Object billId = this.getModel().getValue("id");
			// A bill with a generated voucher cannot be unaudited. checkCasOpsStatus still runs
			// afterwards and may show a second tip.
			if (AccountBookUtil.isGenerateVoucher(billId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已生成凭证的单据不能反审核。",
								"GlreimReceiptBillFormPlugin_2",
								"fi-fr-formplugin"));
				evt.setCancel(true);
			}
			// 判断认领或收款金额大于零的不能反审核
			checkCasOpsStatus(evt);
		} else if (org.apache.commons.lang3.StringUtils.equals(key, BAR_TRACKDOWNRB)) {
			// 收款处理单资金下达下查
			showRecBillPage(evt);
		}
	}

	/**
	 * Handles clicks on the text-field buttons and the source-bill label. The payer name and
	 * account buttons act on the focused settlement row.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String keyName = control.getKey();

		switch (keyName) {
			case "payername":
				this.selectPayer();
				break;
			case "payeraccount":
				this.selectAccountByPayer();
				break;
			case "receipteraccount":
				this.selectReceipterAccountByReceipter();
				break;
			case RESOURCEBILLNO_LABLE:
				// The source pay bill is queried only to learn its
				// requestbilltype, which selects the form used to open it.
				Long pkId = Long.valueOf(this.getModel().getValue(RESOURCEBILLID_LABLE).toString());
				// 查询源付款单的申请单类型，按对应表单打开
				QFilter qFilter = new QFilter("id", "=", pkId);
			    DynamicObject dynamicObject = QueryServiceHelper.queryOne("fr_glreim_paybill", "requestbilltype", new QFilter[] { qFilter });
			    RequestBillTypeEnum typeByVal = RequestBillTypeEnum.getTypeByVal(dynamicObject.getString("requestbilltype"), "fr_glreim_paybill");
			    // An unmapped request type opens nothing and shows no message.
			    if(typeByVal!=null){
			    	BillShowParameter billShowParameter = OpenFormUtils.openBillNewPage(typeByVal.getFormId(), pkId, ShowType.MainNewTabPage, OperationStatus.VIEW);
			    	this.getView().showForm(billShowParameter);
			    }
				break;
			default:
				break;
		}
	}

	/**
	 * F7过滤方法
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Adds filters to the standard pickers by control key. Pickers with other keys keep their
		// default lists.
		Object source = e.getSource();
		IDataModel model = this.getModel();

		if (source instanceof BasedataEdit) {
			BasedataEdit bd = (BasedataEdit) source;
			String key = bd.getKey();

			List<QFilter> qFilters = e.getCustomQFilters();
			switch (key) {
				case "payer":
					// 设置结算信息付款人F7过滤
					qFilters.add(this.getPayerInfoF7QFilter());
					break;
				case "customer":
					// 工资计提和社保计提时，客户只允许维护内部单位
					String requestBillType = (String)model.getValue("requestbilltype");
					// The filter internal_company_id != 0 limits the customer list to records
					// linked to an internal company. It applies only under the two provision
					// request types.
					if (org.apache.commons.lang3.StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYPROVISION.getValue())
						|| org.apache.commons.lang3.StringUtils.equals(requestBillType, RequestBillTypeEnum.INSURANCEPROVISION.getValue()) ) {						
							qFilters.add(new QFilter("internal_company_id", "!=", 0L));
					}
					break;
				case "substitute":
					// The helper receives the filter list itself and adds to it in place.
					GlreimReceiptBillHelper.beforeSubstituteF7(e.getCustomQFilters(), model);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IDataModel model = this.getModel();
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (CALL_BACK_PAGE_PAYERACCOUNTBANK.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData != null) {
				ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
				EntryGrid entry  = (EntryGrid)this.getControl(ENTRY_SETTLE);
		        int rowIndex;
		        if (entry != null) {
		        	// The popup carries no row number, so the target is the settlement grid's
		        	// focused row, or -1 when the grid is missing.
		        	rowIndex = entry.getEntryState().getFocusRow();
		        } else {
		        	rowIndex = -1;
		        }
				String payerType = this.getPayerType();
				// The internal_org flag was set by showBankInfo before the list opened. It tells
				// which record kind the returned keys point to.
				boolean isInternalOrg = "Y".equals(this.getPageCache().get("internal_org"));
				if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
					
					// For an organisation payer the selection is an account record, so its primary
					// key is used, and only the first selected row counts.
					Object entryKey = rowInfo.getPrimaryKeyValues()[0];
					AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
					ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), rowIndex);
				} else if ((isInternalOrg && PayerTypeEnum.CUSTOMER.getType().equals(payerType))
							|| (isInternalOrg && PayerTypeEnum.SUPPLIER.getType().equals(payerType))) {
					AccountInfo accountInfo = null;
					// For an internal customer or supplier, BANK_ACCOUNT mode listed the internal
					// organisation's accounts, so the primary key is read as an organisation
					// account. Otherwise the list showed the customer's or supplier's bank rows,
					// and their entry key is read. Either way the row is filled as an organisation
					// account.
					if (InternalAccSourceEnum.BANK_ACCOUNT.getValue().equals(this.getPageCache().get("bank_account_source"))) {
						Object entryKey = rowInfo.getPrimaryKeyValues()[0];
						accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
					} else {
						Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
						accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(payerType, (Long) entryKey);
					}
					ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), rowIndex);
				} else if (PayerTypeEnum.PAYER.getType().equals(payerType)) {

					Object entryKey = rowInfo.getPrimaryKeyValues()[0];

					AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(payerType, (Long) entryKey);
					
					ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, this.getPayerType(), rowIndex);
				} else {
					// Suppliers and customers that are not internal are listed by their bank entry
					// rows, so the entry key identifies the account.
					Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
					AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(payerType, (Long) entryKey);
					ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, this.getPayerType(), rowIndex);
				}
			}
			// Both flags are removed whether or not a row was returned. A later pick for a
			// non-internal payer must not inherit them.
			this.getPageCache().remove("internal_org");
			this.getPageCache().remove("bank_account_source");
			
		} else if (CALL_BACK_PAGE_RECEIPTERACCOUNTBANK.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData != null) {
				ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
				
				Object key = rowInfo.getPrimaryKeyValues()[0];
				
				// Only the first selected primary key is used. It is read as an organisation
				// account of the receipter.
				AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayeeBankInfo(PayerTypeEnum.CASORG.getType(), (Long) key);
				
				ReimbursePayerAcctUtils.fillReceipterFinBankInfo(this.getModel(), this.getView(), accountInfo);
			}
		} else if (CALL_BACK_PAGE_PAYBILL_SELC.equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>)closedCallBackEvent.getReturnData();
			if (returnData != null) {
				// 将所选付款单分录填入核销分录
				setCaventry(returnData.get("fr_glreim_paybill"), model);
			}
		} else if (CALL_BACK_PAGE_RECEIPTERACCOUNTBANK_SELFSELECTION.equals(actionId)) {
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (returnData == null || returnData.isEmpty()) {
				return;
			}
			// The free-choice form returns a single record. bd_accountbanks ids are organisation
			// accounts; any other entity name is passed on as the payer type, with the id as that
			// entity's key.
			long id = (long) returnData.get("id");
			String entity = (String) returnData.get("entity");
			EntryGrid entry  = (EntryGrid)this.getControl(ENTRY_SETTLE);
	        int rowIndex;
	        if (entry != null) {
	        	rowIndex = entry.getEntryState().getFocusRow();
	        } else {
	        	rowIndex = -1;
	        }
			AccountInfo accountInfo;
			if ("bd_accountbanks".equals(entity)) {
				accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(PayerTypeEnum.CASORG.getType(), id);
			} else {
				accountInfo = ReimbursePayerAcctUtils.getBankInfoV1(entity, id);
			}
			ReimbursePayerAcctUtils.fillBankInfo(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), rowIndex);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch(operateKey) {
			// 事前校验推付款申请单
			case "receivepushpay":
				beforePushPay(args);
				break;
			default:
				break;	
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control control = (Control)evt.getSource();
		String keyName = control.getKey();
		if (ENTRY_TALLY.equals(keyName)) {
			Object biztype = this.getModel().getValue("biztype");
			if (biztype == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“报账业务类型”。", "GlreimReceiptBillFormPlugin_22",
						"fi-fr-formplugin"));
			}
		}
	}
	
	/**
	 * 币种更改
	 */
	private void currencychanged(ChangeData changeData, IFormView view, IDataModel model) {
		// 检查币种属性
		this.checkCurrency(changeData.getNewValue(), changeData.getOldValue());
		// 刷新收款单位账户的列表过滤条件
		GlreimReceiptBillHelper.changeReceiptAccount(view, model);
	}
	
	/**
	 * 结算方式更改
	 */
	private void settlementTypeChanged(ChangeData changeData, IDataModel model) { 
		int rowIndex = changeData.getRowIndex();
		String payertype = (String)model.getValue("payertype", rowIndex);
		if (StringUtils.isNotEmpty(payertype)) {
			String fieldKey = "";
			switch (payertype) {
				case "bd_customer":
					fieldKey = "customer";
					break;
				case "bd_supplier":
					fieldKey = "supplier";
					break;
				case "bos_org":
					fieldKey = "casorg";
					break;
				case "er_payeer":
					fieldKey = "payer";
					break;
				case "other":
				default:
					break;
			}
			if (StringUtils.isNotEmpty(fieldKey)) {
				setAccountInfoByPayer(fieldKey, rowIndex);
			}
		}
	}
	

	/**
	 * 根据付款方填充对方银行信息
	 * @param payerKindName
	 */
	private void setAccountInfoByPayer(String payerKindName, int rowIndex) {
		IDataModel model = this.getModel();
		// 设置付款方类型
		String payerType = null;
		switch (payerKindName) {
			case "supplier":
				payerType = PayerTypeEnum.SUPPLIER.getType();
				break;
			case "customer":
				payerType = PayerTypeEnum.CUSTOMER.getType();
				break;
			case "casorg":
				payerType = PayerTypeEnum.CASORG.getType();
				break;
			case "payer":
				payerType = PayerTypeEnum.PAYER.getType();
				break;
			default:
				break;
		}
		if (payerType == null) {
			// rowIndex is zero-based, so ++rowIndex reports row 0 as row 1 in the message.
			this.getView()
					.showErrorNotification(
							String.format(
									ResManager.loadKDString(
											"请填写付款信息第“%s”行：“付款方类型”。",
											"GlreimReceiptBillFormPlugin_5", "fi-fr-formplugin"), ++rowIndex));
			return;
		}

		// 设置付款方类型
		// beginInit and endInit suppress change events while the type is set and the other payers
		// are cleared. Without them, the payertype case of propertyChanged would run for this
		// programmatic change.
		model.beginInit();
		ReimbursePayerAcctUtils.setValueDIY(model, "payertype", payerType,
				rowIndex);
		ReimbursePayerAcctUtils.updateViewDIY(this.getView(), "payertype",
				rowIndex);
		// 清空其他类型的付款方
		clearOtherPayer(payerType, rowIndex);
		model.endInit();
		DynamicObject payer = (DynamicObject)ReimbursePayerAcctUtils.getValueDIY(model, payerKindName, rowIndex);
		if (payer == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择付款方。", "GlreimReceiptBillFormPlugin_3", "fi-fr-formplugin"));
			return;
		}
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currencyfield");
		// With no currency chosen, id 0 is passed to the default-account lookups.
		Long currencyId = 0L;
		if (currency != null) {
			currencyId = currency.getLong("id");
		}

		String payerName = "";
		if (payer.getLocaleString("name") != null
				&& payer.getLocaleString("name").toString() != null) {
			payerName = payer.getLocaleString("name").toString()
					.trim();
		}
		// A payer with a blank name shows a warning and leaves payername null rather than empty.
		if (org.apache.commons.lang3.StringUtils.isEmpty(payerName)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请联系管理员检查付款方信息是否维护正确。",
							"GlreimReceiptBillFormPlugin_4", "fi-fr-formplugin"));
			payerName = null;
		}
		ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payername", payerName,
				rowIndex);
		AccountInfo accountInfo;
		DynamicObject settleType = (DynamicObject)model.getValue("settlementtype", rowIndex);
		if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
			accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(
					PayerTypeEnum.CASORG.getType(), settleType, (Long) payer.getPkValue(), currencyId);
			ReimbursePayerAcctUtils.fillBankInfo(model, this.getView(), accountInfo, payerType, rowIndex);
		} else if (PayerTypeEnum.CUSTOMER.getType().equals(payerType)
				|| PayerTypeEnum.SUPPLIER.getType().equals(payerType)) {
			DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payer);
			if (internalOrg == null) {
				accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(
						payerType, settleType, (Long) payer.getPkValue(), currencyId);
				ReimbursePayerAcctUtils.fillBankInfo(model, this.getView(), accountInfo, payerType, rowIndex);
			} else {
				// The internalaccsource parameter of the receipter organisation decides where an
				// internal payer's account comes from. Without one, the payer's own default account
				// is filled.
				String internalAccSource = getReceipterInternalAccSource();
				if (org.apache.commons.lang3.StringUtils.isEmpty(internalAccSource)) {
					accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(payerType, settleType, (Long) payer.getPkValue(), currencyId);
				} else {
					// Under SELF_SELECTION no default account is filled in; the user picks one
					// later through the account button.
					if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
						return;
					} else if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())){
						accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(
								PayerTypeEnum.CASORG.getType(), settleType, (Long) internalOrg.getPkValue(),
								currencyId);
					} else {
						accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(
								payerType, settleType, (Long) payer.getPkValue(),
								currencyId);
					}
				}
				// All internal-payer branches fill the row as an organisation account, even the
				// ones that looked up the payer's own default.
				ReimbursePayerAcctUtils.fillBankInfo(model, this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), rowIndex);
			}
		} else {
			accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfoV1(payerType, settleType, (Long) payer.getPkValue(), currencyId);
			ReimbursePayerAcctUtils.fillBankInfo(model, this.getView(), accountInfo, payerType, rowIndex);
		}
	}

	/**
	 * Nulls every payer field except the one matching payerType, skipping fields the model does
	 * not define, and then clears payeraccountid. Example: payerType for customer clears supplier,
	 * casorg and payer on that row only.
	 */
	private void clearOtherPayer(String payerType, int rowIndex) {
		List<String> payerTypeList = new ArrayList<>();
		for (String payerTypeTemp : payerTypeArray) {
			if (!org.apache.commons.lang3.StringUtils.equalsIgnoreCase(payerType, payerTypeTemp))
				payerTypeList.add(payerTypeTemp);
		}

		for (String payerTypeTemp : payerTypeList) {
			PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
			IDataEntityProperty property = null;
			switch (payerTypeEnum) {
			case SUPPLIER:
				property = this.getModel().getProperty("supplier");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "supplier", null,
							rowIndex);
				}
				break;
			case CUSTOMER:
				property = this.getModel().getProperty("customer");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "customer", null,
							rowIndex);
				}
				break;
			case CASORG:
				property = this.getModel().getProperty("casorg");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "casorg", null,
							rowIndex);
				}
				break;
			case PAYER:
				property = this.getModel().getProperty("payer");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payer", null,
							rowIndex);
				}
				break;
			case OTHER:
				return;
			default:
				break;
			}
		}
		/* 付款方清空账号信息 */
		ReimbursePayerAcctUtils.setValueDIY(this.getModel(), "payeraccountid", null,
				rowIndex);
	}

	/**
	 * 付款方名称更改
	 * @param payerName
	 * @param rowIndex
	 */
	private void payerNameChangeAction(String payerName,
			int rowIndex) {
		// The name is checked against the changed row's own type, which setAccountInfoByPayer
		// writes before the name.
		String payerType = (String)this.getModel().getValue("payertype", rowIndex);
		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
		if (payerTypeEnum != null) {
			DynamicObject payer = null;
			switch (payerTypeEnum) {
			case SUPPLIER:
				payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "supplier", rowIndex);
				break;
			case CUSTOMER:
				payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "customer", rowIndex);
				break;
			case CASORG:
				payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "casorg", rowIndex);
				break;
			case PAYER:
				payer = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), "payer", rowIndex);
				break;
			case OTHER:
				return;
			default:
				break;
			}
			// A row becomes type "other" when no payer is selected, or when the typed name differs
			// from the payer's trimmed name. The comparison ignores case, so "Alpha" versus
			// "alpha" keeps the payer, while "Alpha Ltd" switches to other.
			boolean isOther = false;
			if (payer == null) {
				isOther = true;
			}
			if (payer != null) {
				String payerStr = payer.getLocaleString("name").toString()
						.trim();
				if (!payerStr.equalsIgnoreCase(payerName)) {
					isOther = true;
				}
			}
			if (isOther) {
				IDataModel model = this.getModel();
				// 设置付款方类型
				ReimbursePayerAcctUtils.setValueDIY(model, "payertype",
						PayerTypeEnum.OTHER.getType(), rowIndex);
				
				model.beginInit();
				
				IDataEntityProperty property = model.getProperty("supplier");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(model, "supplier", null,
							rowIndex);
				}
				property = model.getProperty("customer");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(model, "customer", null,
							rowIndex);
				}
				property = model.getProperty("casorg");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(model, "casorg", null,
							rowIndex);
				}
				property = model.getProperty("payer");
				if (property != null) {
					ReimbursePayerAcctUtils.setValueDIY(model, "payer", null,
							rowIndex);
				}

				model.endInit();
			}			
		}
	}

	/**
	 * 收款单位更改
	 */
	private void receipterChangeAction() {
		// 更改收款单位后，刷新列表过滤条件
		GlreimReceiptBillHelper.changeReceiptAccount(this.getView(), this.getModel());
	}

	/**
	 * The receipter organisation's internalaccsource parameter, or null when no receipter is set.
	 */
	private String getReceipterInternalAccSource() {
		DynamicObject receipter = (DynamicObject) this.getModel().getValue("receipter");
		return receipter == null ? null : (String) SystemParamServiceHelper.loadAppParameterFromCache(
				new AppParam("0efa1992000000ac", "15", (Long) receipter.getPkValue(), 0L), "internalaccsource");
	}

	/**
	 * 获取结算信息当前行的付款方类型
	 * @return payerType 付款方类型
	 */
	private String getPayerType() {
		EntryGrid entry = (EntryGrid) this.getControl(ENTRY_SETTLE);
		int rowIndex = entry.getEntryState().getFocusRow();// 获取当前焦点行号
		return (String)this.getModel().getValue("payertype", rowIndex);
	}

	/**
	 * 付款方信息F7选择
	 */
	private void selectPayer() {
		// Opens the F7 of the payer field that matches the row's type by clicking that control, so
		// the standard pickers and their filters apply. The "other" type has no picker and does
		// nothing.
		String payerType = getPayerType();
		if (org.apache.commons.lang3.StringUtils.isBlank(payerType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择付款方类型。",
							"GlreimReceiptBillFormPlugin_7", "fi-fr-formplugin"));
			return;
		}
		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
		if (payerTypeEnum != null) {
			BasedataEdit basedataEdit = null;
			switch (payerTypeEnum) {
			case SUPPLIER:
				basedataEdit = (BasedataEdit) this.getControl("supplier");
				break;
			case CUSTOMER:
				basedataEdit = (BasedataEdit) this.getControl("customer");
				break;
			case CASORG:
				basedataEdit = (BasedataEdit) this.getControl("casorg");
				break;
			case PAYER:
				basedataEdit = (BasedataEdit) this.getControl("payer");
				break;
			case OTHER:
				return;
			}
			if (basedataEdit != null) {
				basedataEdit.click();
			}
		}
	}

	/**
	 * 付款方账户F7选择
	 */
	private void selectAccountByPayer() {

		IDataModel model = this.getModel();

		// Requires a payer type and a chosen payer. The account list is then built by
		// showBankInfo.
		String payerType = getPayerType();
		if (org.apache.commons.lang3.StringUtils.isBlank(payerType)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择付款方类型。",
							"GlreimReceiptBillFormPlugin_7",
							"fi-fr-formplugin"));
			return;
		}

		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
		if (payerTypeEnum != null) {
			DynamicObject payer = null;
			switch (payerTypeEnum) {
			case SUPPLIER:
				payer = (DynamicObject) model.getValue("supplier");
				break;
			case CUSTOMER:
				payer = (DynamicObject) model.getValue("customer");
				break;
			case CASORG:
				payer = (DynamicObject) model.getValue("casorg");
				break;
			case PAYER:
				payer = (DynamicObject) model.getValue("payer");
				break;
			case OTHER:
				return;
			}

			if (payer == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择付款方。",
								"GlreimReceiptBillFormPlugin_3", "fi-fr-formplugin"));
				return;
			}

			if (payer != null) {
				showBankInfo(payerType, payer);
			}
		}
	}
	/**
	 * 收款账号页面 - 收款方账户F7选择
	 */
	private void selectReceipterAccountByReceipter() {
		// The receipter's accounts are listed per currency, so both the receipter and the currency
		// must be set before the list opens.
		DynamicObject receipter = (DynamicObject)this.getModel().getValue("receipter");
		if (receipter == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择收款方。",
							"GlreimReceiptBillFormPlugin_8", "fi-fr-formplugin"));
			return;
		}
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currencyfield");
		if (currency == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“币种”。",
					"GlreimReceiptBillFormPlugin_24", "fi-fr-formplugin"));
			return;
		}
		ListShowParameter lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(receipter.getPkValue(), currency.getLong("id"));
		if (lsp != null) {
			CloseCallBack closeCallBack = new CloseCallBack(this,
					CALL_BACK_PAGE_RECEIPTERACCOUNTBANK);
			lsp.setCloseCallBack(closeCallBack);
			this.getView().showForm(lsp);
		}
	}

	/**
	 * 显示付款方银行账户信息
	 * @param payerEntityType
	 * @param payer
	 */
	private void showBankInfo(String payerEntityType, DynamicObject payer) {
		// Builds the account list for the payer type and opens it with the payer-account callback.
		// Internal suppliers and customers are routed by the receipter's internalaccsource
		// parameter. The page-cache flags set here tell closedCallBack which key to read on
		// return.
		IDataModel model = this.getModel();

		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
		ListShowParameter lsp = null;

		// 获取币种ID
		DynamicObject currency = (DynamicObject)this.getModel().getValue(
				"currencyfield");
		Long currencyId = 0L;
		if (currency != null) {
			currencyId = currency.getLong("id");
		}
		// The settlement type of the current settlement row narrows organisation account lists.
		int settleEntryRowIndex = model.getEntryCurrentRowIndex(ENTRY_SETTLE);
		DynamicObject settleType = (DynamicObject)model.getValue("settlementtype", settleEntryRowIndex);
		String entityName = this.getModel().getDataEntityType().getName();
		switch (payerTypeEnum) {
			case SUPPLIER:
				DynamicObject supInternalOrg = BaseDataHelper.getInternalOrg(payer);
				if (supInternalOrg == null) {
					lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
				} else {
					String internalAccSource = getReceipterInternalAccSource();
					// With no parameter value, the payer's own bank rows are listed. The cache
					// still records BANK_MESSAGE, so closedCallBack reads entry keys.
					if (org.apache.commons.lang3.StringUtils.isEmpty(internalAccSource)) {
						lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
						this.getPageCache().put("internal_org", "Y");
						this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
					} else {
						if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())) {
							lsp = ListConstructorHelper.getInternalSupplierBankInfoShowParameterV1(supInternalOrg.getPkValue(), settleType, currencyId);
							this.getPageCache().put("internal_org", "Y");
							this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
						} else if  (internalAccSource.equals(InternalAccSourceEnum.BANK_MESSAGE.getValue())) {
							lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
							this.getPageCache().put("internal_org", "Y");
							this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
						} else if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
							List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(supInternalOrg, currencyId);
							// Settlement type code "0", or no settlement type, adds no isvirtual
							// filter. Any other code filters on isvirtual equal to whether the
							// code is "14". So "14" lists only virtual accounts, and another code
							// lists only non-virtual ones.
							if (settleType != null && !StringUtils.equals(settleType.getString("settlementtype"), "0")) {
								bankAccountFilters.add(new QFilter("isvirtual", "=" ,StringUtils.equals(settleType.getString("settlementtype"), "14")));
							}
							List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payer, currencyId);
							FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(
									bankAccountFilters, cusSupFilters, payer, payerTypeEnum, entityName);
							CloseCallBack closeCallBack = new CloseCallBack(this,
									CALL_BACK_PAGE_RECEIPTERACCOUNTBANK_SELFSELECTION);
							fsp.setCloseCallBack(closeCallBack);
							// Self-selection opens its own form with a separate callback and
							// leaves lsp null, so the generic list below is not opened as well.
							this.getView().showForm(fsp);
						}
					}
				}
				break;
			case CUSTOMER:
				// Same routing as the supplier branch, but with the customer bank list builders.
				DynamicObject cusInternalOrg = BaseDataHelper.getInternalOrg(payer);
				if (cusInternalOrg == null) {
					lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
				} else {
					String internalAccSource = getReceipterInternalAccSource();
					if (org.apache.commons.lang3.StringUtils.isEmpty(internalAccSource)) {
						lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
						this.getPageCache().put("internal_org", "Y");
						this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
					} else {
						if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())) {
							lsp = ListConstructorHelper.getInternalCustomerBankInfoShowParameterV1(cusInternalOrg.getPkValue(), settleType, currencyId);
							this.getPageCache().put("internal_org", "Y");
							this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
						} else if  (internalAccSource.equals(InternalAccSourceEnum.BANK_MESSAGE.getValue())) {
							lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
							this.getPageCache().put("internal_org", "Y");
							this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
						} else if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
							List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(cusInternalOrg, currencyId);
							if (settleType != null && !StringUtils.equals(settleType.getString("settlementtype"), "0")) {
								bankAccountFilters.add(new QFilter("isvirtual", "=" ,StringUtils.equals(settleType.getString("settlementtype"), "14")));
							}
							List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payer, currencyId);
							FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(
									bankAccountFilters, cusSupFilters, payer, payerTypeEnum, entityName);
							CloseCallBack closeCallBack = new CloseCallBack(this,
									CALL_BACK_PAGE_RECEIPTERACCOUNTBANK_SELFSELECTION);
							fsp.setCloseCallBack(closeCallBack);
							this.getView().showForm(fsp);
						}
					}
				}
				break;
			case CASORG:
				// Organisation and payer lists need no internal-source routing. closedCallBack
				// reads their primary keys.
				lsp = ListConstructorHelper.getCasOrgBankInfoShowParameterV1(payer.getPkValue(), settleType, currencyId);
				break;
			case PAYER:
				lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payer.getPkValue(), currencyId);
				break;
			default:
				break;			
		}
		if (lsp != null) {
			CloseCallBack closeCallBack = new CloseCallBack(this,
					CALL_BACK_PAGE_PAYERACCOUNTBANK);
			lsp.setCloseCallBack(closeCallBack);
			this.getView().showForm(lsp);
		}
	}

	/**
	 * 设置结算信息分录本位币收款金额
	 * @param recAmount
	 * @param rowIndex
	 */
	private void setStandardRecAmount(BigDecimal recAmount, int rowIndex) {
		// 获取当前汇率
		BigDecimal exchangerate = (BigDecimal)this.getModel().getValue("exchangerate");
		if (exchangerate != null) {
			this.getModel().setValue("standardrecamount", recAmount.multiply(exchangerate), rowIndex);
			// 刷新结算信息本位币收款金额
			this.getView().updateView("settleentry.standardrecamount");
		}
	}

	private void setCasToRecAmount(BigDecimal recAmountSum) {
		// 同步待收款金额
		this.getModel().setValue("castorecamount", recAmountSum);
	}

	/**
	 * 设置记账明细中的本位币收款金额
	 * @param tallyAmount
	 * @param rowIndex
	 */
	private void setStdTallyAmount(BigDecimal tallyAmount, int rowIndex) {
		// 获取当前汇率
		BigDecimal exchangerate = (BigDecimal)this.getModel().getValue("exchangerate");
		if (exchangerate != null) {
			this.getModel().setValue("standardtallyamount", tallyAmount.multiply(exchangerate), rowIndex);
			// 刷新本位币分录
			this.getView().updateView("standardtallyamount", rowIndex);
		}
	}

	/**
	 * 检查结算信息收款金额合计与记账明细收款金额合计是否相等
	 * @param evt
	 */
	private void checkEntryAmount(BeforeItemClickEvent evt) {
		// Skipped when there are no settlement rows. compareTo ignores scale, so 100.0 and 100.00
		// count as equal. Example: settlement 300 + 200 against tally 450 cancels the click.
		DynamicObjectCollection settleentry = this.getModel().getEntryEntity(ENTRY_SETTLE);
		DynamicObjectCollection tallyentry = this.getModel().getEntryEntity(ENTRY_TALLY);

		if (settleentry.size() > 0) {
			// 收款金额
			BigDecimal recAmountSum = new BigDecimal(0);
			for (DynamicObject dyo : settleentry) {
				recAmountSum = recAmountSum.add(dyo.getBigDecimal("recamount"));
			}
			// 记账合计收款金额
			BigDecimal tallyAmountSum = new BigDecimal(0);
			for (DynamicObject dyo : tallyentry) {
				tallyAmountSum = tallyAmountSum.add(dyo.getBigDecimal("tallyamount"));
			}
			if (recAmountSum.compareTo(tallyAmountSum) != 0) {
				this.getView().showTipNotification(ResManager.loadKDString("结算信息与记账明细中的收款金额总额不相等，请检查。", "GlreimReceiptBillFormPlugin_9", "fi-fr-formplugin"));
				evt.setCancel(true);
				return;
			}
		}
	}

	/**
	 * 重新计算核销分录的已核销及在途核销金额，有变动时重置本次核销金额并取消操作
	 * @param evt
	 */
	private void checkCavEntryAmount(BeforeItemClickEvent evt) {
		// 从其他收款单找到相同源单分录已经占用的核销金额
		DynamicObjectCollection cavDatas = this.getModel().getEntryEntity(ENTRY_CAV);
		boolean changedFlag = false;
		for (DynamicObject cavData : cavDatas) {
			String sourceBillNo = cavData.getString("sourcebillno");
			// 获取sourceentryid
			Long entryId = cavData.getLong("sourceentryid");
			BigDecimal payAmount = cavData.getBigDecimal("payamount");
			BigDecimal cavAmount = cavData.getBigDecimal("ccavamount");
			BigDecimal cavRouteAmount = cavData.getBigDecimal("ccavrouteamount");
			Map<String, BigDecimal> result = calCavEntryAmount(sourceBillNo, entryId);
			BigDecimal cavAmountSum = result.get("cavAmountSum");
			BigDecimal cavRouteAmountSum = result.get("cavRouteAmountSum");
			if (cavAmountSum.compareTo(cavAmount) != 0 || cavRouteAmountSum.compareTo(cavRouteAmount) != 0) {
				// 当金额不相等时，更新已核销金额和在途核销金额
				cavData.set("ccavamount", cavAmountSum);
				cavData.set("ccavrouteamount", cavRouteAmountSum);
				// Writable amount = paid amount − written off − in transit − stopped, as when the row
				// was added. Example: 1000 − 300 − 200 − 100 = 400. The current write-off amount is
				// reset to zero.
				cavData.set("cavunpayamount", payAmount.subtract(cavAmountSum).subtract(cavRouteAmountSum)
						.subtract(cavData.getBigDecimal("stoppaymentamount")));
				cavData.set("cavpayamount", BigDecimal.ZERO);
				changedFlag = true;
			}
		}

		if (changedFlag) {
			this.getView().showTipNotification(ResManager.loadKDString("核销付款金额存在变动，请重新填写本次核销金额。", "GlreimReceiptBillFormPlugin_10", "fi-fr-formplugin"));
			this.getView().updateView(ENTRY_CAV);
			evt.setCancel(true);
			return;
		}
	}

	/**
	 * 设置收款金额合计【收款金额】 = 记账合计明细【入账金额】
	 */
	private void setRecAmountSum() {
		// Rebuilds the total from every tally row, so it stays right however many rows there are.
		DynamicObjectCollection tallyentry = this.getModel().getEntryEntity(ENTRY_TALLY);
		BigDecimal tallyAmountSum = new BigDecimal(0);
		for (DynamicObject dyo : tallyentry) {
			tallyAmountSum = tallyAmountSum.add(dyo.getBigDecimal("tallyamount"));
		}
		this.getModel().setValue("recamountsum", tallyAmountSum);
		this.getView().updateView("recamountsum");
	}

	/**
	 * 设置记账合计本位币【本位币收款金额】 = 记账合计明细【本位币入账金额】
	 */
	private void setRecStdAmountSum () {
		// Base-currency counterpart of setRecAmountSum. Writing the total fires its change event,
		// which refreshes the amount label.
		DynamicObjectCollection tallyentry = this.getModel().getEntryEntity(ENTRY_TALLY);
		BigDecimal stdTallyAmountSum = new BigDecimal(0);
		for (DynamicObject dyo : tallyentry) {
			stdTallyAmountSum = stdTallyAmountSum.add(dyo.getBigDecimal("standardtallyamount"));
		}
		this.getModel().setValue("standardrecamountsum", stdTallyAmountSum);
		this.getView().updateView("standardrecamountsum");
	}

	private void showPagePaybillSelc() {
		// Opens the pay-bill selection page as a modal. It passes the source entry ids already
		// present in caventry, together with this bill's number, accounting organisation, request
		// type and currency id.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("fr_paybill_selc");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_PAGE_PAYBILL_SELC));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 设置传到付款单选择页面的参数
		List<Long> entryIds = new ArrayList<>();
		DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_CAV);
		for (DynamicObject dyo : collection) {
			entryIds.add(dyo.getLong("sourceentryid"));
		}
		String billNo = (String)this.getModel().getValue("billno");
		Object accountingOrg = this.getModel().getValue("accountingorg_id");
		Map<String, Object> map = new HashMap<>(4);
		map.put("entryIds", entryIds);
		map.put("billNo", billNo);
		map.put("accountingOrg", accountingOrg);
		map.put("requestbilltype", this.getModel().getValue("requestbilltype"));
		map.put("currencyfield", this.getModel().getValue("currencyfield_id"));
		formShowParameter.setCustomParams(map);

		this.getView().showForm(formShowParameter);
	}

	/**
	 * 将所选付款单分录填入核销分录
	 * @param listSelectedRows
	 */
	private void setCaventry(ListSelectedRowCollection listSelectedRows, IDataModel model) {
		// New rows are appended after the existing write-off rows, and all of them are created up
		// front. The index advances only after a row is filled.
		int rowIndex = model.getEntryEntity(ENTRY_CAV).size();
		model.batchCreateNewEntryRow(ENTRY_CAV, listSelectedRows.size());
		for (ListSelectedRow listSelectedRow : listSelectedRows) {
			try {
				// Each selection is loaded in full to copy header data, then matched to the
				// selected tally row by entry key. If no tally row matches, the row keeps only the
				// header values.
				Long id = (Long)listSelectedRow.getPrimaryKeyValue();
				DynamicObject payDyo = BusinessDataServiceHelper.loadSingle(id, "fr_glreim_paybill");
				String sourceBillNo = payDyo.getString("billno");
				
				model.setValue("sourcebillno", sourceBillNo, rowIndex);
				String desc = payDyo.getString("description");
				// The description is cut to at most 500 characters.
				model.setValue("cdescription", desc.substring(0, desc.length() > 500 ? 500 : desc.length()), rowIndex);
				DynamicObject currencyfield = (DynamicObject)payDyo.get("currencyfield");
				model.setValue("sourcecurrency", currencyfield.getPkValue(), rowIndex);
				DynamicObject localcurrency = (DynamicObject)payDyo.get("localcurrency");
				model.setValue("sourcelocalcurrency", localcurrency.getPkValue(), rowIndex);
				// 汇率
				BigDecimal exchangerate = payDyo.getBigDecimal("exchangerate");

				// 遍历付款单记账明细，找到所选分录
				DynamicObjectCollection tallyDetails = payDyo.getDynamicObjectCollection("tallydetails");
				for (DynamicObject tallyDetail : tallyDetails) {
					// 获取记账明细分录ID
					Long entryId = tallyDetail.getLong("id");
					// 设置sourceentryid:
					if (!entryId.equals(listSelectedRow.getEntryPrimaryKeyValue())) {
						continue;
					}
					model.setValue("sourceentryid", entryId, rowIndex);
					// 设置业务类型明细
					model.setValue("cbiztypedetail", tallyDetail.get("bizdetailtype"), rowIndex);
					// 设置业务日期
					model.setValue("cbusinessdate", tallyDetail.getDate("bizdate_t"), rowIndex);
					// 设置付款金额
					BigDecimal tallyamount = tallyDetail.getBigDecimal("tallyamount");
					model.setValue("payamount", tallyamount, rowIndex);
					// 设置本位币付款金额
					if (exchangerate != null && tallyamount != null) {
						model.setValue("standardpayamount", tallyamount.multiply(exchangerate), rowIndex);
					}
					// 设置已核销金额和在途核销金额
					Map<String, BigDecimal> result = calCavEntryAmount(sourceBillNo, entryId);
					model.setValue("ccavamount", result.get("cavAmountSum"), rowIndex);
					model.setValue("ccavrouteamount", result.get("cavRouteAmountSum"), rowIndex);
					// 设置可核销金额
					BigDecimal rowTallyAmount = tallyDetail.getBigDecimal("tallyamount");
					BigDecimal stopPaymentAmount = tallyDetail.getBigDecimal("stoppaymentamount");
					model.setValue("stoppaymentamount", stopPaymentAmount, rowIndex);
					// Writable amount = tally amount − written off − in transit − stopped.
					// Example: 1000 − 300 − 200 − 100 = 400.
					model.setValue("cavunpayamount",
							rowTallyAmount.subtract(result.get("cavAmountSum")).subtract(result.get("cavRouteAmountSum")).subtract(stopPaymentAmount),
							rowIndex);
					break;
				}
				rowIndex++;
			} catch (Exception e) {
				// A failed selection deletes its pre-created row without advancing the index, so
				// the next selection reuses that position and the remaining rows still fill in.
				model.deleteEntryRow(ENTRY_CAV, rowIndex);
				log.error("GlreimReceiptBillFormPlugin setCaventry exception=" + e);
				this.getView().showTipNotification(ResManager.loadKDString("待核销单据存在数据异常，请联系管理员查看日志。其它单据已正常导入。", "GlreimReceiptBillFormPlugin_11", "fi-fr-formplugin"));
			}
		}
	}

	/**
	 * Sums cavpayamount across other receipt bills that write off the same source entry. Bills
	 * with the same billno are excluded. When no bill matches, both sums are zero.
	 */
	private Map<String, BigDecimal> calCavEntryAmount(String sourceBillNo, Long entryId) {
		Map<String, BigDecimal> result = new HashMap<>(8);
		// 获取核销了同一源单的其他收款单
		QFilter sameSourceFilter = new QFilter("caventry.sourcebillno", "=", sourceBillNo);
		String billNo = (String)this.getModel().getValue("billno");
		QFilter otherBillFilter = new QFilter("billno", "!=", billNo);
		DynamicObjectCollection recDyos = QueryServiceHelper.query("fr_glreim_recbill",
				"billstatus, caventry.sourceentryid, caventry.cavpayamount", new QFilter[] { sameSourceFilter, otherBillFilter });

		BigDecimal cavAmountSum = new BigDecimal(0);
		BigDecimal cavRouteAmountSum = new BigDecimal(0);
		if (recDyos.size() > 0) {
			for (DynamicObject recDyo : recDyos) {
				if(!entryId.equals(recDyo.getLong("caventry.sourceentryid"))) {
					continue;
				}
				String billStatus = recDyo.getString("billstatus");
				BigDecimal cavPayAmount = recDyo.getBigDecimal("caventry.cavpayamount");
				// Status "D" counts toward the written-off total, and A, B, C and E toward the
				// in-transit total. Rows with any other status are left out of both.
				if ("D".equals(billStatus)) {
					// 已审核的计入已核销金额
					cavAmountSum = cavAmountSum.add(cavPayAmount);
				}else if("A".equals(billStatus) || "B".equals(billStatus) || "C".equals(billStatus)
						|| "E".equals(billStatus)) {
					// 其余流程中的计入在途核销金额
					cavRouteAmountSum = cavRouteAmountSum.add(cavPayAmount);
				}
			}
		}
		result.put("cavAmountSum", cavAmountSum);
		result.put("cavRouteAmountSum", cavRouteAmountSum);
		return result;
	}

	/**
	 * 检查汇率日期不晚于记账日期
	 */
	private void checkExrateDate(Object newVal, Object oldVal) {
		// Clearing is undone by writing the old value back. That write re-enters propertyChanged
		// with the old date, which is then checked against the tally date in turn.
		if (newVal == null) {
			this.getPageCache().put("clearExRateDate", "clearExRateDate");
			this.getModel().setValue("exratedate", oldVal);
			this.getView().showTipNotification(
					ResManager.loadKDString("汇率日期不能清空。",
							"GlreimReceiptBillFormPlugin_12", "fi-fr-formplugin"));
			return;
		}

		Date exrateDate = (Date)newVal;
		Date tallyDate = (Date)this.getModel().getValue("tallydate");
		// Without a tally date no ordering check is made.
		if (tallyDate == null) {
			return;
		}
		if (exrateDate.after(tallyDate)) {
			this.getModel().setValue("exratedate", oldVal);
			this.getView().showTipNotification(ResManager.loadKDString(
							"汇率日期不得晚于记账日期。",
							"GlreimReceiptBillFormPlugin_13", "fi-fr-formplugin"));
		}
	}

	/**
	 * 检查汇率表所选类型不能为空
	 */
	private void checkExrateTable(Object newVal, Object oldVal) {
		// As with the rate date, clearing restores the old table, and the restore fires the
		// exratetable change again.
		if (newVal == null) {
			this.getPageCache().put("clearExRateTable", "clearExRateTable");
			this.getModel().setValue("exratetable", oldVal);
			this.getView().showTipNotification(
					ResManager.loadKDString("汇率表不能清空。",
							"GlreimReceiptBillFormPlugin_14", "fi-fr-formplugin"));
			return;
		}
	}

	/**
	 * 检查币种属性
	 */
	private void checkCurrency(Object newVal, Object oldVal) {
		IDataModel model = this.getModel();
		// 不允许清空
		if (newVal == null) {
			this.getPageCache().put("clearCurrencyField", "clearCurrencyField");
			this.getModel().setValue("currencyfield", oldVal);
			this.getView().showTipNotification(
					ResManager.loadKDString("币种不允许清空。",
							"TallyApplyBillPlugin_8", "fi-fr-formplugin"));
		} else {
			// 清空后回填原币种引起的变更不做处理
			if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.getPageCache().get("clearCurrencyField"))) {
				this.getPageCache().remove("clearCurrencyField");
				return;
			}
			// 当更改币种时，删除核销分录
			this.getModel().deleteEntryData(ENTRY_CAV);
			// 当币种改变时，结算信息下的对方账户及对方银行均被清空
			int entryRowCount = model.getEntryRowCount(ENTRY_SETTLE);
			for(int i = 0;i < entryRowCount;i++) {
				model.setValue("payeraccount", null, i);
				model.setValue("payeraccountid", null, i);
				model.setValue("payerbank", null, i);
			}
		}
	}

	/**
	 * 检查核销分录本次核销金额不能大于可核销金额
	 */
	private void checkCavpayamountScope(BigDecimal cavpayamount, ChangeData changeData) {
		// Only an edit above the writable amount is checked. With a writable amount of zero or
		// more, the edit is reverted. With a negative writable amount, it is reverted when either
		// value is null or when a non-zero amount replaces zero. Example: writable −50, old 0, new
		// 10 is reverted; old 20, new 30 is kept.
		int rowIndex = changeData.getRowIndex();// 获取当前修改的行号
		DynamicObject dyo = this.getModel().getEntryRowEntity(ENTRY_CAV, rowIndex);
		BigDecimal cavunpayamount = dyo.getBigDecimal("cavunpayamount");
		if (cavpayamount.compareTo(cavunpayamount) > 0) {
			if(cavunpayamount.compareTo(BigDecimal.ZERO)<0){
				Object oldValue = changeData.getOldValue();
				Object newValue = changeData.getNewValue();
				if(oldValue != null && newValue != null){
					BigDecimal oldDecimal = new BigDecimal(oldValue.toString());
					BigDecimal newDecimal = new BigDecimal(newValue.toString());
					if(newDecimal.compareTo(BigDecimal.ZERO) != 0 && newDecimal.compareTo(BigDecimal.ZERO) != 0 && oldDecimal.compareTo(BigDecimal.ZERO) == 0) {
						getModel().setValue("cavpayamount", changeData.getOldValue(), rowIndex);
						this.getView().showTipNotification(ResManager.loadKDString("本次核销金额应小于等于可核销金额。", "GlreimReceiptBillFormPlugin_15", "fi-fr-formplugin"));
					}			
				}else{
					getModel().setValue("cavpayamount", changeData.getOldValue(), rowIndex);
					this.getView().showTipNotification(ResManager.loadKDString("本次核销金额应小于等于可核销金额。", "GlreimReceiptBillFormPlugin_15", "fi-fr-formplugin"));
				}
			}else{
				getModel().setValue("cavpayamount", changeData.getOldValue(), rowIndex);
				this.getView().showTipNotification(ResManager.loadKDString("本次核销金额应小于等于可核销金额。", "GlreimReceiptBillFormPlugin_15", "fi-fr-formplugin"));
			}
		}
	}

	private void checkCasOpsStatus(BeforeItemClickEvent evt) {

		// Reads the saved bill, not the form. Cash received plus claimed must be zero for unaudit
		// to proceed. Example: 0 + 150 cancels.
		QFilter qFilter = new QFilter("id", "=",
				this.getModel().getValue("id"));
		DynamicObject recDyo = QueryServiceHelper.queryOne(
				"fr_glreim_recbill",
				EntityField.buildSelectField(new String[] { "casrecamount",
						"claimamount" }), new QFilter[] { qFilter });
		// 取现金已收总金额
		BigDecimal casRecAmount = recDyo.getBigDecimal("casrecamount");
		// 取已认领金额
		BigDecimal claimAmount = recDyo.getBigDecimal("claimamount");
		// 已收款/已认领总金额
		BigDecimal sum = casRecAmount.add(claimAmount);
		if (sum.compareTo(BigDecimal.ZERO) > 0) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString(
									"已被认领或收款的单据无法反审核。",
									"GlreimReceiptBillFormPlugin_16",
									"fi-fr-formplugin"));
			evt.setCancel(true);
			return;
		}

	}

	/**
	 * A copy must not keep the original's write-off, cash write-back or received amounts.
	 * castorecamount restarts at the full receipt total.
	 */
	private void clearDataWhenCopy() {
		// 当复制时，清空从原单复制过来的多余分录和头
		this.getModel().deleteEntryData(ENTRY_CAV);
		this.getModel().deleteEntryData(ENTRY_CASWRITEBACK);
		this.getModel().setValue("casrecamount", null);
		this.getModel().setValue("claimamount", null);
		this.getModel().setValue("castorecamount", this.getModel().getValue("recamountsum"));

	}

	/**
	 * 按汇率重算结算信息和记账明细的本位币金额
	 */
	private void setStdAmount(BigDecimal exchangeRate) {

		// Rows are written with set(), which fires no change events. Grids are refreshed
		// explicitly, and callers must rebuild the header base total afterwards.
		DynamicObjectCollection settleEntry = this.getModel().getEntryEntity(ENTRY_SETTLE);
		for (DynamicObject settle : settleEntry) {
			settle.set("standardrecamount", settle.getBigDecimal("recamount").multiply(exchangeRate));
		}
		this.getView().updateView(ENTRY_SETTLE);
		
		DynamicObjectCollection tallyEntry = this.getModel().getEntryEntity(ENTRY_TALLY);
		for (DynamicObject tally : tallyEntry) {
			tally.set("standardtallyamount", tally.getBigDecimal("tallyamount").multiply(exchangeRate));
		}
		this.getView().updateView(ENTRY_TALLY);
	}

	private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
		IDataModel model = this.getModel();
		BigDecimal stdRecAmtSum = (BigDecimal)model.getValue("standardrecamountsum");
		BigDecimal stdRecAmt = (BigDecimal)model.getValue("standardrecamount");

		if (stdRecAmtSum != null) {
			// precision − scale counts the digits before the decimal point. Example:
			// 12345678901234.50 has precision 16 and scale 2, which gives 14; that exceeds 13 and
			// cancels the save. 0.05 gives −1.
			int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();

			if (length > 13) {
				this.getView().showTipNotification(ResManager.loadKDString("记账合计金额（本位币）、记账明细-收款金额（本位币）超出限制。", "GlreimReceiptBillFormPlugin_17", "fi-fr-formplugin"));
				evt.setCancel(true);

				return;
			}
		}

		if (stdRecAmt != null) {
			int length = stdRecAmt.precision() - stdRecAmt.scale();

			if (length > 13) {
				this.getView().showTipNotification(ResManager.loadKDString("结算信息-收款金额（本位币）大小超出限制。", "GlreimReceiptBillFormPlugin_18", "fi-fr-formplugin"));
				evt.setCancel(true);

				return;
			}
		}
	}

	/**
	 * 清空对方账户ID
	 */
	private void clearPayerAccountId(int rowIndex) {
		IDataModel model = this.getModel();
		model.setValue("payeraccountid", null, rowIndex);
	}

	/**
	 * 报账业务类型发生变化, 记账明细业务类型明细清空
	 */
	private void clearBizTypeDetail() {
		// Row values are written with set(), so no change events fire. The grid is refreshed once
		// at the end.
		IDataModel model = this.getModel();
		DynamicObjectCollection tallyEntry = model.getEntryEntity(ENTRY_TALLY);
		for (DynamicObject row : tallyEntry) {
			row.set("tbiztypedetail", null);
		}
		this.getView().updateView(ENTRY_TALLY);
	}

	/**
	 * 收款方，收款金额显示赋值
	 */
	private void initLableValue(String caller) {
		// Formats the base-currency total with the local currency's sign. A precision of 0 is
		// treated as 10 decimals. Non-zero amounts are rounded half-up, so with precision 2,
		// 10.005 becomes 10.01. Zero is shown as 0.0.
		IDataModel dataModel = this.getModel();
		DynamicObject currency = (DynamicObject)dataModel.getValue("localcurrency");
		if (currency != null) {
			String sign = currency.getString("sign");
			int precision = currency.getInt("amtprecision");
			if (precision == 0) {
				// 精度未定义时，设置为10
				precision = 10;
			}
			BigDecimal amount = (BigDecimal)dataModel.getValue("standardrecamountsum");
			Label lbAmountVal = (Label)this.getControl("lbamountval");
			String val = null;
			if (BigDecimal.ZERO.compareTo(amount) != 0) {
				amount = amount.setScale(precision, RoundingMode.HALF_UP);
				val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, amount);
			} else {
				val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.0));
			}
			lbAmountVal.setText(val);
		}
		DynamicObject receipter = (DynamicObject)dataModel.getValue("receipter");
		if (receipter != null) {
			Label lbReceipterVal = (Label)this.getControl("lbreceipterval");
			lbReceipterVal.setText(receipter.getString("name"));
		}
	}

	/**
	 * Called from the standardrecamountsum change. Unlike initLableValue it shows the new total
	 * without rescaling it.
	 */
	private void initLbAmountValue(BigDecimal stdAmountSum) {
		IDataModel dataModel = this.getModel();
		DynamicObject currency = (DynamicObject)dataModel
				.getValue("localcurrency");
		if (currency != null) {
			String sign = currency.getString("sign");
			Label lbAmountVal = (Label)this.getControl("lbamountval");
			String val = null;
			if (BigDecimal.ZERO.compareTo(stdAmountSum) != 0) {
				val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, stdAmountSum);
			} else {
				val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign,
						BigDecimal.valueOf(0.0));
			}
			lbAmountVal.setText(val);
		}
	}

	private void initLbReceipterValue(DynamicObject receipter) {
		Label lbReceipterVal = (Label)this.getControl("lbreceipterval");
		if (receipter != null) {
			lbReceipterVal.setText(receipter.getString("name"));
		} else {
			// 收款方清空时，文本设为空。
			lbReceipterVal.setText(null);
		}
	}

	/**
	 * 设置收款方账户控件的显示。
	 */
	private void setReceipterBankVisible() {
		// The receipter bank control is shown only when receipterbank holds a value.
		IDataModel model = this.getModel();
		DynamicObject receipterBank = (DynamicObject)model.getValue("receipterbank");
		BasedataEdit receipterBankField = (BasedataEdit)this.getView().getControl("receipterbank");

		if (receipterBank == null) {
			// 设置收款方账户控件不显示
			receipterBankField.setVisible(null, false);
		} else {
			// 设置收款方账户控件显示
			receipterBankField.setVisible(null, true);
		}

	}

	private QFilter getPayerInfoF7QFilter() {

		// Lists payer records that the current user created, names as payer, or has among the
		// userid entries.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		QFilter filter = new QFilter("creator", "=", userId);
		filter = filter.or("payer", "=", userId);
		filter = filter.or("userid.fbasedataid", "=", userId);
		return filter;

	}

	/**
	 * 按钮控制
	 */
	private void setButtonVisible() {
		/** 单据当前状态 */
		String billStatus = (String)this.getModel().getValue("billstatus");

		IFormView view = this.getView();

		switch (billStatus) {
			case "A":
				view.setEnable(Boolean.FALSE, new String[] { "bar_invalid" });
				view.setEnable(Boolean.TRUE, new String[] { "bar_del" });
				view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });
				view.setVisible(Boolean.FALSE, new String[] { "viewimage" });
				view.setVisible(Boolean.FALSE, new String[] { "viewflow" });
				view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });
				view.setVisible(Boolean.FALSE, new String[] { "bar_track" });
				view.setVisible(Boolean.TRUE, new String[] { BAR_SAVE });
				view.setVisible(Boolean.TRUE, new String[] { "bar_del" });
				view.setVisible(Boolean.TRUE, new String[] { BAR_SUBMIT });
				view.setEnable(Boolean.TRUE, new String[] { "contentpanelflex" });
				view.setEnable(Boolean.TRUE, new String[] { "userinfoflex1",
						"flex_deptinfo", "flex_billno", "bizhidden",
						"flex_billno11", "bizinfo" });
				view.setEnable(Boolean.TRUE, new String[] { "advconap3",
						"advconap31", ENTRY_CASWRITEBACK, "advconap311",
						"attachmentpanel", "fs_voucherinfo" });
				view.setVisible(Boolean.FALSE, new String[] {"paidamt", "payingamt", "unpayamt", "bar_receivepushpay"});
				break;
			case "B":
				view.setEnable(Boolean.TRUE, new String[] { "bar_audit" });
				view.setEnable(Boolean.FALSE, new String[] { BAR_UNAUDIT });
				view.setEnable(Boolean.TRUE, new String[] { "bar_invalid" });
				view.setEnable(Boolean.FALSE, new String[] { "bar_del" });
				view.setVisible(Boolean.TRUE, new String[] { "viewimage" });
				view.setVisible(Boolean.TRUE, new String[] { "viewflow" });
				view.setVisible(Boolean.TRUE, new String[] { "bar_audit" });
				view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });
				view.setVisible(Boolean.FALSE, new String[] { "bar_track" });
				view.setVisible(Boolean.TRUE, new String[] { "bar_del" });
				view.setEnable(Boolean.TRUE, new String[] {RESOURCEBILLNO_LABLE});
				view.setVisible(Boolean.FALSE,new String[]{"paidamt","payingamt","unpayamt","bar_receivepushpay"});
				break;
			case "C":
				view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });
				view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });
				view.setVisible(Boolean.FALSE, new String[] { "bar_track" });
				view.setEnable(Boolean.TRUE, new String[] {RESOURCEBILLNO_LABLE});
				view.setVisible(Boolean.FALSE,new String[]{"paidamt","payingamt","unpayamt","bar_receivepushpay"});
				break;
			case "D":
				view.setEnable(Boolean.FALSE, new String[] { "bar_audit" });
				view.setEnable(Boolean.TRUE, new String[] { BAR_UNAUDIT });
				view.setVisible(Boolean.FALSE, new String[] { BAR_SUBMIT });
				view.setVisible(Boolean.FALSE, new String[] { BAR_SAVE });
				view.setVisible(Boolean.FALSE, new String[] { "bar_del" });
				view.setVisible(Boolean.TRUE, new String[] { "viewimage" });
				view.setVisible(Boolean.TRUE, new String[] { "viewflow" });
				view.setVisible(Boolean.TRUE, new String[] { "creatvoucher" });
				view.setVisible(Boolean.TRUE, new String[] { "bar_track" });

				view.setEnable(Boolean.FALSE, new String[] { "advconap3",
						"advconap31", ENTRY_CASWRITEBACK, "advconap311",
						"attachmentpanel", "fs_voucherinfo" });
				view.setEnable(Boolean.FALSE, new String[] { "userinfoflex1",
						"flex_deptinfo", "flex_billno", "bizhidden",
						"flex_billno11", "bizinfo" });
				view.setEnable(Boolean.TRUE, new String[] {RESOURCEBILLNO_LABLE});
				view.setVisible(Boolean.TRUE, new String[] {"paidamt", "payingamt", "unpayamt", "bar_receivepushpay"});
				break;
			case "E":
				view.setVisible(Boolean.TRUE, new String[] { "bar_del" });
				view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });
				view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });
				view.setVisible(Boolean.TRUE, new String[] { "bar_track" });
				view.setEnable(Boolean.FALSE, new String[] { "bar_del" });
				view.setEnable(Boolean.TRUE, new String[] { "bar_invalid" });
				view.setEnable(Boolean.TRUE, new String[] { RESOURCEBILLNO_LABLE });
				view.setVisible(Boolean.FALSE,new String[]{"paidamt","payingamt","unpayamt","bar_receivepushpay"});
				break;
			case "F":
				view.setVisible(Boolean.FALSE, new String[] { BAR_SUBMIT });
				view.setVisible(Boolean.FALSE, new String[] { "bar_audit" });
				view.setVisible(Boolean.FALSE, new String[] { BAR_SAVE });
				view.setVisible(Boolean.FALSE, new String[] { "bar_del" });
				view.setVisible(Boolean.FALSE, new String[] { "creatvoucher" });
				view.setVisible(Boolean.FALSE, new String[] { "bar_track" });

				view.setEnable(Boolean.FALSE, new String[] { "advconap3",
						"advconap31", ENTRY_CASWRITEBACK, "advconap311",
						"attachmentpanel", "fs_voucherinfo" });
				view.setEnable(Boolean.FALSE, new String[] { "userinfoflex1",
						"flex_deptinfo", "flex_billno", "bizhidden",
						"flex_billno11", "bizinfo" });
				view.setEnable(Boolean.TRUE, new String[] {RESOURCEBILLNO_LABLE});
				view.setVisible(Boolean.FALSE,new String[]{"paidamt","payingamt","unpayamt","bar_receivepushpay"});
				break;
		}

		/*
		 * 当前单据是dhc的单据，不展示凭证，审核，反审核
		 */
		if (DHC_APPID.equals(this.getPageCache().get("appId"))) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_audit",
					BAR_UNAUDIT, "creatvoucher", "previewvoucher", "deletevoucher" });
		}
	}
	
	/**
	 * 前往收款处理单
	 * @param evt
	 */
	private void showRecBillPage(BeforeItemClickEvent evt) {
		// recbillno holds downstream receipt bill numbers separated by commas. Without the
		// permission item, or with a blank value, the click is cancelled with a message.
		String recBillNOs = (String)this.getModel().getValue("recbillno");

		// 判断是否有下查收款处理的权限
		boolean checkPerm = PermissionServiceHelper.checkPermission(
				Long.valueOf(RequestContext.get().getCurrUserId()), "fr", "fr_glreim_recbill", "2T15P15SLIWS");
		if (!checkPerm) {
			this.getView().showErrorNotification(ResManager.loadKDString(
					"无“下查收款处理”的权限，请联系管理员。", "GlreimReceiptBillFormPlugin_21", "fi-fr-formplugin"));
			evt.setCancel(true);

			return;
		}
		
		// 判断下游收款处理单是否为空
		if (org.apache.commons.lang3.StringUtils.isBlank(recBillNOs)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("暂无下游收款处理单。",
							"GlreimReceiptBillFormPlugin_19", "fi-fr-formplugin"));
			evt.setCancel(true);
			return;
		}
		
		List<String> recBillNOList = GLRecBillHelper.splitStringByComma(recBillNOs);
		int recBillNOSize = recBillNOList.size();
		// Exactly one number opens that bill's form after looking up its id. An unknown number
		// cancels with a message. Several numbers open a filtered list instead. If the split
		// yields none, nothing opens.
		if (recBillNOSize == 1) {
			// 根据单据号查找收款处理单
			DynamicObject[] recBillArray = GLRecBillHelper.queryRecBillByNOs(recBillNOList);

			// recBillArray未找到值, 代表下游收款处理不存在或单据号有误
			if (ArrayUtils.isEmpty(recBillArray)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("下游收款处理不存在或单据号有误，请手动更新下游收款处理单据号。如仍有误，请联系管理员。",
								"GlreimReceiptBillFormPlugin_20", "fi-fr-formplugin"));
				evt.setCancel(true);
				
				return;
			}
			
			Long pkId = recBillArray[0].getLong("id");
			
			// 收款处理单只有一条，在收款处理单页面打开供查看
			this.showRecBill(pkId);
		} else if (recBillNOSize > 1) {
			// 收款处理单有多条，在收款处理单列表页面打开供查看
			this.showRecList(recBillNOList);
		}
	}
	
	/**
	 * 在收款处理单页面打开展示
	 * @param pkId
	 */
	private void showRecBill(Long pkId) {
		BillShowParameter billShowParameter = new BillShowParameter();
		this.initRecBillShowParameter(billShowParameter, pkId);
		
		this.getView().showForm(billShowParameter);
	}
	
	/**
	 * 在收款处理单列表页面打开展示
	 * @param recBillNOList
	 */
	private void showRecList(List<String> recBillNOList) {
		ListShowParameter listShowParameter = new ListShowParameter();
		this.initRecListShowParameter(listShowParameter, recBillNOList);
		
		this.getView().showForm(listShowParameter);
	}
	
	/**
	 * 设定收款单显示参数
	 * @param billShowParameter
	 * @param pkId
	 */
	private void initRecBillShowParameter(BillShowParameter billShowParameter, Long pkId) {
		// Opens the receipt bill read-only in a new main tab.
		billShowParameter.setFormId(CAS_REC_BILL);
		billShowParameter.setPkId(pkId);
		billShowParameter.setStatus(OperationStatus.VIEW); //查看态
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	}
	
	/**
	 * 设定收款单列表显示参数
	 * @param listShowParameter
	 * @param recBillNOList
	 */
	private void initRecListShowParameter(
			ListShowParameter listShowParameter, List<String> recBillNOList) {
		// Shows the generic list bound to the receipt bill, filtered to the given numbers, with
		// the custom list plugin added.
		listShowParameter.setFormId(BOS_LIST_FORM_ID);
		listShowParameter.setBillFormId(CAS_REC_BILL);
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//新增tab
		
		ListFilterParameter filterParameter = new ListFilterParameter();
		filterParameter.setFilter(GLRecBillHelper.assembleRecBillQFilter(recBillNOList));
		listShowParameter.setListFilterParameter(filterParameter);
		
		// 添加收款单列表自定义插件
		listShowParameter.addCustPlugin(CAS_REC_BILL_CUSTOM_LIST_PLUGIN);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String name = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if (ENTRY_TALLY.equals(name)) {
			BigDecimal totalAmount = (BigDecimal) model.getValue("recamountsum");
			BigDecimal standardRecAmountSum = (BigDecimal) model.getValue("standardrecamountsum");
			RowDataEntity[] rowEntities = e.getRowDataEntities();
			boolean recAmountFlag = false;
			boolean standardRecAmountFlag = false;
			for (RowDataEntity rowEntity : rowEntities) {
				DynamicObject row = rowEntity.getDataEntity();
				BigDecimal amount = row.getBigDecimal("tallyamount");
				if (amount.compareTo(BigDecimal.ZERO) != 0) {
					totalAmount = totalAmount.add(amount);
					recAmountFlag = true;
				}
				BigDecimal standardTallyAmount = row.getBigDecimal("standardtallyamount");
				if (standardTallyAmount.compareTo(BigDecimal.ZERO) != 0) {
					standardRecAmountSum = standardRecAmountSum.add(standardTallyAmount);
					standardRecAmountFlag = true;
				}
			}
			if (recAmountFlag) {
				model.setValue("recamountsum", totalAmount);
			}
			if (standardRecAmountFlag) {
				model.setValue("standardrecamountsum", standardRecAmountSum);
			}
		}
		if (org.apache.commons.lang3.StringUtils.equals(ENTRY_SETTLE, name)) {
			// 设置结算信息分录内客户供应商可见性
			setEntryInternalCusSupVisible();
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String name = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if (ENTRY_TALLY.equals(name)) {
			int rowCount = model.getEntryRowCount(ENTRY_TALLY);
			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal standardRecAmountSum = BigDecimal.ZERO;
			for (int i = 0; i < rowCount; i++) {
				BigDecimal amount = (BigDecimal)model.getValue("tallyamount", i);
				totalAmount = totalAmount.add(amount);
				BigDecimal standardTallyAmount = (BigDecimal)model.getValue("standardtallyamount", i);
				standardRecAmountSum = standardRecAmountSum.add(standardTallyAmount);
			}
			model.setValue("recamountsum", totalAmount);
			model.setValue("standardrecamountsum", standardRecAmountSum);
		}
		if (org.apache.commons.lang3.StringUtils.equals(ENTRY_SETTLE, name)) {
			// 设置结算信息分录内客户供应商可见性
			setEntryInternalCusSupVisible();
		}
	}
	
	/**
	 * Loads every business type usable by the department and checks whether the id is among them.
	 */
	private boolean isBiztypeUseable(Long deptId, Long biztypeId) {
		QFilter biztypeFilterByID = getUseableBiztypeQFilter(deptId);
		DynamicObject[] useableBiztypes = BusinessDataServiceHelper.load("bd_businessitem", "id,number", new QFilter[] { biztypeFilterByID });
		List<Long> useableBiztypeId = new ArrayList<>(10);
		for (DynamicObject useableBiztype : useableBiztypes) {
			useableBiztypeId.add(Long.parseLong(useableBiztype.getPkValue().toString()));
		}
		return useableBiztypeId.contains(biztypeId);
	}
	
	/**
	 * 获取可用的报账业务类型基础资料过滤条件
	 * @param deptId
	 * @return
	 */
	private QFilter getUseableBiztypeQFilter(Long deptId) {
		// Usable means linked to the receipt bill type, and either linked to the department or
		// linked to no department, and enabled, and a leaf. An empty bill-type link set matches
		// nothing.
		Set<Long> relatedBusItemPks = getRelatedBusItemsByBillType();
		QFilter treeFilter = new QFilter("id", "in", relatedBusItemPks);
		treeFilter.and(new QFilter("id", "in", getRelatedBusItemsByDept(deptId))
				.or(new QFilter("id", "in", getNoRelatedBusItemsByDept())));
		treeFilter.and(new QFilter("enable", "=", true));
		treeFilter.and(new QFilter("isleaf", "=", true));
		return treeFilter;
	}
	
	/**
	 * 获取单据类型中已经选择了的报账业务类型
	 * @return
	 */
	public Set<Long> getRelatedBusItemsByBillType() {
		// Only the first matching bill type is used. With none found, the result is empty.
		Set<Long> relatedBusItemPks = new HashSet<>();
		QFilter filter = new QFilter("number", "=", "fr_glreim_recbill");
		DynamicObject[] billTypes = BusinessDataServiceHelper.load("er_billtype", "id,number", new QFilter[] { filter });
		// 取查询结果的第一个单据类型
		List<Long> billTypeId = new ArrayList<>(10);
		for (DynamicObject billType : billTypes) {
			billTypeId.add(Long.parseLong(billType.getPkValue() + ""));
		}
		if (billTypeId.size() > 0) {
			QFilter typeFilter = new QFilter("billtype", "=", billTypeId.get(0));
			DynamicObjectCollection relatedBusItems = QueryServiceHelper
					.query("bd_businessitembill", businessItemKey, new QFilter[] { typeFilter });
			if (relatedBusItems != null && relatedBusItems.size() > 0) {
				for (DynamicObject dyn : relatedBusItems) {
					relatedBusItemPks.add(dyn.getLong(businessItemKey));
				}
			}
		}
		return relatedBusItemPks;
	}

	/**
	 * 获取部门关联的报账业务类型基础资料
	 * @param deptId
	 * @return
	 */
	private static List<Long> getRelatedBusItemsByDept(Long deptId) {
		List<Long> relBusItemPks = new ArrayList<>(10);
		// Relations are looked up for the department together with the organisations that
		// getAdminOrgRelation returns for it.
		List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(deptId), true);
		allOrgs.add(deptId);
		DynamicObject[] reldepts = BusinessDataServiceHelper.load("bd_busitemreldept", "businessitem, relorg", new QFilter[] {new QFilter("relorg", "in", allOrgs)});
		for (DynamicObject item : reldepts) {
			DynamicObject busItem = (DynamicObject)item.get(businessItemKey);
			relBusItemPks.add(Long.parseLong(busItem.getPkValue() + ""));
		}
		return relBusItemPks;
	}

	/**
	 * 获取未跟任何部门建立关联的报账业务类型基础资料
	 * @return
	 */
	private static List<Object> getNoRelatedBusItemsByDept() {
		List<Object> ids = new ArrayList<>(16);
		// The query runs on the "ssc" route and collects each fid into the list that is returned.
		DB.query(DBRoute.of("ssc"), SQL_QUERY_NORELATION_ITEM, rs -> {
			while (rs.next()) {
				ids.add(rs.getLong("fid"));
			}
			return ids;
		});
		return ids;
	}

	/***
	 * 设置结算信息分录行内付款方是客户供应商的扩展元素是否显示
	 */
	private void setEntryInternalCusSupVisible() {
		// Customer and supplier extension columns are shown when at least one row has that payer
		// type. The loop stops once both are found.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		boolean cusVisible = false;
		boolean supVisible = false;
		int entryRowCount = model.getEntryRowCount(ENTRY_SETTLE);
		for (int i = 0; i < entryRowCount; i++) {
			String payertype = (String)model.getValue("payertype", i);
			if (StringUtils.equals(payertype, "bd_supplier")) {
				supVisible = true;
			}
			if (StringUtils.equals(payertype, "bd_customer")) {
				cusVisible = true;
			}
			if (cusVisible && supVisible) {
				break;
			}
		}
		view.setVisible(supVisible, "internalsup");
		view.setVisible(cusVisible, "internalcus");
	}
	
	/**
	 * 事前校验推付款申请单
	 * @param args
	 */
	private void beforePushPay(BeforeDoOperationEventArgs args) {
		// Validation runs on the saved bill's key. Every error message becomes an error line in
		// one operation result, and the operation is cancelled. An empty message list lets it
		// proceed.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		
		Map<String, Object> validateRecPushPayMap = GLReimRecBillCommonHelper.validateRecPushPay(dataEntity.getPkValue());
		List<String> errorMsgs = (List<String>)validateRecPushPayMap.get("errorMsgs");
		if (!errorMsgs.isEmpty()) {
			OperationResult errorResult = new OperationResult();
			List<OperateErrorInfo> errorInfos = new ArrayList<>(1);
			for (String error : errorMsgs) {
				OperateErrorInfo errorInfo = new OperateErrorInfo();
				errorInfo.setLevel(ErrorLevel.Error);
				errorInfo.setMessage(error);
				errorInfos.add(errorInfo);
			}
			errorResult.setAllErrorInfo(errorInfos);
			errorResult.setBillCount(1);
			view.showOperationResult(errorResult);
			args.setCancel(true);
		}
	}
}
