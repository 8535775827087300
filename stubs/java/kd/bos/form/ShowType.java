// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, NewWindow, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, Floating, Default;

    /** The show type of a code the client sends (its place in this list). */
    public static ShowType forValue(int value) {
        return values()[value];
    }
}
