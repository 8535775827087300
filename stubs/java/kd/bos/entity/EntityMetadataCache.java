// Stand-in for the host platform: entity and form metadata, read from metadata/<id>.json on the
// class path (the project's own in src/main/resources, the host's in stubs/resources). An entity is
// keyed by a long id, or by text when its metadata says "pk": "text" (the host's registries).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType type = TYPES.get(entityId);
        if (type == null) {
            type = build(entityId, readMeta(entityId));
            TYPES.put(entityId, type);
        }
        return type;
    }

    /** The main table of an entity in the link tracking; an entity is registered (botp_tabledefine) when first asked for. */
    public static synchronized kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String entityKey) {
        kd.bos.dataentity.entity.DynamicObject table = kd.bos.servicehelper.QueryServiceHelper.queryOne("botp_tabledefine", "id",
                new kd.bos.orm.query.QFilter("entitynumber", "=", entityNumber).toArray());
        if (table == null) {
            table = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("botp_tabledefine");
            table.set("entitynumber", entityNumber);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {table});
        }
        return new kd.bos.entity.botp.runtime.TableDefine(table.getLong("id"), entityNumber);
    }

    /** Whether a metadata file exists for the id. */
    public static boolean exists(String entityId) {
        return entityId != null && EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityId + ".json") != null;
    }

    private static JSONObject readMeta(String entityId) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity or form '" + entityId + "'");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String entityId, JSONObject meta) {
        MainEntityType type = new MainEntityType(entityId, meta);
        type.setAlias(meta.getString("table"));
        fill(type, meta, "fid");
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject meta, String pkColumn) {
        JSONObject fields = meta.getJSONObject("fields");
        // a form without a table may declare a field of its own named "id"
        boolean ownId = type.getAlias() == null && fields != null && fields.containsKey("id");
        if (!ownId) {
            // "pk": "text" gives an entity keyed by text (the host's registry entities)
            DynamicSimpleProperty id = type instanceof MainEntityType && "text".equals(meta.getString("pk"))
                    ? new DynamicSimpleProperty("id", String.class) : new LongProp("id");
            id.setAlias(type.getAlias() == null ? null : pkColumn);
            type.addProperty(id);
        }
        if (type instanceof EntryType) {
            DynamicSimpleProperty seq = new DynamicSimpleProperty("seq", Integer.class);
            seq.setAlias("fseq");
            type.addProperty(seq);
        }
        // "defaults": {"field": value} gives a new object's value of a plain field
        JSONObject defaults = meta.getJSONObject("defaults");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (!"id".equals(f.getKey()) || ownId) {
                    DynamicProperty p = field(f.getKey(), f.getValue().toString(), type.getAlias() != null);
                    if (defaults != null && defaults.containsKey(f.getKey()) && p instanceof DynamicSimpleProperty) {
                        ((DynamicSimpleProperty) p).setDefaultValue(defaults.get(f.getKey()));
                    }
                    type.addProperty(p);
                }
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject entryMeta = (JSONObject) e.getValue();
                EntryType entryType;
                if ("link".equals(entryMeta.getString("kind"))) {
                    entryType = new LinkEntryType(e.getKey());
                } else {
                    entryType = type instanceof EntryType ? new SubEntryType(e.getKey()) : new EntryType(e.getKey());
                }
                entryType.setAlias(entryMeta.getString("table"));
                entryType.setParent(type);
                fill(entryType, entryMeta, entryType instanceof SubEntryType ? "fdetailid" : "fentryid");
                EntryProp prop = new EntryProp(e.getKey(), entryType);
                type.addProperty(prop);
            }
        }
    }

    private static DynamicProperty field(String name, String spec, boolean stored) {
        String[] parts = spec.trim().split("\\s+");
        DynamicProperty p;
        String column = "f" + name;
        switch (parts[0]) {
            case "integer":
                p = new DynamicSimpleProperty(name, Integer.class);
                break;
            case "long":
                p = new LongProp(name);
                break;
            case "decimal":
                p = new DynamicSimpleProperty(name, BigDecimal.class);
                break;
            case "boolean":
                p = new DynamicSimpleProperty(name, Boolean.class);
                break;
            case "date":
                p = new DynamicSimpleProperty(name, Date.class);
                break;
            case "multilang":
                p = new MuliLangTextProp(name);
                break;
            case "basedata":
                p = new BasedataProp(name, parts[1]);
                column = "f" + name + "id";
                break;
            case "itemclass":
                // a reference whose entity is named by another field of the object (or of its parent)
                p = new kd.bos.entity.property.ItemClassProp(name, parts[1]);
                column = "f" + name + "id";
                break;
            case "mulbasedata":
                DynamicObjectType item = new DynamicObjectType(name);
                LongProp pk = new LongProp("id");
                pk.setAlias("fpkid");
                item.addProperty(pk);
                BasedataProp ref = new BasedataProp("fbasedataid", parts[1]);
                ref.setAlias("fbasedataid");
                item.addProperty(ref);
                item.setAlias(parts.length > 2 ? parts[2] : null);
                p = new MulBasedataProp(name, parts[1], item);
                column = parts.length > 2 ? parts[2] : null;
                break;
            case "text":
            case "combo":
            case "mulcombo":
                p = new DynamicSimpleProperty(name, String.class);
                break;
            default:
                throw new IllegalArgumentException("Unknown field type '" + spec + "' of field " + name);
        }
        if (stored) {
            p.setAlias(column);
        }
        return p;
    }
}
