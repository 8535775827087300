/*
 * Fills the pick list once on creation from the searchText open parameter, then opens a modal
 * goods detail when a goods name is clicked. The row's id, SKU, source and name feed the detail
 * form. Its close callback names MalPickGoodsPlugin, with this form's entity id as the action id,
 * so the detail's result is handled there rather than here.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;

/**
 * 选品列表：列出名称含打开参数 searchText（进货单给出物料名称）的已审核、启用商品；点商品名称打开其详情，
 * 详情中加入选购的商品回到选品（MalPickGoodsPlugin）
 */
public class MalPickGoodsListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String SEARCH_ENTRYENTITY = "search_entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The grid is registered here so that hyperLinkClick receives clicks on the search entry.
        EntryGrid grid = this.getView().getControl(SEARCH_ENTRYENTITY);
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object searchText = this.getView().getFormShowParameter().getCustomParam("searchText");
        // With no search text the list stays empty and no query runs.
        if (ObjectUtils.isEmpty(searchText)) {
            return;
        }
        // The text is matched anywhere in the name, so "pen" becomes "%pen%". Results are ordered
        // by goods number.
        QFilter filter = new QFilter("name", "like", "%" + searchText + "%").and("status", "=", "C").and("enable", "=", "1");
        TableValueSetter rows = new TableValueSetter();
        int row = 0;
        for (DynamicObject goods : QueryServiceHelper.query(MalGoods.GOODS_ENTITY, "id,number,name,source,taxprice,thumbnail",
                filter.toArray(), "number")) {
            rows.set("searchgoods_pk", goods.getString("id"), row);
            // Source is kept in its own column because the detail form needs it along with the id
            // and SKU.
            rows.set("productgoods_source", goods.getString("source"), row);
            rows.set("searchgoods_sku", goods.getString("number"), row);
            rows.set("searchgoods_name", goods.getString("name"), row);
            rows.set("searchgoods_price", goods.getBigDecimal("taxprice"), row);
            rows.set("searchgoods_img", goods.getString("thumbnail"), row);
            row++;
        }
        if (rows.getCount() > 0) {
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(SEARCH_ENTRYENTITY, rows);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only the goods name column opens the detail; clicks on other link columns are ignored.
        if (!"searchgoods_name".equals(event.getFieldName())) {
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity(SEARCH_ENTRYENTITY, event.getRowIndex());
        Map<String, Object> params = new HashMap<>(2);
        // purchase_org is forwarded only when the opener passed one; otherwise the detail gets an
        // empty map.
        Object purchaseOrg = this.getView().getFormShowParameter().getCustomParam("purchase_org");
        if (purchaseOrg != null) {
            params.put("purchase_org", purchaseOrg);
        }
        String pickKey = this.getView().getEntityId();
        this.getView().showForm(MalProductDetail.getDetailPageFormShowParam(row.getString("searchgoods_pk"),
                row.getString("searchgoods_sku"), row.getString("productgoods_source"), row.getString("searchgoods_name"), pickKey,
                ShowType.Modal, params, new CloseCallBack(MalPickGoodsPlugin.class.getName(), pickKey)));
    }
}
