/*
 * Builds the pickers that the payee and payer account buttons open. An organization's accounts
 * (also an internal supplier's or customer's linked org under the BANK_ACCOUNT source) are listed
 * from bd_accountbanks, so a picked row's primary key is the account id. A supplier's or
 * customer's accounts are the rows of its bank entry, so a picked row's entry primary key is the
 * account. An individual payee's accounts are the er_payeer records of the same person. Each list
 * is narrowed to the currency, unless the currency id is 0 or null; the V1 forms also narrow
 * organization accounts by the settlement type (code "14" virtual accounts only, "0" or none any,
 * other codes non-virtual ones). The caller sets the close callback and shows the parameter. The
 * free-choice form lists both account kinds from the two filter lists and returns a map with
 * "id" (a bd_accountbanks id or a bank entry row id, as Long) and "entity" ("bd_accountbanks" or
 * the supplier or customer entity).
 */
package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.PayerTypeEnum;

/**
 * 收付款方银行账户列表参数构造
 */
public class ListConstructorHelper {

    /** 基础资料列表选择界面 */
    private static final String LIST_F7_FORM = "bos_listf7";

    /** 内部单位自行选择账户界面 */
    public static final String FREE_CHOICE_FORM = "fr_accountselfselection";

    /** 组织银行账户列表 */
    public static ListShowParameter getCasOrgBankInfoShowParameter(Object orgId, Long currencyId) {
        return createListShowParameter(ReimbursePayerAcctUtils.ACCOUNTBANKS, getBankAccountFilters(orgId, currencyId, null));
    }

    /** 组织银行账户列表，按结算方式过滤 */
    public static ListShowParameter getCasOrgBankInfoShowParameterV1(Object orgId, DynamicObject settleType, Long currencyId) {
        return createListShowParameter(ReimbursePayerAcctUtils.ACCOUNTBANKS, getBankAccountFilters(orgId, currencyId, settleType));
    }

    /** 内部供应商：其关联内部组织的银行账户列表 */
    public static ListShowParameter getInternalSupplierBankInfoShowParameter(Object internalOrgId, Long currencyId) {
        return getCasOrgBankInfoShowParameter(internalOrgId, currencyId);
    }

    public static ListShowParameter getInternalSupplierBankInfoShowParameterV1(Object internalOrgId, DynamicObject settleType, Long currencyId) {
        return getCasOrgBankInfoShowParameterV1(internalOrgId, settleType, currencyId);
    }

    /** 内部客户：其关联内部组织的银行账户列表 */
    public static ListShowParameter getInternalCustomerBankInfoShowParameter(Object internalOrgId, Long currencyId) {
        return getCasOrgBankInfoShowParameter(internalOrgId, currencyId);
    }

    public static ListShowParameter getInternalCustomerBankInfoShowParameterV1(Object internalOrgId, DynamicObject settleType, Long currencyId) {
        return getCasOrgBankInfoShowParameterV1(internalOrgId, settleType, currencyId);
    }

    /** 供应商银行信息分录列表 */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId, Long currencyId) {
        return getBankEntryShowParameter(PayerTypeEnum.SUPPLIER.getType(), supplierId, currencyId, null);
    }

    /** 供应商银行信息分录列表；entityName is the asking bill's entity, passed to the list as custom param "entityname". */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId, Long currencyId, String entityName) {
        return getBankEntryShowParameter(PayerTypeEnum.SUPPLIER.getType(), supplierId, currencyId, entityName);
    }

    /** 客户银行信息分录列表 */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId, Long currencyId) {
        return getBankEntryShowParameter(PayerTypeEnum.CUSTOMER.getType(), customerId, currencyId, null);
    }

    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId, Long currencyId, String entityName) {
        return getBankEntryShowParameter(PayerTypeEnum.CUSTOMER.getType(), customerId, currencyId, entityName);
    }

    /**
     * 个人收款方银行账户列表: er_payeer records that are the chosen one or belong to its person,
     * in the currency or with none.
     */
    public static ListShowParameter getPayerBankInfoShowParameter(Object payeeId, Long currencyId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter payeeFilter = new QFilter("id", "=", payeeId);
        DynamicObject payee = QueryServiceHelper.queryOne(PayerTypeEnum.PAYER.getType(), "id,payer.id",
                new QFilter[]{new QFilter("id", "=", payeeId)});
        long personId = payee == null ? 0L : payee.getLong("payer.id");
        if (personId != 0L) {
            payeeFilter.or(new QFilter("payer.id", "=", personId));
        }
        filters.add(payeeFilter);
        if (currencyId != null && currencyId != 0L) {
            filters.add(new QFilter("currency", "=", currencyId).or(new QFilter("currency", "=", 0L))
                    .or(new QFilter("currency", "is null", null)));
        }
        return createListShowParameter(PayerTypeEnum.PAYER.getType(), filters);
    }

    /** 内部组织银行账户过滤条件（可再追加） */
    public static List<QFilter> getBankAccountFilters(DynamicObject internalOrg, Long currencyId) {
        return getBankAccountFilters(internalOrg.getPkValue(), currencyId, null);
    }

    /** 客户、供应商银行信息分录过滤条件（可再追加） */
    public static List<QFilter> getCusSupFilters(DynamicObject payer, Long currencyId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "=", payer.getPkValue()));
        if (currencyId != null && currencyId != 0L) {
            filters.add(new QFilter(ReimbursePayerAcctUtils.BANK_ENTRY + ".currency.id", "=", currencyId));
        }
        return filters;
    }

    /**
     * 自行选择账户界面: custom params "bankaccountfilters" and "cussupfilters" (the two lists),
     * "payerid", "payerentity" (the supplier or customer entity) and "entityname" (the asking
     * bill's entity).
     */
    public static FormShowParameter getFreeChoiceFormShowParameter(List<QFilter> bankAccountFilters, List<QFilter> cusSupFilters,
                                                                   DynamicObject payer, PayerTypeEnum payerTypeEnum, String entityName) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FREE_CHOICE_FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("bankaccountfilters", bankAccountFilters);
        fsp.setCustomParam("cussupfilters", cusSupFilters);
        fsp.setCustomParam("payerid", payer.getPkValue());
        fsp.setCustomParam("payerentity", payerTypeEnum.getType());
        fsp.setCustomParam("entityname", entityName);
        return fsp;
    }

    /**
     * 结算方式对银行账户的过滤：none for no settlement type or code "0", else isvirtual equal to
     * whether the code is "14".
     */
    static QFilter getSettleTypeFilter(DynamicObject settleType) {
        if (settleType == null) {
            return null;
        }
        String code = settleType.getString("settlementtype");
        if ("0".equals(code)) {
            return null;
        }
        return new QFilter("isvirtual", "=", "14".equals(code));
    }

    private static List<QFilter> getBankAccountFilters(Object orgId, Long currencyId, DynamicObject settleType) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("company.id", "=", orgId));
        if (currencyId != null && currencyId != 0L) {
            filters.add(new QFilter("currency.id", "=", currencyId));
        }
        QFilter settleTypeFilter = getSettleTypeFilter(settleType);
        if (settleTypeFilter != null) {
            filters.add(settleTypeFilter);
        }
        return filters;
    }

    private static ListShowParameter getBankEntryShowParameter(String entity, Object ownerId, Long currencyId, String entityName) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "=", ownerId));
        if (currencyId != null && currencyId != 0L) {
            filters.add(new QFilter(ReimbursePayerAcctUtils.BANK_ENTRY + ".currency.id", "=", currencyId));
        }
        ListShowParameter lsp = createListShowParameter(entity, filters);
        if (entityName != null) {
            lsp.setCustomParam("entityname", entityName);
        }
        return lsp;
    }

    private static ListShowParameter createListShowParameter(String entity, List<QFilter> filters) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId(LIST_F7_FORM);
        lsp.setBillFormId(entity);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter.and(filters.get(i));
        }
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(filter);
        lsp.setListFilterParameter(filterParameter);
        return lsp;
    }
}
