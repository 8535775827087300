// Stand-in for another application's form (pbd_switchorg, the org switch of the purchasing base
// data app): the user chooses an org; operation "ok" hands {orgId: Long} back to the opener and closes.
package kd.scm.pbd.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PbdSwitchOrgPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("org", RequestContext.get().getOrgId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if ("ok".equals(e.getOperateKey()) && org != null) {
            Map<String, Object> chosen = new HashMap<>();
            chosen.put("orgId", (Long) org.getPkValue());
            getView().returnDataToParent(chosen);
            getView().close();
        }
    }
}
