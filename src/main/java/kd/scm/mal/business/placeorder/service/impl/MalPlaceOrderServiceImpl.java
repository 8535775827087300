package kd.scm.mal.business.placeorder.service.impl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsSaleDimension;

public class MalPlaceOrderServiceImpl implements MalPlaceOrderService {
    private static final String PROJECT = "scm-mal-business";

    @Override
    public MalPlaceOrderValidateResult validateGoods(List<MalPlaceOrderValidateParam> params, MalPlaceOrderValidateOption option) {
        MalPlaceOrderValidateResult result = new MalPlaceOrderValidateResult();
        Set<Long> suppliers = new HashSet<>();
        for (MalPlaceOrderValidateParam param : params) {
            MalGoods goods = param.getMalGoods();
            if (goods == null) {
                result.getErrorInfos().add(String.format(ResManager.loadKDString("商品（id %s）不存在或已被删除。",
                        "MalPlaceOrderServiceImpl_0", PROJECT), param.getGoodsId()));
                continue;
            }
            String error = validate(goods, param, option);
            if (error != null) {
                result.getErrorInfos().add(goods.getNumber() + " " + goods.getProductName() + "：" + error);
            }
            suppliers.add(goods.getSupplierId());
        }
        if (option.getMaxSupplierCount() > 0 && suppliers.size() > option.getMaxSupplierCount()) {
            result.getErrorInfos().add(String.format(ResManager.loadKDString("一次结算的商品不能超过%1$d个供应商（现有%2$d个）。",
                    "MalPlaceOrderServiceImpl_1", PROJECT), option.getMaxSupplierCount(), suppliers.size()));
        }
        return result;
    }

    /**
     * 商品的第一个问题，没有时为 null
     */
    private static String validate(MalGoods goods, MalPlaceOrderValidateParam param, MalPlaceOrderValidateOption option) {
        if (!goods.validateMallStatus()) {
            return ResManager.loadKDString("商品已下架。", "MalPlaceOrderServiceImpl_2", PROJECT);
        }
        if (!goods.validateOrgSaleable(param.getOrgId())) {
            return ResManager.loadKDString("采购组织不可购买此商品。", "MalPlaceOrderServiceImpl_3", PROJECT);
        }
        if (param.getMalAdminDivisionInfo() != null && !(goods.validateAllRegionSaleable(param.getMalAdminDivisionInfo())
                && goods.validateDimensionsSaleable(new MalGoodsSaleDimension(param.getOrgId(), param.getMalAdminDivisionInfo())))) {
            return ResManager.loadKDString("收货地区不可售。", "MalPlaceOrderServiceImpl_4", PROJECT);
        }
        BigDecimal qty = param.getQty() == null ? BigDecimal.ZERO : param.getQty();
        boolean self = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goods.getPlatform());
        if (option.isValidateStock() && !(self && MalOrderParamUtil.isSelfInventoryUnlimited())
                && !MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(goods, qty)) {
            return ResManager.loadKDString("库存不足。", "MalPlaceOrderServiceImpl_5", PROJECT);
        }
        if (option.isValidateMinOrderQty() && goods.getMinOrderQty() != null && qty.compareTo(goods.getMinOrderQty()) < 0) {
            return String.format(ResManager.loadKDString("数量小于最小起订量%s。", "MalPlaceOrderServiceImpl_6", PROJECT),
                    goods.getMinOrderQty().stripTrailingZeros().toPlainString());
        }
        return null;
    }
}
