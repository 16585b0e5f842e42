/*
 * Drives FeedbackActivity under Robolectric against a NewsApiServer that is started and stopped
 * around each test on its default port. The app's posts land where news.feedback() can read them
 * back. Each outcome is read from the latest toast, from the views' visibility, and from what the
 * server recorded.
 */
package com.garrevik.android.activity;

import static com.garrevik.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevik.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import servers.news.NewsApiServer;

/** The feedback form: refuses an empty message, posts one, and says when there is no network. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private NewsApiServer news;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test, so feedback() starts empty.
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        news.stop();
    }

    @Test
    public void emptyIsRefusedAMessageIsPostedAndThanked() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText message = activity.findViewById(R.id.feedback_message);
        View send = activity.findViewById(R.id.feedback_send);

        // A message of only spaces counts as empty and is refused with the no-text toast.
        message.setText("   ");
        send.performClick();
        assertEquals(activity.getString(R.string.feedback_error_no_text), ShadowToast.getTextOfLatestToast());

        // Non-ASCII letters and an ampersand check that the text arrives unchanged through the
        // post.
        message.setText("Hyvä sovellus & toimiva");
        ((EditText) activity.findViewById(R.id.feedback_email)).setText("lukija@example.com");
        send.performClick();
        // The post is asynchronous; waitFor runs the main looper until the success toast shows.
        waitFor(() -> activity.getString(R.string.feedback_toast_success).equals(ShadowToast.getTextOfLatestToast()));

        Map<String, String> posted = news.feedback().get(0);
        assertEquals("Hyvä sovellus & toimiva", posted.get("message"));
        assertEquals("lukija@example.com", posted.get("email"));
        // The app adds its own version to the posted fields.
        assertEquals("3.9.8", posted.get("app-version"));
        // After a success, the form is hidden, the thanks view shows and cancel now reads close.
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_thanks).getVisibility());
        assertEquals(activity.getString(R.string.common_close),
                ((Button) activity.findViewById(R.id.feedback_cancel)).getText().toString());
    }

    @Test
    public void offlineSaysThereIsNoInternet() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app reports it is offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_message)).setText("Viesti");
        activity.findViewById(R.id.feedback_send).performClick();

        assertEquals(activity.getString(R.string.common_error_no_internet), ShadowToast.getTextOfLatestToast());
        // Nothing reached the server, so the check stops the post before any request.
        assertTrue(news.feedback().isEmpty());
    }
}
