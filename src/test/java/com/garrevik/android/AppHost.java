package com.garrevik.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import servers.consent.ConsentServer;
import servers.geo.GeoApiServer;
import servers.news.NewsApiServer;
import servers.welredor.WelredorServer;

/**
 * The start (README): Robolectric hosts the app. Starts the stand-in servers of stubs/, launches
 * the manifest's launcher activity, lets the first loads finish, prints the texts on screen and
 * saves a picture of it as target/start.png. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static NewsApiServer news;
    private static GeoApiServer geo;
    private static ConsentServer consent;
    private static WelredorServer welredor;

    /** The servers start before the app, whose start-up asks the consent server. */
    @BeforeClass
    public static void startServers() throws Exception {
        news = NewsApiServer.start(NewsApiServer.DEFAULT_PORT);
        geo = GeoApiServer.start(GeoApiServer.DEFAULT_PORT);
        consent = ConsentServer.start(ConsentServer.DEFAULT_PORT);
        welredor = new WelredorServer();
        welredor.start(8091);
    }

    @AfterClass
    public static void stopServers() {
        welredor.stop();
        consent.stop();
        geo.stop();
        news.stop();
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The first loads are done once the texts on screen stay the same for a second.
        List<String> texts = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            List<String> before = texts;
            Thread.sleep(1000);
            TestSupport.waitFor(() -> true);
            texts = texts(layOut(activity), new ArrayList<>());
            if (texts.equals(before))
                break;
        }
        System.out.println("== " + activity.getTitle());
        for (String text : texts)
            System.out.println(text);

        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        layOut(activity).draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /** The screen laid out as a 480x800 phone. */
    private static View layOut(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        return screen;
    }

    /** The texts of the views that show on screen. */
    private static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return into;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), into);
        return into;
    }
}
