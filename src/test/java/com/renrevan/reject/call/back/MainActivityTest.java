/*
 * Checks MainActivity under Robolectric: the two-column skin grid and its stored choice,
 * interstitial use counted through lines logged under the "Ads" tag, the rate and privacy links,
 * and the switch between the own ad and the banner decided by AdvTypeChanger. AdvTypeChanger
 * reports from a background thread, so awaitMain polls a condition while sleeping in real time and
 * moving the main looper's clock forward. The own-ad test serves the feed and its image from a
 * loopback HttpServer. The banner test serves nothing, so reading the feed fails and the banner
 * path is taken.
 */
package com.renrevan.reject.call.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    RadioButton radio(MainActivity activity, int index) {
        return (RadioButton) activity.findViewById(index);
    }

    /**
     * Matches by prefix, so a line's trailing ad unit id doesn't stop it being counted.
     */
    int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
            if (item.msg.startsWith(message))
                count++;
        return count;
    }

    /** Runs the main looper and the clock until the ad's threads have handed their result over. */
    void awaitMain(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds. Sleeping lets the background thread
        // finish, and idleFor runs tasks it has posted to the main looper, delayed ones included.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.call());
    }

    @Test
    public void skinsInTwoColumnsOneCheckedAndStored() {
        MainActivity activity = launch();
        LinearLayout left = (LinearLayout) activity.findViewById(R.id.imgsLayout1);
        LinearLayout right = (LinearLayout) activity.findViewById(R.id.imgsLayout2);
        // Fourteen skins, seven per column; the second row holds radio id 2 on the left and id 3
        // on the right.
        assertEquals(7, left.getChildCount());
        assertEquals(7, right.getChildCount());
        assertNotNull(left.getChildAt(1).findViewById(2));
        assertNotNull(right.getChildAt(1).findViewById(3));
        assertTrue(radio(activity, MainActivity.DEFAULT_BUTTON_ID).isChecked());

        radio(activity, 4).performClick();
        // Exactly one radio is checked after the click, the one at index 4.
        for (int i = 0; i < MainActivity.imgIds.length; i++)
            assertEquals(i == 4, radio(activity, i).isChecked());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("checked.id", -1));

        // A fresh launch restores the stored choice.
        assertTrue(radio(launch(), 4).isChecked());
    }

    @Test
    public void firstUserPickShowsLoadedInterstitialOnce() {
        MainActivity activity = launch();
        // The interstitial is loaded once at launch, and the first pick shows it; a second pick
        // must not show it again.
        assertEquals(1, logged("InterstitialAd.loadAd"));
        assertEquals(0, logged("InterstitialAd.show"));
        radio(activity, 2).performClick();
        assertEquals(1, logged("InterstitialAd.show"));
        radio(activity, 9).performClick();
        assertEquals(1, logged("InterstitialAd.show"));
    }

    @Test
    public void rateOpensStorePageOfThisApp() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.rate);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.renrevan.reject.call.back"), intent.getData());
    }

    @Test
    public void rateFallsBackToWebStoreWithoutMarketApp() {
        MainActivity activity = launch();
        // With activity checking on, an intent that no activity resolves fails to start. Only the
        // web intent resolves here, so the market link fails and the web link is used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.renrevan.reject.call.back"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void privacyControlOpensPolicy() {
        MainActivity activity = launch();
        ArrayList<View> found = new ArrayList<>();
        // Finds the control by its visible text, not by id.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.privacy), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://policy.example/privacy"), intent.getData());
    }

    @Test
    public void ownAdOpensItsStorePageThenGivesWayToBanner() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        for (String name : new String[] {"adv.json", "ad.png"}) {
            // Each file under stubs/adv is served as-is at the path of the same name.
            final byte[] body = Files.readAllBytes(Paths.get("stubs/adv", name));
            server.createContext("/" + name, exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();

        MainActivity activity = launch();
        final ImageView ad = (ImageView) activity.findViewById(R.id.myOwnAd);
        // The click listener and the image arrive separately, so each is awaited on its own.
        awaitMain(ad::hasOnClickListeners);
        awaitMain(() -> ad.getDrawable() != null);
        assertTrue(ad.performClick());
        assertEquals(Uri.parse("market://details?id=com.example.promoted"),
                shadowOf(activity).getNextStartedActivity().getData());
        // No banner is requested while the own ad is shown.
        assertEquals(0, logged("AdView.loadAd"));

        // The feed still promotes the clicked package, so the next launch shows the banner.
        final ImageView next = (ImageView) launch().findViewById(R.id.myOwnAd);
        awaitMain(() -> logged("AdView.loadAd") == 1);
        // On this launch the banner was chosen, so the own-ad view gets no click listener.
        assertFalse(next.hasOnClickListeners());
    }

    @Test
    public void bannerLoadsWithoutFeed() throws Exception {
        ImageView ad = (ImageView) launch().findViewById(R.id.myOwnAd);
        // With no server the feed request fails, so the banner is requested and the own-ad view
        // keeps no image and no listener.
        awaitMain(() -> logged("AdView.loadAd") == 1);
        assertFalse(ad.hasOnClickListeners());
        assertNull(ad.getDrawable());
    }
}
