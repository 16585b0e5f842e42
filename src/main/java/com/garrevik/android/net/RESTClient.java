package com.garrevik.android.net;

import android.os.Handler;
import android.os.Looper;

import com.garrevik.android.Garrevik;
import com.garrevik.android.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily created singleton holding the Retrofit client of the news API, whose base URL is the
 * api_base_url setting.
 */
public class RESTClient {

    private static RESTClient client;

    private Retrofit restAdapter;
    private iApiMethods methods;

    private RESTClient() {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        restAdapter = new Retrofit.Builder()
                .baseUrl(Garrevik.getAppContext().getString(R.string.api_base_url))
                .addCallAdapterFactory(new SynchronousCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Callbacks run on the main thread, as Retrofit does by itself on Android's runtime.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        methods = restAdapter.create(iApiMethods.class);
    }

    /**
     * Not synchronized; the first call comes from the main thread.
     */
    public static RESTClient getInstance() {
        if (client == null) {
            client = new RESTClient();
        }
        return client;
    }

    public iApiMethods getMethods() {
        return methods;
    }

    public Retrofit getRestAdapter() {
        return restAdapter;
    }

    /**
     * For methods that return the body type itself instead of a Call (the widget's lists): the
     * call runs at once on the calling thread and returns the body; an error status throws.
     */
    private static class SynchronousCallAdapterFactory extends CallAdapter.Factory {
        @Override
        public CallAdapter<?, ?> get(final Type returnType, Annotation[] annotations, Retrofit retrofit) {
            if (getRawType(returnType) == Call.class) {
                return null;
            }
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return returnType;
                }

                @Override
                public Object adapt(Call<Object> call) {
                    try {
                        Response<Object> response = call.execute();
                        if (!response.isSuccessful()) {
                            throw new IllegalStateException("HTTP " + response.code());
                        }
                        return response.body();
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        }
    }
}
