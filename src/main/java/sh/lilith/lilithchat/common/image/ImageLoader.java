/*
 * Downloads and decodes images on two worker threads and sets each bitmap on the main thread. The
 * view's tag marks the URL it was last asked for, and a result is applied only while the tag still
 * matches.
 */
package sh.lilith.lilithchat.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sh.lilith.lilithchat.lib.log.AppLogger;

/**
 * Loads images from their URLs off the main thread. A view that was handed another URL meanwhile,
 * as a recycled list row is, keeps that one.
 */
public class ImageLoader {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(final ImageView view, final String url) {
        // The tag is set before the empty check, so an empty or null URL still stops an earlier
        // pending load from landing on this view.
        view.setTag(url);
        if (url == null || url.length() == 0) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        // decodeStream gives null for data it cannot decode; that case is dropped
                        // below.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // On a failed download the view is left as it was.
                    AppLogger.error("image not loaded: " + url + ": " + e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view reassigned meanwhile has another tag, so the stale bitmap is not
                        // shown.
                        if (bitmap != null && url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
