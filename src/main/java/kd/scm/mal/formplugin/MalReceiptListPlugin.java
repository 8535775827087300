/*
 * Builds one selectable list of addresses from two sources and hands the chosen one back. The
 * user's own addresses come from mal_address, and shared ones come from MalReceiptService for
 * query_org. Both write the same receipt and address columns using one running row index.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;

/**
 * 收货人信息列表（mal_receiptlist）：当前用户的收货地址，默认的在前，再是打开者传入的组织 query_org 共享的收货地址；操作 returndata 把选中的地址
 * （mapaddress 地址、address 行政区划 id、id 地址 id，均为文本）交给打开者并关闭
 */
public class MalReceiptListPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TableValueSetter vs = new TableValueSetter();
        int row = 0;
        // Sorting by isdefault descending, then by id, puts the default address first and keeps
        // the rest in a stable order.
        for (DynamicObject address : QueryServiceHelper.query("mal_address", "id,address,isdefault",
                new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray(), "isdefault desc,id")) {
            vs.set("receipt", address.getLong("id"), row);
            vs.set("address", address.getString("address"), row);
            vs.set("isdefault", address.getBoolean("isdefault"), row);
            row++;
        }
        // query_org arrives as text and is parsed with Long.valueOf. A blank value skips the
        // shared addresses.
        String org = this.getView().getFormShowParameter().getCustomParam("query_org");
        if (StringUtils.isNotBlank(org)) {
            for (MalReceipt shared : MalBusinessFactory.serviceOf(MalReceiptService.class).getAllSharingReceiptByOrg(Long.valueOf(org))) {
                // Shared rows continue after the user's rows and leave isdefault unset.
                vs.set("receipt", shared.getReceiptId(), row);
                vs.set("address", shared.getMapAddress(), row);
                row++;
            }
        }
        // Called even when no row was set, unlike the other lists, which check the count first.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, vs);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"returndata".equals(e.getOperateKey())) {
            return;
        }
        // Only the first selected row is used. With none selected, a tip is shown and the form
        // stays open.
        int[] rows = ((EntryGrid) this.getControl(ENTRYENTITY)).getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个收货地址。", "MalReceiptListPlugin_0", "scm-mal-formplugin"));
            return;
        }
        // receipt holds the referenced address object, so its address and admindivision fields are
        // read from that object, not from the entry's own columns.
        DynamicObject receipt = (DynamicObject) this.getModel().getValue("receipt", rows[0]);
        Map<String, Object> chosen = new HashMap<>(4);
        chosen.put("mapaddress", receipt.getString("address"));
        chosen.put("address", receipt.getString("admindivision"));
        // The primary key is converted to text so that every returned value is a String.
        chosen.put("id", String.valueOf(receipt.getPkValue()));
        this.getView().returnDataToParent(chosen);
        this.getView().close();
    }
}
