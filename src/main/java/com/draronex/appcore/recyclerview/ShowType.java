package com.draronex.appcore.recyclerview;

/**
 * The pages of the data stream screen. The name is the fragment tag; SHOW_PREV means the page
 * shown before the current one.
 */
public enum ShowType {
    SHOW_DEFAULT,
    SHOW_SELECT,
    SHOW_LINE,
    SHOW_ZOOM,
    SHOW_PREV
}
