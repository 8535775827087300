// Stand-in for another application's form (pbd_ladderprice, the ladder prices of the purchasing base data app): it lists
// the ladder tiers handed in (ladderPrices, JSON of qtyFrom, qtyTo, ladprice), else the stored tiers of the goods (goodsId)
// in the status handed (status) for the org (orgId) or for every org.
package kd.scm.pbd.formplugin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdLadderPricePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        String handed = param.getCustomParam("ladderPrices");
        JSONArray tiers = handed == null ? new JSONArray() : JSON.parseArray(handed);
        if (handed == null) {
            QFilter filter = new QFilter("goods", "=", Long.valueOf(String.valueOf((Object) param.getCustomParam("goodsId"))))
                    .and("status", "=", param.getCustomParam("status"))
                    .and(new QFilter("org", "=", Long.valueOf(String.valueOf((Object) param.getCustomParam("orgId")))).or("org", "=", 0L));
            for (DynamicObject row : QueryServiceHelper.query("pbd_ladderprice", "qtyfrom, qtyto, ladprice", filter.toArray(), "qtyfrom")) {
                tiers.add(new JSONObject().fluentPut("qtyFrom", row.get("qtyfrom")).fluentPut("qtyTo", row.get("qtyto"))
                        .fluentPut("ladprice", row.get("ladprice")));
            }
        }
        for (int row = 0; row < tiers.size(); row++) {
            JSONObject tier = tiers.getJSONObject(row);
            getModel().createNewEntryRow("tierentry");
            getModel().setValue("tier_qtyfrom", tier.getBigDecimal("qtyFrom"), row);
            getModel().setValue("tier_qtyto", tier.getBigDecimal("qtyTo"), row);
            getModel().setValue("tier_ladprice", tier.getBigDecimal("ladprice"), row);
        }
    }
}
