/*
 * Keeps the payee columns of each payment-plan entry row in step: the payee type, the four typed
 * payee reference fields (org, supplier, customer, user), the free-text payee name, the stored
 * payee id and the bank account fields. Clicks on the name or account button are routed by the
 * row's payee type, either to the matching reference picker or to a bank-account list built by
 * ListConstructorHelper, which IBankInfoF7Service extensions may replace. The chosen account
 * returns through closedCallBack and is written by ReimbursePayerAcctUtils.fillBankInfoV1. The
 * page cache carries the payee type, row index and internal-org rule from showBankInfo to
 * closedCallBack, so showBankInfo must write those keys before the dialog opens. On load and copy,
 * the typed reference fields are rebuilt from each row's stored payee id.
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
 * 付款计划收款方信息
 **/
public class GLReimEntryPayeeInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Only used to record the class names of the bank-account F7 extensions found in showBankInfo.
     */
    private static final Log log = LogFactory.getLog(GLReimEntryPayeeInfoPlugin.class);


    /**
     * Entry field keys. Each row has one reference field per payee type, and the code keeps at
     * most the one matching PAYEETYPE filled.
     */
    private static final String PAYEETYPE = "mutilpayeetype";

    private static final String PAYEE = "mutilpayee";

    /**
     * Text field holding the payee primary key; setPayee parses it with Long.parseLong to restore
     * the typed reference field.
     */
    private static final String PAYEE_ID = "mutilpayeeid";

    private static final String PAYEE_ORG = "mutilpayee_org";

    private static final String PAYEE_SUPPLIER = "mutilpayee_supplier";

    private static final String PAYEE_CUSTOMER = "mutilpayee_customer";

    private static final String PAYEE_USER = "mutilpayee_user";

    private static final String PAYEEACCOUNT = "mutilpayeeaccount";

    private static final String PAYEEBANK = "mutilpayeebank";

    /**
     * Entry whose current row the click handlers act on.
     */
    private static final String PAYPLAN_ENTRY = "paymentplan";

    /**
     * Header flag; setPayee does nothing unless it is true.
     */
    private static final String ISMUTILPAYEE = "ismultipayee";

    /**
     * The payee types that have a reference field. clearOtherPayer walks this array to clear every
     * type except the selected one, and OTHER is absent because it has no reference field.
     */
    private static final String[] payeeTypeArray = {PayerTypeEnum.PAYER.getType(), PayerTypeEnum.CASORG.getType(),
            PayerTypeEnum.CUSTOMER.getType(), PayerTypeEnum.SUPPLIER.getType()};

    /**
     * Name and account are text fields with buttons, so their clicks arrive in click(). The user
     * reference field also gets an F7 listener, which lets beforeF7Select narrow its list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payee = this.getControl(PAYEE);
        payee.addButtonClickListener(this);
        TextEdit payeeAccount = this.getControl(PAYEEACCOUNT);
        payeeAccount.addButtonClickListener(this);
        // 收款方用户选择收款账号需要自己填写的设置过滤
        BasedataEdit payeeUser = this.getControl(PAYEE_USER);
        payeeUser.addBeforeF7SelectListener(this);
    }

    /**
     * setPayee writes reference fields, which marks the model as changed. The flag is reset
     * afterwards so a freshly opened bill is not reported as edited.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.setPayee();
        this.getModel().setDataChanged(false);
    }

    // 复制完数据会执行此方法
    @Override
    public void afterCopyData(EventObject e) {
        // The changed flag is not reset here, so a copied bill still counts as modified after its
        // reference fields are rebuilt.
        this.setPayee();
    }

    /**
     * Both buttons act on the payment-plan entry's current row, not on a row index taken from the
     * event.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 选择收款方名称
        if (PAYEE.equals(key)) {
            // 获取当前选中行
            int clickRow = this.getModel().getEntryCurrentRowIndex(PAYPLAN_ENTRY);
            this.selectPayee(clickRow);
        } else if (PAYEEACCOUNT.equals(key)) {  // 点击收款方账号
            // 获取当前选中行
            int clickRow = this.getModel().getEntryCurrentRowIndex(PAYPLAN_ENTRY);
            this.selectAccountByPayee(clickRow);
        }
    }

    /**
     * 选择收款方名称
     *
     * @param row 当前行
     */
    private void selectPayee(int row) {
        // 获取行收款方类型
        String payeeType = (String) this.getModel().getValue(PAYEETYPE, row);
        // A blank or unknown type leaves payerTypeEnum null, and the click then does nothing.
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
                    // 其他情况不做任何操作
                    return;
            }
            if (basedataEdit != null) {
                // Clicking the reference field opens that field's own F7 list; the chosen value
                // then comes back through propertyChanged. For the user field this passes through
                // beforeF7Select.
                basedataEdit.click();
            }
        }
    }

    /**
     * Reads the reference value matching the row's type. For OTHER, an unknown type, or an empty
     * reference, payer stays null and no account list opens, so a payee must be chosen before an
     * account can be picked.
     */
    private void selectAccountByPayee(int row) {
        IDataModel model = this.getModel();
        String payeeType = (String) this.getModel().getValue(PAYEETYPE, row);
        DynamicObject payer = null;
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_ORG, row);
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_SUPPLIER, row);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_CUSTOMER, row);
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            payer = (DynamicObject) model.getValue(PAYEE_USER, row);
        }
        if (payer != null) {
            // 账户选择F7
            this.showBankInfo(payeeType, payer, row);
        }
    }

    /**
     * 选择收款方行收款方账号动作
     *
     * @param payeeEntityName 实体名称
     * @param payer           收款方
     * @param row             行号
     */
    private void showBankInfo(String payeeEntityName, DynamicObject payer, int row) {
        // payeeEntityName is the payee type code, not an entity name. The type and row go into the
        // page cache because closedCallBack runs in a later request and needs both to decode and
        // place the selected account.
        IDataModel model = this.getModel();
        // 获取给定行收款方类型枚举对象
        PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payeeEntityName);
        // 列表单据服务参数
        ListShowParameter lsp = null;
        // 缓存行收款方类型
        this.getPageCache().put("payee_type", payeeEntityName);
        // 缓存行号
        this.getPageCache().put("payee_row", String.valueOf(row));
        // 获取币种(由于行是给定的，没有币种信息)
        DynamicObject currency = (DynamicObject) model.getValue("currencyfield");
        // When the header currency is empty, 0 is passed to the list builders as the currency id.
        Long currencyId = 0L;
        if (currency != null) {
            currencyId = currency.getLong("id");
        }
        // 获取上下文中实体信息
        String entityName = this.getModel().getDataEntityType().getName();
        // For PAYER and CASORG, the list is filtered by the payee's primary key and the currency.
        // For customers and suppliers, the list depends on whether they are linked to an internal
        // org.
        switch (payerTypeEnum) {
            // 申请人类型
            case PAYER:
                // 构造payee申请人收款方银行账户过滤
                lsp = ListConstructorHelper.getPayerBankInfoShowParameter(payer.getPkValue(), currencyId);
                break;
            // 核算组织类型
            case CASORG:
                // 构造payee核算组织收款方银行账户过滤
                lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payer.getPkValue(), currencyId);
                break;
            case CUSTOMER:
                // A null result means the customer is external, so its own bank entries are
                // listed.
                DynamicObject cusInternalOrg = BaseDataHelper.getInternalOrg(payer);
                // 客户不是内部单位时构造货币的过滤以及客户的过滤
                if (cusInternalOrg == null) {
                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                } else {
                    // 它是内部单位时获取业务参数
                    DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                    // The internal-account rule is read per actual payer, using the header "payer"
                    // primary key. An empty value or BANK_MESSAGE lists the customer's own bank
                    // entries, BANK_ACCOUNT lists the internal org's accounts, and SELF_SELECTION
                    // opens a combined chooser. Any other value leaves lsp null, so no dialog
                    // opens.
                    AppParam param = new AppParam("0efa1992000000ac", "15", (Long) realPayer.getPkValue(), 0L);
                    String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "internalaccsource");
                    // 业务参数没有内部单位取账规则，使用标准的过滤
                    if (StringUtils.isEmpty(internalAccSource)) {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                        // The cached flag and source tell closedCallBack to read the entry primary
                        // key of the selected row and to fill the account as CASORG. An empty rule
                        // is cached as BANK_MESSAGE.
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());

                    } else if (InternalAccSourceEnum.BANK_ACCOUNT.getValue().equals(internalAccSource)) {
                        // Lists accounts of the internal org itself. The cached BANK_ACCOUNT makes
                        // closedCallBack read the row primary key as an org bank account.
                        lsp = ListConstructorHelper.getInternalCustomerBankInfoShowParameter(cusInternalOrg.getPkValue(), currencyId);
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
                    } else if (InternalAccSourceEnum.BANK_MESSAGE.getValue().equals(internalAccSource)) {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());

                    } else if (InternalAccSourceEnum.SELF_SELECTION.getValue().equals(internalAccSource)) {
                        // Builds both filters and opens a free-choice form whose result returns
                        // under its own action id. lsp stays null, so the common block below does
                        // not open a second dialog.
                        List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(cusInternalOrg, currencyId);
                        List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payer, currencyId);
                        FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(bankAccountFilters, cusSupFilters, payer, payerTypeEnum, entityName);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "mutil_payeeaccount_selfselection");
                        fsp.setCloseCallBack(closeCallBack);
                        this.getView().showForm(fsp);
                    }
                }
                break;
            case SUPPLIER:
                DynamicObject supInternalOrg = BaseDataHelper.getInternalOrg(payer);
                // 供应商不是内部单位时构造货币的过滤以及供应商的过滤
                if (supInternalOrg == null) {
                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                } else {
                    // 它是内部单位时获取业务参数
                    DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                    // Same rule lookup and branching as the customer case, using supplier list
                    // builders and the supplier's internal org.
                    AppParam param = new AppParam("0efa1992000000ac", "15", (Long) realPayer.getPkValue(), 0L);
                    String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "internalaccsource");
                    // 业务参数没有内部单位取账规则，使用标准的过滤
                    if (StringUtils.isEmpty(internalAccSource)) {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());

                    } else if (InternalAccSourceEnum.BANK_ACCOUNT.getValue().equals(internalAccSource)) {
                        lsp = ListConstructorHelper.getInternalSupplierBankInfoShowParameter(supInternalOrg.getPkValue(), currencyId);
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_ACCOUNT.getValue());
                    } else if (InternalAccSourceEnum.BANK_MESSAGE.getValue().equals(internalAccSource)) {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payer.getPkValue(), currencyId, entityName);
                        this.getPageCache().put("internal_org", "Y");
                        this.getPageCache().put("bank_account_source", InternalAccSourceEnum.BANK_MESSAGE.getValue());
                    } else if (InternalAccSourceEnum.SELF_SELECTION.getValue().equals(internalAccSource)) {
                        List<QFilter> bankAccountFilters = ListConstructorHelper.getBankAccountFilters(supInternalOrg, currencyId);
                        List<QFilter> cusSupFilters = ListConstructorHelper.getCusSupFilters(payer, currencyId);
                        FormShowParameter fsp = ListConstructorHelper.getFreeChoiceFormShowParameter(bankAccountFilters, cusSupFilters, payer, payerTypeEnum, entityName);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "mutil_payeeaccount_selfselection");
                        fsp.setCloseCallBack(closeCallBack);
                        this.getView().showForm(fsp);
                    }
                }
                break;
            default:
                // OTHER has no account source, so nothing opens.
                lsp = null;
        }
        if (lsp != null) {
            // This action id routes the result to the first branch of closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "mutil_payeeaccount");
            lsp.setCloseCallBack(closeCallBack);
            // Loads the extensions registered under the fixed key; the loop below only logs their
            // class names.
            PluginProxy<IBankInfoF7Service> pluginProxy = PluginProxy.create(IBankInfoF7Service.class, "FI_FR_ADDF7_FILTER");
            List<IBankInfoF7Service> plugins = pluginProxy.getPlugins();
            for (IBankInfoF7Service plugin : plugins) {
                log.info("pluginExtName：{}", plugin.getClass().getName());
            }
            String extArgs = this.getPageCache().get("extF7Param");
            ListShowParameter finalLsp = lsp;
            // callReplace gives each extension the built parameter and the cached "extF7Param"
            // text. The first returned parameter replaces the one built here, and an empty result
            // keeps it. finalLsp exists because the lambda needs an effectively final variable.
            List<ListShowParameter> listShowParameters = pluginProxy.callReplace(bankPlugin -> bankPlugin.setBankF7Filter(finalLsp, extArgs));
            if (listShowParameters.size() != 0) {
                lsp = listShowParameters.get(0);
            }
            this.getView().showForm(lsp);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is handled, and its row index is used for every
        // write below.
        Object newVal = changeSet[0].getNewValue();
        int clickRow = changeSet[0].getRowIndex();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Changing any payee field refreshes the row; changing the account field only clears the
        // opening bank.
        final List<String> payeeProperties = Arrays.asList(PAYEETYPE, PAYEE, PAYEE_ORG, PAYEE_SUPPLIER, PAYEE_CUSTOMER, PAYEE_USER);
        // 设置收款方信息
        if (payeeProperties.contains(propName)) {
            if (PAYEE.equals(propName)) {
                // A typed name that no longer matches the selected reference turns the row into
                // OTHER and clears the references. An empty name also clears the account, bank and
                // payee id.
                this.payeeNameChangeAction((String) newVal, clickRow);
                if (StringUtils.isEmpty((String) newVal)) {
                    // 收款方名称为空时，自动清空收款银行账号、银行账号、账户id
                    this.payeeNameEmptyChangeAction(clickRow);
                }
            }
            // 设置除收款银行账号、银行账号外的字段
            // The type of the changed row, which need not be the entry's current row.
            ReimbursePayerAcctUtils.setPayeeProperty(view, model, propName, (String) model.getValue(PAYEETYPE, clickRow), clickRow);

            // 通过收款方来动态获取账户的信息，利用收款方id来获取正确的最新账户的信息
            if (PAYEE_ORG.equals(propName) || PAYEE_SUPPLIER.equals(propName) || PAYEE_CUSTOMER.equals(propName) || PAYEE_USER.equals(propName)) {
                // Picking a reference value sets the type to match, clears the other references
                // and fills the default account for that payee.
                this.setAccountInfoByPayer(propName, clickRow);
            }
        } else if (PAYEEACCOUNT.equals(propName)) {
            // A hand-edited account no longer matches the previous opening bank, so that bank is
            // cleared.
            this.payeeAccountChanged(model, clickRow);
        }

    }

    /**
     * 收款方名称变化动作
     *
     * @param payeeName 收款方名称
     * @param row       行号
     */
    private void payeeNameChangeAction(String payeeName, int row) {
        // Compares the typed name with the selected reference. Example: type SUPPLIER with
        // supplier "ACME". Typing "acme" matches ignoring case, so nothing changes. Typing "Beta"
        // sets isDiff and isOther, so the type becomes OTHER and all references are cleared.
        // Clearing the name sets only isDiff, so the references are cleared and the type is kept.
        IDataModel model = this.getModel();
        // The type of the given row, which need not be the entry's current row.
        String payeeType = (String) model.getValue(PAYEETYPE, row);
        PayerTypeEnum payeeTypeEnum = PayerTypeEnum.getValue(payeeType);
        if (payeeTypeEnum != null) {
            DynamicObject payee = null;
            switch (payeeTypeEnum) {
                case SUPPLIER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_SUPPLIER, row);
                    break;
                case CUSTOMER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_CUSTOMER, row);
                    break;
                case CASORG:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_ORG, row);
                    break;
                case PAYER:
                    payee = (DynamicObject) ReimbursePayerAcctUtils.getValueDIY(this.getModel(), PAYEE_USER, row);
                    break;
                case OTHER:
                    return;
            }
            // isDiff means the references must be cleared; isOther means the type must also switch
            // to OTHER.
            boolean isDiff = false;
            boolean isOther = false;
            // 手工录入收款方
            if (null == payee) {
                isDiff = true;
                isOther = true;
            } else {
                // 录入的名称与所选收款方名称不一致
                String payeeStr = payee.getLocaleString("name").toString().trim();
                // Only the reference name is trimmed before the case-insensitive comparison.
                if (!payeeStr.equalsIgnoreCase(payeeName)) {
                    isDiff = true;
                    if (StringUtils.isNotEmpty(payeeName)) {
                        isOther = true;
                    }
                }
            }
            if (isDiff) {
                // 获取行上下文
                IDataModel thisModel = this.getModel();
                if (isOther) {
                    // 更改收款方类型为其他 即仅填收款方
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEETYPE, PayerTypeEnum.OTHER.getType(), row);
                }
                // 清空当前基础数据引用字段的值
                thisModel.beginInit();
                // The writes run inside beginInit/endInit so they do not raise further change
                // events. Each field is cleared only if the model defines it.
                IDataEntityProperty property = thisModel.getProperty(PAYEE_SUPPLIER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_SUPPLIER, null, row);
                }
                property = thisModel.getProperty(PAYEE_CUSTOMER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_CUSTOMER, null, row);
                }
                property = thisModel.getProperty(PAYEE_ORG);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_ORG, null, row);
                }
                property = thisModel.getProperty(PAYEE_USER);
                if (property != null) {
                    ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_USER, null, row);
                }
                thisModel.endInit();
            }
        }
    }

    /**
     * 收款方名称为空时动作
     *
     * @param row 行号
     */
    private void payeeNameEmptyChangeAction(int row) {
        // 获取行上下文
        IDataModel thisModel = this.getModel();
        // Clears account, bank and payee id in init mode. Because those writes are silent, each
        // field is refreshed with updateView afterwards.
        IFormView view = this.getView();
        thisModel.beginInit();
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEEACCOUNT, null, row);
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEEBANK, null, row);
        ReimbursePayerAcctUtils.setValueDIY(thisModel, PAYEE_ID, null, row);
        thisModel.endInit();
        view.updateView(PAYEEACCOUNT, row);
        view.updateView(PAYEEBANK, row);
        view.updateView(PAYEE_ID, row);
    }

    /**
     * 收款方变化后设置账号
     *
     * @param payerKindName 收款方字段标识
     * @param row           行号
     */
    private void setAccountInfoByPayer(String payerKindName, int row) {
        // 获取行上下文
        IDataModel model = this.getModel();
        // payerKindName is the reference field that changed, and it decides the payee type.
        IFormView view = this.getView();
        String payeeType = null;
        // 获取收款方类型
        switch (payerKindName) {
            case PAYEE_ORG:
                payeeType = PayerTypeEnum.CASORG.getType();
                break;
            case PAYEE_SUPPLIER:
                payeeType = PayerTypeEnum.SUPPLIER.getType();
                break;
            case PAYEE_CUSTOMER:
                payeeType = PayerTypeEnum.CUSTOMER.getType();
                break;
            case PAYEE_USER:
                payeeType = PayerTypeEnum.PAYER.getType();
                break;
            default:
        }
        // Only reached for a key outside the four reference fields.
        if (payeeType == null) {
            view.showErrorNotification(ResManager.loadKDString("请填写收款方类型。",
                    "GLReimBillPayeeInfoPlugin_0", "fi-fr-formplugin"));
            return;
        }
        // Setting the type and clearing the other references in init mode stops those writes from
        // re-entering propertyChanged. Otherwise each cleared field would call back into this
        // method.
        model.beginInit();
        // 更改收款方类型
        model.setValue(PAYEETYPE, payeeType, row);
        // 清空其他收款方的值
        this.clearOtherPayer(payeeType, row);
        view.updateView(PAYEETYPE, row);
        view.updateView(PAYEE, row);
        view.updateView(PAYEE_ORG, row);
        view.updateView(PAYEE_SUPPLIER, row);
        view.updateView(PAYEE_CUSTOMER, row);
        view.updateView(PAYEE_USER, row);
        model.endInit();
        // Null when the change cleared the reference field; the user is told and no account is
        // filled.
        DynamicObject payee = (DynamicObject) model.getValue(payerKindName, row);
        if (payee == null) {
            view.showErrorNotification(ResManager.loadKDString("请选择收款方。",
                    "GLReimBillPayeeInfoPlugin_1", "fi-fr-formplugin"));
            return;
        }

        // 获取币别
        DynamicObject currency = (DynamicObject) model.getValue("currencyfield");
        // 非空校验币别字段
        if (currency == null) {
            // The default account depends on the currency, so it is required here, whereas
            // showBankInfo falls back to 0.
            view.showErrorNotification(ResManager.loadKDString("请先选择“币种”。",
                    "GLReimBillPayeeInfoPlugin_3", "fi-fr-formplugin"));
            return;
        }
        Long currencyId = currency.getLong("id");
        // 收款方名称非空检查
        String payeeName = payee.getLocaleString("name").toString().trim();
        // An empty reference name is reported, and PAYEE is then set to null rather than to an
        // empty string.
        if (org.apache.commons.lang3.StringUtils.isEmpty(payeeName)) {
            view.showErrorNotification(ResManager.loadKDString("请联系管理员检查收款方信息是否正确。",
                    "GLReimBillPayeeInfoPlugin_2", "fi-fr-formplugin"));
            payeeName = null;
        }
        ReimbursePayerAcctUtils.setValueDIY(this.getModel(), PAYEE, payeeName, row);

        // Org payees get the default account of the org for the currency.
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(),
                    (Long) payee.getPkValue(), currencyId);
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType, row);
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType) || PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            // External customers and suppliers get their own default bank entry. Internal ones
            // follow the payer's internal-account rule, as showBankInfo does.
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payee);
            if (internalOrg == null) {
                AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue(),
                        currencyId);
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType, row);
            } else {
                // 收款方为内部单位时考虑内部单位取账规则
                AccountInfo accountInfo;
                DynamicObject realPayer = (DynamicObject) model.getValue("payer");
                AppParam param = new AppParam("0efa1992000000ac", "15", (Long) realPayer.getPkValue(), 0L);
                String internalAccSource = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "internalaccsource");
                // An empty rule or BANK_MESSAGE uses the payee's own default entry, BANK_ACCOUNT
                // uses the internal org's default account, and SELF_SELECTION leaves the account
                // empty for the user to pick.
                if (StringUtils.isEmpty(internalAccSource)) {

                    // 加载默认
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue(), currencyId);
                } else if (InternalAccSourceEnum.SELF_SELECTION.getValue().equals(internalAccSource)) {
                    // 自行选择则直接返回
                    return;
                } else if (InternalAccSourceEnum.BANK_ACCOUNT.getValue().equals(internalAccSource)) {
                    // 银行账号信息
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(PayerTypeEnum.CASORG.getType(),
                            (Long) internalOrg.getPkValue(), currencyId);
                } else {
                    // 带出收款方的银行信息
                    accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType, (Long) payee.getPkValue(), currencyId);
                }
                // The internal path always fills as CASORG whatever the account's source. Example:
                // an internal supplier under BANK_MESSAGE still fills with the CASORG type.
                ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), row);
            }
        } else {
            // Only PAYER reaches this branch, because the other three types are handled above.
            AccountInfo accountInfo = ReimbursePayerAcctUtils.getPayerDefaultInfo(payeeType,
                    (Long) payee.getPkValue(), currencyId);
            ReimbursePayerAcctUtils.fillBankInfoV1(model, this.getView(), accountInfo, payeeType, row);
        }
    }

    /**
     * 收款方银行账户变化回调函数
     *
     * @param model 模型
     * @param row   行号
     */
    private void payeeAccountChanged(IDataModel model, int row) {
        // 清空收款方开户银行
        model.setValue("mutilpayeeaccbank", null, row);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Completes the two account dialogs opened by showBankInfo, using the row and type it
        // cached.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("mutil_payeeaccount".equals(actionId)) {
            Object returnData = e.getReturnData();
            // Null when the list closes without a selection; the cache keys are still removed
            // below.
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // 获取收款方类型
                String payeeType = this.getPageCache().get("payee_type");
                // 获取弹窗单据指定行号
                int row = Integer.parseInt(this.getPageCache().get("payee_row"));
                // 是否是内部单位
                boolean internalOrg = "Y".equals(this.getPageCache().get("internal_org"));
                // Org account lists return account rows, so the row primary key is the account id.
                if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                    Object entryKey = rowInfo.get(0).getPrimaryKeyValue();
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), row);

                } else if ((internalOrg && PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) || (internalOrg && PayerTypeEnum.SUPPLIER.getType().equals(payeeType))) {
                    AccountInfo accountInfo;
                    // Under BANK_ACCOUNT the list held org accounts and the row key is used.
                    // Otherwise the list held customer or supplier bank entries, and the first
                    // entry primary key is used.
                    if (InternalAccSourceEnum.BANK_ACCOUNT.getValue().equals(this.getPageCache().get("bank_account_source"))) {
                        Object entryKey = rowInfo.get(0).getPrimaryKeyValue();
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), (Long) entryKey);

                    } else {
                        Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                        accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    }
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), row);
                } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                    // User account lists return the account row, so its primary key is used.
                    Object entryKey = rowInfo.get(0).getPrimaryKeyValue();
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType, row);
                } else {
                    // External customers and suppliers: the list shows their bank entries, so the
                    // entry primary key of the first selected row is used.
                    Object entryKey = rowInfo.get(0).getEntryPrimaryKeyValue();
                    AccountInfo accountInfo = ReimbursePayerAcctUtils.getBankInfo(payeeType, (Long) entryKey);
                    ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, payeeType, row);
                }
            }
            // Removed after every close so a later pick of another type does not see a stale
            // internal flag or source.
            this.getPageCache().remove("internal_org");
            this.getPageCache().remove("bank_account_source");
            this.getPageCache().remove("payee_type");
            this.getPageCache().remove("payee_row");

        } else if ("mutil_payeeaccount_selfselection".equals(actionId)) {
            // The free-choice form returns a map holding the chosen id and the entity it came
            // from.
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null && !returnData.isEmpty()) {
                // The unboxing cast requires "id" to be a Long. "bd_accountbanks" marks an
                // internal org account read as CASORG; any other entity name is passed as the
                // type.
                long id = (long) returnData.get("id");
                String entity = (String) returnData.get("entity");
                int row = Integer.parseInt(this.getPageCache().get("payee_row"));
                AccountInfo accountInfo;
                if ("bd_accountbanks".equals(entity)) {
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(PayerTypeEnum.CASORG.getType(), id);
                } else {
                    accountInfo = ReimbursePayerAcctUtils.getBankInfo(entity, id);
                }
                ReimbursePayerAcctUtils.fillBankInfoV1(this.getModel(), this.getView(), accountInfo, PayerTypeEnum.CASORG.getType(), row);
            }
        }
    }

    /**
     * 设置收款方类型时清空其他收款方
     *
     * @param payeeType 收款方类型
     * @param row       行号
     */
    private void clearOtherPayer(String payeeType, int row) {
        // Example: for SUPPLIER, the list becomes PAYER, CASORG and CUSTOMER, and the user, org
        // and customer fields are nulled. Matching ignores case, and a null type clears all four.
        IDataModel model = this.getModel();
        // 需要清空的成员
        List<String> payerTypeList = new ArrayList<>();

        for (String payerTypeTemp : payeeTypeArray) {
            if (!org.apache.commons.lang3.StringUtils.equalsIgnoreCase(payeeType, payerTypeTemp)) {
                payerTypeList.add(payerTypeTemp);
            }
        }
        for (String payerTypeTemp : payerTypeList) {
            // 获取行收款方类型
            PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerTypeTemp);
            IDataEntityProperty property = null;
            // Fields missing from the model are skipped. These setValue calls run inside the
            // caller's beginInit block.
            switch (payerTypeEnum) {
                case SUPPLIER:
                    property = model.getProperty(PAYEE_SUPPLIER);
                    if (property != null) {
                        model.setValue(PAYEE_SUPPLIER, null, row);
                    }
                    break;
                case CUSTOMER:
                    property = model.getProperty(PAYEE_CUSTOMER);
                    if (property != null) {
                        model.setValue(PAYEE_CUSTOMER, null, row);
                    }
                    break;
                case CASORG:
                    property = model.getProperty(PAYEE_ORG);
                    if (property != null) {
                        model.setValue(PAYEE_ORG, null, row);
                    }
                    break;
                case PAYER:
                    property = model.getProperty(PAYEE_USER);
                    if (property != null) {
                        model.setValue(PAYEE_USER, null, row);
                    }
                    break;
                case OTHER:
                    // 其他情况不做任何操作
                    return;
            }
        }
    }


    /**
     * 该方法会在F7选择前触发。
     *
     * @param e F7事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the user reference field is narrowed; other sources and keys pass through
        // unchanged.
        Object source = e.getSource();
        if (!(source instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bd = (BasedataEdit) source;
        String key = bd.getKey();
        List<QFilter> qFilters = e.getCustomQFilters();
        // 收款方用户选择收款账号需要自己填写的设置过滤
        if (PAYEE_USER.equals(key)) {
            // Added to the event's custom filters, so it combines with filters already on the F7
            // list.
            QFilter filter = getPayeeInfoF7QFilter();
            qFilters.add(filter);
        }
    }

    /**
     * 该方法返回收款方用户选择收款账号需要自己填写的设置过滤条件
     *
     * @return 过滤条件
     */
    private QFilter getPayeeInfoF7QFilter() {
        // Lists rows where the current user is the creator, the payer, or in the userid field,
        // joined by OR.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter filter = new QFilter("creator", "=", userId);
        filter = filter.or("payer", "=", userId);
        filter = filter.or("userid.fbasedataid", "=", userId);
        return filter;
    }

    /**
     * 根据收款方id设置付款计划分录各行的收款方
     */
    private void setPayee() {
        // 获取行上下文
        IDataModel model = this.getModel();
        // Single-payee bills skip the rebuild.
        Boolean isMutil = (Boolean) model.getValue(ISMUTILPAYEE);
        if (!isMutil) {
            return;
        }
        // 获取当前行数
        int rowCount = model.getEntryRowCount(PAYPLAN_ENTRY);
        // In init mode the restore raises no propertyChanged, so each row keeps its saved name and account.
        model.beginInit();
        for (int i = 0; i < rowCount; i++) {
            String payeeType = (String) model.getValue(PAYEETYPE, i);
            String payeeIdText = (String) model.getValue(PAYEE_ID, i);
            // Rows without a stored id keep their reference fields empty.
            if (payeeIdText == null || payeeIdText.isEmpty()) {
                continue;
            }
            // Writing the id into the matching reference field reloads the referenced object for
            // display. Rows of type OTHER, or of no type, get no reference.
            long payeeId = Long.parseLong(payeeIdText);

            if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
                model.setValue(PAYEE_ORG, payeeId, i);
            } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
                model.setValue(PAYEE_SUPPLIER, payeeId, i);
            } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
                model.setValue(PAYEE_CUSTOMER, payeeId, i);
            } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
                model.setValue(PAYEE_USER, payeeId, i);
            }

        }
        model.endInit();
    }
}
