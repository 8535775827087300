/*
 * Statement bill form: srcbillno cells in the entry grid act as links that open the source bill
 * read-only in a modal, and a successful confirm shows the operation's message. The other
 * overridden hooks only call super or are empty.
 */
package kd.scm.mal.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.OpenFormUtil;

/**
 * @Description: 对账单
 *
 */
public class MalStatementDataEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without this registration clicks on srcbillno links would not reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The message comes from the operation result and is shown only when confirm succeeded.
        if ("confirm".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult() != null
                    && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(afterDoOperationEventArgs.getOperationResult().getMessage());
            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("srcbillno".equals(evt.getFieldName())) {
            // Id and bill type are read from the clicked row; a blank id means no linked bill, so
            // the click is ignored, otherwise the bill opens in VIEW status.
            Object srcBillId = getModel().getValue("srcbillid", evt.getRowIndex());
            String srcBillType = (String) getModel().getValue("srcbilltype", evt.getRowIndex());
            if (StringUtils.isNotBlank(srcBillId)) {
                OpenFormUtil.openBillPage(getView(), srcBillType, srcBillId, BillOperationStatus.VIEW, ShowType.Modal,
                        null, null);
            }
        }
    }
}
