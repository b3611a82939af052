/*
 * Fills LoginActivity's form, clicks the login button and checks what ends up in LoginPrefs and
 * which screen starts next, with the test Backend answering the request. submit() builds a new
 * activity on each call, so one test can sign in twice with different users. Successful and
 * rejected sign-ins are awaited through isFinishing or a toast. The empty-field case instead
 * sleeps and idles to show that no request went out.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        Backend.ensureRunning();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The click only starts the sign-in. The reply arrives later, which is why callers wait on the
     * result.
     */
    private static LoginActivity submit(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void signInStoresCredentialsAndOpensNextScreen() throws Exception {
        LoginActivity login = submit("admin", "admin123");
        Backend.await(login::isFinishing);
        // With no savedUrl the next screen is MainActivity. Once a URL is saved, the second
        // sign-in opens WebViewActivity with it in the "url" extra.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences saved = prefs("LoginPrefs");
        assertTrue(saved.getBoolean("isLoggedIn", false));
        assertEquals("admin", saved.getString("username", null));
        // The password is remembered for auto-login, but not in plain text
        String stored = saved.getString("password", "");
        // This checks only that something was stored and that it doesn't contain the typed
        // password. SplashActivityTest sends a PasswordCipher.encrypt value through auto-login
        // instead.
        assertFalse(stored.isEmpty() || stored.contains("admin123"));

        prefs("MyPreferences").edit().putString("savedUrl", "https://portal.example/").commit();
        login = submit("rahim", "rahim123");
        Backend.await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/", next.getStringExtra("url"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStoresNothing() throws Exception {
        LoginActivity login = submit("admin", "nope");
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // A rejected sign-in leaves LoginPrefs with no keys at all, not even isLoggedIn set to
        // false.
        assertTrue(prefs("LoginPrefs").getAll().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedOnTheForm() throws Exception {
        LoginActivity login = submit("admin", "");
        // Only the empty password field gets an error, and the filled username field stays clear.
        assertNotNull(((TextInputLayout) login.findViewById(R.id.passwordLayout)).getError());
        assertNull(((TextInputLayout) login.findViewById(R.id.usernameLayout)).getError());
        Thread.sleep(500); // a request, had one gone out, would be answered with a toast by now
        // Idling delivers any toast that a reply would have posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
