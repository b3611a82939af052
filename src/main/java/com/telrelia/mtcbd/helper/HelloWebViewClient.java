package com.telrelia.mtcbd.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrelia.mtcbd.controller.MyControl;
import com.telrelia.mtcbd.controller.MyMethods;

import java.net.URISyntaxException;

public class HelloWebViewClient extends WebViewClient {
    static MyHelper myHelper;
    Activity activity;

    public HelloWebViewClient(MyHelper myHelper) {
        HelloWebViewClient.myHelper = myHelper;
    }

    public HelloWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!MyMethods.isConnected(activity)) {
            myHelper.finishLoading();
        }else{
            myHelper.loading();
        }
        if (url.startsWith("http")) {
            return false;
        } else {
            Uri parsedUri = Uri.parse(url);
            PackageManager pm = activity.getPackageManager();
            Intent appIntent = new Intent(Intent.ACTION_VIEW).setData(parsedUri);
            if (appIntent.resolveActivity(pm) != null) {
                // Launch native app or dialer
                activity.startActivity(appIntent);
                return true;
            } else if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                        return true;
                    }
                    // fallback url
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        myHelper.webLoadUrl(fallbackUrl);
                        return true;
                    }
                    // finally try play store, when the link names the app's package
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    if (intent.getPackage() != null && marketIntent.resolveActivity(pm) != null) {
                        activity.startActivity(marketIntent);
                    }
                } catch (URISyntaxException e) {
                }
            }
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        MyControl.LOAD_ERROR_REASON = description;
        if (MyControl.NETWORK_AVAILABLE){
            MyControl.FAILED_FOR_OTHER_REASON = true;
        }
        myHelper.errorLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("HelloWebViewClient", "onPageFinished called for URL: " + url);
        
        // Save cookies and URL to SharedPreferences
        // Use the activity if set, otherwise the view's context
        Context context = activity;
        if (context == null && view != null) {
            context = view.getContext();
        }
        
        if (context != null) {
            Log.d("HelloWebViewClient", "Context available, saving cookies...");
            
            SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            String savedUrl = preferences.getString("savedUrl", null);
            if (savedUrl == null) {
                editor.putString("savedUrl", url);
                Log.d("HelloWebViewClient", "Saved URL: " + url);
            }

            // Store cookies when the page finishes loading
            String cookies = CookieManager.getInstance().getCookie(url);
            Log.d("HelloWebViewClient", "Cookies from CookieManager: " + (cookies != null ? "Available (" + cookies.length() + " chars)" : "NULL"));
            
            if (cookies != null && !cookies.isEmpty()) {
                editor.putString("savedCookies", cookies);
                Log.d("HelloWebViewClient", "Cookies saved successfully (" + cookies.length() + " chars)");
            } else {
                Log.w("HelloWebViewClient", "No cookies available to save for URL: " + url);
            }
            editor.apply();
            
            // Flush CookieManager to persist cookies to disk
            CookieManager.getInstance().flush();
        } else {
            Log.e("HelloWebViewClient", "Context is NULL, cannot save cookies!");
        }
        
        if (myHelper != null) {
            myHelper.finishLoading();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MyControl.FAILED_FOR_OTHER_REASON = false;
    }
}
