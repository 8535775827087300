// Stand-in for the host platform: builds the columns a filter grid offers for an entity: its head
// fields, the number and name of its base data, and the fields of its entries ("entry.field").
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    /**
     * This stub ignores the option and builds the same columns for every call, unlike the host
     * platform, whose builder reads it.
     */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, type, "");
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName()) || p instanceof MulBasedataProp) {
                continue;
            }
            if (p instanceof EntryProp) {
                addColumns(columns, ((EntryProp) p).getItemType(), prefix + p.getName() + ".");
            } else if (p instanceof BasedataProp) {
                columns.add(column(prefix + p.getName() + ".number", "text"));
                columns.add(column(prefix + p.getName() + ".name", "text"));
            } else {
                Class<?> t = p.getPropertyType();
                columns.add(column(prefix + p.getName(), t == null ? "text" : t.getSimpleName().toLowerCase()));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String fieldType) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldType", fieldType);
        return column;
    }
}
