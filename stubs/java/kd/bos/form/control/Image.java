// Stand-in for the host platform: an image showing a picture from an address; it can be clicked as a button.
package kd.bos.form.control;

public class Image extends Button {
    public void setUrl(String url) {
        show("url", url);
    }
}
