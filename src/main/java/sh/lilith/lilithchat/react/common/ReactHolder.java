package sh.lilith.lilithchat.react.common;

import com.facebook.react.ReactInstanceManager;

/**
 * Keeps the React instance manager that the React host shares. Its JS runtime is not part of this
 * project, so none is created here.
 */
public class ReactHolder {
    private static final ReactHolder instance = new ReactHolder();

    private ReactInstanceManager reactInstanceManager;

    public static ReactHolder getInstance() {
        return instance;
    }

    /** Destroys the manager, so the next host sets React up again. */
    public void destroy() {
        if (reactInstanceManager != null) {
            reactInstanceManager.destroy();
            reactInstanceManager = null;
        }
    }
}
