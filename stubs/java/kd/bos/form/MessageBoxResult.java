// Stand-in for the host platform: the button a message box was answered with.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No
}
