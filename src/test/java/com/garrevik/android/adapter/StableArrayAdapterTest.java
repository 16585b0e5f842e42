/*
 * Checks that the sortable list adapter resets a recycled row's favourite icon to match the item
 * it now shows. Row 0 is inflated fresh for a non-favourite item, and that same view is then
 * passed back as the convert view for a favourite.
 */
package com.garrevik.android.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.garrevik.android.R;
import com.garrevik.android.view.DynamicListViewItem;
import com.garrevik.android.view.DynamicListViewItem.DynamicListViewItemFavorite;
import com.garrevik.android.view.DynamicListViewItem.DynamicListViewItemType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sortable topic list's rows as a list view binds and recycles them. */
@RunWith(RobolectricTestRunner.class)
public class StableArrayAdapterTest {

    @Test
    public void aRowRecycledForAFavoriteShowsItsFavoriteIcon() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The resource id 0 and the two items are enough for the adapter to build rows: item 0 is
        // not a favourite and item 1 is.
        StableArrayAdapter adapter = new StableArrayAdapter(activity, 0, new ArrayList<>(List.of(
                new DynamicListViewItem(DynamicListViewItemType.ITEM_SORTABLE, "1", "Yle TV1", DynamicListViewItemFavorite.NONE),
                new DynamicListViewItem(DynamicListViewItemType.ITEM_SORTABLE, "2", "MTV3", DynamicListViewItemFavorite.YES))));
        ListView list = new ListView(activity);
        // A null convert view makes the adapter inflate a new row.
        View row = adapter.getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.icon_toggle_favorite).getVisibility());
        // Passing the row built for item 0 as the convert view simulates list recycling. The icon
        // turns visible only if the adapter sets visibility on every bind, and not just when it
        // inflates.
        assertEquals(View.VISIBLE, adapter.getView(1, row, list).findViewById(R.id.icon_toggle_favorite).getVisibility());
    }
}
