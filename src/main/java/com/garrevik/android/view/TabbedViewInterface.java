package com.garrevik.android.view;

/**
 * A page inside a tabbed container. It supplies a title and supports a refresh request.
 */
public interface TabbedViewInterface {

    /**
     * Specifies title for tab to display.
     */
    String getTitle();

    /**
     * True while the page is loading. The views here always return false.
     */
    boolean isUpdating();

    void refresh();
}
