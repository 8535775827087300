/*
 * Drives the external-platform goods search page mal_ecsearch_v1 against the stub platform server.
 * The page opens on source '2' with six catalogue rows. Each test then selects rows and runs one
 * flow: select all, add to cart or compare, sync one or several rows into pmm_prodmanage goods,
 * upload to an audit form, filter to unsynced goods, re-sync changed catalogue data, or show
 * platform errors. The helpers read grid columns, load a goods by SKU number and reach into the
 * stub catalogue, so a test can change what the platform returns.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import stub.ecplatform.EcPlatformServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.MalTestCase;

public class MalEcSearchV1PluginTest extends MalTestCase {

    /**
     * Collects one field from every search_entryentity row in row order, so index i matches grid
     * row i.
     */
    private static List<String> column(FormView view, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection("search_entryentity")) {
            values.add(row.getString(field));
        }
        return values;
    }

    /**
     * Loads only the id of the goods whose number equals the SKU; null means that SKU was never
     * synced.
     */
    private static DynamicObject goods(String sku) {
        return BusinessDataServiceHelper.loadSingle("pmm_prodmanage", "id", new QFilter("number", "=", sku).toArray());
    }

    /**
     * Returns the stub catalogue's live JSON object for source '2', so a put on it changes what
     * later searches and syncs receive.
     */
    private static JSONObject catalogueGoods(int index) throws IOException {
        return EcPlatformServer.catalogue().getJSONObject("2").getJSONArray("goods").getJSONObject(index);
    }

    @Test
    public void openListsThePlatformsGoodsAndSelectAllSwapsIcons() {
        FormView view = run("open mal_ecsearch_v1");
        assertEquals("2", view.getModel().getValue("ec_search_source"));
        assertEquals(6, column(view, "searchgoods_sku").size());
        assertEquals("100012043978", column(view, "searchgoods_sku").get(0));

        // The unselect icon selects all six rows and is replaced by the select icon; clicking that
        // icon clears the selection and brings the first icon back.
        run("click vector_unselect");
        EntryGrid grid = view.getControl("search_entryentity");
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, grid.getSelectRows());
        assertTrue(view.isVisible("vector_select"));
        assertFalse(view.isVisible("vector_unselect"));
        run("click vector_select");
        assertEquals(0, grid.getSelectRows().length);
        assertTrue(view.isVisible("vector_unselect"));

        // Changing the source reloads the grid from that platform, which here has two rows.
        run("set ec_search_source 7");
        assertEquals("[XFS-20011, XFS-31502]", column(view, "searchgoods_sku").toString());
    }

    @Test
    public void addToCartAndCompareSyncFirstOnlyWithThePermission() {
        FormView view = run("open mal_ecsearch_v1", "row search_entryentity 1", "click add_cart_btn_list", "click add_compare_list");
        // For a user with the sync permission, adding row 1 to the cart first creates the goods,
        // so its id fills the row's searchgoods_pk cell.
        Object paper = goods("100008348542").getPkValue();
        assertEquals(String.valueOf(paper), column(view, "searchgoods_pk").get(1));
        assertEquals(1, rows("select fid from t_mal_shopcartbill where fpersonid = 1 and fgoodsid = " + paper).size());
        run("row search_entryentity 3", "click add_compare_list");
        assertEquals("[{fgoodsid=" + paper + "}, {fgoodsid=" + goods("100016034394").getPkValue() + "}]",
                rows("select fgoodsid from t_mal_compare where fuserid = 1 order by fid").toString());

        // User 2 in org 100000 has no sync permission, so both actions stop with an error and the
        // goods of row 2 is never created.
        run("as 2 100000", "row search_entryentity 2", "click add_compare_list");
        assertTrue(output().contains("error: 外部商品需同步后再对比，您没有同步权限，无法对比。"));
        run("click add_cart_btn_list");
        assertTrue(output().contains("error: 外部商品需同步后再加入购物车，您没有同步权限，无法直接加购。"));
        assertEquals(null, goods("100004325476"));
    }

    @Test
    public void syncFocusedRowAndSelectedRowsInTheBackground() {
        FormView view = run("open mal_ecsearch_v1", "row search_entryentity 0", "op ec_sync");
        DynamicObject goods = goods("100012043978");
        assertEquals(String.valueOf(goods.getPkValue()), column(view, "searchgoods_pk").get(0));
        assertEquals("2", goods.getString("source"));
        assertEquals(0, new BigDecimal("5299").compareTo(goods.getBigDecimal("taxprice")));
        assertEquals("台", goods.getString("unit.name"));
        assertEquals(6011L, goods.getLong("supplier.id"));
        assertEquals(2, goods.getDynamicObjectCollection("saleattrentry").size());

        // Rows 3 and 5 are synced in the background and research refreshes the pk column; row 4
        // was not selected, so its cell stays empty.
        run("select search_entryentity 3 5", "op async_ec_sync", "op research");
        assertFalse(column(view, "searchgoods_pk").get(3).isEmpty());
        assertFalse(column(view, "searchgoods_pk").get(5).isEmpty());
        assertTrue(column(view, "searchgoods_pk").get(4).isEmpty());
    }

    @Test
    public void uploadSyncsTheUnsyncedAndOpensTheAuditWithAllSelected() {
        // Uploading with no row selected only gives a tip.
        FormView view = run("open mal_ecsearch_v1", "op ec_upload");
        assertEquals("[请选择至少一行数据进行操作。]", view.getRecords("tip").toString());

        // Row 0 is synced and row 1 is not; the upload syncs row 1 and then opens pmm_ecprodaudit
        // with biztype '1', holding both goods in row order.
        run("row search_entryentity 0", "op ec_sync", "select search_entryentity 0 1", "op ec_upload");
        FormView audit = view.getLastChild();
        assertEquals("pmm_ecprodaudit", audit.getFormId());
        assertEquals("1", audit.getModel().getValue("biztype"));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : audit.getModel().getDataEntity().getDynamicObjectCollection("entryentity")) {
            ids.add(row.get("goods_id"));
        }
        assertEquals(List.of(goods("100012043978").getPkValue(), goods("100008348542").getPkValue()), ids);
        assertEquals(String.valueOf(ids.get(0)), column(view, "searchgoods_pk").get(0));
    }

    @Test
    public void onlyNotSyncedFilterSearchesAgain() {
        // Once row 0 is synced, the unsynced-only filter searches again and drops that row, which
        // leaves five of six; turning the filter off brings it back.
        FormView view = run("open mal_ecsearch_v1", "row search_entryentity 0", "op ec_sync", "set filter_non_sync true");
        assertEquals(5, column(view, "searchgoods_sku").size());
        assertFalse(column(view, "searchgoods_sku").contains("100012043978"));
        run("set filter_non_sync false");
        assertEquals(6, column(view, "searchgoods_sku").size());
    }

    @Test
    public void syncAgainTakesTheChangedCatalogueIntoTheSameGoods() throws IOException {
        run("open mal_ecsearch_v1", "row search_entryentity 0", "op ec_sync");
        Object id = goods("100012043978").getPkValue();
        // After price and state change in the stub, the second sync updates the existing record
        // instead of adding one, as the unchanged id and the single query row confirm.
        catalogueGoods(0).put("price", 4999);
        catalogueGoods(0).put("state", 0);
        run("select search_entryentity 0", "op async_ec_sync");
        DynamicObject goods = goods("100012043978");
        assertEquals(id, goods.getPkValue());
        assertEquals(0, new BigDecimal("4999").compareTo(goods.getBigDecimal("taxprice")));
        assertEquals("0", goods.getString("mallstatus"));
        assertEquals(1, QueryServiceHelper.query("pmm_prodmanage", "id", new QFilter("number", "=", "100012043978").toArray()).size());
    }

    @Test
    public void platformErrorsAreShown() throws IOException {
        // "select" with no row indexes leaves nothing selected, so the background sync only gives
        // a tip.
        run("open mal_ecsearch_v1", "select search_entryentity", "op async_ec_sync");
        assertTrue(output().contains("tip: 请选择需要同步的外部商品。"));

        // Renaming the SKU in the catalogue means the platform no longer knows the grid's SKU, so
        // the sync fails and names the missing number.
        catalogueGoods(0).put("sku", "100012043979");
        run("row search_entryentity 0", "op ec_sync");
        assertTrue(output().contains("error: 电商平台“京东”没有这些商品：100012043978。"));

        // Source 1 has no admission record or interface account, so switching to it fails at once.
        run("set ec_search_source 1");
        assertTrue(output().contains("error: 电商平台“自营”没有准入记录或接口账号。"));

        // A different app key on admission row 302, which source 7 uses, makes that platform
        // answer with its own error, and the page shows that error as it came.
        Store.get().update("update t_pmm_ecadmit set fappkey = ? where fid = ?", List.of("other", 302));
        run("set ec_search_source 7");
        assertTrue(output().contains("error: 电商平台“鑫方盛”返回错误：app_key invalid"));
    }
}
