/*
 * Small helpers for document-flow work. They find the app an entity belongs to and the main table
 * id used in link records. They also build a one-level downstream link tree from a source bill to
 * its target bills, and create operation options for background operations.
 */
package kd.scm.mal.common.util;

import kd.bos.dataentity.OperateOption;

/**
 * 商城业务流工具
 */
public class MalBizFowUtil {
    private MalBizFowUtil() {
    }

    /**
     * 实体所属应用的 id（实体注册表 bos_entityobject 的 bizappid）；未注册时为空
     */
    public static String getPcAppId(String entityKey) {
        kd.bos.dataentity.entity.DynamicObject entity = kd.bos.servicehelper.QueryServiceHelper.queryOne("bos_entityobject", "bizappid",
                new kd.bos.orm.query.QFilter("number", "=", entityKey).toArray());
        // An entity number with no registry row gives null instead of an app id.
        return entity == null ? null : entity.getString("bizappid");
    }

    /**
     * 实体的主表在单据关联中的 id
     */
    public static Long getMainTableId(String callerClassName, String entityKey) {
        // Uses the entity key as both arguments of loadTableDefine, so the table id of the
        // entity's own main table is returned.
        return kd.bos.entity.EntityMetadataCache.loadTableDefine(entityKey, entityKey).getTableId();
    }

    /**
     * 源单到目标单的下查节点：源单之下是各目标单
     */
    public static kd.bos.entity.botp.runtime.BFRowLinkDownNode getBFRowLinkDownNode(Long srcMainTableId, Long srcBillId,
            Long tgtMainTableId, java.util.List<Long> tgtBillIds) {
        // The bill id fills both id slots of BFRowId, and each target below is built the same way.
        kd.bos.entity.botp.runtime.BFRowLinkDownNode node = new kd.bos.entity.botp.runtime.BFRowLinkDownNode(
                new kd.bos.entity.botp.runtime.BFRowId(srcMainTableId, srcBillId, srcBillId));
        for (Long tgtBillId : tgtBillIds) {
            kd.bos.entity.botp.runtime.BFRowId target = new kd.bos.entity.botp.runtime.BFRowId(tgtMainTableId, tgtBillId, tgtBillId);
            // Each target becomes a leaf child keyed by its own row id; a repeated target id
            // replaces the earlier entry in the map.
            node.getTNodes().put(target, new kd.bos.entity.botp.runtime.BFRowLinkDownNode(target));
        }
        return node;
    }

    /**
     * 后台执行操作的默认选项：不校验权限
     */
    public static OperateOption createDefaultOpiton() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        return option;
    }
}
