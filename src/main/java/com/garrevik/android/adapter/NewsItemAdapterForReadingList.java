/*
 * Binds reading-list rows showing an item's title, info and stats, tints the title by read state
 * and theme, and wires a remove button. The button asks the host activity to drop the item from
 * the reading list and then to rebuild the list under the reading-list title, so the adapter
 * itself never edits its backing list. The context passed in must be a MainActivity, since both
 * the read-state lookup and the removal cast to it.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrevik.android.R;
import com.garrevik.android.activity.MainActivity;
import com.garrevik.android.model.NewsItem;

import java.util.ArrayList;

public class NewsItemAdapterForReadingList extends ArrayAdapter<NewsItem> {

    public NewsItemAdapterForReadingList(Context context, ArrayList<NewsItem> newsItems) {
        super(context, 0, newsItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NewsItem item = getItem(position);
        ViewHolderItem viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item_readinglist, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.title = convertView.findViewById(R.id.item_list_row_title);
            viewHolder.info = convertView.findViewById(R.id.item_list_row_info);
            viewHolder.stats = convertView.findViewById(R.id.item_list_row_stats);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        viewHolder.title.setText(item.getTitle());
        viewHolder.info.setText(item.getInfo());
        viewHolder.stats.setText(item.getStats());

        // Every branch sets a color so a recycled row does not keep the previous item's tint; the
        // dark-theme preference counts as on when it is unset.
        if (((MainActivity) getContext()).hasReadItem(item.getId())) {
            viewHolder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.readItemTitle));
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_dark_theme", true)) {
                viewHolder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.unreadItemTitleDark));
            } else {
                viewHolder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.unreadItemTitleLight));
            }
        }

        // The button is looked up on each bind rather than kept in the holder. Its listener is
        // replaced each time so the click acts on the item now at this position, not on one shown
        // earlier in the recycled row.
        ImageView buttonRemove = convertView.findViewById(R.id.item_readingList);
        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getContext()).removeItemFromReadingList(item.getId());
                ((MainActivity) getContext()).updateReadingList(getContext().getString(R.string.view_title_readinglist));
            }
        });

        return convertView;
    }

    private static class ViewHolderItem {
        TextView title;
        TextView info;
        TextView stats;
    }
}
