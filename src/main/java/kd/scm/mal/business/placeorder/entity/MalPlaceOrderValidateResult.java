/*
 * Final and created empty; callers append messages to this same list, and it is never null.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 下单商品校验的结果：每个问题一条提示，没有问题时为空
 */
public class MalPlaceOrderValidateResult {
    private final List<String> errorInfos = new ArrayList<>();

    public List<String> getErrorInfos() {
        return errorInfos;
    }
}
