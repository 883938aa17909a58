/*
 * Request bill types: the requestbilltype field tells apart the kinds of bill that share one
 * entity. A value is only meaningful together with its entity, so the same letter names a
 * different type on each: on fr_glreim_paybill A is the plain reimbursement pay bill and B, C, D
 * the salary, insurance and tax payment requests; on ssc_tallyapplybill A is the plain tally apply
 * bill and B, C, D the salary, insurance and tax provisions; on fr_glreim_recbill A is the plain
 * receipt bill (no constant) and B, C the salary and fund substitute receipts. getFormId is the
 * form a bill of that type opens in. getTypeByVal finds the type from a value and an entity, or
 * gives null when that entity has no such value.
 */
package kd.fi.fr.enums;

/**
 * 申请单类型
 */
public enum RequestBillTypeEnum {

    /** 报账付款单 */
    REIMPAYBILL("A", "fr_glreim_paybill", "fr_glreim_paybill"),
    /** 薪酬报销请款 */
    SALARYREQUEST("B", "fr_glreim_paybill", "fr_salarypay_requestbill"),
    /** 社保公积金请款 */
    INSURANCEREQUEST("C", "fr_glreim_paybill", "fr_salarypay_requestbill"),
    /** 个税请款 */
    TAXPAY("D", "fr_glreim_paybill", "fr_taxpay_requestbill"),
    /** 总账记账单 */
    APPLYBILL("A", "ssc_tallyapplybill", "ssc_tallyapplybill"),
    /** 薪酬计提 */
    SALARYPROVISION("B", "ssc_tallyapplybill", "fr_salary_provision"),
    /** 社保公积金计提 */
    INSURANCEPROVISION("C", "ssc_tallyapplybill", "fr_salary_provision"),
    /** 个税计提 */
    TAXPROVISION("D", "ssc_tallyapplybill", "fr_tax_provision"),
    /** 代发工资收款单 */
    SALARYSUBSTITUTERECEIPTBILL("B", "fr_glreim_recbill", "fr_glreim_recbill"),
    /** 代缴公积金收款单 */
    FUNDSUBSTITUTERECEIPTBILL("C", "fr_glreim_recbill", "fr_glreim_recbill");

    private final String value;
    private final String entityNumber;
    private final String formId;

    RequestBillTypeEnum(String value, String entityNumber, String formId) {
        this.value = value;
        this.entityNumber = entityNumber;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * 根据申请单类型值和实体编码取枚举，没有对应类型时返回null
     */
    public static RequestBillTypeEnum getTypeByVal(String value, String entityNumber) {
        for (RequestBillTypeEnum type : values()) {
            if (type.value.equals(value) && type.entityNumber.equals(entityNumber)) {
                return type;
            }
        }
        return null;
    }
}
