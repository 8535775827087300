// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String text;
    private String longNumber;
    private String parentid;
    private boolean expend;
    private final List<TreeNode> children = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
