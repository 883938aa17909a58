/*
 * Extension point of the payee and payer bank-account pickers. Before the account list opens, each
 * registered extension (scene FI_FR_ADDF7_FILTER) is handed the list's show parameter and the
 * extension argument kept in the page cache under "extF7Param"; the parameter it returns replaces
 * the one built by the module. The platform hands extensions in through PluginProxy.
 */
package kd.sdk.fi.fr.extpoint;

import kd.bos.list.ListShowParameter;

/**
 * 银行账户F7过滤扩展
 */
public interface IBankInfoF7Service {

    /**
     * 设置银行账户F7的过滤条件，返回要打开的列表参数
     */
    ListShowParameter setBankF7Filter(ListShowParameter listShowParameter, String extArgs);
}
