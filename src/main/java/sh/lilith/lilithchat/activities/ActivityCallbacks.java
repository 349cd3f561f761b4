package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

/** An activity that asks for runtime permissions through a PermissionRequester. */
public interface ActivityCallbacks {
    /** @return the text that explains why the permissions of requestCode are needed, or null */
    String onShowRationalDialog(int requestCode, String[] perms);

    /**
     * The outcome of a request. causedByUser is false when everything was granted already and
     * nobody was asked.
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults,
                                    boolean causedByUser, boolean causedByRationalDialog);

    Activity getOwnerActivity();

    /**
     * Asks the system for permissions that are not granted yet; the activity passes the system's
     * answer on to its five-argument onRequestPermissionsResult.
     */
    class PermissionRequester {
        private final ActivityCallbacks callbacks;

        public PermissionRequester(ActivityCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        public void request(int requestCode, String[] permissions) {
            Activity activity = callbacks.getOwnerActivity();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    return;
                }
            }
            int[] granted = new int[permissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            callbacks.onRequestPermissionsResult(requestCode, permissions, granted, false, false);
        }
    }
}
