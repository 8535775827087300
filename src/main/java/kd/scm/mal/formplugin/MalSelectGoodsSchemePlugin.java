/*
 * Turns the opener's filter JSON into QFilters and loads the matching goods records into the entry
 * with quantity 1. On returndata it sends back the selected rows as a list of maps, in selection
 * order.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购方案选商品（mal_selectgoods_scheme）：列出符合打开者的过滤条件（自定义参数 esfilter，EsFilterField 列表的 JSON）的
 * 商品档案，每行数量为 1；勾选行、改数量后，操作 returndata 把选中行的商品 id（goodsId，Long）与数量（qty，BigDecimal）
 * 交给打开者并关闭
 */
public class MalSelectGoodsSchemePlugin extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<QFilter> filters = new ArrayList<>();
        String esFilter = (String) getView().getFormShowParameter().getCustomParam("esfilter");
        // A blank esfilter yields no filters, so every pmm_prodmanage record is listed.
        JSONArray fields = StringUtils.isBlank(esFilter) ? new JSONArray() : JSON.parseArray(esFilter);
        for (Object item : fields) {
            JSONObject field = (JSONObject) item;
            JSONArray values = field.getJSONArray("values");
            // Each entry becomes one QFilter built from field, compareType and values. A single
            // value is passed on its own, so values ["A"] gives "A", while ["A","B"] passes the
            // whole array.
            filters.add(new QFilter(field.getString("field"), field.getString("compareType"), values.size() == 1 ? values.get(0) : values));
        }
        // Results are ordered by number. Each one creates its own row with the default quantity of
        // 1.
        for (DynamicObject goods : QueryServiceHelper.query("pmm_prodmanage", "id", filters.toArray(new QFilter[0]), "number")) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("goods", goods.getLong("id"), row);
            getModel().setValue("qty", BigDecimal.ONE, row);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"returndata".equals(e.getOperateKey())) {
            return;
        }
        int[] rows = ((EntryGrid) getControl(ENTRY)).getSelectRows();
        // With nothing selected, a tip is shown and the form stays open.
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择商品。", "MalSelectGoodsSchemePlugin_0", "scm-mal-formplugin"));
            return;
        }
        List<Map<String, Object>> goodsInfos = new ArrayList<>(rows.length);
        for (int row : rows) {
            Map<String, Object> goodsInfo = new HashMap<>(2);
            // goods holds the goods object, so its id is read as a long from that object.
            goodsInfo.put("goodsId", ((DynamicObject) getModel().getValue("goods", row)).getLong("id"));
            // The quantity is whatever the user left in the row, not necessarily the default.
            goodsInfo.put("qty", getModel().getValue("qty", row));
            goodsInfos.add(goodsInfo);
        }
        getView().returnDataToParent(goodsInfos);
        getView().close();
    }
}
