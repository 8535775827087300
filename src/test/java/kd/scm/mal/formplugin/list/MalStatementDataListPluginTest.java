/*
 * Tests the statement-data list through the scripted driver: run(...) sends commands to the open
 * forms, sql(...) changes tables directly, and statement rows are then read back by bill number.
 * Most tests go through fetch, which opens the list, starts the fetch operation for May 2025,
 * applies the given settings and confirms. Fetched rows stay in t_mal_statementdata for the rest
 * of a test, so a later fetch updates them, and tests that compare filters delete the table
 * between fetches. Bill numbers follow SD, the platform, a dash and the source number, e.g.
 * SD1-MO-15001 for mall order MO-15001 on platform 1.
 */
package kd.scm.mal.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.MalTestCase;

public class MalStatementDataListPluginTest extends MalTestCase {

    /** Fetches through the list and the fetch form, May 2025, after the given commands on the form. */
    private ListView fetch(String... settings) {
        // Only the list's view is kept; the other commands act on the fetch form that op fetch
        // opens. The records and rows the tests check therefore come from the list.
        ListView list = (ListView) run("list mal_statement_data");
        run("op fetch", "set startdate 2025-05-01", "set enddate 2025-05-31");
        run(settings);
        run("click btnok");
        return list;
    }

    /**
     * Only the key is named in the selector, yet callers read other fields from the loaded row; a
     * bill number that matches nothing gives whatever loadSingle gives for no match.
     */
    private static DynamicObject row(String billNo) {
        return BusinessDataServiceHelper.loadSingle("mal_statement_data", "id", new QFilter("billno", "=", billNo).toArray());
    }

    /**
     * Values are read in entry order, so asserting a list checks the number of lines as well as
     * their values.
     */
    private static List<String> lines(DynamicObject row, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject line : row.getDynamicObjectCollection("entryentity")) {
            values.add(line.getString(field));
        }
        return values;
    }

    @Test
    public void filterOffersOpenedPlatformsAndAutoInvoiceButtonFollowsItsParameter() {
        ListView list = (ListView) run("list mal_statement_data");
        // The platform options are compared by their string form, number and name in the filter's
        // order; the auto invoice button is hidden until fenable_auto_ecinvoice is '1', and the
        // test opens the list again to see the change.
        assertEquals("[1 自营, 2 京东, 7 鑫方盛]", String.valueOf(list.getControlState("filtercontainerap", "platform")));
        assertFalse(list.isVisible("bt_autoinvoice"));
        sql("update t_mal_sysparam set fenable_auto_ecinvoice = '1'");
        assertTrue(((ListView) run("list mal_statement_data")).isVisible("bt_autoinvoice"));
    }

    @Test
    public void fetchSavesTheOwnMallsReceiptsOfThePeriodByOrder() {
        ListView list = fetch();
        assertEquals(Collections.singletonList("对账数据获取完成。"), list.getRecords("success"));
        assertEquals(3, list.getRows().size());
        // MO-15001 has two receipt lines of RC-15001 in the period; both become lines of one row,
        // with a summed tax amount of 714, and the row carries its purchase order's number.
        DynamicObject row = row("SD1-MO-15001");
        assertEquals(0, new BigDecimal("714").compareTo(row.getBigDecimal("sumtaxamount")));
        assertEquals("PO-15001", row.getString("purorderbillno"));
        assertEquals(Arrays.asList("RC-15001", "RC-15001"), lines(row, "srcbillno"));
        // the April receipt of MO-15002 lies outside the period
        assertEquals(0, new BigDecimal("12").compareTo(row("SD1-MO-15002").getBigDecimal("sumqty")));
    }

    @Test
    public void basisDeliveredOnlyAndRelatedOrdersNarrowTheOwnMallsRows() {
        fetch("set baseon INSTOCK");
        DynamicObject row = row("SD1-MO-15001");
        // With INSTOCK as basis the row is built from the inbound stock bill instead of the
        // receipts: one line of type pur_instock with quantity 10.
        assertEquals(Collections.singletonList("pur_instock"), lines(row, "srcbilltype"));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("sumqty")));
        // The table is emptied so that the next fetch's rows show only what its own filter lets
        // through.
        sql("delete from t_mal_statementdata");
        fetch("set onlydelivereddata true");
        assertEquals(Collections.singletonList("SD1-MO-15001"), billNos("1"));
        sql("delete from t_mal_statementdata");
        // Choosing order 15002 in the malorders picker leaves platform 1 with that order's row
        // alone.
        fetch("f7 malorders", "pick 15002");
        assertEquals(Collections.singletonList("SD1-MO-15002"), billNos("1"));
    }

    /**
     * Rows are sorted by billno, so the expected lists are given in that order.
     */
    private static List<String> billNos(String platform) {
        List<String> billNos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mal_statement_data", "billno", new QFilter("platform", "=", platform).toArray(), "billno")) {
            billNos.add(row.getString("billno"));
        }
        return billNos;
    }

    @Test
    public void fetchFromAPlatformTakesItsSettlementsAndLinksTheMallOrder() {
        // Admission 301 fetches platform 2 settlements; with only delivered data, two settlement
        // rows are kept.
        fetch("set ecadmit 301", "set onlydelivereddata true");
        assertEquals(Arrays.asList("SD2-JD2300101", "SD2-JD2300900"), billNos("2"));
        DynamicObject row = row("SD2-JD2300101");
        // The settlement is linked back to mall order 15003, which also supplies the purchase
        // order number PO-15003.
        assertEquals(15003L, row.getLong("malorderid"));
        assertEquals("PO-15003", row.getString("purorderbillno"));
        assertEquals(0, new BigDecimal("219").compareTo(row.getBigDecimal("sumtaxamount")));
        assertEquals(Collections.singletonList("100008348542"), lines(row, "sku"));
        fetch("set ecadmit 301", "set fetchtype 2", "f7 jdorders", "pick 15702");
        // Fetch type 2 with order 15702 picked gives row SD2-JD2300102, whose line keeps srcbillid
        // as empty text rather than null, since getString would give null for a null value.
        assertEquals(Collections.singletonList(""), lines(row("SD2-JD2300102"), "srcbillid"));
    }

    @Test
    public void fetchAgainUpdatesTheFetchedRowAndKeepsItsConfirmation() {
        fetch();
        long id = row("SD1-MO-15001").getLong("id");
        // Row 1 of the list is confirmed before fetching again, to show the new fetch keeps the
        // confirmation.
        run("select list 1", "op confirm");
        // A third line of quantity 1 is added to receipt 15201 for order 15001, so the row fetched
        // again should sum to 16, one more than the 15 of the first fetch.
        sql("insert into t_pur_receipt_e (fentryid, fid, fseq, fmalorderid, fqty, ftaxamount) values (15298, 15201, 3, 15001, 1, 99)");
        ListView list = fetch();
        assertEquals(3, list.getRows().size());
        DynamicObject row = row("SD1-MO-15001");
        // The same key shows the row was updated in place, not deleted and added again, which is
        // how its confirm status B survives.
        assertEquals(id, row.getLong("id"));
        assertEquals(0, new BigDecimal("16").compareTo(row.getBigDecimal("sumqty")));
        assertEquals("B", row.getString("confirmstatus"));
    }

    @Test
    public void fetchErrorsReachTheUser() {
        // A wrong app key makes the platform's own error reach the driver's output.
        sql("update t_pmm_ecadmit set fappkey = 'wrong' where fid = 302");
        fetch("set ecadmit 302");
        assertTrue(output(), output().contains("error: 电商平台“鑫方盛”返回错误：app_key invalid"));
        // An opened, enabled admission with a blank platform makes even a fetch with no admission
        // chosen record the single empty-platform tip.
        sql("insert into t_pmm_ecadmit (fid, fnumber, fplatform, fopenstatus, fenable) values (15801, 'EC-NEW', '', '2', '1')");
        assertEquals(Collections.singletonList("电商平台不能为空。"), fetch().getRecords("tip"));
    }

    @Test
    public void linksOpenTheRowsBills() {
        ListView list = fetch("set ecadmit 301");
        // link purcheckno 1 has no close after it and adds no open record, so only row 0's check
        // number opens pur_check.
        run("link malorderbillno 1", "close", "link sumqty 1", "close", "link purorderbillno 1", "close", "link purcheckno 1",
                "link purcheckno 0", "close", "link purinvoiceno 0", "close");
        // The first record is the fetch form opened by fetch itself; each link that opens a form
        // adds one modal record in click order.
        assertEquals(Arrays.asList("mal_statement_fetch (Modal)", "mal_order (Modal)", "mal_statement_recinstock (Modal)", "pur_order (Modal)",
                "pur_check (Modal)", "pur_invoice (Modal)"), list.getRecords("open"));
        // Child 1 is the mall order form, opened on order 15003; child 2 is the receipt and
        // inbound form, opened on the statement row's own key.
        assertEquals(15003L, list.getChildren().get(1).getModel().getPKValue());
        assertEquals(list.getRows().get(1).get("id"), list.getChildren().get(2).getModel().getPKValue());
    }

    @Test
    public void confirmInvoiceAndUpdateOperations() {
        ListView list = fetch();
        run("select list 1", "op autoinvoice");
        // Auto invoicing takes only rows that are confirmed and not yet invoiced, so the
        // unconfirmed row is refused with this error.
        assertEquals(Collections.singletonList("所选对账数据中没有已确认且未开票的。"), list.getRecords("error"));
        run("select list 1 2", "op confirm", "select list 1 2", "op autoinvoice");
        assertEquals(Arrays.asList("对账数据获取完成。", "已确认 2 条对账数据。", "已为 2 条对账数据开票。"), list.getRecords("success"));
        // The invoice number is IV- followed by the row's bill number.
        assertEquals("IV-SD1-MO-15001", row("SD1-MO-15001").getString("purinvoiceno"));
        // Deleting the invoice lets updateinvoice set row 1 back to status A while row 2, still
        // invoiced, stays B.
        sql("delete from t_pur_invoice where fbillno = 'IV-SD1-MO-15001'");
        run("select list 1 2", "item updateinvoice");
        // The fourth success message, after fetch, confirm and invoice.
        assertEquals("更新开票状态成功。", list.getRecords("success").get(3));
        assertEquals("A", row("SD1-MO-15001").getString("invoicestatus"));
        assertEquals("B", row("SD1-MO-15002").getString("invoicestatus"));
        sql("insert into t_pur_receipt_e (fentryid, fid, fseq, fmalorderid, fqty, ftaxamount) values (15299, 15202, 2, 15002, 5, 180)");
        // update_data fetches the row by its order: 12 from the May receipts, 5 from the line just
        // added and 3 from April give 20.
        run("select list 2", "op update_data");
        // fetched again by its order: every receipt of MO-15002, April's too
        assertEquals(0, new BigDecimal("20").compareTo(row("SD1-MO-15002").getBigDecimal("sumqty")));
    }
}
