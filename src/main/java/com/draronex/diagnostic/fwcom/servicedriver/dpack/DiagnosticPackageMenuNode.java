package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.util.List;

/**
 * A node of the package menu tree: a folder (type 0) with children, or a package (type 1) with
 * its package info. The parent is not serialized, so the tree turns into JSON without cycles.
 */
public class DiagnosticPackageMenuNode {
    private List<DiagnosticPackageMenuNode> children;
    private DiagnosticPackageMenuNode parent;
    private String path;
    private String text;
    private byte type;
    private DiagnosticPackageInfo packageInfo;

    /**
     * The package with this id anywhere below the node (depth first); null when there is none.
     */
    public static DiagnosticPackageInfo findDiagnosticPackage(DiagnosticPackageMenuNode root, String applicationId) {
        if (root == null || applicationId == null) {
            return null;
        }
        DiagnosticPackageInfo info = root.getPackageInfo();
        if (info != null && applicationId.equals(info.getApplicationId())) {
            return info;
        }
        List<DiagnosticPackageMenuNode> nodes = root.getChildren();
        if (nodes != null) {
            for (DiagnosticPackageMenuNode node : nodes) {
                DiagnosticPackageInfo found = findDiagnosticPackage(node, applicationId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public List<DiagnosticPackageMenuNode> getChildren() {
        return children;
    }

    public void setChildren(List<DiagnosticPackageMenuNode> children) {
        this.children = children;
    }

    public void setParent(DiagnosticPackageMenuNode parent) {
        this.parent = parent;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }
}
