/*
 * Runs the tally bill form. When a bill is created or copied, it fills the applier header and the
 * accounting organisation's base currency and exchange-rate table. As the user edits, it keeps
 * each entry row's exchange rate, standard-currency amount and the bill total in step. Changes
 * flow through propertyChanged: a new currency, rate table or rate date looks up a rate, the rate
 * times tallyamount gives standardtallyamount, that is summed into tallyamounttotal, and the total
 * refreshes the amount label. initApplierBaseInfo stores the org currency and rate-table ids in
 * the page cache as currencyid and exratetableid, and later handlers read them to default rows.
 * Toolbar state follows billstatus, and beforeItemClick blocks reversal, anti-audit and oversized
 * save or submit.
 */
package kd.fi.fr.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateType;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.listener.BeforeBusItemF7SelectListener;
import kd.fi.fr.listener.BeforeExpItemF7SelectListener;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.FormOperateUtil;
import kd.fi.fr.utils.I18nCurrencyUtil;
import kd.fi.fr.utils.PeriodUtil;

public class TallyApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    public static final String VIEWID = "47150e89000000ac";
    /**
     * Tag that afterBindData passes to initLableValue to mark the call as coming from data
     * binding.
     */
    private static final String Caller_BindData = "bindData";
    /**
     * Rate written into a row whose entry currency equals the org currency, so its standard amount
     * equals its tally amount.
     */
    public static final String NORMAL_RATE = "1";

    /**
     * billstatus codes A to F; setButtonVisible picks the toolbar layout from them.
     */
    public static final String DRAFT_STATUS = "A";

    public static final String COMITTED_STATUS = "B";

    public static final String INREVIEW_STATUS = "C";

    public static final String PASS_STATUS = "D";

    public static final String UNPASS_STATUS = "E";

    public static final String DISCARD_STATUS = "F";

    private static final Log log = LogFactory.getLog(TallyApplyBillPlugin.class);
    /**
     * Application id that afterBindData and afterCreateNewData save in the page cache under appId;
     * setButtonVisible then hides the audit and voucher buttons.
     */
    private static final String DHC_APPID = "dhc";

    /**
     * Wires the F7 pickers. mainbiztype choices are narrowed by tallycompany and dept, and
     * bizdetailtype choices also by mainbiztype, so those header fields should be filled before
     * the pickers are opened. The plugin also registers itself on tallycompany and bizdetailtype,
     * and for row clicks on the tally entry grid.
     */
    public void initialize() {
        super.initialize();
        BasedataEdit tallycompany = this.getControl("tallycompany");
        BasedataEdit bizdetailtype = this.getControl("bizdetailtype");
        BasedataEdit mainbiztype = this.getControl("mainbiztype");
        AbstractGrid tallyentry = this.getControl("tallyentryentity");

        String entityName = this.getModel().getDataEntityType().getName();
        mainbiztype.addBeforeF7SelectListener(new BeforeBusItemF7SelectListener(this.getView(),
                entityName, "tallycompany", "dept"));
        bizdetailtype.addBeforeF7SelectListener(new BeforeExpItemF7SelectListener(this.getView(),
                entityName, "tallycompany", "dept", "mainbiztype"));

        tallycompany.addBeforeF7SelectListener(this);
        bizdetailtype.addBeforeF7SelectListener(this);
        this.addItemClickListeners("viewphoto");
        tallyentry.addRowClickListener(this);
    }

    /**
     * Sends clicks on toolbar advcontoolbarap to itemClick and clicks on the changeapplier control
     * to click().
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("changeapplier");

    }

    /**
     * Handles the entry toolbar. addloancheck stamps the org currency and rate table from the page
     * cache onto the current row. copyentry and deleteloancheck rebuild the header total, because
     * copying or deleting rows changes the set of standard amounts.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel model = this.getModel();
        String key = evt.getItemKey();

        if (key.equals("addloancheck")) {
            // The current row index is taken as the row just added, so its currency and rate table
            // come from the cached org defaults.
            int selectedrow = model.getEntryCurrentRowIndex("tallyentryentity");
            model.setValue("entrycurrency", getPageCache().get("currencyid"), selectedrow);
            model.setValue("exratetable", getPageCache().get("exratetableid"), selectedrow);
        } else if (key.equals("copyentry")) {
            int entryRowCount = model.getEntryRowCount("tallyentryentity");
            // Rows with a null standardtallyamount are skipped, so three rows holding 100.00, null
            // and 50.50 give a total of 150.50.
            BigDecimal tallyamounttotal = new BigDecimal("0.00");
            for (int i = 0; i < entryRowCount; i++) {
                if (model.getValue("standardtallyamount", i) != null) {
                    tallyamounttotal = tallyamounttotal.add((BigDecimal) model.getValue("standardtallyamount", i));
                }
            }
            model.setValue("tallyamounttotal", tallyamounttotal);
        } else if ("deleteloancheck".equals(key)) {
            int entryRowCount = model.getEntryRowCount("tallyentryentity");
            BigDecimal tallyamounttotal = new BigDecimal("0.00");
            for (int i = 0; i < entryRowCount; i++) {
                if (model.getValue("standardtallyamount", i) != null) {
                    tallyamounttotal = tallyamounttotal.add((BigDecimal) model.getValue("standardtallyamount", i));
                }
            }
            model.setValue("tallyamounttotal", tallyamounttotal);
        }
    }

    /**
     * Hands the changeapplier click to FormOperateUtil, which opens the applier-switch flow; its
     * result returns through closedCallBack.
     */
    public void click(EventObject evt) {
        FormOperateUtil.clickSwitchButton(evt, getModel(), getView(), this, "changeapplier");
    }

    /**
     * When the applier-switch dialog closes, FormOperateUtil receives the header fields company,
     * dept, position, mainbiztype and tallycompany to update.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        FormOperateUtil.switchButtonclosedCallBack(e, getModel(), getView(), "company", "dept", "position", "mainbiztype", "tallycompany");
    }

    /**
     * Guards toolbar actions and cancels the event when a rule fails, so the operation never
     * starts.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        Object billstatus = model.getValue("billstatus");
        Object billId = model.getValue("id");

        if ("reversal".equals(itemKey)) {
            // Reversal needs both status "D" and a voucher already generated for this bill id;
            // failing either shows a message naming the bill type from getTitle and cancels.
            if (!PASS_STATUS.equals(billstatus) || !AccountBookUtil.isGenerateVoucher(billId)) {
                model.getValue("requestbilltype");
                this.getView().showTipNotification(ResManager.loadKDString("已审核且已生成凭证的%1$s才可以冲销。", "TallyApplyBillPlugin_1",
                        "fi-fr-formplugin", getTitle()));
                evt.setCancel(true);
            }
            return;
        } else if ("antiaudit".equals(itemKey)) {
            // A bill that already has a voucher cannot be anti-audited, whatever its status.
            if (AccountBookUtil.isGenerateVoucher(billId)) {
                this.getView().showTipNotification(ResManager.loadKDString("已生成凭证的单据不能反审核。", "TallyApplyBillPlugin_2", "fi-fr-formplugin"));
                evt.setCancel(true);
                return;
            }
        } else if (StringUtils.equals(itemKey, "bar_save")) {
            // Save and submit both reject a standard-currency total with more than 13 integer
            // digits.
            checkStdAmountPrecision(evt);
        } else if (StringUtils.equals(itemKey, "bar_submit")) {
            checkStdAmountPrecision(evt);
        }
    }

    /**
     * Picks the display name used in messages from the requestbilltype list in the form's custom
     * parameters. If the list is absent or fails to parse, the error is logged and the default
     * tally bill title is used. Salary provision takes priority over tax provision when both
     * values are in the list.
     */
    private String getTitle() {
        ArrayList requestbilltypes = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("requestbilltype") != null) {
            String requestbilltypestr = (String) customParams.get("requestbilltype");
            try {
                // The parameter holds a JSON array of request bill type values; only membership is
                // tested here.
                requestbilltypes = SerializationUtils.fromJsonString(requestbilltypestr, ArrayList.class);
            } catch (Exception exception) {
                log.error("TallyApplyBillListPlugin setFilter requestbilltype exception=" + exception);
            }
        }
        String title = ResManager.loadKDString("总账记账单", "TallyApplyBillPlugin_10", "fi-fr-formplugin");
        if (requestbilltypes != null) {
            if (requestbilltypes.contains(RequestBillTypeEnum.SALARYPROVISION.getValue())) {
                title = ResManager.loadKDString("薪酬计提报账单", "TallyApplyBillPlugin_11", "fi-fr-formplugin");
            } else if (requestbilltypes.contains(RequestBillTypeEnum.TAXPROVISION.getValue())) {
                title = ResManager.loadKDString("税金计提报账单", "TallyApplyBillPlugin_12", "fi-fr-formplugin");
            }
        }
        return title;
    }

    /**
     * Clicking a tally entry row before a main business type is chosen only shows a reminder. The
     * click is not cancelled, so the row still becomes current.
     */
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String KeyName = control.getKey();
        if ("tallyentryentity".equals(KeyName)) {
            Object mainBiztype = this.getModel().getValue("mainbiztype");
            if (mainBiztype == null) {
                String msg = ResManager.loadKDString("请先选择“报账业务类型”。", "TallyApplyBillPlugin_3", "fi-fr-formplugin");
                getView().showTipNotification(msg);
            }
        }
    }

    /**
     * Central recalculation hook for header and entry fields. Only the first change in the change
     * set is read, so the new value, old value and row index refer to that single change. Several
     * branches write other fields, and those writes lead back here to the next branch in the
     * chain.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();

        // Currency branch. It stops if the bill has no org currency. A same-currency row gets rate
        // 1. Otherwise it reads the rate from the row's rate table on the row's rate date, or on
        // today when that date is empty. It then locks or unlocks exchangerate according to the
        // table's forbidmodifyrate flag.
        if (propName.equals("entrycurrency")) {
            DynamicObject orgcurrencyDyn = (DynamicObject) model.getValue("orgcurrency");
            if (orgcurrencyDyn == null) {
                return;
            }
            Long orgCurrencyId = orgcurrencyDyn.getLong("id");
            if (propValue == null) {
                // The flag is set before the old value is restored. The restore fires this branch
                // again with a non-null value, and the flag makes that second pass exit without
                // recomputing the rate.
                this.getPageCache().put("clearCurrency", "clearCurrency");
                model.setValue(propName, oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("币种不允许清空。", "TallyApplyBillPlugin_8", "fi-fr-formplugin"));
                return;
            }
            // Only the restore pass sees the flag; it clears the flag so the user's next real
            // change is processed normally.
            if (StringUtils.isNotEmpty(getPageCache().get("clearCurrency"))) {
                getPageCache().remove("clearCurrency");
                return;
            }
            Long changeCurrencyId = ((DynamicObject) propValue).getLong("id");
            if (changeCurrencyId.equals(orgCurrencyId)) {
                model.setValue("exchangerate", NORMAL_RATE, rowIndex);
                return;
            }
            Date exratedate = model.getValue("exratedate", rowIndex) == null ? new Date() : (Date) model.getValue("exratedate", rowIndex);
            DynamicObject exratetable = (DynamicObject) model.getValue("exratetable", rowIndex);
            // Without a rate table no lookup is possible, so the row keeps its previous
            // exchangerate and its lock state is left unchanged.
            if (exratetable == null) {
                return;
            }
            Long exratetableId = exratetable.getLong("id");
            ExchangeRate indirectexrate = AccountBookUtil.getExchangeRateFromBd(exratetableId, changeCurrencyId, orgCurrencyId, exratedate);
            // When no rate is found, rate and rate type are cleared. The confirm dialog is told
            // whether the table forbids manual rates, which decides whether the user may type one
            // in.
            if (indirectexrate == null || indirectexrate.getValue() == null) {
                model.setValue("exchangerate", null, rowIndex);
                model.setValue("ratetype", null, rowIndex);
                FormOperateUtil.showCustomConfirm(this.getView(), exratetable.getBoolean("forbidmodifyrate"));
            } else {
                model.setValue("exchangerate", indirectexrate.getValue(), rowIndex);
                model.setValue("ratetype", indirectexrate.getRateType().getStrValue(), rowIndex);
            }
            this.getView().setEnable(!exratetable.getBoolean("forbidmodifyrate"), rowIndex, "exchangerate");
        } else if ("exratetable".equals(propName)) {
            DynamicObject orgcurrency = (DynamicObject) model.getValue("orgcurrency");
            DynamicObject currentCurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
            if (currentCurrency == null || orgcurrency == null) {
                return;
            }
            if (propValue == null) {
                this.getPageCache().put("clearExRateTable", "clearExRateTable");
                model.setValue(propName, oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("汇率表不允许清空。", "TallyApplyBillPlugin_9", "fi-fr-formplugin"));
                return;
            }
            if (StringUtils.isNotEmpty(getPageCache().get("clearExRateTable"))) {
                getPageCache().remove("clearExRateTable");
                return;
            }
            // Same-currency rows need no lookup; the rate is fixed at 1.
            if (currentCurrency.getLong("id") == orgcurrency.getLong("id")) {
                model.setValue("exchangerate", NORMAL_RATE, rowIndex);
                return;
            }
            DynamicObject exrateTable = (DynamicObject) propValue;
            this.getView().setEnable(!exrateTable.getBoolean("forbidmodifyrate"), rowIndex, "exchangerate");
            Long currentExratetable = exrateTable.getLong("id");
            Date exratedate = model.getValue("exratedate", rowIndex) == null ? new Date() : (Date) model.getValue("exratedate", rowIndex);
            ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(currentExratetable, currentCurrency.getLong("id"), orgcurrency.getLong("id"), exratedate);
            if (exchangeRate == null || exchangeRate.getValue() == null) {
                model.setValue("exchangerate", null, rowIndex);
                model.setValue("ratetype", null, rowIndex);
                FormOperateUtil.showCustomConfirm(this.getView(), exrateTable.getBoolean("forbidmodifyrate"));
            } else {
                model.setValue("exchangerate", exchangeRate.getValue(), rowIndex);
                model.setValue("ratetype", exchangeRate.getRateType().getStrValue(), rowIndex);
            }
        } else if (propName.equals("exratedate")) {
            if (propValue == null) {
                this.getPageCache().put("clearExRateDate", "clearExRateDate");
                model.setValue(propName, oldValue, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("汇率日期不允许清空。", "TallyApplyBillPlugin_13", "fi-fr-formplugin"));
                return;
            }
            if (StringUtils.isNotEmpty(getPageCache().get("clearExRateDate"))) {
                getPageCache().remove("clearExRateDate");
                return;
            }
            Date exchangerateDate = (Date) propValue;
            DynamicObject orgcurrency = (DynamicObject) model.getValue("orgcurrency");
            DynamicObject currentCurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
            DynamicObject exratetable = (DynamicObject) model.getValue("exratetable", rowIndex);
            if (propValue == null || currentCurrency == null || orgcurrency == null || exratetable == null) {
                return;
            }
            ExchangeRate exchangeRate = AccountBookUtil.getExchangeRateFromBd(exratetable.getLong("id"), currentCurrency.getLong("id"), orgcurrency.getLong("id"), exchangerateDate);
            if (exchangeRate == null || exchangeRate.getValue() == null) {
                model.setValue("exchangerate", null, rowIndex);
                model.setValue("ratetype", null, rowIndex);
                FormOperateUtil.showCustomConfirm(this.getView(), exratetable.getBoolean("forbidmodifyrate"));
            } else {
                model.setValue("exchangerate", exchangeRate.getValue(), rowIndex);
                model.setValue("ratetype", exchangeRate.getRateType().getStrValue(), rowIndex);
            }
        }
        else if (propName.equals("exchangerate")) {
            Object value = model.getValue("tallyamount", rowIndex);
            BigDecimal tallyamount = new BigDecimal(value.toString());

            BigDecimal exchangerate = new BigDecimal(model.getValue("exchangerate", rowIndex).toString());
            String standardtallyamount = exchangerate.multiply(tallyamount).toString();

            model.setValue("standardtallyamount", standardtallyamount, rowIndex);
        }
        else if (propName.equals("tallyamount")) {
            Object value = model.getValue("tallyamount", rowIndex);
            BigDecimal tallyamount = new BigDecimal(value.toString());

            BigDecimal exchangerate = new BigDecimal(model.getValue("exchangerate", rowIndex).toString());
            String standardtallyamount = exchangerate.multiply(tallyamount).toString();

            model.setValue("standardtallyamount", standardtallyamount, rowIndex);
        } else if (propName.equals("standardtallyamount")) {
            int entryRowCount = model.getEntryRowCount("tallyentryentity");
            BigDecimal tallyamounttotal = new BigDecimal("0.00");
            if (entryRowCount > 0) {
                for (int i = 0; i < entryRowCount; i++) {
                    if (model.getValue("standardtallyamount", i) != null) {
                        tallyamounttotal = tallyamounttotal.add((BigDecimal) model.getValue("standardtallyamount", i));
                    }
                }
            }
            model.setValue("tallyamounttotal", tallyamounttotal);
        } else if (propName.equals("iscurrency")) {
            if (!(Boolean) propValue) {
                int entryRowCount = model.getEntryRowCount("tallyentryentity");
                String currencyid = getPageCache().get("currencyid");
                if (entryRowCount > 0) {
                    for (int i = 0; i < entryRowCount; i++) {
                        model.setValue("entrycurrency", currencyid, i);
                    }
                }
            }
        } else if ("bizdetailtype".equals(propName)) {
            Object entrycurrency = model.getValue("entrycurrency", rowIndex);
            if (entrycurrency == null) {
                model.setValue("entrycurrency", getPageCache().get("currencyid"), rowIndex);
                model.setValue("exratetable", getPageCache().get("exratetableid"), rowIndex);
            }
        } else if ("mainbiztype".equals(propName)) {
            clearBizTypeDetail();
        } else if ("tallyamounttotal".equals(propName)) {
            initLableValue(null);
        }
    }

    /**
     * Runs when an existing or new bill is shown. It records the app id, reloads the cached
     * currency defaults and applier labels without rewriting header fields, caps the rate date at
     * today, applies status-based buttons, keeps the tally date from going before the current
     * period start, and restores each row's exchangerate lock.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            getPageCache().put("appId", DHC_APPID);
        }
        initApplierBaseInfo(false);
        DateEdit exratedate = this.getControl("exratedate");
        exratedate.setMaxDate(new Date());
        setButtonVisible();
        FormOperateUtil.setSwitchButtonVisible(getModel(), getView(), "changeapplier");

        canNotSetPastDate();
        initLableValue(Caller_BindData);
        setEntryFieldEnable();
    }

    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * Rebuilds each row's exchangerate lock from its rate table's forbidmodifyrate flag. The lock
     * is view state, so it has to be reapplied when a saved bill is reopened. Rows without a rate
     * table keep the default state.
     */
    private void setEntryFieldEnable() {
        DynamicObjectCollection tallyEntryEntity = getModel().getEntryEntity("tallyentryentity");
        for (int i = 0; i < tallyEntryEntity.size(); ++i) {
            DynamicObject tallyEntry = tallyEntryEntity.get(i);
            DynamicObject exrateTable = tallyEntry.getDynamicObject("exratetable");
            if (exrateTable == null) {
                continue;
            }
            this.getView().setEnable(!exrateTable.getBoolean("forbidmodifyrate"), i, "exchangerate");
        }
        // Refreshes the grid so the per-row enable states take effect on the client.
        this.getView().updateView("tallyentryentity");
    }

    /**
     * When the tally company's main book has a current period, tallydate may not be set before
     * that period's first day; otherwise no lower limit is applied.
     */
    private void canNotSetPastDate() {
        Date beginDate = getCurPeriodBeginDate();
        if (beginDate != null) {
            DateEdit bizDate = this.getControl("tallydate");
            bizDate.setMinDate(beginDate);
        }
    }

    /**
     * Returns null when tallycompany is not set or has no main book type, where a book type id of
     * 0 means none. Otherwise it gets the begin date of that book's current period.
     */
    private Date getCurPeriodBeginDate() {
        Date beginDate = null;
        IDataModel dataModel = this.getModel();
        Object orgTmp = dataModel.getValue("tallycompany");
        if (orgTmp instanceof DynamicObject) {
            Long orgId = ((DynamicObject) orgTmp).getLong("id");
            Long bookTypeId = AccountBookUtil.getMainAccountBookType(orgId);
            if (bookTypeId != 0) {
                beginDate = getCurPeriodBeginDate(orgId, bookTypeId);
            }
        }
        return beginDate;
    }

    /**
     * Looks up the current period for the org and book under the key currentPeriod; a missing
     * period yields null.
     */
    private Date getCurPeriodBeginDate(Long orgId, Long bookId) {
        Date beginDate = null;
        Map<String, Long> periodMap = AccountBookUtil.getCurPriodWithBook(orgId, bookId);
        Long curPeriodId = periodMap.get("currentPeriod");
        if (curPeriodId != null) {
            beginDate = PeriodUtil.getPeriodBeginDate(curPeriodId);
        }

        return beginDate;
    }

    /**
     * Fills the applier side of the header. With isNew it also derives dept, company, position
     * and, when empty, tallycompany from the creator's main organisation. In every mode it caches
     * the org's currency and rate-table ids and shows the creator's name, masked phone and photo.
     * The early returns leave the page cache unfilled, so later handlers that read currencyid will
     * find nothing.
     */
    private void initApplierBaseInfo(boolean isNew) {
        BillView view = (BillView) this.getView();
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        Long userId = creator.getLong("id");
        IDataModel model = this.getModel();
        DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject tallycompany = (DynamicObject) model.getValue("tallycompany");
        if (isNew) {

            Long departmentid = UserServiceHelper.getUserMainOrgId(userId);

            // A creator with no main organisation, null or 0, cannot fill dept or company, so the
            // content panel is disabled and the rest is skipped.
            if (departmentid == null || departmentid == 0) {
                getView().showErrorNotification(ResManager.loadKDString("必须为提单人设置主职位，请到“系统服务云>基础服务>人员”处设置。", "TallyApplyBillPlugin_5", "fi-fr-formplugin"));
                getView().setEnable(Boolean.FALSE, "contentpanelflex");
                return;
            }

            Map<String, Object> companyInfo = OrgUnitServiceHelper.getCompanyfromOrg(departmentid);

            String position = UserServiceHelper.getUserMainJob(userId);
            model.setValue("position", position);
            model.setValue("company", companyInfo.get("id"));
            model.setValue("dept", departmentid);
            if (tallycompany == null) {
                String appId = getView().getFormShowParameter().getAppId();
                // The accounting org is resolved from the user, the current app and the
                // ssc_tallyapplybill entity; if none is found, advconap3 is disabled.
                String accountingOrgOnNew = AccountBookUtil.getAccountingOrgWhenNew(userId, appId, "ssc_tallyapplybill");
                if (accountingOrgOnNew == null) {
                    getView().showErrorNotification(ResManager.loadKDString("查找提单人所属核算组织失败，请设置所在部门或者上级部门为核算组织。", "TallyApplyBillPlugin_6", "fi-fr-formplugin"));
                    getView().setEnable(Boolean.FALSE, "advconap3");
                    return;
                } else {
                    model.setValue("tallycompany", accountingOrgOnNew);
                    // The value is read back from the model so tallycompany becomes the loaded
                    // object rather than the id string that was written.
                    tallycompany = (DynamicObject) model.getValue("tallycompany");
                }
            }

        }

        if (tallycompany == null) {
            return;
        }
        String companyid = tallycompany.getString("id");
        Map<String, String> currencyByOrg = getCurrencyByOrg(companyid);
        if (currencyByOrg == null) {
            return;
        }
        String exratetableid = currencyByOrg.get("exratetable");
        String currencyid = currencyByOrg.get("currency");
        // These two cache keys are the shared defaults read by itemClick, propertyChanged and
        // initializeBillData.
        this.getPageCache().put("currencyid", currencyid);
        this.getPageCache().put("exratetableid", exratetableid);

        Label applierv = this.getControl("applierv");
        Label telv = this.getControl("telv");
        Image applierpic = this.getControl("applierpic");
        applierv.setText(userObject.getString("name"));

        // The phone is passed through the privacy service for the current language and the FORM
        // scene, so the label shows the masked form of the number.
        Object val = PrivacyCenterServiceHelper.getDesensitizeValue(userObject.getDataEntityType().getProperties().get("phone"),
                Lang.get().toString(), "FORM", userObject, userObject.getString("phone"));
        telv.setText(String.valueOf(val));
        applierpic.setUrl(BaseDataHelper.getUserImage(userId));
    }

    /**
     * For a new bill: fills defaults and rows, hides discard, and records whether the form was
     * opened from the dhc app.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initializeBillData();
        getView().setVisible(Boolean.FALSE, "discard");
        String appId = this.getView().getFormShowParameter().getAppId();
        if (DHC_APPID.equals(appId)) {
            getPageCache().put("appId", DHC_APPID);
        }
    }

    /**
     * Reapplies the status-driven buttons after any operation, since the operation may have
     * changed billstatus. After a successful save or submit, tallycompany is locked, because
     * currencies and rate tables were derived from it.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        setButtonVisible();
        FormOperateUtil.setSwitchButtonVisible(getModel(), getView(), "changeapplier");
        if ((e.getSource() instanceof Save || e.getSource() instanceof Submit) && e.getOperationResult().isSuccess()) {
            getView().setEnable(Boolean.FALSE, "tallycompany");
        }
    }

    /**
     * Only the first row of the added batch gets its exchangerate lock, based on the rate table
     * already on that row; rows with no table keep the default state.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        if ("tallyentryentity".equals(e.getEntryProp().getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int rowIndex = rowDataEntities[0].getRowIndex();
            DynamicObject tallyEntry = rowDataEntities[0].getDataEntity();
            if (tallyEntry != null) {
                DynamicObject exratetable = tallyEntry.getDynamicObject("exratetable");
                if (exratetable != null) {
                    getView().setEnable(!exratetable.getBoolean("forbidmodifyrate"), rowIndex, "exchangerate");
                }
            }
        }
    }

    /**
     * Prepares a copied bill. It re-derives the applier and header, recomputes every rate and
     * amount for today's setup, drops a business type or cost center that is no longer valid,
     * resets the voucher flag and the offset amounts, and then keeps billno and requestbilltype in
     * the page cache. initializeBillData writes those two cached values back onto the model when
     * they are present.
     */
    @Override
    public void afterCopyData(EventObject e) {
        initApplierBaseInfo(true);
        updateExchangerate();
        checkBizType();
        checkCostcenter();
        IDataModel model = getModel();
        model.setValue("isgenvoucher", "0");
        initReversal();
        String billno = (String) getModel().getValue("billno");
        String requestbilltype = (String) getModel().getValue("requestbilltype");
        getPageCache().put("billno", billno);
        getPageCache().put("requestbilltype", requestbilltype);
    }

    /**
     * Clears any row cost center that is not enabled. It first collects the distinct cost center
     * keys, then loads only those with enable = "1" in one query. For example, if rows use centers
     * 1, 2 and 2 and only 1 is enabled, both rows with center 2 are cleared.
     */
    private void checkCostcenter() {
        IDataModel model = this.getModel();
        DynamicObjectCollection tallyentryentity = model.getEntryEntity("tallyentryentity");
        if (!tallyentryentity.isEmpty()) {
            Set<Object> costcenterPks = new HashSet<>(tallyentryentity.size());
            for (DynamicObject dynamicObject : tallyentryentity) {
                DynamicObject costcenter = dynamicObject.getDynamicObject("costcenter");
                if (null != costcenter) {
                    costcenterPks.add(costcenter.getPkValue());
                }
            }
            QFilter pkFilter = new QFilter("id", "in", costcenterPks);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            Map<Object, DynamicObject> costcenterEnables = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[] { pkFilter, statusFilter });
            Set<Object> enablePks = costcenterEnables.keySet();
            for (int i = 0; i < tallyentryentity.size(); i++) {
                DynamicObject dynamicObject = tallyentryentity.get(i);
                DynamicObject costcenter = dynamicObject.getDynamicObject("costcenter");
                if (null != costcenter && !enablePks.contains(costcenter.getPkValue())) {
                    model.setValue("costcenter", null, i);
                }
            }
        }
    }

    /**
     * Resets reversal tracking for a copy: reversalmark becomes "1", each row's whole tallyamount
     * becomes unoffset and the offset amount becomes zero. The values are written on the entry
     * objects directly rather than through model.setValue.
     */
    private void initReversal() {
        IDataModel model = this.getModel();
        model.setValue("reversalmark", "1");
        DynamicObjectCollection tallyentryentity = model.getEntryEntity("tallyentryentity");
        if (!tallyentryentity.isEmpty()) {
            for (DynamicObject dynamicObject : tallyentryentity) {
                BigDecimal tallyamount = dynamicObject.getBigDecimal("tallyamount");

                dynamicObject.set("unoffsetamount", tallyamount);
                dynamicObject.set("offsetamount", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Keeps mainbiztype only if both dept and mainbiztype are set and BaseDataHelper reports the
     * type usable for this entity and department; otherwise it clears the type and all row detail
     * types.
     */
    private void checkBizType() {
        IDataModel model = this.getModel();
        String entityName = model.getDataEntityType().getName();
        Object administrativeOrg = model.getValue("dept");
        Object bizType = model.getValue("mainbiztype");
        boolean usable = false;
        if (administrativeOrg != null && bizType != null) {
            Long administrativeOrgId = Long.parseLong(((DynamicObject) administrativeOrg).getPkValue().toString());
            Long bizTypeId = Long.parseLong(((DynamicObject) bizType).getPkValue().toString());
            usable = BaseDataHelper.checkBizTypeUsable(entityName, administrativeOrgId, bizTypeId);
        }
        if (!usable) {
            model.setValue("mainbiztype", null);
            clearBizTypeDetail();
        }
    }

    /**
     * Shows and enables toolbar buttons by billstatus. Draft hides voucher and audit actions,
     * audited shows voucher and reversal tools, discarded also freezes content and key fields, and
     * unapproved and submitted keep delete visible but disabled. An unknown status changes nothing
     * here.
     */
    private void setButtonVisible() {

        Object billstatus = this.getModel().getValue("billstatus");
        if (UNPASS_STATUS.equals(billstatus)) {
            getView().setVisible(Boolean.FALSE, "downlook", "viewvoucher", "previewvoucher", "deletevoucher", "genvoucher", "reversal");
            getView().setVisible(Boolean.TRUE, "viewphoto", "bar_del", "viewflowchart");
            this.getView().setEnable(Boolean.FALSE, "bar_del");
            this.getView().setEnable(Boolean.TRUE, "discard1", "viewflow");
        }
        else if (PASS_STATUS.equals(billstatus)) {
            getView().setVisible(Boolean.FALSE, "bar_del", "bar_save", "bar_submit", "unsubmit", "audit");
            getView().setVisible(Boolean.TRUE, "antiaudit", "viewphoto", "downlook", "viewvoucher", "genvoucher", "previewvoucher", "deletevoucher", "reversal", "viewflow");
        }
        else if (DRAFT_STATUS.equals(billstatus)) {
            getView().setVisible(Boolean.FALSE, "viewvoucher", "downlook", "viewphoto", "viewflow", "previewvoucher", "deletevoucher", "genvoucher", "reversal", "antiaudit", "imagereview");
            getView().setVisible(Boolean.TRUE, "bar_submit", "bar_save", "bar_del");
            this.getView().setEnable(Boolean.FALSE, "discard1");
            this.getView().setEnable(Boolean.TRUE, "bar_del");
        }
        else if (DISCARD_STATUS.equals(billstatus)) {
            getView().setVisible(Boolean.FALSE, "downlook", "viewvoucher", "bar_submit", "bar_del", "previewvoucher", "deletevoucher", "genvoucher", "reversal", "bar_save", "unsubmit", "audit");
            getView().setVisible(Boolean.TRUE, "viewphoto", "viewflow", "viewflowchart");
            this.getView().setEnable(Boolean.FALSE, "contentpanelflex", "deleteloancheck");
            this.getView().setEnable(Boolean.FALSE, "description", "attachmentacount", "tallydate", "tallyamount");
        }
        else if (INREVIEW_STATUS.equals(billstatus)) {
            getView().setVisible(Boolean.FALSE, "downlook", "viewvoucher", "bar_submit", "previewvoucher", "deletevoucher", "genvoucher", "reversal");
            getView().setVisible(Boolean.TRUE, "viewflow");
        }
        else if (COMITTED_STATUS.equals(billstatus)) {
            getView().setVisible(Boolean.FALSE, "bar_submit", "downlook", "viewvoucher", "previewvoucher", "deletevoucher", "genvoucher", "reversal", "antiaudit");
            getView().setVisible(Boolean.TRUE, "unsubmit", "viewphoto", "viewflow", "audit", "bar_del");
            this.getView().setEnable(Boolean.FALSE, "bar_del");
            this.getView().setEnable(Boolean.TRUE, "discard1");
        }

        // Runs after the status rules so the dhc app hides audit and voucher buttons whatever the
        // status.
        if (DHC_APPID.equals(getPageCache().get("appId"))) {
            getView().setVisible(Boolean.FALSE, "audit", "antiaudit", "genvoucher", "previewvoucher", "deletevoucher");
        }
    }

    /**
     * Builds a new bill. initApplierBaseInfo runs first because it fills the currencyid and
     * exratetableid page-cache values read below. If no tally company can be found, it stops
     * before any rows are touched.
     */
    private void initializeBillData() {
        IDataModel model = this.getModel();
        initApplierBaseInfo(true);
        DynamicObject tallycompany = (DynamicObject) model.getValue("tallycompany");
        if (tallycompany == null) {
            return;
        }


        DateEdit bizDate = this.getControl("bizdate");
        bizDate.setMaxDate(new Date());

        String currencyid = this.getPageCache().get("currencyid");
        String exratetableid = this.getPageCache().get("exratetableid");
        Map<String, String> currencyByOrg = getCurrencyByOrg(tallycompany.getString("id"));

        if (currencyByOrg == null) {
            return;
        }
        String orgcurrency = currencyByOrg.get("currency");
        model.setValue("orgcurrency", orgcurrency);
        Object billstatus = this.getModel().getValue("billstatus");
        if (DRAFT_STATUS.equals(billstatus) || UNPASS_STATUS.equals(billstatus)) {
            getView().setEnable(Boolean.TRUE, "advconap3");
        }

        int entryRowCount = model.getEntryRowCount("tallyentryentity");

        ExchangeRate indirectexrate = null;
        if (entryRowCount > 0) {
            // One rate is looked up, using the first row's rate date, and applied to every row;
            // when there are no rows no lookup runs.
            Date exrateDate = (Date) model.getValue("exratedate", 0);
            indirectexrate = AccountBookUtil.getExchangeRateFromBd(exratetableid == null ? null : Long.parseLong(exratetableid),
                    currencyid == null ? null : Long.parseLong(currencyid),
                    orgcurrency == null ? null : Long.parseLong(orgcurrency), exrateDate);

        }

        // Defaults used when no rate is found: a direct rate of 1. This covers the usual case
        // where rows start in the org currency.
        String rateType = RateType.DIRECT_RATE.getStrValue();
        BigDecimal exchangeRate = BigDecimal.ONE;

        if (indirectexrate != null && indirectexrate.getValue() != null) {
            rateType = indirectexrate.getRateType().getStrValue();
            exchangeRate = indirectexrate.getValue();
        }

        // Every row is reset to the org currency and rate table, with zero offset and the shared
        // rate and rate type.
        for (int i = 0; i < entryRowCount; i++) {
            model.setValue("entrycurrency", currencyid, i);
            model.setValue("exratetable", exratetableid, i);
            model.setValue("offsetamount", BigDecimal.ZERO, i);
            model.setValue("exchangerate", exchangeRate, i);
            model.setValue("ratetype", rateType, i);
        }

        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (customParams.get("requestbilltype") != null) {
            String requestbilltypestr = (String) customParams.get("requestbilltype");
            try {
                // The first request bill type in the form parameters becomes the bill's type; a
                // parse failure is logged and the type is left unset.
                List<String> requestbilltypes = SerializationUtils.fromJsonString(requestbilltypestr, ArrayList.class);
                if (CollectionUtils.isNotEmpty(requestbilltypes)) {
                    this.getModel().setValue("requestbilltype", requestbilltypes.get(0));
                }
            } catch (Exception exception) {
                log.error("TallyApplyBillPlugin initializeBillData requestbilltype exception=" + exception);
            }
        }
        // Values cached by afterCopyData override the ones above, so a copy keeps its bill number
        // and request bill type.
        String billno = this.getPageCache().get("billno");
        String requestbilltype = this.getPageCache().get("requestbilltype");
        if (StringUtils.isNotBlank(requestbilltype)) {
            this.getModel().setValue("requestbilltype", requestbilltype);
        }
        if (StringUtils.isNotBlank(billno)) {
            this.getModel().setValue("billno", billno);
        }
    }

    /**
     * Returns currency and exratetable ids as strings for the org. The org's main account book
     * takes priority, and the accounting-system base record is the fallback. When both are empty
     * it shows an error, hides save and submit, and returns an empty map, so callers' currency
     * lookups come back null. Otherwise it makes save and submit visible again.
     */
    private Map<String, String> getCurrencyByOrg(Object companyid) {
        Long companyId = Long.valueOf(companyid.toString());
        Map<String, String> map = new HashMap<>();
        Map<String, Long> mainCurrencyAndExRateTab = AccountBookUtil.getCurrencyAndExRateTabByOrg(companyId);
        Map<String, Long> baseCurrencyAndExRateTableWithBook = getCurrencyAndExratetab(companyId);
        IFormView view = this.getView();
        if (mainCurrencyAndExRateTab.size() <= 0) {
            if (baseCurrencyAndExRateTableWithBook.size() <= 0) {
                view.showErrorNotification(ResManager.loadKDString("当前核算组织未设定主账簿且本位币为空，请联系管理员设置。", "TallyApplyBillPlugin_7", "fi-fr-formplugin"));
                this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit");
                return map;
            }
            Long baseCurrency = baseCurrencyAndExRateTableWithBook.get("baseCurrency");
            Long exratetable = baseCurrencyAndExRateTableWithBook.get("exratetable");
            map.put("currency", baseCurrency.toString());
            map.put("exratetable", exratetable.toString());
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit");
            return map;
        } else {
            Long baseCurrency = mainCurrencyAndExRateTab.get("baseCurrency");
            Long exratetable = mainCurrencyAndExRateTab.get("exratetable");
            map.put("currency", baseCurrency.toString());
            map.put("exratetable", exratetable.toString());
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit");
            return map;
        }

    }

    /**
     * Reads base currency and rate table from bd_accountingsys_base for the org held in the
     * model's tallycompany field. It returns an empty map when no record exists, which
     * getCurrencyByOrg treats as having no fallback.
     */
    public Map<String, Long> getCurrencyAndExratetab(Long orgId) {
        IDataModel model = this.getModel();
        DynamicObject accountOrg = (DynamicObject) model.getValue("tallycompany");
        Map<String, Long> currencyAndExRateInfo = new HashMap<>(2);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("baseacctorg", "=", accountOrg.getLong("id"))
        };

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
     * Finds a conversion value in bd_exrate_tree for the given table. It first looks for the pair
     * stored as org currency to currency and returns its excval. If that is missing, it looks for
     * the reverse pair and returns its indirectexrate. If neither exists, it shows an error.
     */
    private String getIndirectexrateByCur(String orgcur, String cur, String exctable) {
        QFilter filter1 = new QFilter("orgcur.id", "=", orgcur);
        QFilter filter2 = new QFilter("cur.id", "=", cur);
        QFilter filter3 = new QFilter("exctable.id", "=", exctable);
        DynamicObject excval = QueryServiceHelper.queryOne("bd_exrate_tree", "excval", new QFilter[]{filter1, filter2, filter3});
        if (excval != null) {
            return excval.getString("excval");
        }
        filter1 = new QFilter("orgcur.id", "=", cur);
        filter2 = new QFilter("cur.id", "=", orgcur);
        DynamicObject indirectexrate = QueryServiceHelper.queryOne("bd_exrate_tree", "indirectexrate", new QFilter[]{filter1, filter2, filter3});
        if (indirectexrate != null) {
            return indirectexrate.getString("indirectexrate");
        }

        this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置。", "TallyApplyBillPlugin_4", "fi-fr-formplugin"));
        return "";
    }

    /**
     * Shows tallyamounttotal in the org currency's sign. A non-zero total is rounded half-up to
     * the currency's amtprecision, or to 10 places when that is 0; for example, 1234.5678 at
     * precision 2 shows 1234.57. A zero total is shown as 0.0.
     */
    private void initLableValue(String caller) {
        IDataModel dataModel = getModel();
        DynamicObject currency = (DynamicObject) dataModel.getValue("orgcurrency");
        if (currency != null) {
            String sign = currency.getString("sign");
            BigDecimal amount = (BigDecimal) dataModel.getValue("tallyamounttotal");
            int precision = currency.getInt("amtprecision");
            if (precision == 0) {
                precision = 10;
            }
            Label lbAmountVal = this.getControl("lbamountval");
            String val;
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, amount);
            } else {
                val = I18nCurrencyUtil.getI18nCurrencyDisplayName(sign, BigDecimal.valueOf(0.0));
            }
            lbAmountVal.setText(val);
        }
    }

    /**
     * Clears every row's bizdetailtype on the entry objects, then refreshes the grid so the
     * cleared cells show.
     */
    private void clearBizTypeDetail() {
        IDataModel model = this.getModel();
        DynamicObjectCollection tallyEntry = model.getEntryEntity("tallyentryentity");

        for (DynamicObject row : tallyEntry) {
            row.set("bizdetailtype", null);
        }
        this.getView().updateView("tallyentryentity");
    }

    /**
     * Counts integer digits as precision minus scale. For example, 12345678901234.56 has precision
     * 16 and scale 2, which gives 14 integer digits; that is over 13, so the action is cancelled.
     * A null total passes.
     */
    private void checkStdAmountPrecision(BeforeItemClickEvent evt) {
        IDataModel model = getModel();

        BigDecimal stdRecAmtSum = (BigDecimal) model.getValue("tallyamounttotal");
        if (stdRecAmtSum != null) {
            int length = stdRecAmtSum.precision() - stdRecAmtSum.scale();
            if (length > 13) {
                getView().showTipNotification(ResManager.loadKDString("记账金额合计（本位币）、记账明细-合计金额（本位币）大小超出限制。", "TallyApplyBillPlugin_0", "fi-fr-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Recomputes every row for a copied bill against the current org currency. A row without a
     * currency, or without a rate, gets a null rate and type and a 0.00 standard amount. Other
     * rows get a rate rounded down to the table precision, 8 when none is given. The header total
     * is written once at the end from the per-row results.
     */
    private void updateExchangerate() {
        IDataModel dataModel = getModel();
        DynamicObject tallycompany = (DynamicObject) dataModel.getValue("tallycompany");

        Map<String, String> currencyByOrg = getCurrencyByOrg(tallycompany.getString("id"));
        // An org without main book and base currency gives an empty map, after the error is shown.
        if (currencyByOrg == null || currencyByOrg.isEmpty()) {
            return;
        }
        String orgcurrency = currencyByOrg.get("currency");
        dataModel.setValue("orgcurrency", orgcurrency);
        Long orgCurrencyId = ((DynamicObject) dataModel.getValue("orgcurrency")).getLong("id");
        int entryRowCount = dataModel.getEntryRowCount("tallyentryentity");
        BigDecimal tallyAmountTotal = new BigDecimal("0.00");
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject exRateTable = (DynamicObject) dataModel.getValue("exratetable", i);
            Long exRateTableId = exRateTable == null ? null : exRateTable.getLong("id");
            DynamicObject currentCurrency = (DynamicObject) dataModel.getValue("entrycurrency", i);
            Date exRateDate = dataModel.getValue("exratedate", i) == null ? new Date() : (Date) dataModel.getValue("exratedate", i);
            BigDecimal standardTallyAmount = new BigDecimal("0.00");
            ExchangeRate indirectExRate = null;
            Long currentCurrencyId = null;
            if (null != currentCurrency) {
                currentCurrencyId = currentCurrency.getLong("id");
                indirectExRate = AccountBookUtil.getExchangeRateFromBd(exRateTableId, currentCurrencyId, orgCurrencyId, exRateDate);
            }
            if (indirectExRate == null || indirectExRate.getValue() == null) {
                dataModel.setValue("exchangerate", null, i);
                dataModel.setValue("ratetype", null, i);
                dataModel.setValue("standardtallyamount", standardTallyAmount, i);
            } else {
                int precision = AccountBookUtil.getExRatePrecision(exRateTableId, currentCurrencyId, orgCurrencyId, exRateDate);
                if (precision == 0) {
                    precision = 8;
                }
                // Only the displayed rate is truncated; the standard amount below uses the full
                // rate. For example, with rate 6.123456789 at precision 8 the row shows
                // 6.12345678, while 100 units give 612.3456789.
                dataModel.setValue("exchangerate", indirectExRate.getValue().setScale(precision, RoundingMode.DOWN), i);
                dataModel.setValue("ratetype", indirectExRate.getRateType().getStrValue(), i);
                Object value = dataModel.getValue("tallyamount", i);
                BigDecimal tallyAmount = new BigDecimal(value.toString());
                standardTallyAmount = indirectExRate.getValue().multiply(tallyAmount);
                dataModel.setValue("standardtallyamount", standardTallyAmount, i);
            }
            // Rows without a rate add 0.00, so the total counts only rows that were converted.
            tallyAmountTotal = tallyAmountTotal.add(standardTallyAmount);
        }
        dataModel.setValue("tallyamounttotal", tallyAmountTotal);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
