/*
 * Shows the splash layout for two seconds, then reads the login flag, username, stored password
 * (passed through PasswordCipher.decrypt) and FCM token from "LoginPrefs". It then either opens
 * LoginActivity or repeats the login against the API with Retrofit. A successful login opens
 * WebViewActivity with the "savedUrl" from "MyPreferences", or MainActivity when none is saved,
 * going through VerifyActivity when fingerprint checking is enabled. A rejected login or a client
 * error clears "LoginPrefs"; a server error or a network failure keeps it, so the next start tries
 * again. Every path ends by finishing this activity.
 */
package com.telrelia.mtcbd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SplashActivity extends AppCompatActivity {

    /**
     * Milliseconds handed to postDelayed before checkLoginStatus runs.
     */
    private static final int SPLASH_DELAY = 2000; // 2 seconds
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_splash);

        View rootView = findViewById(R.id.root_splash);
        if (rootView != null) {
            // With edge-to-edge enabled the content would draw under the status and navigation
            // bars; padding the root by the system-bar insets keeps it inside them.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }
        
        // A Handler built with no argument uses the current thread's looper, here the main thread,
        // so checkLoginStatus runs on the UI thread once the delay has passed.
        new Handler().postDelayed(() -> checkLoginStatus(), SPLASH_DELAY);
    }

    private void checkLoginStatus() {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        boolean isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false);
        String username = sharedPreferences.getString("username", "");
        String password = PasswordCipher.decrypt(sharedPreferences.getString("password", ""));
        String fcmToken = sharedPreferences.getString("fcm_token", ""); // Get FCM token

        // All three must hold: a flag left true with an empty username or password still goes to
        // LoginActivity rather than sending an empty login.
        if (isLoggedIn && !username.isEmpty() && !password.isEmpty()) {
            attemptAutoLogin(username, password, fcmToken); // Pass FCM token
        } else {
            startLoginActivity(); // Not logged in, go to LoginActivity
        }
    }

    /**
     * A new Retrofit client is built on each call; on Android the enqueued callback is delivered
     * on the main thread, so starting activities and showing toasts from it is allowed.
     */
    private void attemptAutoLogin(String username, String password, String fcmToken) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ApiService apiService = retrofit.create(ApiService.class);

        Call<LoginResponse> call = apiService.login(username, password, fcmToken); // Include FCM token
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    // The constant is compared first, so a null status counts as a failed login
                    // instead of throwing.
                    if ("success".equals(loginResponse.getStatus())) {
                        // Auto-login successful
                        // Check for saved URL
                        SharedPreferences prefs = getSharedPreferences("MyPreferences", MODE_PRIVATE);
                        String savedUrl = prefs.getString("savedUrl", null);
                        Log.d("SplashActivity", "Retrieved saved URL: " + savedUrl);
                        
                        // Check fingerprint settings
                        boolean isFingerprintEnabled = VerifyActivity.isFingerprintEnabled(SplashActivity.this);

                        // Only a missing key (null) picks MainActivity; an empty string is not
                        // null and still opens the web view with it.
                        if (savedUrl != null) {
                            Log.d("SplashActivity", "Starting flow with saved URL: " + savedUrl);
                            Intent webViewIntent = new Intent(SplashActivity.this, WebViewActivity.class);
                            webViewIntent.putExtra("url", savedUrl);
                            
                            if (isFingerprintEnabled) {
                                // Go through Verify Activity
                                Intent verifyIntent = VerifyActivity.createIntentForWebView(SplashActivity.this, webViewIntent);
                                startActivity(verifyIntent);
                            } else {
                                // Go directly
                                startActivity(webViewIntent);
                            }
                        } else {
                            Log.d("SplashActivity", "No saved URL found, going to MainActivity");
                            // No saved URL, go to MainActivity
                            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                            
                            if (isFingerprintEnabled) {
                                // Go through Verify Activity
                                Intent verifyIntent = VerifyActivity.createIntentForMain(SplashActivity.this, mainIntent);
                                startActivity(verifyIntent);
                            } else {
                                // Go directly
                                startActivity(mainIntent);
                            }
                        }
                        // Finishing after the next activity has started removes the splash from
                        // the back stack, so Back does not return here.
                        finish(); // Close SplashActivity
                    } else {
                        // Auto-login failed (API returned failure)
                        clearSavedCredentials(); // Clear invalid credentials
                        startLoginActivity(); // Go to LoginActivity
                        // The server's own message is shown as the reason the stored login was
                        // rejected.
                        Toast.makeText(SplashActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // API error; a server error (5xx) may pass, so the credentials are kept for the next start
                    if (response.code() < 500) {
                        // For example, a 401 or 404 wipes the whole LoginPrefs file, while a 503
                        // leaves it in place so the next launch retries.
                        clearSavedCredentials(); // Clear invalid credentials
                    }
                    startLoginActivity(); // Go to LoginActivity
                    // A successful response with an empty body has no error body
                    String errorText = String.valueOf(response.code());
                    if (response.errorBody() != null) {
                        try {
                            errorText = response.errorBody().string();
                        } catch (IOException e) {
                            // the status code is shown instead
                        }
                    }
                    Toast.makeText(SplashActivity.this, "Error: " + errorText, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Network error
                Log.e("SplashActivity", "Error: " + t.getMessage());
                // Unlike the rejection paths, a network failure leaves the saved credentials
                // intact and shows no toast.
                startLoginActivity(); // Go to LoginActivity
            }
        });
    }

    private void clearSavedCredentials() {
        SharedPreferences sharedPreferences = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() removes every key in LoginPrefs, including isLoggedIn and fcm_token, not only
        // the password; apply() writes in the background without blocking.
        editor.clear();
        editor.apply();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish(); // Close SplashActivity
    }
}
