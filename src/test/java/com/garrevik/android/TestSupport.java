package com.garrevik.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrevik.android.net.RESTClient;
import com.garrevik.android.net.iApiMethods;

import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

import org.robolectric.util.ReflectionHelpers;

/** What the app's tests share: waiting for answers that reach the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until done holds, for twenty seconds at the most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Has the app's calls whose path holds part answered with edit applied to the server's body,
     * until the returned restore runs.
     */
    public static Runnable editAnswers(String part, UnaryOperator<String> edit) {
        Retrofit retrofit = RESTClient.getInstance().getRestAdapter();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            okhttp3.Response answer = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().contains(part))
                return answer;
            String body = edit.apply(answer.body().string());
            return answer.newBuilder().body(ResponseBody.create(body, answer.body().contentType())).build();
        }).build();
        iApiMethods api = RESTClient.getInstance().getMethods();
        ReflectionHelpers.setField(RESTClient.getInstance(), "methods", retrofit.newBuilder().client(client).build().create(iApiMethods.class));
        return () -> ReflectionHelpers.setField(RESTClient.getInstance(), "methods", api);
    }
}
