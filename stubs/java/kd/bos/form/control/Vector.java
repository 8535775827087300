// Stand-in for the host platform: a vector icon, which can be clicked.
package kd.bos.form.control;

public class Vector extends Control {
}
