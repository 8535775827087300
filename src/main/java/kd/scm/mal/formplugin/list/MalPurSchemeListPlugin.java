/*
 * List plugin for purchase-scheme goods lines. It restricts rows with the scheme filter, merges
 * rows when shown as a bos_listf7 picker, opens a goods detail page from goods-number links, and
 * swaps in a data provider that prices each line from the goods center and totals amounts per row
 * id. Before toorder or addcart runs, the selected goods ids are passed to the operation as a
 * comma-joined option. After a successful toorder, the selected lines become a place-order
 * parameter opened in a modal form. After a successful addcart, a mal_newshopcenter parent view is
 * refreshed.
 */
package kd.scm.mal.formplugin.list;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.shopcart.service.MalFilterService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.malcore.util.MalSysParamUtil;

public class MalPurSchemeListPlugin extends AbstractListPlugin {

    /**
     * Operation keys checked both in beforeDoOperation and afterDoOperation, so both handlers must
     * use the same strings.
     */
    private static final String OP_TO_ORDER = "toorder";
    private static final String OP_ADDCART = "addcart";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only when the list is opened as the bos_listf7 selection form is row merging turned on
        // in the list control.
        if ("bos_listf7".equals(getView().getFormShowParameter().getFormId())) {
            BillList billList = this.getControl("billlistap");
            billList.getListUserOption().setMergeRow(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(MalFilterService.buildPurSchemeFilter());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only links on the goods_number column are handled; other hyperlinks keep their default
        // behaviour.
        if (StringUtils.equals("goods_number", args.getFieldName())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ListSelectedRowCollection focusRows = new ListSelectedRowCollection();
            // The clicked row is found among the selected rows by matching row key to the clicked
            // row index; if it is not selected, focusRows stays empty and the method returns.
            for (ListSelectedRow listSelectedRow : selectedRows) {
                if (listSelectedRow.getRowKey() == args.getRowIndex()) {
                    focusRows.add(listSelectedRow);
                }
            }
            if (focusRows.isEmpty()) {
                return;
            }
            // Re-queries just the clicked row to get the full goods reference, which the list row
            // itself may not hold.
            QueryResult queryResult = billList.queryDataBySelectedRows(focusRows);
            DynamicObjectCollection col = queryResult.getCollection();
            if (!col.isEmpty()) {
                DynamicObject goods = col.get(0).getDynamicObject("goodsentry.goods");
                if (goods != null) {
                    String source = goods.getString("source");
                    String goodsId = goods.getString("id");
                    String goodsNumber = goods.getString("number");
                    String caption = goods.getString("name");
                    // The detail page is opened modally from the goods' id, number, source and
                    // name, with an empty string and two nulls for the remaining arguments.
                    FormShowParameter detailPageFormShowParam =
                            MalProductDetail.getDetailPageFormShowParam(goodsId, goodsNumber, source, caption,
                                    "", ShowType.Modal, null, null);
                    this.getView().showForm(detailPageFormShowParam);
                    // Cancelling stops the list's default link handling, so only the detail page
                    // opens.
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Anonymous provider that fills price and amount columns after the superclass has loaded
        // the page.
        ListDataProvider listDataProvider = new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynamicObjects = super.getData(start, limit);
                DataEntityPropertyCollection properties = dynamicObjects.getDynamicObjectType().getProperties();
                // Without the goods reference in the selected fields there is nothing to price, so
                // the page is returned as loaded.
                if (!properties.containsKey("goodsentry.goods")) {
                    return dynamicObjects;
                }
                // Price, line amount and bill total are added as zero-defaulted columns when the
                // list layout lacks them.
                if (!properties.containsKey("goodsentry.taxprice")) {
                    dynamicObjects.getDynamicObjectType().addProperty(new DynamicSimpleProperty("goodsentry.taxprice", BigDecimal.class, BigDecimal.ZERO));
                }
                if (!properties.containsKey("goodsentry.taxamount")) {
                    dynamicObjects.getDynamicObjectType().addProperty(new DynamicSimpleProperty("goodsentry.taxamount", BigDecimal.class, BigDecimal.ZERO));
                }
                if (!properties.containsKey("sumtaxamount")) {
                    dynamicObjects.getDynamicObjectType().addProperty(new DynamicSimpleProperty("sumtaxamount", BigDecimal.class, BigDecimal.ZERO));
                }
                // 从商品中心获取单价
                List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(dynamicObjects.size());
                // One init parameter is built per row with goods, using the row quantity and the
                // current org. Rows without goods are skipped here and later keep zero price and
                // amount.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObject goods = dynamicObject.getDynamicObject("goodsentry.goods");
                    if (goods == null) {
                        continue;
                    }
                    String source = goods.getString("source");
                    Long goodsId = goods.getLong("id");
                    String goodsNumber = goods.getString("number");
                    malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId, goodsNumber,source, dynamicObject.getBigDecimal("goodsentry.qty"), "", RequestContext.get().getOrgId()));

                }
                // Results are keyed by goods id. Rows without goods, or whose goods are absent from
                // the map, keep zero price and amount.
                Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
                // Totals are keyed by the row's id field, so every line sharing one id adds into
                // the same sum.
                Map<Long, BigDecimal> id2SumTaxAmount = new HashMap<>(dynamicObjects.size());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObject goods = dynamicObject.getDynamicObject("goodsentry.goods");
                    MalGoods malGoods = goods == null ? null : malGoodsMap.get(goods.getLong("id"));
                    if (malGoods != null) {
                        dynamicObject.set("goodsentry.taxprice", malGoods.getTaxPrice());
                        // Line amount is unit tax price times quantity, e.g. 12.50 × 4 = 50.00.
                        // With a second line of 30.00 under the same id, the total becomes 80.00.
                        BigDecimal taxAmount = malGoods.getTaxPrice().multiply(dynamicObject.getBigDecimal("goodsentry.qty"));
                        dynamicObject.set("goodsentry.taxamount", taxAmount);
                        BigDecimal sumTaxAmount = id2SumTaxAmount.getOrDefault(dynamicObject.getLong("id"), BigDecimal.ZERO);
                        id2SumTaxAmount.put(dynamicObject.getLong("id"), sumTaxAmount.add(taxAmount));
                    }
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Every row with a given id gets the same total. An id with no priced line has
                    // no map entry, so Map.get yields null for that row.
                    dynamicObject.set("sumtaxamount", id2SumTaxAmount.get(dynamicObject.getLong("id")));
                }
                return dynamicObjects;
            }
        };
        listDataProvider.getListFields();
        // From here the list loads its pages through the provider above instead of the default
        // one.
        args.setListDataProvider(listDataProvider);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is the operation itself, which gives both its key and the option object
        // that the operation will read.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (OP_ADDCART.equals(operateKey) || OP_TO_ORDER.equals(operateKey)) {
            OperateOption option = operate.getOption();
            BillList billList = this.getControl("billlistap");
            // All currently selected rows are queried again to read their goods ids.
            QueryResult queryResult = billList.queryDataBySelectedRows(billList.getSelectedRows());
            DynamicObjectCollection col = queryResult.getCollection();
            List<String> selectedGoodsIds = new ArrayList<>(col.size());
            for (DynamicObject selectedRowDyn : col) {
                selectedGoodsIds.add(selectedRowDyn.getString("goodsentry.goods_id"));
            }
            // Ids travel to the operation as one comma-separated string, e.g. "101,102", under the
            // option variable selectedGoodsIds.
            option.setVariableValue("selectedGoodsIds", StringUtils.join(selectedGoodsIds.toArray(), ","));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Follow-up actions run only when an operation result exists and reports success.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (OP_TO_ORDER.equals(afterDoOperationEventArgs.getOperateKey())) {
                BillList billList = this.getControl("billlistap");
                QueryResult queryResult = billList.queryDataBySelectedRows(billList.getSelectedRows());
                DynamicObjectCollection col = queryResult.getCollection();
                MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
                List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>();
                for (DynamicObject selectedRowDyn : col) {
                    DynamicObject goods = selectedRowDyn.getDynamicObject("goodsentry.goods");
                    // Lines without goods are left out of the order; if none have goods, the item
                    // list is empty and the department org stays unset.
                    if (goods == null) {
                        continue;
                    }
                    // Set inside the loop to the same current org on every pass.
                    malToPlaceOrderParam.setDptOrgId(RequestContext.get().getOrgId());
                    String goodsId = goods.getString("id");
                    String goodsNumber = goods.getString("number");
                    String source = goods.getString("source");
                    BigDecimal qty = selectedRowDyn.getBigDecimal("goodsentry.qty");
                    MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
                    // The goods id is read as a string and turned into a Long for the order item.
                    malToPlaceOrderItem.setGoodsId(Long.valueOf(goodsId));
                    malToPlaceOrderItem.setGoodsNumber(goodsNumber);
                    malToPlaceOrderItem.setPlatform(source);
                    malToPlaceOrderItem.setQty(qty);
                    malToPlaceOrderItems.add(malToPlaceOrderItem);
                }
                malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
                // Goods validation is switched off for the order parameter built here.
                malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
                FormShowParameter parameter = new FormShowParameter();
                // The system parameter chooses the target: the order request form when it is
                // enabled, otherwise the place order form.
                if (MalSysParamUtil.enableOrderRequest()) {
                    parameter.setFormId("mal_orderrequest");
                }else{
                    parameter.setFormId("mal_placeorder");
                }
                // The whole parameter goes to the opened form as JSON under the custom key
                // MAL_TO_PLACEORDER_PARAM.
                parameter.setCustomParam("MAL_TO_PLACEORDER_PARAM", JSON.toJSONString(malToPlaceOrderParam));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setShowTitle(false);
                this.getView().showForm(parameter);
            }
        }
        // addcart is checked separately from toorder, with the same success condition.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()&& OP_ADDCART.equals(afterDoOperationEventArgs.getOperateKey())) {
            IFormView parentView = this.getView().getParentView();
            // Only a parent view of entity mal_newshopcenter is refreshed; other parents and no
            // parent are ignored.
            if (parentView != null && "mal_newshopcenter".equals(parentView.getEntityId())) {
                parentView.updateView();
                // updateView changes the parent on the server side, and sendFormAction pushes
                // those changes out with this view's response.
                this.getView().sendFormAction(parentView);
            }
        }
    }
}
