/*
 * Turns a button into a press-and-hold control. A press held for 200 ms reports a start, and
 * lifting the finger after that reports a release. Dragging above a threshold, or a cancel or
 * outside event, reports a cancel. onTouchEvent posts the button itself as a delayed Runnable,
 * whose run() reports the start, and cancelPress() and ACTION_UP remove any run still pending. The
 * cancelled and startPending flags, shared across these paths, decide which listener call ends a
 * gesture.
 */
package sh.lilith.lilithchat.pages.chat.voice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import sh.lilith.lilithchat.R;

public class ContinuousButton extends Button implements Runnable {
    /**
     * Negative pixel threshold taken from the dimension resource, truncated before it is negated.
     * A resource of 60.5 px gives -60, so a move to y = -70, measured from the button's top,
     * cancels.
     */
    private final int outsideY;
    /**
     * Set by cancelPress() and cleared on each ACTION_DOWN. It stops a later release report and a
     * second cancel on further moves.
     */
    private boolean cancelled = false;
    private boolean startPending = false;
    private PressListener touchListener;

    public ContinuousButton(Context context) {
        super(context);
        outsideY = (int) context.getResources().getDimension(R.dimen.lilithchat_sdk_input_bar_recorder_audio_outside_y) * -1;
    }
    public ContinuousButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        outsideY = (int) context.getResources().getDimension(R.dimen.lilithchat_sdk_input_bar_recorder_audio_outside_y) * -1;
    }

    public ContinuousButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        outsideY = (int) context.getResources().getDimension(R.dimen.lilithchat_sdk_input_bar_recorder_audio_outside_y) * -1;
    }

    public void setTouchListener(PressListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        boolean passToButton = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                startPending = true;
                // Drops any start still queued from an earlier gesture, so at most one start is
                // pending.
                this.removeCallbacks(this);
                this.postDelayed(this,200);
                passToButton = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                startPending = false;
                cancelPress();
                passToButton = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if(event.getY() < outsideY) {//向上移动，为取消录音
                    if (!cancelled) {
                        cancelPress();
                    }
                    // The move is not passed to super while the finger is above the threshold.
                    passToButton = false;
                } else {
                    passToButton = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                this.removeCallbacks(this);
                // startPending stays true only when the finger lifts before the 200 ms start ran,
                // so a quick tap never reports a release.
                if(!cancelled && !startPending) {
                    if(touchListener != null) {
                        touchListener.onPressRelease(this);
                    }
                }
                startPending = false;
                passToButton = true;
                break;
            default:
                passToButton = true;
                break;
        }

        if(!passToButton) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Setting cancelled makes ACTION_UP skip the release. Removing the callback means a cancel
     * within the first 200 ms never reports a start.
     */
    private void cancelPress() {
        cancelled = true;
        this.removeCallbacks(this);
        if(touchListener != null) {
            touchListener.onPressCancel(this);
        }
    }

    @Override
    public void run() {
        startPending = false;
        if(touchListener != null) {
            touchListener.onPressStart(this);
        }
    }
}
