/*
 * Types an address into MainActivity's form, clicks submit and checks the WebViewActivity Intent
 * it starts, or the field error it shows. Each submit() builds a new activity, so submissions in
 * one test share no state.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity submit(String address) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.inputText)).setText(address);
        main.findViewById(R.id.submitButton).performClick();
        return main;
    }

    @Test
    public void addressOpensPortalInWebView() {
        MainActivity main = submit(" portal.example ");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example", next.getStringExtra("url"));
        assertTrue(main.isFinishing());

        next = shadowOf(submit("http://portal.example/admin")).getNextStartedActivity();
        assertEquals("http://portal.example/admin", next.getStringExtra("url"));
    }

    @Test
    public void emptyAddressIsRefused() {
        // Whitespace alone counts as empty: the field shows an error and nothing starts.
        MainActivity main = submit("  ");
        assertNotNull(((EditText) main.findViewById(R.id.inputText)).getError());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
