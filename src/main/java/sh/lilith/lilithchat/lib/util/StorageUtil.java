package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A new file path for a camera photo, in the app's external pictures folder, or in its own
     * files folder when there is no external storage. SDKFileProvider shares both.
     */
    public static String getTakePhotoPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }
}
