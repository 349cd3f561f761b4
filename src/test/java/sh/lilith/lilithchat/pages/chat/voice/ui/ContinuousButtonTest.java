/*
 * Feeds synthetic touch events to a ContinuousButton and advances the main looper's clock to check
 * which PressListener callbacks fire. Start fires after a hold, release on lifting, cancel on
 * dragging up past a threshold, and a short tap reports nothing. Each callback appends one word to
 * calls, so a test compares the whole sequence as one string.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContinuousButtonTest {
    private final StringBuilder calls = new StringBuilder();
    private ContinuousButton button;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new ContinuousButton(activity);
        activity.setContentView(button);
        button.setTouchListener(new PressListener() {
            @Override
            public void onPressStart(View v) {
                calls.append("start ");
            }

            @Override
            public void onPressRelease(View v) {
                calls.append("release ");
            }

            @Override
            public void onPressCancel(View v) {
                calls.append("cancel ");
            }
        });
    }

    private void touch(int action, float y) {
        // Down time and event time are both now and x is fixed at 10; only the action and y vary
        // between events.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    private static void hold(long millis) {
        // Idling the main looper for a duration runs the delayed messages that fall due in it, so
        // the hold delay passes without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void holdingStartsAndLiftingReleases() {
        touch(MotionEvent.ACTION_DOWN, 10);
        // 200 ms is long enough for the press to start; the 150 ms in aShortTapReportsNothing is
        // not.
        hold(200);
        touch(MotionEvent.ACTION_UP, 10);
        assertEquals("start release ", calls.toString());
    }

    @Test
    public void aShortTapReportsNothing() {
        touch(MotionEvent.ACTION_DOWN, 10);
        hold(150);
        touch(MotionEvent.ACTION_UP, 10);
        // Idling after the up checks that the delayed start was withdrawn, not just not yet due.
        hold(200);
        assertEquals("", calls.toString());
    }

    @Test
    public void aShortTapWithAJitteringFingerReportsNothing() {
        touch(MotionEvent.ACTION_DOWN, 10);
        // A one-pixel move must not count as a drag that starts or cancels anything.
        touch(MotionEvent.ACTION_MOVE, 11);
        touch(MotionEvent.ACTION_UP, 11);
        hold(200);
        assertEquals("", calls.toString());
    }

    @Test
    public void draggingAboveTheThresholdCancelsWithoutRelease() {
        // getDimension returns pixels for the current density. Negating it and subtracting 1 gives
        // a y one pixel beyond the outside distance above the button's top.
        float outside = -button.getResources().getDimension(
                sh.lilith.lilithchat.R.dimen.lilithchat_sdk_input_bar_recorder_audio_outside_y) - 1;
        touch(MotionEvent.ACTION_DOWN, 10);
        hold(200);
        // The move to 0 stays inside; only the next move crosses the threshold.
        touch(MotionEvent.ACTION_MOVE, 0);
        touch(MotionEvent.ACTION_MOVE, outside);
        touch(MotionEvent.ACTION_UP, outside);
        // Once the press is cancelled, lifting the finger reports no release.
        assertEquals("start cancel ", calls.toString());
    }
}
