/*
 * Checks that opening mal_mainpage points the iframeap frame's src at the site's main page HTML
 * under the local server root.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.scm.mal.MalTestCase;

public class MaMainPagePluginTest extends MalTestCase {

    @Test
    public void frameShowsTheMainPageOfTheSite() {
        FormView view = run("open mal_mainpage");
        assertEquals("http://localhost:8080/ierp/kingdee/scm/mainpage_v1/malmainpage.html",
                view.getControlState("iframeap", "src"));
    }
}
