/*
 * Exercises the shop centre form: opening it with a menu number, a form id or linked keys; the
 * menu panel built from enabled menus the user may view; tab clicks that open filtered lists or
 * forms into the content container; and shortcut operations that jump to a menu. Each test opens
 * the centre through the harness, drives it, then reads control state, client records and child
 * views. The licence check stands between a menu and its content, so some tests end at its cancel
 * form.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;
import kd.scm.mal.business.shopcenter.MalMyOrderService;

public class MalNewShopCenterPluginTest extends MalTestCase {

    /**
     * Opens the centre directly with one custom parameter, under the harness's current user and
     * org.
     */
    private static FormView centre(String key, Object value) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("mal_newshopcenter");
        p.setCustomParam(key, value);
        return FormView.open(p);
    }

    /**
     * The panel's children as the harness lists them, one text entry per header or menu label.
     */
    private static List<?> menus(FormView centre) {
        return (List<?>) centre.getControlState("menuflex", "controls");
    }

    @Test
    public void openingBuildsThePanelAndShowsTheGivenMenu() {
        FormView centre = centre("menuNumber", "009");
        // 18 controls are built for the default user; the second is the label of the "my orders"
        // menu.
        assertEquals(18, menus(centre).size());
        assertEquals("我的订单 (1626980458208588800)", menus(centre).get(1));
        assertTrue(centre.getRecords().contains("client setCaption: [我的地址]"));
        // the licence check refuses: the menu stops at its message
        assertEquals("bos_license_cancel", centre.getLastChild().getFormId());
        assertTrue(centre.getLastChild().getRecords().get(0).contains("mal_address 未获得许可"));
        assertNull(centre.getControlState("tabap", "controls"));
        // A showFormId parameter chooses the menu by the form it shows.
        assertTrue(centre("showFormId", "pur_receipt").getRecords().contains("client setCaption: [收货查询]"));
    }

    @Test
    public void panelHoldsOnlyEnabledMenusTheUserMayView() {
        run("as 2 100000");
        // Group headers render with their icon and title as children; menus the user may not view
        // or that are disabled do not appear at all.
        assertEquals(Arrays.asList("订单中心 (headflex_4001)[vector_4001, 订单中心 (4001)]", "我的订单 (1626980458208588800)",
                "收货查询 (1626981398219222016)", "售后服务 (headflex_4002)[vector_4002, 售后服务 (4002)]",
                "对账开票 (headflex_4003)[vector_4003, 对账开票 (4003)]", "个人设置 (headflex_4004)[vector_4004, 个人设置 (4004)]",
                "我的地址 (1626982999377998848)"), menus(run("open mal_newshopcenter")));
    }

    @Test
    public void labelClickShowsItsMenu() {
        FormView centre = run("open mal_newshopcenter");
        // Clicking a menu label by its id sets the caption, then meets the licence check.
        run("click 1626983868018355200");
        assertEquals(Collections.singletonList("[发票签收]"), centre.getRecords("client setCaption"));
        assertEquals("bos_license_cancel", centre.getLastChild().getFormId());
    }

    @Test
    public void menuServiceGivesTheMenusTabs() {
        // The tab data come straight from the service, without a form: "all orders" is type 1 and
        // "audited" type 0.
        List<Map<String, Object>> tabs = new MalMyOrderService().getTabData();
        assertEquals(Arrays.asList("tab_order_all", "tab_order_audited"), Arrays.asList(tabs.get(0).get("id"), tabs.get(1).get("id")));
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(tabs.get(0).get("type"), tabs.get(1).get("type")));
        assertEquals("已审核", tabs.get(1).get("name"));
    }

    @Test
    public void tabOpensItsFilteredListInContent() {
        // The audited tab opens the mal_order list inside the content container, holding only
        // orders 4501 and 4503.
        FormView centre = run("open mal_newshopcenter", "tab tabap tab_order_audited");
        FormView list = centre.getLastChild();
        assertEquals(Collections.singletonList("list mal_order (InContainer in content)"), centre.getRecords("open"));
        assertEquals(Arrays.asList(4501L, 4503L), Arrays.asList(((ListView) list).getRows().get(0).get("id"), ((ListView) list).getRows().get(1).get("id")));
        assertEquals("mal", list.getFormShowParameter().getAppId());
    }

    @Test
    public void linkedKeysRestrictTheFirstListOnly() {
        // The linked keys limit the first list to order 4502; activating the same tab again shows
        // all 9 orders.
        FormView centre = centre("LINK_QUERY_PK_IDS", Arrays.asList(4502L));
        centre.<kd.bos.form.container.Tab>getControl("tabap").activeTab("tab_order_all");
        assertEquals(1, ((ListView) centre.getLastChild()).getRows().size());
        centre.<kd.bos.form.container.Tab>getControl("tabap").activeTab("tab_order_all");
        assertEquals(9, ((ListView) centre.getLastChild()).getRows().size());
    }

    @Test
    public void tabsOfFormsAndReportsAndTheirRights() {
        // Tabs may open forms instead of lists; user 2 lacks the right for the inbound tab and
        // gets an error.
        FormView centre = run("open mal_newshopcenter", "tab tabap tab_startcheck", "tab tabap tab_startinvoice");
        assertEquals(Arrays.asList("pur_thirddatafilter (InContainer in content)", "pur_invoicerequest (InContainer in content)"),
                centre.getRecords("open"));
        run("as 2 100000", "tab tabap tab_instock_all");
        assertEquals(Collections.singletonList("无当前菜单权限。"), centre.getRecords("error"));
    }

    @Test
    public void shortcutOperationsShowTheirMenus() {
        // All menus are enabled so that every shortcut below reaches its menu.
        Store.get().update("update t_mal_menu set fenable = '1'", Collections.emptyList());
        FormView centre = run("open mal_newshopcenter");
        for (String op : new String[] {"enterorder", "take", "instock", "returnreq", "receiptreturn", "instockreturn",
                "invoicerequest", "check", "invoice", "checkdataimport", "address", "checking", "entercheck", "enterinvoice", "enterrequest"}) {
            // "go" returns to the centre before each operation, so each op runs on the centre and
            // the captions arrive in op order.
            run("go mal_newshopcenter", "op " + op);
        }
        assertEquals(Arrays.asList("[我的订单]", "[收货查询]", "[入库查询]", "[售后查询]", "[退货查询]", "[退库查询]", "[电商开票]",
                "[电商对账]", "[发票签收]", "[对账数据]", "[我的地址]", "[对账数据]", "[对账单]", "[发票]", "[订单申请]"),
                centre.getRecords("client setCaption"));
        // tomenu takes its menu number from an operation variable rather than a form parameter.
        OperateOption option = OperateOption.create();
        option.setVariableValue("menuNumber", "009");
        centre.invokeOperation("tomenu", option);
        assertTrue(centre.getRecords().contains("client setCaption: [我的地址]"));
        // The second entercart finds the cart already open and activates it.
        run("go mal_newshopcenter", "op entercart", "go mal_newshopcenter", "op entercart");
        assertTrue(centre.getRecords().contains("activate: mal_newshopcart"));
    }
}
