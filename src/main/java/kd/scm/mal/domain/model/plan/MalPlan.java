/*
 * Reads mall plan (mal_plan) entries. It can look them up by plan ids or by source bill entry ids,
 * or fetch one header by a source entry. Entry queries go through withOpenQty, which replaces each
 * entry quantity with the quantity not yet ordered in mall orders, so callers see only what
 * remains to be bought.
 */
package kd.scm.mal.domain.model.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购计划（mal_plan）
 */
public class MalPlan {
    /**
     * Used by the entry queries; queryMalPlanBySrcEntryId spells the same entity name inline.
     */
    private static final String MAL_PLAN = "mal_plan";
    /**
     * 计划分录一行的字段：计划、物料、数量、单位、行类型、需求与收货组织、来源单据
     */
    private static final String ENTRY_FIELDS = "id,entryentity.id,entryentity.material.id,entryentity.material.number,"
            + "entryentity.material.name,entryentity.materialname,entryentity.qty,entryentity.unit.id,entryentity.linetype.id,"
            + "entryentity.entryreqorg.id,entryentity.entryrcvorg.id,entryentity.srcbilltype,entryentity.srcbillid,entryentity.srcentryid";

    private MalPlan() {
    }

    /**
     * 来源单据分录所在的计划：表头的业务类型、联系人、备注、采购组织与该分录的申请人、需求日期、需求与收货组织；没有时为 null
     */
    public static DynamicObject queryMalPlanBySrcEntryId(String srcEntryId) {
        // queryOne returns a single row, so when several plans share the source entry id only one
        // of them is returned.
        return QueryServiceHelper.queryOne("mal_plan", "businesstype,person,remark,org.id,entryentity.entryreqperson.id,"
                + "entryentity.reqdate,entryentity.entryreqorg.id,entryentity.entryrcvorg.id",
                new QFilter("entryentity.srcentryid", "=", srcEntryId).toArray());
    }

    /**
     * 计划的各分录，一行一条（字段见 ENTRY_FIELDS），数量为未下单的数量；ids 的元素可为任意数字或数字文本
     */
    public static DynamicObjectCollection queryMalPlanByIds(List<Long> planIds) {
        // Each id goes through String.valueOf and then Long.valueOf, so the numeric value 7 and
        // the text "7" both become 7L; non-numeric text throws NumberFormatException.
        List<Long> ids = new ArrayList<>(planIds.size());
        for (Object id : planIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        // Rows are sorted by plan id and then entry seq, so the entries of each plan stay together
        // in entry order.
        return withOpenQty(QueryServiceHelper.query(MAL_PLAN, ENTRY_FIELDS, new QFilter("id", "in", ids).toArray(), "id,entryentity.seq"));
    }

    /**
     * 来源于这些来源单据分录的计划分录，同 queryMalPlanByIds
     */
    public static DynamicObjectCollection queryMalPlanBySrcEntryIds(Set<String> srcEntryIds) {
        List<String> ids = new ArrayList<>(srcEntryIds.size());
        for (Object id : srcEntryIds) {
            ids.add(String.valueOf(id));
        }
        // Keys on srcentryid, so entries of different plans that share a source entry all come
        // back.
        return withOpenQty(QueryServiceHelper.query(MAL_PLAN, ENTRY_FIELDS, new QFilter("entryentity.srcentryid", "in", ids).toArray(),
                "id,entryentity.seq"));
    }

    /**
     * 数量减去已下单的数量：商城订单中以计划分录（mal_plan）或其来源单据分录为来源的行
     */
    private static DynamicObjectCollection withOpenQty(DynamicObjectCollection rows) {
        // Every row costs one extra mal_order query.
        for (DynamicObject row : rows) {
            QFilter fromPlan = new QFilter("entryentity.erpsourcebilltype", "=", MAL_PLAN)
                    .and("entryentity.erpsourceentryid", "=", row.getString("entryentity.id"));
            // An order line counts if its source is the plan entry itself or the plan entry's own
            // source bill entry. The two filters are joined with or, so a line that matches both
            // is still counted once.
            QFilter fromSource = new QFilter("entryentity.erpsourcebilltype", "=", row.getString("entryentity.srcbilltype"))
                    .and("entryentity.erpsourceentryid", "=", row.getString("entryentity.srcentryid"));
            // A missing quantity starts from zero, so any ordered lines bring it below zero.
            BigDecimal qty = row.getBigDecimal("entryentity.qty") == null ? BigDecimal.ZERO : row.getBigDecimal("entryentity.qty");
            // The alias qty lets each order line be read back under that short name.
            for (DynamicObject ordered : QueryServiceHelper.query("mal_order", "entryentity.qty qty", fromPlan.or(fromSource).toArray())) {
                // Example: an entry of 10 with order lines of 3 and 4 leaves 3.
                qty = qty.subtract(ordered.getBigDecimal("qty"));
            }
            row.set("entryentity.qty", qty);
        }
        return rows;
    }
}
