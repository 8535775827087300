// Stand-in for the host platform: a label showing a text; it is clicked as a button (plug-ins take a clicked label for one).
package kd.bos.form.control;

public class Label extends Button {
    public void setText(String text) {
        show("text", text);
    }
}
