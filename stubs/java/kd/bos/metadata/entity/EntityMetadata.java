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
import kd.bos.metadata.entity.commonfield.MulComboField;

public class EntityMetadata {
    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    /** The bill head and its entries, each with its fields (a mulcombo field is a MulComboField with its default). */
    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entities = new ArrayList<>();
        addEntity(entities, type.getName(), type.getMeta());
        return entities;
    }

    private void addEntity(List<Entity<?, ?>> entities, String key, JSONObject meta) {
        Entity<Object, Object> entity = new Entity<>(key);
        entities.add(entity);
        JSONObject fields = meta.getJSONObject("fields");
        for (Map.Entry<String, Object> f : fields == null ? new JSONObject().entrySet() : fields.entrySet()) {
            Field field = type.getProperty(f.getKey()) == null ? new Field() : getFieldByKey(f.getKey());
            if ("mulcombo".equals(String.valueOf(f.getValue()))) {
                JSONObject defaults = meta.getJSONObject("defaults");
                field = new MulComboField(field instanceof ComboField ? ((ComboField) field).getItems() : new ArrayList<>(),
                        defaults == null ? null : defaults.get(f.getKey()));
            }
            field.setKey(f.getKey());
            entity.getItems().add(field);
        }
        JSONObject entries = meta.getJSONObject("entries");
        for (Map.Entry<String, Object> e : entries == null ? new JSONObject().entrySet() : entries.entrySet()) {
            addEntity(entities, e.getKey(), (JSONObject) e.getValue());
        }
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
