/*
 * Carries the platform code and SKU ids for a customer-service login request.
 */
package kd.scm.mal.business.customerservice.entity;

import java.util.List;

/**
 * 登录电商平台客服的请求：平台与咨询的 sku
 */
public class MalEcCustomerServiceLoginParam {
    private String platform;
    /**
     * The list is forwarded to the client as it is; a null list is not replaced with an empty one
     * here.
     */
    private List<String> skuIds;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public List<String> getSkuIds() {
        return skuIds;
    }

    public void setSkuIds(List<String> skuIds) {
        this.skuIds = skuIds;
    }
}
