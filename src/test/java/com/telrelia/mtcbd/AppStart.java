package com.telrelia.mtcbd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * Starts the app under Robolectric as Android would: SplashActivity, then each activity that the
 * app starts, printing each screen it reaches. Not a test: README.md names the command.
 * With -Dlogin=user:password the login form is filled in and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend.ensureRunning();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String login = System.getProperty("login");
        while (true) {
            try {
                Backend.await(() -> app.peekNextStartedActivity() != null);
            } catch (AssertionError noMoreScreens) {
                return;
            }
            Intent next = app.getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            if (activity instanceof LoginActivity && login != null) {
                String[] parts = login.split(":", 2);
                ((EditText) activity.findViewById(R.id.editTextUsername)).setText(parts[0]);
                ((EditText) activity.findViewById(R.id.editTextPassword)).setText(parts[1]);
                activity.findViewById(R.id.buttonLogin).performClick();
                login = null;
            }
        }
    }
}
