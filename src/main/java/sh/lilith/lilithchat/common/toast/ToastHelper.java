/*
 * Shows a short toast through the SDK context in SdkState; like any Toast it needs a thread with a
 * looper, normally the main one.
 */
package sh.lilith.lilithchat.common.toast;

import android.widget.Toast;

import sh.lilith.lilithchat.sdk.SdkState;

public class ToastHelper {
    public static void show(String text) {
        Toast.makeText(SdkState.getInstance().getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
