/*
 * One bank account chosen for a payee or payer, as ReimbursePayerAcctUtils reads it from the
 * store: the account number, the bank (a bd_bebank record), the id of the account (a
 * bd_accountbanks id, a bank entry row id of a supplier or customer, or an er_payeer id) and, for
 * an organization's account, the bd_accountbanks record itself. The fill methods of
 * ReimbursePayerAcctUtils write these into the bill's account fields.
 */
package kd.fi.fr.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行账户信息
 */
public class AccountInfo {

    /** 银行账号 */
    private final String account;

    /** 开户银行 (bd_bebank) */
    private final DynamicObject beBank;

    /** 账户id：银行账户、银行信息分录行或个人收款信息的主键 */
    private final Long accountId;

    /** 组织银行账户 (bd_accountbanks)，其余来源为 null */
    private final DynamicObject accountBank;

    public AccountInfo(String account, DynamicObject beBank, Long accountId, DynamicObject accountBank) {
        this.account = account;
        this.beBank = beBank;
        this.accountId = accountId;
        this.accountBank = accountBank;
    }

    public String getAccount() {
        return account;
    }

    public DynamicObject getBeBank() {
        return beBank;
    }

    public Long getAccountId() {
        return accountId;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }
}
