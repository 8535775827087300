/*
 * Drives the purchasing mall cart form end to end through the shared test harness: each test opens
 * the cart as user 9001 in org 100000, replays user actions with run(), then checks the cart grid,
 * footer totals, records left on the view, child forms and database rows. Cart rows, addresses,
 * schemes, prices and stock come from data prepared by MalTestCase. Tests that change that data
 * with sql() before an action show which stored value drives the cart's response.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scm.mal.MalTestCase;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;

public class MalNewShopCartPluginTest extends MalTestCase {
    /**
     * Goods numbers of the five cart rows, in the order the cart shows them.
     */
    private static final String WRENCH = "XFS-20011";
    private static final String GLOVES = "XFS-31502";
    private static final String PEN = "SELF-K35-BK05";
    private static final String RED_PEN = "SELF-K35-RD05";
    private static final String OFF_SALE_PEN = "SELF-K35-BK07";

    /** 李四's cart: rows 0-1 鑫方盛 (wrench, gloves without stock), rows 2-4 晨光 (pen, red pen, pen off sale). */
    private FormView cart(String... params) {
        // The session switch must come before the open so the cart loads this user's rows for this
        // org; any extra params are appended as space-separated key=value words.
        return run("as 9001 100000", "open mal_newshopcart showtype=NewWindow " + String.join(" ", params));
    }

    private static List<String> column(FormView view, String field) {
        // A null field becomes "" so that rows with no text still line up by index with the other
        // columns.
        return view.getModel().getEntryEntity("cart_entryentity").stream().map(r -> r.getString(field) == null ? "" : r.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    public void openShowsRowsBySupplierWithInvalidLastTheAddressAndFiveSchemes() {
        // Adds four schemes modified on successive days after the existing scheme 9401, so the
        // scheme list should put them first, newest first.
        for (int i = 0; i < 4; i++) {
            sql("insert into t_mal_purscheme (fid, fname, fcreatorid, fmodifytime) values (" + (9990 + i) + ", 'S" + i + "', 9001, timestamp '2025-06-0" + (i + 1) + " 00:00:00')");
        }
        FormView view = cart();
        assertEquals(Arrays.asList(WRENCH, GLOVES, PEN, RED_PEN, OFF_SALE_PEN), column(view, "cart_number"));
        // The off-sale pen is still listed last but carries its own text, while the gloves row
        // shows no stock.
        assertEquals(Arrays.asList("", "无货", "", "", "已下架"), column(view, "noinventorytext"));
        assertEquals("比加入时降￥1.50", column(view, "cart_pricedesc").get(2));
        // The pen row's amount is 54 for a quantity of 3, so its unit price is 18; trailing zeros
        // of the decimal are stripped before comparing.
        assertEquals("54", column(view, "cart_amount").get(2).replaceAll("\\.0+$", ""));
        assertEquals("配送至：上海市浦东新区世纪大道100号", view.getControlState("labeurge", "text"));
        // Five entries are shown: the four new schemes in descending modify time, then scheme
        // 9401.
        assertEquals(Arrays.asList("S3 (9993)", "S2 (9992)", "S1 (9991)", "S0 (9990)", "办公用品 (9401)"),
                view.getControlState("purschemeflexap", "controls"));
        // User 3 has no default receiving address, so opening the cart fails with an error record.
        assertTrue(run("as 3 100000", "open mal_newshopcart").getRecords("error").contains("请维护默认收货地址。"));
    }

    @Test
    public void selectedQuantityAndAmountFollowRowGroupAllAndNone() {
        FormView view = cart();
        // Row 0 alone (the wrench, quantity 2) gives 136, i.e. 68 per wrench.
        run("select cart_entryentity 0");
        assertEquals("136", decimalText(view, "cart_select_amount"));
        // Selecting the whole supplier group of row 2 adds to the existing selection: 7 units and
        // 227 in all, so the group adds 91 beyond row 0's 136.
        run("row cart_entryentity 2", "click groupselectallbtn");
        assertEquals("7", decimalText(view, "cart_select_qty"));
        assertEquals("227", decimalText(view, "cart_select_amount"));
        // checkall toggles: the first call selects every row it counts (380.6 in all), the second
        // clears the selection back to 0.
        run("op checkall");
        assertEquals("380.6", decimalText(view, "cart_select_amount"));
        run("op checkall");
        assertEquals("0", decimalText(view, "cart_select_amount"));
    }

    @Test
    public void quantityChangeRecomputesTheAmountAndSavesTheCartRow() {
        FormView view = cart();
        // The quantity of row 2 goes from 3 to 5: 5 × 18 = 90, both in the row and in the selected
        // total because the row is selected.
        run("select cart_entryentity 2", "set cart_qty 5 2");
        assertEquals("90", column(view, "cart_amount").get(2).replaceAll("\\.0+$", ""));
        assertEquals("90", decimalText(view, "cart_select_amount"));
        // The changed quantity is written straight through to cart bill 9201, the pen row.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) rows("select fqty from t_mal_shopcartbill where fid = 9201").get(0).get("fqty")));
        // A zero quantity is refused: the cell keeps 5 and a tip is recorded.
        run("set cart_qty 0 2");
        assertEquals("5", column(view, "cart_qty").get(2));
        assertTrue(view.getRecords("tip").contains("商品数量必须大于0。"));
    }

    @Test
    public void aQuantityTakesItsLadderPriceIntoTheTotalsAndTheCheckout() {
        FormView view = cart();
        // At 12 units the pen moves to its ladder price of 16.5, so the amount is 12 × 16.5 = 198
        // rather than 12 × 18 = 216.
        run("select cart_entryentity 2", "set cart_qty 12 2");
        same("16.5", value(view, "cart_price", 2));
        same("198", value(view, "cart_amount", 2));
        assertEquals("198", decimalText(view, "cart_select_amount"));
        // Settling asks a question first; the checkout must receive the ladder-priced 198 as its
        // amount.
        FormView checkout = run("op acountnew", "confirm yes");
        assertEquals("198", checkout.getFormShowParameter().getCustomParam("param_amount"));
    }

    @Test
    public void deleteAfterYesDeletesCartRowsAndInvalidGoodsCanBeRemoved() {
        FormView view = cart();
        // Answering no to the delete question leaves all five stored cart rows of the user
        // untouched.
        run("select cart_entryentity 1,4", "op deleteselectentry", "confirm no");
        assertEquals(5, rows("select fid from t_mal_shopcartbill where fpersonid = 9001").size());
        run("op deleteselectentry", "confirm yes");
        // Rows 1 and 4 (gloves and the off-sale pen) are removed from both the grid and the table.
        assertEquals(Arrays.asList(WRENCH, PEN, RED_PEN), column(view, "cart_number"));
        assertEquals(3, rows("select fid from t_mal_shopcartbill where fpersonid = 9001").size());
        // Switching to the second address before understock changes which goods count as out of
        // stock; after the removal only the pen, cart bill 9201, is left.
        run("op staddress", "select entryentity 1", "op returndata", "op understock");
        assertEquals(Collections.singletonList(PEN), column(view, "cart_number"));
        assertEquals(Collections.singletonList(Collections.singletonMap("fid", 9201L)),
                rows("select fid from t_mal_shopcartbill where fpersonid = 9001"));
    }

    @Test
    public void settleAfterTheMonitorQuestionOpensTheCheckoutWithTheRowsAndComingBackRestoresTheCaption() {
        FormView view = cart();
        // Settling row 2 stops at the price monitor question, so no checkout is open until it is
        // answered.
        run("select cart_entryentity 2", "op acountnew");
        assertTrue(view.getChildren().isEmpty());
        FormView checkout = run("confirm yes");
        assertEquals("mal_placeorder", checkout.getFormId());
        // The checkout gets the selected rows as maps under the key "slectProd", with values as
        // strings.
        List<Map<String, Object>> rows = checkout.getFormShowParameter().getCustomParam("slectProd");
        assertEquals("7001", rows.get(0).get("cart_goods"));
        assertEquals("3", rows.get(0).get("cart_qty"));
        // Address 9101 is the default one shown on open; the amount is the pen's 3 × 18 = 54.
        assertEquals("9101", checkout.getFormShowParameter().getCustomParam("address"));
        assertEquals("54", checkout.getFormShowParameter().getCustomParam("param_amount"));
        run("close");
        // Closing the checkout sets the cart caption again as its last client action.
        assertEquals("client setCaption: [购物车]", view.getRecords().get(view.getRecords().size() - 1));
    }

    @Test
    public void settleIsRefusedWithoutSelectionSupplierOverTheSkuLimitForInvalidGoodsAndByABlockRule() {
        FormView view = cart();
        // Each refusal adds one message in order: no selection, then row 3 over the price monitor
        // threshold, then row 4 off sale.
        run("op acountnew", "select cart_entryentity 3", "op acountnew", "select cart_entryentity 4", "op acountnew");
        // With the e-commerce SKU limit at 1, settling two rows of one supplier is refused and the
        // message reports 2 against 1.
        sql("update t_pmm_ecadmit set fskulimitnum = 1 where fid = 302");
        run("select cart_entryentity 0,1", "op acountnew");
        // Clearing the supplier of cart bill 9202 and refreshing makes the settle check report bad
        // supplier data.
        sql("update t_mal_shopcartbill set fsupplierid = 0 where fid = 9202");
        run("op refreshcart", "select cart_entryentity 4", "op acountnew");
        List<String> messages = view.getRecords("message");
        assertEquals("请选择一条商品记录。", messages.get(0));
        assertTrue(messages.get(1).startsWith("部分商品超出了企业规定的监控阈值，禁止下单"));
        assertTrue(messages.get(2).endsWith("SELF-K35-BK07 晨光 按动中性笔 黑色 0.7mm 12支/盒：商品已下架。"));
        assertTrue(messages.get(3).startsWith("结算商品数不能超过电商限制数。（结算商品数：2；电商限制数：1）"));
        assertEquals("电商供应商数据异常，请检查电商授权。", messages.get(4));
        // None of the five refusals opens a checkout.
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    public void withOrderRequestsOnSettleOpensANewOrderRequest() {
        // With order requests enabled, settling opens an order request instead of the checkout,
        // with no question in between.
        sql("update t_mal_sysparam set fenableorderrequest = '1'");
        FormView request = run("as 9001 100000", "open mal_newshopcart", "select cart_entryentity 0", "op acountnew");
        assertEquals("mal_orderrequest", request.getFormId());
        // The parameter is the serialized order item list: goods 7011 with quantity 2 at platform
        // "7", without goods validation.
        assertEquals("{\"dptOrgId\":100000,\"malToPlaceOrderItemList\":[{\"compareId\":0,\"extFiledMap\":{},\"goodsId\":7011,"
                + "\"goodsNumber\":\"XFS-20011\",\"platform\":\"7\",\"qty\":2.0000000000}],\"validateGoodsForPlaceOrder\":false}",
                request.getFormShowParameter().getCustomParam("MAL_TO_PLACEORDER_PARAM"));
    }

    @Test
    public void changingTheAddressRefreshesTheRowsForItsRegion() {
        FormView view = cart();
        FormView list = run("op staddress");
        // The address list offers the user's two addresses, default first.
        assertEquals(Arrays.asList("上海市浦东新区世纪大道100号", "南京市玄武区中山路8号"), list.getModel().getEntryEntity("entryentity")
                .stream().map(r -> r.getString("address")).collect(Collectors.toList()));
        run("select entryentity 1", "op returndata");
        assertEquals("配送至：南京市玄武区中山路8号", view.getControlState("labeurge", "text"));
        // In the second address's region the wrench has no stock and the off-sale row shows as not
        // for sale.
        assertEquals("无货", column(view, "noinventorytext").get(0));
        assertEquals("不可售", column(view, "noinventorytext").get(4));
    }

    @Test
    public void schemeSpacesShowTheirRowsAndDeleteRowsAndSchemes() {
        FormView view = cart();
        // The often-buy space shows only the red pen; the space of scheme 9401 shows the pen and
        // the wrench.
        run("click oftenbuyflex");
        assertEquals(Collections.singletonList(RED_PEN), column(view, "cart_number"));
        run("click 9401");
        assertEquals(Arrays.asList(PEN, WRENCH), column(view, "cart_number"));
        // Deleting in a scheme space removes goods from the scheme, not cart rows: only goods 7001
        // stays in scheme 9401.
        run("select cart_entryentity 1", "op deleteselectentry", "confirm yes");
        assertEquals(Collections.singletonList(Collections.singletonMap("fgoodsid", 7001L)),
                rows("select fgoodsid from t_mal_purscheme_goods where fid = 9401"));
        run("select cart_entryentity 0", "op deleteselectentry", "confirm yes");
        // After the last goods of 9401 are deleted and scheme 9403 is deleted, only scheme 9402 of
        // this user remains, and the grid goes back to the five cart rows.
        run("click 9403", "op delscheme");
        assertEquals(Collections.singletonList(Collections.singletonMap("fid", 9402L)),
                rows("select fid from t_mal_purscheme where fcreatorid = 9001"));
        assertEquals(5, column(view, "cart_number").size());
        // A second delscheme with no scheme chosen is refused with a message.
        run("op delscheme");
        assertTrue(view.getRecords("message").contains("请选择要删除的套餐。"));
    }

    @Test
    public void theShopCentreOpensTheCartOnASchemeOrWithoutOne() {
        // The srcname and purschemeid params from the shop centre open the cart directly on a
        // scheme space or the often-buy space.
        assertEquals(Arrays.asList(PEN, WRENCH), column(cart("srcname=purscheme", "purschemeid=9401"), "cart_number"));
        assertEquals(Collections.singletonList(RED_PEN), column(cart("srcname=oftenbuy"), "cart_number"));
        // srcname=purscheme without a scheme id falls back to the plain cart and records no error.
        FormView withoutScheme = cart("srcname=purscheme");
        assertEquals(5, column(withoutScheme, "cart_number").size());
        assertFalse(output(), output().contains("error"));
    }

    @Test
    public void selectionIsSavedAsANewOrExistingSchemeAndAddedToOftenBuyUnlessItsSupplierIsFrozen() {
        FormView view = cart();
        // The first save has nothing selected and is refused; the second, after selecting rows 0
        // and 2, needs a name, and the name of the existing scheme writes into scheme 9401.
        run("op save_purscheme", "select cart_entryentity 0,2", "op save_purscheme", "op returndata", "set name 办公用品", "op returndata");
        assertTrue(view.getRecords("message").contains("请选择至少一条商品记录。"));
        assertEquals("[{fgoodsid=7001, fqty=13.0000000000}, {fgoodsid=7011, fqty=3.0000000000}]",
                rows("select fgoodsid, fqty from t_mal_purscheme_goods where fid = 9401 order by fgoodsid").toString());
        // A new name creates a scheme in status C; the two saves leave two success records.
        run("op save_purscheme", "set name 五金文具", "op returndata");
        assertEquals(Collections.singletonList(Collections.singletonMap("fstatus", "C")),
                rows("select fstatus from t_mal_purscheme where fname = '五金文具' and fcreatorid = 9001"));
        assertEquals(2, view.getRecords("success").size());
        // Adding rows 0 and 2 to often-buy puts goods 7001 and 7011 into scheme 9402 beside its
        // 7002.
        run("op add2oftenbuy");
        assertEquals("[{fgoodsid=7001}, {fgoodsid=7002}, {fgoodsid=7011}]",
                rows("select fgoodsid from t_mal_purscheme_goods where fid = 9402 order by fgoodsid").toString());
        // Once supplier 6012 is disabled, the same add is refused and its message (the second one
        // after the earlier selection message) ends with the wrench's number.
        sql("update t_bd_supplier set fenable = '0' where fid = 6012");
        run("op add2oftenbuy");
        assertTrue(view.getRecords("message").get(1).endsWith("XFS-20011"));
    }

    @Test
    public void rowLinksOpenThePriceMonitorLadderPricesAndTheGoodsDetail() {
        FormView view = cart();
        // The price monitor opens for the pen row; for row 0 there is no data, so only a tip
        // appears.
        FormView monitor = run("link comparedetail 2");
        assertEquals("mal_pricemonitordetail", monitor.getFormId());
        assertEquals("7001", monitor.getFormShowParameter().getCustomParam("goodsId"));
        run("close", "link comparedetail 0");
        assertEquals("暂无比价记录、同款商品、半年内的历史价格和本组织交易价数据。", view.getRecords("tip").get(0));
        // Ladder prices open for row 2 only; the link on row 0 opens nothing, so two children
        // remain.
        assertEquals("pbd_ladderprice", run("link viewladderprice 2").getFormId());
        run("close", "link viewladderprice 0");
        assertEquals(2, view.getChildren().size());
        // Self-run goods open their detail by productSelfId; platform goods pass productJdSku and
        // productsource instead.
        FormShowParameter self = run("link cart_name 2").getFormShowParameter();
        assertEquals("7001", self.getCustomParam("productSelfId"));
        run("go mal_newshopcart");
        FormShowParameter platform = run("link cart_name 0").getFormShowParameter();
        assertEquals(WRENCH, platform.getCustomParam("productJdSku"));
        assertEquals("7", platform.getCustomParam("productsource"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickerChecksTheChosenRowsLikeSettlingThenHandsThemBack() {
        // Opens the picker variant of the cart directly with the receipt id it checks against.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mal_newshopcart_select");
        p.setCustomParam("RECEIPT_ID", 9102L);
        run("as 9001 100000");
        FormView picker = FormView.open(p);
        // Stock is checked against receipt 9102, so the wrench is refused and the picker stays
        // open.
        picker.<CardEntry>getControl("cart_entryentity").userSelect(new int[] {0});
        picker.invokeOperation("returndata");
        assertFalse(picker.isClosed());
        assertTrue(picker.getRecords("message").get(0).endsWith("XFS-20011 世达 公制内六角扳手 9件套：库存不足。"));
        picker.<CardEntry>getControl("cart_entryentity").userSelect(new int[] {2});
        picker.invokeOperation("returndata");
        assertTrue(picker.isClosed());
        assertTrue(picker.getChildren().isEmpty());
        // After a valid choice the picker closes without opening checkout and hands back order
        // items: goods 7001, platform "1", quantity 3.
        List<MalToPlaceOrderItem> items = (List<MalToPlaceOrderItem>) picker.getReturnData();
        assertEquals(Collections.singletonList(7001L), items.stream().map(MalToPlaceOrderItem::getGoodsId).collect(Collectors.toList()));
        assertEquals("1", items.get(0).getPlatform());
        assertEquals(0, new BigDecimal("3").compareTo(items.get(0).getQty()));
    }
}
