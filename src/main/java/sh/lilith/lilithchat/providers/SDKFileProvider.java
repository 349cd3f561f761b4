package sh.lilith.lilithchat.providers;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/** Shares the SDK's files, such as camera photos, with other apps under content Uris. */
public class SDKFileProvider extends FileProvider {
    public static Uri getUriForFile(Context context, String path) {
        return getUriForFile(context, context.getPackageName() + ".lilithchat.fileprovider", new File(path));
    }
}
