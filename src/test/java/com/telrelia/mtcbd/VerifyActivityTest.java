/*
 * Runs VerifyActivity with and without a simulated fingerprint sensor. createIntentForWebView
 * wraps next, a WebViewActivity Intent carrying the portal URL. assertOpensNext checks that
 * exactly that screen starts with its URL and that VerifyActivity finishes. The sensor is driven
 * through Robolectric's ShadowFingerprintManager.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent next = new Intent(app, WebViewActivity.class).putExtra("url", "https://portal.example/");

    private VerifyActivity start() {
        return Robolectric.buildActivity(VerifyActivity.class, VerifyActivity.createIntentForWebView(app, next)).setup().get();
    }

    private static void assertOpensNext(VerifyActivity verify) {
        Intent started = shadowOf(verify).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://portal.example/", started.getStringExtra("url"));
        assertTrue(verify.isFinishing());
    }

    @Test
    public void fingerprintOpensNextScreenAndFailedReadOffersRetry() {
        // The fingerprint feature, detected hardware and one enrolled print are all set, so the
        // activity waits for the sensor instead of moving on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        VerifyActivity verify = start();
        // Nothing is started before a match.
        assertNull(shadowOf(verify).getNextStartedActivity());
        sensor.authenticationSucceeds();
        assertOpensNext(verify);

        verify = start();
        // A failed read shows the secondary hint and the retry button. performClick returning true
        // shows that a click listener is attached, and the button hides again after the tap.
        sensor.authenticationFails();
        View retry = verify.findViewById(R.id.button_retry);
        assertEquals(verify.getString(R.string.verify_secondary_hint),
                ((TextView) verify.findViewById(R.id.text_fingerprint_status)).getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertTrue(retry.performClick());
        assertEquals(View.GONE, retry.getVisibility());
        sensor.authenticationSucceeds(); // after a retry a match still opens the next screen
        assertOpensNext(verify);
    }

    @Test
    public void withoutSensorGoesStraightOn() {
        // The default shadow reports no hardware, so the activity forwards to next straight away.
        assertOpensNext(start());
    }
}
