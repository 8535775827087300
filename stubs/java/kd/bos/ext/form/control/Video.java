// Stand-in for the host platform: a video player playing from an address.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Video extends Control {
    public void setSrc(String src) {
        show("src", src);
    }
}
