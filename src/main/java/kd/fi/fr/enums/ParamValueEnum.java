/*
 * Codes of the parameters a business item carries. KD_0002 holds the related bill types of a
 * business item: the bill types a reimbursement pay bill of that item may be linked to.
 */
package kd.fi.fr.enums;

/**
 * 业务项参数编码
 */
public enum ParamValueEnum {

    /** 相关单据类型 */
    KD_0002("KD_0002");

    private final String code;

    ParamValueEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
