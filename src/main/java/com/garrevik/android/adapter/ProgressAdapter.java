/*
 * Supplies a single placeholder row that fills half the screen height. The row shows a progress
 * spinner, or, once an error text is set, that text in place of the spinner. The setters only
 * change the stored text; the row reflects the change the next time getView runs.
 */
package com.garrevik.android.adapter;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevik.android.R;

public class ProgressAdapter extends ArrayAdapter<String> {

    private String mErrorText = null;
    private Context mContext = null;

    public ProgressAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mContext = context;
        mErrorText = null;

        // A single null element gives the adapter a count of one, so getView is called for exactly
        // one row; the element itself is never read.
        add(null);
    }

    public void setErrorText(String err) {
        mErrorText = err;
    }

    public void removeErrorText() {
        mErrorText = null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item_with_progress, parent, false);
        }

        RelativeLayout layout = convertView.findViewById(R.id.simple_layout);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // The display height is halved and written into the row's existing layout params; for
        // example, a 1920-pixel display gives a 960-pixel row.
        layoutParams.height = size.y / 2;

        // Each branch sets the visibility of both views, so a recycled row switches cleanly
        // between spinner and error text.
        if (mErrorText != null) {
            View progressBar = convertView.findViewById(R.id.simple_progress);
            progressBar.setVisibility(View.GONE);

            TextView errorText = convertView.findViewById(R.id.simple_error_text);
            errorText.setText(mErrorText);
            errorText.setVisibility(View.VISIBLE);
        } else {
            View errorText = convertView.findViewById(R.id.simple_error_text);
            errorText.setVisibility(View.GONE);

            View progressBar = convertView.findViewById(R.id.simple_progress);
            progressBar.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
