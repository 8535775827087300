/*
 * Tests the system parameter form. On open it caches two switches in the page cache, some fields
 * refuse to be emptied, and turning on the new invoice check sets the automatic e-invoice switch.
 * Saving changed switches enables or disables menu, tab, statement-rule and schema records. A
 * helper reads the stored enable flag of a record by id, so tests check these effects in stored
 * data rather than in the form.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.MalTestCase;
import kd.scm.pmm.PmmEcIscSchemaManageService;

public class MalSysParamEditTest extends MalTestCase {

    /**
     * Reads the stored enable flag of one record by its id, as the strings "1" or "0" in the
     * checks below.
     */
    private static String enable(String entity, long id) {
        return QueryServiceHelper.queryOne(entity, "enable", new QFilter("id", "=", id).toArray()).getString("enable");
    }

    @Test
    public void openingSnapshotsBothParameters() {
        // The first open saves order request as on, so the second open must read it back; the
        // cache holds the strings "true" and "false".
        run("open mal_sysparam", "set enableorderrequest true", "op save", "close");
        FormView view = run("open mal_sysparam");
        assertEquals("true", view.getPageCache().get("enableOrderRequest"));
        assertEquals("false", view.getPageCache().get("enableNewEcCheckInvoice"));
    }

    @Test
    public void emptiedValuesComeBack() {
        FormView view = run("open mal_sysparam", "set enable_auto_ecinvoice 1");
        // Each field is cleared and must read back the value it had before, so these four fields
        // never end up empty; enable_auto_ecinvoice is first set to 1 so its restored value is
        // known.
        for (String key : Arrays.asList("confirmorder", "isshowalways", "isselfshowalways", "enable_auto_ecinvoice")) {
            Object old = view.getModel().getValue(key);
            run("set " + key + " null");
            assertEquals(key, old, view.getModel().getValue(key));
        }
    }

    @Test
    public void newCheckInvoiceTurnsOnAutoInvoiceOnlyWithLatestVersion() {
        FormView view = run("open mal_sysparam", "set enable_new_eccheckinvoice true");
        // Turning the new invoice check on sets auto e-invoice to "1" and records one tip.
        assertEquals("1", view.getModel().getValue("enable_auto_ecinvoice"));
        assertEquals(1, view.getRecords("tip").size());

        // With latestversion off, the same switch leaves auto e-invoice at "0" and shows no tip.
        view = run("close", "open mal_sysparam", "set latestversion false", "set enable_new_eccheckinvoice true");
        assertEquals("0", view.getModel().getValue("enable_auto_ecinvoice"));
        assertTrue(view.getRecords("tip").isEmpty());
    }

    @Test
    public void orderRequestMenuFollowsTheSavedParameter() {
        run("open mal_sysparam", "set enableorderrequest true", "op save", "close");
        // Saving with order request on enables the menu record, and saving it off disables the
        // record again.
        assertEquals("1", enable("mal_menu", 2079877852660006912L));
        run("open mal_sysparam", "set enableorderrequest false", "op save", "close");
        assertEquals("0", enable("mal_menu", 2079877852660006912L));
    }

    @Test
    public void unsavedChangeLeavesMenusAlone() {
        // Closing without a save leaves the menu disabled, so the menu follows the saved value,
        // not the edit.
        run("open mal_sysparam", "set enableorderrequest true", "close");
        assertEquals("0", enable("mal_menu", 2079877852660006912L));
    }

    @Test
    public void newCheckInvoiceSwitchesMenusTabsAndSchemas() {
        // The updated schema paths are collected across calls, so the list is cleared first and
        // only this test's updates are counted.
        PmmEcIscSchemaManageService.getUpdated().clear();
        run("open mal_sysparam", "set enable_new_eccheckinvoice true", "op save", "close");
        // Turning the switch on disables one menu and enables another menu and a tab; turning it
        // off reverses all three.
        assertEquals("0", enable("mal_menu", 1626983225929133056L));
        assertEquals("1", enable("mal_menu", 2117646063031671808L));
        assertEquals("1", enable("mal_tab", 2119061035762664448L));
        // enabled, opened stores of the platforms JD and XFS; the closed Suning store and the self mall are skipped
        assertEquals(2, PmmEcIscSchemaManageService.getUpdated().size());
        // Each updated store's statement schema is addressed by its platform code in a path of the
        // form /kd/scm/pmm/SCM-<code>/SCHEMA/STATEMENT.zip.
        assertTrue(PmmEcIscSchemaManageService.getUpdated().contains("/kd/scm/pmm/SCM-JD/SCHEMA/STATEMENT.zip"));
        assertTrue(PmmEcIscSchemaManageService.getUpdated().contains("/kd/scm/pmm/SCM-XFS/SCHEMA/STATEMENT.zip"));

        run("open mal_sysparam", "set enable_new_eccheckinvoice false", "op save", "close");
        assertEquals("1", enable("mal_menu", 1626983225929133056L));
        assertEquals("0", enable("mal_menu", 2117646063031671808L));
        assertEquals("0", enable("mal_tab", 2119061035762664448L));
    }

    @Test
    public void statementRuleFollowsUnifiedStatementOnEveryClose() {
        run("open mal_sysparam", "set enable_unifiedstatement true", "op save", "close");
        assertEquals("1", enable("mal_statement_rule", 2269037133006313472L));
        run("open mal_sysparam", "set enable_unifiedstatement false", "op save", "close");
        assertEquals("0", enable("mal_statement_rule", 2269037133006313472L));
        // A plain open and close leaves the rule not enabled, in line with the switch last saved
        // as off.
        run("open mal_sysparam", "close");
        assertFalse("1".equals(enable("mal_statement_rule", 2269037133006313472L)));
    }
}
