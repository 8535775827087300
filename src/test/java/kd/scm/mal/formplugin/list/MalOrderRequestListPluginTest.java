/*
 * Checks which order requests each user sees in the list. The result depends on the departments
 * whose requests that user may view, so a user with no such grant gets an empty list.
 */
package kd.scm.mal.formplugin.list;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;

public class MalOrderRequestListPluginTest extends MalTestCase {

    /**
     * Collects primary keys in list order, so each assertion checks both which rows appear and
     * their order.
     */
    private List<Object> ids(String... commands) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : ((ListView) run(commands)).getRows()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    public void theListShowsTheRequestsOfTheDepartmentsTheUserMayView() {
        assertEquals(Arrays.asList(11101L, 11102L, 11103L), ids("list mal_orderrequest"));
        // 张三: his 行政部, and 华东采购部 whose view he is granted
        assertEquals(Arrays.asList(11102L, 11103L), ids("as 2 100000", "list mal_orderrequest"));
        // User 9001 has no viewable department here, so the list is empty rather than unfiltered.
        assertEquals(Arrays.asList(), ids("as 9001 100000", "list mal_orderrequest"));
    }
}
