package com.telrelia.mtcbd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telrelia.mtcbd.AppState;
import com.telrelia.mtcbd.R;
import com.telrelia.mtcbd.WebViewActivity;
import com.telrelia.mtcbd.data.NotificationRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationRepository repository;
    private NotificationsActivity activity;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        repository = NotificationRepository.getInstance(app);
    }

    private void store(String title, String message, String url, long timestamp) {
        var record = new NotificationRepository.NotificationRecord();
        record.title = title;
        record.message = message;
        record.url = url;
        record.timestamp = timestamp;
        repository.insertNotification(record);
    }

    private void open() {
        activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_notifications);
    }

    private View row(int position) {
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.text_title)).getText().toString();
    }

    private String clipboard() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String longPress(int position) {
        row(position).findViewById(R.id.text_message).performLongClick();
        return clipboard();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsNewestFirstMarksAllReadAndOpensTheTappedUrl() {
        store("Older", "a", "", 1_000);
        store("Newest", "b", "https://portal.example/drive", 3_000);
        store("Middle", "c", "", 2_000);
        open();

        assertEquals("Newest", title(0));
        assertEquals("Middle", title(1));
        assertEquals("Older", title(2));
        assertEquals(0, repository.getUnreadCount());

        row(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        row(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://portal.example/drive", next.getStringExtra("notification_url"));
    }

    @Test
    public void copyButtonAndSmartLongPressPutTextOnTheClipboard() {
        store("Offer", "Title: Bonus\nNumber: 017-123 45", "", 4_000);
        store("Payment", "Number: 017-123 45\nCode 4321", "", 3_000);
        store("Login", "Your code is 123456.", "", 2_000);
        store("Ref", "Ref 123456789", "", 1_000);
        open();

        row(1).findViewById(R.id.button_copy).performClick();
        String copied = "Payment\nNumber: 017-123 45\nCode 4321\n" + DateFormat.getDateTimeInstance().format(new Date(3_000));
        assertEquals(copied, clipboard());
        assertEquals("Copied: " + copied, ShadowToast.getTextOfLatestToast());

        assertEquals("01712345", longPress(1));
        assertEquals("123456", longPress(2));
        assertEquals("Ref 123456789", longPress(3));
        assertEquals("Title: Bonus", longPress(0));
        TextView message = row(0).findViewById(R.id.text_message);
        int secondLine = message.getTotalPaddingTop() + message.getLayout().getLineTop(1) + 2;
        message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, secondLine, 0));
        assertEquals("01712345", longPress(0));
    }

    @Test
    public void deleteOneAndClearAllAfterConfirmation() {
        store("First", "a", "", 1_000);
        store("Second", "b", "", 2_000);
        store("Third", "c", "", 3_000);
        open();
        TextView empty = activity.findViewById(R.id.text_empty);

        row(1).findViewById(R.id.button_delete).performClick();
        confirm();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("First", title(1));
        assertEquals(View.GONE, empty.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_clear_all);
        confirm();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
