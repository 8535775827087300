/*
 * Submits an order request in two phases. Before the transaction, rows that carry a source entry
 * are summed per source bill type and per source entry, then checked by the limit service for that
 * bill type. Any limit it reports cancels the whole submission and returns the limits as JSON
 * custom data. Inside the transaction, each request's rows are grouped by platform into new
 * mal_order objects whose heads copy the request. The place-order service then rebuilds the order
 * data from the request's ids and creates the orders, and any error message aborts the operation.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.CommonUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalCreateOrderResult;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;
import kd.scm.mal.domain.service.MalMaxPurchaseQtyService;

/**
 * 订单申请（mal_orderrequest）的提交：来源单据控制最大可采购数量的行超出时不提交，结果的自定义数据 VALIDATE_REPAIRE_QTY
 * 为各来源分录的最大可采购数量（键为 MAX_PURCHASE_PREFIX-来源分录 id）；否则按申请的行生成商城订单（每个平台一张，
 * 运费与发票、结算方式按当前价格重算），有问题时不提交并提示
 */
public class MalOrderRequestSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * The request and the generated order both use this entry name, so one constant addresses both
     * collections.
     */
    private static final String ENTRY = "entryentity";
    /**
     * Prefix for the custom-data keys; for example, source entry 1001 gives the key
     * "MAX_PURCHASE_PREFIX-1001".
     */
    private static final String MAX_PURCHASE_PREFIX = "MAX_PURCHASE_PREFIX-";
    /**
     * These head fields are copied by name from the request to each order, so both entities must
     * have fields with these names.
     */
    private static final String[] HEAD_FIELDS = {"reqperson", "person", "deporg", "org", "costorg", "rcvorg", "settleorg",
        "invoiceorg", "expenseorg", "costproject", "curr", "remark", "receipt", "businesstype"};
    /**
     * These row fields are copied unchanged to each order row, qty included, so the order quantity
     * is the quantity on the request row.
     */
    private static final String[] ROW_FIELDS = {"goods", "goodsimg", "supplier", "note", "unit", "minorderqty", "taxprice", "taxrateid",
        "avgfreight", "material", "purtype", "linetype", "goodsuse", "entrycostproject", "compareid", "compareresult",
        "compareremark", "protocolno", "qty"};

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Collected across every request in the batch, so one over-limit entry in any request
        // cancels the submission of all of them.
        Map<String, String> maxQty = new HashMap<>();
        for (DynamicObject request : e.getDataEntities()) {
            // Rows are grouped first by source bill type, because each type has its own limit
            // service, and then by source entry id.
            Map<String, Map<String, BigDecimal>> typeToEntryQty = new HashMap<>();
            for (DynamicObject row : request.getDynamicObjectCollection(ENTRY)) {
                // Rows without a source entry id are never checked against a limit.
                if (StringUtils.isNotBlank(row.getString("srcentryid"))) {
                    // merge adds up the rows that point to the same source entry; for example,
                    // rows of 3 and 4 against entry 1001 are checked as 7.
                    typeToEntryQty.computeIfAbsent(row.getString("srcbilltype"), k -> new HashMap<>())
                            .merge(row.getString("srcentryid"), CommonUtil.getBigDecimalPro(row.get("qty")), BigDecimal::add);
                }
            }
            for (Map.Entry<String, Map<String, BigDecimal>> typeEntry : typeToEntryQty.entrySet()) {
                // A bill type that has no service yields null here, and its rows skip the check.
                MalMaxPurchaseQtyService service = MalMaxPurchaseQtyService.getInstance(typeEntry.getKey());
                if (service != null) {
                    // Only the entries that checkMaxPurchaseQty returns are recorded, written
                    // without trailing zeros (5.000 becomes "5"). A later request with the same
                    // source entry overwrites the earlier value.
                    service.checkMaxPurchaseQty(typeEntry.getValue()).forEach((srcEntryId, max) ->
                            maxQty.put(MAX_PURCHASE_PREFIX + srcEntryId, max.stripTrailingZeros().toPlainString()));
                }
            }
        }
        if (!maxQty.isEmpty()) {
            // The limits are stored before the cancel, so the caller receives them together with
            // the cancel message.
            getOperationResult().getCustomData().put("VALIDATE_REPAIRE_QTY", JSON.toJSONString(maxQty));
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("部分商品的下单数量超出最大申请数量。", "MalOrderRequestSubmitOp_0", "scm-mal-opplugin"));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        MalPlaceOrderService service = MalBusinessFactory.serviceOf(MalPlaceOrderService.class);
        for (DynamicObject request : e.getDataEntities()) {
            // LinkedHashMap keeps platforms in order of first appearance, and all rows of one
            // platform go into one shared order.
            Map<String, DynamicObject> platformToOrder = new LinkedHashMap<>();
            for (DynamicObject row : request.getDynamicObjectCollection(ENTRY)) {
                // newOrder runs once per distinct platform value, and a null platform counts as
                // one such value.
                DynamicObject order = platformToOrder.computeIfAbsent(row.getString("platform"), platform -> newOrder(request));
                DynamicObject orderRow = order.getDynamicObjectCollection(ENTRY).addNew();
                for (String field : ROW_FIELDS) {
                    orderRow.set(field, row.get(field));
                }
                DynamicObject goods = row.getDynamicObject("goods");
                // The goods number and name come from the referenced goods; both are null when the
                // row has no goods.
                orderRow.set("goodsnum", goods == null ? null : goods.getString("number"));
                orderRow.set("goodsname", goods == null ? null : goods.getString("name"));
                DynamicObject taxRate = row.getDynamicObject("taxrateid");
                // A row without a tax rate reference gets a rate of zero instead of null.
                orderRow.set("taxrate", taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate"));
                // The request row's source bill fields are carried over into the order row's
                // erpsource fields.
                orderRow.set("erpsourcebilltype", row.getString("srcbilltype"));
                orderRow.set("erpsourceid", row.getString("srcbillid"));
                orderRow.set("erpsourceentryid", row.getString("srcentryid"));
            }
            // toPlaceOrder rebuilds the ordering data from the request itself, not from the copied
            // rows. createMalOrder receives both that data and the orders prepared above.
            MalCreateOrderResult result = service.createMalOrder(service.toPlaceOrder(toPlaceOrderParam(request)), platformToOrder);
            if (!result.getErrorMsgs().isEmpty()) {
                // The first request with errors aborts the operation, and all of its messages are
                // joined one per line.
                throw new KDBizException(String.join(System.lineSeparator(), result.getErrorMsgs()));
            }
        }
    }

    /**
     * 商城订单的表头取申请的，交货日期为申请日期，收货地址为收货人的地址
     */
    private static DynamicObject newOrder(DynamicObject request) {
        DynamicObject order = CommonUtil.createDefaultDyn("mal_order");
        for (String field : HEAD_FIELDS) {
            order.set(field, request.get(field));
        }
        order.set("delidate", request.get("billdate"));
        DynamicObject receipt = request.getDynamicObject("receipt");
        // The address detail is null when the request has no receipt.
        order.set("addrdetail", receipt == null ? null : receipt.getString("address"));
        return order;
    }

    /**
     * 按申请的部门、收货人、业务类型与各行重新取下单数据，并校验商品
     */
    private static MalToPlaceOrderParam toPlaceOrderParam(DynamicObject request) {
        MalToPlaceOrderParam param = new MalToPlaceOrderParam();
        param.setDptOrgId(request.getLong("deporg_id"));
        param.setReceiptId(request.getLong("receipt_id"));
        param.setBusinessType(request.getLong("businesstype_id"));
        param.setPersonId(request.getLong("person_id"));
        // One item is added per request row, in row order, including rows whose goods reference is
        // empty.
        for (DynamicObject row : request.getDynamicObjectCollection(ENTRY)) {
            MalToPlaceOrderItem item = new MalToPlaceOrderItem();
            item.setGoodsId(row.getLong("goods_id"));
            // The goods number is null when the row has no goods reference.
            item.setGoodsNumber(row.getDynamicObject("goods") == null ? null : row.getDynamicObject("goods").getString("number"));
            item.setPlatform(row.getString("platform"));
            item.setQty(row.getBigDecimal("qty"));
            item.setPurTypeId(row.getLong("purtype_id"));
            item.setLineTypeId(row.getLong("linetype_id"));
            item.setCompareId(row.getLong("compareid"));
            param.getMalToPlaceOrderItemList().add(item);
        }
        return param;
    }
}
