// Stand-in for the host platform: gives a list its rows: the entity's objects passing the list's filters, one row per entry
// row when the list shows entry fields. The columns are the "listFields" of the entity's metadata.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    /** The list this provider serves: its entity and conditions. */
    public void setQuery(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.filters = filters;
    }

    public List<String> getListFields() {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        if (entityId == null) {
            // not yet given to a list
            return fields;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        JSONArray declared = type.getMeta().getJSONArray("listFields");
        if (declared != null) {
            for (Object f : declared) {
                fields.add(f.toString());
            }
        } else {
            for (String f : new String[] {"number", "name"}) {
                if (type.getProperty(f) != null) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        // All matching rows are queried here and the requested page is then cut from them in
        // memory, while the platform's provider fetches only that page from the database.
        DynamicObjectCollection all = QueryEngine.query(entityId, String.join(",", getListFields()),
                filters.toArray(new QFilter[0]), "id", 0, true);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
