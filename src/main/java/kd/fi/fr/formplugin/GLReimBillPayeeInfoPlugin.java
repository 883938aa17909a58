/*
 * Runs the payee section of a reimbursement bill. The payee type picks which of four base-data
 * fields holds the payee: organization, supplier, customer or individual. The free-text payee name
 * follows that field, and the bank account fields are filled from the chosen payee. The name and
 * account buttons open either the matching F7 or a bank-account picker, and the picker's close
 * callback fills account, bank and related fields through ReimbursePayerAcctUtils. For customer
 * and supplier payees linked to an internal org, the application parameter "internalaccsource"
 * decides where accounts come from, and page-cache keys carry that choice from showBankInfo to
 * closedCallBack. On load and copy, the stored "payeeid" text is mapped back into the payee field
 * that matches the type.
 */
package kd.fi.fr.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fr.enums.InternalAccSourceEnum;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.utils.AccountInfo;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.ListConstructorHelper;
import kd.fi.fr.utils.ReimbursePayerAcctUtils;
import kd.sdk.fi.fr.extpoint.IBankInfoF7Service;

/**
 * 报销单（集团）收款信息表单插件
 * 收款类型
 * 收款方名称
 * 收款账号
 * 收款银行
 * 同时监听收款方（business）和收款账号（business）、一般情况下联动一起
 */
public class GLReimBillPayeeInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Used only to log the class names of the bank F7 extension plugins before they run.
     */
    private static final Log log = LogFactory.getLog(GLReimBillPayeeInfoPlugin.class);

    private static final String PAYEETYPE = "payeetype"; //收款类型

    private static final String PAYEE = "payee"; //收款方

    private static final String PAYEE_ORG = "payee_org"; //收款人:内部科目组织

    private static final String PAYEE_SUPPLIER = "payee_supplier"; //收款人:供应商

    private static final String PAYEE_CUSTOMER = "payee_customer"; //收款人:客户

    private static final String PAYEE_USER = "payee_user"; //收款人:个人

    private static final String PAYEEACCOUNT = "payeeaccount"; //收款人账号

    private static final String PAYEEBANK = "payeebank"; //收款人开户行


    /**
     * The four payee types that each own a typed payee field. OTHER is not listed, so
     * clearOtherPayer only ever walks these four.
     */
    private static final String[] payeeTypeArray = new String[]{
            PayerTypeEnum.PAYER.getType(),
            PayerTypeEnum.CASORG.getType(),
            PayerTypeEnum.CUSTOMER.getType(),
            PayerTypeEnum.SUPPLIER.getType()};

    /**
     * The payee name and the account are text fields with buttons, and their clicks go to click().
     * Only the individual payee base-data field gets a before-F7 hook, so only its list is
     * narrowed in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payee = this.getControl(PAYEE);
        payee.addButtonClickListener(this);

        TextEdit payeeAccount = this.getControl(PAYEEACCOUNT);
        payeeAccount.addButtonClickListener(this);

        BasedataEdit payeeUser = this.getControl(PAYEE_USER);
        payeeUser.addBeforeF7SelectListener(this);
    }



    /**
     * setPayee writes a payee field into the model after load, which would flag the bill as
     * changed. Resetting the flag keeps a bill that was only opened from counting as edited.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setPayee();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        setFieldEnable();
    }

    /**
     * Restores the typed payee field on a copied bill. Unlike afterLoadData, this leaves the
     * changed flag as it is.
     */
    @Override
    public void afterCopyData(EventObject e) {
        setPayee();
    }

    /**
     * Disables the account field only while the payee name is empty. Nothing here turns it back
     * on, so with a name present the field keeps its metadata state.
     */
    private void setFieldEnable() {
        String payee = (String)this.getModel().getValue(PAYEE);
        if (StringUtils.isEmpty(payee)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{PAYEEACCOUNT});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the source control says which button was clicked. Any key other than the two
        // registered text fields does nothing.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (PAYEE.equals(key)) {
            // 收款方
            selectPayee();
        }else if (PAYEEACCOUNT.equals(key)) {
            // 收款账号，开户行，开户名，跨行联行号
            selectAccountByPayee();
        }
    }

    /**按收款类型选人  */
    private void selectPayee() {
        // 收款类型
        String payeeType = (String)this.getModel().getValue(PAYEETYPE);
        // Maps the type to its base-data field and clicks that field in code, which opens its F7.
        // For OTHER, or a type that does not match the enum, nothing opens and the user types the
        // name freely. For PAYER, this click also runs beforeF7Select.
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeType);
        if (payerTypeEnum != null) {
            BasedataEdit basedataEdit = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    basedataEdit = this.getControl(PAYEE_SUPPLIER);
                    break;
                case CUSTOMER:
                    basedataEdit = this.getControl(PAYEE_CUSTOMER);
                    break;
                case CASORG:
                    basedataEdit = this.getControl(PAYEE_ORG);
                    break;
                case PAYER:
                    basedataEdit = this.getControl(PAYEE_USER);
                    break;
                case OTHER:
                    return;
                default:
                    break;
            }
            if (basedataEdit != null) {
                basedataEdit.click();
            }
        }
    }

    /**
     * 选择开户行等账户信息
     */
    private void selectAccountByPayee() {
        // Reads the payee object from the field that matches the current type. An OTHER or empty
        // type, or an empty field, leaves payer null, so no picker opens.
        IDataModel model = this.getModel();
        String payeeType = (String)model.getValue(PAYEETYPE);
        DynamicObject payer = null;
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            payer = (DynamicObject)model.getValue(PAYEE_ORG);
        }else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            payer = (DynamicObject)model.getValue(PAYEE_SUPPLIER);
        }else if(PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            payer = (DynamicObject)model.getValue(PAYEE_CUSTOMER);
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            payer = (DynamicObject)model.getValue(PAYEE_USER);
        }

        if (payer != null) {
            // The type string is passed as showBankInfo's first argument, and showBankInfo turns
            // it back into the enum. Because payer is only set for the four typed values, the enum
            // is never null there.
            this.showBankInfo(payeeType, payer);
        }
    }


    /**
     * Builds the bank-account picker for the payee and opens it. Most branches build a
     * ListShowParameter and leave the shared tail to show it after extension filtering. The
     * self-selection branch opens its own form instead and leaves lsp null, so the tail is
     * skipped. The page-cache keys written here tell closedCallBack how to read the row that was
     * picked.
     */
    private void showBankInfo(String payeeEntityName, DynamicObject payer) {
        IDataModel model = this.getModel();
        //币种
        DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
        // With no currency selected the id stays 0, and 0 is still passed to the list builders.
        Long currencyId = 0L;
        if (currency != null) {
            currencyId = currency.getLong("id");
        }
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeEntityName);
        ListShowParameter lsp = null;
        String entityName = this.getModel().getDataEntityType().getName();
        switch (payerTypeEnum) {
            case SUPPLIER:
                // A supplier with no linked internal org always lists its own bank entries, and no
                // page-cache keys are written for it.
                DynamicObject supInternalOrg = BaseDataHelper.getInternalOrg(payer);
                if (supInternalOrg == null) {
                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                } else {
                    DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                    // The internal-account-source parameter is read from the application parameter
                    // cache, scoped by the primary key of the bill's "payer" organization.
                    AppParam appParam = new AppParam("0efa1992000000ac", "15", (Long) realPayer.getPkValue(), 0L);
                    String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "internalaccsource");
                    // An empty parameter behaves like BANK_MESSAGE: the supplier's own bank
                    // entries are listed. The cache records BANK_MESSAGE, so closedCallBack reads
                    // the entry key of the picked row.
                    if (StringUtils.isEmpty(internalAccSource)) {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                    } else {
                        if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())) {
                            // BANK_ACCOUNT lists the linked internal org's bank accounts in place
                            // of supplier entries. closedCallBack then takes the row's primary key
                            // and loads it as a CASORG account.
                            lsp = ListConstructorHelper.getInternalSupplierBankInfoShowParameter(supInternalOrg.getPkValue(), currencyId);
                            this.getPageCache().put("internal_org", "Y");
                            this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
                        } else if (internalAccSource.equals(InternalAccSourceEnum.BANK_MESSAGE.getValue())) {
                            lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                            this.getPageCache().put("internal_org", "Y");
                            this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                        } else if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
                            // SELF_SELECTION opens a free-choice form built from both filter sets.
                            // The result comes back under "payeeaccount_selfselection" as a map.
                            // Any other parameter value leaves lsp null, and nothing opens.
                            List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(supInternalOrg, currencyId);
                            List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payer, currencyId);
                            FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(bankAccountFilters, cusSupFilters, payer, payerTypeEnum, entityName);
                            CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccount_selfselection");
                            fsp.setCloseCallBack(closeCallBack);
                            this.getView().showForm(fsp);
                        }
                    }
                }
                break;
            case CUSTOMER:
                // Works like the supplier branch, but uses the customer list builders and the
                // customer's linked internal org.
                DynamicObject cusInternalOrg = BaseDataHelper.getInternalOrg(payer);
                if (cusInternalOrg == null) {
                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                }else {
                    DynamicObject realPayer = (DynamicObject)model.getValue("payer");
                    AppParam appParam = new AppParam("0efa1992000000ac","15",(Long) realPayer.getPkValue(),0L);
                    String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "internalaccsource");
                    if (StringUtils.isEmpty(internalAccSource)) {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                    }else {
                        if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())) {
                            lsp = ListConstructorHelper.getInternalCustomerBankInfoShowParameter(cusInternalOrg.getPkValue(), currencyId);
                            this.getPageCache().put("internal_org", "Y");
                            this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
                        }else if (internalAccSource.equals(InternalAccSourceEnum.BANK_MESSAGE.getValue())) {
                            lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                            this.getPageCache().put("internal_org", "Y");
                            this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                        }else if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
                            List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(cusInternalOrg,currencyId);
                            List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payer, currencyId);
                            FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(bankAccountFilters, cusSupFilters, payer, payerTypeEnum, entityName);
                            CloseCallBack closeCallBack = new CloseCallBack(this, "payeeaccount_selfselection");
                            fsp.setCloseCallBack(closeCallBack);
                            this.getView().showForm(fsp);
                        }
                    }
                }
                break;
            case CASORG:
                // Organization and individual payees always get a direct list. There is no
                // internal-source check and no page-cache keys.
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payer.getPkValue(), currencyId);
                break;
            case PAYER:
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payer.getPkValue(), currencyId);
                break;
            case OTHER:
            default:
                break;
        }
        // 弹出银行账号选择界面
        if (lsp != null) {
            // Using PAYEEACCOUNT as the callback key routes the picked row to the first branch of
            // closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, PAYEEACCOUNT);
            lsp.setCloseCallBack(closeCallBack);

            //增加F7过滤条件,提供外部二开插件，可定制化F7过滤条件
            String extArgs = this.getPageCache().get("extF7Param");
            PluginProxy <IBankInfoF7Service> pluginProxy = PluginProxy.create(IBankInfoF7Service.class, "FI_FR_ADDF7_FILTER");
            List<IBankInfoF7Service> plugins = pluginProxy.getPlugins();
            // This loop only logs the plugin class names. The plugins themselves run in
            // callReplace below.
            for (IBankInfoF7Service plugin : plugins) {
                log.info("pluginExtName：{}", plugin.getClass().getName());
            }
            // The lambda needs an effectively final copy because lsp is reassigned after it.
            ListShowParameter finalLsp = lsp;
            List<ListShowParameter> listShowParameters = pluginProxy.callReplace(plugin -> plugin.setBankF7Filter(finalLsp, extArgs));
            // Only the first replacement is used. When the result list is empty, the locally built
            // lsp is shown unchanged.
            if (listShowParameters.size() != 0) {
                lsp = listShowParameters.get(0);
            }
            this.getView().showForm(lsp);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newVal = changeSet[0].getNewValue();

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<String> payeeProperties = Arrays.asList(PAYEETYPE, PAYEE, PAYEE_ORG, PAYEE_SUPPLIER, PAYEE_CUSTOMER, PAYEE_USER);
        if (payeeProperties.contains(propName)) {
            if (PAYEE.equals(propName)) {//操作了名字，清除其它收款方类型
                this.payeeNameChangeAction((String)newVal);
                // Clearing the name also wipes the account, the bank and the stored payeeid.
                if (StringUtils.isEmpty((String)newVal)) {
                    this.payeeNameEmptyChangeAction();
                }
            }
            // The type is read again here because payeeNameChangeAction may have just switched it
            // to OTHER, and setPayeeProperty must see the new type.
            ReimbursePayerAcctUtils.setPayeeProperty(view, model, propName, (String)model.getValue(PAYEETYPE));
            if (PAYEE_ORG.equals(propName) || PAYEE_SUPPLIER.equals(propName) || PAYEE_CUSTOMER.equals(propName) || PAYEE_USER.equals(propName)) {
                // Runs only for the four base-data fields: picking a supplier, for example, sets
                // the type to SUPPLIER and fills that supplier's default account.
                this.setAccountInfoByPayer(propName);
            }
        }else if (PAYEEACCOUNT.equals(propName)) {
            //收款账号改变
            this.payeeAccountChanged(model);
        }
    }

    /**收款账号改变 */
    private void payeeAccountChanged(IDataModel model) {
        // Any change to the account number empties "payeeaccbank", so a value that came from the
        // earlier account does not stay on the bill.
        model.setValue("payeeaccbank", null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (PAYEEACCOUNT.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
                String payeeType = (String)model.getValue(PAYEETYPE);
                //填充银行账号信息
                boolean internalOrg = "Y".equals(this.getPageCache().get("internal_org"));
                if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                    // For organization payees the list rows are bank accounts, so the row's
                    // primary key is the account id.
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long)entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType());
                } else if ((internalOrg && PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) || (internalOrg && PayerTypeEnum.SUPPLIER.getType().equals(payeeType))){
                    AccountInfo accountInfo;
                    Object entryKey ;
                    if (InternalAccSourceEnum.BANK_ACCOUNT.getValue().equals(this.getPageCache().get("bank_account_source"))) {
                        entryKey = rowInfo.getPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long)entryKey);
                    } else {
                        entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long)entryKey);
                    }
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType());
                } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                    // Individual payee rows are read by their primary key, not an entry key.
                    Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long)entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType);
                } else {
                    // Ordinary customers and suppliers list their bank entries, so the entry
                    // primary key of the first picked row identifies the account.
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long)entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType);
                }
            }
            // The keys that showBankInfo wrote are removed after every close, so a later pick for an
            // external payee is not read as an internal org's account.
            this.getPageCache().remove("internal_org");
            this.getPageCache().remove("bank_account_source");
        }else if ("payeeaccount_selfselection".equals(actionId)){
            // A "bd_accountbanks" entity is loaded as an org bank account. Any other entity name
            // is passed to getBankInfo as the type. In both cases the fields are filled as CASORG.
            Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                AccountInfo accountInfo;
                // The cast unboxes, so "id" has to come back as a Long.
                long id = (long)returnData.get("id");
                String entity = (String)returnData.get("entity");
                if("bd_accountbanks".equals(entity)){
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(),id);
                } else {
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(entity, id);
                }
                ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType());
            }
        }
    }

    /**
     * Compares the typed name with the trimmed name of the payee currently selected for the type,
     * ignoring case. Example with type SUPPLIER and the supplier named "Acme": typing "acme"
     * counts as no change. Typing "Beta" switches the type to OTHER and clears all four fields. An
     * empty name clears the fields but keeps the type. If no payee is selected, the type becomes
     * OTHER even for an empty name.
     */
    private void payeeNameChangeAction(String payeeName) {
        IDataModel model = this.getModel();
        String payeeType = (String)model.getValue(PAYEETYPE);
        PayerTypeEnum payeeTypeEnum = PayerTypeEnum.getValue(payeeType);
        if (payeeTypeEnum != null) {
            DynamicObject payee = null;
            switch (payeeTypeEnum) {
                case SUPPLIER:
                    payee = (DynamicObject)ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_SUPPLIER, -1);
                    break;
                case CUSTOMER:
                    payee = (DynamicObject)ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_CUSTOMER, -1);
                    break;
                case CASORG:
                    payee = (DynamicObject)ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_ORG, -1);
                    break;
                case PAYER:
                    payee = (DynamicObject)ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_USER, -1);
                    break;
                case OTHER:
                    // Under OTHER the name is free text, so there is no selected payee to compare
                    // against.
                    return;
                default:
                    break;
            }
            boolean isDiff = false;
            boolean isOther = false;//是否改为其他类型
            if (payee == null) {
                isDiff = true;
                isOther = true;
            }else {
                String payeeStr = payee.getLocaleString("name").toString().trim();
                if (!payeeStr.equalsIgnoreCase(payeeName)) {
                    isDiff = true;
                    if (StringUtils.isNotEmpty(payeeName)) {
                        isOther = true;
                    }
                }
            }
            if (isDiff) {
                IDataModel thisModel = this.getModel();
                if (isOther) {//操作了名字，先设置类型，因为属性处理时会用
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEETYPE, PayerTypeEnum.OTHER.getType(), -1);
                }
                // The getProperty checks let this code run on bill models that lack some of these
                // payee fields. Each field is cleared only when it exists.
                thisModel.beginInit();
                IDataEntityProperty property = thisModel.getProperty(PAYEE_SUPPLIER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_SUPPLIER, null, -1);
                }
                property = thisModel.getProperty(PAYEE_CUSTOMER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_CUSTOMER, null, -1);
                }
                property = thisModel.getProperty(PAYEE_ORG);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_ORG, null, -1);
                }
                property = thisModel.getProperty(PAYEE_USER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_USER, null, -1);
                }
                thisModel.endInit();
            }
        }
    }


    /**
     * Clears the account, the bank and the stored payee id as one init-mode batch. Each control is
     * then refreshed in the view one by one.
     */
    private void payeeNameEmptyChangeAction() {
        IDataModel thisModel = this.getModel();
        IFormView view = this.getView();
        thisModel.beginInit();
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEEACCOUNT, null, -1);
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEEBANK, null, -1);
        ReimbursePayerAcctUtils.setValueDIY(thisModel, "payeeid", null, -1);
        thisModel.endInit();
        view.updateView(PAYEEACCOUNT);
        view.updateView(PAYEEBANK);
        view.updateView("payeeid");
    }


    /** 设置收款类型 */
    private void setAccountInfoByPayer(String payerKindName) {
        // Maps the changed field key to its payee type. propertyChanged only passes the four typed
        // keys, so the error branch below is reached only when the method is called with some
        // other key.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String payeeType = null;
        switch (payerKindName) {
            case PAYEE_SUPPLIER:
                payeeType = PayerTypeEnum.SUPPLIER.getType();
                break;
            case PAYEE_CUSTOMER:
                payeeType = PayerTypeEnum.CUSTOMER.getType();
                break;
            case PAYEE_ORG:
                payeeType = PayerTypeEnum.CASORG.getType();
                break;
            case PAYEE_USER:
                payeeType = PayerTypeEnum.PAYER.getType();
                break;
            default:
                break;
        }

        //异常返回情况
        if (payeeType == null) {
            view.showErrorNotification(ResManager.loadKDString("请填写收款方类型。","GLReimBillPayeeInfoPlugin_0", "fi-fr-formplugin"));
            return;
        }
        // Sets the type and clears the payee fields of the other three types together in one init
        // block, before the account is looked up.
        model.beginInit();
        model.setValue(PAYEETYPE, payeeType);
        view.updateView(PAYEETYPE);
        this.clearOtherPayer(payeeType);
        model.endInit();


        // The field can be null when it was just cleared. In that case the user is prompted and no
        // account is filled.
        DynamicObject payee = (DynamicObject) model.getValue(payerKindName);
        if (payee == null) {
            view.showErrorNotification(ResManager.loadKDString("请选择收款方。","GLReimBillPayeeInfoPlugin_1", "fi-fr-formplugin"));
            return;
        }
        //币种
        DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
        // A currency is required here before the default account is looked up. showBankInfo, by
        // contrast, falls back to 0.
        if (currency == null) {
            view.showErrorNotification(ResManager.loadKDString("请先选择“币种”。","GLReimBillPayeeInfoPlugin_3", "fi-fr-formplugin"));
            return;
        }
        Long currencyId = currency.getLong("id");
        // When the payee's localized name is empty, the user is warned and PAYEE is set to null
        // instead of an empty string.
        String payeeName = payee.getLocaleString("name").toString().trim();
        if (org.apache.commons.lang3.StringUtils.isEmpty(payeeName)) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员检查收款方信息是否正确。","GLReimBillPayeeInfoPlugin_2", "fi-fr-formplugin"));
            payeeName = null;
        }
        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), PAYEE, payeeName, -1);
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            //银行账户的默认收款账号
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(), (Long)payee.getPkValue(), currencyId);
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType) || PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            // Customers and suppliers linked to an internal org follow the same
            // "internalaccsource" rules as showBankInfo, and their account is always filled as
            // CASORG.
            DynamicObject internalOrg =BaseDataHelper.getInternalOrg(payee);
            if (internalOrg == null) {
                AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long)payee.getPkValue(), currencyId);
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType);
            }else {
                DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                AppParam appParam = new AppParam("0efa1992000000ac", "15", (Long) realPayer.getPkValue(), 0L);
                String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "internalaccsource");
                AccountInfo accountInfo;

                //按内部账户来源参数取默认收款账号，自选时不带出默认值
                if (StringUtils.isEmpty(internalAccSource)) {
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue(), currencyId);
                } else {
                    if (internalAccSource.equals(InternalAccSourceEnum.SELF_SELECTION.getValue())) {
                        // Returning here skips fillBankInfoV1, so the account fields keep whatever
                        // they held before.
                        return ;
                    }
                    if (internalAccSource.equals(InternalAccSourceEnum.BANK_ACCOUNT.getValue())) {
                        // BANK_ACCOUNT takes the default from the internal org's own bank
                        // accounts, looked up with the CASORG type and the org's key.
                        accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(), (Long) internalOrg.getPkValue(), currencyId);
                    } else {
                        accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue(), currencyId);
                    }
                }
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, PayerTypeEnum.CASORG.getType());
            }
        } else  {
            // Only PAYER reaches this branch, because the other three types are handled above.
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue(), currencyId);
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType);
        }

    }

    /** 清除值不为当前收款方类型的其它收款方 */
    private void clearOtherPayer(String payeeType) {
        // Collects the types other than the given one, comparing case-insensitively, and clears
        // each one's field if the model has it. Example: CASORG clears the supplier, customer and
        // individual fields but keeps the organization field.
        IDataModel model = this.getModel();
        List<String> payerTypeList = new ArrayList<>();
        for (String payerTypeTemp : payeeTypeArray) {
            if (!org.apache.commons.lang3.StringUtils.equalsIgnoreCase(payeeType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }
        for (String payerTypeTemp : payerTypeList) {
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property = null;
            switch (payerTypeEnum) {
                case SUPPLIER:
                    property = model.getProperty(PAYEE_SUPPLIER);
                    if (property != null) {
                        model.setValue(PAYEE_SUPPLIER, null);
                    }
                    break;
                case CUSTOMER:
                    property = model.getProperty(PAYEE_CUSTOMER);
                    if (property != null) {
                        model.setValue(PAYEE_CUSTOMER, null);
                    }
                    break;
                case CASORG:
                    property = model.getProperty(PAYEE_ORG);
                    if (property != null) {
                        model.setValue(PAYEE_ORG, null);
                    }
                    break;
                case PAYER:
                    property = model.getProperty(PAYEE_USER);
                    if (property != null) {
                        model.setValue(PAYEE_USER, null);
                    }
                    break;
                case OTHER:
                    return;
            }

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only base-data fields are filtered here, and in practice only the individual payee field
        // registers this listener.
        Object source = e.getSource();
        if (!(source instanceof BasedataEdit)) {
            return ;
        }
        IDataModel model = this.getModel();
        //币种
        DynamicObject currency = (DynamicObject)model.getValue("currencyfield");
        Long currencyId = 0L;
        if (currency != null) {
            currencyId = currency.getLong("id");
        }
        BasedataEdit bd = (BasedataEdit)source;
        String key = bd.getKey();
        // The filters are added to the event's own list, so they apply to the F7 that is about to
        // open.
        List<QFilter> qFilters = e.getCustomQFilters();
        if (PAYEE_USER.equals(key)) {
            //过滤个人收款方数据：创建者、收款人或使用人为当前用户
            QFilter filter = this.getPayeeInfoF7QFilter();
            // Accepts records in the bill currency or with currency 0. With no bill currency,
            // currencyId is 0, so both halves match only currency 0.
            QFilter currencyFilter = new QFilter("currency", "=", currencyId).or(new QFilter("currency", "=", 0L));
            qFilters.add(filter);
            qFilters.add(currencyFilter);
        }
    }

    /** 个人收款方过滤 */
    private QFilter getPayeeInfoF7QFilter() {
        // The current user id comes from the request context as text and is parsed to a long. The
        // three conditions are joined with OR.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter filter = new QFilter("creator","=",userId);
        filter = filter.or("payer","=",userId);
        filter = filter.or("userid.fbasedataid","=",userId);
        return filter;
    }


    /** 收款方 */
    private void setPayee() {
        // "payeeid" keeps the payee id as text, and it must hold a decimal long. Example: type
        // SUPPLIER with payeeid "1001" sets payee_supplier to id 1001. An OTHER or empty type, or
        // an empty payeeid, writes nothing.
        IDataModel model = this.getModel();
        String payeeType = (String)model.getValue(PAYEETYPE);
        String payeeIdText = (String)model.getValue("payeeid");
        if (payeeIdText != null && !payeeIdText.isEmpty()) {
            long payeeId = Long.parseLong(payeeIdText);
            // In init mode the restore raises no propertyChanged, so the saved name and account stay.
            model.beginInit();
            if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                model.setValue(PAYEE_ORG, payeeId);
            } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
                model.setValue(PAYEE_SUPPLIER, payeeId);
            } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
                model.setValue(PAYEE_CUSTOMER, payeeId);
            } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                model.setValue(PAYEE_USER, payeeId);
            }
            model.endInit();
        }
    }

}
