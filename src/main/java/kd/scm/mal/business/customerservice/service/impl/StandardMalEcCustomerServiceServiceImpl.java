/*
 * Performs a customer-service login through the standard e-commerce API client and reshapes its
 * response into the module's result object.
 */
package kd.scm.mal.business.customerservice.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.EcApiResponse;
import kd.scm.mal.business.customerservice.entity.MalEcCustomerServiceLoginParam;
import kd.scm.mal.business.customerservice.entity.MalEcCustomerServiceLoginResult;
import kd.scm.mal.business.customerservice.service.MalEcCustomerServiceService;

/**
 * 按标准电商接口登录平台的在线客服（EcApiClient.customerServiceLogin）
 */
public class StandardMalEcCustomerServiceServiceImpl implements MalEcCustomerServiceService {
    @Override
    public MalEcCustomerServiceLoginResult customerServiceLogin(MalEcCustomerServiceLoginParam param) {
        // param must not be null; its platform and SKU ids are forwarded unchanged.
        EcApiResponse response = EcApiClient.customerServiceLogin(param.getPlatform(), param.getSkuIds());
        MalEcCustomerServiceLoginResult result = new MalEcCustomerServiceLoginResult();
        result.setSuccess(response.isSuccess());
        if (response.isSuccess()) {
            // On success the result is cast to JSONObject and its url is read. A result of another
            // type throws ClassCastException, and a missing url leaves the url null.
            result.setUrl(((JSONObject) response.getResult()).getString("url"));
        } else {
            // Only the failure branch copies the message, so a successful result carries no
            // message.
            result.setResultMessage(response.getResultMessage());
        }
        return result;
    }
}
