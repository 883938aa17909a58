/* Stand-in for the platform: org functions (view types), as the codes bos_org.functions lists. */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_BANKROLL("08"),
    IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
