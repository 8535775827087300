/*
 * Covers the KSQL export tool mal_ksqlexp, where every button first compares the entered password
 * with the MAL_KSQL_PWDSTR system property. The property is set before each test and cleared after
 * it. The tool helper opens the form, enters that password and picks entity 3000 before it runs
 * the test's own commands. The tests cover clearing chosen ids when the entity changes, picking
 * rows from a list, generating delete-and-insert or if-not-exists scripts, checking scripts,
 * opening details and the translate tool, and refusing a wrong or missing password.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.mal.MalTestCase;

public class MalKSQLExpPluginTest extends MalTestCase {

    @Before
    public void password() {
        // System properties are JVM-wide, so noPassword clears this value after every test.
        System.setProperty("MAL_KSQL_PWDSTR", "test-pwd");
    }

    @After
    public void noPassword() {
        System.clearProperty("MAL_KSQL_PWDSTR");
    }

    private FormView tool(String... commands) {
        // Returns the view that the last given command leaves current, which can be a child form
        // such as the detail bill.
        run("open mal_ksqlexp", "set sqlpwdstr test-pwd", "set entity 3000");
        return run(commands);
    }

    private static String script(FormView view) {
        // Stays null until a script has been generated; tests use this to see that onekey did
        // nothing.
        return (String) view.getControlState("ksqltext", "text");
    }

    @Test
    public void choosingAnEntityClearsTheChosenRows() {
        FormView view = tool("set id [3101]", "set entity 3001");
        assertEquals("", view.getModel().getValue("id"));
    }

    @Test
    public void pickedRowsAreWrittenAsJsonAndPreselectedNextTime() {
        FormView view = tool("set id [3102]", "click btnselectdata");
        BillList list = ((ListView) view).getBillList();
        assertEquals(3102L, list.getSelectedRows().get(0).getPrimaryKeyValue());
        // Returning rows 3101 and 3102 writes them back into id as a JSON array; sorting makes the
        // check independent of their order.
        FormView tool = run("return 3101 3102");
        assertEquals(Arrays.asList(3101, 3102), JSON.parseArray((String) tool.getModel().getValue("id")).stream().sorted().toList());
    }

    @Test
    public void oneKeyWritesDeleteAndInsertForEveryTableMainLast() {
        // For one material the script holds a DELETE and an INSERT for each child table, puts the
        // main table's INSERT after all of them, and has no trace of row 3102.
        String sql = script(tool("set id [3101]", "click onekey"));
        for (String table : new String[] {"t_bd_materialunit", "t_bd_mtsserviceattribute", "t_bd_material_l"}) {
            assertTrue(table, sql.contains("DELETE FROM " + table + " WHERE") && sql.contains("INSERT INTO " + table + "("));
        }
        assertTrue(sql.indexOf("INSERT INTO t_bd_material(") > sql.lastIndexOf("INSERT INTO t_bd_material_l("));
        assertTrue(sql.contains("{ts'2024-03-01  10:30:00'}") && sql.contains("'打印纸 A4'") && !sql.contains("3102"));

        // With if_not_exist set, every insert is wrapped in IF NOT EXISTS and no DELETE is
        // written.
        sql = script(run("set if_not_exist true", "click onekey"));
        assertTrue(sql.startsWith("IF NOT EXISTS (SELECT 1 FROM t_bd_materialunit WHERE fentryid = ") && !sql.contains("DELETE"));
    }

    @Test
    public void oneKeyWithoutEntityDoesNothing() {
        // With no entity chosen, onekey neither writes a script nor records an error.
        FormView view = run("open mal_ksqlexp", "set sqlpwdstr test-pwd", "click onekey");
        assertNull(script(view));
        assertTrue(view.getRecords("error").isEmpty());
    }

    @Test
    public void checkPassesGeneratedScriptsAndNamesWrongLiterals() {
        // Both generated scripts, the plain one and the if-not-exists one, pass the check, which
        // gives two success tips.
        FormView view = tool("set id [3101,3102]", "click onekey", "click check", "set if_not_exist true", "click onekey", "click check");
        assertEquals(Arrays.asList("check success!", "check success!"), view.getRecords("tip"));

        // A hand-written insert with a text id, a number in a char column and a date string in a
        // time column makes the check name each bad column in a single tip.
        run("set ksqltext INSERT INTO t_bd_material(fid,fnumber,fcreatetime) VALUES ('x', 5, '2024-01-01');", "click check");
        String tip = view.getRecords("tip").get(2);
        assertTrue(tip, tip.contains("please check ‘fid’ dataType") && tip.contains("please check ‘fnumber’ char value")
                && tip.contains("please check ‘fcreatetime’ time value"));
    }

    @Test
    public void checkWithoutEntityAsksForOne() {
        FormView view = run("open mal_ksqlexp", "set sqlpwdstr test-pwd", "set ksqltext DELETE FROM t_bd_material;", "click check");
        assertEquals(Arrays.asList("请选择实体对象。"), view.getRecords("tip"));
    }

    @Test
    public void detailOpensTheBillForOneRowAndTheListForSeveral() {
        // One id opens that bill modally in view mode; two ids open a list of those rows in view
        // mode instead.
        FormView bill = tool("set id [3101]", "click detail");
        BillShowParameter p = (BillShowParameter) bill.getFormShowParameter();
        assertEquals(3101L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("MAT-3101", bill.getModel().getValue("number"));

        FormView list = run("close", "set id [3101,3103]", "click detail");
        assertEquals(2, ((ListView) list).getRows().size());
        assertEquals(OperationStatus.VIEW, list.getFormShowParameter().getStatus());
    }

    @Test
    public void translateOpensTheHostToolModal() {
        FormView view = tool("click translate");
        assertEquals("bos_frame_ksqltrans", view.getFormId());
        StyleCss css = view.getFormShowParameter().getOpenStyle().getInlineStyleCss();
        assertEquals(Arrays.asList(ShowType.Modal, "1200px", "900px"),
                Arrays.asList(view.getFormShowParameter().getOpenStyle().getShowType(), css.getWidth(), css.getHeight()));
    }

    @Test
    public void everyButtonWantsThePassword() {
        // With a wrong password each of the five buttons only records "password error"; it opens
        // no child, writes no script and gives no tip.
        FormView view = tool("set sqlpwdstr wrong", "set id [3101]");
        for (String button : new String[] {"onekey", "btnselectdata", "translate", "detail", "check"}) {
            run("click " + button);
        }
        assertEquals(5, view.getRecords("error").stream().filter("password error"::equals).count());
        assertTrue(view.getChildren().isEmpty() && script(view) == null && view.getRecords("tip").isEmpty());

        // With the property cleared and the field set to null, the password still fails, which
        // adds a sixth error.
        System.clearProperty("MAL_KSQL_PWDSTR");
        run("set sqlpwdstr null", "click onekey");
        assertEquals(6, view.getRecords("error").size());
    }
}
