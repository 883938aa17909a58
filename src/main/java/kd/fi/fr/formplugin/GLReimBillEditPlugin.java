/*
 * Fills a bill form from its creator's data. On new, bound and copied data it shows the applier's
 * picture, name and masked phone, and fills an empty accounting org. For a new bill it also sets
 * department, position, company, currencies and rate. Failed lookups show a notification, swap
 * toolbar tbmain for tbmain1 and disable contentpanel. Edits to currency, rate table or rate date
 * recompute the exchange rate through setExchangeRate, unless a page-cache flag asks to skip that
 * change. Date pickers are bounded by today and by the current period start, and a successful save
 * or submit locks the accounting org.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.lang.Lang;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.PeriodUtil;

public class GLReimBillEditPlugin extends AbstractBillPlugIn {
    /**
     * Entity key used to load the creator's user record; the other constants name the model fields
     * that setExchangeRate reads and writes.
     */
    private final static String BOS_USER = "bos_user";
    private final static String CURRENCYFIELD = "currencyfield";
    private final static String LOCALCURRENCY = "localcurrency";
    private final static String EXRATETABLE = "exratetable";
    private final static String EXCHANGERATE = "exchangerate";
    private final static String EXRATEDATE = "exratedate";
    private final static String RATE_TYPE = "ratetype";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBaseInfo("newData");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initBaseInfo("bindData");
        // 申请日期、汇率日期不能晚于今天
        setDateFieldsMaxVal();
        //周期已关闭，业务日期不能选择已关闭以前日期
        canNotSetPastDate();
    }

    @Override
    public void afterCopyData(EventObject e) {
        initBaseInfo("newData");
    }

    /**
     * 周期已关闭，业务日期不能选择已关闭以前日期
     **/
    private void canNotSetPastDate() {
        Date beginDate = getCurPeriodBeginDate();
        // Null when the accounting org is empty, has no main book type, or its book has no current
        // period; tallydate then keeps its existing lower bound.
        if (beginDate != null) {
            DateEdit bizDate = this.getControl("tallydate");
            bizDate.setMinDate(beginDate);
        }
    }

    /**
     * 获取核算组织主账簿当前期间的开始日期
     */
    private Date getCurPeriodBeginDate() {
        IDataModel dataModel = getModel();
        Object orgTmp = dataModel.getValue("accountingorg");
        if (orgTmp instanceof DynamicObject) {
            Long orgId = ((DynamicObject) orgTmp).getLong("id");
            long bookTypeId = AccountBookUtil.getMainAccountBookType(orgId);
            // A zero book type id is treated as no main book, so no lower bound is applied.
            if (bookTypeId != 0L) {
                return getCurPeriodBeginDate(orgId, bookTypeId);
            }
        }
        return null;
    }

    /**
     * 获取财务组织下会计主体会计中的当前启用期间的取期间开始日期
     */
    private Date getCurPeriodBeginDate(Long orgId, Long bookId) {
        Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookId);
        // A missing currentPeriod entry leaves the begin date null, and the caller then sets no
        // minimum.
        Long curPeriodId = periodMap.get("currentPeriod");
        Date beginDate = null;
        if (curPeriodId != null) {
            beginDate = PeriodUtil.getPeriodBeginDate(curPeriodId);
        }
        return beginDate;
    }

    /**
     * Shared setup for new, bound and copied data. Defaults are written only when the view status
     * is ADDNEW and caller is newData. For example, opening a saved bill runs with bindData, so
     * dept and company stay as stored, but an empty accounting org is still filled.
     */
    private void initBaseInfo(String caller) {
        IDataModel model = getModel();
        BillView view = (BillView) getView();
        OperationStatus status = view.getStatus();
        // creator
        DynamicObject creator = (DynamicObject) model.getValue("creator");
        // The creator's Long id drives every lookup below, so the creator field must already be
        // set.
        Long creatorId = (Long) creator.getPkValue();
        // 提单人（申请人）信息
        DynamicObject creatorUser = BusinessDataServiceHelper.loadSingleFromCache(creatorId, BOS_USER);
        Image applierPic = this.getControl("applierpic");
        applierPic.setUrl(BaseDataHelper.getUserImage(creatorId));
        Label applierv = this.getControl("applierv");
        applierv.setText(creatorUser.getString("name"));
        Label telv = this.getControl("telv");
        // Passes the phone property, the current language and the FORM scene to the privacy
        // center, so the label shows the returned value rather than the raw phone field.
        Object desensitizedPhone =
                PrivacyCenterServiceHelper.getDesensitizeValue(
                        creatorUser.getDataEntityType().getProperties().get("phone"),
                        Lang.get().toString(),
                        "FORM",
                        creatorUser,
                        creatorUser.getString("phone"));
        telv.setText(String.valueOf(desensitizedPhone));
        // 部门
        Long deptId = UserServiceHelper.getUserMainOrgId(creatorId);
        // A non-positive id means the creator has no main org. The form enters the error state and
        // returns before any default is written, so company, accounting org and currency stay
        // unset.
        if (deptId <= 0L) {
            view.showErrorNotification(
                    ResManager.loadKDString(
                            "必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。", "GLReimBillEditPlugin_0", "fi-fr-formplugin"));
            processError(view);
            return;
        }
        // Defaults come only from afterCreateNewData or afterCopyData on an ADDNEW view, never
        // from binding an existing bill.
        if ("ADDNEW".equals(status.name()) && "newData".equals(caller)) {
            model.setValue("dept", deptId);
            model.setValue("applierpositionv", UserServiceHelper.getUserMainJob(creatorId));
        }
        // 所属公司
        if ("ADDNEW".equals(status.name()) && "newData".equals(caller)) {
            // The company is the one found for the creator's main org, not for the accounting org.
            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            model.setValue("company", companyInfo.get("id"));
        }
        // 公司（会计主体）
        Object accOrg = model.getValue("accountingorg");
        // Unlike the blocks above, this runs for every caller, so a bound bill with no accounting
        // org also gets one.
        if (accOrg == null) {
            String appId = getView().getFormShowParameter().getAppId();
            String accOrgId = AccountBookUtil.getAccountingOrgWhenNew(creatorId, appId, getView().getEntityId());

            // An empty id means no accounting org was found for the creator in this app and
            // entity. The error state is shown and the currency setup below is skipped.
            if (StringUtils.isEmpty(accOrgId)) {
                view.showErrorNotification(
                        ResManager.loadKDString(
                                "查找提单人核算组织失败，请先联系管理员授权核算组织数据权限再提单",
                                "GLReimBillEditPlugin_1",
                                "fi-fr-formplugin"));
                processError(view);
                return;
            }
            // Stored as a Long id; setCurrencyAndExratetab below reads it back as a DynamicObject.
            model.setValue("accountingorg", Long.valueOf(accOrgId));
        }
        //本位币，币别，汇率表，汇率
        if ("ADDNEW".equals(status.name()) && "newData".equals(caller)) {
            // Must run after the accounting org is assigned, because the currency source is looked
            // up from that org.
            setCurrencyAndExratetab(model);
        }
    }

    /**
     * Error state: hides toolbar tbmain, shows tbmain1 and disables contentpanel; no method here
     * enables contentpanel again.
     */
    private void processError(IFormView view) {
        view.setVisible(false, "tbmain");
        view.setVisible(true, "tbmain1");
        view.setEnable(false, "contentpanel");
    }

    /**
     * 获取本位币和汇率表，通过核算组织
     */
    public Map<String, Long> getCurrencyAndExratetab(Long orgId) {
        IDataModel model = getModel();
        DynamicObject accountOrg = (DynamicObject) model.getValue("accountingorg");
        Map<String, Long> currencyAndExRateInfo = new HashMap<>(2);
        QFilter[] qFilters = new QFilter[]{new QFilter("baseacctorg", "=", accountOrg.getLong("id"))};
        String selectField = "basecurrrency,exratetable";
        DynamicObject bookInfoObj = QueryServiceHelper.queryOne("bd_accountingsys_base", selectField, qFilters);
        if (bookInfoObj == null) {
            return currencyAndExRateInfo;
        }
        currencyAndExRateInfo.put("baseCurrency", bookInfoObj.getLong("basecurrrency"));
        currencyAndExRateInfo.put("exratetable", bookInfoObj.getLong("exratetable"));
        return currencyAndExRateInfo;
    }

    /**
     * Prefers the main book's currency and rate table from AccountBookUtil. Only when that map is
     * empty does it fall back to the accounting-system record, and when both are empty it shows an
     * error and locks the entity's panels.
     */
    private void setCurrencyAndExratetab(IDataModel model) {
        DynamicObject accountOrg = (DynamicObject) model.getValue("accountingorg");
        IFormView view = getView();
        String entityId = view.getEntityId();
        if (accountOrg != null) {
            Map<String, Long> currencyAndExRateTab = getCurrencyAndExratetab(accountOrg.getLong("id"));
            Map<String, Long> mainCurrencyAndExRateTab = AccountBookUtil.getCurrencyAndExRateTabByOrg(accountOrg.getLong("id"));
            if (mainCurrencyAndExRateTab.size() <= 0) {
                if (currencyAndExRateTab.size() <= 0) {
                    view.showErrorNotification(ResManager.loadKDString("当前核算组织未设定主账簿且本位币为空，请联系管理员设置。", "GLReimBillEditPlugin_2", "fi-fr-formplugin"));
                    view.setVisible(false, new String[]{"tbmain"});
                    view.setVisible(true, new String[]{"tbmain1"});
                    // lockField acts only on fr_glreim_paybill and fr_glreim_recbill; other
                    // entities get only the toolbar swap.
                    lockField(entityId, view);
                } else {
                    // Restores the normal toolbar and panels in case an earlier failure locked
                    // them.
                    view.setVisible(false, new String[]{"tbmain1"});
                    view.setVisible(true, new String[]{"tbmain"});
                    unlockField(entityId, view);
                    Long currencyId = currencyAndExRateTab.get("baseCurrency");
                    Long exRateTableId = currencyAndExRateTab.get("exratetable");
                    model.setValue(LOCALCURRENCY, currencyId);
                    // On a copy (iscopy true), the copied currency, rate table and rate are kept
                    // and the rate is only fetched again from base data. Otherwise the bill
                    // currency equals the local currency, so the rate is 1.
                    Object isCopy = getView().getFormShowParameter().getCustomParam("iscopy");
                    if (isCopy != null && Boolean.TRUE.equals(isCopy)) {
                        BigDecimal oldExchangeRate = (BigDecimal) getModel().getValue(EXCHANGERATE);
                        if (setExchangeRate()) {
                            BigDecimal newExchangeRate = (BigDecimal) getModel().getValue(EXCHANGERATE);
                            // Records that the copied rate differs from the current one. For
                            // example, a copied 7.10 replaced by 7.20 sets copychangedrate. A
                            // failed lookup returns false and leaves the flag unset.
                            if (oldExchangeRate.compareTo(newExchangeRate) != 0) {
                                this.getPageCache().put("copychangedrate", "true");
                            }
                        }
                    } else {
                        // Bill currency starts equal to local currency, so the rate is written
                        // directly as 1 without a base-data lookup.
                        model.setValue(CURRENCYFIELD, currencyId);
                        model.setValue(EXRATETABLE, exRateTableId);
                        model.setValue(EXCHANGERATE, BigDecimal.ONE);
                    }
                }
            } else {
                // Mirrors the fallback branch above, but takes currency and rate table from the
                // main book's map.
                view.setVisible(false, new String[]{"tbmain1"});
                view.setVisible(true, new String[]{"tbmain"});
                unlockField(entityId, view);
                Long currencyId = mainCurrencyAndExRateTab.get("baseCurrency");
                Long exRateTableId = mainCurrencyAndExRateTab.get("exratetable");
                model.setValue(LOCALCURRENCY, currencyId);
                Object isCopy = getView().getFormShowParameter().getCustomParam("iscopy");
                if (isCopy != null && Boolean.TRUE.equals(isCopy)) {
                    BigDecimal oldExchangeRate = (BigDecimal) getModel().getValue(EXCHANGERATE);
                    if (setExchangeRate()) {
                        BigDecimal newExchangeRate = (BigDecimal) getModel().getValue(EXCHANGERATE);
                        if (oldExchangeRate.compareTo(newExchangeRate) != 0) {
                            this.getPageCache().put("copychangedrate", "true");
                        }
                    }
                } else {
                    model.setValue(CURRENCYFIELD, currencyId);
                    model.setValue(EXRATETABLE, exRateTableId);
                    model.setValue(EXCHANGERATE, BigDecimal.ONE);
                }
            }

        }
    }

    private void setDateFieldsMaxVal() {
        // One timestamp is taken when the form is bound, so the limit does not advance while the
        // form stays open.
        Date now = new Date();
        List<String> needFields = Arrays.asList("applydate", "exratedate");
        needFields.forEach(fieldName -> {
            DateEdit dateEdit = this.getControl(fieldName);
            dateEdit.setMaxDate(now);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String propName = e.getProperty().getName();
        List<String> exRateRelField = Arrays.asList(CURRENCYFIELD, EXRATETABLE, EXRATEDATE);
        if (exRateRelField.contains(propName)) {
            // Only the first changed row is examined.
            Object newVal = changeSet[0].getNewValue();
            if (newVal != null) {
                // The clearCurrencyField flag is read but not removed, so it keeps suppressing
                // currency changes while it is set. The rate table and rate date flags are removed
                // after they skip one change.
                if (propName.equals(CURRENCYFIELD) && StringUtils.isNotEmpty(this.getPageCache().get("clearCurrencyField"))) {
                    return;
                }
                if (propName.equals(EXRATETABLE) && StringUtils.isNotEmpty(this.getPageCache().get("clearExRateTable"))) {
                    this.getPageCache().remove("clearExRateTable");
                    return;
                }
                if (propName.equals(EXRATEDATE) && StringUtils.isNotEmpty(this.getPageCache().get("clearExRateDate"))) {
                    this.getPageCache().remove("clearExRateDate");
                    return;
                }
                setExchangeRate();
            }
        }
    }

    /**
     * Looks up the rate from the rate table, for currency to local currency on the rate date, and
     * writes the rate and its rate type. Returns true only when a value was found. If any of the
     * four inputs is empty, it returns false and changes nothing.
     */
    private boolean setExchangeRate() {
        IDataModel model = getModel();
        DynamicObject currencyObj = (DynamicObject) model.getValue(CURRENCYFIELD);
        DynamicObject localCurrencyObj = (DynamicObject) model.getValue(LOCALCURRENCY);
        DynamicObject exRateTableObj = (DynamicObject) model.getValue(EXRATETABLE);
        Date exRateDate = (Date) model.getValue(EXRATEDATE);
        if (currencyObj != null && localCurrencyObj != null && exRateTableObj != null && exRateDate != null) {
            // Runs before the lookup, so manual editing of exchangerate follows the table's
            // forbidmodifyrate flag even when no rate is found.
            getView().setEnable(!exRateTableObj.getBoolean("forbidmodifyrate"), new String[]{"exchangerate"});
            ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(
                    (Long) exRateTableObj.getPkValue(),
                    (Long) currencyObj.getPkValue(),
                    (Long) localCurrencyObj.getPkValue(),
                    exRateDate);
            if (exchangeRate != null && exchangeRate.getValue() != null) {
                model.setValue(EXCHANGERATE, exchangeRate.getValue());
                model.setValue(RATE_TYPE, exchangeRate.getRateType().getStrValue());
                return true;
            } else {
                // On a miss, both rate and rate type are cleared and a confirm is shown, passing
                // the table's forbidmodifyrate flag.
                model.setValue(EXCHANGERATE, null);
                model.setValue(RATE_TYPE, null);
                FormOperateUtil.showCustomConfirm(getView(), exRateTableObj.getBoolean("forbidmodifyrate"));
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Disables the data panels of the two listed entities; any other entity id leaves the form
     * untouched. unlockField enables the same controls again, so both lists must change together.
     */
    private void lockField(String entityId, IFormView view) {
        if (StringUtils.equals(entityId, "fr_glreim_paybill")) {
            view.setEnable(false, new String[]{"settleinfo"});
            view.setEnable(false, new String[]{"tallydetailpanel"});
            view.setEnable(false, new String[]{"paymentplanpanel"});
            view.setEnable(false, new String[]{"assoapplypanel"});
            view.setEnable(false, new String[]{"attachmentpanel"});
        } else if (StringUtils.equals(entityId, "fr_glreim_recbill")) {
            view.setEnable(false, new String[]{"flexpanelap1"});
            view.setEnable(false, new String[]{"advconap3"});
            view.setEnable(false, new String[]{"advconap311"});
            view.setEnable(false, new String[]{"attachmentpanel"});
        }
    }

    private void unlockField(String entityId, IFormView view) {
        if (StringUtils.equals(entityId, "fr_glreim_paybill")) {
            view.setEnable(true, new String[]{"settleinfo"});
            view.setEnable(true, new String[]{"tallydetailpanel"});
            view.setEnable(true, new String[]{"paymentplanpanel"});
            view.setEnable(true, new String[]{"assoapplypanel"});
            view.setEnable(true, new String[]{"attachmentpanel"});
        } else if (StringUtils.equals(entityId, "fr_glreim_recbill")) {
            view.setEnable(true, new String[]{"flexpanelap1"});
            view.setEnable(true, new String[]{"advconap3"});
            view.setEnable(true, new String[]{"advconap311"});
            view.setEnable(true, new String[]{"attachmentpanel"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
            if (e.getOperationResult().isSuccess()) {
                getView().setEnable(false, new String[]{"accountingorg"});
            }

        }
    }
}
