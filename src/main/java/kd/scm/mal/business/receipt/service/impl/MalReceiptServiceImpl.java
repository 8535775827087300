package kd.scm.mal.business.receipt.service.impl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 当前区划存于 mal_currentreceipt（每个用户一行），地址取 mal_address
 */
public class MalReceiptServiceImpl implements MalReceiptService {
    private static final String CURRENT_RECEIPT = "mal_currentreceipt";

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
}
