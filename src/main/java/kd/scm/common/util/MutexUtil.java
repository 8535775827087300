/*
 * Wraps the platform's network mutex helper for batches of ids under one form and operation key.
 * Callers request the locks, do their work, then release the same ids with the same form and key.
 */
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.form.operate.MutexHelper;

/**
 * 网络互斥锁：以表单与操作为范围，按数据 id 加锁、解锁与查询持锁者
 */
public class MutexUtil {
    private MutexUtil() {
    }

    /**
     * 逐个加锁：各 id 是否加锁成功（已被他人或本会话持有的为 false）
     */
    public static Map<String, Boolean> batchRequest(Set<String> ids, String formId, String opKey) {
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            // A fresh StringBuilder is passed on each call and never read afterwards, so any text
            // the helper writes into it is dropped. The map keeps the ids' iteration order.
            result.put(id, MutexHelper.require(formId, id, opKey, new StringBuilder()));
        }
        return result;
    }

    /**
     * 释放本会话持有的锁
     */
    public static void batchRelease(Set<String> ids, String formId, String opKey) {
        for (String id : ids) {
            // The helper here takes opKey before id, the reverse of require.
            MutexHelper.release(formId, opKey, id);
        }
    }

    /**
     * 持锁信息：GLOBALSESSION 为持锁的全局会话，userid 为持锁用户；未被锁定时为 null
     */
    public static Map<String, String> getLockInfo(String id, String formId, String opKey) {
        return MutexHelper.getLockInfo(formId, opKey, id);
    }
}
