/*
 * Exercises the purchase page built over purchase plans: opening, locking per plan entry,
 * selection totals, the mapping picker, links, clearing out-of-stock goods, deleting rows and
 * settling. Settling opens the checkout or an order request. Locks are read straight from the
 * mutex table, so each test can check which plan entries are held after an open, delete or close.
 * The helpers turn entry rows into plain strings so a whole column compares in one assertion.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;

/**
 * The purchase page (mal_purchase) over plans PL-12101 and PL-12102; its rows, by plan entry: 0 wrench (12112),
 * 1 gloves without goods (12113), 2 red pen (12114), 3 black pen (12111).
 */
public class MalPurchasePluginTest extends MalTestCase {
    private static final String OPEN = "open mal_purchase malPlanIds=[12101,12102] showtype=NewWindow";

    /**
     * Reads one field of every entry row as a string: null as empty, a referenced object as its
     * primary key, and a decimal without trailing zeros so 16.50 compares as 16.5.
     */
    private static List<String> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field)).map(v -> v == null ? ""
                : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString())
                .collect(Collectors.toList());
    }

    private static List<Object> pickerRows(FormView picker) {
        return ((ListView) picker).getRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    /**
     * Object ids of all held locks, sorted so the order of locking does not matter.
     */
    private static List<Object> locks() {
        return Store.get().query("select fobjectid from t_bos_mutex order by fobjectid", Collections.emptyList()).stream()
                .map(r -> r.get("fobjectid")).collect(Collectors.toList());
    }

    @Test
    public void openLocksThePlanRowsAndBuildsRowsFromPlansMappingsAndGoods() {
        FormView view = run(OPEN);
        assertEquals(Arrays.asList("12112", "12113", "12114", "12111"), column(view, "planentryid"));
        assertEquals(Arrays.asList("XFS-20011", "", "SELF-K35-RD05", "SELF-K35-BK05"), column(view, "cart_number"));
        assertEquals(Arrays.asList("3", "10", "5", "20"), column(view, "cart_qty"));
        assertEquals("16.5", column(view, "cart_price").get(3));
        assertEquals("按动中性笔", column(view, "cart_erpmatname").get(3));
        assertEquals("内六角扳手", column(view, "cart_erpmatname").get(0));
        assertEquals("上海市浦东新区张江路1号", view.getModel().getValue("address"));
        assertEquals("采购申请单", view.getModel().getValue("srcbilltype"));
        assertEquals(100000L, view.getModel().getValue("org_id"));
        assertEquals(7051L, view.getModel().getValue("currency_id"));
        // All four plan entries of both plans are locked on open, and only row 3 shows the ladder
        // price link.
        assertEquals(Arrays.asList("12111", "12112", "12113", "12114"), locks());
        assertEquals(Boolean.TRUE, view.getControlState("entryentity", "viewladderprice[3].visible"));
        assertEquals(Boolean.FALSE, view.getControlState("entryentity", "viewladderprice[2].visible"));
        // Opening only the second plan as user 3 of the same org reports a missing default receipt
        // address.
        assertTrue(run("close", "as 3 100000", "open mal_purchase malPlanIds=[12102]").getRecords("error").contains("请维护默认收货地址。"));
    }

    @Test
    public void aPlanInUseByAnotherUserIsRefusedAndTheSameSessionReleasesWhatItTook() {
        run("open mal_purchase malPlanIds=[12101] showtype=NewWindow");
        FormView second = run(OPEN);
        assertEquals(Arrays.asList("12111", "12112", "12113", "12114"), locks());
        // Another user opening a plan whose entries are held gets a notice naming the material and
        // the holder; confirming closes that page without touching the locks.
        FormView other = run("as 2 100000 张三", "open mal_purchase malPlanIds=[12101]");
        assertEquals("物料MAT-10091正在被管理员选购中，请稍后再试。", other.getPendingConfirm());
        run("confirm ok");
        assertTrue(other.isClosed());
        assertEquals(Arrays.asList("12111", "12112", "12113", "12114"), locks());
        // Closing the second page releases only what it locked itself, 12113 and 12114; 12111 and
        // 12112 stay with the first page until it closes.
        run("as 1 100000 管理员", "close");
        assertTrue(second.isClosed());
        assertEquals(Arrays.asList("12111", "12112"), locks());
        run("close");
        assertTrue(locks().isEmpty());
        assertNull(run("as 2 100000 张三", "open mal_purchase malPlanIds=[12102]").getPendingConfirm());
    }

    @Test
    public void selectionSelectAllAndQuantitiesDriveTheTotals() {
        FormView view = run(OPEN, "select entryentity 0,3");
        // Rows 0 and 3 hold 3 and 20 pieces, giving 23; at 68 per wrench and 16.5 per pen the
        // amount is 3 × 68 + 20 × 16.5 = 204 + 330 = 534.
        assertEquals("23", decimalText(view, "cart_select_qty"));
        assertEquals("534", decimalText(view, "cart_select_amount"));
        run("op checkall");
        // Select all adds the red pen row at 5 × 18 = 90 and the goods-less row at nothing, giving
        // 624; a second select all clears the selection.
        assertEquals("624", decimalText(view, "cart_select_amount"));
        run("op checkall");
        assertEquals("0", decimalText(view, "cart_select_amount"));
        run("select entryentity 3", "set cart_qty 9 3");
        // At 9 pieces the pen costs 18 instead of 16.5, so the amount is 9 × 18 = 162.
        assertEquals("18", column(view, "cart_price").get(3));
        assertEquals("162", decimalText(view, "cart_select_amount"));
        // 21 is above the maximum of 20, so the quantity goes back to 9 and a message states the
        // allowed range.
        run("set cart_qty 21 3");
        assertEquals("9", column(view, "cart_qty").get(3));
        assertTrue(view.getRecords("message").get(0).startsWith("数量请填写大于0且小于最大采购量20"));
    }

    @Test
    public void theMappingPickerOffersTheRowMaterialsMappingsAndTheRowTakesThePick() {
        FormView view = run(OPEN);
        FormView picker = run("link entryentity.goodsmapping_click 3");
        // Only mappings of the row's material are offered; picking 12204 switches the row to goods
        // marked as taken off sale.
        assertEquals(Arrays.asList(12201L, 12204L), pickerRows(picker));
        run("pick 12204");
        assertEquals("SELF-K35-BK07", column(view, "cart_number").get(3));
        assertEquals("已下架", column(view, "noinventorytext").get(3));
    }

    @Test
    public void linksOpenTheGoodsDetailAndTheLadderPricesAndANewAddressRechecksTheRows() {
        FormView view = run(OPEN);
        FormView detail = run("link cart_name 3");
        assertEquals("mal_newproductdetail", detail.getFormId());
        assertEquals("mal_purchase", detail.getFormShowParameter().getCustomParam("origin"));
        assertEquals("100000", detail.getFormShowParameter().getCustomParam("purchase_org"));
        FormView ladder = run("go mal_purchase", "link entryentity.viewladderprice 3");
        assertEquals(3, ladder.getModel().getEntryRowCount("tierentry"));
        same("16.5", ladder.getModel().getValue("tier_ladprice", 1));
        // A picked address re-checks the rows and the red pen becomes unavailable there;
        // refreshing the cart keeps that state.
        run("close", "op staddress", "select entryentity 1", "op returndata");
        assertEquals("北京市海淀区中关村大街2号", view.getModel().getValue("address"));
        assertEquals("不可售", column(view, "noinventorytext").get(2));
        run("op refreshcart");
        assertEquals("不可售", column(view, "noinventorytext").get(2));
    }

    @Test
    public void clearingOutOfStockGoodsEmptiesTheirRows() {
        FormView view = run(OPEN, "link entryentity.pick_goods 1", "select search_entryentity 0", "op add_purchase", "confirm yes");
        assertEquals("XFS-31502", column(view, "cart_number").get(1));
        // Only row 1, which took the low-stock platform goods, is emptied and loses its mapping;
        // the other rows keep their goods.
        run("op clear_nostock_goods");
        assertEquals(Arrays.asList("XFS-20011", "", "SELF-K35-RD05", "SELF-K35-BK05"), column(view, "cart_number"));
        assertEquals("", column(view, "goodsmapping").get(1));
    }

    @Test
    public void deletingRowsReleasesTheirLocksAndClosingTheRest() {
        FormView view = run(OPEN, "select entryentity 0", "op deleteentry");
        assertEquals(Arrays.asList("12113", "12114", "12111"), column(view, "planentryid"));
        assertEquals(Arrays.asList("12111", "12113", "12114"), locks());
        run("select entryentity 2", "op deleteentry");
        assertEquals(Arrays.asList("12113", "12114"), locks());
        run("close");
        assertTrue(locks().isEmpty());
    }

    @Test
    public void settleAfterTheMonitorQuestionOpensTheCheckoutAndAPlacedOrderReloadsThePlans() {
        // The monitor rule asks first; yes opens the checkout with the selected rows' source
        // entries, the address and the from-purchase flag.
        FormView view = run(OPEN, "select entryentity 0,3", "op acountnew");
        FormView checkout = run("confirm yes");
        assertEquals("mal_placeorder", checkout.getFormId());
        List<Map<String, Object>> rows = checkout.getFormShowParameter().getCustomParam("slectProd");
        assertEquals(Arrays.asList("12312", "12311"), rows.stream().map(r -> r.get("cart_entryid")).collect(Collectors.toList()));
        assertEquals("4601", checkout.getFormShowParameter().getCustomParam("address"));
        assertEquals("1", checkout.getFormShowParameter().getCustomParam("frompurchase"));
        // Placing the order and closing the shop centre reloads the plans: entry 12112 is gone and
        // the row of 12111 now shows 11.
        run("set qty2 9 0", "click makeorder", "confirm yes", "close", "go mal_newshopcenter", "close");
        assertEquals(Arrays.asList("12113", "12114", "12111"), column(view, "planentryid"));
        assertEquals("11", column(view, "cart_qty").get(2));
    }

    @Test
    public void settleOpensTheCheckoutWhenASelectedRowsGoodsIsGone() {
        run(OPEN, "select entryentity 0,3");
        sql("delete from t_pmm_prodmanage where fid = 7001");
        FormView checkout = run("op acountnew");
        assertEquals("mal_placeorder", checkout.getFormId());
        // Settle still opens the checkout when goods 7001 of a selected row has been deleted,
        // handing over an empty price comparison.
        assertEquals("{}", checkout.getFormShowParameter().getCustomParam("compareprice"));
    }

    @Test
    public void settleBelowTheMinimumIsRefusedBeforeTheMonitorRuleAsks() {
        // Cutting the pen to 1 falls below its minimum order quantity; this check runs before the
        // monitor rule, so nothing is pending and no child page opens.
        FormView view = run(OPEN, "select entryentity 0,3", "set cart_qty 1 3", "op acountnew");
        assertEquals("您所选择的商品的采购数量未达到起订量。 | 商品编码：SELF-K35-BK05。", view.getRecords("message").get(0));
        assertNull(view.getPendingConfirm());
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    public void settleOpensAnOrderRequestWhenTheyAreOn() {
        // With order requests switched on, settle opens an order request whose parameter names the
        // plan and entry each row came from.
        Store.get().update("update t_mal_sysparam set fenableorderrequest = '1' where fid = 1", Collections.emptyList());
        FormView request = run(OPEN, "select entryentity 0", "op acountnew");
        assertEquals("mal_orderrequest", request.getFormId());
        String param = request.getFormShowParameter().getCustomParam("MAL_TO_PLACEORDER_PARAM");
        assertTrue(param, param.contains("\"erpSourceBillType\":\"mal_plan\",\"erpSourceEntryId\":\"12112\",\"erpSourceId\":\"12101\""));
        assertEquals("mal_purchase", request.getFormShowParameter().getCustomParam("srctype"));
    }

    @Test
    public void settleIsRefusedWithoutGoodsByABlockRuleForShortOwnStockAndForGoodsTheOrgCannotSee() {
        // Refusals in turn: a selection without goods, a blocking monitor rule for the red pen,
        // short own stock once 7002 holds 3 of the 5 wanted, and goods whose pool org was moved
        // away.
        FormView view = run(OPEN, "select entryentity 1", "op acountnew");
        assertEquals("请至少选择一行有商品的行进行结算。", view.getRecords("message").get(0));
        run("select entryentity 2", "op acountnew");
        assertTrue(view.getRecords("message").get(1).startsWith("部分商品超出了企业规定的监控阈值，禁止下单"));
        Store.get().update("update t_pmm_prodmanage set fstock = 3 where fid = 7002", Collections.emptyList());
        run("op acountnew");
        assertEquals("以下商品库存不足，无法结算。 | SELF-K35-RD05\n", view.getRecords("message").get(2));
        Store.get().update("update t_pmm_prodpool_org set forgnameid = 100001 where fid = 7101", Collections.emptyList());
        run("select entryentity 3", "op acountnew");
        assertEquals("部分商品在当前组织下不可见，无法操作。 | SELF-K35-BK05", view.getRecords("message").get(3));
        assertTrue(view.getChildren().isEmpty());
    }

    @Test
    public void mappingsOfGoodsTheOrgCannotSeeAreSkipped() {
        // Moving the pool org away hides the black pen's goods, so its row falls back to mapping
        // 12204, the picker offers only that one, and the page stays open.
        Store.get().update("update t_pmm_prodpool_org set forgnameid = 100001 where fid = 7101", Collections.emptyList());
        FormView view = run(OPEN);
        assertEquals("12204", column(view, "goodsmapping").get(3));
        FormView picker = run("link entryentity.goodsmapping_click 3");
        assertEquals(Collections.singletonList(12204L), pickerRows(picker));
        assertFalse(view.isClosed());
    }
}
