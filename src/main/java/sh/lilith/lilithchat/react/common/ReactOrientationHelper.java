/*
 * One shared instance keeps a landscape flag that onPortrait and onLandscape set and log, and that
 * isLandscape reads. The flag starts false, so portrait is assumed until the host reports
 * otherwise.
 */
package sh.lilith.lilithchat.react.common;

import sh.lilith.lilithchat.lib.log.AppLogger;

/** Keeps the orientation that the React host last reported. */
public class ReactOrientationHelper {
    private static final ReactOrientationHelper instance = new ReactOrientationHelper();

    private boolean landscape;

    public static ReactOrientationHelper getInstance() {
        return instance;
    }

    public void onPortrait() {
        landscape = false;
        AppLogger.d("orientation: portrait");
    }

    public void onLandscape() {
        landscape = true;
        AppLogger.d("orientation: landscape");
    }

    public boolean isLandscape() {
        return landscape;
    }
}
