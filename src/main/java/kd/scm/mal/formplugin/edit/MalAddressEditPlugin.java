/*
 * Sets the owner of a new address to the current user. When the form is opened from the order
 * page, it returns the saved address id and closes after a successful save.
 */
package kd.scm.mal.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 收货地址：新地址属于当前用户；由下单页打开（isCallByMakeOrder）时，保存后把地址 id 交回下单页并关闭
 */
public class MalAddressEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("user", RequestContext.get().getCurrUserId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // All of these must hold: the operation is save, a result is present and successful, and
        // isCallByMakeOrder is Boolean TRUE. A String "true" does not match.
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()
                && Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("isCallByMakeOrder"))) {
            Map<String, String> returnData = new HashMap<>(2);
            // The key is read after the save and returned as text under id.
            returnData.put("id", String.valueOf(this.getModel().getDataEntity().getPkValue()));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
