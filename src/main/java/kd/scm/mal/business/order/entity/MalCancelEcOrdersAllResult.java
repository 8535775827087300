/*
 * Mutable holder that gathers per-order cancel outcomes with a success count and two messages;
 * every field is set by the caller, and none is derived from another.
 */
package kd.scm.mal.business.order.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 取消商城订单时各电商平台订单的取消结果：成功数、提示标题与失败明细
 */
public class MalCancelEcOrdersAllResult {
    /**
     * Starts empty rather than null, so results can be added directly; the setter stores the
     * caller's list itself.
     */
    private List<MalEcOrderCancelResult> malEcOrderCancelResults = new ArrayList<>();
    /**
     * Kept apart from the list, so it is not recounted from the entries' success flags.
     */
    private int successNum;
    private String cancelResultMessageTitle;
    private String errorMessage;

    public List<MalEcOrderCancelResult> getMalEcOrderCancelResults() {
        return malEcOrderCancelResults;
    }

    public void setMalEcOrderCancelResults(List<MalEcOrderCancelResult> malEcOrderCancelResults) {
        this.malEcOrderCancelResults = malEcOrderCancelResults;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public String getCancelResultMessageTitle() {
        return cancelResultMessageTitle;
    }

    public void setCancelResultMessageTitle(String cancelResultMessageTitle) {
        this.cancelResultMessageTitle = cancelResultMessageTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
