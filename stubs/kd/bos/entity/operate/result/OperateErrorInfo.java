/* Stand-in for the platform: one message of an operation result. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private ErrorLevel level = ErrorLevel.Error;
    private String message;

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
