package sh.lilith.lilithchat.lib.util;

import android.widget.ImageView;

/** Shows the placeholder, then hands the URL on to the common image loader. */
public class ImageLoader {
    public static void loadImage(ImageView view, String url, int placeholderResId) {
        view.setImageResource(placeholderResId);
        sh.lilith.lilithchat.common.image.ImageLoader.load(view, url);
    }
}
