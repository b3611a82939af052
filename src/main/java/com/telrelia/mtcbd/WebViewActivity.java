/*
 * Hosts a drawer-driven screen that swaps a dashboard fragment and a web-view fragment in one
 * container, and keeps the drawer's web switch and the webViewEnabled flag in step with whichever
 * is shown. Theme color, desktop mode, the notification flag and the fingerprint flag are each
 * stored in their own SharedPreferences file and reapplied in onCreate. The unread count reaches
 * the toolbar badge from a local broadcast and from the repository in onResume. A notification
 * intent can open the notifications screen, or open a URL in the web view when its host matches
 * the saved portal host. Picker results go to a static callback in MyControl, and logout wipes
 * stored session data and web storage before restarting at LoginActivity.
 */
package com.telrelia.mtcbd;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telrelia.mtcbd.controller.MyControl;
import com.telrelia.mtcbd.controller.MyMethods;
import com.telrelia.mtcbd.data.NotificationRepository;
import com.telrelia.mtcbd.network.NetworkStateReceiver;
import com.telrelia.mtcbd.ui.NotificationsActivity;
import com.telrelia.mtcbd.ui.PrivacyPolicyActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host Activity that switches between {@link EdigitalDashboardFragment} and {@link WebViewFragment}
 * using the local navigation drawer.
 */
public class WebViewActivity extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Each file/key pair names where a setting survives restarts. MyPreferences and LoginPrefs are
     * named inline where they are used.
     */
    private static final String PREF_THEME = "ThemePrefs";
    private static final String KEY_THEME_COLOR = "selected_color";
    private static final String PREF_NAME = "NotificationPrefs";
    private static final String PREF_NOTIFICATION_ENABLED = "notification_enabled";
    private static final String PREFS_FINGERPRINT = "FingerprintPrefs";
    private static final String KEY_FINGERPRINT_ENABLED = "fingerprintEnabled";
    private static final String PREF_WEB = "WebPrefs";
    private static final String KEY_DESKTOP_MODE = "desktop_mode_enabled";
    /**
     * Matched in onRequestPermissionsResult, which ignores results for any other request code.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1;

    /**
     * The receiver built in onCreate reacts to this action, and it is registered as not exported,
     * so only broadcasts from this app reach it.
     */
    public static final String ACTION_NOTIFICATION_COUNT_CHANGED = "com.telrelia.mtcbd.ACTION_NOTIFICATION_COUNT_CHANGED";
    /**
     * Read with a default of 0, so a broadcast without this extra hides the badge.
     */
    public static final String EXTRA_NOTIFICATION_COUNT = "extra_notification_count";
    /**
     * handleNotificationIntent opens this URL only when isPortalUrl accepts it, and removes the
     * extra afterwards either way.
     */
    public static final String EXTRA_NOTIFICATION_URL = "notification_url";

    private Toolbar toolbar;
    private AppBarLayout appBar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private EdigitalDashboardFragment dashboardFragment;
    private WebViewFragment webViewFragment;
    /**
     * True while the web fragment is meant to be on screen. setWebToggleChecked copies it into
     * webToggleSwitch without firing the switch listener.
     */
    private boolean webViewEnabled = false;
    private View navHeaderRoot;
    private TextView navHeaderTitle;
    private TextView navHeaderSubtitle;
    private ImageView navHeaderLogo;
    private LinearLayout drawerItemDashboard;
    private LinearLayout drawerItemPrivacy;
    private LinearLayout drawerItemLogout;
    private LinearLayout drawerItemSecurity;
    private LinearLayout drawerItemTheme;
    private LinearLayout drawerItemShare;
    private LinearLayout drawerItemWebToggle;
    private LinearLayout drawerItemDesktop;
    private SwitchMaterial webToggleSwitch;
    private TextView desktopModeLabel;
    /**
     * Empty until registerDrawerListeners fills it, so selectDrawerItem does nothing before then.
     * The web-toggle row is not in the list and never gets the selected state.
     */
    private List<View> drawerItems = new ArrayList<>();
    /**
     * ARGB color last passed to applyThemeColor. It marks the current swatch in the theme dialog
     * and tints the notification badge.
     */
    private int currentThemeColor;
    /**
     * Non-null only while a security sheet exists; its dismiss listener sets this back to null,
     * which lets showSecurityBottomSheet open a new one.
     */
    private BottomSheetDialog securitySheetDialog;
    /**
     * Switch on the open security sheet, updated by permission results. It is null whenever no
     * sheet is showing, so those updates are skipped.
     */
    private SwitchMaterial currentNotificationSwitch;
    private SharedPreferences sharedPreferences;
    private SharedPreferences webPreferences;
    /**
     * Kept so setWebToggleChecked can detach it, set the switch from code, and attach it again.
     */
    private CompoundButton.OnCheckedChangeListener webToggleListener;
    /**
     * Kept so the switch can get it back after a denial resets the switch in
     * onRequestPermissionsResult.
     */
    private CompoundButton.OnCheckedChangeListener notificationSwitchListener;
    private boolean desktopModeEnabled;
    private View notificationActionView;
    private TextView notificationBadgeView;
    /**
     * Unread count shown in the badge. Display is capped at 99, and the value itself is not
     * capped.
     */
    private int notificationCount = 0;
    private NotificationRepository notificationRepository;
    private BroadcastReceiver notificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is drawn under the system bars, so the three inset listeners below add the
        // bar sizes back as padding.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_web_view_host);

        // Firebase is set up before checkNotificationPermission, which can call FirebaseMessaging
        // through subscribeToTopic.
        FirebaseApp.initializeApp(this);
        Log.d("WebViewActivity", "Intent action: " + getIntent().getAction() + ", flags: " + getIntent().getFlags());
        // Must be assigned before saveNotificationState or getNotificationState runs, because both
        // use it directly.
        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (savedInstanceState != null) {
            // The restored flag is written back, but checkNotificationPermission on the next line
            // writes it again from the current permission status, so the stored value ends up
            // matching the permission.
            boolean isEnabled = savedInstanceState.getBoolean("notification_state", getNotificationState());
            saveNotificationState(isEnabled);
        }
        checkNotificationPermission();
        webPreferences = getSharedPreferences(PREF_WEB, MODE_PRIVATE);
        // Read before setupWebToggle and updateDesktopModeLabel, which both use it.
        desktopModeEnabled = webPreferences.getBoolean(KEY_DESKTOP_MODE, false);

        // Paired with the unregister call in onPause and the register call in onResume.
        MyMethods.startNetworkBroadcastReceiver(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("E Digital");
        }
        // Runs while notificationCount is still 0, so the badge starts hidden. The repository
        // count loaded below reaches the badge in onResume.
        initializeNotificationAction();

        drawerLayout = findViewById(R.id.drawer_layout);
        appBar = findViewById(R.id.appbar);
        if (appBar != null) {
            // The app bar takes the top and side insets and keeps its own bottom padding, so its
            // content sits below the status bar.
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
                return insets;
            });
        }

        View fragmentContainer = findViewById(R.id.fragment_container);
        if (fragmentContainer != null) {
            ViewCompat.setOnApplyWindowInsetsListener(fragmentContainer, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Keeps its own top padding, because the app bar above already absorbs the
                // status-bar inset, and pads the bottom for the navigation bar.
                v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        if (drawerLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(drawerLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, v.getPaddingTop(), systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        // Navigation header views
        navHeaderRoot = findViewById(R.id.header_root);
        navHeaderTitle = findViewById(R.id.header_title);
        navHeaderSubtitle = findViewById(R.id.header_subtitle);
        navHeaderLogo = findViewById(R.id.header_logo);

        // Drawer items
        drawerItemDashboard = findViewById(R.id.drawer_item_dashboard);
        drawerItemWebToggle = findViewById(R.id.drawer_item_web_toggle);
        drawerItemSecurity = findViewById(R.id.drawer_item_security);
        drawerItemDesktop = findViewById(R.id.drawer_item_desktop);
        drawerItemTheme = findViewById(R.id.drawer_item_theme);
        drawerItemPrivacy = findViewById(R.id.drawer_item_privacy);
        drawerItemShare = findViewById(R.id.drawer_item_share);
        drawerItemLogout = findViewById(R.id.drawer_item_logout);
        webToggleSwitch = findViewById(R.id.switch_web_toggle);
        desktopModeLabel = findViewById(R.id.text_desktop_mode);

        // Singleton obtained with the application context, so it does not hold this activity.
        notificationRepository = NotificationRepository.getInstance(getApplicationContext());
        notificationCount = notificationRepository.getUnreadCount();
        setupWebToggle();
        updateDesktopModeLabel();
        if (desktopModeEnabled && webViewFragment != null) {
            webViewFragment.setDesktopMode(true);
        }

        // The default depends on toolbar, so this must run after toolbar is found. A toolbar with
        // a ColorDrawable background supplies its color; otherwise the fallback is used.
        currentThemeColor = getSharedPreferences(PREF_THEME, MODE_PRIVATE)
                .getInt(KEY_THEME_COLOR, getDefaultThemeColor());
        // Passing false applies the stored color without rewriting it or showing the theme toast
        // at startup.
        applyThemeColor(currentThemeColor, false);

        // Needs the drawer item views found above, because it copies them into drawerItems.
        registerDrawerListeners();

        // Ties the toolbar's menu icon to the drawer. syncState after adding the listener makes
        // the icon match the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu);
        drawerToggle.getDrawerArrowDrawable().setColor(Color.WHITE);

        // The dashboard is always the starting content. The "dashboard" tag is how onBackPressed
        // and notifyDashboardTheme find it later.
        dashboardFragment = new EdigitalDashboardFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, dashboardFragment, "dashboard")
                .commit();

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other actions are ignored, even though the filter already admits only this one.
                if (ACTION_NOTIFICATION_COUNT_CHANGED.equals(intent.getAction())) {
                    notificationCount = intent.getIntExtra(EXTRA_NOTIFICATION_COUNT, 0);
                    updateNotificationBadge();
                }
            }
        };

        // Registered here and unregistered in onDestroy, so count updates still arrive while the
        // activity is paused.
        ContextCompat.registerReceiver(this,
                notificationReceiver,
                new IntentFilter(ACTION_NOTIFICATION_COUNT_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Runs last, after the dashboard transaction and the receiver are set up, so a URL from
        // the launching notification replaces the dashboard just committed.
        handleNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        // handleNotificationIntent then removes the extras it consumes.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    private void openNotifications() {
        startActivity(new Intent(this, NotificationsActivity.class));
    }

    private String buildPortalUrl() {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        String savedUrl = prefs.getString("savedUrl", null);
        if (TextUtils.isEmpty(savedUrl)) {
            return null;
        }
        Uri uri = Uri.parse(savedUrl);
        if (uri == null || TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getHost();
    }

    /**
     * Compares only hosts, ignoring case. The candidate must use http or https, whatever scheme
     * the portal uses, and port and path are ignored. With no saved portal or an empty URL the
     * answer is false, so handleNotificationIntent refuses every URL after logout removes
     * savedUrl.
     */
    private boolean isPortalUrl(String url) {
        String portalUrl = buildPortalUrl();
        if (portalUrl == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        String portalHost = Uri.parse(portalUrl).getHost();
        return host != null && host.equalsIgnoreCase(portalHost);
    }

    /**
     * Builds a grid of colored cards. A tap only moves the outline; the color is applied and saved
     * only on confirm, and cancel leaves the theme as it was.
     */
    private void showThemeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_theme_selector, null, false);
        GridLayout paletteGrid = dialogView.findViewById(R.id.palette_grid);
        MaterialButton cancelButton = dialogView.findViewById(R.id.button_cancel);
        MaterialButton confirmButton = dialogView.findViewById(R.id.button_confirm);

        int[] paletteColors = new int[]{
                Color.parseColor("#1976D2"),
                Color.parseColor("#388E3C"),
                Color.parseColor("#D32F2F"),
                Color.parseColor("#7B1FA2"),
                Color.parseColor("#F57C00"),
                Color.parseColor("#0097A7"),
                Color.parseColor("#E91E63"),
                Color.parseColor("#CDDC39"),
                Color.parseColor("#3F51B5"),
                Color.parseColor("#FFC107"),
                Color.parseColor("#00BCD4"),
                Color.parseColor("#FF5722")
        };

        // Single-element arrays let the click lambdas change the selection, which plain local
        // variables could not do.
        final int[] selectedColor = {currentThemeColor};
        final View[] selectedCardHolder = new View[1];

        float density = getResources().getDisplayMetrics().density;
        // Converts 48dp cards and 8dp margins to pixels. At density 2.0 each card is 96px with
        // 16px margins.
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        for (int i = 0; i < paletteColors.length; i++) {
            final int color = paletteColors[i];
            MaterialCardView card = new MaterialCardView(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            card.setLayoutParams(params);
            card.setCardBackgroundColor(color);
            card.setRadius(12f);
            // A 6px outline marks the card whose ARGB value equals the current color exactly. If
            // the current color is not in the palette, no card starts outlined and selectedColor
            // keeps the current color until a card is tapped.
            card.setStrokeWidth(color == currentThemeColor ? 6 : 0);
            card.setStrokeColor(Color.WHITE);
            card.setClickable(true);
            card.setContentDescription(getString(R.string.theme_color_content_description));

            // Clears the outline of the previously selected card and outlines this one, so at most
            // one card is outlined.
            card.setOnClickListener(view -> {
                selectedColor[0] = color;
                View previous = selectedCardHolder[0];
                if (previous instanceof MaterialCardView) {
                    ((MaterialCardView) previous).setStrokeWidth(0);
                }
                ((MaterialCardView) view).setStrokeWidth(6);
                selectedCardHolder[0] = view;
            });

            if (color == currentThemeColor) {
                selectedCardHolder[0] = card;
            }
            paletteGrid.addView(card);
        }

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .create();

        cancelButton.setOnClickListener(v -> dialog.dismiss());
        // Passes persist=true, so the color is stored in ThemePrefs and the confirmation toast is
        // shown.
        confirmButton.setOnClickListener(v -> {
            applyThemeColor(selectedColor[0], true);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Registers one shared click listener for the drawer rows. The web-toggle row is left out
     * because setupWebToggle gives it its own handler.
     */
    private void registerDrawerListeners() {
        drawerItems = Arrays.asList(
                drawerItemDashboard,
                drawerItemDesktop,
                drawerItemTheme,
                drawerItemSecurity,
                drawerItemPrivacy,
                drawerItemShare,
                drawerItemLogout
        );

        View.OnClickListener listener = v -> handleDrawerItemClick(v.getId());
        for (View item : drawerItems) {
            // Skips any row the layout does not provide, so findViewById returning null cannot
            // crash here.
            if (item != null) {
                item.setOnClickListener(listener);
            }
        }

        // The dashboard row starts highlighted because onCreate shows the dashboard first.
        selectDrawerItem(drawerItemDashboard);
    }

    /**
     * Dispatches on the clicked row's id. Each branch highlights its own row before acting, and
     * the drawer closes after every click, including an unknown id.
     */
    private void handleDrawerItemClick(int itemId) {
        if (itemId == R.id.drawer_item_dashboard) {
            selectDrawerItem(drawerItemDashboard);
            if (dashboardFragment == null) {
                dashboardFragment = new EdigitalDashboardFragment();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, dashboardFragment, "dashboard")
                    .commit();
            // Clears the web flag and sets the switch from code, so the switch listener does not
            // commit a second transaction.
            webViewEnabled = false;
            setWebToggleChecked(false);
        } else if (itemId == R.id.drawer_item_theme) {
            selectDrawerItem(drawerItemTheme);
            showThemeDialog();
        } else if (itemId == R.id.drawer_item_security) {
            selectDrawerItem(drawerItemSecurity);
            showSecurityBottomSheet();
        } else if (itemId == R.id.drawer_item_desktop) {
            // Flips the mode before highlighting, so the label and the toast already show the new
            // state.
            toggleDesktopMode();
            selectDrawerItem(drawerItemDesktop);
        } else if (itemId == R.id.drawer_item_privacy) {
            selectDrawerItem(drawerItemPrivacy);
            openPrivacyPolicy();
        } else if (itemId == R.id.drawer_item_share) {
            selectDrawerItem(drawerItemShare);
            shareApplication();
        } else if (itemId == R.id.drawer_item_logout) {
            selectDrawerItem(drawerItemLogout);
            showLogoutDialog();
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void toggleDesktopMode() {
        setDesktopModeEnabled(!desktopModeEnabled, true);
    }

    /**
     * Updates the field, the WebPrefs entry, the drawer label and any existing web fragment, in
     * that order. A web fragment created later picks up the mode from desktopModeEnabled.
     */
    private void setDesktopModeEnabled(boolean enabled, boolean showToast) {
        desktopModeEnabled = enabled;
        if (webPreferences != null) {
            // apply() writes asynchronously, but the in-memory preference value changes at once.
            webPreferences.edit().putBoolean(KEY_DESKTOP_MODE, enabled).apply();
        }
        updateDesktopModeLabel();
        if (webViewFragment != null) {
            webViewFragment.setDesktopMode(enabled);
        }
        if (showToast) {
            Toast.makeText(this, enabled ? R.string.toast_desktop_enabled : R.string.toast_desktop_disabled, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateDesktopModeLabel() {
        if (desktopModeLabel != null) {
            desktopModeLabel.setText(desktopModeEnabled ? getString(R.string.nav_drawer_desktop_on) : getString(R.string.nav_drawer_desktop_off));
        }
    }

    /**
     * Highlights only the target among drawerItems. A target that is not in the list, or null,
     * clears every highlight.
     */
    private void selectDrawerItem(View target) {
        if (drawerItems == null || drawerItems.isEmpty()) {
            return;
        }
        for (View item : drawerItems) {
            if (item != null) {
                item.setSelected(item == target);
            }
        }
    }

    /**
     * Must run after toolbar is assigned; otherwise it always returns the fallback color.
     */
    private int getDefaultThemeColor() {
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            return ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        return Color.parseColor("#1976D2");
    }

    /**
     * Colors the app bar, toolbar and drawer header, then passes the color to the dashboard and
     * the badge. The persist flag decides whether the color is saved and the toast appears.
     */
    private void applyThemeColor(int color, boolean persist) {
        currentThemeColor = color;
        if (appBar != null) {
            appBar.setBackgroundColor(color);
        }
        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
        if (navHeaderRoot != null) {
            navHeaderRoot.setBackgroundColor(color);
        }
        // Blends 20% toward black, which scales each RGB channel by 0.8, so #1976D2 gives roughly
        // #145EA8 for the status bar.
        int statusBarColor = ColorUtils.blendARGB(color, Color.BLACK, 0.2f);
        getWindow().setStatusBarColor(statusBarColor);
        if (persist) {
            getSharedPreferences(PREF_THEME, MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_THEME_COLOR, color)
                    .apply();
            Toast.makeText(this, getString(R.string.theme_applied), Toast.LENGTH_SHORT).show();
        }
        notifyDashboardTheme(color);
        updateNotificationBadgeTheme();
    }

    /**
     * Returns the color last passed to applyThemeColor, starting with the stored or default color
     * set in onCreate.
     */
    public int getCurrentThemeColor() {
        return currentThemeColor;
    }

    /**
     * Sends the color both to the held fragment and to the fragment registered under the
     * "dashboard" tag. When they are the same instance, it receives the color twice.
     */
    private void notifyDashboardTheme(int color) {
        if (dashboardFragment != null) {
            dashboardFragment.applyThemeColor(color);
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dashboard");
        if (fragment instanceof EdigitalDashboardFragment) {
            ((EdigitalDashboardFragment) fragment).applyThemeColor(color);
        }
    }

    /**
     * Shows the web fragment, marks the web state on, and sets the switch from code. Loading waits
     * 50ms on the decor view so the asynchronously committed transaction can run first.
     */
    public void openUrlInWebView(String url) {
        if (webViewFragment == null) {
            webViewFragment = new WebViewFragment();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, webViewFragment, "webview")
                .commit();
        webViewEnabled = true;
        setWebToggleChecked(true);
        getWindow().getDecorView().postDelayed(() -> {
            if (webViewFragment != null) {
                // Desktop mode is set before the URL loads, so the first page uses the stored
                // mode.
                webViewFragment.setDesktopMode(desktopModeEnabled);
                webViewFragment.loadUrl(url);
            }
        }, 50);
    }

    @Override
    public void networkAvailable() {
        // Writes a static flag in MyControl that other code can read; only this listener pair sets
        // it.
        MyControl.NETWORK_AVAILABLE = true;
    }

    @Override
    public void networkUnavailable() {
        MyControl.NETWORK_AVAILABLE = false;
        Toast.makeText(this, "No Internet connection", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        // Stops network callbacks while paused. onResume registers them again.
        MyMethods.unregisterNetworkBroadcastReceiver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (notificationReceiver != null) {
            // Undoes the registration made in onCreate.
            unregisterReceiver(notificationReceiver);
        }
        super.onDestroy();
    }

    /**
     * Shows the count capped at 99, so 150 unread shows "99". A count of 0 or less hides the
     * badge. The badge is then recolored.
     */
    private void updateNotificationBadge() {
        if (notificationBadgeView == null) {
            return;
        }
        if (notificationCount > 0) {
            notificationBadgeView.setVisibility(View.VISIBLE);
            notificationBadgeView.setText(String.valueOf(Math.min(notificationCount, 99)));
        } else {
            notificationBadgeView.setVisibility(View.GONE);
        }
        updateNotificationBadgeTheme();
    }

    /**
     * Recolors the badge with the theme color and the icon background 10% darker. Nothing happens
     * when the action view was not found.
     */
    private void updateNotificationBadgeTheme() {
        if (notificationActionView == null) {
            return;
        }
        View badgeBackground = notificationActionView.findViewById(R.id.badge_background);
        if (badgeBackground != null) {
            Drawable badgeDrawable = badgeBackground.getBackground();
            if (badgeDrawable instanceof GradientDrawable) {
                ((GradientDrawable) badgeDrawable.mutate()).setColor(currentThemeColor);
            } else if (badgeDrawable != null) {
                badgeBackground.setBackgroundColor(currentThemeColor);
            }
        }
        View iconBackground = notificationActionView.findViewById(R.id.icon_notifications);
        if (iconBackground != null) {
            Drawable iconDrawable = iconBackground.getBackground();
            int tintedColor = ColorUtils.blendARGB(currentThemeColor, Color.BLACK, 0.1f);
            if (iconDrawable instanceof GradientDrawable) {
                ((GradientDrawable) iconDrawable.mutate()).setColor(tintedColor);
            } else if (iconDrawable != null) {
                iconDrawable.setTint(tintedColor);
            }
        }
    }

    @Override
    protected void onResume() {
        // Counterpart of the unregister in onPause.
        MyMethods.registerNetworkBroadcastReceiver(this);
        if (notificationRepository != null) {
            // Re-reads the unread count, so changes made while this activity was paused appear in
            // the badge.
            notificationCount = notificationRepository.getUnreadCount();
        }
        // Sets the switch from webViewEnabled without firing its listener, keeping the drawer in
        // step after returning.
        setWebToggleChecked(webViewEnabled);
        updateNotificationBadge();
        super.onResume();
    }

    /**
     * Connects both the switch and its row to handleWebToggleChange. Only the switch path closes
     * the drawer.
     */
    private void setupWebToggle() {
        if (webToggleSwitch != null) {
            webToggleSwitch.setChecked(webViewEnabled);
            webToggleListener = (buttonView, isChecked) -> {
                handleWebToggleChange(isChecked, true);
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            };
            webToggleSwitch.setOnCheckedChangeListener(webToggleListener);
        }
        if (drawerItemWebToggle != null) {
            drawerItemWebToggle.setOnClickListener(v -> {
                if (webToggleSwitch != null) {
                    // Flips the switch from code, with its listener detached, and then calls the
                    // handler once directly, so a row tap commits a single transaction.
                    boolean target = !webToggleSwitch.isChecked();
                    setWebToggleChecked(target);
                    handleWebToggleChange(target, true);
                }
            });
        }
    }

    /**
     * Swaps the container to the web or dashboard fragment. When the call comes from the switch
     * and the state already matches, it returns early and nothing is recommitted.
     */
    private void handleWebToggleChange(boolean enable, boolean fromSwitch) {
        if (webViewEnabled == enable && fromSwitch) {
            return;
        }
        webViewEnabled = enable;
        if (enable) {
            if (webViewFragment == null) {
                webViewFragment = new WebViewFragment();
            }
            // Desktop mode is set before the fragment is attached.
            webViewFragment.setDesktopMode(desktopModeEnabled);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, webViewFragment, "webview")
                    .commit();
        } else {
            if (dashboardFragment == null) {
                dashboardFragment = new EdigitalDashboardFragment();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, dashboardFragment, "dashboard")
                    .commit();
        }
        if (!fromSwitch) {
            setWebToggleChecked(enable);
        }
    }

    /**
     * Detaching the listener stops a change made from code from reaching handleWebToggleChange and
     * swapping fragments again.
     */
    private void setWebToggleChecked(boolean checked) {
        if (webToggleSwitch != null) {
            webToggleSwitch.setOnCheckedChangeListener(null);
            webToggleSwitch.setChecked(checked);
            if (webToggleListener != null) {
                webToggleSwitch.setOnCheckedChangeListener(webToggleListener);
            }
        }
    }

    /**
     * Both extras can act on one intent. Each is removed once handled, so handling the same intent
     * again does not repeat the action.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("open_notifications", false)) {
            intent.removeExtra("open_notifications");
            openNotifications();
        }
        // The URL extra is removed whether it was opened or refused.
        String targetUrl = intent.getStringExtra(EXTRA_NOTIFICATION_URL);
        if (!TextUtils.isEmpty(targetUrl)) {
            if (isPortalUrl(targetUrl)) {
                openUrlInWebView(targetUrl);
            } else {
                Log.w("WebViewActivity", "Notification URL outside the portal host was not opened");
            }
            intent.removeExtra(EXTRA_NOTIFICATION_URL);
        }
    }

    private void openPrivacyPolicy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    /**
     * Sends the subject and message string resources through a system share chooser.
     */
    private void shareApplication() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    /**
     * Looks up the badge parts in the toolbar's action view. The root and the icon get the same
     * listener, so a tap on either opens the notifications screen with haptic feedback.
     */
    private void initializeNotificationAction() {
        notificationActionView = findViewById(R.id.action_notification_root);
        if (notificationActionView != null) {
            notificationBadgeView = notificationActionView.findViewById(R.id.text_badge);
            View icon = notificationActionView.findViewById(R.id.icon_notifications);
            View.OnClickListener listener = v -> {
                openNotifications();
                notificationActionView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            };
            notificationActionView.setOnClickListener(listener);
            if (icon != null) {
                icon.setOnClickListener(listener);
            }
            updateNotificationBadge();
        }
    }

    /**
     * Checks in order: an open security sheet is closed first; a visible web fragment goes back in
     * its history, or returns to the dashboard when there is none; a visible dashboard asks to
     * exit; anything else shows the dashboard.
     */
    @Override
    public void onBackPressed() {
        if (securitySheetDialog != null && securitySheetDialog.isShowing()) {
            dismissSecuritySheet();
            return;
        }
        // The "webview" tag is used only for WebViewFragment instances, which makes this cast
        // hold.
        WebViewFragment hostedWebFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("webview");
        if (hostedWebFragment != null && hostedWebFragment.isVisible()) {
            if (hostedWebFragment.canGoBack()) {
                hostedWebFragment.goBack();
                return;
            }
            showDashboardFragment();
            return;
        }
        Fragment dashboard = getSupportFragmentManager().findFragmentByTag("dashboard");
        if (dashboard instanceof EdigitalDashboardFragment && dashboard.isVisible()) {
            showExitDialog();
            return;
        }
        showDashboardFragment();
    }

    /**
     * Answers the static file-chooser callback in MyControl once and then clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick answers the pending callback with null and returns here. There is none
        // when Android recreated the activity while the picker was open.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (MyControl.filePathCallback != null) {
                MyControl.filePathCallback.onReceiveValue(null);
            }
            return;
        }
        Uri[] result;
        if (resultCode == Activity.RESULT_OK) {
            if (null == MyControl.filePathCallback) {
                return;
            }
            String dataString = null;
            ClipData clipData;
            try {
                // A null data throws here and leaves both values null. A camera capture recorded
                // in MyControl.cam_file_data is then still returned through the first branch
                // below.
                clipData = data.getClipData();
                dataString = data.getDataString();
            } catch (Exception e) {
                clipData = null;
            }
            // With no clip and no data URI, the camera file path recorded in MyControl becomes the
            // single result.
            if (clipData == null && dataString == null && MyControl.cam_file_data != null) {
                result = new Uri[]{Uri.parse(MyControl.cam_file_data)};
            } else if (clipData != null) {
                // Multiple selection: each clip item becomes one URI, so three picked files give a
                // three-element array.
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    result[i] = item.getUri();
                }
            } else {
                // When the picker returned a single URI, the extras hold no bitmap. The exception
                // is caught here, and dataString still holds that URI for the parse below. When a
                // thumbnail bitmap is present, dataString becomes the MediaStore URI of the
                // inserted image instead. With neither, the page is answered with null, as for a cancel.
                try {
                    Bitmap cameraPic = (Bitmap) data.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    cameraPic.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    dataString = MediaStore.Images.Media.insertImage(getContentResolver(), cameraPic, null, null);
                } catch (Exception e) {
                    // no camera bitmap in the result
                }
                result = dataString == null ? null : new Uri[]{Uri.parse(dataString)};
            }
        } else {
            result = null;
        }
        MyControl.filePathCallback.onReceiveValue(result);
        MyControl.filePathCallback = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // toolbar has no menu; badge is rendered via custom action view
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Confirming calls finishAffinity, which closes this activity together with the activities
     * below it in the same task.
     */
    private void showExitDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setNegativeButton(R.string.exit_cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.exit_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    finishAffinity();
                })
                .show();
    }

    /**
     * Opens at most one security sheet at a time. Each switch writes its preference as soon as it
     * changes, so Cancel and Save both only dismiss.
     */
    private void showSecurityBottomSheet() {
        if (securitySheetDialog != null && securitySheetDialog.isShowing()) {
            return;
        }
        View sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_security_lock, null, false);
        securitySheetDialog = new BottomSheetDialog(this);
        securitySheetDialog.setContentView(sheetView);

        SwitchMaterial notificationSwitch = sheetView.findViewById(R.id.switch_notifications);
        currentNotificationSwitch = notificationSwitch;

        // Set before the listener is attached, so showing the stored state does not request
        // permission or open settings.
        notificationSwitch.setChecked(getNotificationState());

        TextView fingerprintStatus = sheetView.findViewById(R.id.text_fingerprint_status);
        SwitchMaterial fingerprintSwitch = sheetView.findViewById(R.id.switch_fingerprint);
        SharedPreferences secPrefs = getSharedPreferences(PREFS_FINGERPRINT, MODE_PRIVATE);
        boolean fingerprintEnabled = secPrefs.getBoolean(KEY_FINGERPRINT_ENABLED, false);
        fingerprintSwitch.setChecked(fingerprintEnabled);
        fingerprintStatus.setText(fingerprintEnabled ? R.string.security_switch_enabled : R.string.security_switch_disabled);
        // Stores the fingerprint flag, updates the status text and shows a toast. Nothing else is
        // done with the flag in this activity.
        fingerprintSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setFingerprintPreference(isChecked);
            fingerprintStatus.setText(isChecked ? R.string.security_switch_enabled : R.string.security_switch_disabled);
            if (isChecked) {
                Toast.makeText(this, R.string.security_switch_enabled, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.security_switch_disabled, Toast.LENGTH_SHORT).show();
            }
        });

        notificationSwitchListener = (buttonView, isChecked) -> {
            // Turning the switch on requests the permission. Turning it off opens the app's system
            // notification settings and records the flag as false.
            if (isChecked) {
                requestNotificationPermission();
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
                saveNotificationState(false);
            }
        };
        notificationSwitch.setOnCheckedChangeListener(notificationSwitchListener);

        sheetView.findViewById(R.id.button_security_cancel).setOnClickListener(v -> dismissSecuritySheet());
        sheetView.findViewById(R.id.button_security_save).setOnClickListener(v -> dismissSecuritySheet());

        // Clears both references however the sheet closes, so later permission results do not
        // touch a switch that is gone.
        securitySheetDialog.setOnDismissListener(dialog -> {
            securitySheetDialog = null;
            currentNotificationSwitch = null;
        });
        securitySheetDialog.show();
    }

    private void setFingerprintPreference(boolean enabled) {
        SharedPreferences secPrefs = getSharedPreferences(PREFS_FINGERPRINT, MODE_PRIVATE);
        secPrefs.edit().putBoolean(KEY_FINGERPRINT_ENABLED, enabled).apply();
    }

    private void dismissSecuritySheet() {
        // Cleared before dismissing; the dismiss listener clears it again.
        currentNotificationSwitch = null;
        if (securitySheetDialog != null && securitySheetDialog.isShowing()) {
            securitySheetDialog.dismiss();
        }
    }

    /**
     * Resets the web flag and sets the switch from code, matching the dashboard branch of
     * handleDrawerItemClick.
     */
    private void showDashboardFragment() {
        if (dashboardFragment == null) {
            dashboardFragment = new EdigitalDashboardFragment();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, dashboardFragment, "dashboard")
                .commit();
        webViewEnabled = false;
        setWebToggleChecked(false);
    }

    private void showLogoutDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // Cancelling moves the highlight back from the logout row to the dashboard.
                    selectDrawerItem(drawerItemDashboard);
                    dialog.dismiss();
                })
                .setPositiveButton(R.string.logout_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    performLogout();
                })
                .show();
    }

    /**
     * Clears the stored login data, the saved portal URL and cookies, the notification and web
     * preferences, cookies, web storage, form data, HTTP auth data and the WebView cache, then
     * restarts at LoginActivity. Theme and fingerprint preferences are kept.
     */
    private void performLogout() {
        getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit().clear().apply();
        // With savedUrl gone, buildPortalUrl returns null, so notification URLs are refused until
        // a new URL is saved.
        getSharedPreferences("MyPreferences", MODE_PRIVATE).edit().remove("savedUrl").remove("savedCookies").apply();
        if (sharedPreferences != null) {
            sharedPreferences.edit().clear().apply();
        }
        if (webPreferences != null) {
            webPreferences.edit().clear().apply();
        }
        if (webViewFragment != null) {
            webViewFragment.clearWebViewData();
        }
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase.getInstance(this).clearFormData();
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        // clearCache(true) also deletes the cache files on disk, which all WebViews in the app
        // share, so a throwaway instance is enough when no web fragment exists.
        WebView tempWebView = new WebView(this);
        tempWebView.clearCache(true);
        tempWebView.clearHistory();
        tempWebView.destroy();
        Toast.makeText(this, R.string.logout_success, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, LoginActivity.class);
        // The new login screen starts in a fresh task and the old task, including this activity,
        // is cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Method to check the current notification permission state and save it
    private void checkNotificationPermission() {
        // Below Android 13 no runtime permission is needed, so notifications are recorded as
        // enabled and the topic is subscribed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                saveNotificationState(true);
                subscribeToTopic();
            } else {
                saveNotificationState(false);
            }
        } else {
            saveNotificationState(true);
            subscribeToTopic();
        }
    }

    // Method to request the notification permission for Android 13+ (Tiramisu)
    private void requestNotificationPermission() {
        // If the permission is already granted, this subscribes at once instead of asking again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_POST_NOTIFICATIONS);
            } else {
                subscribeToTopic();
                saveNotificationState(true);

                if (currentNotificationSwitch != null) {
                    currentNotificationSwitch.setChecked(true);
                }
            }
        } else {
            subscribeToTopic();
            saveNotificationState(true);

            if (currentNotificationSwitch != null) {
                currentNotificationSwitch.setChecked(true);
            }
        }
    }

    // Method to save the notification state in SharedPreferences
    private void saveNotificationState(boolean enabled) {
        // apply() writes in the background, but the in-memory value changes immediately, so
        // getNotificationState sees the new value at once.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_NOTIFICATION_ENABLED, enabled);
        editor.apply();
    }

    // Method to get the current saved notification state
    private boolean getNotificationState() {
        // False when the flag has never been stored.
        return sharedPreferences.getBoolean(PREF_NOTIFICATION_ENABLED, false);
    }

    // Method to subscribe to the Firebase notification topic
    private void subscribeToTopic() {
        // Subscribes to the "allDevices" topic. The result is only logged; callers store the
        // enabled flag without waiting for it.
        FirebaseMessaging.getInstance().subscribeToTopic("allDevices")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = task.isSuccessful() ? "Subscribed to topic" : "Subscription failed";
                        Log.d("FirebaseMessaging", msg);
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
            // An empty grantResults array, as for an interrupted request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                subscribeToTopic();
                saveNotificationState(true);

                if (currentNotificationSwitch != null) {
                    currentNotificationSwitch.setChecked(true);
                }
            } else {
                saveNotificationState(false);

                if (currentNotificationSwitch != null) {
                    // Detached while set from code, so a denial doesn't open the notification settings
                    currentNotificationSwitch.setOnCheckedChangeListener(null);
                    currentNotificationSwitch.setChecked(false);
                    currentNotificationSwitch.setOnCheckedChangeListener(notificationSwitchListener);
                }
                Toast.makeText(this, "Notification permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved flag is read back in onCreate when the activity is recreated.
        outState.putBoolean("notification_state", getNotificationState());
    }

}
