/*
 * Receives Firebase Cloud Messaging callbacks for the app. A new token is stored in the LoginPrefs
 * preferences and uploaded with the stored username through ApiService.updateFCMToken. Each
 * incoming message goes through several steps: it ensures the notification channel exists, then
 * takes the title, body and URL first from the notification payload, then from the data payload,
 * then from a URL found in the body. The result is stored through NotificationRepository and shown
 * as a system notification that opens WebViewActivity with the URL as an extra.
 */
package com.telrelia.mtcbd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telrelia.mtcbd.data.NotificationRepository;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Firebase creates this service and calls onNewToken and onMessageReceived on it.
 */
public class FCMService extends FirebaseMessagingService {
    private static final String TAG = "FCMService";
    /**
     * The same id is used to create the channel and to build each notification, so the two must
     * match for notifications to post on Android 8 and later.
     */
    private static final String CHANNEL_ID = "notification_channel";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Save token to shared preferences
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        // apply writes in the background. The token is kept locally even when no username is
        // stored and the upload below is skipped.
        prefs.edit().putString("fcm_token", token).apply();
        // Send token to the server
        sendRegistrationToServer(token);
    }

    /**
     * Stores the message as unread, stamped with the receipt time in epoch milliseconds.
     */
    private void saveNotificationToDatabase(String title, String message, String url) {
        try {
            NotificationRepository repository = NotificationRepository.getInstance(getApplicationContext());
            NotificationRepository.NotificationRecord record = new NotificationRepository.NotificationRecord();
            record.title = title;
            record.message = message;
            record.url = url;
            record.timestamp = System.currentTimeMillis();
            record.isRead = false;
            repository.insertNotification(record);
            Log.d(TAG, "Notification saved to database");
        } catch (Exception e) {
            // Every exception is caught and logged, so a storage failure still lets
            // onMessageReceived go on to showNotification.
            Log.e(TAG, "Failed to save notification: " + e.getMessage(), e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "Received FCM message");
        
        // Create notification channel first
        createNotificationChannel();

        // Extract data from notification payload
        String title = "New Notification";
        // These defaults hold when neither payload supplies a value. An empty url means the
        // notification opens WebViewActivity without a notification_url extra.
        String body = "";
        String url = "";
        
        // If this is a notification message
        if (message.getNotification() != null) {
            Log.d(TAG, "Notification payload found");
            title = message.getNotification().getTitle() != null ? 
                    message.getNotification().getTitle() : title;
            body = message.getNotification().getBody() != null ? 
                    message.getNotification().getBody() : body;
            
            Log.d(TAG, "Notification Title: " + title);
            Log.d(TAG, "Notification Message: " + body);
        } else {
            Log.d(TAG, "No notification payload");
        }
        
        // If there's data payload, try to use it
        if (!message.getData().isEmpty()) {
            Log.d(TAG, "Data payload found");
            
            // A non-empty data title overrides the notification title: notification "A" with data
            // title "B" gives "B".
            if (!TextUtils.isEmpty(message.getData().get("title"))) {
                title = message.getData().get("title");
                Log.d(TAG, "Data Title: " + title);
            }
            
            // The data key "body" wins over "message", and either one overrides the notification
            // body. If body is empty and message is "hi", the result is "hi".
            if (!TextUtils.isEmpty(message.getData().get("body"))) {
                body = message.getData().get("body");
                Log.d(TAG, "Data Body: " + body);
            } else if (!TextUtils.isEmpty(message.getData().get("message"))) {
                body = message.getData().get("message");
                Log.d(TAG, "Data Body: " + body);
            }
            
            // Check for URL in data payload
            if (!TextUtils.isEmpty(message.getData().get("url"))) {
                // The data key "url" is checked before "link", and an empty value falls through to
                // the next key.
                url = message.getData().get("url");
                Log.d(TAG, "Data URL: " + url);
            } else if (!TextUtils.isEmpty(message.getData().get("link"))) {
                url = message.getData().get("link");
                Log.d(TAG, "Data URL: " + url);
            }
        } else {
            Log.d(TAG, "No data payload");
        }
        
        // Log all data keys and values for debugging
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            Log.d(TAG, "Data Key: " + entry.getKey() + " Value: " + entry.getValue());
        }
        
        // A URL inside the body takes precedence over the data payload URL
        if (body != null && (body.contains("http://") || body.contains("https://"))) {
            Log.d(TAG, "Found URL in message");
            // Try to extract URL from the message
            url = extractUrlFromText(body);
        } else {
            Log.d(TAG, "No URL found in message");
            if (body != null) {
                Log.d(TAG, "Message content: " + body);
            } else {
                Log.d(TAG, "Message is null");
            }
        }

        // Save notification to database
        saveNotificationToDatabase(title != null ? title : "New Notification", 
                                  body != null ? body : "", 
                                  url != null ? url : "");

        // Create and show notification
        showNotification(title != null ? title : "New Notification", 
                        body != null ? body : "", 
                        url != null ? url : "");
    }
    
    private String extractUrlFromText(String text) {
        Log.d(TAG, "Attempting to extract URL from: " + text);
        
        // Simple regex to extract URLs
        Pattern pattern = Pattern.compile(
                "(http|https)://[a-zA-Z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+", 
                Pattern.CASE_INSENSITIVE);
        
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String extractedUrl = matcher.group();
            Log.d(TAG, "URL extracted successfully: " + extractedUrl);
            return extractedUrl;
        }
        
        Log.d(TAG, "No URL found in text");
        // Returns an empty string rather than null, so the caller's url stays non-null.
        return "";
    }

    /**
     * Runs on every message. Once a channel exists, re-creating it updates only its name and
     * description, so changing the sound or vibration here does not reach devices that already
     * have the channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "E Digital Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notifications from E Digital");

            // Enable sound and vibration for the channel
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            channel.setSound(soundUri, audioAttributes);
            channel.enableVibration(true);
            // The values alternate off and on in milliseconds: wait 100, vibrate 200, wait 300,
            // vibrate 400, wait 500.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * On Android 8 and later the channel's sound and importance govern, so the builder's setSound
     * and setPriority take effect only on older versions. The large text style shows the full body
     * when the notification is expanded.
     */
    private void showNotification(String title, String message, String url) {
        // Create an intent for the activity to start
        Intent intent = new Intent(this, WebViewActivity.class);

        // Set the action to indicate we want to open notifications
        intent.setAction("com.telrelia.mtcbd.ACTION_OPEN_NOTIFICATIONS");
        // WebViewActivity can read this flag and the optional notification_url to decide what to
        // open when the notification is tapped.
        intent.putExtra("open_notifications", true);

        // If we have a URL, add it to the intent
        if (url != null && !url.isEmpty()) {
            Log.d(TAG, "Adding notification URL to intent: " + url);
            intent.putExtra("notification_url", url);
        }

        // Create a stack builder to ensure we navigate back correctly
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds WebViewActivity's declared parent chain, if any, beneath it so Back from a tapped
        // notification lands there. The PendingIntent below uses a request code taken from the
        // clock, so FLAG_UPDATE_CURRENT does not overwrite the URL extra of an earlier
        // notification. FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later
        // require.
        stackBuilder.addNextIntentWithParentStack(intent);

        // Get the PendingIntent from the stack builder
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                (int) System.currentTimeMillis(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Create the notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message)
                        .setBigContentTitle(title)
                        .setSummaryText("E Digital"))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setContentIntent(pendingIntent);

        // Show the notification
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // The id is the clock time in milliseconds cast to int, so each notification normally
            // stays separate. Two messages arriving in the same millisecond share an id, and the
            // second replaces the first.
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
        }
    }

    /**
     * Runs only from onNewToken. It needs the username saved under LoginPrefs by the login flow.
     */
    private void sendRegistrationToServer(String token) {
        // Get username from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", null);
        
        // Without a username the upload is dropped, nothing here retries, and the token remains
        // only in preferences.
        if (username == null) {
            Log.e(TAG, "Username not found in SharedPreferences");
            return;
        }

        // Create API service and make the call
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ResponseBody> call = apiService.updateFCMToken(username, token);
        
        // enqueue runs the request off the main thread, and the outcome is only logged, with no
        // retry on failure.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "FCM token successfully sent to server");
                } else {
                    Log.e(TAG, "Failed to send FCM token to server");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error sending FCM token to server: " + t.getMessage());
            }
        });
    }
}
