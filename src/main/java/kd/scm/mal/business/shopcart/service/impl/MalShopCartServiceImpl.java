/*
 * Writes cart rows and reads purchase-scheme lines; both price goods through MalGoods.of with the
 * request's org and a receiving division. batchAddToCart resolves each goods id and merges the
 * quantity into any existing row for the same user, org and goods. It then reprices that row and
 * saves all rows together at the end. getPurSchemeItems takes the division from a receipt through
 * MalReceiptService and builds one item per scheme entry, with price, stock and saleability
 * checks.
 */
package kd.scm.mal.business.shopcart.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.business.shopcart.vo.MalOftenBuyItemVo;
import kd.scm.mal.business.shopcart.vo.MalOftenBuyVo;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsSaleDimension;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

public class MalShopCartServiceImpl implements MalShopCartService {
    private static final String SHOP_CART = "mal_shopcartbill";

    @Override
    public void batchAddToCart(List<MalAddCartParam> params) {
        // User and org come from the request; together with the goods they form the key of a cart
        // row (person, org, goods).
        long userId = RequestContext.get().getCurrUserId();
        long orgId = RequestContext.get().getOrgId();
        List<DynamicObject> rows = new ArrayList<>(params.size());
        for (MalAddCartParam param : params) {
            Long goodsId = getGoodsId(param);
            // A missing, zero or negative quantity becomes 1; for example, a requested -2 adds 1.
            BigDecimal qty = param.getQty() == null || param.getQty().signum() <= 0 ? BigDecimal.ONE : param.getQty();
            QFilter filter = new QFilter("person", "=", userId).and("org", "=", orgId).and("goods", "=", goodsId);
            DynamicObject row = BusinessDataServiceHelper.loadSingle(SHOP_CART, "qty", filter.toArray());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(SHOP_CART);
                row.set("person", userId);
                row.set("org", orgId);
                row.set("goods", goodsId);
            } else {
                // An existing row gets the requested quantity added, and the goods is priced for
                // the sum: 3 in the cart plus 2 requested gives 5.
                qty = qty.add(row.getBigDecimal("qty"));
            }
            // Without division info the division passed on is null; with it, the id is turned into
            // text, so 0 becomes "0".
            String divisionId = param.getDivisionInfo() == null ? null : String.valueOf(param.getDivisionInfo().getAdminDivisionId());
            // A null goods stops the whole batch with an exception before anything is saved.
            MalGoods goods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParam(goodsId, param.getPlatform(), qty, divisionId, orgId), false, false);
            if (goods == null) {
                throw new KDBizException(ResManager.loadKDString("商品不存在或已被删除，无法加入购物车。", "MalShopCartServiceImpl_0", "scm-mal-business"));
            }
            row.set("goodsource", goods.getPlatform());
            row.set("qty", qty);
            row.set("taxprice", goods.getTaxPrice());
            // The amount is price times the merged quantity, e.g. 12.50 × 5 = 62.50; with no price
            // the amount stays null.
            row.set("taxamount", goods.getTaxPrice() == null ? null : goods.getTaxPrice().multiply(qty));
            row.set("supplier", goods.getSupplierId());
            row.set("goodsdesc", goods.getProductModel());
            // Every add, whether new or merged, stamps the row with the current time.
            row.set("billdate", new Date());
            rows.add(row);
        }
        // One save covers all rows, so an exception anywhere in the loop leaves the stored cart
        // unchanged.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Returns an empty VO for a null or 0 scheme id, or for a scheme that does not load, before
     * any receipt or price lookup.
     */
    @Override
    public MalOftenBuyVo getPurSchemeItems(Long schemeId, Long receiptId) {
        MalOftenBuyVo vo = new MalOftenBuyVo();
        DynamicObject scheme = schemeId == null || schemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, "mal_purscheme");
        if (scheme == null) {
            return vo;
        }
        // The receipt supplies only the division. With no receipt, or a receipt without a
        // division, pricing gets a null division and the saleability check gets id 0.
        MalReceipt receipt = receiptId == null ? null : MalBusinessFactory.serviceOf(MalReceiptService.class).getReceiptById(receiptId);
        String divisionId = receipt == null ? null : receipt.getAdmindivisionId();
        MalAdminDivisionInfo division = new MalAdminDivisionInfo();
        division.setAdminDivisionId(divisionId == null ? 0L : Long.valueOf(divisionId));
        long orgId = RequestContext.get().getOrgId();
        // Read once before the loop, because it applies to every self-operated line alike.
        boolean selfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();
        for (DynamicObject row : scheme.getDynamicObjectCollection("goodsentry")) {
            // Entries with no goods, or goods that MalGoods.of cannot build, are skipped rather
            // than failing the call.
            MalGoods goods = row.get("goods") == null ? null : MalGoods.of(MalMatGoodsInitParam.buildGeneralParam(row.getLong("goods"),
                    row.getString("goods.source"), row.getBigDecimal("qty"), divisionId, orgId), true, false);
            if (goods == null) {
                continue;
            }
            boolean self = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goods.getPlatform());
            MalOftenBuyItemVo item = new MalOftenBuyItemVo();
            item.setGoodsId(goods.getId());
            item.setGoodsNumber(goods.getNumber());
            item.setGoodsName(goods.getName());
            item.setModel(goods.getModel());
            item.setThumbnail(goods.getThumbnail());
            item.setSource(goods.getPlatform());
            // The supplier id comes back as text and is parsed to Long; a null supplier stays
            // null.
            item.setSupplierId(goods.getSupplierId() == null ? null : Long.valueOf(goods.getSupplierId()));
            // An entry unit of 0 falls back to the goods' product unit.
            item.setUnitId(row.getLong("unit") == 0L ? goods.getProductUnitID() : row.getLong("unit"));
            item.setQty(row.getBigDecimal("qty"));
            item.setTaxPrice(goods.getTaxPrice());
            item.setMinOrderQty(goods.getMinOrderQty());
            item.setLeadtime(goods.getLeadtime());
            item.setStockDesc(goods.getStockDesc());
            item.setDimensionsSaleable(goods.validateDimensionsSaleable(new MalGoodsSaleDimension(orgId, division)));
            item.setMallStatusValid(goods.validateMallStatus());
            // Self-operated goods count as in stock when inventory is unlimited or stock is above
            // 0, so a stock of 0 or null gives false. Goods from other platforms are asked whether
            // one unit is available.
            item.setInStock(self ? selfInventoryUnlimited || goods.getStockQty() != null && goods.getStockQty().signum() > 0
                    : goods.validateStock(BigDecimal.ONE));
            vo.getItems().add(item);
        }
        return vo;
    }

    /**
     * 商品 id；只给出平台与商品编码时按其找商品档案
     */
    private static Long getGoodsId(MalAddCartParam param) {
        // A non-zero id is used as given; both null and 0 fall through to the lookup by number and
        // platform.
        if (param.getGoodsId() != null && param.getGoodsId() != 0L) {
            return param.getGoodsId();
        }
        QFilter filter = new QFilter("number", "=", param.getGoodsNumber()).and("source", "=", param.getPlatform());
        DynamicObject goods = QueryServiceHelper.queryOne(MalGoods.GOODS_ENTITY, "id", filter.toArray());
        // No match throws with the goods number in the message, which aborts the batch before
        // anything is saved.
        if (goods == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("商品%s未同步到商品档案，无法加入购物车。",
                    "MalShopCartServiceImpl_1", "scm-mal-business"), param.getGoodsNumber()));
        }
        return goods.getLong("id");
    }
}
