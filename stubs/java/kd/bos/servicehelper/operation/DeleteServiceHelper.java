// Stand-in for the host platform: deletes objects of an entity from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : QueryEngine.load(entityName, filters)) {
            ids.add(obj.getPkValue());
        }
        Store.get().delete(EntityMetadataCache.getDataEntityType(entityName), ids);
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.get().delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
