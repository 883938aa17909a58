/* Stand-in for the platform: the current user and org, set by the host's part. */
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long userId;
    private long orgId;
    private String userName = "";

    public static RequestContext get() {
        return current;
    }

    /** Sets the current user, name and org (the host's part). */
    public static void set(long userId, String userName, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.userName = userName;
        ctx.orgId = orgId;
        current = ctx;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }
}
