// Stand-in for the host platform: a panel that holds other controls and can be clicked.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
