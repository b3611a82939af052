package com.telrelia.mtcbd.controller;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * State shared between the web view client, the host activity and the fragments.
 */
public class MyControl {
    public static String LOAD_ERROR_REASON;
    public static boolean NETWORK_AVAILABLE = true;
    public static boolean FAILED_FOR_OTHER_REASON;
    public static String USER_AGENT;
    // Pending file chooser callback, answered in WebViewActivity.onActivityResult
    public static ValueCallback<Uri[]> filePathCallback;
    public static String cam_file_data;
}
