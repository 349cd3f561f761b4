package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.content.Intent;

public class DeviceUtil {
    /** Whether some installed activity can take the intent. */
    public static boolean canHandleIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
