/*
 * Filters the business type detail picker of a bill to the details of the business type chosen
 * on the header. Without a chosen business type a tip asks for one and the picker does not open.
 * Records listed: the detail entity of the picker, whose field businessitem (bd_businessitem)
 * names the business type the detail belongs to.
 */
package kd.fi.fr.listener;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

/**
 * 报账业务类型明细F7过滤
 */
public class BeforeExpItemF7SelectListener implements BeforeF7SelectListener {
    private final IFormView view;
    private final String bizTypeKey;

    /**
     * @param view       the bill's view
     * @param entityName the bill's entity number (the business type's own picker context)
     * @param orgKey     header field of the accounting org (the business type's own picker context)
     * @param deptKey    header field of the department (the business type's own picker context)
     * @param bizTypeKey header field of the business type whose details are offered
     */
    public BeforeExpItemF7SelectListener(IFormView view, String entityName, String orgKey, String deptKey,
            String bizTypeKey) {
        this.view = view;
        this.bizTypeKey = bizTypeKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Long bizTypeId = BeforeBusItemF7SelectListener.getPk(view.getModel().getValue(bizTypeKey));
        if (bizTypeId == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择“报账业务类型”。",
                    "BeforeExpItemF7SelectListener_0", "fi-fr-formplugin"));
            e.setCancel(true);
            return;
        }
        e.getCustomQFilters().add(new QFilter("businessitem", "=", bizTypeId));
    }
}
