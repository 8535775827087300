/*
 * Tests the tab settings form, which edits a tab's entity, layout and a saved filter condition
 * shown in a filter grid. The grid's columns come from the chosen entity. The condition is stored
 * as JSON in filter_tag and pushed back to the grid on open. The stored condition then filters the
 * matching list in the shop centre.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;

public class MalTabPluginTest extends MalTestCase {

    @Test
    public void savedConditionIsStoredAndRestored() {
        FormView tab = run("open mal_tab 4011");
        List<?> columns = (List<?>) tab.getControlState("filtergrid", "columns");
        // The order entity's columns start with bill number, status and platform, and include
        // entry fields by dotted path.
        assertEquals(Arrays.asList("billno", "billstatus", "platform"), columns.subList(0, 3));
        assertTrue(columns.contains("entryentity.qty"));
        run("custom filtergrid filter {\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":[\"MO-0003\"]}]}",
                "op save", "close");
        FormView again = run("open mal_tab 4011");
        // The saved JSON comes back with keys in alphabetical order and a logic of "and" added to
        // the row, so the exact text is compared.
        assertEquals("{\"filterRow\":[{\"compareType\":\"like\",\"fieldName\":\"billno\",\"logic\":\"and\",\"value\":[\"MO-0003\"]}]}",
                again.getModel().getValue("filter_tag"));
        assertEquals(again.getModel().getValue("filter_tag"), again.getControlState("filtergrid", "condition"));
        FormView centre = run("open mal_newshopcenter", "tab tabap tab_order_all");
        // The tab's condition narrows the all-orders list of the shop centre to the single bill
        // matching MO-0003.
        assertEquals(1, ((ListView) centre.getLastChild()).getRows().size());
    }

    @Test
    public void otherEntityGivesItsColumnsAndClearsTheCondition() {
        // Changing the entity replaces the grid columns and drops the condition, and the save then
        // stores an empty string rather than null.
        FormView tab = run("open mal_tab 4012", "set entity pur_receipt");
        assertEquals(Arrays.asList("billno", "biztime", "billentry.malorderid", "billentry.qty", "billentry.taxamount"),
                tab.getControlState("filtergrid", "columns"));
        assertNull(tab.getControlState("filtergrid", "condition"));
        run("op save");
        assertEquals("", Store.get().query("select ffilter_tag from t_mal_tab where fid = 4012", Collections.emptyList()).get(0).get("ffilter_tag"));
    }

    @Test
    public void layoutPickerListsOnlyTheEntitysLayouts() {
        FormView tab = run("open mal_tab 4011");
        ListView picker = (ListView) run("f7 layout");
        assertEquals(1, picker.getRows().size());
        assertEquals(4152L, picker.getRows().get(0).get("id"));
        // With no entity, the layout picker is not opened, and a tip asks for the entity to be
        // filled in first.
        run("close", "set entity null", "f7 layout");
        assertEquals(Collections.singletonList("请先维护实体对象。"), tab.getRecords("tip"));
    }

    @Test
    public void menusOfOtherModelsHideTheFilterPanel() {
        // Tab 4021 belongs to a menu of another model, so its filter panel is hidden.
        assertFalse(run("open mal_tab 4021").isVisible("flexpanelap"));
        assertEquals(true, run("open mal_tab 4011").isVisible("flexpanelap"));
    }
}
