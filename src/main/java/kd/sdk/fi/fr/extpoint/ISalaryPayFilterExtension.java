/*
 * Extension point of the link dialog of a salary payment request. Each registered extension may
 * return an extra condition on the provision tally bills the dialog lists; the conditions are
 * ANDed onto the module's own, and a null return adds nothing. The platform hands extensions in
 * through PluginProxy.
 */
package kd.sdk.fi.fr.extpoint;

import kd.bos.orm.query.QFilter;

/**
 * 薪酬支付单关联计提单的额外过滤条件扩展
 */
public interface ISalaryPayFilterExtension {

    /**
     * 额外的过滤条件，没有时返回null
     */
    QFilter getAdditionalFilters();
}
