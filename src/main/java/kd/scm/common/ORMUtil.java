/*
 * Creates an empty DynamicObject of the given type; the new object is not attached to anything, so
 * the caller must add it to its own collection.
 */
package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 数据对象工具
 */
public class ORMUtil {
    private ORMUtil() {
    }

    /**
     * 按类型新建空的数据对象（如单据分录行），由调用方加入其集合
     */
    public static DynamicObject newDynamicObject(DynamicObjectType type) {
        return new DynamicObject(type);
    }
}
