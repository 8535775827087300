// Stand-in for the host platform: the design metadata of an entity or form, read from its metadata file: the fields, and
// the items of each combo field (the file's "comboItems": {"field": {"value": "caption", ...}}).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    /** The field of the key, a ComboField for a combo; null when the entity has no such field. */
    public Field getFieldByKey(String key) {
        if (type.getProperty(key) == null) {
            return null;
        }
        JSONObject combos = type.getMeta().getJSONObject("comboItems");
        if (combos == null || combos.getJSONObject(key) == null) {
            return new Field();
        }
        List<ComboItem> items = new ArrayList<>();
        for (Map.Entry<String, Object> item : combos.getJSONObject(key).entrySet()) {
            items.add(new ComboItem(new LocaleString(String.valueOf(item.getValue())), item.getKey()));
        }
        return new ComboField(items);
    }
}
