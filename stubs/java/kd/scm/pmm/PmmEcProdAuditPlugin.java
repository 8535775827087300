// Stand-in for the pmm application's form plug-in of the e-commerce goods audit bill
// (pmm_ecprodaudit, an outside application's form): a new bill takes the business type and the
// goods handed in as custom parameters biztype and goodsids.
package kd.scm.pmm;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class PmmEcProdAuditPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Object bizType = getView().getFormShowParameter().getCustomParam("biztype");
        getModel().setValue("biztype", bizType);
        List<Long> goodsIds = getView().getFormShowParameter().getCustomParam("goodsids");
        if (goodsIds != null) {
            for (Long goodsId : goodsIds) {
                int row = getModel().createNewEntryRow("entryentity");
                getModel().setValue("goods", goodsId, row);
            }
        }
    }
}
