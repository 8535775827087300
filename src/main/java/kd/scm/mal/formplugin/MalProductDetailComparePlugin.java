/*
 * Keeps the compare bar in step with the user's stored compare records. Every change goes to
 * IMalCompareService first. refreshCompare then rebuilds the bar from the service, so the bar
 * reflects what is stored instead of being patched row by row.
 */
package kd.scm.mal.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;

/**
 * 商品详情页（mal_newproductdetail）的对比栏：refresh_compare 列出用户的对比商品（compare_entryentity）与数量
 * （compare_num）；移除链接 compare_delete 移除该行商品，compare_clear 清空；start_compare 打开对比页 mal_compare_detail，
 * 传入对比商品 id（goodsIds）。注册在详情插件之前，移除与清空先于详情插件对推荐页的刷新
 */
public class MalProductDetailComparePlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String COMPARE_ENTRYENTITY = "compare_entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Registers for hyperlink clicks on the compare grid, which carry the compare_delete link.
        EntryGrid compareEntry = this.getControl(COMPARE_ENTRYENTITY);
        compareEntry.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        if ("compare_delete".equals(event.getFieldName())) {
            // The row's compare_goods value is the goods object. Its primary key, read as a Long,
            // is the id removed for the current user.
            DynamicObject goods = (DynamicObject) this.getModel().getValue("compare_goods", event.getRowIndex());
            compareService().deleteCompareRecords(Collections.singleton((Long) goods.getPkValue()), RequestContext.get().getCurrUserId());
            refreshCompare();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        switch (e.getOperateKey()) {
            case "compare_clear":
                // Clearing passes null in place of an id set. The bar is then rebuilt from
                // whatever the service still returns.
                compareService().deleteCompareRecords(null, RequestContext.get().getCurrUserId());
                refreshCompare();
                break;
            case "refresh_compare":
                refreshCompare();
                break;
            case "start_compare":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mal_compare_detail");
                // The ids handed to mal_compare_detail come from the same fresh read that redraws
                // the bar, so the page and the bar agree even if the bar was stale before.
                showParameter.setCustomParam("goodsIds", refreshCompare());
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 对比栏填入用户的对比商品，返回其 id
     */
    private List<Long> refreshCompare() {
        // The 0 matches the value MalEcSearchListPlugin passes when adding a compare record.
        List<Long> goodsIds = compareService().getCompareGoodsIds(RequestContext.get().getCurrUserId(), 0);
        TableValueSetter rows = new TableValueSetter();
        // Rows follow the service's order, one goods per row.
        for (int row = 0; row < goodsIds.size(); row++) {
            rows.set("compare_goods", goodsIds.get(row), row);
        }
        // Old rows are deleted first. With no ids the entry stays empty and compare_num becomes 0.
        this.getModel().deleteEntryData(COMPARE_ENTRYENTITY);
        if (rows.getCount() > 0) {
            this.getModel().batchCreateNewEntryRow(COMPARE_ENTRYENTITY, rows);
        }
        this.getModel().setValue("compare_num", goodsIds.size());
        this.getView().updateView(COMPARE_ENTRYENTITY);
        return goodsIds;
    }

    private static IMalCompareService compareService() {
        return DomainServiceFactory.serviceOf(IMalCompareService.class);
    }
}
