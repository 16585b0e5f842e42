/*
 * Drives a ViewPager backed by ViewPagerAdapter while pages are inserted and removed ahead of the
 * shown page. A measure and layout pass after each change lets the pager add or drop page views.
 * getItemPosition then tells the pager where its current page moved, so the same page stays shown.
 */
package com.garrevik.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.view.TabbedViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tabs inserted or removed while the pager shows a page, as MainActivity does with its ad-hoc tabs. */
@RunWith(RobolectricTestRunner.class)
public class ViewPagerAdapterTest {

    /**
     * A minimal tab page: its title is fixed at construction, it never reports updating, and
     * refresh does nothing.
     */
    private static class Page extends View implements TabbedViewInterface {
        private final String title;

        Page(Context context, String title) {
            super(context);
            this.title = title;
        }

        @Override public String getTitle() { return title; }
        @Override public boolean isUpdating() { return false; }
        @Override public void refresh() { }
    }

    /**
     * Exact 480 by 800 specs give the pager a size, so its measure and layout pass can attach page
     * views. It is repeated after each notifyDataSetChanged so the pager acts on the change before
     * the asserts.
     */
    private static void layOut(ViewPager pager) {
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
    }

    @Test
    public void shownPageStaysWhenTabsAreInsertedAndRemovedBeforeIt() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(context);
        context.setContentView(pager);  // the pager makes pages only while in a window
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        Page front = new Page(context, "Kategoriat");
        Page latest = new Page(context, "Uusimmat");
        Page tags = new Page(context, "Tagit");
        adapter.addView(front);
        adapter.addView(latest);
        adapter.addView(tags);
        pager.setAdapter(adapter);
        layOut(pager);
        // Index 1 is the second page added, so the shown page is the one titled "Uusimmat".
        pager.setCurrentItem(1, false);

        Page category = new Page(context, "Urheilu");
        // Inserting at index 1 shifts the shown page from 1 to 2.
        adapter.addView(category, 1);
        adapter.notifyDataSetChanged();
        layOut(pager);
        assertEquals(2, adapter.getItemPosition(latest));
        // The pager follows getItemPosition's new index for its shown page instead of keeping
        // index 1.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Urheilu", adapter.getPageTitle(1));
        // The inserted page is attached because it lies next to the current item.
        assertSame(pager, category.getParent());

        adapter.removeView(pager, category);
        adapter.notifyDataSetChanged();
        layOut(pager);
        // A page the adapter no longer holds reports POSITION_NONE, so the pager destroys it and
        // detaches its view.
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(category));
        assertNull(category.getParent());
        // With the page before it gone, the shown page returns from index 2 to 1.
        assertEquals(1, pager.getCurrentItem());
        assertSame(latest, adapter.getViews().get(pager.getCurrentItem()));
    }
}
