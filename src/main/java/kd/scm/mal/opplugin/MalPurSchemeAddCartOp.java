/*
 * Builds add-to-cart parameters from the goods entries of each selected purchase scheme and sends
 * them to the shop-cart service in a single batch call. The current user's administrative division
 * is looked up once and attached to every parameter. The optional selectedGoodsIds variable
 * filters the goods by id, compared as text.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 采购方案（mal_purscheme）的加入购物车（addcart）：方案中的商品按其数量加入当前用户的购物车。
 * 操作变量 selectedGoodsIds（逗号分隔的商品 id）给出时只加这些商品，否则加方案的全部商品
 */
public class MalPurSchemeAddCartOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String selectedGoodsIds = getOption().getVariableValue("selectedGoodsIds");
        // The ids are split on commas with no trimming, so "12,34" selects goods 12 and 34, while
        // in "12, 34" the second id " 34" matches nothing.
        List<String> selected = selectedGoodsIds == null ? null : Arrays.asList(selectedGoodsIds.split(","));
        MalAdminDivisionInfo division = MalBusinessFactory.serviceOf(MalReceiptService.class).getUserCurrentAdminDivision();
        List<MalAddCartParam> params = new ArrayList<>();
        for (DynamicObject scheme : e.getDataEntities()) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("goodsentry")) {
                DynamicObject goods = row.getDynamicObject("goods");
                // Rows without goods are always skipped; when the variable is absent, every other
                // row is added.
                if (goods == null || selected != null && !selected.contains(goods.getString("id"))) {
                    continue;
                }
                MalAddCartParam param = new MalAddCartParam();
                param.setGoodsId(goods.getLong("id"));
                // The goods' source field is what is passed as the platform.
                param.setPlatform(goods.getString("source"));
                param.setQty(row.getBigDecimal("qty"));
                param.setDivisionInfo(division);
                params.add(param);
            }
        }
        // This is called once per operation, with an empty list if no row qualified.
        MalBusinessFactory.serviceOf(MalShopCartService.class).batchAddToCart(params);
    }
}
