/*
 * Builds Firebase RemoteMessage payloads and hands them straight to FCMService.onMessageReceived.
 * It then checks the record added to NotificationRepository and the notification posted to the
 * system tray. push() is static so that NotificationBadgeTest can deliver messages with it while
 * an activity is open. latest() reads element 0 of getAllNotifications, so these tests expect the
 * newest record first. The token test calls onNewToken and reads LoginPrefs and the FCMService log
 * tag to see whether an upload happened.
 */
package com.telrelia.mtcbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.telrelia.mtcbd.data.NotificationRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        Backend.ensureRunning();
    }

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException when
     * it reads the last value. Each call sets up a new service instance with the same sender and
     * message id.
     */
    static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(FCMService.class).onMessageReceived(message.build());
    }

    private NotificationRepository.NotificationRecord latest() {
        return NotificationRepository.getInstance(app).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageIsStoredAndShownAsNotificationOpeningTheMainScreen() {
        push("title", "Recharge done", "body", "Order done", "url", "https://portal.example/recharge");

        assertEquals("Recharge done", latest().title);
        assertEquals("Order done", latest().message);
        assertEquals("https://portal.example/recharge", latest().url);
        // The tray notification's content intent opens WebViewActivity with open_notifications set
        // and the same URL, which are the extras NotificationBadgeTest feeds back in.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Recharge done", shadowOf(shown).getContentTitle());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_notifications", false));
        assertEquals("https://portal.example/recharge", open.getStringExtra("notification_url"));
    }

    @Test
    public void payloadKeysFollowTheirPriority() {
        // With no title key the stored title is "New Notification", and link supplies the URL when
        // url is absent.
        push("message", "Top-up pending", "link", "https://p.example/a");
        assertEquals("New Notification", latest().title);
        assertEquals("Top-up pending", latest().message);
        assertEquals("https://p.example/a", latest().url);

        // When both keys of a pair are present, body beats message and url beats link.
        push("body", "B", "message", "M", "url", "https://p.example/u", "link", "https://p.example/l");
        assertEquals("B", latest().message);
        assertEquals("https://p.example/u", latest().url);

        push("body", "See https://p.example/d?id=4 now", "url", "https://p.example/u");
        assertEquals("https://p.example/d?id=4", latest().url);

        // Title and body also come from the gcm.n.title and gcm.n.body keys, here sent with
        // gcm.n.e set to 1.
        push("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.body", "Today");
        assertEquals("Sale", latest().title);
        assertEquals("Today", latest().message);
    }

    @Test
    public void newTokenIsStoredAndSentOnlyWhenAUsernameIsSaved() throws Exception {
        SharedPreferences login = app.getSharedPreferences("LoginPrefs", 0);
        FCMService service = Robolectric.setupService(FCMService.class);
        // The token is stored even though no username is saved.
        service.onNewToken("token-without-user");
        assertEquals("token-without-user", login.getString("fcm_token", null));

        login.edit().putString("username", "admin").commit();
        service.onNewToken("token-for-admin");
        assertEquals("token-for-admin", login.getString("fcm_token", null));
        // Backend.await returns once the first upload line is logged. The sleep and idle then give
        // any second request time to report. The single-element list proves only one upload went
        // out, for the admin token, and that it succeeded.
        Backend.await(() -> !uploads().isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("FCM token successfully sent to server"), uploads());
    }

    /**
     * Keeps only FCMService log messages that mention "to server", so both success and failure
     * reports of an upload are counted.
     */
    private static List<String> uploads() {
        return ShadowLog.getLogsForTag("FCMService").stream()
                .map(l -> l.msg).filter(m -> m.contains("to server")).collect(Collectors.toList());
    }
}
