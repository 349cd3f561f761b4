package sh.lilith.lilithchat.jni;

import android.app.Activity;

import java.lang.ref.WeakReference;

import sh.lilith.lilithchat.lib.log.AppLogger;

/**
 * Java side of the SDK's native core, which is not part of this project: keeps the state that the
 * Java callers need.
 */
public class LilithChatInternal {
    private static final LilithChatInternal instance = new LilithChatInternal();
    private static boolean active;

    private WeakReference<Activity> uiActivity = new WeakReference<Activity>(null);

    public static LilithChatInternal getInstance() {
        return instance;
    }

    /** Whether a chat UI is open. */
    public static void setActive(boolean isActive) {
        active = isActive;
    }

    public static void onConfigChanged() {
        AppLogger.d("configuration changed");
    }

    /** The activity that shows the chat UI, which closeUi finishes. */
    public void setUiActivity(Activity activity) {
        uiActivity = new WeakReference<Activity>(activity);
    }

    public void closeUi() {
        Activity activity = uiActivity.get();
        if (activity != null) {
            activity.finish();
        }
    }
}
