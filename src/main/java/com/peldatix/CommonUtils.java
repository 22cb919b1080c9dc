/*
 * Prunes a two-level diagnostic package menu in place. It drops grandchild entries whose path does
 * not exist on disk, then drops children that are null or left with no entries, and returns the
 * same node it was given.
 */
package com.peldatix;

import android.util.Log;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import java.io.File;

/**
 * 公共方法类
 *
 */
@SuppressWarnings("ALL")
public final class CommonUtils {

    static String[] items = new String[]{"China", "America", "Asia", "Europe", "Australia", "EV", "OBD", "DEMO"};

    public static DiagnosticPackageMenuNode checkPackageMenuNode(
            DiagnosticPackageMenuNode node) {
        // A null node, or a node without children, is returned unchanged.
        if (node == null || node.getChildren() == null || node.getChildren().size() == 0)
            return node;
        for (int i = 0; i < node.getChildren().size(); i++) {
            DiagnosticPackageMenuNode childNode = node
                    .getChildren().get(i);
            if (childNode != null && childNode.getChildren() != null) {
                for (int j = 0; j < childNode.getChildren().size(); j++) {
                    DiagnosticPackageMenuNode secondChildNode = childNode
                            .getChildren().get(j);
                    File file = new File(secondChildNode.getPath());
                    if (!file.exists()) {
                        Log.d("data", "不存在文件：" + file.getPath());
                        childNode.getChildren().remove(j);
                        // Setting j to -1 makes the loop increment restart the scan at index 0, so
                        // the element that shifts into slot j after a removal is not skipped. For
                        // example, removing index 2 of 5 resumes at index 0, and earlier entries
                        // are checked again.
                        j = -1;
                    }
                }
            }
            if (childNode == null || childNode.getChildren() == null || childNode.getChildren().size() == 0) {
                node.getChildren().remove(i);
                // The same restart is used for children: i becomes 0 on the next pass after each
                // removal.
                i = -1;
            }
        }
        return node;
    }

}
