package com.garrevik.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garrevik.android.R;
import com.garrevik.android.model.tv.TvInfo;

import java.util.ArrayList;

/**
 * Special adapter class for tv items because we want heading have
 * TVInfo class with attribute heading
 *
 */
public class TvItemAdapter extends ArrayAdapter<TvInfo> {

    private static final int TYPE_HEADING = 0;
    private static final int TYPE_ITEM = 1;


    public TvItemAdapter(Context context, ArrayList<TvInfo> tvItems) {
        super(context, 0, tvItems);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns the TvInfo at this position; each row is either a heading or a program,
        // and the flag picks which layout and holder class getView builds.
        if (getItem(position).isHeading) return TYPE_HEADING;
        else return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // ListView sizes its recycler pools from this count; it must be at least the number of
        // distinct values getItemViewType returns, here 0 and 1.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TvInfo item = getItem(position);
        int t = getItemViewType(position);

        if (t == TYPE_HEADING) {
            //Inflate simple textview layout with name field
            ViewHolderHeading holder;

            // A recycled convertView always has the same view type as this row, so its tag is
            // known to be a ViewHolderHeading.
            if (convertView == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.tv_list_heading, parent, false);
                holder = new ViewHolderHeading();
                holder.title = v.findViewById(R.id.tv_list_heading);
                holder.icon = v.findViewById(R.id.tv_list_heading_icon);
                v.setTag(holder);
            } else {
                holder = (ViewHolderHeading) convertView.getTag();
            }

            // The icon path is looked up by name as a resource in this app's package; an empty or
            // null path, or a name that resolves to no resource (0), clears the icon so a recycled
            // row does not keep the previous heading's image.
            if (item.getIconPath() != null && !item.getIconPath().isEmpty()) {
                int res = getContext().getResources().getIdentifier(item.getIconPath(), null, getContext().getPackageName());
                Drawable dr = res != 0 ? ContextCompat.getDrawable(getContext(), res) : null;
                holder.icon.setImageDrawable(dr);
            } else {
                holder.icon.setImageDrawable(null);
            }

            holder.title.setText(item.heading);

        } else {
            // Inflate layout for regular items
            ViewHolderItem holder;

            if (convertView == null) {
                //Inflate the custom view
                v = LayoutInflater.from(getContext()).inflate(R.layout.tv_list_program, parent, false);
                holder = new ViewHolderItem();
                holder.time = v.findViewById(R.id.tv_list_program_time);
                holder.title = v.findViewById(R.id.tv_list_program_title);
                holder.imdb = v.findViewById(R.id.tv_list_program_imdb);
                v.setTag(holder);
            } else {
                holder = (ViewHolderItem) convertView.getTag();
            }

            holder.time.setText(item.getTime());
            holder.title.setText(item.getTitle());

            // A missing rating hides the view entirely with GONE rather than leaving an empty gap;
            // VISIBLE must be set again because the row may have been hidden when it was last
            // used.
            if (item.getRatingImdb() != null) {
                holder.imdb.setVisibility(View.VISIBLE);
                holder.imdb.setText(item.getRatingImdb());
            } else {
                holder.imdb.setVisibility(View.GONE);
            }
        }
        return v;
    }

    private static class ViewHolderHeading {
        TextView title;
        ImageView icon;
    }

    private static class ViewHolderItem {
        TextView time;
        TextView title;
        TextView imdb;
    }
}
