/*
 * Tests the order request form that the cart's settle opens with a list of goods, and that becomes
 * one mall order per platform on submit. Constants hold goods items in the JSON the form reads
 * from MAL_TO_PLACEORDER_PARAM, and request builds the open command from them, so tests vary only
 * the items. Tests check grouping by supplier with prices, freight and totals, orgs filled from
 * requester and department, business and purchase types, pickers, addresses, cart merges, submit
 * checks, links, and opening from a purchase plan.
 */
package kd.scm.mal.formplugin.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;

public class MalOrderRequestEditPluginTest extends MalTestCase {
    /**
     * Twelve of self goods 7001 on platform 1.
     */
    private static final String PEN = "{\"goodsId\":7001,\"goodsNumber\":\"SELF-K35-BK05\",\"platform\":\"1\",\"qty\":12}";
    /**
     * One of goods 7011 on platform 7; the tests below show it in a group with freight 8.
     */
    private static final String WRENCH = "{\"goodsId\":7011,\"goodsNumber\":\"XFS-20011\",\"platform\":\"7\",\"qty\":1}";
    /** The pen as a row of the purchase request PA-10161, which leaves 5 boxes to order. */
    private static final String APPLIED_PEN = "{\"goodsId\":7001,\"goodsNumber\":\"SELF-K35-BK05\",\"platform\":\"1\",\"qty\":8,"
            + "\"erpSourceBillType\":\"pm_purapplybill\",\"erpSourceId\":\"10161\",\"erpSourceEntryId\":\"10162\"}";
    /**
     * One of self goods 7002 from the pen's supplier, so the two pens form one group.
     */
    private static final String RED_PEN = "{\"goodsId\":7002,\"goodsNumber\":\"SELF-K35-RD05\",\"platform\":\"1\",\"qty\":1}";
    /**
     * The default request: the pen and the wrench, giving two groups on two platforms.
     */
    private static final String REQUEST = request(PEN, WRENCH);

    /** The shell command that opens a new request of 采购部 with goods, as the cart's settle does. */
    private static String request(String... items) {
        // Department 10001; items are joined as they stand, so each must already be valid JSON.
        return "open mal_orderrequest showtype=NewWindow MAL_TO_PLACEORDER_PARAM={\"dptOrgId\":10001,\"malToPlaceOrderItemList\":["
                + String.join(",", items) + "]}";
    }

    /**
     * Counts the rows of the last opened child; tests read it after the picker is closed, so the
     * closed child is still reachable.
     */
    private static int pickerRows(FormView view) {
        return ((ListView) view.getLastChild()).getRows().size();
    }

    @Test
    public void openSortsTheGoodsBySupplierWithCurrentPricesGroupTotalsAndOrgs() {
        // Items are given as pen, red pen, wrench, but the wrench comes first because rows are
        // sorted by supplier.
        FormView view = run(request(PEN, RED_PEN, WRENCH));
        // 鑫方盛 (6012) comes before 晨光 (7011)
        assertEquals(Arrays.asList(7011L, 7001L, 7002L), Arrays.asList(value(view, "goods", 0), value(view, "goods", 1),
                value(view, "goods", 2)));
        // The pen shows its current price 16.5. The wrench group has freight 8, for 68 + 8 = 76.
        // The pen group is 12 × 16.5 + 18 = 216, and the total is 292.
        same("16.5", value(view, "taxprice", 1));
        same("8", value(view, "freight", 0));
        same("76", value(view, "sumextamount", 0));
        same("216", value(view, "subtotalamount", 1));
        same("292", value(view, "sumamount"));
        // Head values come from user 1 and department 10001, together with business type, receipt
        // and invoice type.
        assertEquals(Arrays.asList(1L, 10001L, 100000L, 100000L, 100000L, 10031L, 4601L, 11001L),
                Arrays.asList(value(view, "reqperson"), value(view, "deporg"), value(view, "org"), value(view, "rcvorg"),
                        value(view, "settleorg"), value(view, "businesstype"), value(view, "receipt"), value(view, "invoicetype", 0)));
        // the pen's agreement and ladder prices are shown on its own card
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(view.isVisible("entryentity.protocolflexpanelap[0]"),
                view.isVisible("entryentity.protocolflexpanelap[1]"), view.isVisible("entryentity.protocolflexpanelap[2]")));
        // Only the pen has agreement and ladder prices, so only card 1 shows them.
        assertTrue(view.isVisible("entryentity.viewladderprice[1]"));
    }

    @Test
    public void aGroupFoldsAndExpandsAndARowOpensItsGoods() {
        // Folding the group of row 1 hides rows 1 and 2, the two pens of one supplier, and leaves
        // row 0's group open.
        FormView view = run(request(PEN, WRENCH, RED_PEN),
                "row entryentity 1", "click vectorap_fold");
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(view.isVisible("entryentity.rowinfopanelap[0]"),
                view.isVisible("entryentity.rowinfopanelap[1]"), view.isVisible("entryentity.rowinfopanelap[2]")));
        run("click vectorap_expand");
        assertTrue(view.isVisible("entryentity.rowinfopanelap[2]") && view.isVisible("entryentity.endpanelap[2]"));
        // Clicking the goods info opens the detail of the selected row's pen, 7001.
        FormView detail = run("click goodsinfopanel");
        assertEquals("7001", detail.getFormShowParameter().getCustomParam("productSelfId"));
    }

    @Test
    public void anEmptyRequestTakesTheRequestersOrgsAndASavedOneIsRepriced() {
        // With no goods passed, the head still gets the requester's department, purchase org,
        // business type and receipt.
        FormView empty = run("open mal_orderrequest showtype=NewWindow");
        assertEquals(Arrays.asList(10001L, 100000L, 10031L, 4601L),
                Arrays.asList(value(empty, "deporg"), value(empty, "org"), value(empty, "businesstype"), value(empty, "receipt")));
        // A saved request is repriced on open: row 1 shows the current 18 next to the stored
        // 17.48, and the total becomes 184.
        FormView saved = run("open mal_orderrequest 11101");
        same("18", value(saved, "taxprice", 1));
        same("17.48", value(saved, "oldgoodsprice", 1));
        same("184", value(saved, "sumamount"));
    }

    @Test
    public void quantityRepricesTheRowsAndANonPositiveOneIsPutBack() {
        // At 60 pens the price falls to 15, 900 for the row; a quantity of 0 is put back to 60,
        // the last accepted value.
        FormView view = run(REQUEST, "set qty 60 1");
        same("15", value(view, "taxprice", 1));
        same("900", value(view, "subtotalamount", 1));
        run("set qty 0 1");
        same("60", value(view, "qty", 1));
    }

    @Test
    public void requesterAndDepartmentBringTheirOrgs() {
        // Requester 2 brings department 10002; requester 9001's department cannot be resolved, so
        // a message shows and the purchase org is emptied.
        FormView view = run(REQUEST, "set reqperson 2");
        assertEquals(10002L, value(view, "deporg"));
        run("set reqperson 9001");
        assertEquals("当前申请人所属部门异常，请联系管理员。", view.getRecords("message").get(0));
        assertNull(value(view, "org"));
        // Department 10003 sets purchase and receiving org to 100001, while settle and invoice
        // orgs stay 100000.
        run("set reqperson 1", "set deporg 10003");
        assertEquals(Arrays.asList(100001L, 100001L, 100000L, 100000L), Arrays.asList(value(view, "org"),
                value(view, "rcvorg"), value(view, "settleorg"), value(view, "invoiceorg")));
        // Setting purchase and settle org by hand carries them to the receiving and invoice orgs;
        // the expense org stays empty.
        run("set deporg 10001", "set org 100001", "set settleorg 100001");
        assertEquals(Arrays.asList(100001L, 100001L, null), Arrays.asList(value(view, "rcvorg"), value(view, "invoiceorg"),
                value(view, "expenseorg")));
    }

    @Test
    public void aDepartmentWhosePurchaseOrgCannotBuyThePenLeavesItUnpricedAndRefusesToOrderIt() {
        // Department 10003's purchase org cannot buy the pen, so its row is priced 0 and the total
        // is the wrench group's 76; submit then fails with an error naming the goods and makes no
        // order.
        FormView view = run(REQUEST, "set deporg 10003");
        same("0", value(view, "taxamount", 1));
        same("76", value(view, "sumamount"));
        run("click bt_submit", "confirm yes");
        assertEquals("SELF-K35-BK05 晨光 按动中性笔 黑色 0.5mm 12支/盒：采购组织不可购买此商品。", view.getRecords("error").get(0));
        assertEquals(0, rows("select fid from t_mal_order where fid > 100000").size());
    }

    @Test
    public void businessTypesOfHeadAndRowAskThenTakeTheirPurchaseTypes() {
        // Changing the head type asks first: no puts back 10031, while yes carries 10032 to the
        // rows with its purchase type and line type.
        FormView view = run(REQUEST, "set businesstype 10032", "confirm no");
        assertEquals(10031L, value(view, "businesstype"));
        run("set businesstype 10032", "confirm yes");
        assertEquals(Arrays.asList(10032L, 10052L, 10042L), Arrays.asList(value(view, "entrybusinesstype", 1),
                value(view, "purtype", 1), value(view, "linetype", 1)));
        // A row's own type change also asks; once confirmed, row 1 gets 10031 and purchase type
        // 10051, while row 0 keeps 10032.
        run("set entrybusinesstype 10031 1", "confirm no");
        assertEquals(10032L, value(view, "entrybusinesstype", 1));
        run("set entrybusinesstype 10031 1", "confirm yes");
        assertEquals(Arrays.asList(10031L, 10051L, 10032L), Arrays.asList(value(view, "entrybusinesstype", 1),
                value(view, "purtype", 1), value(view, "entrybusinesstype", 0)));
        // a row with its own type keeps it when the head changes
        run("set businesstype 10031");
        assertEquals(10032L, value(view, "entrybusinesstype", 0));
    }

    @Test
    public void materialPurchaseTypeGoodsUseAndCostProjectFollowEachOther() {
        // Purchase type 10053 on row 0 sets that row's line type to 10043.
        FormView view = run(REQUEST, "set businesstype 10032", "confirm yes", "set purtype 10053 0");
        assertEquals(10043L, value(view, "linetype", 0));
        // a material without the service attribute of the purchase type's line type clears the purchase type
        run("set material 10092 0");
        assertEquals(Arrays.asList("签字笔", null), Arrays.asList(value(view, "materialname", 0), value(view, "purtype", 0)));
        // Goods use and entry cost project fill each other: use 10111 gives project 10121, and
        // project 10122 gives use 10112. The head project 10121 then fills row 0, while row 1
        // keeps 10122.
        run("set goodsuse 10111 1");
        assertEquals(10121L, value(view, "entrycostproject", 1));
        run("set entrycostproject 10122 1");
        assertEquals(10112L, value(view, "goodsuse", 1));
        run("set costproject 10121");
        assertEquals(Arrays.asList(10121L, 10122L), Arrays.asList(value(view, "entrycostproject", 0), value(view, "entrycostproject", 1)));
    }

    @Test
    public void pickersOfferWhatTheRulesAllow() {
        FormView view = run(REQUEST);
        // The department, invoice type and business type pickers each offer two rows.
        run("f7 deporg", "close");
        assertEquals(2, pickerRows(view));
        run("f7 invoicetype 0", "close");
        assertEquals(2, pickerRows(view));
        run("f7 businesstype", "close");
        assertEquals(2, pickerRows(view));
        // the pen's goods class maps to two materials of 总公司; mode 2 leaves those its purchase may use
        run("f7 material 1", "close");
        assertEquals(2, pickerRows(view));
        // The licence mode is set only around this one picker call and is cleared in finally, even
        // on failure, so other tests keep the default mode.
        System.setProperty("kd.license.modetype", "2");
        try {
            run("f7 material 1", "close");
        } finally {
            System.clearProperty("kd.license.modetype");
        }
        assertEquals(1, pickerRows(view));
        // With purchase org 100001, the receiving org picker offers one org.
        run("set org 100001", "f7 rcvorg", "close");
        assertEquals(1, pickerRows(view));
        // With no purchase org, the material picker is refused with a tip asking for one.
        run("set org null", "f7 material 1");
        assertEquals("请填写采购组织。", view.getRecords("tip").get(0));
    }

    @Test
    public void addressesAreAddedEditedAndSwitched() {
        // A new address is added and saved, then modified to add a phone; receiptinfo joins name,
        // address and phone with two spaces each, leaving trailing blanks for the empty parts.
        FormView view = run(REQUEST, "op addreceipt", "set name 南京仓", "set address 南京市玄武区中山路9号",
                "set admindivision 320102", "op save", "op modifyreceipt", "set phone 025-1234", "op save");
        assertEquals("南京仓  南京市玄武区中山路9号  025-1234    ", value(view, "receiptinfo"));
        // Switching opens the address list with org 10001 as its query org; picking row 3 sets
        // receipt 10141.
        FormView list = run("op switchreceipt");
        assertEquals("10001", list.getFormShowParameter().getCustomParam("query_org"));
        run("select entryentity 3", "op returndata");
        assertEquals(10141L, value(view, "receipt"));
    }

    @Test
    public void cartGoodsAreMergedRowsDeletedButOneAndSavingKeepsThePrice() {
        // The cart is first filled with one red pen and two pens, so the merge below can add to
        // rows already on the request.
        run("open mal_newproductdetail productsource=1 productSelfId=7002 showtype=NewWindow", "op addcart",
                "open mal_newproductdetail productsource=1 productSelfId=7001 showtype=NewWindow", "set addqty 2", "op addcart");
        FormView view = run(REQUEST);
        run("op addrowsfromcart");
        // The cart picker is given the request's receipt 4601 as a parameter.
        assertEquals((Object) 4601L, view.getLastChild().getFormShowParameter().getCustomParam("RECEIPT_ID"));
        run("select cart_entryentity 0,1", "op returndata");
        // Cart goods merge into matching rows: the pen goes from 12 to 14, and the red pen comes
        // in as a new row of 1.
        assertEquals(Arrays.asList(14, 1), Arrays.asList(((BigDecimal) value(view, "qty", 1)).intValue(),
                ((BigDecimal) value(view, "qty", 2)).intValue()));
        // Deleting row 2 works, but deleting both remaining rows is refused, since one goods row
        // must stay.
        run("select entryentity 2", "op deleteentry", "select entryentity 0,1", "op deleteentry");
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("请保留至少一条商品记录。", view.getRecords("tip").get(0));
        // After setting 60 pens and refreshing, the save stores the old price 13.27 and writes one
        // request.
        run("set qty 60 1", "op biz_refresh", "op save");
        same("13.27", value(view, "oldgoodsprice", 1));
        assertEquals(1, rows("select fid from t_mal_orderrequest where fid > 100000").size());
    }

    @Test
    public void submitAsksForFreightThenMakesOneMallOrderPerPlatformAndHandsBackPlacedOrder() {
        // With freight on the wrench, submit first asks whether to accept freight, and nothing is
        // written before the answer.
        FormView view = run(REQUEST, "click bt_submit");
        assertTrue(view.getPendingConfirm().startsWith("您的订单包含运费"));
        assertEquals(0, rows("select fid from t_mal_order where fid > 100000").size());
        run("confirm yes");
        // Accepting moves the request to B and makes two orders, one for platform 1 and one for
        // platform 7.
        assertEquals("B", rows("select fbillstatus from t_mal_orderrequest where fid > 100000").get(0).get("fbillstatus"));
        List<Map<String, Object>> orders = rows("select fplatform, fsumamount from t_mal_order where fid > 100000 order by fplatform");
        assertEquals(Arrays.asList("1", "7"), Arrays.asList(orders.get(0).get("fplatform"), orders.get(1).get("fplatform")));
        FormView center = view.getLastChild();
        // The shop centre opens on the order request menu; once it closes, the request hands back
        // PLACED_ORDER and closes too.
        assertEquals("ORDER_REQUEST", center.getFormShowParameter().getCustomParam("menuNumber"));
        run("go mal_newshopcenter", "close");
        assertEquals("PLACED_ORDER", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    public void quantitiesOverThePurchaseRequestAreLoweredOnOkOrMarkedOnCancel() {
        FormView view = run(request(APPLIED_PEN, WRENCH), "click bt_submit", "confirm yes");
        assertEquals("部分商品的下单数量超出最大申请数量，是否将下单数量修改为最大可申请数量？", view.getPendingConfirm());
        // Answering no keeps 8 and marks the row as 3 over.
        run("confirm no");
        assertEquals("下单量超3", value(view, "desc_qty", 1));
        run("click bt_submit", "confirm yes", "confirm ok");
        same("5", value(view, "qty", 1));
        assertEquals(0, rows("select fid from t_mal_order where fid > 100000").size());
        run("click bt_submit", "confirm yes");
        assertEquals("10162", rows("select ferpsourceentryid from t_mal_orderentry where fid > 100000 and fqty = 5")
                .get(0).get("ferpsourceentryid"));
    }

    @Test
    public void aRefusedSubmitSaysWhyAndMakesNoOrder() {
        // a material business type needs a material on every row: the wrench has none
        FormView view = run(REQUEST, "set businesstype 10032", "confirm yes", "click bt_submit", "confirm yes");
        // The error names the goods, the request stays in A, and no order is made.
        assertEquals("商品“世达 公制内六角扳手 9件套”请填写物料。", view.getRecords("error").get(0));
        assertEquals("A", rows("select fbillstatus from t_mal_orderrequest where fid > 100000").get(0).get("fbillstatus"));
        assertEquals(0, rows("select fid from t_mal_order where fid > 100000").size());
    }

    @Test
    public void linksOpenLadderPricesAndThePriceMonitorAndClosingAsksNothing() {
        FormView view = run(REQUEST);
        // The ladder price link opens the ladder price list; row 1's monitor link opens with the
        // request as source, while row 0 has no monitor data and gives a tip.
        run("link entryentity.viewladderprice 1");
        assertEquals("pbd_ladderprice", view.getLastChild().getFormId());
        run("close", "link entryentity.comparedetail 1");
        assertEquals("mal_orderrequest", view.getLastChild().getFormShowParameter().getCustomParam("sourceForm"));
        run("close", "link entryentity.comparedetail 0");
        assertEquals("价格监控相关数据为空。", view.getRecords("tip").get(0));
        // Closing after an edit closes at once, with no confirmation.
        run("set qty 2 1", "close");
        assertTrue(view.isClosed());
    }

    @Test
    public void aLastGroupWithoutMasterIdStillGetsItsTotals() {
        // The pen supplier 7011 loses its master id, so its group is the last one and has none;
        // both rows still get the subtotal 216.
        Store.get().update("update t_bd_supplier set fmasterid = 0 where fid = 7011", Collections.emptyList());
        FormView view = run(request(PEN, RED_PEN));
        same("216", value(view, "subtotalamount", 0));
        same("216", value(view, "subtotalamount", 1));
    }

    @Test
    public void fromAPurchasePlanTheHeadTakesThePlansValues() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_orderrequest");
        parameter.setCustomParam("frompurchase", "1");
        parameter.setCustomParam("slectProd", new ArrayList<>(Collections.singletonList(Collections.singletonMap("cart_entryid", "10162"))));
        // The goods JSON is cut from REQUEST at the first '=' after MAL_TO, where the JSON value
        // begins.
        parameter.setCustomParam("MAL_TO_PLACEORDER_PARAM", REQUEST.substring(REQUEST.indexOf('=', REQUEST.indexOf("MAL_TO")) + 1));
        FormView.open(parameter);
        // The head takes the plan's remark and date.
        FormView view = run("go mal_orderrequest");
        assertEquals(Arrays.asList("六月办公用品计划", "2025-07-01"), Arrays.asList(value(view, "remark"),
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(value(view, "billdate"))));
    }
}
