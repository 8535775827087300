/*
 * Drives the purchase-scheme edit form through command scripts passed to run and checks the
 * resulting entry rows, header total, opened child forms and database rows. Each test starts from
 * the same seeded data as user 9001. The helpers turn what the form shows into comparable text.
 * column reads one field from every goods row, sum reads the header total, and cartQty reads that
 * user's cart rows straight from the database. Expected prices, units and counts all come from
 * that seeded data, so changing the fixtures means changing these numbers.
 */
package kd.scm.mal.formplugin.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;

public class MalPurSchemeEditPluginTest extends MalTestCase {
    /**
     * Opens a new scheme prefilled with a name and two goods rows, given as JSON under goodsInfos.
     * The quantities 3 and 2 become amounts 54 and 136 in the prefill test, which means unit
     * prices of 18 and 68 and a total of 190.
     */
    private static final String NEW_SCHEME = "open mal_purscheme schemeName=文具补货 goodsInfos:=[{\"goodsId\":7001,\"qty\":3.0},{\"goodsId\":7011,\"qty\":2.0}]";

    /**
     * Runs before every test, so cartQty and the creator check can hard-code person 9001.
     */
    @Before
    public void asUser9001() {
        run("as 9001 100000");
    }

    /** "field of each goods row" as text, e.g. goods ids or quantities. */
    private static List<String> column(FormView view, String field) {
        // Keeps the row order of goodsentry, so assertions also check the order of the rows.
        List<String> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("goodsentry")) {
            Object v = row.get(field);
            // Reference fields compare by primary key. Decimals drop trailing zeros, so a stored
            // 3.000 reads "3", and null reads as an empty string. Any other field type fails the
            // BigDecimal cast.
            values.add(v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue())
                    : v == null ? "" : ((BigDecimal) v).stripTrailingZeros().toPlainString());
        }
        return values;
    }

    private static String sum(FormView view) {
        return decimalText(view, "sumtaxamount");
    }

    /**
     * Returns one entry per matching cart row. One value shows the goods sit on a single merged
     * row, and an empty list shows the goods are not in the cart.
     */
    private static List<Object> cartQty(long goodsId) {
        List<Object> qty = new ArrayList<>();
        Store.get().query("select fqty from t_mal_shopcartbill where fpersonid = 9001 and fgoodsid = " + goodsId, Collections.emptyList())
                .forEach(r -> qty.add(((BigDecimal) r.get("fqty")).stripTrailingZeros().toPlainString()));
        return qty;
    }

    @Test
    public void newSchemeIsPrefilledFromGoodsAndName() {
        FormView view = run(NEW_SCHEME);
        assertEquals("文具补货", view.getModel().getValue("name"));
        assertEquals(List.of("7001", "7011"), column(view, "goods"));
        assertEquals(List.of("6004", "6006"), column(view, "unit"));
        assertEquals(List.of("54", "136"), column(view, "taxamount"));
        assertEquals("190", sum(view));
    }

    @Test
    public void pickerAddsNewGoodsAndAddsToTheQuantityOfGoodsInTheScheme() {
        // Clears the stored price of 7011, so the 68 asserted later can only come from the sync
        // done when the goods are picked.
        Store.get().update("update t_pmm_prodmanage set ftaxprice = null where fid = 7011", Collections.emptyList());
        FormView view = run(NEW_SCHEME, "op addgoods", "select entryentity 2,3,6", "set qty 4 2", "set qty 5 3", "op returndata");
        assertEquals(List.of("7001", "7011", "14001"), column(view, "goods"));
        // Quantities returned for goods already in the scheme are added to them, not put in their
        // place. 7001 goes from 3 to 8 and 7011 from 2 to 3, while the new 14001 is appended with
        // 4.
        assertEquals(List.of("8", "3", "4"), column(view, "qty"));
        // the platform goods picked is synced into the goods archive from its platform
        assertEquals(0, new BigDecimal("68").compareTo((BigDecimal) Store.get().query(
                "select ftaxprice from t_pmm_prodmanage where fid = 7011", Collections.emptyList()).get(0).get("ftaxprice")));
        // A return with nothing selected adds no row and only gives a tip.
        FormView picker = run("op addgoods", "op returndata");
        assertEquals(List.of("请选择商品。"), picker.getRecords("tip"));
    }

    @Test
    public void goodsPickerOffersOwnAuditedEnabledGoodsOnSaleNotInTheSchemeAndAChangeSetsTheUnit() {
        FormView view = run(NEW_SCHEME, "op addgoods", "select entryentity 2", "op returndata");
        // The F7 on row 1 offers just 7002, because the other goods are already in the scheme or
        // fail the picker's filters.
        ListView picker = (ListView) run("f7 goods 1");
        assertEquals(1, picker.getRows().size());
        assertEquals(7002L, picker.getRows().get(0).get("id"));
        run("pick 7002");
        assertEquals(List.of("7001", "7002", "14001"), column(view, "goods"));
        assertEquals(List.of("6004", "6004", "6003"), column(view, "unit"));
        // After replacing the goods, row 1 keeps its quantity of 2, so its amount becomes 2 × 18 =
        // 36 under the new unit.
        assertEquals(List.of("54", "36", "25"), column(view, "taxamount"));
    }

    @Test
    public void quantityIsKeptWholeOnTheRowThatChanged() {
        FormView view = run(NEW_SCHEME, "set qty 2.7 1");
        // The fractional quantity does not survive, and the unchanged total of 190 confirms the
        // amounts were worked out from whole quantities.
        assertEquals(List.of("3", "2"), column(view, "qty"));
        assertEquals("190", sum(view));
    }

    @Test
    public void deleteRowAndSave() {
        FormView view = run(NEW_SCHEME, "select goodsentry 0", "op deleteentry", "op save");
        assertEquals(List.of("7011"), column(view, "goods"));
        assertEquals("136", sum(view));
        // Exactly one saved row with this name shows that the save stored a single scheme, with
        // the current user as creator.
        assertEquals(List.of(Collections.singletonMap("fcreatorid", 9001L)),
                Store.get().query("select fcreatorid from t_mal_purscheme where fname = '文具补货'", Collections.emptyList()));
    }

    @Test
    public void openShowsLivePricesAmountsAndTotal() {
        FormView view = run("open mal_purscheme 9401");
        assertEquals(List.of("16.5", "68"), column(view, "taxprice"));
        // The amounts are recomputed from live prices on open: 10 × 16.5 = 165 and 1 × 68 = 68,
        // for a total of 233.
        assertEquals(List.of("165", "68"), column(view, "taxamount"));
        assertEquals("233", sum(view));
        // That recomputation must not mark the form dirty, or closing an untouched scheme would
        // ask the user to save.
        assertTrue(!view.getModel().getDataChanged());
    }

    @Test
    public void addSelectedOrAllGoodsToTheCartAndRefreshTheShopCentre() {
        // The shop-centre cart count of 5 asserted below is measured after this seeded cart row is
        // removed.
        Store.get().update("delete from t_mal_shopcartbill where fid = 9204", Collections.emptyList());
        // The shop centre is opened first so its cartno badge can show whether adding from a
        // linked scheme refreshes it.
        FormView centre = run("open mal_newshopcenter", "tab tabap tab_purscheme");
        run("go list mal_purscheme", "link name 3", "op addcart");
        assertEquals(List.of("24"), cartQty(9301));
        assertEquals("5", centre.getControlState("cartno", "text"));
        run("open mal_purscheme 9401", "select goodsentry 1", "op addcart");
        // Only the selected row is added, so 7011 goes from 2 to 3 and 7001 keeps its earlier 3.
        assertEquals(List.of("3"), cartQty(7011));
        assertEquals(List.of("3"), cartQty(7001));
        run("select goodsentry", "op addcart");
        assertEquals(List.of("4"), cartQty(7011));
        // Adding all rows piles onto the existing cart rows: 7001 is 3 + 10 = 13 and 7011 is 3 + 1
        // = 4.
        assertEquals(List.of("13"), cartQty(7001));
    }

    @Test
    public void orderSelectedOrAllGoodsOpensTheCheckoutOrTheOrderRequest() {
        FormView view = run("open mal_purscheme 9401");
        FormView page = run("select goodsentry 1", "op toorder");
        assertEquals("mal_placeorder", page.getFormId());
        MalToPlaceOrderParam param = JSON.parseObject((String) page.getFormShowParameter().getCustomParam("MAL_TO_PLACEORDER_PARAM"),
                MalToPlaceOrderParam.class);
        // Only the selected goods line is passed to checkout, not the whole scheme.
        assertEquals(1, param.getMalToPlaceOrderItemList().size());
        assertEquals("XFS-20011", param.getMalToPlaceOrderItemList().get(0).getGoodsNumber());
        assertEquals("7", param.getMalToPlaceOrderItemList().get(0).getPlatform());
        // Turning on order requests in the system parameters sends the same action to
        // mal_orderrequest instead of checkout.
        Store.get().update("update t_mal_sysparam set fenableorderrequest = '1' where fid = 1", Collections.emptyList());
        run("close", "select goodsentry", "op toorder");
        assertEquals("mal_orderrequest", view.getLastChild().getFormId());
        assertTrue(((String) view.getLastChild().getFormShowParameter().getCustomParam("MAL_TO_PLACEORDER_PARAM")).contains("SELF-K35-BK05"));
        // A new, empty scheme opens no child form at all.
        assertNull(run("close", "open mal_purscheme", "op toorder").getLastChild());
    }

    @Test
    public void goodsDetailFromARow() {
        FormView detail = run("open mal_purscheme 9401", "link goods 1");
        assertEquals("mal_newproductdetail", detail.getFormId());
        assertEquals("XFS-20011", detail.getFormShowParameter().getCustomParam("productJdSku"));
        // The detail page is told it came from the scheme form through the origin parameter.
        assertEquals("mal_purscheme", detail.getFormShowParameter().getCustomParam("origin"));
    }
}
