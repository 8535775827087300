/*
 * Drives the goods picker opened from a purchase row through the shell-style run commands, then
 * checks what it hands back to that row. A low-stock platform item needs a yes before it is taken.
 * Refused goods leave the picker open. An item added from its detail page still reaches the row.
 * Each test opens the purchase page over two plans and follows the pick link on one row, so the
 * picker's parent view is the purchase page whose rows are read back afterwards.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.mal.MalTestCase;

/**
 * The pick page (mal_pickgoods_v1) opened from a purchase row: row 1 (防护手套, no goods) lists the platform gloves,
 * row 3 (按动中性笔) the pens 7001, 7003 (off sale) and 7002.
 */
public class MalPickGoodsPluginTest extends MalTestCase {
    /**
     * Opens the purchase page and follows the pick link on the given row; the view returned is the
     * picker, and its parent is the purchase page.
     */
    private FormView pick(int row) {
        return run("open mal_purchase malPlanIds=[12101,12102] showtype=NewWindow", "link entryentity.pick_goods " + row);
    }

    private static String goods(FormView purchase, int row) {
        return purchase.getModel().getEntryRowEntity("entryentity", row).getString("cart_number");
    }

    @Test
    public void lowStockPlatformGoodsAskAndYesHandsTheirMappingToTheRow() {
        FormView page = pick(1);
        FormView purchase = (FormView) page.getParentView();
        assertFalse(page.isEnabled("header_admindivision"));
        run("select search_entryentity 0", "op add_purchase");
        assertEquals("该商品库存不足，确定要加入选购吗？", page.getPendingConfirm());
        // Answering no keeps the picker open with nothing handed back; only the repeat answered
        // yes closes it.
        run("confirm no");
        assertFalse(page.isClosed());
        run("op add_purchase", "confirm yes");
        assertTrue(page.isClosed());
        assertEquals("XFS-31502", goods(purchase, 1));
        // The row must carry the id of the mapping between the picked goods and the row's
        // material, read straight from the mapping table.
        List<Map<String, Object>> mapping = Store.get().query("select fid from t_pmm_prodmatmapping where fgoodsid = 9301 and fmaterialid = 12002",
                Collections.emptyList());
        assertEquals(mapping.get(0).get("fid"), purchase.getModel().getEntryRowEntity("entryentity", 1).getLong("goodsmapping_id"));
    }

    @Test
    public void goodsThatCannotBeBoughtOrOwnGoodsWithoutStockAreRefused() {
        FormView page = pick(3);
        run("select search_entryentity 1", "op add_purchase");
        assertEquals("SELF-K35-BK07 晨光 按动中性笔 黑色 0.7mm 12支/盒：商品已下架。", page.getRecords("error").get(0));
        // With the stock of goods 7002 set to 0, the own goods are refused outright with a tip
        // instead of a confirmation.
        Store.get().update("update t_pmm_prodmanage set fstock = 0 where fid = 7002", Collections.emptyList());
        run("select search_entryentity 2", "op add_purchase");
        assertEquals("商品库存不足，无法加入选购。", page.getRecords("tip").get(0));
        assertFalse(page.isClosed());
        // Opened on its own with a search text, the picker has no purchase row to fill, so adding
        // keeps it open and returns nothing.
        FormView alone = run("open mal_pickgoods_v1 searchText=按动中性笔", "select search_entryentity 0", "op add_purchase");
        assertFalse(alone.isClosed());
        assertTrue(alone.getRecords("returned").isEmpty());
    }

    @Test
    public void goodsTakenOnTheirDetailPageGoToTheRowAndClosingTheDetailKeepsThePage() {
        FormView page = pick(3);
        FormView purchase = (FormView) page.getParentView();
        // Closing the detail page opened from a goods name returns to the picker, which stays open
        // with its search visible.
        run("link searchgoods_name 2", "close");
        assertFalse(page.isClosed());
        assertTrue(page.isVisible("scmsearch"));
        run("go mal_pickgoods_v1", "link searchgoods_name 2", "op add_purchase");
        assertTrue(page.isClosed());
        assertEquals("SELF-K35-RD05", goods(purchase, 3));
    }
}
