/*
 * Collects a purchase scheme name and returns it to the opener as a one-entry map under the key
 * name.
 */
package kd.scm.mal.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 保存采购方案（mal_savepurscheme）：输入方案名称，操作 returndata 把名称（name）交给打开者并关闭；
 * 已有同名方案时打开者把商品合并进去
 */
public class MalSavePurSchemePlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"returndata".equals(e.getOperateKey())) {
            return;
        }
        String name = (String) this.getModel().getValue("name");
        // A null, empty or whitespace-only name shows a tip and keeps the form open. Otherwise
        // surrounding spaces are trimmed, so " Weekly " returns "Weekly".
        if (StringUtils.isBlank(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入采购方案名称。", "MalSavePurSchemePlugin_0", "scm-mal-formplugin"));
            return;
        }
        Map<String, Object> data = new HashMap<>(1);
        data.put("name", name.trim());
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
