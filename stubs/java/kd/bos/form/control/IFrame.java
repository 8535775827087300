// Stand-in for the host platform: an embedded page, shown from an address.
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        show("src", src);
    }
}
