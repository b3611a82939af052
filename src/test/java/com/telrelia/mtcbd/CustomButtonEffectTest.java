package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomButtonEffectTest {
    private int clicks;

    private void touch(Button button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void pressShrinksTheViewAndClicksReleaseRestoresIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setOnClickListener(v -> clicks++);
        activity.setContentView(button);
        CustomButtonEffect effect = new CustomButtonEffect(button);
        Field pool = CustomButtonEffect.class.getDeclaredField("soundPool");
        pool.setAccessible(true);

        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(button.getScaleX() < 1f && button.getScaleY() < 1f);
        assertTrue(shadowOf((SoundPool) pool.get(effect)).wasResourcePlayed(R.raw.click));

        touch(button, MotionEvent.ACTION_UP);
        assertEquals(1f, button.getScaleX(), 0f);
        assertEquals(1f, button.getScaleY(), 0f);
        assertEquals(1, clicks);
    }
}
