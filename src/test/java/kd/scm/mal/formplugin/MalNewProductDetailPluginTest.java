/*
 * Covers the main flows of the goods detail page mal_newproductdetail. These are loading own and
 * platform goods, switching variants by sale attribute labels, ladder prices, buy button states by
 * org and delivery region, add to cart, buy now under monitor rules, often-buy schemes, picking,
 * platform sync, and thumbnails and navigation. Tests open a goods through the constant commands,
 * run operations, then read the model, control states, recorded messages, or the cart and scheme
 * tables. The add_cart_btn text doubles as the reason a goods cannot be bought.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.MalTestCase;
import stub.ecplatform.EcPlatformServer;

public class MalNewProductDetailPluginTest extends MalTestCase {
    private static final String PEN = "open mal_newproductdetail productsource=1 productSelfId=7001 showtype=NewWindow";
    private static final String RED_PEN = "open mal_newproductdetail productsource=1 productSelfId=7002 showtype=NewWindow";
    private static final String WRENCH = "open mal_newproductdetail productsource=7 productJdSku=XFS-20011 showtype=NewWindow";

    /**
     * Reads the text from the button's metadata state, which the page rewrites to say why buying
     * is blocked, as the tests below show.
     */
    private static String buyButton(FormView view) {
        return String.valueOf(((Map<?, ?>) view.getControlState("add_cart_btn", "metadata")).get("text"));
    }

    /**
     * Cart rows of users 1 and 2 that have a goods set, in insertion order, so index 0 is the
     * first row written.
     */
    private static List<Map<String, Object>> cartRows() {
        return Store.get().query("select fgoodsid, forgid, fqty, ftaxprice from t_mal_shopcartbill where fgoodsid > 0 and fpersonid in (1, 2) order by fid",
                Collections.emptyList());
    }

    /**
     * Reads the first item of the JSON order parameter handed to the checkout page.
     */
    private static JSONObject orderParam(FormView order) {
        return JSON.parseObject(order.getFormShowParameter().<String>getCustomParam("MAL_TO_PLACEORDER_PARAM"))
                .getJSONArray("malToPlaceOrderItemList").getJSONObject(0);
    }

    @Test
    public void openOwnGoodsShowsItAndLoadsTheSections() {
        FormView view = run(PEN);
        // The page shows the goods name as caption and starts addqty at 2; opening also records a
        // browsing history row and embeds the recommend page as the last child.
        assertTrue(view.getRecords().contains("client setCaption: [晨光 按动中性笔 黑色 0.5mm 12支/盒]"));
        assertEquals(0, new BigDecimal("18").compareTo((BigDecimal) view.getModel().getValue("price")));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("addqty")));
        assertEquals("200", view.getModel().getValue("availableqty"));
        assertEquals("self/k35-bk-2.jpg", view.getControlState("imageap2", "url"));
        assertEquals("self/k35.mp4", view.getControlState("videoap", "src"));
        assertEquals("降价", view.getControlState("pricedown", "text"));
        assertEquals("晨光文具供应商", view.getControlState("supplier", "text"));
        assertEquals("书写工具", view.getModel().getValue("categoryname"));
        assertEquals("{zh_CN=商品评价（2）}", String.valueOf(((Map<?, ?>) view.getControlState("tabcomment", "metadata")).get("text")));
        assertTrue(String.valueOf(view.getControlState("similar_container", "controls")).contains("红色 (attrvalue-0-attr_2)"));
        assertEquals("mal_recommendgoods_v1", view.getLastChild().getFormId());
        assertEquals("加入购物车", buyButton(view));
        assertTrue(QueryServiceHelper.exists("mal_browsinghistory", new QFilter("user", "=", 1L).and("goods", "=", 7001L).toArray()));
    }

    @Test
    public void platformGoodsTakesNamePriceAndStockFromThePlatform() throws IOException {
        // The stub price is raised before opening, which shows that the displayed price comes from
        // the platform.
        EcPlatformServer.catalogue().getJSONObject("7").getJSONArray("goods").getJSONObject(0).put("price", 59);
        FormView view = run(WRENCH);
        // The displayed name is followed by a tab and the model code.
        assertEquals("世达 公制内六角扳手 9件套\t09101", view.getControlState("name", "text"));
        assertEquals(0, new BigDecimal("59").compareTo((BigDecimal) view.getModel().getValue("price")));
        assertEquals("有货", view.getControlState("stock", "text"));
        assertEquals("鑫方盛供应商", view.getControlState("supplier", "text"));
    }

    @Test
    public void unknownGoodsOrNoDeliveryAddressForPlatformGoodsGiveTheError() {
        // An unknown SKU gives the data error; user 3 has no complete default address, so platform
        // goods refuse to open for them.
        run("open mal_newproductdetail productsource=7 productJdSku=XFS-99999");
        assertTrue(output().contains("error: 商品数据异常或已被删除，请联系管理员检查。"));
        FormView view = run("as 3 100000", WRENCH);
        assertEquals("[请检查默认收货地址并维护完整，再重新进入此页面。]", view.getRecords("error").toString());
    }

    @Test
    public void saleAttributeLabelSwitchesTheVariantOrTips() {
        FormView view = run(PEN, "click attrvalue-0-attr_2");
        assertEquals("SELF-K35-RD05", view.getModel().getValue("product_pk"));
        assertEquals("5", view.getModel().getValue("availableqty"));
        // No variant matches the new attribute value, so the page gives a tip and stays on the red
        // variant.
        run("click attrvalue-1-attr_4");
        assertEquals("[不存在对应相似商品。]", view.getRecords("tip").toString());
        assertEquals("SELF-K35-RD05", view.getModel().getValue("product_pk"));
    }

    @Test
    public void quantityFollowsTheLadderPriceAndNonPositiveIsPutBack() {
        // 20 falls in the 10-49 tier priced 16.5, which the ladder detail marks as current;
        // setting 0 puts back the earlier 20.
        FormView view = run(PEN, "set addqty 20");
        assertEquals(0, new BigDecimal("16.5").compareTo((BigDecimal) view.getModel().getValue("ladprice")));
        assertTrue(String.valueOf(view.getControlState("ladderprice_detail", "content")).contains("<p class=\"current\">10-49 盒：¥ 16.5</p>"));
        run("set addqty 0");
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) view.getModel().getValue("addqty")));
    }

    @Test
    public void orgAndOffSaleVariantDisableTheBuyButton() {
        // Org 100001 may not buy, so the button is disabled and the org is passed on as
        // purchase_org.
        FormView view = run(PEN, "set header_org 100001");
        assertEquals("该组织不可售，逛逛其他", buyButton(view));
        assertFalse(view.isEnabled("add_cart_btn"));
        assertEquals("100001", view.getFormShowParameter().getCustomParam("purchase_org"));
        run("set header_org 100000");
        assertEquals("加入购物车", buyButton(view));
        assertTrue(view.isEnabled("add_cart_btn"));
        run("click attrvalue-1-attr_4");
        assertEquals("商品已下架，逛逛其他", buyButton(view));
    }

    @Test
    public void deliveryRegionRebuildsStockAndTheBuyButton() {
        // Region 320102 has no stock, 440305 lies outside the sale area and 110108 can be sold;
        // the chosen region is copied into header_admindivision.
        FormView view = run(WRENCH, "set admindivisionfield 320102");
        assertEquals("无货", view.getControlState("stock", "text"));
        assertEquals("商品已售罄，逛逛其他", buyButton(view));
        run("set admindivisionfield 440305");
        assertEquals("该区域不可售，逛逛其他", buyButton(view));
        assertEquals("440305", view.getModel().getValue("header_admindivision"));
        run("set admindivisionfield 110108");
        assertEquals("有货", view.getControlState("stock", "text"));
        assertEquals("加入购物车", buyButton(view));
        // the own goods is sold in Shanghai only
        assertEquals("该区域不可售，逛逛其他", buyButton(run(RED_PEN)));
    }

    @Test
    public void addToCartWritesTheRowAndAddsToItsQuantity() {
        // Two adds of 2 merge into one row of 4; adding 8 more reaches 12, which drops the price
        // to the 10-49 tier of 16.5, and user 2 gets a separate row.
        FormView view = run(PEN, "op addcart", "op addcart");
        assertEquals(1, cartRows().size());
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) cartRows().get(0).get("fqty")));
        assertEquals(0, new BigDecimal("18").compareTo((BigDecimal) cartRows().get(0).get("ftaxprice")));
        assertEquals("4", view.getControlState("cartno", "text"));
        run("set addqty 8", "op addcart");
        assertEquals(0, new BigDecimal("16.5").compareTo((BigDecimal) cartRows().get(0).get("ftaxprice")));
        run("as 2 100000", PEN, "op addcart");
        assertEquals(2, cartRows().size());
    }

    @Test
    public void addToCartChecksMinimumQuantityAndStock() {
        // Quantity 1 is below the minimum order quantity; the red variant refuses short stock
        // outright, while the platform goods asks first and adds only after yes.
        run(PEN, "set addqty 1", "op addcart");
        assertTrue(output().contains("error: 未达到最小订货量要求，添加购物车失败。"));
        FormView red = run(RED_PEN, "set addqty 10", "op addcart");
        assertEquals("[商品库存不足，无法加入购物车。]", red.getRecords("tip").toString());
        FormView wrench = run(WRENCH, "set addqty 25", "op addcart", "confirm no");
        assertTrue(cartRows().isEmpty());
        run("op addcart", "confirm yes");
        assertEquals("[该商品库存不足，确定要加入购物车吗？ [YesNo], 该商品库存不足，确定要加入购物车吗？ [YesNo]]",
                wrench.getRecords("confirm").toString());
        assertEquals(7011L, cartRows().get(0).get("fgoodsid"));
    }

    @Test
    public void buyNowAsksOnNotifyRuleThenOpensCheckoutWithTheQuantity() {
        // Quantity 12 trips a notify-type monitor rule, so buy now asks first and only then opens
        // checkout with the goods and quantity.
        FormView view = run(PEN, "set addqty 12", "op directbuy");
        assertTrue(view.getPendingConfirm().startsWith("部分商品超出了企业规定的监控阈值，请谨慎操作。"));
        run("confirm yes");
        FormView order = view.getLastChild();
        assertEquals("mal_placeorder", order.getFormId());
        assertEquals(7001L, orderParam(order).getLongValue("goodsId"));
        assertEquals(0, new BigDecimal("12").compareTo(orderParam(order).getBigDecimal("qty")));
        // With order requests enabled, buy now opens mal_orderrequest instead, and the item
        // carries the goods number.
        Store.get().update("update t_mal_sysparam set fenableorderrequest = '1'", Collections.emptyList());
        run(WRENCH, "op directbuy");
        // run() with no commands returns the current view, here the form just opened.
        assertEquals("mal_orderrequest", run().getFormId());
        assertEquals("XFS-20011", orderParam(run()).getString("goodsNumber"));
    }

    @Test
    public void buyNowIsBlockedByDisableRuleAndByStock() {
        // A disable-type rule blocks the red variant and short stock blocks the platform goods;
        // neither opens checkout.
        FormView red = run(RED_PEN, "op directbuy");
        assertTrue(red.getRecords("message").get(0).startsWith("部分商品超出了企业规定的监控阈值，禁止下单"));
        FormView wrench = run(WRENCH, "set addqty 25", "op directbuy");
        assertEquals("您所选择的商品状态异常，无法结算。 | XFS-20011 世达 公制内六角扳手 9件套：库存不足。", wrench.getRecords("message").get(0));
        assertTrue(red.getChildren().stream().noneMatch(child -> "mal_placeorder".equals(child.getFormId())));
    }

    @Test
    public void oftenBuyPurchaseSelectionAndPlatformSync() {
        // Adding twice with quantity 3 puts the goods once into a scheme named 我的常买 with quantity
        // 6.
        run(PEN, "set addqty 3", "op add2oftenbuy", "op add2oftenbuy");
        DynamicObject scheme = QueryServiceHelper.queryOne("mal_purscheme", "name,goodsentry.goods,goodsentry.qty",
                new QFilter("creator", "=", 1L).toArray());
        assertEquals("我的常买", scheme.getString("name"));
        assertEquals(0, new BigDecimal("6").compareTo(scheme.getBigDecimal("goodsentry.qty")));
        // In pick mode add_purchase closes the page and returns the goods id.
        FormView pick = run("open mal_newproductdetail productsource=1 productSelfId=7001 origin=mal_pickgoods_v1");
        run("op add_purchase");
        assertTrue(pick.isClosed());
        assertEquals(7001L, pick.getReturnData());
        // Unsynced platform goods show the sync button instead of add to cart; syncing creates the
        // goods record.
        FormView laptop = run("open mal_newproductdetail productsource=2 productJdSku=100012043978");
        assertTrue(laptop.isVisible("btn_ec_sync"));
        assertFalse(laptop.isVisible("add_cart_btn"));
        run("op async_ec_sync");
        assertTrue(QueryServiceHelper.exists("pmm_prodmanage", new QFilter("number", "=", "100012043978").toArray()));
    }

    @Test
    public void thumbnailsVideoCartSupplierSearchLadderPricesAndRefresh() {
        // Clicking a thumbnail swaps the main image and hides the video until the video button is
        // clicked.
        FormView view = run(PEN, "click imageap3");
        assertEquals("self/k35-bk-3.jpg", view.getControlState("imageap", "url"));
        assertFalse(view.isVisible("videoap"));
        run("click beforevideobtn");
        assertTrue(view.isVisible("videoap"));
        run("click supplier");
        assertEquals("晨光文具供应商", view.getLastChild().getFormShowParameter().getCustomParam("searchText"));
        run("go mal_newproductdetail", "op viewladderprice");
        assertEquals("pbd_ladderprice", view.getLastChild().getFormId());
        assertEquals(3, view.getLastChild().getModel().getEntryRowCount("tierentry"));
        same("16.5", view.getLastChild().getModel().getValue("tier_ladprice", 1));
        run("close", "click mycartflex");
        assertEquals("mal_newshopcart", view.getLastChild().getFormId());
        // updateview reloads the page, keeps the chosen variant and selects the detail tab.
        run("go mal_newproductdetail", "click attrvalue-0-attr_2", "op updateview");
        assertEquals("SELF-K35-RD05", view.getModel().getValue("product_pk"));
        assertEquals("tabdetail", view.getControlState("tabap", "current"));
    }
}
