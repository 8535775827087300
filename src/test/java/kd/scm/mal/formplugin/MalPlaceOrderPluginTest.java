/*
 * Drives the checkout page and checks how it groups goods by supplier, reprices on quantity and
 * address changes, fills the organisations and serves pickers and links. It also covers keeping
 * attachments, submitting and refusing a submit. The checkout opens in two ways: checkout builds
 * the shell command the cart uses, with a JSON item list under MAL_TO_PLACEORDER_PARAM, and
 * openWith hands over cart rows under slectProd the way the purchase page does. Both lead to the
 * same page, so each test uses whichever fits its data. Results are read from field values,
 * recorded messages, page cache and the tables a submit writes.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;

public class MalPlaceOrderPluginTest extends MalTestCase {
    /**
     * Own-mall pen with platform value 1 and 12 pieces; together with the single wrench of
     * platform value 7 it yields two supplier groups.
     */
    private static final String PEN = "{\"goodsId\":7001,\"goodsNumber\":\"SELF-K35-BK05\",\"platform\":\"1\",\"qty\":12}";
    private static final String WRENCH = "{\"goodsId\":7011,\"goodsNumber\":\"XFS-20011\",\"platform\":\"7\",\"qty\":1}";
    /**
     * The cart checkout of department 10001 with the pen and the wrench, shared by most tests.
     */
    private static final String CHECKOUT = checkout("10001", PEN, WRENCH);
    /**
     * Temp file download prefix: each attachment url is this prefix plus its uid, and the same
     * string is the key later removed from the temp file cache.
     */
    private static final String URL = "http://localhost/tempfile/download.do?configKey=redis.serverUrl&id=";

    /** The shell command that opens the checkout for a department with goods, as the cart's settle does. */
    private static String checkout(String dptOrgId, String... items) {
        // Items are joined with commas inside the JSON array, so each item passed in must already
        // be a complete JSON object string.
        return "open mal_placeorder fromCart=true showtype=NewWindow MAL_TO_PLACEORDER_PARAM={\"dptOrgId\":" + dptOrgId
                + ",\"malToPlaceOrderItemList\":[" + String.join(",", items) + "]}";
    }

    /**
     * A cart row as the checkout reads it from slectProd; every value is a string, the quantity
     * included.
     */
    private static Map<String, Object> cartRow(String goods, String number, String source, String qty) {
        Map<String, Object> row = new HashMap<>();
        row.put("cart_goods", goods);
        row.put("cart_number", number);
        row.put("cart_goodsource", source);
        row.put("cart_qty", qty);
        return row;
    }

    /** The cart's settle: its rows of the pen and the wrench, the department and the delivery address. */
    private static Map<String, Object> cartParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("slectProd", new ArrayList<>(Arrays.asList(cartRow("7001", "SELF-K35-BK05", "1", "12"),
                cartRow("7011", "XFS-20011", "7", "1"))));
        params.put("fromCart", "true");
        params.put("orgId", "10001");
        params.put("address", "4601");
        return params;
    }

    /** Opens the checkout as a caller that hands over cart rows (slectProd) does, and goes to it. */
    private FormView openWith(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_placeorder");
        parameter.setCustomParams(params);
        // The page is opened outside the shell and then made current with go, so later run
        // commands act on it.
        FormView.open(parameter);
        return run("go mal_placeorder");
    }

    @Test
    public void openGroupsTheCartRowsPerSupplierWithPricesFreightAndOrgs() {
        FormView view = openWith(cartParams());
        // The pen forms group 1 under supplier 7011 at 12 × 16.5 = 198; the wrench forms group 2
        // under supplier 6012, whose subtotal 76 includes freight 8, so the total is 198 + 76 =
        // 274.
        assertEquals(7011L, value(view, "supplier1"));
        same("16.5", value(view, "taxprice1", 0));
        same("198", value(view, "taxamount1", 0));
        assertEquals(10091L, value(view, "material1", 0));
        assertEquals(6012L, value(view, "supplier2"));
        same("8", value(view, "freight2"));
        same("76", value(view, "subtotalamount2"));
        same("274", value(view, "sumamount"));
        // Values in order: applicant, department, purchase org, receiving org, settlement org,
        // business type, receipt address and the from-cart flag.
        assertEquals(Arrays.asList(1L, 10001L, 100000L, 100000L, 100000L, 10031L, "4601", true),
                Arrays.asList(value(view, "reqperson"), value(view, "deporg"), value(view, "org"), value(view, "rcvorg"),
                        value(view, "settleorg"), value(view, "businesstype"), value(view, "receipt"), value(view, "fromcart")));
        // Only two groups are filled, so the third goods panel stays hidden.
        assertFalse(view.isVisible("goodspanelap3"));
    }

    @Test
    public void unknownGoodsOrNothingLeftToOrderShowsTheInitError() {
        // An item whose goods id is unknown fails the page's initialisation with a message naming
        // that id.
        FormView unknown = run(checkout("10001", "{\"goodsId\":99999,\"platform\":\"1\",\"qty\":1}"));
        assertEquals("初始化信息发生了错误：商品（id 99999）不存在或已被删除。。", unknown.getRecords("message").get(0));
        // the own pen is not in a pool of 华东分公司, the purchase org of 华东采购部
        FormView hidden = run(checkout("10003", PEN));
        assertEquals("初始化信息发生了错误：SELF-K35-BK05 晨光 按动中性笔 黑色 0.5mm 12支/盒：采购组织不可购买此商品。。",
                hidden.getRecords("message").get(0));
    }

    @Test
    public void quantityChangeRepricesAndANonPositiveOneIsPutBack() {
        // Two wrenches cost 2 × 68 = 136 and the freight of group 2 drops to 0, so the total
        // becomes 198 + 136 = 334.
        FormView view = run(CHECKOUT, "set qty2 2 0");
        same("0", value(view, "freight2"));
        same("334", value(view, "sumamount"));
        // Quantity 0 is refused and put back; 60 pens then take the ladder price 15 instead of
        // 16.5.
        run("set qty1 0 0", "set qty1 60 0");
        same("60", value(view, "qty1", 0));
        same("15", value(view, "taxprice1", 0));
    }

    @Test
    public void removingRowsKeepsAtLeastOne() {
        // Deleting with nothing selected is refused, and so is selecting every row of both groups,
        // because at least one row must remain.
        FormView view = run(CHECKOUT, "op deleteselectentry");
        assertEquals("请选择一条商品记录。", view.getRecords("message").get(0));
        run("select entryentity1 0", "select entryentity2 0", "op deleteselectentry");
        assertEquals("至少需要一条商品记录才能进行结算，不能全部删除。", view.getRecords("message").get(1));
        // After the yes the pen is gone: the wrench moves up to group 1 and the total is its 76
        // alone.
        run("select entryentity2", "op deleteselectentry", "confirm yes");
        assertEquals("XFS-20011", value(view, "goodsnum1", 0));
        same("76", value(view, "sumamount"));
    }

    @Test
    public void aNewOrPickedAddressRepricesStockAndFreight() {
        // A new receipt saved in admin division 320102 becomes the address id, its text shows in
        // the receipt control, and the wrench has no stock there.
        FormView view = run(CHECKOUT, "op addreceipt", "set name 南京仓", "set address 南京市玄武区中山路9号",
                "set admindivision 320102", "op save");
        assertEquals("320102", value(view, "addressid"));
        assertEquals("无货", value(view, "stockqty2", 0));
        assertEquals("南京市玄武区中山路9号", view.getControlState("receiptaddress", "text"));
        // Changing the receipt opens a list filtered by department org 10001; returning its fourth
        // row sets receipt 10141 of type B, and the wrench is in stock again.
        FormView list = run("op modifyreceipt");
        assertEquals("10001", list.getFormShowParameter().getCustomParam("query_org"));
        run("select entryentity 3", "op returndata");
        assertEquals(Arrays.asList("10141", "B", "有货"),
                Arrays.asList(value(view, "receipt"), value(view, "receipttype"), value(view, "stockqty2", 0)));
    }

    @Test
    public void orgsFollowThePurchaseOrgAndTheDepartment() {
        FormView view = openWith(cartParams());
        // Changing the purchase org moves the receiving org along while settlement and invoice
        // orgs stay; setting the settlement org then moves the invoice org and leaves the expense
        // org empty.
        run("set org 100001");
        assertEquals(Arrays.asList(100001L, 100000L, 100000L),
                Arrays.asList(value(view, "rcvorg"), value(view, "settleorg"), value(view, "invoiceorg")));
        run("set settleorg 100001");
        assertEquals(100001L, value(view, "invoiceorg"));
        assertNull(value(view, "expenseorg"));
        // Changing the department asks first: no keeps 10001, while yes refills the orgs from the
        // new department and filters the goods again.
        run("set deporg 10003", "confirm no");
        assertEquals(10001L, value(view, "deporg"));
        run("set deporg 10003", "confirm yes");
        // the orgs of 华东采购部; a personal receipt stays
        assertEquals(Arrays.asList(100001L, 100001L, 100000L, "4601"),
                Arrays.asList(value(view, "org"), value(view, "rcvorg"), value(view, "settleorg"), value(view, "receipt")));
        // the own pen is not sold to 华东分公司: only the wrench is left
        assertEquals("XFS-20011", value(view, "goodsnum1", 0));
    }

    @Test
    public void withoutDelegationTheDepartmentsCompanyServesAndAnApplicantNeedsADepartment() {
        // With every delegation deleted, the department's own company 100000 fills the purchase,
        // receiving and settlement orgs.
        Store.get().update("delete from t_org_delegation", Collections.emptyList());
        FormView view = run(checkout("10001", WRENCH));
        assertEquals(Arrays.asList(100000L, 100000L, 100000L), Arrays.asList(value(view, "org"), value(view, "rcvorg"),
                value(view, "settleorg")));
        // A new applicant brings in that applicant's department, 10002.
        run("set reqperson 2");
        assertEquals(10002L, value(view, "deporg"));
        // Removing the position record of user 1 leaves that applicant without a department, so
        // the page reports it and clears the purchase org.
        Store.get().update("delete from t_sec_userposition where fid = 1", Collections.emptyList());
        run("set reqperson 1");
        assertEquals("当前申请人所属部门异常，请联系管理员。", view.getRecords("message").get(0));
        assertNull(value(view, "org"));
    }

    @Test
    public void businessTypeAsksThenDefaultsEachRowsPurchaseType() {
        // Answering no to the business type change keeps 10031; setting a material in the meantime
        // leaves the row's purchase type at 10051.
        FormView view = run(CHECKOUT, "set businesstype 10032", "confirm no", "set material1 10093 0");
        assertEquals(10031L, value(view, "businesstype"));
        // the goods business type is kept: a material of another service attribute keeps the purchase type
        assertEquals(10051L, value(view, "purtype1", 0));
        run("set businesstype 10032", "confirm yes");
        // After yes every row gets the purchase type and line type defaulted for the new business
        // type, and the receiving org becomes required.
        assertEquals(Arrays.asList(10052L, 10042L, 10052L, 10042L), Arrays.asList(value(view, "purtype1", 0),
                value(view, "linetype1", 0), value(view, "purtype2", 0), value(view, "linetype2", 0)));
        assertEquals(true, view.getControlState("rcvorg", "mustInput"));
        // Choosing another purchase type derives the row's line type from it.
        run("set purtype1 10053 0");
        assertEquals(10043L, value(view, "linetype1", 0));
        // a material without the service attribute of the purchase type's line type clears the purchase type
        run("set material1 10092 0");
        assertNull(value(view, "purtype1", 0));
    }

    @Test
    public void goodsUseCostProjectAndTaxRateFollowPerRow() {
        FormView view = run(checkout("10001", PEN, WRENCH, "{\"goodsId\":7002,\"goodsNumber\":\"SELF-K35-RD05\",\"platform\":\"1\","
                + "\"qty\":2}"), "set goodsuse1 10111 0");
        // Goods use and cost project fill each other per row: a goods use brings its cost project,
        // a cost project brings its goods use, and clearing the cost project clears the goods use.
        assertEquals(10121L, value(view, "entrycostproject1", 0));
        run("set entrycostproject1 10122 0");
        assertEquals(10112L, value(view, "goodsuse1", 0));
        run("set entrycostproject1 null 0");
        assertNull(value(view, "goodsuse1", 0));
        // A header cost project is copied into every row of every group.
        run("set costproject 10121");
        assertEquals(Arrays.asList(10121L, 10121L, 10121L), Arrays.asList(value(view, "entrycostproject1", 0),
                value(view, "entrycostproject1", 1), value(view, "entrycostproject2", 0)));
        // A tax rate set on row 1 changes only that row, so row 0 keeps 13 and row 1 gets 6.
        run("set taxrateid1 10062 1");
        same("13", value(view, "taxrate1", 0));
        same("6", value(view, "taxrate1", 1));
    }

    @Test
    public void pickersOfferWhatTheRulesAllow() {
        run(CHECKOUT);
        // Each picker is filtered by the page's rules: two departments, one receiving org once the
        // purchase org is 100001, one purchase type, and the cost project tied to the chosen goods
        // use.
        assertEquals(2, ((ListView) run("f7 deporg")).getRows().size());
        run("close", "set org 100001");
        assertEquals(1, ((ListView) run("f7 rcvorg")).getRows().size());
        run("close");
        assertEquals(1, ((ListView) run("f7 purtype1 0")).getRows().size());
        run("close", "set goodsuse1 10111 0");
        assertEquals(10121L, ((ListView) run("f7 entrycostproject1 0")).getRows().get(0).get("id"));
        // Without a purchase org the material picker does not open; the checkout stays current and
        // asks for the purchase org.
        FormView view = run("close", "set org null", "f7 material1 0");
        assertEquals("mal_placeorder", view.getFormId());
        assertTrue(view.getRecords("tip").contains("请填写采购组织。"));
    }

    @Test
    public void linksOpenLadderPricesThePriceMonitorAndTheGoodsDetail() {
        Map<String, Object> params = cartParams();
        // Compare prices keyed by goods id; the pen's value 11 becomes the compareid of its
        // compare link.
        params.put("compareprice", "{\"7001\":\"11\",\"7011\":\"12\"}");
        FormView view = openWith(params);
        // The ladder price link passes the row's prices, which include 16.5.
        run("link entryentity1.viewladderprice1 0");
        assertEquals("pbd_ladderprice", view.getLastChild().getFormId());
        assertTrue(view.getLastChild().getFormShowParameter().<String>getCustomParam("ladderPrices").contains("16.5"));
        run("close", "link entryentity1.comparedetail1 0");
        assertEquals(11L, view.getLastChild().getFormShowParameter().<Long>getCustomParam("compareid").longValue());
        // the wrench has no price history nor same goods
        run("close", "link entryentity2.comparedetail2 0");
        assertEquals("暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。", view.getRecords("tip").get(0));
        // The goods name opens the goods detail with the goods number as its sku parameter.
        FormView detail = run("link goodsname2 0");
        assertEquals("mal_newproductdetail", detail.getFormId());
        assertEquals("XFS-20011", detail.getFormShowParameter().getCustomParam("productJdSku"));
    }

    @Test
    public void attachmentsAreKeptUntilSubmitAndAnUploadOrAnExpiredFileStopsIt() {
        // An attachment still uploading blocks the order.
        FormView view = run(CHECKOUT, "custom attachmentpanel uploading {\"uid\":\"u1\",\"name\":\"a.pdf\",\"url\":\"" + URL + "u1\"}",
                "click makeorder");
        assertEquals("附件上传中，请稍后再试。", view.getRecords("message").get(0));
        run("custom attachmentpanel upload {\"uid\":\"u1\",\"name\":\"a.pdf\",\"url\":\"" + URL + "u1\"}",
                "custom attachmentpanel upload {\"uid\":\"u2\",\"name\":\"b.doc\",\"url\":\"" + URL + "u2\"}",
                "custom attachmentpanel remove {\"uid\":\"u2\"}", "custom attachmentpanel mark {\"uid\":\"u1\",\"description\":\"报价\"}");
        // Pending uploads live in the page cache until submit: the removed u2 is gone and u1
        // carries its description.
        String pending = view.getPageCache().get("tempuploadurl");
        assertTrue(pending.contains("\"description\":\"报价\"") && !pending.contains("u2"));
        // Removing u1's temp file makes the submit fail while saving that attachment.
        CacheFactory.getCommonCacheFactory().getTempFileCache().remove(URL + "u1");
        run("click makeorder");
        assertEquals("附件 a.pdf 保存失败，请重新上传。", view.getRecords("error").get(0));
    }

    @Test
    public void submitSavesOneOrderPerPlatformPlacesThePlatformOrderAndEmptiesTheCart() {
        // Cart rows of user 1 for the two goods, which a successful submit must delete.
        Store.get().update("insert into t_mal_shopcartbill (fid, fpersonid, forgid, fgoodsid, fqty) values "
                + "(10901, 1, 100000, 7001, 12), (10902, 1, 100000, 7011, 1)", Collections.emptyList());
        FormView view = run(CHECKOUT, "custom attachmentpanel upload {\"uid\":\"u1\",\"name\":\"a.pdf\",\"url\":\"" + URL + "u1\"}",
                "click makeorder");
        assertTrue(view.getPendingConfirm().startsWith("您的订单包含运费"));
        // Both confirmations are answered yes, the first being the one about freight.
        run("confirm yes", "confirm yes");
        // Sorted by platform, so the own-mall order comes first with bill number MO- plus its id
        // and status B, and the platform order keeps freight 8 and total 76.
        List<Map<String, Object>> orders = rows("select fid, fbillno, fbillstatus, fplatform, fsupplierid, ffreight, fsumamount "
                + "from t_mal_order where fid > 100000 order by fplatform");
        assertEquals(2, orders.size());
        assertEquals(Arrays.asList("MO-" + orders.get(0).get("fid"), "B", "1", 7011L),
                Arrays.asList(orders.get(0).get("fbillno"), orders.get(0).get("fbillstatus"), orders.get(0).get("fplatform"),
                        orders.get(0).get("fsupplierid")));
        same("8", orders.get(1).get("ffreight"));
        same("76", orders.get(1).get("fsumamount"));
        List<Map<String, Object>> rows = rows("select e.fgoodsnum, e.fqty, e.forder_id, x.forderid from t_mal_orderentry e "
                + "left join t_pbd_xfsorder x on x.fid = e.forder_id where e.fid > 100000 order by e.fgoodsnum");
        // The pen row has order id 0 because no platform order belongs to it; the wrench row links
        // to the platform order record EC7000002.
        assertEquals(Arrays.asList("SELF-K35-BK05", 0L, "XFS-20011", "EC7000002"), Arrays.asList(rows.get(0).get("fgoodsnum"),
                rows.get(0).get("forder_id"), rows.get(1).get("fgoodsnum"), rows.get(1).get("forderid")));
        assertTrue(rows("select fid from t_mal_shopcartbill where fpersonid = 1 and fgoodsid > 0").isEmpty());
        // The single upload is saved once per order, giving two attachments.
        assertEquals(2, rows("select fid from t_bos_attachment where fformid = 'mal_order'").size());
        // The submit opens the shop centre with both order ids; closing it closes the checkout
        // with PLACED_ORDER as return data.
        FormView centre = view.getLastChild();
        assertEquals("mal_newshopcenter", centre.getFormId());
        assertEquals(2, centre.getFormShowParameter().<List<?>>getCustomParam("LINK_QUERY_PK_IDS").size());
        run("go mal_newshopcenter", "close");
        assertTrue(view.isClosed());
        assertEquals("PLACED_ORDER", view.getReturnData());
    }

    @Test
    public void submitStopsOnShortOwnStockAFreightNoAndADisableMonitorRule() {
        // 250 pens exceed own stock, so submit stops and lists the goods number; back at 12,
        // answering no to the freight question stops it as well.
        FormView view = run(CHECKOUT, "set qty1 250 0", "click makeorder");
        assertEquals("以下商品库存不足，无法下单。 | SELF-K35-BK05\n", view.getRecords("message").get(0));
        run("set qty1 12 0", "click makeorder", "confirm no");
        // The red pen alone trips a monitor rule that forbids ordering, and none of these submits
        // saves an order.
        FormView red = run(checkout("10001", "{\"goodsId\":7002,\"platform\":\"1\",\"qty\":1}"), "click makeorder", "confirm yes");
        assertTrue(red.getRecords("message").get(0).startsWith("部分商品超出了企业规定的监控阈值，禁止下单"));
        assertTrue(rows("select fid from t_mal_order where fid > 100000").isEmpty());
    }

    @Test
    public void aFailedSubmitShowsWhyAndSavesNothing() {
        // a material business type needs a material on every row: the wrench has none
        FormView view = run(CHECKOUT, "set businesstype 10032", "confirm yes", "click makeorder", "confirm yes", "confirm yes");
        assertEquals("抱歉，下单失败。 | 商品“世达 公制内六角扳手 9件套”请填写物料。", view.getRecords("message").get(0));
        // the platform has no stock in Nanjing: it refuses, and the own-mall order is not kept either
        run("set businesstype 10031", "confirm yes", "op addreceipt", "set name 南京仓", "set admindivision 320102", "op save",
                "click makeorder", "confirm yes", "confirm yes");
        assertEquals("抱歉，下单失败。 | 电商平台“鑫方盛”返回错误：sku XFS-20011 is out of stock in area 12_904_3373",
                view.getRecords("message").get(1));
        assertTrue(rows("select fid from t_mal_order where fid > 100000").isEmpty());
    }

    @Test
    public void fromAPurchaseApplicationTheMaximumQuantityIsOfferedOrMarked() {
        // Eight pens from entry 10162 of purchase application 10161; the application's remark
        // fills the page and the department is locked.
        Map<String, Object> row = cartRow("7001", "SELF-K35-BK05", "1", "8");
        row.put("cart_billtype", "pm_purapplybill");
        row.put("cart_billid", "10161");
        row.put("cart_entryid", "10162");
        Map<String, Object> params = new HashMap<>();
        params.put("slectProd", new ArrayList<>(Collections.singletonList(row)));
        params.put("frompurchase", "1");
        params.put("orgId", "10001");
        FormView view = openWith(params);
        assertEquals("六月办公用品计划", value(view, "remark"));
        assertFalse(view.isEnabled("deporg"));
        // Submitting above the application's maximum asks first: no marks the row as 3 over, yes
        // cuts the quantity to 5.
        run("click makeorder", "confirm no");
        assertEquals("下单量超3", value(view, "desc_qty1", 0));
        run("click makeorder", "confirm yes");
        same("5", value(view, "qty1", 0));
    }

    @Test
    public void aMaximumOfZeroStopsTheSubmitAlsoInTheTenthGroup() {
        JSONObject data = new JSONObject();
        JSONArray suppliers = new JSONArray();
        JSONArray goods = new JSONArray();
        JSONArray pools = new JSONArray();
        JSONArray entries = new JSONArray();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Ten of each per index i: supplier 10200 + i, goods 10220 + i, pool 10240 + i and
        // application entry 10260 + i; only entry 10 has a maximum of 0.
        for (int i = 1; i <= 10; i++) {
            suppliers.add(JSON.parseObject("{\"id\":" + (10200 + i) + ",\"name\":\"供应商" + i + "\"}"));
            goods.add(JSON.parseObject("{\"id\":" + (10220 + i) + ",\"number\":\"G" + i + "\",\"name\":\"商品" + i + "\",\"source\":\"1\","
                    + "\"taxprice\":10,\"taxrate\":13,\"supplier\":" + (10200 + i) + ",\"stock\":100,\"enable\":\"1\"}"));
            pools.add(JSON.parseObject("{\"id\":" + (10240 + i) + ",\"goods\":" + (10220 + i) + ",\"mallstatus\":\"1\",\"salestatus\":\"A\"}"));
            entries.add(JSON.parseObject("{\"id\":" + (10260 + i) + ",\"qty\":" + (i == 10 ? 0 : 5) + "}"));
            Map<String, Object> row = cartRow(String.valueOf(10220 + i), "G" + i, "1", "1");
            row.put("cart_billtype", "pm_purapplybill");
            row.put("cart_billid", "10280");
            row.put("cart_entryid", String.valueOf(10260 + i));
            rows.add(row);
        }
        data.put("bd_supplier", suppliers);
        data.put("pmm_prodmanage", goods);
        data.put("pmm_prodpool", pools);
        data.put("pm_purapplybill", JSON.parseArray("[{\"id\":10280,\"billentry\":" + entries + "}]"));
        // The entities are loaded keyed by entity name, so the goods, pools and application exist
        // before the page opens.
        Store.get().loadAll(data);
        Map<String, Object> params = new HashMap<>();
        params.put("slectProd", rows);
        params.put("frompurchase", "1");
        params.put("orgId", "10001");
        FormView view = openWith(params);
        // Each goods has its own supplier, so there are ten groups and the tenth holds supplier
        // 10210.
        assertEquals(10210L, value(view, "supplier10"));
        run("click makeorder");
        // The zero maximum of the tenth group's goods stops the submit at once, without a
        // confirmation.
        assertEquals("存在商品“商品10”的最大可申请数量为0，请重新下单。", view.getRecords("message").get(0));
    }
}
