// Stand-in for the host platform: the link tracker page (botp_lookuptracker). It lists the bills of the link trees it
// is given (custom parameter linknodes: a Base64-serialized list of BFRowLinkDownNode; trees of one bill are merged), each
// with its level in the tree.
package kd.bos.botp.formplugin;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LookUpTrackerPlugin extends AbstractFormPlugin {
    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        String nodes = getView().getFormShowParameter().getCustomParam("linknodes");
        // the trees of one bill are shown as one tree
        Map<BFRowId, BFRowLinkDownNode> roots = new LinkedHashMap<>();
        for (BFRowLinkDownNode node : nodes == null ? List.<BFRowLinkDownNode>of() : (List<BFRowLinkDownNode>) SerializationUtils.deSerializeFromBase64(nodes)) {
            merge(roots, node);
        }
        roots.values().forEach(root -> add(root, 0));
    }

    private static void merge(Map<BFRowId, BFRowLinkDownNode> into, BFRowLinkDownNode node) {
        BFRowLinkDownNode kept = into.putIfAbsent(node.getRowId(), node);
        if (kept != null) {
            node.getTNodes().values().forEach(child -> merge(kept.getTNodes(), child));
        }
    }

    private void add(BFRowLinkDownNode node, int level) {
        DynamicObject table = QueryServiceHelper.queryOne("botp_tabledefine", "entitynumber", new QFilter("id", "=", node.getRowId().getMainTableId()).toArray());
        String entity = table == null ? "" : table.getString("entitynumber");
        DynamicObject bill = entity.isEmpty() || EntityMetadataCache.getDataEntityType(entity).getProperty("billno") == null ? null
                : QueryServiceHelper.queryOne(entity, "billno", new QFilter("id", "=", node.getRowId().getBillId()).toArray());
        int row = getModel().createNewEntryRow("billentry");
        getModel().setValue("level", level, row);
        getModel().setValue("entitynumber", entity, row);
        getModel().setValue("billno", bill == null ? String.valueOf(node.getRowId().getBillId()) : bill.getString("billno"), row);
        for (BFRowLinkDownNode child : node.getTNodes().values()) {
            add(child, level + 1);
        }
    }
}
