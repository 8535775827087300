// Stand-in for the host platform: listens to descriptions given to attachments.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
    void mark(AttachmentMarkEvent evt);
}
