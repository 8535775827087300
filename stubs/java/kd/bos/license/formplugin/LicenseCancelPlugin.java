// Stand-in for the host platform: the form that tells a user a feature is not licensed (bos_license_cancel).
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LicenseCancelPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Label message = getControl("message");
        message.setText(getView().getFormShowParameter().getCustomParam("msg"));
    }
}
