// Stand-in for Cordova's CallbackContext, from the host app that loads this plug-in: only what
// SJKeyless uses. Each reply is handed to the host as "success: <message>" or "error: <message>";
// replies come on other threads, so the host waits for them with nextReply.
package org.apache.cordova;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CallbackContext {
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();

    public void success(String message) {
        replies.add("success: " + message);
    }

    public void error(String message) {
        replies.add("error: " + message);
    }

    /**
     * The next reply, or null when none comes within the given milliseconds.
     */
    public String nextReply(long millis) throws InterruptedException {
        return replies.poll(millis, TimeUnit.MILLISECONDS);
    }
}
