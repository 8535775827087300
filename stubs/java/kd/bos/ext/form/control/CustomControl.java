// Stand-in for the host platform: a custom (front-end) control; the data sent to it is kept on the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        show("data", data);
    }
}
