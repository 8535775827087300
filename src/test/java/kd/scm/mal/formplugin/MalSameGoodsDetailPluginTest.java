/*
 * Tests the same-kind goods panel shown on a tab of a product detail page. Set-up loads fixture
 * data, opens the detail of self goods 7001 in a new window, switches to the same-kind tab and
 * keeps both the detail view and the panel view. Tests act on the panel through the text commands
 * given to run. They then check the panel's rows and recorded messages, the detail page's fields,
 * and the tables behind the cart, the compare list and the often-bought scheme.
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

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.MalTestCase;

public class MalSameGoodsDetailPluginTest extends MalTestCase {
    /**
     * The detail page stays referenced so tests can read fields such as the compare counter after
     * actions taken in the panel.
     */
    private FormView detail;
    private FormView same;

    @Before
    public void openTheSameKindTab() throws IOException {
        // Order matters: the panel view is looked up by its form id only after the tab switch that
        // shows it.
        detail = run("load example/productdetail2.json", "open mal_newproductdetail productsource=1 productSelfId=7001 showtype=NewWindow",
                "tab tabap samekindgoods_tab");
        same = run("go mal_samegoodsdetail");
    }

    /**
     * Reads cart lines of persons 1 and 2 in insert order by fid, skipping lines without goods, so
     * index 0 is the first line added; each call queries afresh and sees rows written by earlier
     * actions.
     */
    private static List<Map<String, Object>> cartRows() {
        return Store.get().query("select fgoodsid, fqty, ftaxprice from t_mal_shopcartbill where fgoodsid > 0 and fpersonid in (1, 2) order by fid",
                Collections.emptyList());
    }

    @Test
    public void listsTheOtherSuppliersGoodsWithPrice() {
        // Prices are compared with compareTo, so a stored 17.50 still matches 17.5 where equals
        // would fail on scale.
        assertEquals(2, same.getModel().getEntryRowCount("entryentity"));
        assertEquals("齐心办公供应商", same.getModel().getValue("supplier", 0));
        assertEquals(0, new BigDecimal("17.5").compareTo((BigDecimal) same.getModel().getValue("taxprice", 0)));
        assertEquals("区域集采", same.getModel().getValue("centralpurtype", 0));
        assertEquals("JDP-200011", same.getModel().getValue("number", 1));
        assertEquals("晨光", same.getModel().getValue("brandname", 1));
        assertEquals(0, new BigDecimal("19.8").compareTo((BigDecimal) same.getModel().getValue("taxprice", 1)));
        // opened without the goods list, only the empty panel shows
        assertFalse(run("open mal_samegoodsdetail").isVisible("flexpanelap2"));
    }

    @Test
    public void nameOpensThatGoodsDetail() {
        // Row 1 holds goods 8002, so its name link opens that goods' detail with source 9 and the
        // panel recorded as origin.
        run("link name 1");
        FormView opened = same.getLastChild();
        assertEquals("mal_newproductdetail", opened.getFormId());
        assertEquals("8002", opened.getFormShowParameter().getCustomParam("productSelfId"));
        assertEquals("9", opened.getFormShowParameter().getCustomParam("productsource"));
        assertEquals("mal_samegoodsdetail", opened.getFormShowParameter().getCustomParam("origin"));
        assertTrue(opened.getRecords().contains("client setCaption: [晨光 K35 中性笔 黑色 0.5mm 12支装]"));
    }

    @Test
    public void addToCompareCountsOnTheDetailPage() {
        // Adding row 1 writes a compare record for user 1 and goods 8002, and both the detail
        // page's counter and the row's flag change, so the count is shared between the two views.
        run("row entryentity 1", "op add_compare");
        assertTrue(QueryServiceHelper.exists("mal_compare", new QFilter("user", "=", 1L).and("goods", "=", 8002L).toArray()));
        assertEquals(1, detail.getModel().getValue("compare_num"));
        assertEquals(true, same.getModel().getValue("isincompare", 1));
    }

    @Test
    public void addToCartChecksStockAndAsksForPlatformGoods() {
        // Adding row 1 asks for confirmation, and answering no leaves the cart empty.
        run("row entryentity 1", "op addcart", "confirm no");
        assertTrue(cartRows().isEmpty());
        // The repeated add on row 1 is confirmed, then row 0 adds goods 8001 with no question, so
        // 8002 is the first cart line and 8001 the second, at 17.5.
        run("op addcart", "confirm yes", "row entryentity 0", "op addcart");
        assertEquals(8002L, cartRows().get(0).get("fgoodsid"));
        assertEquals(8001L, cartRows().get(1).get("fgoodsid"));
        assertEquals(0, new BigDecimal("17.5").compareTo((BigDecimal) cartRows().get(1).get("ftaxprice")));
        // own goods without stock are refused while stock is limited
        Store.get().update("update t_pmm_prodmanage set fstock = 0 where fid = 8001", Collections.emptyList());
        // Row 0 is still selected, so this add targets goods 8001, whose stock was just set to
        // zero; the tip is recorded and the cart keeps its two lines.
        run("op addcart");
        assertEquals("[商品库存不足，无法加入购物车。]", same.getRecords("tip").toString());
        assertEquals(2, cartRows().size());
    }

    @Test
    public void addToOftenBuy() {
        // Row 0's goods 8001 go into the scheme named 我的常买 of creator 1, and a success message is
        // recorded.
        run("row entryentity 0", "op add2oftenbuy");
        assertTrue(QueryServiceHelper.exists("mal_purscheme",
                new QFilter("creator", "=", 1L).and("name", "=", "我的常买").and("goodsentry.goods", "=", 8001L).toArray()));
        assertTrue(same.getRecords("success").get(0).endsWith("加入常买成功。"));
    }
}
