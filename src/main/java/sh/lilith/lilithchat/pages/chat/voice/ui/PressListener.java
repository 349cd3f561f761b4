package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.view.View;

/** What a ContinuousButton reports of a press-and-hold gesture. */
public interface PressListener {
    void onPressStart(View v);

    void onPressRelease(View v);

    void onPressCancel(View v);
}
