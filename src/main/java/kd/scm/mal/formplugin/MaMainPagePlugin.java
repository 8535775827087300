/*
 * Once the form's new data is created, points the embedded frame "iframeap" at a fixed static
 * main-page HTML path under the platform's domain context URL.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

public class MaMainPagePlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFrame iFrame = this.getControl("iframeap");
		iFrame.setSrc(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpage_v1/malmainpage.html");
	}
}
