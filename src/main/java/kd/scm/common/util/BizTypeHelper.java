/*
 * Lists the business types a bill type allows and the line types a business type allows, both read
 * from entry rows of base data. Two private queries do the reading, and the public methods only
 * project or pick rows from them, so every ordering rule lives in those queries.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务类型：单据类型（bos_billtype）列出可用的业务类型与默认的一个，业务类型（bd_biztype）列出可用的行类型与默认的一个
 */
public class BizTypeHelper {
    private BizTypeHelper() {
    }

    /**
     * 单据的单据类型可用的业务类型，默认的在前
     */
    public static List<Long> getAllBizTypes(String entity, Long billTypeId) {
        List<Long> bizTypes = new ArrayList<>();
        for (DynamicObject row : billTypeBizTypes(entity, billTypeId)) {
            bizTypes.add(row.getLong("biztype"));
        }
        return bizTypes;
    }

    /**
     * 单据的单据类型的默认业务类型（没有默认时为第一个），没有时为 0
     */
    public static Long getDefaultBizType(String entity, Long billTypeId) {
        DynamicObjectCollection rows = billTypeBizTypes(entity, billTypeId);
        // Because the query sorts defaults first, row 0 is the default, or else the lowest-seq
        // entry. No rows, for example a bill type belonging to another form, yields 0 rather than
        // null.
        return rows.isEmpty() ? 0L : rows.get(0).getLong("biztype");
    }

    /**
     * 业务类型可用的行类型
     */
    public static Set<Long> getAllLineTypeIds(Long bizTypeId) {
        // The LinkedHashSet drops repeated line types while keeping seq order.
        Set<Long> lineTypes = new LinkedHashSet<>();
        for (DynamicObject row : bizTypeLineTypes(bizTypeId)) {
            lineTypes.add(row.getLong("linetype"));
        }
        return lineTypes;
    }

    /**
     * 业务类型的默认行类型，没有时为 null
     */
    public static Long getDefaultLineType(Long bizTypeId) {
        // Unlike the business-type default, there is no fallback to the first row: with rows A
        // (seq 1) and B (seq 2), neither marked default, the result is null.
        for (DynamicObject row : bizTypeLineTypes(bizTypeId)) {
            if (row.getBoolean("isdefault")) {
                return row.getLong("linetype");
            }
        }
        return null;
    }

    private static DynamicObjectCollection billTypeBizTypes(String entity, Long billTypeId) {
        // Filtering on billformid as well as id returns nothing when the bill type belongs to a
        // different form.
        QFilter filter = new QFilter("billformid", "=", entity).and("id", "=", billTypeId);
        // Sorting by isdefault descending and then by seq puts the default entry first: entries A
        // (seq 1) and B (seq 2, default) come back as B, A.
        return QueryServiceHelper.query("bos_billtype", "biztypeentry.biztype biztype", filter.toArray(),
                "biztypeentry.isdefault desc,biztypeentry.seq");
    }

    private static DynamicObjectCollection bizTypeLineTypes(Long bizTypeId) {
        return QueryServiceHelper.query("bd_biztype", "entryentity.linetype linetype,entryentity.isdefault isdefault",
                new QFilter("id", "=", bizTypeId).toArray(), "entryentity.seq");
    }
}
