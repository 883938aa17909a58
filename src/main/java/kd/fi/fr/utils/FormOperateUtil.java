/*
 * Form actions shared by the bill plug-ins. showCustomConfirm tells the user that the rate table
 * has no rate for the bill's currencies, and whether the rate may be typed in instead. The applier
 * switch runs in two steps: clickSwitchButton opens a bos_user picker with a CloseCallBack to the
 * plug-in under action id fr_switchapplier, and switchButtonclosedCallBack takes the chosen user
 * as the bill's applier (creator, and applier when the entity has it), refreshes the applier
 * labels and fills company, department, position and accounting org from that user, clearing the
 * business type. The switch button is shown only on a draft bill.
 * Records read: bos_user (name, phone, picturefield), the user's main org and job through
 * UserServiceHelper, the company through OrgUnitServiceHelper, the accounting org through
 * AccountBookUtil.
 */
package kd.fi.fr.utils;

import java.util.EventObject;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 表单操作工具类
 */
public class FormOperateUtil {
    /** Action id of the applier picker's close callback. */
    public static final String ACTION_SWITCH_APPLIER = "fr_switchapplier";
    private static final String BOS_USER = "bos_user";
    private static final String DRAFT_STATUS = "A";

    private FormOperateUtil() {
    }

    /**
     * 汇率表无汇率提示: a confirm saying no rate was found; when the table forbids editing the rate
     * the user is sent to the administrator, otherwise asked to type the rate in.
     */
    public static void showCustomConfirm(IFormView view, boolean forbidModifyRate) {
        String msg;
        if (forbidModifyRate) {
            msg = ResManager.loadKDString("汇率表中未找到对应的汇率，且该汇率表不允许手工修改汇率，请联系管理员维护汇率。",
                    "FormOperateUtil_0", "fi-fr-formplugin");
        } else {
            msg = ResManager.loadKDString("汇率表中未找到对应的汇率，请手工录入汇率或联系管理员维护汇率。",
                    "FormOperateUtil_1", "fi-fr-formplugin");
        }
        view.showConfirm(msg, MessageBoxOptions.OK);
    }

    /**
     * 切换申请人: a click on the switch control opens the user picker; on a bill that is no longer a
     * draft it only shows a tip. Clicks on other controls are ignored.
     */
    public static void clickSwitchButton(EventObject evt, IDataModel model, IFormView view, AbstractFormPlugin plugin,
            String switchKey) {
        Object source = evt.getSource();
        if (!(source instanceof Control) || !StringUtils.equals(switchKey, ((Control) source).getKey())) {
            return;
        }
        if (!isDraft(model)) {
            view.showTipNotification(ResManager.loadKDString("只有暂存的单据可以切换申请人。",
                    "FormOperateUtil_2", "fi-fr-formplugin"));
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(BOS_USER);
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCloseCallBack(new CloseCallBack(plugin, ACTION_SWITCH_APPLIER));
        view.showForm(lsp);
    }

    /**
     * The picker's result for action id fr_switchapplier; other callbacks and an empty choice are
     * ignored. A user without a main org, or with no accounting org above it, leaves the bill
     * unchanged and shows an error.
     */
    public static void switchButtonclosedCallBack(ClosedCallBackEvent e, IDataModel model, IFormView view,
            String companyKey, String deptKey, String positionKey, String bizTypeKey, String accOrgKey) {
        if (!ACTION_SWITCH_APPLIER.equals(e.getActionId())) {
            return;
        }
        Long userId = getChosenUserId(e.getReturnData());
        if (userId == null) {
            return;
        }
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        if (deptId == null || deptId <= 0L) {
            view.showErrorNotification(ResManager.loadKDString("必须为申请人设置主职位，请到“系统服务云>基础服务>人员”处设置。",
                    "FormOperateUtil_3", "fi-fr-formplugin"));
            return;
        }
        String accOrgId = AccountBookUtil.getAccountingOrgWhenNew(userId, view.getFormShowParameter().getAppId(),
                view.getEntityId());
        if (StringUtils.isEmpty(accOrgId)) {
            view.showErrorNotification(ResManager.loadKDString("查找申请人所属核算组织失败，请设置所在部门或者上级部门为核算组织。",
                    "FormOperateUtil_4", "fi-fr-formplugin"));
            return;
        }
        model.setValue("creator", userId);
        if (model.getProperty("applier") != null) {
            model.setValue("applier", userId);
        }
        setApplierLabels(view, userId);
        model.setValue(deptKey, deptId);
        model.setValue(positionKey, UserServiceHelper.getUserMainJob(userId));
        Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        model.setValue(companyKey, companyInfo == null ? null : companyInfo.get("id"));
        model.setValue(accOrgKey, Long.valueOf(accOrgId));
        // Cleared last: the business type depends on the department and org set above.
        model.setValue(bizTypeKey, null);
    }

    /**
     * 切换申请人按钮显隐: visible on a draft (or not yet saved) bill only.
     */
    public static void setSwitchButtonVisible(IDataModel model, IFormView view, String switchKey) {
        view.setVisible(isDraft(model), switchKey);
    }

    private static boolean isDraft(IDataModel model) {
        Object billStatus = model.getValue("billstatus");
        return billStatus == null || StringUtils.isEmpty(billStatus.toString()) || DRAFT_STATUS.equals(billStatus);
    }

    private static Long getChosenUserId(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            Object[] pks = rows.getPrimaryKeyValues();
            if (pks != null && pks.length > 0 && pks[0] != null) {
                return Long.valueOf(pks[0].toString());
            }
        }
        return null;
    }

    /** Name, masked phone and picture of the new applier, on the controls the bill forms use. */
    private static void setApplierLabels(IFormView view, Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER);
        if (user == null) {
            return;
        }
        Control applierv = view.getControl("applierv");
        if (applierv instanceof Label) {
            ((Label) applierv).setText(user.getString("name"));
        }
        Control telv = view.getControl("telv");
        if (telv instanceof Label) {
            Object phone = PrivacyCenterServiceHelper.getDesensitizeValue(
                    user.getDataEntityType().getProperties().get("phone"), Lang.get().toString(), "FORM", user,
                    user.getString("phone"));
            ((Label) telv).setText(String.valueOf(phone));
        }
        Control applierpic = view.getControl("applierpic");
        if (applierpic instanceof Image) {
            ((Image) applierpic).setUrl(BaseDataHelper.getUserImage(userId));
        }
    }
}
