package com.telrelia.mtcbd;

import com.google.firebase.FirebaseApp;
import com.telrelia.mtcbd.data.NotificationRepository;

import java.lang.reflect.Field;

/** Test helper: Robolectric gives each test a new application, so the app's singletons are dropped. */
public final class AppState {
    private AppState() {}

    public static void reset() throws Exception {
        Field instance = NotificationRepository.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseApp.clearInstancesForTest();
    }
}
