/*
 * Runs the edit form of a receipt change request. On new, copy and bind it fills in the
 * applicant's photo, name, masked phone, department, company and accounting org, and it locks the
 * form when no main org or accounting org can be found. In the "changedetail" entry, the button on
 * "epayeeaccountnew" loads the row's payee by payee type and opens either a bank-account list or a
 * free-choice form with a close callback. closedCallBack then resolves the chosen row into an
 * account and bank and writes them back to the current row. For internal-org suppliers and
 * customers, showBankInfo stores the account source in the page cache and closedCallBack reads and
 * clears it, so the two always run in that order. Clicking the source bill number opens the source
 * bill read-only, and button visibility is reset after every operation.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fr.enums.InternalAccSourceEnum;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.ListConstructorHelper;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;

/**
 * 回单变更申请表单插件
 */
public class ReceiptChangeBillEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    /**
     * Entity key used to load the creator's user record from cache, which supplies the name and
     * phone shown in the header.
     */
    private static final String BOS_USER = "bos_user";
    /**
     * 是否内部机构的标记
     */
    private static final String INTERNAL_ORG_Y = "Y";
    /**
     * dhc 应用标识
     */
    private static final String DHC_APPID = "dhc";

    /**
     * Registers the payee-account field's button so presses reach click, and the entry grid's
     * hyperlinks so they reach hyperLinkClick; without this neither handler fires.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit payeeAccount = this.getControl("epayeeaccountnew");
        payeeAccount.addButtonClickListener(this);
        EntryGrid entryGrid = this.getControl("changedetail");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * The caller "newData" allows department, position and company to be written, but only while
     * the view status is ADDNEW.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initBaseInfo("newData");
    }

    /**
     * A copied bill is initialised the same way as a new one, so it gets the current creator's
     * department, position and company.
     */
    public void afterCopyData(EventObject e) {
        initBaseInfo("newData");
    }

    /**
     * Binding passes "bindData", which refreshes the header labels and fills the accounting org
     * only if it is empty; stored department and company are kept.
     */
    @Override
    public void afterBindData(EventObject e) {
        initBaseInfo("bindData");
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();

        IDataModel model = getModel();

        if ("epayeeaccountnew".equals(key)) {
            // The row is taken from the grid's current row. closedCallBack reads the current row
            // again rather than storing this index.
            int index = model.getEntryCurrentRowIndex("changedetail");
            String payeeType = (String) model.getValue("epayeetype", index);
            String esourcebillid = (String) model.getValue("esourcebillid", index);
            String payeeid = (String) model.getValue("epayeeid", index);
            // Stays 0 when the row has no currency, and is passed unchanged to the list builders.
            Long currencyId = 0L;
            DynamicObject currency = (DynamicObject) model.getValue("currency", index);
            if (currency != null) {
                currencyId = currency.getLong("id");
            }
            // The source bill id is held as a string; both empty and "0" count as missing.
            if (StringUtils.isEmpty(esourcebillid) || "0".equals(esourcebillid)) {
                getView().showTipNotification(ResManager.loadKDString("源单id为空。", "ReceiptChangeBillEditPlugin_4", "fi-fr-formplugin"));
                return;
            }
            if (StringUtils.isEmpty(payeeType)) {
                getView().showTipNotification(ResManager.loadKDString("请填写收款方类型。", "ReceiptChangeBillEditPlugin_5", "fi-fr-formplugin"));
                return;
            }
            // A missing payee id returns silently, with no tip, unlike the two checks above.
            if (StringUtils.isEmpty(payeeid) || "0".equals(payeeid)) {
                return;
            }


            // The payee type chooses which entity the id is loaded from. Any other type leaves
            // payee null, so no dialog opens.
            DynamicObject payee = null;
            if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "bos_org");
            } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "bd_supplier");
            } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "bd_customer");
            } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                payee = BusinessDataServiceHelper.loadSingle(Long.valueOf(payeeid), "er_payeer");
            }

            if (payee != null) {
                showBankInfo(payeeType, payee, Long.valueOf(esourcebillid), currencyId);
            }


        }
    }

    /**
     * Fills the header from the creator. It stops early, after locking the form, when no main org
     * or accounting org is found.
     */
    private void initBaseInfo(String caller) {
        IDataModel model = getModel();
        BillView view = (BillView) getView();
        OperationStatus status = view.getStatus();
        //设置申请人、电话
        DynamicObject creator = (DynamicObject) model.getValue("creator");
        Long creatorId = (Long) creator.getPkValue();
        DynamicObject creatorUser = BusinessDataServiceHelper.loadSingleFromCache(creatorId, BOS_USER);

        // 设置申请人头像
        Image applierPic = this.getControl("applierpic");
        applierPic.setUrl(BaseDataHelper.getUserImage(creatorId));
        //设置申请人
        Label applierLabel = this.getControl("applierv");
        applierLabel.setText(creatorUser.getString("name"));
        //设置申请人手机号
        Label telephoneLabel = this.getControl("telv");
        // The phone goes through the privacy desensitizer with the current language and the "FORM"
        // scene, so the label may show a masked value rather than the raw number.
        Object phoneValue = PrivacyCenterServiceHelper.getDesensitizeValue(
                creatorUser.getDataEntityType().getProperties().get("phone"),
                Lang.get().toString(), "FORM", creatorUser, creatorUser.getString("phone"));
        telephoneLabel.setText(String.valueOf(phoneValue));
        //设置申请人部门
        Long deptId = UserServiceHelper.getUserMainOrgId(creatorId);

        // A non-positive id means the creator has no main org. processError locks the form, and
        // the return skips the accounting-org fill and the app-based button hiding below.
        if (deptId <= 0L) {
            view.showErrorNotification(ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。", "ReceiptChangeBillEditPlugin_2", "fi-fr-formplugin"));
            processError(view);
            return;
        }
        // Only new data in ADDNEW status writes department and position, so an existing bill that
        // is rebound keeps its saved values.
        if ("ADDNEW".equals(status.name()) && "newData".equals(caller)) {
            model.setValue("dept", deptId);
            //职位
            model.setValue("applierpositionv", UserServiceHelper.getUserMainJob(creatorId));
        }

        //根据申请人部门设置公司
        if ("ADDNEW".equals(status.name()) && "newData".equals(caller)) {
            // The company is derived from the department and taken from the returned map's "id"
            // entry.
            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            model.setValue("company", companyInfo.get("id"));
        }
        //核算组织
        Object accOrg = model.getValue("accountingorg");
        // The accounting org is filled only when empty, so a value that is already saved or copied
        // is never replaced.
        if (accOrg == null) {
            String appId = getView().getFormShowParameter().getAppId();
            String accOrgId = AccountBookUtil.getAccountingOrgWhenNew(creatorId, appId, getView().getEntityId());
            // Runs when no accounting org id was returned for the creator, app and entity.
            if (StringUtils.isEmpty(accOrgId)) {
                //请联系管理员授权核算组织权限再提单
                view.showErrorNotification(ResManager.loadKDString("查找提单人核算组织失败，请先联系管理员授权核算组织数据权限再提单", "ReceiptChangeBillEditPlugin_3", "fi-fr-formplugin"));
                processError(view);
                return;
            }
            model.setValue("accountingorg", Long.valueOf(accOrgId));
        }

        //dhc 应用下隐藏 bar_audit 按钮
        String appId = getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            getView().setVisible(false, new String[]{"bar_audit"});
        }

    }


    /**
     * Hides the title panel and disables the content panel, leaving the user unable to edit a bill
     * that lacks a required org.
     */
    private void processError(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[]{"titlepanel"});
        view.setEnable(Boolean.FALSE, new String[]{"contentpanelflex"});
    }


    /**
     * The method either prepares a bank-account list (opened at the end) or, for self-selection,
     * opens a free-choice form itself.
     */
    private void showBankInfo(String payeeType, DynamicObject payee, Long sourcebillid, Long currencyId) {
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeType);
        ListShowParameter listShowParam = null;
        String entityName = this.getModel().getDataEntityType().getName();
        switch (payerTypeEnum) {
            case SUPPLIER:
                //供应商内部机构
                DynamicObject supInternalOrg = BaseDataHelper.getInternalOrg(payee);
                if (supInternalOrg == null) {
                    listShowParam = ListConstructorHelper.getSupplierBankInfoShowParameter(payee.getPkValue(), currencyId);
                } else {
                    // The "internalaccsource" setting is read for the payer of the source bill.
                    // getPayerId throws when the source bill is not found, which aborts the whole
                    // click.
                    String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("0efa1992000000ac", "15", getPayerId(sourcebillid), 0L), "internalaccsource");
                    // An empty setting behaves like BANK_MESSAGE: the supplier's own bank list,
                    // with the entity name passed, and the same cache flags.
                    if (kd.bos.util.StringUtils.isEmpty(internalAccSource)) {
                        listShowParam = ListConstructorHelper.getSupplierBankInfoShowParameter(payee.getPkValue(), currencyId,entityName);
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                    } else if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())) {
                        listShowParam = ListConstructorHelper.getInternalSupplierBankInfoShowParameter(supInternalOrg.getPkValue(), currencyId);
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
                    } else if (internalAccSource.equals(InternalAccSourceEnum.BANK_MESSAGE.getValue())) {
                        listShowParam = ListConstructorHelper.getSupplierBankInfoShowParameter(payee.getPkValue(), currencyId,entityName);
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                    } else if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
                        List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(supInternalOrg, currencyId);
                        List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payee, currencyId);
                        FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(bankAccountFilters, cusSupFilters, payee, payerTypeEnum, entityName);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "epayeeaccountnew_selfselection");
                        fsp.setCloseCallBack(closeCallBack);
                        getView().showForm(fsp);
                    }
                }
                break;
            // Mirrors the supplier branch, using the customer list builders. A setting value
            // outside the four handled cases opens nothing in either branch.
            case CUSTOMER:
                //客户内部机构
                DynamicObject cusInternalOrg = BaseDataHelper.getInternalOrg(payee);
                if (cusInternalOrg == null) {
                    listShowParam = ListConstructorHelper.getCustomerBankInfoShowParameter(payee.getPkValue(), currencyId);
                } else {
                    String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("0efa1992000000ac", "15", getPayerId(sourcebillid), 0L), "internalaccsource");
                    if (kd.bos.util.StringUtils.isEmpty(internalAccSource)) {
                        listShowParam = ListConstructorHelper.getCustomerBankInfoShowParameter(payee.getPkValue(), currencyId,entityName);
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                    } else if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())) {
                        listShowParam = ListConstructorHelper.getInternalCustomerBankInfoShowParameter(cusInternalOrg.getPkValue(), currencyId);
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
                    } else if (internalAccSource.equals(InternalAccSourceEnum.BANK_MESSAGE.getValue())) {
                        listShowParam = ListConstructorHelper.getCustomerBankInfoShowParameter(payee.getPkValue(), currencyId,entityName);
                        this.getPageCache().put("internal_org", INTERNAL_ORG_Y);
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                    } else if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
                        List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(cusInternalOrg, currencyId);
                        List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payee, currencyId);
                        FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(bankAccountFilters, cusSupFilters, payee, payerTypeEnum, entityName);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "epayeeaccountnew_selfselection");
                        fsp.setCloseCallBack(closeCallBack);
                        getView().showForm(fsp);
                    }
                }
                break;
            // Accounting orgs and payers have no internal-org check, so the page cache is not
            // written for them.
            case CASORG:
                listShowParam = ListConstructorHelper.getCasOrgBankInfoShowParameter(payee.getPkValue(), currencyId);
                break;
            case PAYER:
                listShowParam = ListConstructorHelper.getPayerBankInfoShowParameter(payee.getPkValue(), currencyId);
                break;
            default:
                break;
        }
        // At most one list opens. Its callback id "epayeeaccountnew" routes the selection back
        // into closedCallBack.
        if (listShowParam != null) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "epayeeaccountnew");
            listShowParam.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParam);
        }

    }

    /**
     * 根据源单内码 获取总账付款报账单收款方id
     *
     * @param sourcebillid 源单内码
     * @return 收款方id
     */
    private long getPayerId(long sourcebillid) {
        // Always queries fr_glreim_paybill by id and returns its payer id, which is used as the
        // org in the app-parameter lookup. A missing bill raises a business exception.
        QFilter qFilter = new QFilter("id", "=", sourcebillid);
        DynamicObject frGlreimPaybill = QueryServiceHelper.queryOne("fr_glreim_paybill", "id, billno, payer.id", qFilter.toArray());
        if (frGlreimPaybill == null) {
            throw new KDBizException(ResManager.loadKDString("未查询到总账付款报账单。", "ReceiptChangeBillEditPlugin_7", "fi-fr-formplugin"));
        }
        return frGlreimPaybill.getLong("payer.id");
    }

    /**
     * Handles both dialogs. Each writes the resolved account and bank into the current row of
     * "changedetail".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = getModel();
        if ("epayeeaccountnew".equals(actionId)) {
            Object returnData = e.getReturnData();
            // Null return data means the list was closed without a choice. The cache flags are
            // still cleared below.
            if (returnData != null) {
                int index = model.getEntryCurrentRowIndex("changedetail");

                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                String payeeType = (String) model.getValue("epayeetype", index);
                // Read before branching. It is true only when showBankInfo marked an internal-org
                // supplier or customer during this selection.
                boolean internalOrg = INTERNAL_ORG_Y.equals(this.getPageCache().get("internal_org"));
                AccountInfo accountInfo;
                // Accounting-org lists return the account itself as the row's primary key, so only
                // the first selected row's key is resolved.
                if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                } else if (internalOrg && PayerTypeEnum.CUSTOMER.getType().equals(payeeType)
                        || internalOrg && PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
                    // 内部机构账号来源为银行账户时，按核算组织取所选行主键对应的账户
                    if (InternalAccSourceEnum.BANK_ACCOUNT.getValue().equals(this.getPageCache().get("bank_account_source"))) {
                        Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    } else {
                        // For the bank-message source, the picked value is a bank entry row under
                        // the supplier or customer, so the entry primary key is used with the
                        // payee's own type.
                        Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    }
                } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                    // 员工按所选行主键获取银行账户信息
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                } else {
                    // Non-internal suppliers and customers likewise return a bank entry row, so
                    // the entry key is used.
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                }
                // When no account info resolves, the row is left unchanged.
                if (accountInfo != null) {
                    this.getModel().setValue("epayeeaccountnew",accountInfo.getAccount(), index);
                    this.getModel().setValue("epayeebanknew", accountInfo.getBeBank(), index);
                }
            }
            // Clearing the flags keeps a later selection for a non-internal payee from inheriting
            // this one's internal-org handling.
            this.getPageCache().remove("internal_org");
            this.getPageCache().remove("bank_account_source");
        } else if ("epayeeaccountnew_selfselection".equals(actionId)) {
            // The free-choice form returns a map with "entity" and "id". A "bd_accountbanks"
            // entity means an accounting-org account was chosen, so it is resolved as CASORG;
            // otherwise it is resolved with the row's payee type.
            Map<String, Object> returnData = (Map) e.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                String entity = (String) returnData.get("entity");
                int index = model.getEntryCurrentRowIndex("changedetail");
                String payeeType = (String) model.getValue("epayeetype", index);
                long id = (Long) returnData.get("id");
                AccountInfo accountInfo;
                if ("bd_accountbanks".equals(entity)) {
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), id);
                } else {
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, id);
                }
                if (accountInfo != null) {
                    this.getModel().setValue("epayeeaccountnew", accountInfo.getAccount(), index);
                    this.getModel().setValue("epayeebanknew", accountInfo.getBeBank(), index);
                }
            }
        }
    }

    /**
     * Button visibility is recomputed after every operation, because an operation can change
     * billstatus.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        this.setButtonVisible();
    }




    /**
     * 设置页面按钮显示状态
     */
    private void setButtonVisible() {
        // Status "F" hides bar_audit and disables invalid. The app-id check then runs for every
        // status.
        String billStatus = (String)this.getModel().getValue("billstatus");
        IFormView view = this.getView();
        switch (billStatus) {
            case "F":
                //作废按钮
                view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                view.setEnable(Boolean.FALSE,new String[]{"invalid"});
                break;
        }
        //dhc 应用下隐藏 bar_audit 按钮
        String appId = getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            getView().setVisible(false, new String[]{"bar_audit"});
        }
    }

    /**
     * Only the source bill number link is handled. It opens the source bill in a new main tab in
     * view status.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        IDataModel model = getModel();
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("esourcebillno".equals(fieldName)) {
            //打开源单
            int index = model.getEntryCurrentRowIndex("changedetail");
            String esourcebillid = (String) model.getValue("esourcebillid", index);
            if (StringUtils.isEmpty(esourcebillid) || "0".equals(esourcebillid)) {
                getView().showTipNotification(ResManager.loadKDString("源单id为空。", "ReceiptChangeBillEditPlugin_4", "fi-fr-formplugin"));
                return;
            }
            String sourceRequestBillType = (String) model.getValue("sourcerequestbilltype", index);
            // Defaults to the general payment bill. For example, an empty request type, or one
            // matching none of the three enums, opens fr_glreim_paybill, while a salary or
            // insurance request opens fr_salarypay_requestbill.
            String formId = "fr_glreim_paybill";
            if (StringUtils.isNotEmpty(sourceRequestBillType)) {
                if (StringUtils.equals(sourceRequestBillType, RequestBillTypeEnum.SALARYREQUEST.getValue()) || StringUtils.equals(sourceRequestBillType, RequestBillTypeEnum.INSURANCEREQUEST.getValue())) {
                    formId = "fr_salarypay_requestbill";
                } else if (StringUtils.equals(sourceRequestBillType, RequestBillTypeEnum.TAXPAY.getValue())) {
                    formId = "fr_taxpay_requestbill";
                }
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(Long.valueOf(esourcebillid));
            billShowParameter.setFormId(formId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);
        }
    }

}
