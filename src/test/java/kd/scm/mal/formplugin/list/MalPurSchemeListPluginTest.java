/*
 * Tests the purchase-scheme list as user 9001 opens it from the shop centre. The list has one row
 * per goods line, so a scheme with two lines appears twice. Its checks cover live prices, amounts
 * and the per-scheme total, visibility limited to the user's own schemes, cart and checkout
 * actions on selected rows, the goods link, and F7 row merging. list() sets up the session and
 * parent shop-centre view that the cart test reads back.
 */
package kd.scm.mal.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;

public class MalPurSchemeListPluginTest extends MalTestCase {
    /** 李四's scheme list in the shop centre: rows 0-1 办公用品 (pen x10, wrench), 2 我的常买, 3 劳保用品. */
    private ListView list() {
        // The list must be reached from the shop centre so that getParentView in the cart test
        // returns that centre.
        run("as 9001 100000", "open mal_newshopcenter", "tab tabap tab_purscheme");
        return (ListView) run("go list mal_purscheme");
    }

    private static List<String> column(ListView list, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            Object v = row.get(field);
            // Decimals drop trailing zeros. Everything else goes through String.valueOf, so a null
            // field reads "null".
            values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return values;
    }

    @Test
    public void listShowsOnlyTheUsersSchemesWithLivePricesAndSums() {
        ListView list = list();
        assertEquals(List.of("9401", "9401", "9402", "9403"), column(list, "id"));
        assertEquals(List.of("16.5", "68", "18", "12.8"), column(list, "goodsentry.taxprice"));
        assertEquals(List.of("165", "68", "36", "307.2"), column(list, "goodsentry.taxamount"));
        // The scheme total repeats on every line of the same scheme: 9401 shows 233 on both rows,
        // and 9403 is 24 × 12.8 = 307.2.
        assertEquals(List.of("233", "233", "36", "307.2"), column(list, "sumtaxamount"));
        run("close", "as 2 100000");
        // User 2 sees only the scheme it owns.
        assertEquals(List.of("14201"), column((ListView) run("list mal_purscheme"), "id"));
    }

    @Test
    public void aSchemeWithoutGoodsLinesIsListedUnpriced() {
        sql("delete from t_mal_purscheme_goods where fid = 9403");
        ListView list = list();
        assertEquals(List.of("9401", "9401", "9402", "9403"), column(list, "id"));
        // With its goods lines gone, 9403 stays listed with an amount of 0 instead of dropping
        // out.
        assertEquals(List.of("165", "68", "36", "0"), column(list, "goodsentry.taxamount"));
        FormView page = run("select list 2,3", "op toorder");
        assertEquals("mal_placeorder", page.getFormId());
        // Ordering still works when a selected scheme has no goods, and the remaining row
        // contributes its goods.
        assertTrue(((String) page.getFormShowParameter().getCustomParam("MAL_TO_PLACEORDER_PARAM")).contains("SELF-K35-RD05"));
    }

    @Test
    public void addSelectedRowsToTheCartRefreshesTheShopCentre() {
        Store.get().update("delete from t_mal_shopcartbill where fid in (9201, 9202)", Collections.emptyList());
        ListView list = list();
        run("select list 0,1,2", "op addcart");
        List<String> qty = new ArrayList<>();
        Store.get().query("select fqty from t_mal_shopcartbill where fpersonid = 9001 and fgoodsid in (7001, 7002, 7011) order by fgoodsid",
                Collections.emptyList()).forEach(r -> qty.add(((BigDecimal) r.get("fqty")).stripTrailingZeros().toPlainString()));
        // The cart rows are ordered by goods id, for 7001, 7002 and 7011, so the values line up
        // with that order.
        assertEquals(List.of("10", "3", "1"), qty);
        // The badge is read from the parent shop centre, which shows that adding to the cart
        // refreshes it.
        assertEquals("5", ((FormView) list.getParentView()).getControlState("cartno", "text"));
    }

    @Test
    public void orderSelectedRowsOpensTheCheckoutWithoutValidatingAgain() {
        list();
        FormView page = run("select list 1,3", "op toorder");
        assertEquals("mal_placeorder", page.getFormId());
        String param = (String) page.getFormShowParameter().getCustomParam("MAL_TO_PLACEORDER_PARAM");
        // Only the goods of the selected lines are sent, so 9401's other line, SELF-K35-BK05, is
        // left out. Validation is turned off in the parameter passed to checkout.
        assertTrue(param, param.contains("\"goodsNumber\":\"XFS-20011\"") && param.contains("\"goodsNumber\":\"XFS-31502\"")
                && param.contains("\"validateGoodsForPlaceOrder\":false") && !param.contains("SELF-K35-BK05"));
    }

    @Test
    public void goodsNumberLinkOpensTheGoodsDetail() {
        list();
        FormView detail = run("link goods_number 2");
        assertEquals("mal_newproductdetail", detail.getFormId());
        // A self-managed goods line passes its id as productSelfId.
        assertEquals("7002", detail.getFormShowParameter().getCustomParam("productSelfId"));
    }

    @Test
    public void f7ListMergesTheRowsOfAScheme() {
        ListView f7 = (ListView) run("as 9001 100000", "list mal_purscheme f7");
        assertEquals(true, f7.getControlState("billlistap", "mergeRow"));
        // Only the F7 lookup merges rows. The normal list leaves mergeRow unset.
        assertEquals(null, ((ListView) run("list mal_purscheme")).getControlState("billlistap", "mergeRow"));
    }
}
