package com.telrelia.mtcbd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Asks for a fingerprint before opening the screen whose Intent it carries. Without sensor or
 * enrolled fingerprints it opens that screen at once.
 */
public class VerifyActivity extends AppCompatActivity {
    private static final String EXTRA_NEXT_INTENT = "com.telrelia.mtcbd.extra.NEXT_INTENT";

    private FingerprintManagerCompat fingerprintManager;
    private CancellationSignal cancellationSignal;
    private TextView statusText;
    private Button retryButton;

    public static boolean isFingerprintEnabled(Context context) {
        return context.getSharedPreferences("FingerprintPrefs", Context.MODE_PRIVATE)
                .getBoolean("fingerprintEnabled", false);
    }

    public static Intent createIntentForWebView(Context context, Intent next) {
        return createIntent(context, next);
    }

    public static Intent createIntentForMain(Context context, Intent next) {
        return createIntent(context, next);
    }

    private static Intent createIntent(Context context, Intent next) {
        Intent intent = new Intent(context, VerifyActivity.class);
        intent.putExtra(EXTRA_NEXT_INTENT, next);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_varify);

        statusText = findViewById(R.id.text_fingerprint_status);
        retryButton = findViewById(R.id.button_retry);
        retryButton.setOnClickListener(v -> {
            retryButton.setVisibility(View.GONE);
            statusText.setText(R.string.verify_subtitle);
            startAuthentication();
        });

        fingerprintManager = FingerprintManagerCompat.from(this);
        if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            openNextScreen();
            return;
        }
        startAuthentication();
    }

    private void startAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        fingerprintManager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (signal == cancellationSignal) {
                    openNextScreen();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (signal == cancellationSignal) {
                    showRetry(getString(R.string.verify_secondary_hint));
                }
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // A replaced or cancelled attempt reports an error too; only the current one counts
                if (signal == cancellationSignal) {
                    showRetry(errString);
                }
            }
        }, null);
    }

    private void showRetry(CharSequence status) {
        statusText.setText(status);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void openNextScreen() {
        Intent next = getIntent().getParcelableExtra(EXTRA_NEXT_INTENT);
        if (next != null) {
            startActivity(next);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onDestroy();
    }
}
