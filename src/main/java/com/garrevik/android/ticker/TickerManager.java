/*
 * Fetches the current tickers from the REST API and hands at most one of them to the caller
 * through TickerLoadingCallbacks. A single shared instance holds the ids of tickers the user has
 * closed, and loadTicker skips those tickers. The set lives only in memory, so a closed ticker
 * stays hidden for the life of the instance. Every load ends in exactly one callback: onSuccess
 * with the first eligible ticker, or onFailure.
 */
package com.garrevik.android.ticker;

import androidx.collection.ArraySet;

import com.garrevik.android.Constants;
import com.garrevik.android.model.Ticker;
import com.garrevik.android.model.TickerResponse;
import com.garrevik.android.net.RESTClient;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class TickerManager {

    /**
     * Created lazily on the first getInstance call, and the private constructor keeps it the only
     * instance.
     */
    private static TickerManager manager;

    /**
     * Filled by markAsClosed when a user dismisses a ticker. The set ignores a repeated id.
     */
    private Set<Integer> closedTickerIds = new ArraySet<>();

    private TickerManager() {
    }

    public static TickerManager getInstance() {
        if (manager == null) {
            manager = new TickerManager();
        }
        return manager;
    }

    public void loadTicker(final TickerLoadingCallbacks callbacks) {
        // enqueue runs the request asynchronously, so loadTicker returns before any callback
        // fires.
        Call<TickerResponse> call = RESTClient.getInstance().getMethods().getTickers(Constants.API_KEY);
        call.enqueue(new Callback<TickerResponse>() {
            @Override
            public void onResponse(Call<TickerResponse> call, Response<TickerResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getData() != null) {
                        List<Ticker> tickers = response.body().getData();
                        // Tickers are checked in response order. The first one whose devices
                        // include "android-app" and which is not closed is chosen; a ticker with
                        // null devices is never chosen.
                        for (Ticker item : tickers) {
                            if (item.getDevices() != null &&
                                    item.getDevices().contains("android-app") &&
                                    !closedTickerIds.contains(item.getId())) {
                                callbacks.onSuccess(item);
                                return;
                            }
                        }
                    }
                    // Reached when the data list is null, empty or holds no eligible ticker.
                    callbacks.onFailure();
                } else {
                    Timber.d("*** Failed to load tickers");
                    callbacks.onFailure();
                }
            }

            @Override
            public void onFailure(Call<TickerResponse> call, Throwable t) {
                Timber.d("*** Failed to load tickers: %s", t.getLocalizedMessage());
                callbacks.onFailure();
            }
        });
    }

    /**
     * Only affects later loadTicker calls. A ticker already on screen is hidden by the caller.
     */
    public void markAsClosed(Integer tickerId) {
        closedTickerIds.add(tickerId);
    }
}
