/*
 * Mutable holder filled through its getters: entry ids grouped by mall order id in insertion
 * order, plus error messages in the order they are added.
 */
package kd.scm.mal.common.aftersale.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 申请售后的校验结果：可申请的分录按商城订单分组，及不能申请的原因
 */
public class AfterSaleValidateInfo {
    private final Map<String, List<String>> malOrderIdEntryIdsMap = new LinkedHashMap<>();
    private final List<String> errorInfos = new ArrayList<>();

    public Map<String, List<String>> getMalOrderIdEntryIdsMap() {
        return malOrderIdEntryIdsMap;
    }

    public List<String> getErrorInfos() {
        return errorInfos;
    }
}
