// Stand-in for the host platform: a vector icon; a click on it reaches the click listeners.
package kd.bos.form.control;

public class Vector extends Control {
}
