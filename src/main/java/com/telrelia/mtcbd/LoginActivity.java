package com.telrelia.mtcbd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText editTextUsername;
    private TextInputEditText editTextPassword;
    private MaterialButton buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameLayout = findViewById(R.id.usernameLayout);
        passwordLayout = findViewById(R.id.passwordLayout);
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);

        buttonLogin.setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        String username = editTextUsername.getText() != null ? editTextUsername.getText().toString().trim() : "";
        String password = editTextPassword.getText() != null ? editTextPassword.getText().toString() : "";

        usernameLayout.setError(username.isEmpty() ? "Username is required" : null);
        passwordLayout.setError(password.isEmpty() ? "Password is required" : null);
        if (username.isEmpty() || password.isEmpty()) {
            return;
        }

        String fcmToken = getSharedPreferences("LoginPrefs", MODE_PRIVATE).getString("fcm_token", "");
        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        buttonLogin.setEnabled(false);
        apiService.login(username, password, fcmToken).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                buttonLogin.setEnabled(true);
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(LoginActivity.this, "Login failed: " + response.code(), Toast.LENGTH_SHORT).show();
                    return;
                }
                LoginResponse loginResponse = response.body();
                if ("success".equals(loginResponse.getStatus())) {
                    saveCredentials(username, password);
                    openNextScreen();
                } else {
                    Toast.makeText(LoginActivity.this, loginResponse.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                buttonLogin.setEnabled(true);
                Log.e(TAG, "Login error: " + t.getMessage());
                Toast.makeText(LoginActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // SplashActivity auto-logs in with these; the password is kept encrypted, fcm_token is left as it is
    private void saveCredentials(String username, String password) {
        SharedPreferences.Editor editor = getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit();
        editor.putBoolean("isLoggedIn", true);
        editor.putString("username", username);
        editor.putString("password", PasswordCipher.encrypt(password));
        editor.apply();
    }

    private void openNextScreen() {
        String savedUrl = getSharedPreferences("MyPreferences", MODE_PRIVATE).getString("savedUrl", null);
        Intent intent;
        if (savedUrl != null) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", savedUrl);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
