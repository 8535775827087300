// Stand-in for the host platform: the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
    /** A bill's plug-ins hear the clicks on the bill's main toolbar (tbmain). */
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
