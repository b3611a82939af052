/*
 * Exercises the drawer and system hooks of a WebViewActivity built in setUp after AppState.reset:
 * the theme palette, the security sheet, the privacy and share rows, logout, the exit prompt on
 * back and network broadcasts. click() performs a click and idles the main looper so posted work
 * has run before the checks. Preferences are read through the activity so they are the same files
 * it writes. network() replaces the shadow ConnectivityManager's active network and sends
 * CONNECTIVITY_ACTION, and the controller kept in a field lets a test pause the activity before
 * doing so.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.telrelia.mtcbd.controller.MyControl;
import com.telrelia.mtcbd.ui.PrivacyPolicyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, 0);
    }

    private static void assertThemed(WebViewActivity screen, int color, int statusBar) {
        // The toolbar background must be a ColorDrawable, or the cast throws ClassCastException.
        assertEquals(color, ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(statusBar, screen.getWindow().getStatusBarColor());
    }

    @Test
    public void confirmedPaletteColourRecoloursBarsAndIsKeptForTheNextStart() {
        // The third palette entry is chosen and confirmed. The status bar value matches each
        // toolbar channel times 0.8, rounded down: 0xD3 is 211 and becomes 168 (0xA8), and 0x2F is
        // 47 and becomes 37 (0x25).
        click(R.id.drawer_item_theme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridLayout grid = dialog.findViewById(R.id.palette_grid);
        assertTrue(grid.getChildAt(2) instanceof MaterialCardView);
        grid.getChildAt(2).performClick();
        dialog.findViewById(R.id.button_confirm).performClick();

        assertFalse(dialog.isShowing());
        assertThemed(activity, 0xFFD32F2F, 0xFFA82525);
        // The colour is stored as an int under selected_color. The default of 0 proves it was
        // written.
        assertEquals(0xFFD32F2F, prefs("ThemePrefs").getInt("selected_color", 0));
        assertEquals(activity.getString(R.string.theme_applied), ShadowToast.getTextOfLatestToast());

        click(R.id.drawer_item_theme);
        dialog = ShadowDialog.getLatestDialog();
        ((GridLayout) dialog.findViewById(R.id.palette_grid)).getChildAt(0).performClick();
        dialog.findViewById(R.id.button_cancel).performClick();
        assertThemed(activity, 0xFFD32F2F, 0xFFA82525);

        // A new activity reads ThemePrefs at start-up and comes up red.
        assertThemed(Robolectric.buildActivity(WebViewActivity.class).setup().get(), 0xFFD32F2F, 0xFFA82525);
    }

    @Test
    public void securitySheetSetsFingerprintLockAndNotificationSwitch() {
        click(R.id.drawer_item_security);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);

        // The fingerprint switch writes its preference and updates the status text at once, with
        // no confirmation step.
        sheet.findViewById(R.id.switch_fingerprint).performClick();
        assertTrue(prefs("FingerprintPrefs").getBoolean("fingerprintEnabled", false));
        assertEquals(activity.getString(R.string.security_switch_enabled),
                ((TextView) sheet.findViewById(R.id.text_fingerprint_status)).getText().toString());

        // The switch starts off because the permission isn't granted. The first tap requests
        // POST_NOTIFICATIONS, and the second, with the permission still missing, opens the app's
        // notification settings and leaves the preference false.
        CompoundButton notifications = sheet.findViewById(R.id.switch_notifications);
        assertFalse(notifications.isChecked());
        notifications.performClick();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        notifications.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertFalse(prefs("NotificationPrefs").getBoolean("notification_enabled", true));
    }

    @Test
    public void privacyRowOpensThePolicyScreen() {
        click(R.id.drawer_item_privacy);
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareRowOffersTheShareTextInAChooser() {
        click(R.id.drawer_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The class-typed getParcelableExtra overload exists from API 33, which the test's SDK
        // must reach.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void confirmedLogoutClearsLoginAndPortalAndOpensLoginAlone() {
        String url = "https://portal.example/admin";
        // Login state, portal data and a WebView cookie are seeded so the test can show that
        // logout clears all three.
        prefs("LoginPrefs").edit().putBoolean("isLoggedIn", true).putString("username", "admin").commit();
        prefs("MyPreferences").edit().putString("savedUrl", url).putString("savedCookies", "a=b").commit();
        CookieManager.getInstance().setCookie(url, "a=b");

        click(R.id.drawer_item_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs("LoginPrefs").getAll().isEmpty());
        assertTrue(prefs("MyPreferences").getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(url));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK together with NEW_TASK makes LoginActivity the only entry in the task, so
        // back cannot return to the dashboard.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnTheDashboardAsksBeforeExiting() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button only closes the prompt. The second round's positive button finishes
        // the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private void network(boolean connected) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The arguments are state, network type, subtype, availability and connected flag. The
        // last two follow the requested connectivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangesReachTheFlagOnlyWhileResumed() {
        // The static flag is set true first, so a false reading proves the broadcast changed it,
        // and a toast reports the loss.
        MyControl.NETWORK_AVAILABLE = true;
        network(false);
        assertFalse(MyControl.NETWORK_AVAILABLE);
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        network(true);
        assertTrue(MyControl.NETWORK_AVAILABLE);

        // After pause, a disconnect leaves the flag true, so the activity reacts to broadcasts
        // only while resumed.
        controller.pause();
        network(false);
        assertTrue(MyControl.NETWORK_AVAILABLE);
    }
}
