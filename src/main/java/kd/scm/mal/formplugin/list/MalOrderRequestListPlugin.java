/*
 * Order-request list plugin that, after the standard filters are built, appends a view-authority
 * filter from MalAuthorityUtils for the current user on the deporg.id field of mal_orderrequest.
 * When the helper returns null, the list keeps only the standard filters.
 */
package kd.scm.mal.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.mal.common.util.MalAuthorityUtils;

public class MalOrderRequestListPlugin extends AbstractListPlugin {


  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
  }

  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    //附加部门权限过滤
    List<QFilter> qFilters = e.getQFilters();
    QFilter userQFilter = MalAuthorityUtils.
        getMalOrderViewAuthorityFilter(RequestContext.get().getUserId(), "deporg.id", "mal_orderrequest");
    if (null != userQFilter) {
      qFilters.add(userQFilter);
    }
  }
}
