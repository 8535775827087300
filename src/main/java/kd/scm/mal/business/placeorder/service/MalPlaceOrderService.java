package kd.scm.mal.business.placeorder.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.business.placeorder.entity.MalCreateOrderResult;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;

/**
 * 下单
 */
public interface MalPlaceOrderService {
    /**
     * 校验商品能否下单：存在、已上架、组织可买、区划可售，按选项还有库存、最小起订量与供应商数
     */
    MalPlaceOrderValidateResult validateGoods(List<MalPlaceOrderValidateParam> params, MalPlaceOrderValidateOption option);

    /**
     * 下单页的数据：按申请部门的采购组织与收货人的区划给商品定价（阶梯价、税额、库存），按供应商分组，算运费与金额，
     * 带出组织、收货人、业务类型、币别、交货日期与发票、结算方式。部门采购组织不可见的商品略去；参数要求校验商品时，
     * 不存在、下架或区划不可售的商品报错
     */
    MalPlaceOrderVo toPlaceOrder(MalToPlaceOrderParam param);

    /**
     * 生成商城订单：每个平台一张（平台到已填好表头与分录的订单），校验后保存、编号并提交，电商平台的订单也在平台下单；
     * 要求时从购物车删除已下单的商品。保存的订单 id 写回传入的对象；有问题时不生成订单，结果中为各问题的提示
     */
    MalCreateOrderResult createMalOrder(MalPlaceOrderVo vo, Map<String, DynamicObject> platformToMalOrder);
}
