package kd.scm.mal.business.receipt.service;

import java.util.List;

import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 收货服务：当前用户的收货行政区划与收货人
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

    /**
     * 收货地址（mal_address）；没有此地址时为 null
     */
    MalReceipt getReceiptById(Long receiptId);

    /**
     * 组织共享的收货人（类型 B），默认的在前
     */
    List<MalReceipt> getAllSharingReceiptByOrg(Long orgId);

    /**
     * 当前用户在采购组织（可为空）下的默认收货地址；没有默认地址时为 id 为 0 的空收货信息，不为 null
     */
    MalReceipt getDefaultReceiptByOrg(Long orgId);

    /**
     * 行政区划 id 的收货区划
     */
    MalAdminDivisionInfo getAdminDivisionInfoByAdminDivisionId(Long adminDivisionId);
}
