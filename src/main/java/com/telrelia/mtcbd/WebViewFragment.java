package com.telrelia.mtcbd;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telrelia.mtcbd.controller.MyControl;
import com.telrelia.mtcbd.helper.HelloWebViewClient;
import com.telrelia.mtcbd.helper.MyHelper;

/**
 * Shows the portal in a WebView inside WebViewActivity. Calls made before the view exists are
 * kept and applied in onViewCreated.
 */
public class WebViewFragment extends Fragment implements MyHelper {
    private static final String TAG = "WebViewFragment";
    private static final int FILE_CHOOSER_REQUEST = 100;
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    private WebView webView;
    private ProgressBar progressBar;
    private View noInternetView;
    private TextView nonetDescription;
    private String pendingUrl;
    private boolean desktopMode;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);
        noInternetView = view.findViewById(R.id.No_Internet);
        nonetDescription = view.findViewById(R.id.nonetDescription);
        view.findViewById(R.id.button_retry).setOnClickListener(v -> {
            noInternetView.setVisibility(View.GONE);
            if (webView != null) {
                webView.reload();
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The first client only registers this fragment as the static helper; the second one,
        // holding the activity, is the one the web view uses.
        new HelloWebViewClient(this);
        webView.setWebViewClient(new HelloWebViewClient(requireActivity()));
        applyDesktopMode();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                MyControl.filePathCallback = filePathCallback;
                try {
                    // WebViewActivity.onActivityResult hands the picked files to the page
                    requireActivity().startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No file chooser available", e);
                    filePathCallback.onReceiveValue(null);
                    MyControl.filePathCallback = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 100) {
                    finishLoading();
                }
            }
        });

        String url = pendingUrl;
        pendingUrl = null;
        if (TextUtils.isEmpty(url)) {
            url = requireActivity().getIntent().getStringExtra("url");
        }
        if (TextUtils.isEmpty(url)) {
            url = requireActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
                    .getString("savedUrl", null);
        }
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        } else {
            pendingUrl = url;
        }
    }

    public void setDesktopMode(boolean enabled) {
        // onViewCreated applies the current mode, so only a change needs applying and a reload
        if (enabled == desktopMode) {
            return;
        }
        desktopMode = enabled;
        if (webView != null) {
            applyDesktopMode();
        }
    }

    private void applyDesktopMode() {
        WebSettings settings = webView.getSettings();
        // A null user agent restores the default one
        settings.setUserAgentString(desktopMode ? DESKTOP_USER_AGENT : null);
        settings.setUseWideViewPort(desktopMode);
        settings.setLoadWithOverviewMode(desktopMode);
        // The dashboard's admin requests send the same user agent as the web view
        MyControl.USER_AGENT = settings.getUserAgentString();
        if (webView.getUrl() != null) {
            webView.reload();
        }
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public void clearWebViewData() {
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
        }
    }

    @Override
    public void webLoadUrl(String url) {
        loadUrl(url);
    }

    @Override
    public void webGoBack() {
        goBack();
    }

    @Override
    public void errorLoading() {
        if (noInternetView != null) {
            noInternetView.setVisibility(View.VISIBLE);
        }
        if (nonetDescription != null) {
            nonetDescription.setText(MyControl.LOAD_ERROR_REASON);
        }
        finishLoading();
    }

    @Override
    public void finishLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void loading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // HelloWebViewClient keeps a static reference to this fragment, so every helper method
        // must cope with these fields being null.
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
        progressBar = null;
        noInternetView = null;
        nonetDescription = null;
        super.onDestroyView();
    }
}
