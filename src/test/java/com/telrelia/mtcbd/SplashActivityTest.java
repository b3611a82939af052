/*
 * Starts SplashActivity with different contents in LoginPrefs, MyPreferences and FingerprintPrefs
 * and checks which screen it opens next. autoLoginWithStored() marks admin as logged in with the
 * given stored password, runs two seconds of main-looper time and waits on isFinishing before
 * reading the next Intent. autoLogin() first passes the password through PasswordCipher.encrypt.
 * The splash signs in against the Backend, which is why a wrong password comes back as the
 * server's message.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() throws Exception {
        Backend.ensureRunning();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static Intent autoLogin(String password) throws Exception {
        return autoLoginWithStored(PasswordCipher.encrypt(password));
    }

    private static Intent autoLoginWithStored(String storedPassword) throws Exception {
        prefs("LoginPrefs").edit().putBoolean("isLoggedIn", true)
                .putString("username", "admin").putString("password", storedPassword).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The two seconds cover the splash delay, and Backend.await then covers the sign-in reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Backend.await(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void autoLoginOpensSavedPortalOrAddressFormThroughFingerprintLock() throws Exception {
        // With no saved portal a successful auto-login opens the address form.
        Intent next = autoLogin("admin123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        prefs("MyPreferences").edit().putString("savedUrl", "https://portal.example/").commit();
        next = autoLogin("admin123");
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/", next.getStringExtra("url"));

        // With the fingerprint lock on, the splash opens VerifyActivity. The WebView Intent it
        // would have started travels inside that Intent.
        prefs("FingerprintPrefs").edit().putBoolean("fingerprintEnabled", true).commit();
        Intent verify = autoLogin("admin123");
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        // No sensor here: VerifyActivity goes straight on to the Intent it carries
        VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, verify).setup().get();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/", next.getStringExtra("url"));
    }

    @Test
    public void rejectedOrPlainTextSavedPasswordShowsLogin() throws Exception {
        // After a rejected password, LoginPrefs is emptied and the server's message is toasted
        // before the login screen opens.
        Intent next = autoLogin("wrong");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(prefs("LoginPrefs").getAll().isEmpty());
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());

        // A password left in plain text by an older build is not sent: the login screen asks again
        next = autoLoginWithStored("admin123");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void opensLoginAfterTwoSecondsWhenNobodyIsLoggedIn() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // The splash runs under Theme_MTCQuickPanel.
        assertEquals(R.style.Theme_MTCQuickPanel, (int) shadowOf(splash).callGetThemeResId());

        // Nothing starts by 1900 ms, and the login screen starts by 2000 ms, so the delay lies in
        // that 100 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
