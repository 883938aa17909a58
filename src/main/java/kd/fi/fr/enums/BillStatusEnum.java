/*
 * Statuses of a reimbursement bill as stored in its billstatus field. The workflow statuses run
 * from A (draft) to F (discarded), with D the audited (passed) status; the payment statuses G to I
 * follow an audited bill through payment. Linking a pay bill to earlier bills offers only bills in
 * the statuses its request type allows.
 */
package kd.fi.fr.enums;

/**
 * 报账单单据状态
 */
public enum BillStatusEnum {

    /** 审核通过 */
    PASS_STATUS("D"),
    /** 待付款 */
    WAITPAY_STATUS("G"),
    /** 部分付款 */
    PARTPAY_STATUS("H"),
    /** 已付款 */
    PAYED_STATUS("I");

    private final String type;

    BillStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
