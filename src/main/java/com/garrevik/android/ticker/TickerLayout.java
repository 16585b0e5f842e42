/*
 * Displays one ticker banner: a colored strip with text, an optional image and a close button,
 * inflated from a layout into this LinearLayout. Every constructor calls init, so the child views
 * exist before show or hide is used. show applies the ticker's colors, text, link and image, then
 * makes the layout visible, while hide only collapses it. Closing the banner reports the ticker id
 * to TickerManager, so later loads skip that ticker for as long as the manager instance lives.
 */
package com.garrevik.android.ticker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevik.android.Garrevik;
import com.garrevik.android.R;
import com.garrevik.android.model.Ticker;
import com.squareup.picasso.Picasso;

public class TickerLayout extends LinearLayout {

    /**
     * Child views are looked up once in init, and show expects the inflated layout to contain all
     * three ids.
     */
    private TextView tickerBox;
    private ImageView tickerCloseButton;
    private ImageView tickerImageView;


    public TickerLayout(Context context) {
        super(context);
        init();
    }

    public TickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TickerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TickerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        View root = inflate(getContext(), R.layout.ticker, this);
        tickerBox = root.findViewById(R.id.tickerTextView);
        tickerImageView = root.findViewById(R.id.tickerImageView);
        tickerCloseButton = root.findViewById(R.id.closeTickerView);
    }

    public void show(Ticker ticker) {
        // A null ticker, null text or empty text all collapse the layout rather than show an empty
        // banner.
        if (ticker == null || ticker.getText() == null || ticker.getText().equals("")) {
            hide();
        } else {
            // Both color strings are parsed before either is applied. If either fails, for example
            // because it is null or not a recognised format, the banner falls back to white text
            // on black rather than mixing one parsed color with a default.
            try {
                int bgColor = Color.parseColor(ticker.getBgColor());
                int fgColor = Color.parseColor(ticker.getFgColor());
                setBackgroundColor(bgColor);
                tickerBox.setTextColor(fgColor);
            } catch (Exception e) {
                setBackgroundColor(Color.BLACK);
                tickerBox.setTextColor(Color.WHITE);
            }
            tickerBox.setText(ticker.getText());
            // Without a link, a listener set by an earlier ticker is removed.
            if (ticker.getLink() != null && !ticker.getLink().equals("")) {
                tickerBox.setOnClickListener(view -> Garrevik.openURL(ticker.getLink()));
            } else {
                tickerBox.setOnClickListener(null);
            }
            // Picasso loads the image URL asynchronously. With no image the view is GONE, so the
            // text takes the freed space.
            if (ticker.getImage() != null && !ticker.getImage().equals("")) {
                Picasso.get().load(ticker.getImage()).into(tickerImageView);
                tickerImageView.setVisibility(VISIBLE);
            } else {
                tickerImageView.setVisibility(GONE);
            }
            // Each call to show replaces this listener, so the close button always acts on the
            // ticker shown last.
            tickerCloseButton.setOnClickListener(view -> {
                TickerManager.getInstance().markAsClosed(ticker.getId());
                hide();
            });
            // Visibility is set last, after all content is in place.
            setVisibility(VISIBLE);
        }
    }

    public void hide() {
        setVisibility(GONE);
    }
}
