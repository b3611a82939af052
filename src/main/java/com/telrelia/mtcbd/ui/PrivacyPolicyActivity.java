package com.telrelia.mtcbd.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telrelia.mtcbd.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getString(R.string.privacy_policy_url);
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.privacy_policy_missing, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_privacy_policy);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view instead of an external browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
