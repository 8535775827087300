package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.operate.MutexHelper;

/**
 * 单据的网络互斥锁
 */
public class MutexUtil {
    private MutexUtil() {
    }

    /**
     * 单据某操作的锁的持有者（userid、username），未加锁时为空
     */
    public static Map<String, String> getLockInfo(String billId, String entityKey, String operationKey) {
        return MutexHelper.getLockInfo(entityKey, operationKey, billId);
    }
}
