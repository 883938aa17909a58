/*
 * Stand-in for the platform: coding rules, records bos_coderule (billobj: the entity, prefix, field: an
 * optional field of the bill whose value, or its number for a reference, follows the prefix, length:
 * digits of the serial, serial: the last serial taken).
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    private static DynamicObject rule(String entity) {
        for (DynamicObject rule : Store.load("bos_coderule", new QFilter[] {new QFilter("billobj", "=", entity)})) {
            return rule;
        }
        return null;
    }

    public static boolean isExist(String entity, DynamicObject bill, String orgId) {
        return rule(entity) != null;
    }

    /** The number the bill would get, without taking the serial. */
    public static String readNumber(String entity, DynamicObject bill, String orgId) {
        DynamicObject rule = rule(entity);
        return rule == null ? null : number(rule, bill, rule.getLong("serial") + 1);
    }

    /** Takes the next serial and returns the bill's number. */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        DynamicObject rule = rule(entity);
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        Store.save(rule);
        return number(rule, bill, serial);
    }

    private static String number(DynamicObject rule, DynamicObject bill, long serial) {
        StringBuilder number = new StringBuilder(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
        String field = rule.getString("field");
        if (field != null && !field.isEmpty()) {
            Object v = bill.get(field);
            number.append(v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v == null ? "" : v);
        }
        String digits = String.valueOf(serial);
        int length = rule.getInt("length");
        return number.append("0".repeat(Math.max(0, length - digits.length()))).append(digits).toString();
    }
}
