/*
 * Tests the mall header form: how it picks its org, admin division, logo and search bar version on
 * open; how the cart count follows user and org; how operations open the shop centre, the cart,
 * the requisition or the search page; and how the header saves and restores the user's current
 * division. Opening params are passed directly by header(), while run() drives the form through
 * the harness. Stored data such as system params, current receipts and menus are changed through
 * Store before opening, since the header reads them on open.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;
import stub.search.SearchServer;

public class MalNewShopPluginTest extends MalTestCase {

    /**
     * Params come as key, value pairs; an odd count would index past the end of the array.
     */
    private static FormView header(String... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mal_newshop");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return FormView.open(p);
    }

    @Test
    public void openingShowsVersionSearchBarOrgLogoAndDivision() {
        FormView view = run("open mal_newshop");
        assertTrue(view.isVisible("searchbar_flex"));
        assertFalse(view.isVisible("scmsearch"));
        // With no params the header uses the session org 100000, the configured logo and the
        // division of the default address.
        assertEquals(100000L, ((DynamicObject) view.getModel().getValue("header_org")).getPkValue());
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=tenant/mal/logo.png", view.getModel().getValue("logoimg"));
        assertEquals("310115", view.getModel().getValue("header_admindivision"));
    }

    @Test
    public void openingParamsAndOldVersionWin() {
        // Turning off the latest version switches to the old search control; a stored current
        // division of user 1 replaces the address's one.
        Store.get().update("update t_mal_sysparam set flatestversion = '0'", Collections.emptyList());
        Store.get().update("insert into t_mal_currentreceipt (fid, fuserid, fadmindivision) values (4990, 1, 440305)", Collections.emptyList());
        FormView view = header("purchase_org", "100001");
        assertTrue(view.isVisible("scmsearch"));
        assertFalse(view.isVisible("searchbar_flex"));
        assertEquals(100001L, ((DynamicObject) view.getModel().getValue("header_org")).getPkValue());
        assertEquals("440305", view.getModel().getValue("header_admindivision"));
        // A header_admindivision param is JSON whose adminDivisionId wins over the stored value.
        assertEquals("110108", header("header_admindivision", "{\"adminDivisionId\":110108}").getModel().getValue("header_admindivision"));
    }

    @Test
    public void cartCountIsTheUsersRowsOfTheOrg() {
        // The count is of the user's cart rows in the header's org: 3 for the default user, 1 for
        // user 2.
        assertEquals("3", run("open mal_newshop").getControlState("cartno", "text"));
        assertEquals("1", run("as 2 100000", "open mal_newshop").getControlState("cartno", "text"));
    }

    @Test
    public void changedDivisionIsSavedAsTheUsersCurrentOne() {
        // Setting a division stores it as user 1's current one, so the next open shows it again.
        run("open mal_newshop", "set header_admindivision 110108");
        assertEquals(110108L, ((Number) Store.get().query("select fadmindivision from t_mal_currentreceipt where fuserid = 1",
                Collections.emptyList()).get(0).get("fadmindivision")).longValue());
        assertEquals("110108", run("open mal_newshop").getModel().getValue("header_admindivision"));
    }

    @Test
    public void clearedDivisionGoesBackToTheUsersCurrentOne() {
        // Clearing the field restores the stored current division instead of leaving it empty.
        FormView view = run("open mal_newshop", "set header_admindivision 110108", "set header_admindivision null");
        assertEquals("110108", view.getModel().getValue("header_admindivision"));
        assertEquals(110108L, ((Number) Store.get().query("select fadmindivision from t_mal_currentreceipt where fuserid = 1",
                Collections.emptyList()).get(0).get("fadmindivision")).longValue());
    }

    @Test
    public void operationOpensTheShopCentreOnItsMenu() {
        FormView header = run("open mal_newshop");
        // The take operation opens the centre with the receiving form as showFormId.
        run("op take");
        FormView centre = header.getLastChild();
        assertEquals("mal_newshopcenter", centre.getFormId());
        assertEquals("pur_receipt", centre.getFormShowParameter().getCustomParam("showFormId"));
        assertTrue(centre.getRecords().contains("client setCaption: [收货查询]"));
    }

    @Test
    public void menuOperationsNameTheirMenuNumber() {
        // menu_pur_invoice shares its entity with menu 013: only the number tells them apart
        Store.get().update("update t_mal_menu set fenable = '1' where fnumber = 'menu_pur_invoice'", Collections.emptyList());
        FormView header = run("open mal_newshop");
        run("op enterinvoice");
        assertTrue(header.getLastChild().getRecords().contains("client setCaption: [发票]"));
    }

    @Test
    public void withoutViewPermissionNoCentreOpens() {
        FormView header = run("as 2 100000", "open mal_newshop");
        // Of the two operations only one opens a centre; the other records the permission error.
        run("op instock", "op take");
        assertEquals(Collections.singletonList("无当前菜单权限。"), header.getRecords("error"));
        assertEquals(1, header.getChildren().size());
    }

    @Test
    public void cartPortalApplicationAndOffCatalogRequest() {
        FormView header = run("open mal_newshop");
        // The cart opens once as a new window, and clicking its flex activates it; portal and
        // application open URLs; the off-catalog request opens a requisition modally with its bill
        // type.
        run("op entercart", "go mal_newshop", "click mycartflex", "op portal", "op app", "op offcatalog");
        assertEquals(Arrays.asList("mal_newshopcart (NewWindow)", "pm_requirapplybill (Modal)"), header.getRecords("open"));
        assertEquals(Collections.singletonList("mal_newshopcart"), header.getRecords("activate"));
        assertEquals(Arrays.asList("http://localhost:8080/ierp/kingdee/scm/mainpage_v1/malmainpage.html#/", "http://localhost:8080/ierp"),
                header.getRecords("url"));
        assertEquals("pm_requirapplybill", header.getLastChild().getFormId());
        assertEquals(1908705014403167232L, (long) header.getLastChild().getFormShowParameter().getCustomParam("billtype"));
    }

    @Test
    public void searchOpensTheSearchPageWithTextAndFields() {
        FormView header = run("open mal_newshop");
        // Searching opens the search page with the typed text; db search mode offers no
        // suggestions.
        run("search searchap 笔");
        Map<String, Object> params = header.getLastChild().getFormShowParameter().getCustomParams();
        assertEquals("mal_newsearch_v1", header.getLastChild().getFormId());
        assertEquals("笔", params.get("searchText"));
        assertEquals(Collections.emptyList(), header.getControlState("searchap", "suggestions"));
        // The old search control sends JSON whose "select" becomes the search field list.
        FormView page = run("custom scmsearch click {\"select\":\"brand\",\"input\":\"得力\"}");
        assertEquals(Collections.singletonList("brand"), page.getFormShowParameter().getCustomParam("searchFields"));
        assertEquals("brand", ((Map<?, ?>) page.getControlState("scmsearch", "data")).get("fields"));
        // Clicking the search flex and the search operation each open one more page, three in all.
        run("go mal_newshop", "click to_search_flex", "go mal_newshop", "op search");
        assertEquals(3, header.getChildren().size());
    }

    @Test
    public void suggestionsComeFromTheSearchServerOutsideDbMode() {
        // Suggestions need both es mode and a suggest config; without the config the list stays
        // empty.
        SearchServer.start();
        Store.get().update("update t_mal_sysparam set fsearchmode = 'es'", Collections.emptyList());
        FormView header = run("open mal_newshop");
        run("search searchap 中性笔");
        assertEquals(Collections.emptyList(), header.getControlState("searchap", "suggestions"));
        run("go mal_newshop", "set esconfig_suggest 4211", "search searchap 中性笔");
        assertEquals(Arrays.asList("得力中性笔 0.5mm 黑色", "得力中性笔 0.5mm 红色", "晨光按动中性笔"),
                header.getControlState("searchap", "suggestions"));
    }

    @Test
    public void switchedOrgChangesHeaderOrgAndCartCount() {
        // Switching the org reloads the header org and recounts the cart for 100001.
        FormView header = run("open mal_newshop", "click vector_org", "set org 100001", "op ok");
        assertEquals(100001L, ((DynamicObject) header.getModel().getValue("header_org")).getPkValue());
        assertEquals("1", header.getControlState("cartno", "text"));
    }

    /** The orders of the mal_order list that a header menu shows (from the tab, behind the licence check). */
    private List<Object> menuOrders(String op) {
        // The operation's licence message is closed, then the all-orders tab opens the list; ids
        // are deduplicated because the list can repeat an order across rows.
        ListView list = (ListView) run("open mal_newshop", "op " + op, "close", "tab tabap tab_order_all", "go list mal_order");
        return list.getRows().stream().map(r -> r.get("id")).distinct().collect(Collectors.toList());
    }

    @Test
    public void awaitingReceiptListsOrdersWithARowAwaitingReceiptOrWithoutStatus() {
        // MO-15001's rows are past it (H); MO-0001..0003 have no rows
        assertEquals(Arrays.asList(15002L, 15003L, 15004L, 15005L), menuOrders("toreceipt"));
    }

    @Test
    public void afterSaleApplicationListsOrdersOnWhichAfterSaleCanStart() throws IOException {
        // Loads more orders, so the expected ids mix the loaded 13xxx orders with the base 15xxx
        // ones.
        loadData("example/order.json");
        // MO-13002/13003 are not audited; MO-13001's row 13012 has no request under way
        assertEquals(Arrays.asList(13001L, 15001L, 15002L, 15003L, 15004L, 15005L), menuOrders("order"));
    }
}
