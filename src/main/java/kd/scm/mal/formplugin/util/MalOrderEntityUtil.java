/*
 * Checks which mall order entries may have an after-sale request raised, and groups the entries
 * that pass by their order. afterSaleCheck parses the entry ids and runs one query over mal_order
 * rows joined with their entries. Each entry then faces three tests in order: the order must be
 * audited, the entry must not be voided ("F"), and the entry must have no open return request in
 * mal_returnreq. The first test that fails adds one message to the result's error list, and
 * entries that pass all three go into the map keyed by order id.
 */
package kd.scm.mal.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ReturnStatusEnum;
import kd.scm.mal.common.aftersale.bean.AfterSaleValidateInfo;

/**
 * 商城订单分录的校验
 */
public class MalOrderEntityUtil {
    private static final String PROJECT = "scm-mal-formplugin";

    private MalOrderEntityUtil() {
    }

    /**
     * 申请售后的分录：订单须已审核，分录未作废，且没有未完成（非已完成、已取消）的售后申请；可申请的按订单分组
     */
    public static AfterSaleValidateInfo afterSaleCheck(List<String> entryIds) {
        AfterSaleValidateInfo info = new AfterSaleValidateInfo();
        List<Long> ids = new ArrayList<>();
        // Each id must parse as a long; a non-numeric string throws NumberFormatException before
        // any query runs.
        entryIds.forEach(id -> ids.add(Long.valueOf(id)));
        for (DynamicObject row : QueryServiceHelper.query("mal_order", "id,billno,billstatus,entryentity.id entryid,"
                + "entryentity.entrystatus entrystatus,entryentity.goodsname goodsname", new QFilter("entryentity.id", "in", ids).toArray())) {
            // Keeps only rows whose entry id was asked for, so any other entry of the same order
            // that the query returns is ignored.
            if (!ids.contains(row.getLong("entryid"))) {
                continue;
            }
            String entryId = row.getString("entryid");
            if (!BillStatusEnum.AUDIT.getVal().equals(row.getString("billstatus"))) {
                info.getErrorInfos().add(String.format(ResManager.loadKDString("订单%s未审核，不能申请售后。", "MalOrderEntityUtil_0", PROJECT),
                        row.getString("billno")));
            } else if ("F".equals(row.getString("entrystatus"))) {
                info.getErrorInfos().add(String.format(ResManager.loadKDString("商品“%s”已作废，不能申请售后。", "MalOrderEntityUtil_1", PROJECT),
                        row.getString("goodsname")));
            } else if (QueryServiceHelper.exists("mal_returnreq", new QFilter("entryentity.srcentryid", "=", row.getLong("entryid"))
                    .and("cfmstatus", "not in", new String[] {ReturnStatusEnum.FINISH.getVal(), ReturnStatusEnum.CANCELED.getVal()}).toArray())) {
                info.getErrorInfos().add(String.format(ResManager.loadKDString("商品“%s”已有处理中的售后申请。", "MalOrderEntityUtil_2", PROJECT),
                        row.getString("goodsname")));
            } else {
                // The key is the order id as a string; for example, entries 11 and 12 of order 5
                // that both pass give {"5": ["11", "12"]}.
                info.getMalOrderIdEntryIdsMap().computeIfAbsent(row.getString("id"), k -> new ArrayList<>()).add(entryId);
            }
        }
        return info;
    }
}
