/*
 * Checks that confirming statement data reports how many lines it confirmed and moves the status
 * to B. It also checks that a line's source-bill link opens that bill only while the line has a
 * source id.
 */
package kd.scm.mal.formplugin.edit;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.scm.mal.MalTestCase;

public class MalStatementDataEditPluginTest extends MalTestCase {

    @Test
    public void confirmShowsItsMessageAndALineOpensItsSourceBill() {
        // Resets every statement row to status A, so the confirm has exactly one unconfirmed row
        // to count.
        Store.get().update("update t_mal_statementdata set fconfirmstatus = 'A'", Collections.emptyList());
        FormView bill = run("open mal_statement_data 15601", "op confirm");
        run("link srcbillno 0");
        assertEquals(Collections.singletonList("已确认 1 条对账数据。"), bill.getRecords("success"));
        assertEquals("B", bill.getModel().getValue("confirmstatus"));
        assertEquals("15004", String.valueOf(bill.getLastChild().getModel().getPKValue()));
        // A blank source id makes the link open nothing instead of failing.
        Store.get().update("update t_mal_statementdata_e set fsrcbillid = ''", Collections.emptyList());
        FormView noSource = run("close", "open mal_statement_data 15601");
        run("link srcbillno 0");
        assertEquals(Collections.emptyList(), noSource.getRecords("open"));
    }
}
