/*
 * Returns the property names of an entry row type in the type's own order.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 数据对象工具
 */
public class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    /**
     * 分录（行类型）的属性名
     */
    public static List<String> getEntryentityProperties(DynamicObjectType itemType) {
        List<String> names = new ArrayList<>();
        // Every property of the type is listed with no filtering by kind, and itemType must not be
        // null.
        for (IDataEntityProperty property : itemType.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }
}
