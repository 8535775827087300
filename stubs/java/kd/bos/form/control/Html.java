// Stand-in for the host platform: a block showing HTML content (the host spells its setter "setConent").
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String content) {
        show("content", content);
    }
}
