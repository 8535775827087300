/*
 * The list is final and created empty, so callers add messages to it in place and it is never
 * null.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 生成商城订单的结果：每个问题一条提示，没有提示时下单成功
 */
public class MalCreateOrderResult {
    private final List<String> errorMsgs = new ArrayList<>();

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }
}
