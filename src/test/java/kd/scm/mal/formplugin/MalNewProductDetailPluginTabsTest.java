/*
 * Covers the goods detail page mal_newproductdetail beyond its header: package tabs, the comment,
 * same-class, same-kind and recommend tabs, the compare bar, price history, customer service,
 * seller chat and picking goods through child pages. Before each test a second example data set is
 * loaded. The constant commands open a goods of source 1, 7 or 9, and one variant opens the first
 * in pick mode. The compare helpers read the same list in two ways, from user 1's stored
 * mal_compare records and from the page's compare bar entry, so tests can check that both stay in
 * step.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.MalTestCase;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import stub.chat.ChatServer;

/**
 * The goods detail page's second part: packages, tabs, compare list, price history, customer service, chat, picks.
 */
public class MalNewProductDetailPluginTabsTest extends MalTestCase {
    /**
     * Own goods 7001 in a new window; the other constants open platform goods by SKU on sources 7
     * and 9.
     */
    private static final String PEN = "open mal_newproductdetail productsource=1 productSelfId=7001 showtype=NewWindow";
    private static final String WRENCH = "open mal_newproductdetail productsource=7 productJdSku=XFS-20011 showtype=NewWindow";
    private static final String PAPER = "open mal_newproductdetail productsource=9 productJdSku=JDP-100001 showtype=NewWindow";
    /**
     * With origin=mal_pickgoods_v1 the page and its child pages hand a chosen goods back instead
     * of buying it.
     */
    private static final String PICK_PEN = PEN + " origin=mal_pickgoods_v1";

    @Before
    public void secondPartData() throws IOException {
        run("load example/productdetail2.json");
    }

    /**
     * Reads user 1's stored compare list sorted by goods id, so the result does not depend on the
     * order of adding.
     */
    private static List<Object> compared() {
        return QueryServiceHelper.query("mal_compare", "goods", new QFilter("user", "=", 1L).toArray(), "goods").stream()
                .map(row -> row.get("goods")).collect(Collectors.toList());
    }

    /** The goods of the compare bar. */
    private static String bar(FormView view) {
        // Keeps the bar's row order, unlike compared(), which sorts.
        return view.getModel().getDataEntity().getDynamicObjectCollection("compare_entryentity").stream()
                .map(row -> row.get("compare_goods_id")).collect(Collectors.toList()).toString();
    }

    @Test
    public void packagesGetATabEachAndASwitchShowsThatPackage() {
        FormView view = run(PEN);
        // Each package gets a tab labelled with its name; the third tab stays hidden because this
        // goods has only two packages.
        assertEquals("会议记录套装", view.getControlState("tab_pakage_page1", "text"));
        assertEquals("办公书写套装", view.getControlState("tab_pakage_page2", "text"));
        assertFalse(view.isVisible("tab_pakage_page3"));
        // Selecting a package tab embeds mal_package in that tab with the package's id, here 8101
        // for the second one.
        run("tab tab_pakage tab_pakage_page2");
        FormView shown = view.getLastChild();
        assertEquals("mal_package", shown.getFormId());
        assertEquals("tab_pakage_page2", shown.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(8101L, (long) shown.getFormShowParameter().<Long>getCustomParam("pacageid"));
        // A goods without packages hides the whole package panel.
        assertFalse(run(WRENCH).isVisible("flex_pacage"));
    }

    @Test
    public void commentPageIsEmbeddedOnceWhileItsTabStaysSelected() {
        // Selecting the comment tab twice embeds the comment page only once, and the tab title
        // carries the comment count.
        FormView view = run(PEN, "tab tabap tabcomment", "tab tabap tabcomment");
        assertEquals(1, view.getChildren().stream().filter(child -> "mal_goodsallcomment".equals(child.getFormId())).count());
        assertEquals(7001L, (long) view.getLastChild().getFormShowParameter().<Long>getCustomParam("goodsId"));
        assertEquals("{zh_CN=商品评价（2）}", String.valueOf(((Map<?, ?>) view.getControlState("tabcomment", "metadata")).get("text")));
    }

    @Test
    public void sameClassSameKindAndRecommendTabsEmbedTheirPages() {
        FormView view = run(PEN, "tab tabap tabsameclassgoods");
        assertEquals("mal_sameclassgoods", view.getLastChild().getFormId());
        // The same-class page receives an es filter on goodsid that lists goods 7002 and 7003.
        String filter = view.getLastChild().getFormShowParameter().getCustomParam("esfilter");
        assertTrue(filter, filter.contains("\"field\":\"goodsid\"") && filter.contains("7002") && filter.contains("7003"));
        run("tab tabap samekindgoods_tab");
        assertEquals("mal_samegoodsdetail", view.getLastChild().getFormId());
        assertEquals(2, view.getLastChild().getModel().getEntryRowCount("entryentity"));
        run("tab tabap recommendtab");
        assertEquals("mal_recommendgoods_v1", view.getLastChild().getFormId());
        // a goods without a barcode has no same-kind goods
        FormView red = run("open mal_newproductdetail productsource=1 productSelfId=7002", "tab tabap samekindgoods_tab");
        assertFalse(red.isVisible("flexpanelap152"));
        assertFalse("mal_samegoodsdetail".equals(red.getLastChild().getFormId()));
    }

    @Test
    public void compareListAutoCompareAddClearAndRemove() {
        FormView view = run(PEN);
        // The compare entry opens a search filtered on the current goods' barcode.
        run("click entercomparelabel");
        assertEquals("mal_newsearch_v1", view.getLastChild().getFormId());
        assertEquals("[{\"compareType\":\"=\",\"field\":\"barcode\",\"values\":[\"6921734900011\"]}]",
                view.getLastChild().getFormShowParameter().getCustomParam("esfilter"));
        // Adding 7001, switching to the red variant and adding again fills the bar with both
        // goods.
        run("go mal_newproductdetail", "op add_compare", "click attrvalue-0-attr_2", "op add_compare");
        assertEquals("[7001, 7002]", bar(view));
        // Removing a row from the bar also deletes its stored record, and compare_num follows.
        run("link compare_delete 0");
        assertEquals("[7002][7002]", bar(view) + compared());
        assertEquals(1, view.getModel().getValue("compare_num"));
        run("op compare_clear");
        assertEquals("[][]", bar(view) + compared());
        // Delete and clear each send an action to the embedded recommend page, which gives two
        // records.
        assertEquals(2, view.getRecords().stream().filter(r -> r.equals("form action sent to mal_recommendgoods_v1")).count());
        // Autocompare adds the current goods together with 8001 and 8002 and opens
        // mal_compare_detail with every stored id.
        FormView compare = run("click attrvalue-0-attr_1", "click autocompare");
        assertEquals("[7001, 8001, 8002]", compared().toString());
        assertEquals("mal_compare_detail", compare.getFormId());
        assertEquals(compared(), compare.getFormShowParameter().<List<Long>>getCustomParam("goodsIds").stream().sorted().collect(Collectors.toList()));
        assertEquals(3, view.getModel().getValue("compare_num"));
        // The wrench is added to the same user's list, which makes it the fourth goods.
        FormView wrench = run(WRENCH, "op add_compare");
        assertEquals(4, wrench.getModel().getValue("compare_num"));
        // no same-goods rule without a barcode: nothing opens
        int children = wrench.getChildren().size();
        run("click entercomparelabel");
        assertEquals(children, wrench.getChildren().size());
    }

    @Test
    public void fullCompareListRefusesAnotherGoods() {
        IMalCompareService compare = DomainServiceFactory.serviceOf(IMalCompareService.class);
        // Ten records reach the limit, so adding the pen fails; freeing one slot lets it in and
        // brings the count back to ten.
        for (long goodsId = 9001; goodsId <= 9010; goodsId++) {
            compare.addCompareRecord(goodsId, 1L, 0);
        }
        FormView view = run(PEN, "op add_compare");
        assertEquals("[对比栏已满，最多对比10个商品。]", view.getRecords("error").toString());
        compare.deleteCompareRecords(Collections.singleton(9001L), 1L);
        run("op add_compare");
        assertEquals(10, view.getModel().getValue("compare_num"));
    }

    @Test
    public void priceHistoryOpensWithMonitorDataElseTips() {
        FormView view = run(PEN);
        // With monitor data the detail page opens and receives the goods id as a string.
        run("op queryhistoryprice");
        assertEquals("mal_pricemonitordetail", view.getLastChild().getFormId());
        assertEquals("7001", view.getLastChild().getFormShowParameter().getCustomParam("goodsId"));
        FormView wrench = run(WRENCH, "op queryhistoryprice");
        assertEquals("[价格监控相关数据为空。]", wrench.getRecords("tip").toString());
        // the hidden tabs' data does not count
        FormView hidden = run("close", PEN, "set pricemonitortab historypricetab,samegoodstab", "op queryhistoryprice");
        assertEquals("[价格监控相关数据为空。]", hidden.getRecords("tip").toString());
        run("set pricemonitortab historypricetab", "op queryhistoryprice");
        assertEquals("mal_pricemonitordetail", hidden.getLastChild().getFormId());
    }

    @Test
    public void customerServiceLoginOpensTheDeskOrShowsThePlatformsMessage() {
        FormView paper = run(PAPER);
        assertTrue(paper.isVisible("customerserviceflex"));
        // The source 9 goods opens the service desk with its account and SKU; the source 7 account
        // has no online service, so the flex is hidden and a tip is shown.
        run("op customerservice");
        assertTrue(paper.getRecords("url").get(0).endsWith("/9/im/chat?account=mall-jdpro&sku=JDP-100001"));
        FormView wrench = run(WRENCH, "op customerservice");
        assertFalse(wrench.isVisible("customerserviceflex"));
        assertEquals("[该账号未开通在线客服]", wrench.getRecords("tip").toString());
    }

    @Test
    public void chatWithTheSellerOfOwnGoodsOnly() {
        FormView view = run(PEN, "op wechat");
        // The newest session the chat stub recorded.
        Map<String, String> session = ChatServer.sessions().get(ChatServer.sessions().size() - 1);
        // The session names the goods' supplier and its number, and the page opens the session's
        // own url.
        assertEquals("7011", session.get("supplier"));
        assertEquals("SELF-K35-BK05", session.get("goods"));
        assertEquals("[" + session.get("url") + "]", view.getRecords("url").toString());
        FormView wrench = run(WRENCH, "op wechat");
        assertEquals("[第三方商城暂不支持发起客服沟通。]", wrench.getRecords("message").toString());
        // the chat service refuses a session without a supplier
        Store.get().update("update t_pmm_prodmanage set fsupplierid = 0 where fid = 7001", Collections.emptyList());
        run(PEN, "op wechat");
        assertTrue(output().contains("error: 客服会话服务拒绝了会话：a session needs a user and a supplier"));
    }

    @Test
    public void goodsPickedInAChildPageIsHandedOn() {
        // In pick mode the same-class tab embeds the pick page; returning 7002 from it closes the
        // detail page with 7002 as its return data.
        FormView view = run(PICK_PEN, "tab tabap tabsameclassgoods");
        assertEquals("mal_sameclasspickgoods", view.getLastChild().getFormId());
        run("go mal_sameclasspickgoods", "return 7002");
        assertTrue(view.isClosed());
        assertEquals(7002L, view.getReturnData());
        // the price trend's answer is no pick: it tips when there is no history and the page stays
        FormView trend = run(PICK_PEN);
        // hasData=false from the price trend is not a pick, so the page gives a tip and stays
        // open.
        run("op queryhistoryprice", "return hasData=false");
        assertFalse(trend.isClosed());
        assertEquals("[仅支持查看半年内商品的购买记录和供应商调价信息，暂无相关记录。]", trend.getRecords("tip").toString());
    }

    @Test
    public void ladderPriceButtonComesBackWithAVariantThatHasLadderPrices() {
        // Goods 7002 with quantity 3, switched to the black variant, shows the ladder price button
        // again.
        FormView view = run("open mal_newproductdetail productsource=1 productSelfId=7002", "set addqty 3", "click attrvalue-0-attr_1");
        assertEquals("SELF-K35-BK05", view.getModel().getValue("product_pk"));
        assertTrue(view.isVisible("viewladderpriceflex"));
        assertTrue(view.isVisible("viewladderprice"));
    }
}
