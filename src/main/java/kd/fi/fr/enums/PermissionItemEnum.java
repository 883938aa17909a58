/*
 * Permission items checked by the module. getId is the permission item id that the permission
 * service is asked about for a user, an organisation, the fr app and an entity.
 */
package kd.fi.fr.enums;

/**
 * 权限项
 */
public enum PermissionItemEnum {

    /** 提交 */
    SUBMIT("submit"),
    /** 审核 */
    AUDIT("audit");

    private final String id;

    PermissionItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
