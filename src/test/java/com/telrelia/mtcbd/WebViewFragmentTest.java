package com.telrelia.mtcbd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telrelia.mtcbd.controller.MyControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    private static final String URL = "https://portal.example/admin";
    private WebViewActivity activity;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Backend.ensureRunning();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", URL);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    private WebView showWebView() {
        click(R.id.drawer_item_web_toggle);
        assertTrue(shows("webview"));
        return activity.findViewById(R.id.webView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void webToggleLoadsThePortalSavesItOnLoadAndBackWalksHistoryThenDashboard() {
        WebView web = showWebView();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(((CompoundButton) activity.findViewById(R.id.switch_web_toggle)).isChecked());

        CookieManager.getInstance().setCookie(URL, "a=b");
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        SharedPreferences prefs = activity.getSharedPreferences("MyPreferences", 0);
        assertEquals(URL, prefs.getString("savedUrl", null));
        assertEquals("a=b", prefs.getString("savedCookies", null));

        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shows("webview"));

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows("dashboard"));
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_web_toggle)).isChecked());
    }

    @Test
    public void loadErrorShowsItsReasonAndRetryHidesIt() {
        WebView web = showWebView();
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.No_Internet).getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", text(R.id.nonetDescription));

        click(R.id.button_retry);
        assertEquals(View.GONE, activity.findViewById(R.id.No_Internet).getVisibility());
    }

    @Test
    public void fileChosenForThePageReachesItsCallbackAndCancelAnswersNull() {
        WebView web = showWebView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        MyControl.cam_file_data = null;
        Uri[][] received = new Uri[1][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };

        assertTrue(chrome.onShowFileChooser(web, uris -> received[0] = uris, params));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received[0]);

        chrome.onShowFileChooser(web, uris -> received[0] = uris, params);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        // OK with no data and no camera file: the page is answered with null, as for a cancel
        received[0] = new Uri[0];
        chrome.onShowFileChooser(web, uris -> received[0] = uris, params);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertNull(received[0]);
        // a result reaching an activity that Android recreated meanwhile has no callback to answer
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);

        // no app can pick a file: the page is answered at once
        received[0] = new Uri[0];
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(web, uris -> received[0] = uris, params));
        assertNull(received[0]);
    }

    @Test
    public void desktopModeFollowsTheDrawerToggleInLabelPrefsAndUserAgent() {
        SharedPreferences prefs = activity.getSharedPreferences("WebPrefs", 0);
        click(R.id.drawer_item_desktop);
        assertEquals(activity.getString(R.string.nav_drawer_desktop_on), text(R.id.text_desktop_mode));
        assertTrue(prefs.getBoolean("desktop_mode_enabled", false));
        assertEquals(activity.getString(R.string.toast_desktop_enabled), ShadowToast.getTextOfLatestToast());

        // turned on from the dashboard, it holds when the web view opens
        WebView web = showWebView();
        String desktop = web.getSettings().getUserAgentString();
        assertFalse(desktop.contains("Mobile"));
        assertEquals(desktop, MyControl.USER_AGENT);

        click(R.id.drawer_item_desktop);
        assertEquals(activity.getString(R.string.nav_drawer_desktop_off), text(R.id.text_desktop_mode));
        assertFalse(prefs.getBoolean("desktop_mode_enabled", true));
        assertEquals(activity.getString(R.string.toast_desktop_disabled), ShadowToast.getTextOfLatestToast());
        String mobile = web.getSettings().getUserAgentString();
        assertTrue(mobile.contains("Mobile"));
        assertEquals(mobile, MyControl.USER_AGENT);
    }
}
