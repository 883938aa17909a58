/*
 * Stand-in for the platform: desensitising by rules, records pc_desensitizerule (entity, field, scene,
 * keepfront, keepend): the characters between the kept ends are shown as '*'. No rule: the value as is.
 */
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class PrivacyCenterServiceHelper {
    private PrivacyCenterServiceHelper() {
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject obj, Object value) {
        if (value == null || property == null) {
            return value;
        }
        String field = property.getName();
        for (DynamicObject rule : Store.load("pc_desensitizerule", new QFilter[] {new QFilter("entity", "=", obj.getDataEntityType().getName()),
            new QFilter("field", "=", field), new QFilter("scene", "=", scene)})) {
            String text = value.toString();
            int front = Math.min(rule.getInt("keepfront"), text.length());
            int end = Math.max(front, text.length() - rule.getInt("keepend"));
            return text.substring(0, front) + "*".repeat(end - front) + text.substring(end);
        }
        return value;
    }
}
