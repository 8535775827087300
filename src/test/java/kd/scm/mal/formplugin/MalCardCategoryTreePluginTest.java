/*
 * Covers the home card's category tree. Before each test the default mall version is set to '0',
 * the portal is opened, and the card is reached with "go mal_home_card". The tree is then read
 * from the JSON data of customcontrolap. The tests check the own-mall tree and the highlighted
 * tab, switching between the tabself and tabjd trees and their quick categories, and that both a
 * tree click and a quick category label open mal_search with the right custom params.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.mal.MalTestCase;

public class MalCardCategoryTreePluginTest extends MalTestCase {
    /**
     * Card view shared by all tests; openCard sets it afresh before each one.
     */
    private FormView card;

    @Before
    public void openCard() {
        // Every test starts with the default mall version at '0', whatever an earlier test left in
        // the system parameter table.
        Store.get().update("update t_mal_sysparam set fdefaultmalversion = '0'", Collections.emptyList());
        run("open mal_portal");
        card = run("go mal_home_card");
    }

    /**
     * Parses the control's data string again on every call, so it reflects the tree the card shows
     * after a tab click.
     */
    private JSONArray tree() {
        return JSON.parseObject((String) card.getControlState("customcontrolap", "data")).getJSONArray("categoryItem");
    }

    @Test
    public void ownMallTreeIsSentToTheCustomControl() {
        JSONArray tree = tree();
        assertEquals(Arrays.asList("办公用品", "电脑整机"), Arrays.asList(tree.getJSONObject(0).getString("name"), tree.getJSONObject(1).getString("name")));
        JSONArray office = tree.getJSONObject(0).getJSONArray("children");
        // the disabled category is left out
        assertEquals(2, office.size());
        assertEquals("01.0101", office.getJSONObject(0).getString("longNumber"));
        assertEquals("#FC8555", ((Map<?, ?>) card.getControlState("tabself", "metadata")).get("bc"));
    }

    @Test
    public void tabsSwitchTreeAndQuickCategories() {
        run("click tabjd");
        assertEquals("电脑、办公", tree().getJSONObject(0).getString("name"));
        // Quick category values are stored as "name;number", here the name 数码 with the number 652.
        assertEquals("数码;652", card.getModel().getValue("category0"));
        assertEquals("#FC8555", ((Map<?, ?>) card.getControlState("tabjd", "metadata")).get("bc"));
        run("click tabself");
        assertEquals("办公用品;01", card.getModel().getValue("category0"));
        assertEquals("电脑整机;02", card.getModel().getValue("category1"));
        // The own mall has only two top categories, so the third quick category slot is left
        // blank.
        assertEquals("", card.getModel().getValue("category2"));
    }

    @Test
    public void treeClickAndQuickCategorySearchTheCategory() {
        FormView search = run("custom customcontrolap click {\"longnumber\":\"01.0101\",\"label\":\"书写工具\",\"number\":\"0101\"}");
        assertEquals("mal_search", search.getFormId());
        Map<String, Object> params = search.getFormShowParameter().getCustomParams();
        assertEquals("01.0101", params.get("searchText"));
        assertEquals("1", params.get("source"));
        assertFalse(params.containsKey("isSearchByJDCatNum"));
        // Going back to the card leaves the search page from the tree click before switching to
        // the tabjd tab.
        run("go mal_home_card", "click tabjd");
        params = run("click category_labelap1").getFormShowParameter().getCustomParams();
        assertEquals("670", params.get("searchText"));
        assertEquals("电脑、办公", params.get("searchShowName"));
        assertEquals("1", params.get("isSearchByJDCatNum"));
        // Each search page opened above stays a child of the card, which gives two.
        assertEquals(2, card.getChildren().size());
    }
}
