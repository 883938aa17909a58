/* Stand-in for the platform: the callback id (and plug-in) of a confirm box; the stand-in only records confirms. */
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public Object getPlugin() {
        return plugin;
    }
}
