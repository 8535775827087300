package kd.scm.mal.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商城商品工具
 */
public class MalProductUtil {
    private MalProductUtil() {
    }

    /**
     * 各行一个属性的值（文本）
     */
    public static List<String> getListByProperty(DynamicObjectCollection rows, String property) {
        List<String> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            values.add(row.getString(property));
        }
        return values;
    }

    /**
     * 供应商已冻结（已禁用，enable 为 0）的商品的编码
     */
    public static List<String> checkProdSupplierStates(List<String> goodsIds) {
        List<Long> ids = goodsIds.stream().map(Long::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", ids).and("supplier.enable", "=", "0");
        List<String> numbers = new ArrayList<>();
        for (DynamicObject goods : QueryServiceHelper.query("pmm_prodmanage", "number", filter.toArray(), "number")) {
            numbers.add(goods.getString("number"));
        }
        return numbers;
    }
}
