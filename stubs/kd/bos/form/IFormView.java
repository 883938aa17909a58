/* Stand-in for the platform: an open form as plug-ins see it, plus getters of what plug-ins asked for
   (visibility, enabling, notifications, confirms, forms shown, data returned, closed). */
package kd.bos.form;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    String getEntityId();

    String getFormId();

    String getPageId();

    OperationStatus getStatus();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setEnable(Boolean enabled, int row, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    // What plug-ins asked for, for the host's part.

    boolean isVisible(String key);

    boolean isEnabled(String key);

    boolean isEnabled(String key, int row);

    /** Every notification text in order (tips, errors, successes, messages, operation-result messages). */
    List<String> getNotifications();

    /** The notification texts of one kind: tip, error, success, message or operation. */
    List<String> getNotifications(String kind);

    List<String> getConfirms();

    List<FormShowParameter> getShownForms();

    /** The child views opened for shown forms that have metadata. */
    List<IFormView> getShownViews();

    Object getReturnData();

    boolean isClosed();
}
