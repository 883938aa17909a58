/*
 * Where the bank account of an internal counterpart (a customer or supplier linked to an internal
 * organisation) is taken from. The application parameter "internalaccsource" holds one of these
 * values: BANK_ACCOUNT lists the bank accounts of the linked internal organisation, BANK_MESSAGE
 * lists the customer's or supplier's own bank entries, SELF_SELECTION opens a free-choice form
 * offering both. An empty parameter is treated by the callers like BANK_MESSAGE.
 */
package kd.fi.fr.enums;

/**
 * 内部单位账户来源
 */
public enum InternalAccSourceEnum {

    /** 银行账户 */
    BANK_ACCOUNT("1"),
    /** 银行信息 */
    BANK_MESSAGE("2"),
    /** 自选 */
    SELF_SELECTION("3");

    private final String value;

    InternalAccSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
