/*
 * Tests the return-request form against the stub e-commerce platform, with order fixtures loaded
 * before every test. afterSale returns the stub's first after-sale record under catalogue key "2".
 * Changing its state field alters what the form's next refresh or cancel sees. Request 13402 is
 * checked for platform tracking, refresh and cancel rules, and 13401 for opening the return match
 * forms and their mutex lock.
 */
package kd.scm.mal.formplugin.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.scm.mal.MalTestCase;
import stub.ecplatform.EcPlatformServer;

public class MalReturnReqEditPluginTest extends MalTestCase {
    @Before
    public void orderData() throws IOException {
        // Loads the order fixtures so that requests 13401 and 13402 exist before each test.
        loadData("example/order.json");
    }

    private static JSONObject afterSale() throws IOException {
        return EcPlatformServer.catalogue().getJSONObject("2").getJSONArray("afterSales").getJSONObject(0);
    }

    @Test
    public void platformRequestShowsCancelTracksAndSyncsProgress() throws IOException {
        FormView request = run("open mal_returnreq 13402");
        assertTrue(request.isVisible("tblcancel"));
        // Selecting the after-sale row loads its tracking lines, and the second line holds the
        // state shown by the merchant.
        run("row aftersaleentry 0");
        assertEquals("商家审核中", request.getModel().getValue("trackcontent", 1));
        afterSale().put("state", "40");
        run("op refresh");
        // After the stub moves to state 40, a refresh sets confirm status C, and a later cancel is
        // refused with one error.
        assertEquals("C", request.getModel().getValue("cfmstatus"));
        run("op cancel");
        assertEquals(1, request.getRecords("error").size());
    }

    @Test
    public void cancelIsRefusedOnceThePlatformHandlesTheService() throws IOException {
        afterSale().put("state", "30");
        FormView request = run("open mal_returnreq 13402", "op cancel");
        assertTrue(request.getRecords("error").get(0).contains("AFS2300101"));
        // Under state 30 the platform's refusal code reaches the user, and the status stays B.
        assertEquals("B", request.getModel().getValue("cfmstatus"));
        afterSale().put("state", "20");
        run("op cancel", "op refresh");
        // Under state 20 the cancel goes through, and the refresh then shows status D.
        assertEquals("D", request.getModel().getValue("cfmstatus"));
    }

    @Test
    public void returnsOpenTheMatchFormUnlessLockedOrNotReplenishable() {
        FormView own = run("open mal_returnreq 13401");
        run("op receivereturn", "close", "op instockreturn", "close");
        assertEquals(2, own.getRecords("open").size());
        // Each of the two return operations opens its own form, and the last one receives
        // returnType "1".
        assertEquals("1", own.getLastChild().getFormShowParameter().getCustomParam("returnType"));
        // Holding the mutex on pur_return_match for 13401 makes receivereturn show a message
        // instead of opening the form. Releasing it afterwards keeps the lock from affecting later
        // steps.
        MutexHelper.require("pur_return_match", 13401L, "baritemap1", new StringBuilder());
        run("op receivereturn");
        assertTrue(output().contains("单据已经在快速退货中"));
        MutexHelper.release("pur_return_match", "baritemap1", "13401");
        FormView jd = run("open mal_returnreq 13402", "op receivereturn", "op updatesrvschedule");
        assertEquals(1, jd.getRecords("tip").size());
        run("item bar_trackup");
        // For the platform request, neither operation opens a form, and together they leave one
        // tip. Only the track-up bar item opens a form, in the main tab.
        assertEquals("sou_lookuptracker (MainNewTabPage)", jd.getRecords("open").get(0));
    }
}
