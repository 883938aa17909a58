/* Stand-in for the platform: which plug-in of the parent gets closedCallBack, and with which action id. */
package kd.bos.form;

public class CloseCallBack {
    private final Object plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
