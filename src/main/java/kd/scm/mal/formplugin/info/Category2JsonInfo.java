/*
 * Plain holder for one category node; nesting children builds a whole tree out of these objects.
 */
package kd.scm.mal.formplugin.info;

import java.util.List;

/**
 * 商品分类树节点，按属性转为前端分类树的 JSON
 */
public class Category2JsonInfo {
    private String id;
    private String name;
    private String number;
    private String longNumber;
    /**
     * Boxed, so it can be null when no level is set.
     */
    private Integer level;
    /**
     * Parent reference, kept as text like id.
     */
    private String parentid;
    /**
     * Child nodes of the same type. This stays null until set, because nothing here creates the
     * list.
     */
    private List<Category2JsonInfo> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public List<Category2JsonInfo> getChildren() {
        return children;
    }

    public void setChildren(List<Category2JsonInfo> children) {
        this.children = children;
    }
}
