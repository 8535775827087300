/*
 * Form plugin declared as a click listener, with no handlers of its own.
 */
package kd.scm.mal.formplugin;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MalPreinDataSelectPlugin extends AbstractFormPlugin implements ClickListener {
}
