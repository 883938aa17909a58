/* Stand-in for the platform: beforeDoOperation argument; the source is the FormOperate; cancellable. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
