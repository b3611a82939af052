/*
 * Shows stored notifications in a list and lets the user open, copy or delete each one. onCreate
 * builds the edge-to-edge layout, colours the toolbar from saved preferences, wires
 * NotificationsAdapter to three callbacks in this activity, and loads the records from
 * NotificationRepository. onResume, and each confirmed delete or clear-all, reloads the whole list
 * through loadNotifications. Each NotificationsViewHolder highlights Title lines, Number lines and
 * 4-to-8-digit codes, and its long-click handlers pick one field to copy. All copying ends in
 * copyTextWithToast, which writes plain text to the clipboard and shows a shortened preview.
 */
package com.telrelia.mtcbd.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrelia.mtcbd.R;
import com.telrelia.mtcbd.WebViewActivity;
import com.telrelia.mtcbd.data.NotificationRepository;
import com.google.android.material.appbar.MaterialToolbar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; loadNotifications replaces its whole contents on every reload.
     */
    private NotificationsAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private NotificationRepository repository;

    /**
     * Either the colour saved under "selected_color" or purple_500 when none is saved; used for
     * the toolbar and, darkened, for the status bar.
     */
    private int currentThemeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable Edge-to-Edge using AndroidX EdgeToEdge
        EdgeToEdge.enable(this);
        
        setContentView(R.layout.activity_notifications);

        // Setup Window Insets for Root container to avoid overlapping with System Bars
        View rootView = findViewById(R.id.root_notifications);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        
        // Keep the Toolbar's own padding and add the horizontal system bar insets
        final int initialPaddingStart = toolbar.getPaddingStart();
        final int initialPaddingTop = toolbar.getPaddingTop();
        final int initialPaddingEnd = toolbar.getPaddingEnd();
        final int initialPaddingBottom = toolbar.getPaddingBottom();
        
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                initialPaddingStart + systemBars.left,
                initialPaddingTop, // top inset is not added here
                initialPaddingEnd + systemBars.right,
                initialPaddingBottom
            );
            return insets;
        });

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        }
        // Back navigation is handled both here and in onOptionsItemSelected for android.R.id.home;
        // both simply call finish().
        toolbar.setNavigationOnClickListener(v -> finish());

        // Set Toolbar and Status Bar Color from Preferences
        SharedPreferences prefs = getSharedPreferences("ThemePrefs", MODE_PRIVATE);
        currentThemeColor = prefs.getInt("selected_color", ContextCompat.getColor(this, R.color.purple_500));
        toolbar.setBackgroundColor(currentThemeColor);
        
        // Darken status bar for better icon visibility
        int darkenedColor = ColorUtils.blendARGB(currentThemeColor, Color.BLACK, 0.2f);
        getWindow().setStatusBarColor(darkenedColor);

        recyclerView = findViewById(R.id.recycler_notifications);
        emptyView = findViewById(R.id.text_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Lambda order must match the constructor: item click, then delete, then copy. A record
        // with an empty url does nothing on tap.
        adapter = new NotificationsAdapter(
                record -> {
                    // Open the notification's URL in WebViewActivity
                    if (!TextUtils.isEmpty(record.url)) {
                        Intent intent = new Intent(this, WebViewActivity.class);
                        intent.putExtra("notification_url", record.url);
                        startActivity(intent);
                    }
                },
                this::showDeleteConfirmation,
                this::copyNotificationToClipboard
        );
        recyclerView.setAdapter(adapter);

        repository = NotificationRepository.getInstance(this);
        // The list is read before markAllAsRead is called, so the first display reflects the
        // records as they were when the screen opened.
        loadNotifications();
        repository.markAllAsRead();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first launch this runs right after onCreate's own load. On later returns it picks up
        // any records changed while the screen was hidden.
        loadNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_clear_all) {
            showClearAllConfirmation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list from the repository each time and shows the empty-state text only when no
     * records remain.
     */
    private void loadNotifications() {
        List<NotificationRepository.NotificationRecord> items = repository.getAllNotifications();
        adapter.submitList(items);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing is deleted until OK is pressed. Cancel dismisses the dialog and leaves the list
     * untouched.
     */
    private void showDeleteConfirmation(NotificationRepository.NotificationRecord record) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notifications_delete_title)
                .setMessage(R.string.notifications_delete_message)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    repository.deleteNotification(record.id);
                    loadNotifications();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showClearAllConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notifications_clear_all_title)
                .setMessage(R.string.notifications_clear_all_message)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    repository.clearAll();
                    loadNotifications();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The title and message are added only when non-empty, and the date is always added, so the
     * text is never empty. For example, a record with no title and message "Hi" gives "Hi", a
     * newline, then the date in the default locale format.
     */
    private void copyNotificationToClipboard(NotificationRepository.NotificationRecord record) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(record.title)) sb.append(record.title).append("\n");
        if (!TextUtils.isEmpty(record.message)) sb.append(record.message).append("\n");
        sb.append(DateFormat.getDateTimeInstance().format(new Date(record.timestamp)));
        
        copyTextWithToast(this, sb.toString().trim());
    }

    /**
     * Static so that the static nested view holder can call it too. It returns silently on a null
     * context or empty text. If no clipboard service is returned, nothing is copied and no toast
     * is shown.
     */
    private static void copyTextWithToast(@Nullable Context context, @Nullable String text) {
        if (context == null || TextUtils.isEmpty(text)) return;
        String cleanedText = text.trim();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText("Notification", cleanedText);
            clipboard.setPrimaryClip(clip);
            // Text longer than 80 characters is cut to 77 characters plus "...", so the preview is
            // at most 80 characters; a 100-character copy shows its first 77 characters. The
            // clipboard always gets the full text.
            String displayText = cleanedText.length() > 80 ? cleanedText.substring(0, 77) + "..." : cleanedText;
            Toast.makeText(context, context.getString(R.string.notifications_copied, displayText), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds its own copy of the records and hands every bind the same three callbacks and one
     * shared date format.
     */
    private static class NotificationsAdapter extends RecyclerView.Adapter<NotificationsViewHolder> {

        interface OnNotificationClickListener {
            void onNotificationClick(NotificationRepository.NotificationRecord record);
        }

        interface OnNotificationDeleteListener {
            void onDelete(NotificationRepository.NotificationRecord record);
        }

        interface OnNotificationCopyListener {
            void onCopy(NotificationRepository.NotificationRecord record);
        }

        /**
         * Filled only by submitList, which copies the given elements, so later changes to the
         * caller's list do not reach the adapter.
         */
        private final List<NotificationRepository.NotificationRecord> items = new ArrayList<>();
        private final OnNotificationClickListener listener;
        private final OnNotificationDeleteListener deleteListener;
        private final OnNotificationCopyListener copyListener;
        /**
         * Built once per adapter: medium date style with short time style. This differs from the
         * default date-time format used when copying a whole notification.
         */
        private final DateFormat dateFormat =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

        NotificationsAdapter(OnNotificationClickListener listener,
                             OnNotificationDeleteListener deleteListener,
                             OnNotificationCopyListener copyListener) {
            this.listener = listener;
            this.deleteListener = deleteListener;
            this.copyListener = copyListener;
        }

        void submitList(List<NotificationRepository.NotificationRecord> newItems) {
            items.clear();
            // A null list is treated as empty. notifyDataSetChanged then rebinds every visible
            // row.
            if (newItems != null) items.addAll(newItems);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public NotificationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false);
            return new NotificationsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationsViewHolder holder, int position) {
            holder.bind(items.get(position), listener, deleteListener, copyListener, dateFormat);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class NotificationsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Matches a run of 4 to 8 digits with word boundaries on both sides. "code 123456 now"
         * matches "123456", while "123" and a 9-digit run do not match at all, because no boundary
         * falls inside a digit run.
         */
        private static final java.util.regex.Pattern OTP_PATTERN =
                java.util.regex.Pattern.compile("\\b\\d{4,8}\\b");

        /**
         * Case-insensitive and multiline, so ^ and $ mark each line. It matches whole lines that
         * begin with "Title:" in any case, with at most one whitespace after the colon.
         */
        private static final java.util.regex.Pattern TITLE_LINE_PATTERN =
                java.util.regex.Pattern.compile("(?im)^Title:\\s?.*$");

        private static final java.util.regex.Pattern NUMBER_LINE_PATTERN =
                java.util.regex.Pattern.compile("(?im)^Number:\\s?.*$");

        private final TextView titleView;
        private final TextView messageView;
        private final TextView timestampView;
        private final View copyButton;
        private final View deleteButton;
        /**
         * Character offset in the message of the latest ACTION_DOWN, or -1 when none is known. It
         * is written by the touch listener and read by the long-click listener of the same bind.
         */
        private int lastMessageTouchOffset = -1;

        NotificationsViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text_title);
            messageView = itemView.findViewById(R.id.text_message);
            timestampView = itemView.findViewById(R.id.text_timestamp);
            copyButton = itemView.findViewById(R.id.button_copy);
            deleteButton = itemView.findViewById(R.id.button_delete);
        }

        /**
         * Holders are recycled, so every listener and the touch offset are set again here;
         * otherwise a row could act on the record it showed before.
         */
        void bind(NotificationRepository.NotificationRecord item,
                  NotificationsAdapter.OnNotificationClickListener listener,
                  NotificationsAdapter.OnNotificationDeleteListener deleteListener,
                  NotificationsAdapter.OnNotificationCopyListener copyListener,
                  DateFormat formatter) {
            
            // A missing title falls back to the notifications_title string, so the title view is
            // never blank and is always fully styled.
            CharSequence displayTitle = TextUtils.isEmpty(item.title) ? itemView.getContext().getString(R.string.notifications_title) : item.title;
            titleView.setText(applyLinkStyle(displayTitle), TextView.BufferType.SPANNABLE);
            
            CharSequence displayMessage = TextUtils.isEmpty(item.message) ? "" : item.message;
            messageView.setText(applyMessageLinkStyle(displayMessage), TextView.BufferType.SPANNABLE);

            titleView.setAutoLinkMask(0);
            titleView.setLinksClickable(false);

            messageView.setAutoLinkMask(0);
            messageView.setLinksClickable(false);

            timestampView.setText(formatter.format(new Date(item.timestamp)));

            itemView.setOnClickListener(v -> listener.onNotificationClick(item));
            copyButton.setOnClickListener(v -> copyListener.onCopy(item));
            deleteButton.setOnClickListener(v -> deleteListener.onDelete(item));

            // Clears any offset left from the previous record shown in this recycled holder, so
            // getLineAtOffset returns "" until a new touch arrives.
            lastMessageTouchOffset = -1;

            // The title holds styled text from applyLinkStyle. It is turned into a plain String so
            // that no colour or underline spans reach the clipboard.
            titleView.setOnLongClickListener(v -> {
                CharSequence titleText = titleView.getText();
                CharSequence titleToCopy = titleText;
                if (titleText instanceof Spanned) {
                    titleToCopy = ((Spanned) titleText).toString();
                }
                copySingleFieldText(titleToCopy);
                return true;
            });

            messageView.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateLastMessageTouchOffset(messageView, event);
                }
                // Return false so the TextView keeps handling the event (e.g. the long click)
                return false;
            });

            // Chooses what to copy, in this order: the touched line if it starts with "title:" or
            // "number:", then the first Title line, then the first Number line, then the first
            // 4-to-8-digit code, and finally the whole message.
            messageView.setOnLongClickListener(v -> {
                CharSequence messageText = messageView.getText();
                String touchedLine = getLineAtOffset(messageText, messageView, lastMessageTouchOffset);
                
                if (!TextUtils.isEmpty(touchedLine)) {
                    if (touchedLine.toLowerCase().startsWith("title:")) {
                        copySingleFieldText(touchedLine);
                        return true;
                    }
                    // For a touched line "Number: 12-34" the digits "1234" are copied. For
                    // "Number: n/a" no digits remain, so the whole line is copied.
                    if (touchedLine.toLowerCase().startsWith("number:")) {
                        String number = extractDigits(touchedLine);
                        copySingleFieldText(TextUtils.isEmpty(number) ? touchedLine : number);
                        return true;
                    }
                }

                String titleLine = extractTitleLine(messageText);
                if (!TextUtils.isEmpty(titleLine)) {
                    copySingleFieldText(titleLine);
                    return true;
                }

                String numberLine = extractNumberLine(messageText);
                if (!TextUtils.isEmpty(numberLine)) {
                    String number = extractDigits(numberLine);
                    if (TextUtils.isEmpty(number)) {
                        copySingleFieldText(numberLine);
                    } else {
                        copySingleFieldText(number);
                    }
                    return true;
                }

                CharSequence bestOtp = extractOtp(messageText);
                // When no code is found, the message view's full text is copied instead, so a long
                // click always copies something unless the message is empty.
                if (TextUtils.isEmpty(bestOtp)) bestOtp = messageView.getText();
                CharSequence otpToCopy = bestOtp;
                if (bestOtp instanceof Spanned) otpToCopy = ((Spanned) bestOtp).toString();
                copySingleFieldText(otpToCopy);
                return true;
            });
        }

        /**
         * Shared end point for the long-click copies. Empty values are ignored, and styled text is
         * turned into plain text before calling copyTextWithToast.
         */
        private void copySingleFieldText(CharSequence value) {
            if (TextUtils.isEmpty(value)) return;
            CharSequence out = value;
            if (value instanceof Spanned) out = ((Spanned) value).toString();
            copyTextWithToast(itemView.getContext(), out.toString());
        }

        /**
         * Colours and underlines the entire text with holo_blue_dark. Empty text is returned as it
         * is, because a span cannot cover a zero-length range.
         */
        private CharSequence applyLinkStyle(CharSequence text) {
            if (TextUtils.isEmpty(text)) return text;
            SpannableString spannable = new SpannableString(text);
            int linkColor = ContextCompat.getColor(itemView.getContext(), android.R.color.holo_blue_dark);
            spannable.setSpan(new ForegroundColorSpan(linkColor), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable;
        }

        /**
         * Styles only the parts the long-click handler can copy. It runs three separate passes, so
         * a code inside a Number line gets a second, identical pair of spans with no visible
         * change.
         */
        private CharSequence applyMessageLinkStyle(CharSequence text) {
            if (TextUtils.isEmpty(text)) return text;
            SpannableString spannable = new SpannableString(text);
            int linkColor = ContextCompat.getColor(itemView.getContext(), android.R.color.holo_blue_dark);

            java.util.regex.Matcher titleMatcher = TITLE_LINE_PATTERN.matcher(text);
            while (titleMatcher.find()) {
                int start = titleMatcher.start();
                int end = titleMatcher.end();
                spannable.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            java.util.regex.Matcher numberMatcher = NUMBER_LINE_PATTERN.matcher(text);
            while (numberMatcher.find()) {
                int start = numberMatcher.start();
                int end = numberMatcher.end();
                spannable.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            java.util.regex.Matcher otpMatcher = OTP_PATTERN.matcher(text);
            while (otpMatcher.find()) {
                int start = otpMatcher.start();
                int end = otpMatcher.end();
                spannable.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannable;
        }

        /**
         * Returns the first Number line, trimmed, or "" when there is none. Later Number lines are
         * styled but never chosen here.
         */
        private String extractNumberLine(CharSequence message) {
            if (TextUtils.isEmpty(message)) return "";
            java.util.regex.Matcher m = NUMBER_LINE_PATTERN.matcher(message);
            if (m.find()) return m.group().trim();
            return "";
        }

        private String extractDigits(CharSequence text) {
            if (TextUtils.isEmpty(text)) return "";
            // Keeps only ASCII digits, so "Number: +1 (20) 30" becomes "12030" and its plus sign
            // and spacing are lost.
            return text.toString().replaceAll("[^0-9]", "");
        }

        /**
         * Works out which character lies under the finger. Without a layout, for example before
         * the first measure, it records -1, which makes the long click fall back to the pattern
         * search.
         */
        private void updateLastMessageTouchOffset(@NonNull TextView textView, @NonNull MotionEvent event) {
            Layout layout = textView.getLayout();
            if (layout == null) {
                lastMessageTouchOffset = -1;
                return;
            }
            
            // Touch coordinates are relative to the view, so the scroll offsets are added to map
            // them into the text's own coordinates.
            int x = (int) (event.getX() + textView.getScrollX());
            int y = (int) (event.getY() + textView.getScrollY());

            int line = layout.getLineForVertical(y);
            // Keeps the line index within 0 to lineCount-1 in case the touch falls above or below
            // the text.
            line = Math.max(0, Math.min(line, layout.getLineCount() - 1));

            int offset = layout.getOffsetForHorizontal(line, x);
            int lineStart = layout.getLineStart(line);
            int lineEnd = layout.getLineEnd(line);

            // Clamps the offset to the chosen line, so later lookups stay on the line that was
            // touched.
            if (offset < lineStart) {
                offset = lineStart;
            } else if (offset > lineEnd) {
                offset = lineEnd;
            }

            lastMessageTouchOffset = offset;
        }

        /**
         * Returns the trimmed layout line that contains the offset, or "" if the text is empty,
         * the offset is -1, or there is no layout. Because this is a laid-out line, a wrapped
         * Title or Number line yields only the part that was touched.
         */
        private String getLineAtOffset(CharSequence text, @NonNull TextView textView, int offset) {
            if (TextUtils.isEmpty(text) || offset < 0) return "";
            Layout layout = textView.getLayout();
            if (layout == null) return "";
            // Clamps the offset into 0 to text length, so a stale offset from longer text cannot
            // go past the end.
            offset = Math.min(Math.max(0, offset), text.length());

            int line = layout.getLineForOffset(offset);
            int lineStart = layout.getLineStart(line);
            int lineEnd = layout.getLineEnd(line);
            CharSequence lineText = text.subSequence(lineStart, lineEnd);
            return lineText == null ? "" : lineText.toString().trim();
        }

        /**
         * Returns the first Title line, trimmed, such as "Title: Invoice", or "" when there is
         * none.
         */
        private String extractTitleLine(CharSequence message) {
            if (TextUtils.isEmpty(message)) return "";
            java.util.regex.Matcher m = TITLE_LINE_PATTERN.matcher(message);
            if (m.find()) return m.group().trim();
            return "";
        }

        /**
         * Returns only the first 4-to-8-digit match, untrimmed, or "" when there is none. In "1234
         * then 5678" it picks "1234".
         */
        private String extractOtp(CharSequence message) {
            if (TextUtils.isEmpty(message)) return "";
            java.util.regex.Matcher m = OTP_PATTERN.matcher(message);
            if (m.find()) return m.group();
            return "";
        }
    }
}
