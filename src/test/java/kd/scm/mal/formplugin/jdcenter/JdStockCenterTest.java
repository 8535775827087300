/*
 * Calls JdStockCenter against the stubbed platform for a given area code. getStock returns stock
 * info keyed by SKU, including an out-of-stock SKU with 0 remaining. getStockJsonString returns
 * the platform's raw JSON response unparsed.
 */
package kd.scm.mal.formplugin.jdcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.mal.MalTestCase;

public class JdStockCenterTest extends MalTestCase {

    @Test
    public void stockPerSkuForAnArea() {
        JdStockCenter center = new JdStockCenter();
        Map<String, JdStockInfo> stock = center.getStock("100000", "", List.of("100012043978", "100008348542"), "12_904_3373");
        assertEquals(Integer.valueOf(8), stock.get("100012043978").getRemainNum());
        assertEquals(Integer.valueOf(33), stock.get("100012043978").getStockStateId());
        assertEquals(Integer.valueOf(0), stock.get("100008348542").getRemainNum());
        assertEquals("无货", stock.get("100008348542").getStockStateDesc());

        String raw = center.getStockJsonString("100000", "", "100004325476", "2_2813");
        // Passing raw as the assertion message shows the whole response when the check fails.
        assertTrue(raw, raw.startsWith("{\"success\":true") && raw.contains("\"remainNum\":60"));
    }
}
