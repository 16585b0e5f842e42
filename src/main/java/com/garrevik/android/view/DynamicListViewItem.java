/*
 * Holds one row of a dynamic list: either a heading that carries only text, or an item with a
 * type, id, text and favorite state. toString returns the text, so the row shows that text
 * wherever its string form is used.
 */
package com.garrevik.android.view;

public class DynamicListViewItem {

    public enum DynamicListViewItemType {
        HEADING, ITEM, ITEM_SORTABLE
    }

    public enum DynamicListViewItemFavorite {
        NONE, NO, YES
    }

    public DynamicListViewItemType type;
    public String text;
    public String id;
    public DynamicListViewItemFavorite favorite;

    /**
     * Heading rows set only type and text, so id and favorite stay null for them.
     */
    public DynamicListViewItem(final String text) {
        type = DynamicListViewItemType.HEADING;
        this.text = text;
    }

    public DynamicListViewItem(DynamicListViewItemType type, String id, final String text, DynamicListViewItemFavorite favorite) {
        this.type = type;
        this.text = text;
        this.id = id;
        this.favorite = favorite;
    }

    @Override
    public String toString() {
        return text;
    }

}
