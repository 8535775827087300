// Stand-in for the host platform: the main type of an entity or form, built from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject meta;

    public MainEntityType(String name, JSONObject meta) {
        super(name);
        this.meta = meta;
    }

    /** The metadata file as read: kind, table, fields, entries, plugins, controls, operations. */
    public JSONObject getMeta() {
        return meta;
    }

    /** "bill", "base", "dynamic" or "param". */
    public String getKind() {
        return meta.getString("kind") == null ? "dynamic" : meta.getString("kind");
    }

    /** The main type and every entry type below it, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, DynamicObjectType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                collect(((DynamicCollectionProperty) p).getItemType(), all);
            }
        }
    }
}
