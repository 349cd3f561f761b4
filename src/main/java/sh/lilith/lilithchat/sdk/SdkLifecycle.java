package sh.lilith.lilithchat.sdk;

import sh.lilith.lilithchat.lib.log.AppLogger;

/**
 * Marks the SDK running for one visit of a chat UI: started when a host activity opens, stopped
 * when the activity finishes.
 */
public class SdkLifecycle {
    private static boolean running;

    public static void start() {
        running = true;
        AppLogger.d("sdk started");
    }

    public static void stop() {
        running = false;
        AppLogger.d("sdk stopped");
    }

    public static boolean isRunning() {
        return running;
    }
}
