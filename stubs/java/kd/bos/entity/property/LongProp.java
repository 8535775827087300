// Stand-in for the host platform: a long integer field (keys, counts).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    public LongProp(String name) {
        super(name, Long.class);
    }
}
