// Stand-in for the host platform: a reference whose entity is not fixed: another field (of the same object or of its
// parent) holds the entity's key, e.g. an e-commerce order of the entity named in ecsource.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;

public class ItemClassProp extends BasedataProp {
    private final String typeField;

    public ItemClassProp(String name, String typeField) {
        super(name, null);
        this.typeField = typeField;
    }

    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getComplexType() {
        return null;
    }

    @Override
    public DynamicObject loadReference(Object pk) {
        return null;
    }

    /** The referred object in the entity the type field of the owner names; null when it names none. */
    public DynamicObject loadReference(DynamicObject owner, Object pk) {
        DynamicObject holder = owner;
        while (holder != null && !holder.containsProperty(typeField)) {
            holder = holder.getParent();
        }
        String entity = holder == null ? null : holder.getString(typeField);
        return entity == null || entity.isEmpty() ? null : Store.get().loadOne(EntityMetadataCache.getDataEntityType(entity), pk);
    }
}
