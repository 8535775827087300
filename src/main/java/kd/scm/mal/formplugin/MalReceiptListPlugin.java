package kd.scm.mal.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;

/**
 * 收货人信息列表：当前用户的收货地址与组织（query_org）共享的收货人；确定时把选中的收货人（id、区划 address、
 * 地址 mapaddress）交回打开它的页面
 */
public class MalReceiptListPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        MalReceiptService receiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
        QFilter own = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("type", "!=", "B");
        for (DynamicObject address : QueryServiceHelper.query("mal_address", "id,isdefault", own.toArray(), "isdefault desc,id")) {
            addRow(receiptService.getReceiptById(address.getLong("id")), address.getBoolean("isdefault"));
        }
        String org = this.getView().getFormShowParameter().getCustomParam("query_org");
        if (StringUtils.isNotBlank(org)) {
            List<MalReceipt> shared = receiptService.getAllSharingReceiptByOrg(Long.valueOf(org));
            shared.forEach(receipt -> addRow(receipt, false));
        }
    }

    private void addRow(MalReceipt receipt, boolean isDefault) {
        int row = this.getModel().createNewEntryRow(ENTRY);
        this.getModel().setValue("receiptid", receipt.getReceiptId(), row);
        this.getModel().setValue("name", receipt.getReceiptName(), row);
        this.getModel().setValue("address", receipt.toString(), row);
        this.getModel().setValue("phone", receipt.getPhone(), row);
        this.getModel().setValue("isdefault", isDefault, row);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"confirm".equals(args.getOperateKey())) {
            return;
        }
        EntryGrid grid = this.getControl(ENTRY);
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择收货人。", "MalReceiptListPlugin_0", "scm-mal-formplugin"));
            return;
        }
        MalReceipt receipt = MalBusinessFactory.serviceOf(MalReceiptService.class)
                .getReceiptById(((DynamicObject) this.getModel().getEntryEntity(ENTRY).get(rows[0])).getLong("receiptid"));
        Map<String, String> returnData = new HashMap<>(4);
        returnData.put("id", String.valueOf(receipt.getReceiptId()));
        returnData.put("address", receipt.getAdmindivisionId());
        returnData.put("mapaddress", receipt.toString());
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
