/*
 * Shows categories as either heading rows or program rows, chosen by each item's heading flag.
 * Each kind has its own inflated layout, and its holder class is stored in the row's tag. Heading
 * rows show the heading text. Program rows show time and title, plus a rating that is hidden when
 * the item has none.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrevik.android.R;
import com.garrevik.android.model.tv.TVCategory;

import java.util.ArrayList;

public class TvCategoryAdapter extends ArrayAdapter<TVCategory> {
    private static final int TYPE_HEADING = 0;
    private static final int TYPE_ITEM = 1;

    public TvCategoryAdapter(Context context, ArrayList<TVCategory> categories) {
        super(context, 0, categories);
    }

    @Override
    public int getItemViewType(int position) {
        TVCategory item = getItem(position);

        if (item.isHeading) {
            return TYPE_HEADING;
        } else {
            // TVProgram
            return TYPE_ITEM;
        }
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType only returns 0 or 1, both below this count as ListView requires, so
        // heading and program rows recycle through separate pools.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TVCategory item = getItem(position);

        // The type also decides which holder class the recycled view's tag is cast to; this is
        // sound because a convertView comes from the pool of the same type.
        if (getItemViewType(position) == TYPE_HEADING) {
            ViewHolderHeading viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.tv_list_heading, parent, false);
                viewHolder = new ViewHolderHeading();
                viewHolder.title = convertView.findViewById(R.id.tv_list_heading);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderHeading)convertView.getTag();
            }

            viewHolder.title.setText(item.heading);

        } else {
            ViewHolderItem viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.tv_list_program, parent, false);
                viewHolder = new ViewHolderItem();
                viewHolder.time = convertView.findViewById(R.id.tv_list_program_time);
                viewHolder.title = convertView.findViewById(R.id.tv_list_program_title);
                viewHolder.imdb = convertView.findViewById(R.id.tv_list_program_imdb);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem)convertView.getTag();
            }

            // String.valueOf turns whatever getTime returns into text before it is set.
            viewHolder.time.setText(String.valueOf(item.getTime()));
            viewHolder.title.setText(item.getTitle());

            // Visibility is set on both paths so a recycled program row never keeps the rating
            // view of the previous program.
            if (item.getRatingImdb() != null) {
                viewHolder.imdb.setVisibility(View.VISIBLE);
                viewHolder.imdb.setText(item.getRatingImdb());
            } else {
                viewHolder.imdb.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private static class ViewHolderHeading {
        TextView title;
    }

    private static class ViewHolderItem {
        TextView time;
        TextView title;
        TextView imdb;
    }
}
