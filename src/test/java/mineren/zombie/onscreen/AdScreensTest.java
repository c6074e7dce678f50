/*
 * Tests the exit and interstitial ad screens against the ad service that AdService controls. Each
 * screen fetches its app list once per process, shows the apps in a three-column grid, reports a
 * click and opens the store, and handles its Yes/No, close, back and privacy controls. Before each
 * test, the service is started, pending fetches are drained, both shared AdData lists are emptied
 * and the recorded requests are cleared, so every test begins with no cached apps. The helpers
 * wait for background fetches and image loads by pumping the main looper.
 */
package mineren.zombie.onscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adservice.AdService;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    /**
     * The app's own package name, which the screens send as packagename when fetching and as
     * frompackagename when reporting a click.
     */
    private static final String PACKAGE = "mineren.zombie.onscreen";

    @Before
    public void freshLists() throws Exception {
        // Starting and draining come before the clears so that any fetch left over from an earlier
        // test lands first; clearing first could let a late fetch refill a list.
        AdService.start();
        awaitFetches();
        // Once a list is filled, a later screen does not fetch it again, so both lists must be
        // emptied for the fetch counts below to be exact.
        ActivityStart_zombie.AdData.getArrAdDataExit().clear();
        ActivityStart_zombie.AdData.getArrAdDataInterstitial().clear();
        AdService.requests().clear();
    }

    // The screens fetch on AsyncTask's serial executor: a task queued after theirs runs once they are done.
    private static void awaitFetches() throws InterruptedException {
        // The latch is counted down on a background thread. Idling the main looper afterwards runs
        // the screens' callbacks that were posted when their fetches finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Picasso's threads post to the main looper in their own time.
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds, each advancing 50 ms of looper time and sleeping 20 ms of real time,
        // so about 4 s of real time pass before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ActivityAdViewExit_zombie openExit() {
        // setup takes the activity through create, start, resume and visible, as a real launch
        // would.
        return Robolectric.buildActivity(ActivityAdViewExit_zombie.class).setup().get();
    }

    private static ActivityAdViewInterstitial_zombie openInterstitial(String press) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAdViewInterstitial_zombie.class);
        // Key_Press is passed exactly as the settings screen sends it, since it decides where
        // closing the interstitial leads.
        return Robolectric.buildActivity(ActivityAdViewInterstitial_zombie.class, intent.putExtra("Key_Press", press)).setup().get();
    }

    private static List<AdService.Request> fetches() {
        List<AdService.Request> fetches = new ArrayList<>();
        for (AdService.Request request : AdService.requests()) {
            // Only requests whose name starts with getad count as list fetches; the
            // updatecount.php click reports are left out.
            if (request.name().startsWith("getad")) {
                fetches.add(request);
            }
        }
        return fetches;
    }

    private static void assertFetchedOnceAndShown(Activity screen, int gridId, String fetch, List<String> names) throws Exception {
        RecyclerView grid = screen.findViewById(gridId);
        // Waits until every name has a cell and the last cell's icon has loaded, because icons
        // arrive later than the cells themselves.
        waitUntil(() -> grid.getChildCount() == names.size()
                && ((ImageView) grid.getChildAt(names.size() - 1).findViewById(R.id.appicon)).getDrawable() != null);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < names.size(); i++) {
            assertEquals(names.get(i), ((TextView) grid.getChildAt(i).findViewById(R.id.appname)).getText().toString());
        }
        // Exactly one fetch in total, so calling this again after reopening a screen proves the
        // list was reused rather than fetched again.
        assertEquals(List.of(new AdService.Request(fetch, Map.of("packagename", PACKAGE))), fetches());
    }

    @Test
    public void exitScreenFetchesItsAppsOnceAndShowsThemInAThreeColumnGrid() throws Exception {
        List<String> names = List.of("Bark Alarm", "Cat Piano", "Fake Call");
        assertFetchedOnceAndShown(openExit(), R.id.ad_exit_recycle_view, "getadexit.php", names);
        // The second open must reuse the list fetched by the first, leaving the fetch count at
        // one.
        assertFetchedOnceAndShown(openExit(), R.id.ad_exit_recycle_view, "getadexit.php", names);
    }

    @Test
    public void interstitialFetchesItsAppsOnceAndShowsThemInAThreeColumnGrid() throws Exception {
        List<String> names = List.of("Ghost Camera", "Cracked Screen");
        assertFetchedOnceAndShown(openInterstitial("Start_Press"), R.id.ad_inter_recycle_view, "getadinterstitial.php", names);
        assertFetchedOnceAndShown(openInterstitial("Start_Press"), R.id.ad_inter_recycle_view, "getadinterstitial.php", names);
    }

    private static void handleViewsOf(String scheme) throws Exception {
        // Registers a viewer activity for the scheme. With checkActivities on, starting an intent
        // that no activity handles throws, so this decides whether the store app or the website
        // can be reached.
        ComponentName handler = new ComponentName("com.example.viewer", "com.example.viewer." + scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private static void assertSecondAppClickReportedAndOpened(Activity screen, int gridId, String clicked, String adtype, String uri)
            throws Exception {
        RecyclerView grid = screen.findViewById(gridId);
        waitUntil(() -> grid.getChildCount() > 1);
        // Clicking the item at position 1 checks that the adapter position, not the first item,
        // picks the app.
        grid.getChildAt(1).performClick();
        // The click report goes out on the background executor, so it is drained before the
        // requests are checked.
        awaitFetches();
        assertTrue(AdService.requests().contains(new AdService.Request("updatecount.php",
                Map.of("frompackagename", PACKAGE, "clickedpackagename", clicked, "adtype", adtype))));
        // The service must count exactly one click for that package.
        assertEquals(1, AdService.clicks(clicked));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri + clicked, view.getDataString());
    }

    @Test
    public void clickOnAnExitAppCountsItAndOpensTheStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handleViewsOf("market");
        assertSecondAppClickReportedAndOpened(openExit(), R.id.ad_exit_recycle_view, "com.example.catpiano", "2", "market://details?id=");
    }

    @Test
    public void clickOnAnInterstitialAppWithNoStoreOpensTheStoreWebsite() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only http resolves here, so the market intent fails and the screen must fall back to the
        // store website.
        handleViewsOf("http");
        assertSecondAppClickReportedAndOpened(openInterstitial("Start_Press"), R.id.ad_inter_recycle_view,
                "com.example.crackedscreen", "3", "http://play.google.com/store/apps/details?id=");
    }

    @Test
    public void exitYesClosesTheAppNoClosesTheScreenAndBackIsIgnored() throws Exception {
        ActivityStart_zombie start = Robolectric.buildActivity(ActivityStart_zombie.class).setup().get();
        ActivityAdViewExit_zombie exit = openExit();
        // Back on the exit screen is swallowed: the screen stays open.
        exit.onBackPressed();
        assertFalse(exit.isFinishing());
        exit.findViewById(R.id.btnno).performClick();
        // Idling runs the posted finish; No finishes only the exit screen and leaves the start
        // screen open.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.isFinishing());
        assertFalse(start.isFinishing());

        exit = openExit();
        // Yes finishes the exit screen, and the start screen's receiver finishes that screen as
        // well.
        exit.findViewById(R.id.btnyes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exit.isFinishing());
        assertTrue(start.isFinishing());
    }

    @Test
    public void interstitialCloseGoesHomeAfterHomePressAndBackToSettingsAfterStartPress() throws Exception {
        ActivityAdViewInterstitial_zombie home = openInterstitial("Home_Press");
        home.findViewById(R.id.lin_ad_back).performClick();
        home.onBackPressed();
        // After a home press, both the close control and Back start the start screen with
        // CLEAR_TOP, which removes the screens stacked above it.
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(ActivityStart_zombie.class.getName(), intent.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // After a start press, both ways of closing only finish the interstitial and start
        // nothing, so the user lands back on settings.
        ActivityAdViewInterstitial_zombie fromSettings = openInterstitial("Start_Press");
        fromSettings.findViewById(R.id.lin_ad_back).performClick();
        assertTrue(fromSettings.isFinishing());
        fromSettings = openInterstitial("Start_Press");
        fromSettings.onBackPressed();
        assertTrue(fromSettings.isFinishing());
        assertNull(shadowOf(fromSettings).getNextStartedActivity());
    }

    @Test
    public void privacyLinkOnBothScreensOpensThePolicy() throws Exception {
        Activity[] screens = {openExit(), openInterstitial("Start_Press")};
        int[] links = {R.id.txt_exit_privacy, R.id.txt_inter_privacy};
        for (int i = 0; i < screens.length; i++) {
            TextView link = screens[i].findViewById(links[i]);
            // The underlined HTML label is shown as the plain text "Privacy Policy".
            assertEquals("Privacy Policy", link.getText().toString());
            link.performClick();
            Intent intent = shadowOf(screens[i]).getNextStartedActivity();
            assertEquals(ActivityPrivacyPolicy_zombie.class.getName(), intent.getComponent().getClassName());
        }
        Activity policy = Robolectric.buildActivity(ActivityPrivacyPolicy_zombie.class).setup().get();
        // The policy layout's root is a scroll container whose first child is the text view
        // holding the policy.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) policy.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text.contains("sends its own package name to the ad service"));
        assertTrue(text.contains("that app's package name"));
    }

    @Test
    public void unreachableAdServiceLeavesAnEmptyGridAndALaterOpenAsksAgain() throws Exception {
        // With the service stopped, the fetch fails: the grid never gets an adapter, and the
        // screen stays open.
        AdService.stop();
        try {
            ActivityAdViewExit_zombie exit = openExit();
            awaitFetches();
            assertNull(((RecyclerView) exit.findViewById(R.id.ad_exit_recycle_view)).getAdapter());
            assertFalse(exit.isFinishing());
        } finally {
            AdService.start();
        }
        // The failed fetch left the list empty, so the next open asks again and this time shows
        // the apps.
        assertFetchedOnceAndShown(openExit(), R.id.ad_exit_recycle_view, "getadexit.php",
                List.of("Bark Alarm", "Cat Piano", "Fake Call"));
    }
}
