package sh.lilith.lilithchat.open;

import android.app.Activity;
import android.os.Bundle;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.sdk.SdkLifecycle;

/** The entry points that the React Native host activity calls. */
public class LilithChat {
    /** Makes activity the one that shows the chat UI, which closeUi finishes. */
    public static void init(Activity activity) {
        LilithChatInternal.getInstance().setUiActivity(activity);
        LilithChatInternal.setActive(true);
    }

    /** Starts the SDK for this visit; the host stops it when it finishes. */
    public static void onCreate(Bundle savedInstanceState) {
        SdkLifecycle.start();
    }
}
