/*
 * Shows a dashboard with a grid of link buttons and four summary cards (balance, user count, total
 * users' balance, pending count). The buttons come from a remote list and are joined to the saved
 * portal host. The cards come from three admin calls made to that host with the saved session
 * cookies. onViewCreated binds the views, applies the host activity's theme and starts both loads;
 * swipe-to-refresh repeats only the admin calls. The three admin callbacks share the
 * pendingSummaryCalls counter, and the progress views and spinner hide when it drains to zero.
 * Balance texts need both an amount and currencySymbol, so they are redrawn whenever either
 * arrives.
 */
package com.telrelia.mtcbd;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.telrelia.mtcbd.controller.MyControl;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * View fields stay null until onViewCreated and may also be missing from the layout, which is why
 * each UI update checks them for null first.
 */
public class EdigitalDashboardFragment extends Fragment {
    private static final String TAG = "EdigitalDashboardFragment";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ItemAdapter adapter;
    /**
     * The adapter is given this same list instance, so the button callback fills it in place and
     * then notifies; replacing the field with a new list would leave the grid showing the old one.
     */
    private final List<DashboardItem> items = new ArrayList<>();
    private View fragmentRoot;
    private TextView balanceValueView;
    private TextView usersValueView;
    private View balanceProgressView;
    private View usersProgressView;
    private TextView totalUserBalanceValueView;
    private TextView balanceTotalUserValueView;
    private TextView pendingValueView;
    private View totalUserBalanceProgressView;
    private View balanceTotalUserProgressView;
    private View pendingProgressView;
    private MaterialCardView cardBalance;
    private MaterialCardView cardUsers;
    private MaterialCardView cardTotalUserBalance;
    private MaterialCardView cardPending;

    private AdminApiService adminApiService;
    private int currentThemeColor;
    /**
     * NaN means "not loaded yet" for both amounts; the text updaters show "--" for NaN, so a card
     * whose call failed keeps showing "--".
     */
    private double latestBalance = Double.NaN;
    private double latestTotalUsersBalance = Double.NaN;
    /**
     * Empty means amounts are shown without a prefix. It is filled from the first user in the
     * users response that has a non-empty currency icon.
     */
    private String currencySymbol = "";
    /**
     * Number of admin calls still outstanding. It is set to 3 just before the three fetches start
     * and is decremented once per completed call in stopRefreshingIfDone.
     */
    private int pendingSummaryCalls = 0;
    /**
     * Last successful summary response, null until one arrives. The pending breakdown dialog reads
     * its counts from here.
     */
    private DashboardSummaryResponse dashboardSummaryResponse;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edigital_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fragmentRoot = view.findViewById(R.id.fragmentmain);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        recyclerView = view.findViewById(R.id.recycler);
        // Five buttons per row.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 5);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        // Default color, used for the adapter palette until applyThemeColor is given the host
        // activity's color a few lines below.
        currentThemeColor = ContextCompat.getColor(requireContext(), R.color.purple_500);
        // Clicks only open a URL when the host is a WebViewActivity; under any other host, tapping
        // a button does nothing.
        adapter = new ItemAdapter(items, url -> {
            FragmentActivity hostActivity = getActivity();
            if (hostActivity instanceof WebViewActivity) {
                ((WebViewActivity) hostActivity).openUrlInWebView(url);
            }
        }, currentThemeColor);
        recyclerView.setAdapter(adapter);

        balanceValueView = view.findViewById(R.id.text_balance_value);
        usersValueView = view.findViewById(R.id.text_users_value);
        balanceProgressView = view.findViewById(R.id.progress_balance);
        usersProgressView = view.findViewById(R.id.progress_users);
        totalUserBalanceValueView = view.findViewById(R.id.text_total_user_balance_value);
        balanceTotalUserValueView = view.findViewById(R.id.text_balance_total_user_value);
        pendingValueView = view.findViewById(R.id.text_pending_value);
        totalUserBalanceProgressView = view.findViewById(R.id.progress_total_user_balance);
        balanceTotalUserProgressView = view.findViewById(R.id.progress_balance_total_user);
        pendingProgressView = view.findViewById(R.id.progress_pending);
        cardBalance = view.findViewById(R.id.card_balance);
        cardUsers = view.findViewById(R.id.card_users);
        cardTotalUserBalance = view.findViewById(R.id.card_total_user_balance);
        cardPending = view.findViewById(R.id.card_pending);
        // The pending card is the only clickable card; it opens the per-category breakdown.
        if (cardPending != null) {
            cardPending.setOnClickListener(v -> showPendingBreakdownDialog());
        }

        // Runs after every card and the adapter exist, so the host's color reaches all of them in
        // one pass.
        if (getActivity() instanceof WebViewActivity) {
            applyThemeColor(((WebViewActivity) getActivity()).getCurrentThemeColor());
        }

        // If the fragment is not attached, this returns before the swipe listener is wired and
        // before any load starts, so the screen stays empty.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "Fragment not attached; cannot access LoginPrefs");
            return;
        }

        // Get the username from SharedPreferences
        String username = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
                .getString("username", null);

        // Buttons load only when a non-empty username is stored; the admin cards below load either
        // way.
        if (username != null && !username.isEmpty()) {
            fetchDashboardButtons(username);
        }

        // The first load passes false so the spinner start is posted rather than set directly;
        // later loads come from the swipe listener with true.
        initAdminClientAndFetch(false);
        swipeRefreshLayout.setOnRefreshListener(() -> initAdminClientAndFetch(true));

    }

    /**
     * Public so the host can recolor the screen. Each view is checked for null because this can
     * run before the views are bound. The pending icon is always forced to white, whatever the
     * theme color.
     */
    public void applyThemeColor(int color) {
        currentThemeColor = color;
        if (adapter != null) {
            adapter.setThemeColor(color);
        }
        if (fragmentRoot != null) {
            fragmentRoot.setBackgroundColor(color);
        }
        if (cardBalance != null) {
            cardBalance.setCardBackgroundColor(color);
        }
        if (cardUsers != null) {
            cardUsers.setCardBackgroundColor(color);
        }
        if (cardTotalUserBalance != null) {
            cardTotalUserBalance.setCardBackgroundColor(color);
        }
        if (cardPending != null) {
            cardPending.setCardBackgroundColor(color);
        }
        View pendingIcon = getView() != null ? getView().findViewById(R.id.icon_pending) : null;
        if (pendingIcon instanceof ImageView) {
            ((ImageView) pendingIcon).setColorFilter(Color.WHITE);
        }
    }

    /**
     * Needs both a portal base URL and saved cookies. If either is missing, it force-stops the
     * spinner and returns, leaving the cards as they were. It builds a new Retrofit client on
     * every call, so cookies saved since the last refresh are picked up.
     */
    private void initAdminClientAndFetch(boolean fromSwipe) {
        if (!isAdded()) {
            Log.w(TAG, "Fragment not attached; skipping admin fetch");
            return;
        }
        String baseUrl = buildAdminBaseUrl();
        String cookies = getSavedCookies();

        Log.d(TAG, "Admin Base URL: " + baseUrl);
        Log.d(TAG, "Cookies available: " + (cookies != null && !cookies.isEmpty()));

        if (TextUtils.isEmpty(baseUrl)) {
            Log.w(TAG, "Admin base URL not available; summary cards will remain empty");
            // Forced, because no call was started that could drain the counter.
            stopRefreshingIfDone(true);
            return;
        }

        // Cookies are only saved after a WebView login, so without them the admin endpoints are
        // not called at all.
        if (TextUtils.isEmpty(cookies)) {
            Log.w(TAG, "No cookies found. Please login to WebView first.");
            Context ctx = getContext();
            if (ctx != null) {
                Toast.makeText(ctx, "Please login to WebView first to load admin data", Toast.LENGTH_LONG).show();
            }
            stopRefreshingIfDone(true);
            return;
        }

        // Build Retrofit for admin endpoints
        Retrofit adminRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(buildAdminHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Replaces any earlier service; the fetch methods below read this field.
        adminApiService = adminRetrofit.create(AdminApiService.class);

        // A swipe normally has the layout refreshing already, so this block is skipped for swipes.
        // For the first load, setRefreshing is posted so that it runs after the current layout
        // pass rather than during view creation.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            if (fromSwipe) {
                swipeRefreshLayout.setRefreshing(true);
            } else {
                swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(true));
            }
        }
        showSummaryProgress();
        // Must be set before any call is enqueued, because every path in each fetch ends in
        // exactly one stopRefreshingIfDone. Example: balance succeeds (3→2), users fails (2→1),
        // summary succeeds (1→0), and only then do the progress views hide.
        pendingSummaryCalls = 3;
        fetchBalanceSummary();
        fetchUserSummary();
        fetchDashboardSummary();
    }

    /**
     * Retrofit on Android delivers these callbacks on the main thread, so the adapter can be
     * updated directly. Only a successful HTTP response whose status is "success", in any letter
     * case, replaces the items. A failure leaves the previous buttons on screen.
     */
    private void fetchDashboardButtons(String username) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://dashboard-api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ApiService apiService = retrofit.create(ApiService.class);

        apiService.getDashboardButtons()
                .enqueue(new Callback<DashboardButtonsResponse>() {
                    @Override
                    public void onResponse(Call<DashboardButtonsResponse> call, Response<DashboardButtonsResponse> response) {
                        if (!isAdded()) {
                            Log.w(TAG, "Fragment not attached; ignoring dashboard buttons response");
                            return;
                        }
                        Log.d(TAG, "Dashboard buttons API response code: " + response.code());

                        if (response.isSuccessful() && response.body() != null && "success".equalsIgnoreCase(response.body().getStatus())) {
                            // The list is cleared before data is checked, so a success response
                            // with null data empties the grid.
                            items.clear();
                            if (response.body().getData() != null) {
                                // Get saved subdomain from shared preferences
                                String savedSubdomain = getSavedSubdomain();

                                for (DashboardButtonsResponse.DashboardButton button : response.body().getData()) {
                                    String buttonName = button.getButtonName();
                                    String buttonUrl = button.getButtonUrl();
                                    String buttonLogo = button.getButtonLogo();

                                    // Build full URL using saved subdomain
                                    String fullUrl = buildFullUrl(savedSubdomain, buttonUrl);

                                    // Buttons whose URL could not be built are skipped rather than
                                    // shown with a broken link.
                                    if (fullUrl != null && !fullUrl.isEmpty()) {
                                        items.add(new DashboardItem(buttonName, fullUrl, buttonLogo));
                                        Log.d(TAG, "Added button: " + buttonName + " -> " + fullUrl);
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                            Log.d(TAG, "Total buttons loaded: " + items.size());
                        } else {
                            Log.w(TAG, "Failed to load dashboard buttons: " + response.code());
                        }
                    }

                    @Override
                    public void onFailure(Call<DashboardButtonsResponse> call, Throwable t) {
                        if (!isAdded()) {
                            Log.w(TAG, "Fragment not attached; ignoring dashboard buttons error");
                            return;
                        }
                        Log.e(TAG, "Dashboard buttons API error: " + t.getMessage(), t);
                    }
                });
    }

    /**
     * Keeps only scheme and host. Any port, path, query or fragment in the saved URL is dropped,
     * so button paths are always resolved against the host root.
     */
    private String getSavedSubdomain() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "getSavedSubdomain called while fragment not attached");
            return null;
        }
        String savedUrl = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getString("savedUrl", null);

        if (savedUrl != null) {
            Uri uri = Uri.parse(savedUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return scheme + "://" + host;
        }
        return null;
    }

    /**
     * Returns null if either part is missing. Otherwise it joins the two parts with exactly one
     * leading slash on the path: "a" and "/a" both give base + "/a".
     */
    private String buildFullUrl(String baseSubdomain, String buttonPath) {
        if (baseSubdomain == null || buttonPath == null) {
            return null;
        }

        // Ensure button path starts with /
        if (!buttonPath.startsWith("/")) {
            buttonPath = "/" + buttonPath;
        }

        return baseSubdomain + buttonPath;
    }

    /**
     * With no service it still counts as one completed call, so the counter drains. Success needs
     * a 2xx code, a body, and the body's status flag set. Otherwise the error body is logged, and
     * the exception that reading it can throw is caught so the counter is still decremented.
     */
    private void fetchBalanceSummary() {
        if (adminApiService == null) {
            stopRefreshingIfDone(false);
            return;
        }
        Log.d(TAG, "Fetching balance from API...");
        adminApiService.getBalance().enqueue(new Callback<BalanceResponse>() {
            @Override
            public void onResponse(Call<BalanceResponse> call, Response<BalanceResponse> response) {
                if (!isAdded()) {
                    Log.w(TAG, "Fragment not attached; ignoring balance response");
                    stopRefreshingIfDone(true);
                    return;
                }
                Log.d(TAG, "Balance API Response Code: " + response.code());

                if (response.isSuccessful() && response.body() != null && response.body().isStatus()) {
                    // The currency symbol may not be known yet; fetchUserSummary redraws this text
                    // once the symbol arrives, whichever call finishes first.
                    latestBalance = response.body().getBalance();
                    Log.d(TAG, "Balance loaded successfully: " + latestBalance);
                    updateBalanceText();
                } else {
                    Log.w(TAG, "Failed to load balance: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            Log.e(TAG, "Error body: " + response.errorBody().string());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body", e);
                    }
                }
                // One decrement for this call whatever the outcome.
                stopRefreshingIfDone(false);
            }

            @Override
            public void onFailure(Call<BalanceResponse> call, Throwable t) {
                // When detached, the forced stop ends the whole refresh at once instead of waiting
                // for the other calls.
                if (!isAdded()) {
                    Log.w(TAG, "Fragment not attached; ignoring balance error");
                    stopRefreshingIfDone(true);
                    return;
                }
                Log.e(TAG, "Balance API error: " + t.getMessage(), t);
                stopRefreshingIfDone(false);
            }
        });
    }

    /**
     * Same counting rule as fetchBalanceSummary. On success it stores the whole response for the
     * dialog and shows the total users' balance and the pending count. On error or failure the
     * pending text shows "--".
     */
    private void fetchDashboardSummary() {
        if (adminApiService == null) {
            stopRefreshingIfDone(false);
            return;
        }
        Log.d(TAG, "Fetching dashboard summary from API...");
        adminApiService.getDashboardSummary().enqueue(new Callback<DashboardSummaryResponse>() {
            @Override
            public void onResponse(Call<DashboardSummaryResponse> call, Response<DashboardSummaryResponse> response) {
                if (!isAdded()) {
                    Log.w(TAG, "Fragment not attached; ignoring dashboard summary response");
                    stopRefreshingIfDone(true);
                    return;
                }
                Log.d(TAG, "Dashboard API Response Code: " + response.code());

                if (response.isSuccessful() && response.body() != null && response.body().isSuccessful()) {
                    dashboardSummaryResponse = response.body();
                    latestTotalUsersBalance = dashboardSummaryResponse.getTotalUsersBalance();
                    updateTotalUserBalanceText();
                    if (pendingValueView != null) {
                        // The pending total is shown as a raw number, without amount formatting or
                        // a currency symbol.
                        pendingValueView.setText(String.valueOf(dashboardSummaryResponse.getPendingTotal()));
                    }
                    Log.d(TAG, "Dashboard summary loaded: Total Balance=" + latestTotalUsersBalance +
                            ", Pending=" + dashboardSummaryResponse.getPendingTotal());
                } else {
                    Log.w(TAG, "Failed to load dashboard summary: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            Log.e(TAG, "Error body: " + response.errorBody().string());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body", e);
                    }
                    if (pendingValueView != null) {
                        pendingValueView.setText("--");
                    }
                }
                stopRefreshingIfDone(false);
            }

            @Override
            public void onFailure(Call<DashboardSummaryResponse> call, Throwable t) {
                if (!isAdded()) {
                    Log.w(TAG, "Fragment not attached; ignoring dashboard summary error");
                    stopRefreshingIfDone(true);
                    return;
                }
                Log.e(TAG, "Dashboard summary API error: " + t.getMessage(), t);
                if (pendingValueView != null) {
                    pendingValueView.setText("--");
                }
                stopRefreshingIfDone(false);
            }
        });
    }

    /**
     * Requests with page argument 1 and an empty string as the second argument. The total from the
     * response becomes the users card value, and the users in the page supply the currency symbol.
     */
    private void fetchUserSummary() {
        if (adminApiService == null) {
            stopRefreshingIfDone(false);
            return;
        }
        Log.d(TAG, "Fetching users from API...");
        adminApiService.getUsers(1, "").enqueue(new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                if (!isAdded()) {
                    Log.w(TAG, "Fragment not attached; ignoring users response");
                    stopRefreshingIfDone(true);
                    return;
                }
                Log.d(TAG, "Users API Response Code: " + response.code());

                if (response.isSuccessful() && response.body() != null && response.body().isStatus()) {
                    UsersResponse usersResponse = response.body();
                    if (usersValueView != null) {
                        usersValueView.setText(String.valueOf(usersResponse.getTotal()));
                    }
                    Log.d(TAG, "Total users loaded: " + usersResponse.getTotal());

                    if (usersResponse.getUsers() != null) {
                        // Takes the first user with a non-empty currency icon and stops. If no
                        // user has one, the earlier symbol (initially empty) is kept.
                        for (UserInfo user : usersResponse.getUsers()) {
                            if (user != null && !TextUtils.isEmpty(user.getCurrencyIcon())) {
                                currencySymbol = user.getCurrencyIcon();
                                break;
                            }
                        }
                        // Redraws both amounts because they may have arrived before the symbol.
                        // This only happens when the users list is non-null.
                        updateBalanceText();
                        updateTotalUserBalanceText();
                    }
                } else {
                    Log.w(TAG, "Failed to load user summary: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            Log.e(TAG, "Error body: " + response.errorBody().string());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error reading error body", e);
                    }
                }
                stopRefreshingIfDone(false);
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                if (!isAdded()) {
                    Log.w(TAG, "Fragment not attached; ignoring users error");
                    stopRefreshingIfDone(true);
                    return;
                }
                Log.e(TAG, "Users API error: " + t.getMessage(), t);
                stopRefreshingIfDone(false);
            }
        });
    }

    /**
     * Example: latestBalance 1234.5 with symbol "$" in an en-US default locale shows "$ 1,234.5";
     * with no symbol it shows "1,234.5".
     */
    private void updateBalanceText() {
        if (balanceValueView == null) {
            return;
        }
        if (Double.isNaN(latestBalance)) {
            balanceValueView.setText("--");
        } else {
            String formatted = formatAmount(latestBalance);
            if (!TextUtils.isEmpty(currencySymbol)) {
                balanceValueView.setText(currencySymbol + " " + formatted);
            } else {
                balanceValueView.setText(formatted);
            }
        }
    }

    /**
     * The same text goes to two views. The symbol is added only to a real amount, so a NaN total
     * stays a bare "--".
     */
    private void updateTotalUserBalanceText() {
        String text = Double.isNaN(latestTotalUsersBalance)
                ? "--"
                : formatAmount(latestTotalUsersBalance);
        if (!Double.isNaN(latestTotalUsersBalance) && !TextUtils.isEmpty(currencySymbol)) {
            text = currencySymbol + " " + text;
        }
        if (totalUserBalanceValueView != null) {
            totalUserBalanceValueView.setText(text);
        }
        if (balanceTotalUserValueView != null) {
            balanceTotalUserValueView.setText(text);
        }
    }

    /**
     * Uses the device's default locale for grouping and the decimal mark, with up to two fraction
     * digits and no trailing zeros. In en-US, 1234.567 → "1,234.57" (NumberFormat's default
     * half-even rounding) and 10.0 → "10".
     */
    private String formatAmount(double value) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(0);
        return numberFormat.format(value);
    }

    private String buildAdminBaseUrl() {
        String savedPortalUrl = getSavedPortalUrl();
        if (savedPortalUrl == null || savedPortalUrl.isEmpty()) {
            return null;
        }

        Uri uri = Uri.parse(savedPortalUrl);
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        if (TextUtils.isEmpty(scheme)) {
            scheme = "https";
        }

        return scheme + "://" + host + "/";
    }

    /**
     * Cookies and portal URL are read once, when the client is built, and the interceptor reuses
     * them on every request. So the client must be rebuilt, as initAdminClientAndFetch does, to
     * pick up new values. Without cookies, no headers are added.
     */
    private OkHttpClient buildAdminHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String portalUrl = getSavedPortalUrl();
        String cookies = getSavedCookies();

        if (!TextUtils.isEmpty(cookies)) {
            builder.addInterceptor(chain -> {
                // header() replaces rather than appends, so each request carries exactly these
                // Cookie, Referer (the full saved URL) and User-Agent values.
                Request.Builder requestBuilder = chain.request().newBuilder()
                        .header("Cookie", cookies);
                if (!TextUtils.isEmpty(portalUrl)) {
                    requestBuilder.header("Referer", portalUrl);
                }
                if (!TextUtils.isEmpty(MyControl.USER_AGENT)) {
                    requestBuilder.header("User-Agent", MyControl.USER_AGENT);
                }
                return chain.proceed(requestBuilder.build());
            });
        }

        return builder.build();
    }

    private String getSavedCookies() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "getSavedCookies called while fragment not attached");
            return null;
        }
        String cookies = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getString("savedCookies", null);
        // Only the length is logged; cookie values are session secrets
        Log.d(TAG, "getSavedCookies - Raw cookies: " + (cookies != null ? "[" + cookies.length() + " chars]" : "NULL"));
        // Empty is turned into null, so callers only need one kind of check.
        return TextUtils.isEmpty(cookies) ? null : cookies;
    }

    private String getSavedPortalUrl() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "getSavedPortalUrl called while fragment not attached");
            return null;
        }
        return activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                .getString("savedUrl", null);
    }

    /**
     * A non-forced call decrements only while above zero, and reaching zero (or force) resets the
     * counter to 0 and hides all progress. Example: from 3, three calls give 2, 1, 0, and the
     * third one hides the progress. A forced call ends the refresh immediately, and any later
     * non-forced calls then find the counter at 0 and just hide again.
     */
    private void stopRefreshingIfDone(boolean force) {
        if (!force && pendingSummaryCalls > 0) {
            pendingSummaryCalls--;
        }
        if (force || pendingSummaryCalls <= 0) {
            pendingSummaryCalls = 0;
            hideSummaryProgress();
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Covers all five placeholders, including both total-balance views, which share one value.
     */
    private void showSummaryProgress() {
        if (balanceProgressView != null) balanceProgressView.setVisibility(View.VISIBLE);
        if (usersProgressView != null) usersProgressView.setVisibility(View.VISIBLE);
        if (totalUserBalanceProgressView != null) totalUserBalanceProgressView.setVisibility(View.VISIBLE);
        if (balanceTotalUserProgressView != null) balanceTotalUserProgressView.setVisibility(View.VISIBLE);
        if (pendingProgressView != null) pendingProgressView.setVisibility(View.VISIBLE);
    }

    private void hideSummaryProgress() {
        if (balanceProgressView != null) balanceProgressView.setVisibility(View.GONE);
        if (usersProgressView != null) usersProgressView.setVisibility(View.GONE);
        if (totalUserBalanceProgressView != null) totalUserBalanceProgressView.setVisibility(View.GONE);
        if (balanceTotalUserProgressView != null) balanceTotalUserProgressView.setVisibility(View.GONE);
        if (pendingProgressView != null) pendingProgressView.setVisibility(View.GONE);
    }

    /**
     * Before any successful summary, only a short description toast is shown. The five counts are
     * passed to the format string in this order: recharge, drive, mobile banking, add money,
     * banking. Its placeholders must follow the same order.
     */
    private void showPendingBreakdownDialog() {
        if (dashboardSummaryResponse == null) {
            Toast.makeText(getContext(), R.string.dashboard_pending_description, Toast.LENGTH_SHORT).show();
            return;
        }

        Context context = getContext();
        if (context == null) {
            Log.w(TAG, "Fragment not attached; cannot show pending breakdown dialog");
            return;
        }
        String message = context.getString(
                R.string.dashboard_pending_dialog_message,
                dashboardSummaryResponse.getPendingRecharge(),
                dashboardSummaryResponse.getDrivePending(),
                dashboardSummaryResponse.getMobileBankingPending(),
                dashboardSummaryResponse.getAddMoneyPending(),
                dashboardSummaryResponse.getBankingPending()
        );

        new AlertDialog.Builder(context)
                .setTitle(R.string.dashboard_pending_label)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * One grid button: the label, the already-joined full URL that is opened on tap, and an
     * optional logo URL.
     */
    static class DashboardItem {
        final String title;
        final String url;
        final String logoUrl;

        DashboardItem(String title, String url, String logoUrl) {
            this.title = title;
            this.url = url;
            this.logoUrl = logoUrl;
        }
    }

    interface OnItemClick {
        void onClick(String url);
    }

    /**
     * Holds the fragment's own list rather than a copy, so the fragment must call a notify method
     * after changing it. Every item is tinted with the palette color at position modulo palette
     * length.
     */
    static class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private final List<DashboardItem> data;
        private final OnItemClick onItemClick;
        private int[] palette;

        ItemAdapter(List<DashboardItem> data, OnItemClick onItemClick, int themeColor) {
            this.data = data;
            this.onItemClick = onItemClick;
            this.palette = generatePalette(themeColor);
        }

        /**
         * Rebuilds the palette and rebinds every visible item so the new tint shows at once.
         */
        void setThemeColor(int color) {
            this.palette = generatePalette(color);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_edigital_button, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            DashboardItem item = data.get(position);
            // The grey fallback only applies to an empty palette; generatePalette returns one
            // color, so every position gets that color.
            int color = palette.length == 0
                    ? ColorUtils.blendARGB(Color.GRAY, Color.WHITE, 0.3f)
                    : palette[position % palette.length];
            holder.bind(item, onItemClick, color);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * A transparent theme color would make the icon backgrounds invisible, so it is replaced
         * by a fixed blue. The result always has exactly one entry.
         */
        private int[] generatePalette(int baseColor) {
            int color = baseColor == Color.TRANSPARENT ? Color.parseColor("#1976D2") : baseColor;
            return new int[]{color};
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView logoView;
        private final View iconContainer;

        /**
         * The icon container is optional in the item layout; bind checks it for null.
         */
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            logoView = itemView.findViewById(R.id.logo);
            iconContainer = itemView.findViewById(R.id.icon_container);
        }

        /**
         * Holders are recycled, so every field is set on each bind. An item without a logo gets
         * the default icon explicitly; otherwise it could show the previous item's image. Glide
         * shows the same icon while loading and on error.
         */
        public void bind(DashboardItem item, OnItemClick onItemClick, int color) {
            titleView.setText(item.title);
            if (item.logoUrl != null && !item.logoUrl.isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(item.logoUrl)
                        .placeholder(R.drawable.webicon)
                        .error(R.drawable.webicon)
                        .into(logoView);
            } else {
                logoView.setImageResource(R.drawable.webicon);
            }

            if (iconContainer != null) {
                Drawable background = iconContainer.getBackground();
                if (background != null) {
                    // mutate() keeps the tint from spreading to other items whose background comes
                    // from the same drawable resource.
                    Drawable wrapped = DrawableCompat.wrap(background.mutate());
                    DrawableCompat.setTint(wrapped, color);
                    iconContainer.setBackground(wrapped);
                }
            }

            // The listener is replaced on each bind so a recycled holder opens the URL of the item
            // it now shows.
            itemView.setOnClickListener(v -> onItemClick.onClick(item.url));
        }
    }

}
