// Stand-in for the host platform: the attachments of a record, kept in the host's attachment entity
// bos_attachment (form, record key, attachment panel, name, address).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** The attachments in a record's attachment panel, oldest first, each as a map (name, url, size). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pkId)).and("attachkey", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject a : QueryServiceHelper.query("bos_attachment", "id,name,url,size", filter.toArray(), "id")) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uid", a.get("id"));
            map.put("name", a.get("name"));
            map.put("url", a.get("url"));
            map.put("size", a.get("size"));
            attachments.add(map);
        }
        return attachments;
    }

    /** Saves the temporary files of attachment panels (panel key to a list of file maps) as the record's attachments. */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                a.set("formid", formId);
                a.set("interid", String.valueOf(pkId));
                a.set("attachkey", panel.getKey());
                a.set("name", file.get("name"));
                a.set("url", file.get("url"));
                a.set("size", file.get("size") == null ? 0L : Long.valueOf(String.valueOf(file.get("size"))));
                a.set("description", file.get("description") == null ? null : String.valueOf(file.get("description")));
                saved.add(a);
            }
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
    }
}
