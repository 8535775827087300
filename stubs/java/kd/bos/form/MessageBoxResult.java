// Stand-in for the host platform: the button a message box was answered with.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    /** The code of the button (e.g. a key of the button names a confirm box is given). */
    public int getValue() {
        return ordinal();
    }
}
