/*
 * Pairs a platform order id with whether its cancellation succeeded and a message; it is built
 * whole with the three-argument constructor or filled through setters after the no-argument one.
 */
package kd.scm.mal.business.order.entity;

/**
 * 一张电商平台订单的取消结果
 */
public class MalEcOrderCancelResult {
    private String ecOrderId;
    /**
     * Defaults to false, so a result from the no-argument constructor reads as a failure until
     * set.
     */
    private boolean success;
    private String message;

    public MalEcOrderCancelResult() {
    }

    public MalEcOrderCancelResult(String ecOrderId, boolean success, String message) {
        this.ecOrderId = ecOrderId;
        this.success = success;
        this.message = message;
    }

    public String getEcOrderId() {
        return ecOrderId;
    }

    public void setEcOrderId(String ecOrderId) {
        this.ecOrderId = ecOrderId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
