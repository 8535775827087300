// Stand-in for the host platform: an attachment panel. The client posts (shell: custom <key> <event> <json>)
// "uploading" (files started, status uploading), "upload" (files stored in the temporary file service), "remove"
// and "mark" ({uid, description}); the panel keeps the files it shows and tells its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        if (!uploadListeners.contains(listener)) {
            uploadListeners.add(listener);
        }
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        if (!markListeners.contains(listener)) {
            markListeners.add(listener);
        }
    }

    /** The files the panel shows, each a map (uid, url, name, size, status ...). */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    @Override
    public void post(String eventName, String args) {
        if ("mark".equals(eventName)) {
            JSONObject mark = JSON.parseObject(args);
            for (AttachmentMarkListener l : new ArrayList<>(markListeners)) {
                l.mark(new AttachmentMarkEvent(this, mark.getString("uid"), mark.getString("description")));
            }
            return;
        }
        List<Map<String, Object>> files = new ArrayList<>();
        JSONArray posted = args.trim().startsWith("[") ? JSON.parseArray(args) : JSON.parseArray("[" + args + "]");
        for (Object o : posted) {
            Map<String, Object> file = new LinkedHashMap<>((JSONObject) o);
            attachments.removeIf(a -> String.valueOf(a.get("uid")).equals(String.valueOf(file.get("uid"))));
            files.add(file);
        }
        if ("remove".equals(eventName)) {
            for (UploadListener l : new ArrayList<>(uploadListeners)) {
                l.remove(new UploadEvent(this, files.toArray()));
            }
        } else if ("uploading".equals(eventName)) {
            files.forEach(f -> f.put("status", "uploading"));
            attachments.addAll(files);
        } else if ("upload".equals(eventName)) {
            for (Map<String, Object> f : files) {
                f.putIfAbsent("status", "success");
                CacheFactory.getCommonCacheFactory().getTempFileCache().put(String.valueOf(f.get("url")));
            }
            attachments.addAll(files);
            for (UploadListener l : new ArrayList<>(uploadListeners)) {
                l.upload(new UploadEvent(this, files.toArray()));
            }
        }
        show("attachments", attachments.size());
    }
}
