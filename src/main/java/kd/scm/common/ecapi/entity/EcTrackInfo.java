/*
 * Holds one entry of an order or after-sale tracking history, as the platform reports it.
 */
package kd.scm.common.ecapi.entity;

/**
 * 电商平台的物流（或售后）跟踪记录
 */
public class EcTrackInfo {
    /**
     * Kept as the platform's text; it is not parsed or sorted here.
     */
    private String msgTime;
    private String content;
    private String operator;

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
