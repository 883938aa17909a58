/*
 * Reads payee and payer bank accounts from the store and writes them into the bills. The payee
 * type (PayerTypeEnum) says where an account lives: an organization's accounts are bd_accountbanks
 * records, a supplier's or customer's are rows of its bank entry, and an individual payee's
 * er_payeer record is itself one account. getBankInfo* turn one chosen id into an AccountInfo,
 * getPayerDefaultInfo* find the owner's default account in a currency, and the fill methods write
 * an AccountInfo (or clear the fields for null) into the pay bill header or a paymentplan row, a
 * receipt bill settleentry row, or the receipter fields, always the account number before its
 * account-link field, since the plug-ins clear the link when the number changes. The *DIY methods
 * take a row below 0 as the header (or the entry's current row); their setValue is plain.
 * Records read:
 * - bd_accountbanks: bankaccountnumber, company (bos_org, the owner), bank (bd_bebank), currency
 *   (bd_currency), isdefaultrec (Boolean, the owner's default), isvirtual (Boolean).
 * - bd_supplier, bd_customer: internal_company (bos_org), entry entry_bank with rows id,
 *   bankaccount, bank (bd_bebank), currency (bd_currency), isdefault_bank (Boolean).
 * - er_payeer: payer (bos_user, the person), payeraccount, payerbank (bd_bebank), currency
 *   (bd_currency; empty = any currency).
 * - bd_settlementtype: settlementtype, a code: "0" any account, "14" virtual ones, else non-virtual.
 */
package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fr.enums.PayerTypeEnum;

/**
 * 收付款方银行账户工具类
 */
public class ReimbursePayerAcctUtils {

    /** 银行账户实体 */
    static final String ACCOUNTBANKS = "bd_accountbanks";

    /** 供应商、客户的银行信息分录 */
    static final String BANK_ENTRY = "entry_bank";

    /** 结算信息分录上的四种付款方字段 */
    private static final String[] SETTLE_PAYER_KEYS = {"supplier", "customer", "casorg", "payer"};

    /** 行号小于0取表头字段（分录字段则为当前行），否则取该分录行 */
    public static Object getValueDIY(IDataModel model, String key, int row) {
        return row < 0 ? model.getValue(key) : model.getValue(key, row);
    }

    /** 行号小于0写表头字段（分录字段则为当前行），否则写该分录行 */
    public static void setValueDIY(IDataModel model, String key, Object value, int row) {
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }

    public static void updateViewDIY(IFormView view, String key, int row) {
        if (row < 0) {
            view.updateView(key);
        } else {
            view.updateView(key, row);
        }
    }

    /**
     * One chosen account. The type is a payee type or an entity name: bos_org and bd_accountbanks
     * take the id as a bd_accountbanks id, bd_supplier and bd_customer as a row id of the owner's
     * bank entry, er_payeer as the er_payeer id. Null for any other type or an id not found.
     */
    public static AccountInfo getBankInfo(String type, Long id) {
        if (type == null || id == null || id == 0L) {
            return null;
        }
        if (PayerTypeEnum.CASORG.getType().equals(type) || ACCOUNTBANKS.equals(type)) {
            DynamicObject[] accounts = BusinessDataServiceHelper.load(ACCOUNTBANKS,
                    "id,bankaccountnumber,bank,company,currency", new QFilter[]{new QFilter("id", "=", id)});
            return accounts.length == 0 ? null : fromAccountBank(accounts[0]);
        }
        if (PayerTypeEnum.SUPPLIER.getType().equals(type) || PayerTypeEnum.CUSTOMER.getType().equals(type)) {
            DynamicObject[] owners = BusinessDataServiceHelper.load(type, "id," + BANK_ENTRY,
                    new QFilter[]{new QFilter(BANK_ENTRY + ".id", "=", id)});
            for (DynamicObject owner : owners) {
                for (DynamicObject bankRow : owner.getDynamicObjectCollection(BANK_ENTRY)) {
                    if (bankRow.getLong("id") == id) {
                        return fromBankRow(bankRow);
                    }
                }
            }
            return null;
        }
        if (PayerTypeEnum.PAYER.getType().equals(type)) {
            DynamicObject payee = loadPayee(id);
            return payee == null ? null : fromPayee(payee);
        }
        return null;
    }

    /** The receipt bill's form of getBankInfo; the lookup is the same. */
    public static AccountInfo getBankInfoV1(String type, Long id) {
        return getBankInfo(type, id);
    }

    /** The receipter's form of getBankInfo; the lookup is the same. */
    public static AccountInfo getPayeeBankInfo(String type, Long id) {
        return getBankInfo(type, id);
    }

    /** The owner's default account in the currency; see getPayerDefaultInfoV1. */
    public static AccountInfo getPayerDefaultInfo(String type, Long pk, Long currencyId) {
        return getPayerDefaultInfoV1(type, null, pk, currencyId);
    }

    /**
     * The default account of the owner pk in the currency (a currency id of 0 or null matches
     * any): for bos_org its first bd_accountbanks record marked isdefaultrec, narrowed by the
     * settlement type as the account lists are; for bd_supplier and bd_customer the first bank
     * entry row marked isdefault_bank; for er_payeer the record itself when its currency is that
     * currency or empty. Null when there is none.
     */
    public static AccountInfo getPayerDefaultInfoV1(String type, DynamicObject settleType, Long pk, Long currencyId) {
        if (type == null || pk == null || pk == 0L) {
            return null;
        }
        boolean anyCurrency = currencyId == null || currencyId == 0L;
        if (PayerTypeEnum.CASORG.getType().equals(type)) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("company.id", "=", pk));
            filters.add(new QFilter("isdefaultrec", "=", Boolean.TRUE));
            if (!anyCurrency) {
                filters.add(new QFilter("currency.id", "=", currencyId));
            }
            QFilter settleTypeFilter = ListConstructorHelper.getSettleTypeFilter(settleType);
            if (settleTypeFilter != null) {
                filters.add(settleTypeFilter);
            }
            DynamicObject[] accounts = BusinessDataServiceHelper.load(ACCOUNTBANKS,
                    "id,bankaccountnumber,bank,company,currency", filters.toArray(new QFilter[0]));
            return accounts.length == 0 ? null : fromAccountBank(accounts[0]);
        }
        if (PayerTypeEnum.SUPPLIER.getType().equals(type) || PayerTypeEnum.CUSTOMER.getType().equals(type)) {
            DynamicObject[] owners = BusinessDataServiceHelper.load(type, "id," + BANK_ENTRY,
                    new QFilter[]{new QFilter("id", "=", pk)});
            for (DynamicObject owner : owners) {
                for (DynamicObject bankRow : owner.getDynamicObjectCollection(BANK_ENTRY)) {
                    if (bankRow.getBoolean("isdefault_bank") && (anyCurrency || bankRow.getLong("currency") == currencyId)) {
                        return fromBankRow(bankRow);
                    }
                }
            }
            return null;
        }
        if (PayerTypeEnum.PAYER.getType().equals(type)) {
            DynamicObject payee = loadPayee(pk);
            if (payee == null) {
                return null;
            }
            long payeeCurrency = payee.getLong("currency");
            return anyCurrency || payeeCurrency == 0L || payeeCurrency == currencyId ? fromPayee(payee) : null;
        }
        return null;
    }

    /**
     * 填充付款单表头收款账户：payeeaccount, payeebank, payeeaccbank. The account link
     * payeeaccbank is filled only for an account filled as bos_org that is a bd_accountbanks
     * record; a null AccountInfo clears all three.
     */
    public static void fillBankInfoV1(IDataModel model, IFormView view, AccountInfo accountInfo, String type) {
        fillPayeeAccount(model, view, accountInfo, type, -1, "payeeaccount", "payeebank", "payeeaccbank");
    }

    /** 填充付款计划分录行收款账户：mutilpayeeaccount, mutilpayeebank, mutilpayeeaccbank. */
    public static void fillBankInfoV1(IDataModel model, IFormView view, AccountInfo accountInfo, String type, int row) {
        fillPayeeAccount(model, view, accountInfo, type, row, "mutilpayeeaccount", "mutilpayeebank", "mutilpayeeaccbank");
    }

    /**
     * 填充收款单结算信息行付款方账户：payeraccount, payerbank, payeraccountid (the account's id).
     * The type is the kind the account is filled as; the row keeps its payer type. A null
     * AccountInfo clears the three fields.
     */
    public static void fillBankInfo(IDataModel model, IFormView view, AccountInfo accountInfo, String type, int rowIndex) {
        setValueDIY(model, "payeraccount", accountInfo == null ? null : accountInfo.getAccount(), rowIndex);
        setValueDIY(model, "payerbank", accountInfo == null ? null : accountInfo.getBeBank(), rowIndex);
        setValueDIY(model, "payeraccountid", accountInfo == null ? null : accountInfo.getAccountId(), rowIndex);
        updateViewDIY(view, "payeraccount", rowIndex);
        updateViewDIY(view, "payerbank", rowIndex);
    }

    /** 填充收款单收款单位账户：receipteraccount, receipterfinbank, receipteraccountid. Null clears them. */
    public static void fillReceipterFinBankInfo(IDataModel model, IFormView view, AccountInfo accountInfo) {
        model.setValue("receipteraccount", accountInfo == null ? null : accountInfo.getAccount());
        model.setValue("receipterfinbank", accountInfo == null ? null : accountInfo.getBeBank());
        model.setValue("receipteraccountid", accountInfo == null ? null : accountInfo.getAccountId());
        view.updateView("receipteraccount");
        view.updateView("receipterfinbank");
    }

    /**
     * 同步付款单表头收款方id：payeeid becomes the pk (as text) of the payee the change points at,
     * or null. When propName is one of the four typed payee fields, that field's new value is the
     * payee, whatever the type still says; otherwise (type or name changed) the payee is the
     * field matching payeeType, none for other. The account fields are left alone.
     */
    public static void setPayeeProperty(IFormView view, IDataModel model, String propName, String payeeType) {
        setPayeeId(view, model, propName, payeeType, -1, "");
    }

    /** 同步付款计划分录行收款方id mutilpayeeid, as the 4-argument form does for the header. */
    public static void setPayeeProperty(IFormView view, IDataModel model, String propName, String payeeType, int row) {
        setPayeeId(view, model, propName, payeeType, row, "mutil");
    }

    /**
     * 结算信息行付款方类型变化时清空旧付款方. All four payer fields except the new type's are
     * cleared. For a type other than "other" whose payer field is empty, the payer name and the
     * account (payeraccount, payerbank, payeraccountid) are cleared too; under "other" the typed
     * name and its account stay, since a typed name is what turns a row to "other". The writes run
     * inside init, so they fire no further change.
     */
    public static void clearOldPayer(IFormView view, int row, String newType) {
        IDataModel model = view.getModel();
        String keepKey = getSettlePayerKey(newType);
        List<String> cleared = new ArrayList<>();
        model.beginInit();
        for (String key : SETTLE_PAYER_KEYS) {
            if (!key.equals(keepKey) && model.getProperty(key) != null) {
                setValueDIY(model, key, null, row);
                cleared.add(key);
            }
        }
        boolean isOther = PayerTypeEnum.OTHER.getType().equals(newType);
        if (!isOther && (keepKey == null || getValueDIY(model, keepKey, row) == null)) {
            for (String key : new String[]{"payername", "payeraccount", "payerbank", "payeraccountid"}) {
                setValueDIY(model, key, null, row);
                cleared.add(key);
            }
        }
        model.endInit();
        for (String key : cleared) {
            updateViewDIY(view, key, row);
        }
    }

    private static void fillPayeeAccount(IDataModel model, IFormView view, AccountInfo accountInfo, String type, int row,
                                         String accountKey, String bankKey, String accountBankKey) {
        DynamicObject accountBank = null;
        if (accountInfo != null && PayerTypeEnum.CASORG.getType().equals(type)) {
            accountBank = accountInfo.getAccountBank();
        }
        // 先写账号：账号变化会清空账户关联字段
        setValueDIY(model, accountKey, accountInfo == null ? null : accountInfo.getAccount(), row);
        setValueDIY(model, bankKey, accountInfo == null ? null : accountInfo.getBeBank(), row);
        setValueDIY(model, accountBankKey, accountBank, row);
        updateViewDIY(view, accountKey, row);
        updateViewDIY(view, bankKey, row);
    }

    private static void setPayeeId(IFormView view, IDataModel model, String propName, String payeeType, int row, String prefix) {
        String orgKey = prefix + "payee_org";
        String supplierKey = prefix + "payee_supplier";
        String customerKey = prefix + "payee_customer";
        String userKey = prefix + "payee_user";
        String payeeKey = null;
        if (orgKey.equals(propName) || supplierKey.equals(propName) || customerKey.equals(propName) || userKey.equals(propName)) {
            payeeKey = propName;
        } else if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            payeeKey = orgKey;
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType)) {
            payeeKey = supplierKey;
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payeeType)) {
            payeeKey = customerKey;
        } else if (PayerTypeEnum.PAYER.getType().equals(payeeType)) {
            payeeKey = userKey;
        }
        DynamicObject payee = null;
        if (payeeKey != null && model.getProperty(payeeKey) != null) {
            payee = (DynamicObject) getValueDIY(model, payeeKey, row);
        }
        String payeeIdKey = prefix + "payeeid";
        model.beginInit();
        setValueDIY(model, payeeIdKey, payee == null ? null : String.valueOf(payee.getPkValue()), row);
        model.endInit();
        updateViewDIY(view, payeeIdKey, row);
    }

    /** 付款方类型对应的结算信息付款方字段，其他类型为 null */
    private static String getSettlePayerKey(String payerType) {
        if (PayerTypeEnum.SUPPLIER.getType().equals(payerType)) {
            return "supplier";
        } else if (PayerTypeEnum.CUSTOMER.getType().equals(payerType)) {
            return "customer";
        } else if (PayerTypeEnum.CASORG.getType().equals(payerType)) {
            return "casorg";
        } else if (PayerTypeEnum.PAYER.getType().equals(payerType)) {
            return "payer";
        }
        return null;
    }

    private static DynamicObject loadPayee(Long id) {
        DynamicObject[] payees = BusinessDataServiceHelper.load("er_payeer", "id,payer,payeraccount,payerbank,currency",
                new QFilter[]{new QFilter("id", "=", id)});
        return payees.length == 0 ? null : payees[0];
    }

    private static AccountInfo fromAccountBank(DynamicObject account) {
        return new AccountInfo(account.getString("bankaccountnumber"), account.getDynamicObject("bank"),
                account.getLong("id"), account);
    }

    private static AccountInfo fromBankRow(DynamicObject bankRow) {
        return new AccountInfo(bankRow.getString("bankaccount"), bankRow.getDynamicObject("bank"),
                bankRow.getLong("id"), null);
    }

    private static AccountInfo fromPayee(DynamicObject payee) {
        return new AccountInfo(payee.getString("payeraccount"), payee.getDynamicObject("payerbank"),
                payee.getLong("id"), null);
    }
}
