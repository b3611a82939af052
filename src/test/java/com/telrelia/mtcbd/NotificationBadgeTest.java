/*
 * Opens WebViewActivity with notification extras and checks the toolbar badge, the route into
 * NotificationsActivity, which URLs reach the WebView and the notification preference. toUrl()
 * builds the extras that FCMService's content intent carries, and open() idles the main looper for
 * 100 ms after setup so posted work has run. Messages arrive through FCMServiceTest.push, so the
 * badge follows records added to NotificationRepository while the activity is running.
 * savePortal() stores the portal address that incoming URLs are matched against.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.telrelia.mtcbd.data.NotificationRepository;
import com.telrelia.mtcbd.ui.NotificationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationBadgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Backend.ensureRunning();
    }

    private Intent toUrl(String url) {
        return new Intent(app, WebViewActivity.class).putExtra("notification_url", url);
    }

    private static WebViewActivity open(Intent intent) {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private void savePortal() {
        app.getSharedPreferences("MyPreferences", 0).edit().putString("savedUrl", "https://portal.example/admin").commit();
    }

    /**
     * Reading the next started Intent consumes it, so a second call reports the following start,
     * or null when there was none.
     */
    private static String started(WebViewActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void badgeCountsPushMessagesWhileOpenAndOpensTheInbox() {
        // A null URL means only the badge and inbox are exercised. The badge starts hidden because
        // setUp reset the stored notifications.
        WebViewActivity activity = open(toUrl(null));
        TextView badge = activity.findViewById(R.id.text_badge);
        assertEquals(View.GONE, badge.getVisibility());

        // Two unread records make the badge visible with "2". The idle is needed because the badge
        // update runs on the main looper.
        FCMServiceTest.push("title", "One", "body", "first");
        FCMServiceTest.push("title", "Two", "body", "second");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // With nothing unread the badge is hidden rather than showing "0".
        NotificationRepository.getInstance(app).markAllAsRead();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        activity.findViewById(R.id.action_notification_root).performClick();
        assertEquals(NotificationsActivity.class.getName(), started(activity));
    }

    @Test
    public void openingANotificationShowsTheInboxAndLoadsItsPortalUrl() {
        savePortal();
        // The host is in capitals but still matches the saved portal.example, so the match ignores
        // case. The URL is loaded exactly as given, and the inbox is also started.
        WebViewActivity activity = open(toUrl("https://PORTAL.example/recharge?id=7").putExtra("open_notifications", true));

        assertEquals(NotificationsActivity.class.getName(), started(activity));
        WebView webView = activity.getSupportFragmentManager().findFragmentByTag("webview")
                .requireView().findViewById(R.id.webView);
        assertEquals("https://PORTAL.example/recharge?id=7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notificationUrlOutsideThePortalIsNotOpened() {
        // The first activity opens before any portal is saved. The second URL's host only begins
        // with the portal host name, so neither activity creates the WebView fragment or starts
        // another screen.
        WebViewActivity noPortal = open(toUrl("https://portal.example/x"));
        savePortal();
        WebViewActivity other = open(toUrl("https://portal.example.evil.example/x"));

        for (WebViewActivity a : new WebViewActivity[]{noPortal, other}) {
            assertNull(a.getSupportFragmentManager().findFragmentByTag("webview"));
            assertNull(started(a));
        }
    }

    @Test
    public void topicSubscriptionFollowsTheNotificationPermission() {
        // Each default is the opposite of the expected value, so the assertions prove the key was
        // written. Without POST_NOTIFICATIONS it becomes false, and after the grant a new activity
        // sets it true.
        SharedPreferences prefs = app.getSharedPreferences("NotificationPrefs", 0);
        open(toUrl(null));
        assertEquals(false, prefs.getBoolean("notification_enabled", true));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open(toUrl(null));
        assertEquals(true, prefs.getBoolean("notification_enabled", false));
    }
}
