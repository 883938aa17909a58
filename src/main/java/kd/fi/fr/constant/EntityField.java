/*
 * Helpers for naming entity fields in queries. buildSelectField joins field names into the
 * comma-separated select list the query services take, e.g. "casrecamount,claimamount".
 */
package kd.fi.fr.constant;

/**
 * 实体字段
 */
public class EntityField {

    private EntityField() {
    }

    /**
     * 拼接查询字段
     */
    public static String buildSelectField(String... fields) {
        return String.join(",", fields);
    }
}
