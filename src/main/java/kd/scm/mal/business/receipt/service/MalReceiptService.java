package kd.scm.mal.business.receipt.service;

import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 收货服务：当前用户的收货行政区划
 */
public interface MalReceiptService {
    /**
     * 当前用户的收货区划：保存的当前区划，否则其默认地址（无默认时第一个地址）的区划；都没有时区划 id 为 0
     */
    MalAdminDivisionInfo getUserCurrentAdminDivision();

    /**
     * 保存为当前用户的收货区划
     */
    void setUserMalCurrentReceipt(Long adminDivisionId);
}
