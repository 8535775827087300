/*
 * Drives the external-purchase search list. Picking a source platform triggers switch_list. After
 * switch_list or research, fillList pulls the platform's goods through EcApiClient, matches their
 * SKUs against goods records of that source, and rebuilds the card entry, keeping only unsynced
 * rows when the page-cache filter asks for it. The searchgoods_pk column written there is what
 * addFocusGoods later reads: a row with an id can go to the cart or the compare list, and a row
 * without one is ignored.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcGoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;

/**
 * 外采搜索列表：按来源平台列出其商品（switch_list、research），已同步的带商品档案 id，
 * 页面缓存 custom_es_filter_field 为“仅未同步”时只列未同步的；加购（addcart）、对比（add_compare）把按钮作用的行
 * （焦点行，点击前已同步）的商品加入当前用户的购物车或对比列表
 */
public class MalEcSearchListPlugin extends AbstractFormPlugin {
    private static final String SEARCH_ENTRYENTITY = "search_entryentity";
    private static final String EC_SEARCH_SOURCE = "ec_search_source";

    /**
     * 默认来源：第一个已开通的电商平台
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A default is filled only when no source is set yet, so a value already present is kept.
        if (StringUtils.isBlank((String) this.getModel().getValue(EC_SEARCH_SOURCE))) {
            // Takes the first admission record by id that has openstatus 2 and a platform other
            // than the self platform. With no such record the source stays blank, and a later
            // fillList lists nothing.
            QFilter filter = new QFilter("openstatus", "=", "2").and("platform", "<>", EcPlatformEnum.ECPLATFORM_SELF.getVal());
            List<DynamicObject> admits = QueryServiceHelper.query("pmm_ecadmit", "platform", filter.toArray(), "id");
            if (!admits.isEmpty()) {
                this.getModel().beginInit();
                this.getModel().setValue(EC_SEARCH_SOURCE, admits.get(0).getString("platform"));
                this.getModel().endInit();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (EC_SEARCH_SOURCE.equals(e.getProperty().getName())) {
            // Changing the source runs switch_list, whose afterDoOperation reloads the list for
            // the new platform.
            this.getView().invokeOperation("switch_list");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("switch_list".equals(e.getOperateKey()) || "research".equals(e.getOperateKey())) {
            fillList();
        }
        if ("addcart".equals(e.getOperateKey()) || "add_compare".equals(e.getOperateKey())) {
            addFocusGoods(e.getOperateKey());
        }
    }

    private void addFocusGoods(String operateKey) {
        CardEntry cardEntry = this.getControl(SEARCH_ENTRYENTITY);
        // Uses the card entry's focus row as the row the button acted on.
        DynamicObject row = this.getModel().getEntryRowEntity(SEARCH_ENTRYENTITY, cardEntry.getEntryState().getFocusRow());
        // With no row, or with an empty searchgoods_pk (which fillList leaves for unsynced goods),
        // nothing is added and no message is shown.
        if (row == null || StringUtils.isBlank(row.getString("searchgoods_pk"))) {
            return;
        }
        Long goodsId = Long.valueOf(row.getString("searchgoods_pk"));
        try {
            if ("addcart".equals(operateKey)) {
                MalAddCartParam param = new MalAddCartParam();
                param.setPlatform((String) this.getModel().getValue(EC_SEARCH_SOURCE));
                // The cart entry is identified by goods id. The goods number is left empty and the
                // quantity is fixed at one.
                param.setGoodsNumber("");
                param.setGoodsId(goodsId);
                param.setQty(BigDecimal.ONE);
                // The delivery region is the current user's admin division, fetched before the
                // add.
                param.setDivisionInfo(MalBusinessFactory.serviceOf(MalReceiptService.class).getUserCurrentAdminDivision());
                MalBusinessFactory.serviceOf(MalShopCartService.class).batchAddToCart(Collections.singletonList(param));
                this.getView().showSuccessNotification(row.getString("searchgoods_name") + "\t"
                        + ResManager.loadKDString("添加购物车成功。", "MalEcSearchListPlugin_0", "scm-mal-formplugin"));
            } else {
                // Compare records are keyed by goods id and current user. The trailing 0 is the
                // same value MalProductDetailComparePlugin passes when reading the list.
                DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecord(goodsId, RequestContext.get().getCurrUserId(), 0);
                this.getView().showSuccessNotification(row.getString("searchgoods_name") + "\t"
                        + ResManager.loadKDString("加入对比成功。", "MalEcSearchListPlugin_1", "scm-mal-formplugin"));
            }
        } catch (KDBizException ex) {
            // Only KDBizException is turned into an error notification, and in that case the
            // success message is not shown.
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private void fillList() {
        String platform = (String) this.getModel().getValue(EC_SEARCH_SOURCE);
        // A blank source gives an empty goods list instead of calling the platform API.
        List<EcGoodsInfo> goodsList = StringUtils.isBlank(platform) ? new ArrayList<>() : EcApiClient.listGoods(platform);
        List<String> skus = new ArrayList<>(goodsList.size());
        for (EcGoodsInfo goods : goodsList) {
            skus.add(goods.getSku());
        }
        // Maps SKU to goods id for records whose number is one of the SKUs and whose source is
        // this platform. If two records share a number, the one read later wins.
        Map<String, String> syncedIds = new HashMap<>(skus.size());
        QFilter filter = new QFilter("number", "in", skus).and("source", "=", platform);
        for (DynamicObject goods : QueryServiceHelper.query(MalGoods.GOODS_ENTITY, "id, number", filter.toArray())) {
            syncedIds.put(goods.getString("number"), goods.getString("id"));
        }
        boolean onlyNonSync = isFilterNonSync();
        TableValueSetter rows = new TableValueSetter();
        int row = 0;
        for (EcGoodsInfo goods : goodsList) {
            String goodsId = syncedIds.get(goods.getSku());
            // With the non-sync filter on, synced goods (those with an id) are dropped. The row
            // counter advances only for kept rows, so the rows stay contiguous.
            if (onlyNonSync && goodsId != null) {
                continue;
            }
            rows.set("searchgoods_sku", goods.getSku(), row);
            // Null for unsynced goods, which is the case addFocusGoods checks for.
            rows.set("searchgoods_pk", goodsId, row);
            rows.set("searchgoods_name", goods.getName(), row);
            rows.set("searchgoods_price", goods.getPrice(), row);
            rows.set("searchgoods_img", goods.getImage(), row);
            row++;
        }
        // Old rows are always cleared first, so an empty result leaves an empty entry rather than
        // stale cards.
        this.getModel().deleteEntryData(SEARCH_ENTRYENTITY);
        if (rows.getCount() > 0) {
            this.getModel().batchCreateNewEntryRow(SEARCH_ENTRYENTITY, rows);
        }
        EntryGrid entryGrid = this.getControl(SEARCH_ENTRYENTITY);
        entryGrid.selectRows(new int[0], 0);
        this.getView().updateView(SEARCH_ENTRYENTITY);
    }

    /**
     * 页面缓存中的过滤条件是否为“仅未同步”
     */
    private boolean isFilterNonSync() {
        String cached = this.getPageCache().get("custom_es_filter_field");
        if (StringUtils.isBlank(cached)) {
            return false;
        }
        JSONObject filterField = JSON.parseObject(cached);
        JSONArray values = filterField.getJSONArray("values");
        // True only for cached JSON such as {"field":"filterNonSync","values":[true]}. Another
        // field, missing or empty values, or a false first value all give false.
        return "filterNonSync".equals(filterField.getString("field")) && values != null && !values.isEmpty()
                && Boolean.TRUE.equals(values.getBoolean(0));
    }
}
