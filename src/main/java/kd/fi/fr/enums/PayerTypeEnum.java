/*
 * The kinds of payer (on a receipt bill) and payee (on a pay bill) a settlement row can name. Each
 * type is the entity of the record the row points to, and that is the value the payer-type and
 * payee-type fields hold: er_payeer for an individual, bos_org for an organisation, bd_customer and
 * bd_supplier for a customer or supplier. "other" is a payer typed by name only, with no record
 * behind it. getValue maps a stored type (or an entity name) back to its constant, and gives null
 * for an empty or unknown type.
 */
package kd.fi.fr.enums;

/**
 * 付款人/收款人类型
 */
public enum PayerTypeEnum {

    /** 个人 */
    PAYER("er_payeer"),
    /** 组织 */
    CASORG("bos_org"),
    /** 客户 */
    CUSTOMER("bd_customer"),
    /** 供应商 */
    SUPPLIER("bd_supplier"),
    /** 其他 */
    OTHER("other");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 根据类型取枚举，未知或为空时返回null
     */
    public static PayerTypeEnum getValue(String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }
        for (PayerTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
