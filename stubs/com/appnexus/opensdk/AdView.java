// Stand-in for the AppNexus/Xandr SDK's AdView (com.appnexus.opensdk), which is not served: no ad
// server is asked; a load shows a plain placeholder of the requested size.
package com.appnexus.opensdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * An ad slot view. It keeps the custom keywords added to it (in order, a key may repeat).
 * loadAd answers on the main thread: with no placement ID or no size the request fails with
 * INVALID_REQUEST; otherwise a placeholder of the first size is shown and onAdLoaded is called.
 */
public abstract class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Pair<String, String>> customKeywords = new ArrayList<>();
    ArrayList<AdSize> adSizes = new ArrayList<>();
    private String placementID;
    private AdListener adListener;
    private int creativeWidth;
    private int creativeHeight;

    AdView(Context context) {
        super(context);
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void setClickThroughAction(ANClickThroughAction action) {
        // The placeholder takes no clicks, so there is nothing to route.
    }

    public void addCustomKeywords(String key, String value) {
        customKeywords.add(new Pair<>(key, value));
    }

    public ArrayList<Pair<String, String>> getCustomKeywords() {
        return customKeywords;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean loadAd() {
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            if (placementID == null || placementID.isEmpty() || adSizes == null || adSizes.isEmpty()) {
                if (adListener != null)
                    adListener.onAdRequestFailed(this, new ResultCode(ResultCode.INVALID_REQUEST, "No placement ID or ad size"));
                return;
            }
            showPlaceholder(adSizes.get(0));
            if (adListener != null)
                adListener.onAdLoaded(this);
        });
        return true;
    }

    private void showPlaceholder(AdSize size) {
        removeAllViews();
        creativeWidth = size.getWidth();
        creativeHeight = size.getHeight();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(dp(creativeWidth), dp(creativeHeight)));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public int getCreativeWidth() {
        return creativeWidth;
    }

    public int getCreativeHeight() {
        return creativeHeight;
    }

    /** Drops a pending answer and the shown ad. */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
