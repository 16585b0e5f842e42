/*
 * Drives a list of topics made of headings, plain items and sortable favorites, where each item's
 * type picks its layout and icons. Tapping a plain item promotes it to a sortable favorite, up to
 * a cap of ten, and moves it to just after the existing favorites. Tapping a favorite's icon
 * demotes it and moves it to the top of the plain items. Both moves edit the shared item list in
 * place and then call notifyDataSetChanged so every row rebinds with its new position. Item ids
 * come from a text-to-index map built once at construction, so an id follows an item's text as it
 * moves.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garrevik.android.R;
import com.garrevik.android.view.DynamicListViewItem;

import java.util.ArrayList;
import java.util.HashMap;

public class StableArrayAdapter extends ArrayAdapter<DynamicListViewItem> {

    /**
     * Called with the tapped item after each tap the adapter handles, including a promotion
     * refused by the cap.
     */
    public interface StableArrayItemOnClickListener {
        void onStableArrayItemClicked(DynamicListViewItem item);
    }

    /**
     * Returned by getItemId for positions outside the id map's range.
     */
    private final int INVALID_ID = -1;
    private Context mContext;
    private ArrayList<DynamicListViewItem> mItems;
    /**
     * Filled once in the constructors and never updated. Repeated texts keep the index of their
     * last occurrence, so the map can hold fewer entries than the list.
     */
    private HashMap<String, Integer> mIdMap = new HashMap<>();
    private Toast mToast;
    /**
     * Lets the anonymous click listeners call notifyDataSetChanged on this adapter.
     */
    private StableArrayAdapter mThis = this;
    private StableArrayItemOnClickListener mOnClickListener;

    public StableArrayAdapter(Context context, int textViewResourceId, ArrayList<DynamicListViewItem> items) {
        super(context, 0, items);
        mContext = context;
        mItems = items;
        for (int i = 0; i < items.size(); ++i) {
            mIdMap.put(items.get(i).text, i);
        }
    }

    public StableArrayAdapter(Context context, StableArrayItemOnClickListener onClickListener, int textViewResourceId, ArrayList<DynamicListViewItem> items) {
        super(context, 0, items);
        mContext = context;
        mOnClickListener = onClickListener;
        mItems = items;
        for (int i = 0; i < items.size(); ++i) {
            mIdMap.put(items.get(i).text, i);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        DynamicListViewItem dynamicListViewItem = getItem(position);
        // The enum ordinal is the view type, and ListView requires it to stay below
        // getViewTypeCount.
        return dynamicListViewItem.type.ordinal();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DynamicListViewItem item = getItem(position);

        if (convertView == null) {
            // Inflated without a parent, so the list supplies layout params when the row is
            // attached; getInflatedLayoutForType returns null for an ordinal it does not know.
            convertView = getInflatedLayoutForType(getItemViewType(position));
        }

        TextView textView = convertView.findViewById(R.id.textview_label);
        // The label is set only when the inflated layout contains that view.
        if (textView != null) {
            textView.setText(item.text);
        }

        // Recycled views may have had icons hidden by an earlier bind, so a shown icon is made
        // visible again.
        if (item.type == DynamicListViewItem.DynamicListViewItemType.ITEM) {
            convertView.findViewById(R.id.icon_draggable).setVisibility(View.GONE);
            ImageView imageView = convertView.findViewById(R.id.icon_toggle_favorite);
            imageView.setImageResource(R.drawable.ic_favorite);
            imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.light_gray));
        } else if (item.type == DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE) {
            ImageView imageView = convertView.findViewById(R.id.icon_draggable);
            imageView.setVisibility(View.VISIBLE);
            // The dark-theme preference counts as on when it is unset, and it selects between the
            // two gray tints for the drag handle.
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pref_dark_theme", true)) {
                imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.light_gray));
            } else {
                imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.light_gray2));
            }

            if (item.favorite != DynamicListViewItem.DynamicListViewItemFavorite.NONE) {
                imageView = convertView.findViewById(R.id.icon_toggle_favorite);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_favorite);
                imageView.setBackgroundResource(R.drawable.favorite_circle_bg);
                imageView.setColorFilter(ContextCompat.getColor(mContext, R.color.white));
            } else {
                convertView.findViewById(R.id.icon_toggle_favorite).setVisibility(View.GONE);
            }
        }

        if (item.type == DynamicListViewItem.DynamicListViewItemType.ITEM) {
            // The cap counts only items that are already sortable, and the insert index is
            // computed after the tapped item is removed. For example, in [A, B, C, D] with A and B
            // as favorites, tapping D at position 3 removes it, lastSortableIndex returns 2, and
            // the list becomes [A, B, D, C]. Any previous toast is cancelled first so rapid taps
            // do not queue messages.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mToast != null) {
                        mToast.cancel();
                    }

                    if (sortableItems() < 10) {
                        item.type = DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE;
                        mItems.remove(position);
                        mItems.add(lastSortableIndex(), item);
                        mThis.notifyDataSetChanged();
                        mToast = Toast.makeText(mContext, "Aihe on lisätty suosikkeihin", Toast.LENGTH_SHORT);
                        mToast.show();
                    } else {
                        mToast = Toast.makeText(mContext, "Voit valita enintään 10 suosikkiaihetta", Toast.LENGTH_SHORT);
                        mToast.show();
                    }

                    if (mOnClickListener != null) {
                        mOnClickListener.onStableArrayItemClicked(item);
                    }
                }
            });
        } else if (item.type == DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE && item.favorite != DynamicListViewItem.DynamicListViewItemFavorite.NONE) {
            ImageView imageView = convertView.findViewById(R.id.icon_toggle_favorite);
            // The listener sits on the favorite icon only, not on the row. Demoting reinserts the
            // item at the first plain item found after removal. For [A, B, C] with A and B as
            // favorites, tapping A's icon gives [B, A, C]. With no plain items, the index equals
            // the list size and the item is appended.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.type = DynamicListViewItem.DynamicListViewItemType.ITEM;
                    mItems.remove(position);
                    mItems.add(firstNonSortableIndex(), item);
                    mThis.notifyDataSetChanged();
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(mContext, "Aihe on poistettu suosikeista", Toast.LENGTH_SHORT);
                    mToast.show();

                    if (mOnClickListener != null) {
                        mOnClickListener.onStableArrayItemClicked(item);
                    }
                }
            });
        }

        return convertView;
    }

    private View getInflatedLayoutForType(int type) {
        if (type == DynamicListViewItem.DynamicListViewItemType.HEADING.ordinal()) {
            return LayoutInflater.from(getContext()).inflate(R.layout.dynamic_list_heading, null);
        } else if (type == DynamicListViewItem.DynamicListViewItemType.ITEM.ordinal() || type == DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE.ordinal()) {
            return LayoutInflater.from(getContext()).inflate(R.layout.dynamic_list_item, null);
        }
        return null;
    }

    /**
     * Counts sortable items over the whole list; the row click handler compares this count against
     * the cap of ten.
     */
    private int sortableItems() {
        int count = 0;

        for (int i = 0; i < mItems.size(); i ++) {
            if (mItems.get(i).type == DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE) {
                count ++;
            }
        }

        return count;
    }

    /**
     * If the list starts with a heading, new favorites go to the top; otherwise after the last
     * favorite, or at 0 when none exist. Expects a non-empty list.
     */
    private int lastSortableIndex() {
        if (mItems.get(0).type == DynamicListViewItem.DynamicListViewItemType.HEADING) {
            return 0;
        } else {
            int lastIndex = -1;

            for (int i = 0; i < mItems.size(); i ++) {
                if (mItems.get(i).type == DynamicListViewItem.DynamicListViewItemType.ITEM_SORTABLE) {
                    lastIndex = i;
                }
            }

            // For example, with the last favorite at index 3 this returns 4.
            return ++ lastIndex;
        }
    }

    /**
     * Returns the index of the first plain item, or the list size when there is none. For
     * [heading, favorite, favorite] it returns 3, so callers append.
     */
    private int firstNonSortableIndex() {
        int i = 0;
        for (i = 0; i < mItems.size(); i ++) {
            if (mItems.get(i).type == DynamicListViewItem.DynamicListViewItemType.ITEM) {
                return i;
            }
        }
        return i;
    }

    @Override
    public long getItemId(int position) {
        // Positions are bounded by the map's size, not the list's. Inside that range, the id is
        // the index the item's text had at construction.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        DynamicListViewItem dynamicListViewItem = getItem(position);
        return mIdMap.get(dynamicListViewItem.text);
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable ids only below API 21; from Lollipop on, the list treats ids as unstable.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
