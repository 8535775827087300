// Stand-in for the host platform: a node of a bill's downstream link tree: a row and the target rows made from it.
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BFRowLinkDownNode && rowId.equals(((BFRowLinkDownNode) o).rowId) && tNodes.equals(((BFRowLinkDownNode) o).tNodes);
    }

    @Override
    public int hashCode() {
        return rowId.hashCode() * 31 + tNodes.hashCode();
    }

    @Override
    public String toString() {
        return rowId + (tNodes.isEmpty() ? "" : " -> " + tNodes.values());
    }
}
