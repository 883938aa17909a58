/*
 * Filters the business type picker of a bill: only the business items usable on a bill of the
 * entity, for the accounting org and the department currently on the form, may be chosen (the
 * rule of BaseDataHelper.getUsableBizTypeIds). An empty org applies no org condition; an empty
 * department leaves only the items linked to no department.
 * Records read: see BaseDataHelper (er_billtype, bd_businessitembill, bd_busitemreldept,
 * bd_businessitem).
 */
package kd.fi.fr.listener;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.fr.utils.BaseDataHelper;

/**
 * 报账业务类型F7过滤
 */
public class BeforeBusItemF7SelectListener implements BeforeF7SelectListener {
    private final IFormView view;
    private final String entityName;
    private final String orgKey;
    private final String deptKey;

    /**
     * @param view     the bill's view, whose model holds the org and department
     * @param entityName the bill's entity number, which names its bill type
     * @param orgKey   header field of the accounting org
     * @param deptKey  header field of the department
     */
    public BeforeBusItemF7SelectListener(IFormView view, String entityName, String orgKey, String deptKey) {
        this.view = view;
        this.entityName = entityName;
        this.orgKey = orgKey;
        this.deptKey = deptKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Long orgId = getPk(view.getModel().getValue(orgKey));
        Long deptId = getPk(view.getModel().getValue(deptKey));
        Set<Long> usable = BaseDataHelper.getUsableBizTypeIds(entityName, orgId, deptId);
        e.getCustomQFilters().add(new QFilter("id", "in", usable));
    }

    static Long getPk(Object value) {
        if (value instanceof DynamicObject && ((DynamicObject) value).getPkValue() != null) {
            return Long.valueOf(((DynamicObject) value).getPkValue().toString());
        }
        return null;
    }
}
