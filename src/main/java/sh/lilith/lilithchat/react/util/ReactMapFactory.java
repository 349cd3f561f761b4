package sh.lilith.lilithchat.react.util;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

public class ReactMapFactory {
    /** A map for the React side that needs no native bridge. */
    public static WritableMap create() {
        return new JavaOnlyMap();
    }
}
