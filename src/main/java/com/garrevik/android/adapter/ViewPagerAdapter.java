package com.garrevik.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevik.android.view.TabbedViewInterface;

import java.util.ArrayList;

/**
 * Pager adapter whose pages are views kept in one list; each page is a TabbedViewInterface that
 * gives its tab title. After adding or removing pages, callers call notifyDataSetChanged: the
 * pager then asks getItemPosition where each page it holds has gone.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<View>();

    /**
     * The page's current index, so the pager keeps the shown page when others are inserted or
     * removed before it; POSITION_NONE once the page has been removed.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        if (index == -1) {
            return POSITION_NONE;
        }
        return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ((TabbedViewInterface) views.get(position)).getTitle();
    }

    public void addView(View v) {
        views.add(v);
    }

    public void addView(View v, int position) {
        views.add(position, v);
    }

    /**
     * The pager takes the page out of its container on the next notifyDataSetChanged.
     */
    public void removeView(ViewPager pager, View v) {
        views.remove(v);
    }

    public View getView(int position) {
        return views.get(position);
    }

    /**
     * The adapter's own list, not a copy.
     */
    public ArrayList<View> getViews() {
        return views;
    }
}
