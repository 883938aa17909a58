/*
 * Edit plug-in of the reimbursement pay bill. It only registers the listeners it needs and hands
 * each event to GLReimPaybillHelper. The add item of the assoapply toolbar opens the selection of
 * bills to link (its rows come back under assoapply_add), and save and submit stop when the
 * local-currency total exceeds its precision. Unaudit first asks for a reason (fr_unauditmsg) and
 * is then reissued with it. The full provision reversal gets the app id before it runs and a
 * result message after; a successful import of details copies tally amounts into the unreceived
 * amounts. The linked bill number and the receipt bill number hyperlinks open their bills
 * read-only, and the prepaid company picker lists internal companies other than the accounting
 * org.
 */
package kd.fi.fr.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;

/**
 * 报账付款单表单插件
 */
public class GLReimPayBillEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener, BeforeF7SelectListener {

    /** 关联报账单分录及其工具栏、增加按钮 */
    private static final String ENTRY_ASSOAPPLY = "assoapply";
    private static final String TOOLBAR_ASSOAPPLY = "assoapplytoolbar";
    private static final String ITEM_ADDASSOAPPLY = "addassoapply";
    /** 超额原因分录（收款单号） */
    private static final String ENTRY_MUTILRECEIPT = "mutilreceiptentry";
    /** 公司 */
    private static final String PREPAIDCOMPANY = "prepaidcompany";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_SUBMIT = "bar_submit";
    /** 反审核、全额冲销计提、导入明细 */
    private static final String OP_UNAUDIT = "unaudit";
    private static final String OP_REVERSALPROVISION = "reversalprovision";
    private static final String OP_IMPORTDETAILS = "importdetails";
    /** 弹窗回调标识，与GLReimPaybillHelper一致 */
    private static final String ACTION_ASSOAPPLY_ADD = "assoapply_add";
    private static final String ACTION_UNAUDITMSG = "fr_unauditmsg";

    /**
     * Only the assoapply toolbar is registered here; the main toolbar's save and submit reach
     * beforeItemClick without it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBAR_ASSOAPPLY);
        EntryGrid assoApplyGrid = this.getControl(ENTRY_ASSOAPPLY);
        assoApplyGrid.addHyperClickListener(this);
        EntryGrid mutilReceiptGrid = this.getControl(ENTRY_MUTILRECEIPT);
        mutilReceiptGrid.addHyperClickListener(this);
        BasedataEdit prepaidCompany = this.getControl(PREPAIDCOMPANY);
        prepaidCompany.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (ITEM_ADDASSOAPPLY.equals(itemKey)) {
            // 增加关联报账单
            GLReimPaybillHelper.addAssoApplyClick(evt, this, this.getView());
        } else if (BAR_SAVE.equals(itemKey) || BAR_SUBMIT.equals(itemKey)) {
            // 校验合计金额（本位币）的整数位长度
            GLReimPaybillHelper.checkStdAmountPrecision(evt, this.getView());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_UNAUDIT.equals(operateKey)) {
            GLReimPaybillHelper.beforeDoUnaudit(args, this, this.getView());
        } else if (OP_REVERSALPROVISION.equals(operateKey)) {
            GLReimPaybillHelper.beforeDoReversalProvision(args, this.getView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (OP_REVERSALPROVISION.equals(operateKey)) {
            // The reversal works on the provision bills linked in assoapply, so their number is
            // reported as the bill count.
            GLReimPaybillHelper.afterReversalProvision(e, this.getView(), this.getModel().getEntryRowCount(ENTRY_ASSOAPPLY));
        } else if (OP_IMPORTDETAILS.equals(operateKey) && e.getOperationResult().isSuccess()) {
            GLReimPaybillHelper.afterCopyTallyDetails(this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (ACTION_ASSOAPPLY_ADD.equals(actionId)) {
            GLReimPaybillHelper.selectedAssoBill(this.getView(), returnData);
        } else if (ACTION_UNAUDITMSG.equals(actionId) && returnData != null) {
            // Closing the reason dialog without data leaves the bill audited.
            GLReimPaybillHelper.setUnauditMsg(this.getView(), returnData);
        }
    }

    /**
     * The clicked cell's row is the current row of its entry.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("assoreimbillnum".equals(fieldName)) {
            GLReimPaybillHelper.assoReimBillNumClick(this.getView(), this.getModel().getEntryCurrentRowIndex(ENTRY_ASSOAPPLY));
        } else if ("mutilreceiptbillno".equals(fieldName)) {
            GLReimPaybillHelper.receiptBillnoClick(this.getView(), this.getModel().getEntryCurrentRowIndex(ENTRY_MUTILRECEIPT));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object source = e.getSource();
        if (source instanceof BasedataEdit && PREPAIDCOMPANY.equals(((BasedataEdit) source).getKey())) {
            GLReimPaybillHelper.beforePrePaidF7(e.getCustomQFilters(), this.getModel());
        }
    }
}
