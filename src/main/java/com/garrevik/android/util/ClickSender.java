/*
 * Reports a click on an item to the server as a fire-and-forget request, tagging it with this
 * install's client token. The request runs asynchronously. A successful response is ignored and a
 * failure is only logged at debug level, so callers never learn the outcome.
 */
package com.garrevik.android.util;

import com.garrevik.android.Constants;
import com.garrevik.android.net.RESTClient;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ClickSender {
    private UserPreferences up;

    public ClickSender()
    {
        up = new UserPreferences();
    }

    public void SendClick(String id){

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();


        // getUUID creates and stores a random identifier the first time it is asked, so every
        // click from one install carries the same token.
        params.put("client_token", up.getUUID());

        Call<Object> call = RESTClient.getInstance().getMethods().clickNewApi(Constants.API_KEY, params, id);
        call.enqueue(new Callback<Object>() {

            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Nothing to do
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Timber.d("*** clickNewApi failed: %s", t.getLocalizedMessage());
                // Fail silently
            }
        });
    }

}
