/*
 * Tests the mall order edit form against fixture orders loaded before each test and against orders
 * placed through the checkout. The helper places an order on platform 2 and returns its id as the
 * largest order fid. The platform's recorded orders can be changed in memory to give a shipped
 * state. Tests cover ERP figures on open, per-row quantity repricing and refusal, submit and audit
 * under monitor rules, cancelling platform rows, links, the after-sale lock, tracking, list
 * figures and picker filters.
 */
package kd.scm.mal.formplugin.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;
import stub.ecplatform.EcPlatformServer;

public class MalOrderEditPluginTest extends MalTestCase {
    @Before
    public void orderData() throws IOException {
        // Loaded before each test, so every test starts from the same order rows.
        loadData("example/order.json");
    }

    /** A JD order of a mouse and two packs of paper placed through the checkout; its id. */
    private long placeJdOrder() {
        // One of goods 13501 and two of 13502, both on platform 2, for department 10001; makeorder
        // places the order at once.
        run("open mal_placeorder showtype=NewWindow MAL_TO_PLACEORDER_PARAM={\"dptOrgId\":10001,\"malToPlaceOrderItemList\":["
                + "{\"goodsId\":13501,\"goodsNumber\":\"100004325476\",\"platform\":\"2\",\"qty\":1},"
                + "{\"goodsId\":13502,\"goodsNumber\":\"100008348542\",\"platform\":\"2\",\"qty\":2}]}", "click makeorder");
        // The new order is taken as the row with the highest fid, which holds only while no later
        // order has been written.
        return ((Number) Store.get().query("select max(fid) id from t_mal_order", new ArrayList<>()).get(0).get("id")).longValue();
    }

    @Test
    public void opensWithErpFiguresAndPlatformStates() {
        FormView own = run("open mal_order 13001");
        // Order 13001 shows its ERP purchase order number together with that order's received
        // quantity of 12 and invoiced amount of 180.
        assertEquals("PO-13101", value(own, "erpbillnumber", 0));
        assertEquals(0, new BigDecimal(12).compareTo((BigDecimal) value(own, "sumreceiptqty", 0)));
        assertEquals(0, new BigDecimal(180).compareTo((BigDecimal) value(own, "suminvamt", 0)));
        long id = placeJdOrder();
        FormView jd = run("open mal_order " + id);
        // Row 1 of a placed order carries the platform child order status and state.
        assertEquals("已下单", value(jd, "childorderstatus", 1));
        assertEquals("新建", value(jd, "state", 1));
    }

    @Test
    public void quantityIsRepricedOrRefusedPerRow() {
        // Quantity 50 on row 1 reprices the row to a tax amount of 750, 15 a unit; changing row
        // 1's goods to 7002 loads that goods' image.
        FormView order = run("open mal_order 13003", "set qty 50 1");
        assertEquals(0, new BigDecimal(750).compareTo((BigDecimal) value(order, "taxamount", 1)));
        run("set goods 7002 1");
        assertEquals("self/k35-rd.jpg", value(order, "goodsimg", 1));
        // with freight every row refuses; a refused value of one row does not let another row's change through
        order = run("open mal_order 13002", "set qty 5 0", "set qty 2 1");
        // Row 1 keeps its quantity of 3 after its change was refused, and two errors are recorded,
        // one per refused change.
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) value(order, "qty", 1)));
        assertEquals(2, order.getRecords("error").size());
    }

    @Test
    public void quantityIsPricedForTheLoginOrgWithoutDeliveryOrg() {
        // With no delivery org, the price is looked up for the login org and still gives 750 for
        // 50.
        FormView order = run("open mal_order 13003", "set deporg null", "set qty 50 1");
        same("750", value(order, "taxamount", 1));
    }

    @Test
    public void submitAsksOrStopsOnMonitorRulesThenAudits() {
        // Order 13002 breaks a monitor rule that only asks, so submit waits on a confirmation in
        // status A; after yes, audit gives C and writes an ERP number starting with PO-.
        FormView order = run("open mal_order 13002", "op submit");
        assertEquals("A", order.getModel().getValue("billstatus"));
        run("confirm yes", "op audit");
        assertEquals("C", order.getModel().getValue("billstatus"));
        assertTrue(((String) value(order, "erpbillnumber", 0)).startsWith("PO-"));
        // Order 13003 breaks a rule that stops the submit: a message is shown and the status stays
        // A.
        order = run("open mal_order 13003", "op submit");
        assertEquals(1, order.getRecords("message").size());
        assertEquals("A", order.getModel().getValue("billstatus"));
    }

    @Test
    public void cancelSplitsThePlatformOrderAndCancelsTheChosenRow() {
        long id = placeJdOrder();
        // After audit, cancelling row 1 leaves row 0 in A and sets row 1 to F with its child order
        // cancelled, while the head stays C.
        FormView order = run("open mal_order " + id, "op audit", "select entryentity 1", "op cancelorder", "confirm yes");
        assertEquals(Arrays.asList("A", "F"), Arrays.asList(value(order, "entrystatus", 0), value(order, "entrystatus", 1)));
        assertEquals("已取消", value(order, "childorderstatus", 1));
        assertEquals("C", order.getModel().getValue("billstatus"));
        // Cancelling the remaining row moves the order to D, seen after reopening, and the cancel
        // button is then hidden.
        run("select entryentity", "op cancelorder", "confirm yes");
        order = run("close", "open mal_order " + id);
        assertEquals("D", order.getModel().getValue("billstatus"));
        assertFalse(order.isVisible("tblcancel"));
    }

    @Test
    public void aShippedPlatformOrderIsNotCancelled() throws IOException {
        long id = placeJdOrder();
        // The fourth recorded order of platform 2 is taken as the one just placed; every child
        // order is set to state 2 so the cancel finds it shipped.
        for (Object child : EcPlatformServer.catalogue().getJSONObject("2").getJSONArray("orders").getJSONObject(3).getJSONArray("childOrders")) {
            ((com.alibaba.fastjson.JSONObject) child).put("state", "2");
        }
        FormView order = run("open mal_order " + id, "op cancelorder", "confirm yes");
        // The cancel is refused: row 0 keeps status A and the message mentions shipping.
        assertEquals("A", value(order, "entrystatus", 0));
        assertTrue(order.getRecords("message").get(0).contains("shipped"));
    }

    @Test
    public void linksOpenTheirBills() {
        // Each link opens its bill, and go returns to the order so the next link runs on it; open
        // records hold the form id and show type.
        FormView order = run("open mal_order 13001", "link erpbillnumber 0", "go mal_order", "link protocolno 0", "go mal_order",
                "link goods 0", "go mal_order", "link compareresult 1");
        assertEquals(Arrays.asList("pur_order (MainNewTabPage)", "pmm_protocol (MainNewTabPage)", "mal_newproductdetail (NewWindow)"),
                order.getRecords("open"));
        // Row 1 has no compare result, so its link shows "no link" and opens nothing; row 0's link
        // opens the price monitor detail as a modal.
        assertEquals("no link", order.getControlState("entryentity", "compareresult[1]"));
        run("link compareresult 0");
        assertEquals("mal_pricemonitordetail (Modal)", order.getRecords("open").get(3));
    }

    @Test
    public void linksOfARowWithoutGoodsOpenTheirBills() {
        // With goods id 0, the agreement link on the row still opens its bill.
        sql("update t_mal_orderentry set fgoodsid = 0 where fid = 13001");
        FormView order = run("open mal_order 13001");
        run("link protocolno 0");
        assertEquals(Arrays.asList("pmm_protocol (MainNewTabPage)"), order.getRecords("open"));
    }

    @Test
    public void afterSaleLocksOpensTheFormAndThenTheRequest() {
        // Row 0 is refused with a tip. Row 1 opens the after-sale form and takes a lock for user 1
        // on order 13001, which is released once request 13401 is returned.
        FormView order = run("open mal_order 13001", "select entryentity 0", "op aftersale");
        assertEquals(1, order.getRecords("tip").size());
        run("select entryentity 1", "op aftersale");
        assertEquals("mal_aftersale (Modal)", order.getRecords("open").get(0));
        assertEquals("1", kd.bos.form.operate.MutexHelper.getLockInfo("mal_order", "aftersale", "13001").get("userid"));
        FormView request = run("return billid=13401");
        assertEquals("RR-13401", request.getModel().getValue("billno"));
        assertEquals(null, kd.bos.form.operate.MutexHelper.getLockInfo("mal_order", "aftersale", "13001"));
    }

    @Test
    public void tracksUpAndDownShowsLogisticsAndChats() {
        FormView order = run("open mal_order 13001");
        // Tracking up opens the purchase request; tracking down lists three linked bills, the
        // third being request RR-13401.
        run("item bar_trackup");
        assertEquals("pm_purapplybill (MainNewTabPage)", order.getRecords("open").get(0));
        FormView tracker = run("close", "item bar_trackdown");
        assertEquals(3, tracker.getModel().getEntryEntity("billentry").size());
        assertEquals("RR-13401", value(tracker, "billno", 2));
        // As user 2 of org 100000, tracking up gives a tip that mentions viewing instead of
        // opening a bill.
        run("close", "as 2 100000", "item bar_trackup");
        assertTrue(order.getRecords("tip").get(0).contains("查看"));
        // The chat operation on row 0 records a url that holds a session path.
        run("select entryentity 0", "op wechat");
        assertTrue(order.getRecords("url").get(0).contains("/session/"));
        run("as 1 100000");
        // Logistics of a newly placed order show the platform's first track line: the order was
        // submitted and awaits dispatch.
        FormView logistics = run("open mal_order " + placeJdOrder(), "item tbllogistics");
        assertEquals("您提交了订单，等待出库", value(logistics, "trackcontent", 0));
    }

    @Test
    public void listRowsCarryTheirPurchaseOrderLineFigures() {
        ListView list = (ListView) run("list mal_order");
        List<Object> receipts = new ArrayList<>();
        // The list has one row per entry, so order 13001 gives receipt quantities 12 and 0;
        // stripTrailingZeros lets a value such as 12.00 equal new BigDecimal(12).
        for (kd.bos.dataentity.entity.DynamicObject row : list.getRows()) {
            if (row.getLong("id") == 13001L) {
                receipts.add(((BigDecimal) row.get("entryentity.sumreceiptqty")).stripTrailingZeros());
            }
        }
        assertEquals(Arrays.asList(new BigDecimal(12), BigDecimal.ZERO), receipts);
    }

    @Test
    public void pickersOfPurchaseTypeAndMaterialAreFiltered() {
        // On row 0 of order 13001, the purchase type picker offers only 10053 and the material
        // picker only 10093.
        ListView purtypes = (ListView) run("open mal_order 13001", "f7 purtype 0");
        assertEquals(1, purtypes.getRows().size());
        assertEquals(10053L, purtypes.getRows().get(0).getLong("id"));
        ListView materials = (ListView) run("close", "f7 material 0");
        assertEquals(1, materials.getRows().size());
        assertEquals(10093L, materials.getRows().get(0).getLong("id"));
    }
}
