/*
 * Looks up one administrative division row by its id text, returning its name, level, parent and
 * area code.
 */
package kd.scm.mal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收货地址与行政区划
 */
public class MalAddressUtil {
    private MalAddressUtil() {
    }

    /**
     * 行政区划（bd_admindivision：名称、级次、上级、平台地区编码）；id 不是数字或没有此区划时为 null
     */
    public static DynamicObject getAdmindivisionById(String id) {
        // Null or non-digit ids return null up front, which also keeps Long.valueOf from throwing.
        if (id == null || !id.matches("\\d+")) {
            return null;
        }
        return QueryServiceHelper.queryOne("bd_admindivision", "id,name,level,parent,areacode",
                new QFilter("id", "=", Long.valueOf(id)).toArray());
    }
}
