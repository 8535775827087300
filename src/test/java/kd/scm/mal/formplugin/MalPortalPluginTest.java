/*
 * Checks where opening the mall portal leads, depending on the default mall version and the
 * main-page settings kept in the parameter tables. The portal either opens another page and closes
 * itself, or stays open with a card in its container. Each open records its urls and closes in the
 * session journal, which the last test reads in order.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.scm.mal.MalTestCase;

public class MalPortalPluginTest extends MalTestCase {

    /**
     * Finds a still-open portal view in the current session, or null once it has closed itself.
     */
    private static FormView portal() {
        return (FormView) SessionManager.getCurrent().getViews().stream()
                .filter(v -> "mal_portal".equals(v.getFormId())).findFirst().orElse(null);
    }

    @Test
    public void defaultVersionRoutesToTheMainPageAndCloses() {
        assertEquals("mal_mainpage", run("open mal_portal").getFormId());
        assertEquals(null, portal());
    }

    @Test
    public void withoutDefaultVersionTheHomeCardShowsInTheContainer() {
        // With default version '0' the portal stays open and shows the home card inside its tab
        // page container.
        sql("update t_mal_sysparam set fdefaultmalversion = '0'");
        FormView portal = run("open mal_portal");
        assertEquals("mal_portal", portal.getFormId());
        assertFalse(portal.isClosed());
        assertEquals(Collections.singletonList("mal_home_card (InContainer in tabpageap)"), portal.getRecords("open"));
    }

    @Test
    public void otherMainPagesOpenByUrlAndClose() {
        // The first open runs with the new main page setting false; the second also sets default
        // version '0' and adds an enabled component config with fisnew '0', and each open leads to
        // a different url and then closes.
        sql("update t_scm_paramconfig set fvalue = 'false' where fnumber = 'enableMainPage_v1'");
        run("open mal_portal");
        sql("update t_mal_sysparam set fdefaultmalversion = '0'");
        sql("insert into t_pmm_compconfig (fid, fenable, fisnew) values (4991, '1', '0')");
        run("open mal_portal");
        assertEquals(Arrays.asList("[mal_portal] url: http://localhost:8080/ierp/kingdee/scm/mainpagenew/mainpage.html",
                "[mal_portal] closed", "[mal_portal] url: http://localhost:8080/ierp/isv/kingdee/scm/mainpage/mainpage.html",
                "[mal_portal] closed"), SessionManager.getCurrent().getJournal());
    }
}
