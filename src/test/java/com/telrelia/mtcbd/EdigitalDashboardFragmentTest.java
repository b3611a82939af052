/*
 * Drives WebViewActivity's dashboard under Robolectric against the test Backend. Before each
 * activity is built, save() seeds two preference files: MyPreferences holds the portal URL and
 * session cookie, and LoginPrefs holds the username. Each test then either passes Backend.await a
 * condition on the figure labels or calls pull(), usually after swapping in a different cookie, to
 * make the dashboard reload. setUp calls Backend.ensureRunning and then AppState.reset before
 * every test. The checks cover the figure cards, the pending card's toast and dialog, and the
 * shortcut list that loads portal pages into the WebView fragment.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EdigitalDashboardFragmentTest {
    @Before
    public void setUp() throws Exception {
        Backend.ensureRunning();
        AppState.reset();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so this opens the same named files the app reads.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static void save(String url, String cookies, String username) {
        // commit() finishes the write before it returns, so the activity built next already sees
        // these values. A null cookie or username counts as remove, which is how tests start
        // without a session or a user.
        prefs("MyPreferences").edit().putString("savedUrl", url).putString("savedCookies", cookies).commit();
        prefs("LoginPrefs").edit().putString("username", username).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A pull as SwipeRefreshLayout makes it: the spinner shows, then its listener runs (no shadow has it). */
    private static void pull(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // The refresh listener is a private field, so it is read by reflection. If the library
        // lacks mListener, getDeclaredField throws NoSuchFieldException and every test that pulls
        // fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on first, as a real pull does. The await below ends only once
        // the dashboard has turned it off again, and the test treats that as the end of the
        // reload.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Backend.await(() -> !swipe.isRefreshing());
    }

    @Test
    public void showsTheSignedInAdminsFiguresAndReloadsOnPull() throws Exception {
        // portalSignIn's returned cookie string becomes the saved session, so the admin's figures
        // are 10 pending and 12 users.
        save("https://portal.example/", Backend.portalSignIn("admin", "admin123"), "admin");
        Activity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The condition needs all three labels at once. Without it, the exact balance assertions
        // below could run while a label still shows its placeholder.
        Backend.await(() -> text(activity, R.id.text_pending_value).equals("10")
                && text(activity, R.id.text_users_value).equals("12")
                && text(activity, R.id.text_balance_value).startsWith("৳"));
        // Amounts are shown as the currency sign, a space and the number with grouping commas,
        // without padding to two decimals, as in 1,500.5.
        assertEquals("৳ 1,500.5", text(activity, R.id.text_balance_value));
        assertEquals("৳ 15,992.79", text(activity, R.id.text_total_user_balance_value));

        // After switching to rahim's session, only the balance changes, to 250. Users stay 12 and
        // pending stays 10, so those two figures do not follow the signed-in account.
        prefs("MyPreferences").edit().putString("savedCookies", Backend.portalSignIn("rahim", "rahim123")).commit();
        pull(activity);
        assertEquals("৳ 250", text(activity, R.id.text_balance_value));
        assertEquals("12", text(activity, R.id.text_users_value));
        assertEquals("10", text(activity, R.id.text_pending_value));

        // A cookie the Backend doesn't recognise makes the pending figure fall back to "--".
        prefs("MyPreferences").edit().putString("savedCookies", "PORTALSESSID=stale").commit();
        pull(activity);
        assertEquals("--", text(activity, R.id.text_pending_value));
    }

    @Test
    public void pendingCardAsksForALoadThenShowsTheFiveCounts() throws Exception {
        // With no cookie, creating the activity toasts a request to log in through the WebView and
        // leaves every card at "--". Tapping the pending card then only toasts its description.
        save("https://portal.example/", null, null);
        Activity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals("Please login to WebView first to load admin data", ShadowToast.getTextOfLatestToast());
        assertEquals("--", text(activity, R.id.text_balance_value));
        activity.findViewById(R.id.card_pending).performClick();
        assertEquals(activity.getString(R.string.dashboard_pending_description), ShadowToast.getTextOfLatestToast());

        // Once a valid session is pulled in, the same tap opens a dialog with one line per
        // category. Zero counts are included, and 3+1+2+4+0 adds up to the card's 10.
        prefs("MyPreferences").edit().putString("savedCookies", Backend.portalSignIn("admin", "admin123")).commit();
        pull(activity);
        activity.findViewById(R.id.card_pending).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Recharge: 3\nDrive: 1\nMobile banking: 2\nAdd money: 4\nBanking: 0",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No username in LoginPrefs: the shortcut buttons were never asked for.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shortcutButtonsOpenTheirPortalPageInTheWebView() throws Exception {
        save("https://portal.example/some/page", null, "admin");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The list fills in asynchronously once a username is known, so the test waits for exactly
        // three rows before checking their order.
        Backend.await(() -> recycler.getChildCount() == 3);
        String[] titles = {"Mobile Recharge", "Add Money", "Drive Offers"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        recycler.getChildAt(0).performClick();
        // This runs the main-looper work due within 50 ms, so the work the click posted has run
        // before the fragment is looked up by its "webview" tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        WebViewFragment web = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webview");
        WebView webView = web.requireView().findViewById(R.id.webView);
        assertEquals("https://portal.example/recharge", shadowOf(webView).getLastLoadedUrl());
    }
}
