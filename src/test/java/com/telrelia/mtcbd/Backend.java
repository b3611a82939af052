package com.telrelia.mtcbd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper: makes sure the backend stand-in (stubs/BackendStub.java) answers on port 443, and
 * waits for the app's asynchronous calls, whose callbacks are posted to the main looper.
 */
final class Backend {
    private Backend() {}

    static synchronized void ensureRunning() throws Exception {
        if (listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process stub = new ProcessBuilder(java, "stubs/BackendStub.java")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/backend-stub.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 600 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the backend");
    }

    /** Signs in to the portal stand-in as a browser would and returns the session cookie. */
    static String portalSignIn(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://portal.example/login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String cookie = connection.getHeaderField("Set-Cookie");
        connection.disconnect();
        return cookie == null ? null : cookie.split(";")[0];
    }
}
