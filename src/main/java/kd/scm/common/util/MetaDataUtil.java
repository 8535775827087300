/*
 * Collects an entity's properties by name from the cached entity metadata, optionally flattening
 * entry properties into the same map.
 */
package kd.scm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据工具
 */
public class MetaDataUtil {
    private MetaDataUtil() {
    }

    /**
     * 实体的属性，按属性名；withEntry 时含各分录的属性
     */
    public static Map<String, IDataEntityProperty> getProMap(String entity, boolean withEntry) {
        Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            // Header properties are stored with put, so a header property listed after an entry
            // still replaces an entry property of the same name.
            properties.put(property.getName(), property);
            if (withEntry && property instanceof EntryProp) {
                for (IDataEntityProperty entryProperty : ((EntryProp) property).getItemType().getProperties()) {
                    // Entry properties use putIfAbsent, so they never replace anything, and the
                    // first entry to use a name keeps it.
                    properties.putIfAbsent(entryProperty.getName(), entryProperty);
                }
            }
        }
        return properties;
    }
}
