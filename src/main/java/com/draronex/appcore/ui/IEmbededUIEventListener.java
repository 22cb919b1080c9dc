package com.draronex.appcore.ui;

/**
 * 嵌入式用户界面事件
 */
public interface IEmbededUIEventListener {
    /**
     * The embedded UI package was released to a file.
     *
     * @param name path of the released package
     */
    void onEmbledUIReleased(String name);
}
