// Stand-in for the host platform: the attachments of a record, kept in the host's attachment entity
// bos_attachment (form, record key, attachment panel, name, address).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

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
}
