// Stand-in for the host platform: who is working now (user, org, tenant), per thread.
package kd.bos.context;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId = 1L;
    private long orgId = 100000L;
    private String userName = "administrator";
    private String tenantId = "mal";
    private String tenantCode = "mal";
    private String globalSessionId = "session-1";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Works as the given user in the given org from now on. */
    public static void set(long userId, long orgId, String userName) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.orgId = orgId;
        ctx.userName = userName;
        ctx.globalSessionId = "session-" + userId;
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    /** The id of the request, kept in the logs of what it did. */
    public String getTraceId() {
        return globalSessionId + "-" + Thread.currentThread().getId();
    }

    /** The user's language; the stand-in works in Chinese. */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }
}
