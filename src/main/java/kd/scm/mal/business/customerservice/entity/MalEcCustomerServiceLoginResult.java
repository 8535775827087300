/*
 * Holds the outcome of a customer-service login.
 */
package kd.scm.mal.business.customerservice.entity;

/**
 * 登录电商平台客服的结果：成功时为客服页面地址，否则为平台的提示
 */
public class MalEcCustomerServiceLoginResult {
    private boolean success;
    /**
     * The standard implementation fills this only on success, so it stays null after a failure.
     */
    private String url;
    /**
     * It is filled only on failure, so it is null after a successful login.
     */
    private String resultMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
