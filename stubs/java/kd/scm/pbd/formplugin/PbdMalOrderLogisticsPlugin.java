// Stand-in for another application's form (pbd_mal_orderlogistics, the mall order logistics page of the purchasing
// base data app): for the mall order of the billno given it lists the logistics track of each of its platform orders,
// as the platform answers it (EcApiClient.getOrderTrack).
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcTrackInfo;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class PbdMalOrderLogisticsPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        String platform = (String) getView().getFormShowParameter().getCustomParam("platform");
        String entity = MalNewOrderUtils.getPlatformId(platform);
        Set<Long> recordIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mal_order", "entryentity.order_id order_id",
                new QFilter("billno", "=", getView().getFormShowParameter().getCustomParam("billno")).toArray())) {
            if (row.getLong("order_id") != 0L) {
                recordIds.add(row.getLong("order_id"));
            }
        }
        for (Long recordId : entity == null ? new LinkedHashSet<Long>() : recordIds) {
            DynamicObject record = QueryServiceHelper.queryOne(entity, MalNewOrderUtils.getPlatformOrderNumberField(platform) + " number",
                    new QFilter("id", "=", recordId).toArray());
            for (EcTrackInfo track : EcApiClient.getOrderTrack(platform, record.getString("number"))) {
                int row = getModel().createNewEntryRow("trackentry");
                getModel().setValue("orderid", record.getString("number"), row);
                getModel().setValue("tracktime", track.getMsgTime(), row);
                getModel().setValue("trackcontent", track.getContent(), row);
            }
        }
    }
}
