/*
 * Portal form that decides which home page to show when it is created. If the default mal version
 * flag is set, it opens either the mal_mainpage form in a new window or the standalone new home
 * page URL, depending on enableMainPage_v1. Otherwise, an enabled old-style record in
 * pmm_compconfig opens the old H5 page URL, and with none the mal_home_card form is embedded in
 * the tabpageap container. The first two branches set a page-cache flag that afterBindData reads
 * later to close the portal itself.
 */
package kd.scm.mal.formplugin;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.ParamConfigUtil;

/**
 * 大平台门户的插件类
 */
public class MalPortalPlugin extends AbstractFormPlugin implements TabSelectListener {

	/**
	 * Page-cache key; the value "1" means the portal should close once data is bound.
	 */
	public static final String CLOSE_VIEW = "closeView";

	/**
	 * 创建数据后需要进入的数据界面
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		super.afterCreateNewData(e);

		boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
		if (defaultMalVersion) {

			// Setting the flag here lets afterBindData, which runs later, close the portal after
			// the new page is opened.
			getPageCache().put(CLOSE_VIEW, "1");

			if(ParamConfigUtil.getCacheBooleanParamConfig("enableMainPage_v1")){
				OpenFormUtil.openDynamicPage(getView(), "mal_mainpage", ShowType.NewWindow, null, null);
			}
			else {
				// 独立的新版主页
				this.getView().openUrl(UrlService.getDomainContextUrl() + "/kingdee/scm/mainpagenew/mainpage.html");
			}
		}else if(isHasOldH5MainPage()){
			getPageCache().put(CLOSE_VIEW, "1");
			// 仅配置了旧版主页，去打开旧主页 【 scm/mainpage/mainpage.html 】
			this.getView().openUrl(UrlService.getDomainContextUrl() + "/isv/kingdee/scm/mainpage/mainpage.html");
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("mal_home_card");
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("tabpageap");
			getView().showForm(showParameter);
		}
	}


	/**
	 * 大平台门户新建 打开新版的主页，关闭门户页面
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only the branches that open a separate page set the flag; the embedded home card keeps
		// the portal open.
		if ("1".equals(getPageCache().get(CLOSE_VIEW))) getView().close();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl("_submaintab_");
		// The tab control may be absent from the form, so the listener is registered only when it
		// exists.
		if(tab != null){
			tab.addTabSelectListener(this);
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {

	}

	/**
	 * 判断是否配置了新版的主页
	 */
	public boolean isHasNewMainPage() {
		// Looks for enabled configuration records flagged as new; a count over the id column
		// greater than zero means one exists.
		QFilter enableFilter = new QFilter("enable", "=", "1").and(new QFilter("isnew", "=", true));
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_compconfig", "id", new QFilter[]{ enableFilter }, "entryentity.seq")) {
			if (ds.count("id", true) > 0) {
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * 判断是否启用旧版本的H5版的主页
	 */
	public boolean isHasOldH5MainPage() {
		QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("isnew", "=", false));
		// try-with-resources closes the DataSet whether the count succeeds or throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_compconfig", "id", new QFilter[]{ filter }, "entryentity.seq")) {
			if (ds.count("id", true) > 0) {
				return true;
			}else{
				return false;
			}
		}
	}

}
