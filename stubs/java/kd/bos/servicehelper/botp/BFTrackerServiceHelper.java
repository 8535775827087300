// Stand-in for the host platform: the link tracking between bills. A bill made from another one is recorded in the
// host's link table botp_billtracker (source entity and bill, target entity and bill); the tracking reads it up
// (the source rows of a bill) and down (the tree of bills made from a bill), each bill row keyed by its main table id.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    private static final String TRACKER = "botp_billtracker";

    private BFTrackerServiceHelper() {
    }

    /** The source rows of the bills; option botp_track_only_dirt_link "true" keeps the direct sources, else the whole chain up. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        boolean direct = option != null && "true".equals(option.getVariableValue("botp_track_only_dirt_link", "false"));
        List<BFRow> rows = new ArrayList<>();
        List<Object[]> targets = new ArrayList<>();
        for (Long billId : billIds) {
            targets.add(new Object[] {entityNumber, billId});
        }
        while (!targets.isEmpty()) {
            Object[] target = targets.remove(0);
            for (DynamicObject link : QueryServiceHelper.query(TRACKER, "sentity,sbillid",
                    new QFilter("tentity", "=", target[0]).and("tbillid", "=", target[1]).toArray())) {
                rows.add(new BFRow(rowId((String) target[0], (Long) target[1]), rowId(link.getString("sentity"), link.getLong("sbillid"))));
                if (!direct) {
                    targets.add(new Object[] {link.getString("sentity"), link.getLong("sbillid")});
                }
            }
        }
        return rows;
    }

    /** By bill id, the tree of the bills made from each bill that has any (only the direct ones when onlyDirt). */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirt) {
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (Long billId : billIds) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(rowId(entityNumber, billId));
            addTargets(node, entityNumber, billId, onlyDirt, new ArrayList<>(Arrays.asList(entityNumber + billId)));
            if (!node.getTNodes().isEmpty()) {
                nodes.put(billId, node);
            }
        }
        return nodes;
    }

    private static void addTargets(BFRowLinkDownNode node, String entityNumber, Long billId, boolean onlyDirt, List<String> seen) {
        for (DynamicObject link : QueryServiceHelper.query(TRACKER, "tentity,tbillid",
                new QFilter("sentity", "=", entityNumber).and("sbillid", "=", billId).toArray())) {
            String target = link.getString("tentity");
            BFRowLinkDownNode child = new BFRowLinkDownNode(rowId(target, link.getLong("tbillid")));
            node.getTNodes().put(child.getRowId(), child);
            if (!onlyDirt && !seen.contains(target + link.getLong("tbillid"))) {
                seen.add(target + link.getLong("tbillid"));
                addTargets(child, target, link.getLong("tbillid"), false, seen);
            }
        }
    }

    private static BFRowId rowId(String entityNumber, Long billId) {
        return new BFRowId(EntityMetadataCache.loadTableDefine(entityNumber, entityNumber).getTableId(), billId, billId);
    }
}
