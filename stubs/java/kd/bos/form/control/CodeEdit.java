// Stand-in for the host platform: a code editor; its text is kept on the view.
package kd.bos.form.control;

public class CodeEdit extends Control {
    public void setText(String text) {
        show("text", text);
    }

    public String getText() {
        Object text = shown("text");
        return text == null ? null : text.toString();
    }
}
