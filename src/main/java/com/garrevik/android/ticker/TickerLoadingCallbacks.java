/*
 * Receives the outcome of a ticker load: either one chosen ticker or a failure with no details.
 */
package com.garrevik.android.ticker;

import com.garrevik.android.model.Ticker;

public interface TickerLoadingCallbacks {

    void onSuccess(Ticker ticker);

    void onFailure();

}
