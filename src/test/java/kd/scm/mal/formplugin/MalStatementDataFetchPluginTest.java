/*
 * Tests the dialog that collects the parameters for fetching statement data from a store. The
 * fetch-type combo is read back from control state. A helper inserts an extra opened, enabled
 * store on platform 8 so tests can see how that store narrows the choices. Tests cover the default
 * date and store on open, how a store change rebuilds the fetch types, how the pickers are
 * filtered, the date checks on OK, and the parameter object handed back when the dialog closes.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;
import kd.scm.mal.business.statement.enums.MalBaseOnEnum;

public class MalStatementDataFetchPluginTest extends MalTestCase {

    /**
     * Gives the combo items as rendered text, for example "[1 按时段获取]" when only fetch by period is
     * offered, so a whole list compares as one string.
     */
    private static String items(FormView fetch) {
        return String.valueOf(fetch.getControlState("fetchtype", "items"));
    }

    private static void addZkhStore() {
        // Store 15802 on platform 8, with open status 2 and enabled, used by tests that need this
        // platform's narrower choices.
        Store.get().update("insert into t_pmm_ecadmit (fid, fnumber, fplatform, fopenstatus, fenable) values (15802, 'EC-ZKH', '8', '2', '1')",
                Collections.emptyList());
    }

    @Test
    public void openTakesAWeekBackAndTheFirstOpenedStoreWithoutOrderIdFetch() {
        FormView fetch = run("open mal_statement_fetch");
        // The expected start is midnight seven days back in the default zone, so the stored value
        // must carry no time of day.
        Date weekBack = Date.from(LocalDate.now().minusDays(7).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(weekBack, fetch.getModel().getValue("startdate"));
        // On open, store 304 is chosen, and the combo then holds only fetch by period.
        assertEquals(304L, fetch.getModel().getValue("ecadmit_id"));
        assertEquals("[1 按时段获取]", items(fetch));
    }

    @Test
    public void storeChangeRebuildsFetchTypesWhenControlledAndZkhForcesDateRange() {
        addZkhStore();
        FormView fetch = run("open mal_statement_fetch", "set ecadmit 301");
        // Store 301 offers both fetch by period and fetch by platform order number.
        assertEquals("[1 按时段获取, 2 按平台订单号获取]", items(fetch));
        // Switching to the platform 8 store after choosing type 2 drops type 2 and resets the
        // value to 1, so a type that is no longer offered cannot stay selected.
        run("set fetchtype 2", "set ecadmit 15802");
        assertEquals("[1 按时段获取]", items(fetch));
        assertEquals("1", fetch.getModel().getValue("fetchtype"));
        // With the control flag off, the list is not rebuilt on a store change, so the single
        // entry left by the platform 8 store stays even for store 301.
        run("set fetchtype_control false", "set ecadmit 301");
        assertEquals("[1 按时段获取]", items(fetch));
    }

    @Test
    public void pickersFollowTheStoreAndTheFetchType() {
        addZkhStore();
        run("open mal_statement_fetch", "set ecadmit 301");
        // The mall-order picker follows the chosen store: two rows for store 301 and none once the
        // store is cleared.
        assertEquals(2, ((ListView) run("f7 malorders")).getRows().size());
        run("close", "set ecadmit null");
        assertEquals(0, ((ListView) run("f7 malorders")).getRows().size());
        run("close");
        // The store picker lists five stores for fetch by period and one fewer once fetch by order
        // number is chosen.
        assertEquals(5, ((ListView) run("f7 ecadmit")).getRows().size());
        run("close", "set fetchtype 2");
        assertEquals(4, ((ListView) run("f7 ecadmit")).getRows().size());
    }

    @Test
    public void okNeedsBothDatesAndAnEndNotBeforeTheStart() {
        // With only the start date set, OK neither closes the dialog nor shows a tip, so a missing
        // end date stops without a message.
        FormView fetch = run("open mal_statement_fetch", "set startdate 2025-05-01", "click btnok");
        assertFalse(fetch.isClosed());
        assertTrue(fetch.getRecords("tip").isEmpty());
        // An end one day before the start gives the tip that the end date must be after the start
        // date; the same day is then accepted, so equal dates pass.
        run("set enddate 2025-04-30", "click btnok");
        assertEquals(Collections.singletonList("结束日期必须大于开始日期。"), fetch.getRecords("tip"));
        run("set enddate 2025-05-01", "click btnok");
        assertTrue(fetch.isClosed());
    }

    @Test
    public void okReturnsTheParameterWithTheStorePlatformsOrders() {
        // Orders are picked in three pickers, but only those of the store's platform reach the
        // parameter. For store 301 on platform 2, picks 15701 and 15702 become order numbers
        // JD2300101 and JD2300102, and pick 15711 is dropped.
        FormView fetch = run("open mal_statement_fetch", "set ecadmit 301", "set fetchtype 2", "set baseon INSTOCK",
                "set onlydelivereddata true", "f7 jdorders", "pick 15701 15702", "f7 xfsorders", "pick 15711",
                "f7 malorders", "pick 15003", "set startdate 2025-05-01", "set enddate 2025-05-31");
        run("click btnok");
        MalStatementDataFetchParam param = (MalStatementDataFetchParam) fetch.getReturnData();
        assertEquals("2", param.getPlatform());
        assertEquals("2", param.getFetchType());
        // The end date comes back as midnight of the chosen day in the default zone.
        assertEquals(Date.from(LocalDate.of(2025, 5, 31).atStartOfDay(ZoneId.systemDefault()).toInstant()), param.getEndDate());
        assertEquals(MalBaseOnEnum.INSTOCK, param.getBaseOnEnum());
        assertTrue(param.isOnlyDeliveredData());
        assertEquals(Arrays.asList("JD2300101", "JD2300102"), Arrays.asList(param.getEcOrderIds().toArray()));
        assertEquals(new HashSet<>(Collections.singletonList(15003L)), param.getMalOrderIds());
        // Store 302 keeps the 15711 pick as its order number instead. The end date may be set
        // before the start date, since the check runs only on the click.
        fetch = run("open mal_statement_fetch", "set ecadmit 302", "f7 xfsorders", "pick 15711", "set enddate 2025-12-31",
                "set startdate 2025-05-01");
        run("click btnok");
        assertEquals(Collections.singletonList("XFS-8800001"),
                Arrays.asList(((MalStatementDataFetchParam) fetch.getReturnData()).getEcOrderIds().toArray()));
    }
}
