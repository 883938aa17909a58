/* Stand-in for the platform: the key of an app parameter (app, view type, org, and a unit). */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
