// Stand-in for the host platform: files uploaded to (or removed from) an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** One map a file: uid, url, name, size, type, status, lastModified. */
    public Object[] getUrls() {
        return urls;
    }
}
