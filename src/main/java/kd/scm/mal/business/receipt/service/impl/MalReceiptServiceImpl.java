package kd.scm.mal.business.receipt.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 当前区划存于 mal_currentreceipt（每个用户一行），地址与收货人取 mal_address
 */
public class MalReceiptServiceImpl implements MalReceiptService {
    private static final String CURRENT_RECEIPT = "mal_currentreceipt";
    private static final String ADDRESS = "mal_address";
    private static final String RECEIPT_FIELDS = "id,name,phone,email,admindivision,address,type";
    /**
     * 组织共享的收货人
     */
    private static final String TYPE_SHARED = "B";

    @Override
    public MalAdminDivisionInfo getUserCurrentAdminDivision() {
        long userId = RequestContext.get().getCurrUserId();
        MalAdminDivisionInfo info = new MalAdminDivisionInfo();
        info.setAdminDivisionId(0L);
        DynamicObject current = QueryServiceHelper.queryOne(CURRENT_RECEIPT, "admindivision",
                new QFilter("user", "=", userId).toArray());
        if (current != null) {
            info.setAdminDivisionId(current.getLong("admindivision"));
            return info;
        }
        DynamicObjectCollection addresses = QueryServiceHelper.query("mal_address", "admindivision,isdefault",
                new QFilter("user", "=", userId).toArray(), "isdefault desc,id");
        if (!addresses.isEmpty()) {
            info.setAdminDivisionId(addresses.get(0).getLong("admindivision"));
        }
        return info;
    }

    @Override
    public void setUserMalCurrentReceipt(Long adminDivisionId) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject current = BusinessDataServiceHelper.loadSingle(CURRENT_RECEIPT, "user,admindivision",
                new QFilter("user", "=", userId).toArray());
        if (current == null) {
            current = BusinessDataServiceHelper.newDynamicObject(CURRENT_RECEIPT);
            current.set("user", userId);
        }
        current.set("admindivision", adminDivisionId);
        SaveServiceHelper.save(new DynamicObject[] {current});
    }

    @Override
    public MalReceipt getReceiptById(Long receiptId) {
        DynamicObject address = receiptId == null ? null
                : QueryServiceHelper.queryOne(ADDRESS, RECEIPT_FIELDS, new QFilter("id", "=", receiptId).toArray());
        return address == null ? null : toReceipt(address);
    }

    @Override
    public List<MalReceipt> getAllSharingReceiptByOrg(Long orgId) {
        List<MalReceipt> receipts = new ArrayList<>();
        QFilter filter = new QFilter("type", "=", TYPE_SHARED).and("org", "=", orgId);
        for (DynamicObject address : QueryServiceHelper.query(ADDRESS, RECEIPT_FIELDS, filter.toArray(), "isdefault desc,id")) {
            receipts.add(toReceipt(address));
        }
        return receipts;
    }

    /**
     * 地址不分组织：采购组织下的默认地址即当前用户标为默认的地址
     */
    @Override
    public MalReceipt getDefaultReceiptByOrg(Long orgId) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("isdefault", "=", Boolean.TRUE);
        DynamicObject address = QueryServiceHelper.queryOne(ADDRESS, RECEIPT_FIELDS, filter.toArray());
        return address == null ? new MalReceipt() : toReceipt(address);
    }

    @Override
    public MalAdminDivisionInfo getAdminDivisionInfoByAdminDivisionId(Long adminDivisionId) {
        MalAdminDivisionInfo info = new MalAdminDivisionInfo();
        info.setAdminDivisionId(adminDivisionId);
        return info;
    }

    private static MalReceipt toReceipt(DynamicObject address) {
        MalReceipt receipt = new MalReceipt();
        receipt.setReceiptId(address.getLong("id"));
        receipt.setMapAddress(address.getString("address"));
        receipt.setAdmindivisionId(address.getString("admindivision"));
        receipt.setReceiptName(address.getString("name"));
        receipt.setPhone(address.getString("phone"));
        receipt.setEmail(address.getString("email"));
        receipt.setType(address.getString("type"));
        return receipt;
    }
}
