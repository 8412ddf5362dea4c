/*
 * Node of a selection tree: a display name, a value, the parent node's value and a child list,
 * plus a selectable flag that starts true and is the only field that can change after
 * construction.
 */
package kd.bos.nocode.utils;

import java.util.List;

/**
 * 无代码树节点：名称、值、父节点的值、子节点和能否选中
 */
public class NoCodeTreeNode {

    private final String name;

    private final String value;

    private final String parentValue;

    /**
     * Stored and returned as passed in, so changes to that list change this node's children.
     */
    private final List<NoCodeTreeNode> children;

    private boolean selectable = true;

    public NoCodeTreeNode(String name, String value, String parentValue, List<NoCodeTreeNode> children) {
        this.name = name;
        this.value = value;
        this.parentValue = parentValue;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getParentValue() {
        return parentValue;
    }

    public List<NoCodeTreeNode> getChildren() {
        return children;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
