package kd.scm.mal.business.placeorder.service;

import java.util.List;

import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;

/**
 * 下单
 */
public interface MalPlaceOrderService {
    /**
     * 校验商品能否下单：存在、已上架、组织可买、区划可售，按选项还有库存、最小起订量与供应商数
     */
    MalPlaceOrderValidateResult validateGoods(List<MalPlaceOrderValidateParam> params, MalPlaceOrderValidateOption option);
}
