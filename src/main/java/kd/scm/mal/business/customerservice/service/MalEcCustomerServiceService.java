package kd.scm.mal.business.customerservice.service;

import kd.scm.mal.business.customerservice.entity.MalEcCustomerServiceLoginParam;
import kd.scm.mal.business.customerservice.entity.MalEcCustomerServiceLoginResult;

/**
 * 电商平台客服（实现按平台接口的版本，如 STANDARD，见 MalBusinessFactory.serviceOf(type, variant)）
 */
public interface MalEcCustomerServiceService {
    /**
     * 登录平台客服，取得咨询这些 sku 的客服页面地址
     */
    MalEcCustomerServiceLoginResult customerServiceLogin(MalEcCustomerServiceLoginParam param);
}
