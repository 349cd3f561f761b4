/*
 * On finger lift, checks whether the tap fell inside the strip of the enabled side's drawable and,
 * if so, hands it to the listener. If the listener uses the tap the event stops there; otherwise
 * normal text-box handling runs.
 */
package sh.lilith.lilithchat.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * A text box whose compound drawables can be tapped. Directions are those of
 * getCompoundDrawables(): 0 left, 1 top, 2 right, 3 bottom; only the enabled one is reported.
 */
public class DrawableEditText extends EditText {
    public interface DrawableClickListener {
        /** @return whether the tap was used */
        boolean onDrawableClick(View v, int direction, Drawable curDrawable);
    }

    /**
     * -1 means no side is enabled and no tap is reported; any other value indexes
     * getCompoundDrawables(), so it must be 0 to 3.
     */
    private int enabledDirection = -1;
    private DrawableClickListener drawableClickListener;

    public DrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDirectionEnable(int direction) {
        enabledDirection = direction;
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift is tested, so down and move events always reach the text box.
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null && enabledDirection >= 0) {
            Drawable drawable = getCompoundDrawables()[enabledDirection];
            if (drawable != null && isOn(drawable, event.getX(), event.getY())
                    && drawableClickListener.onDrawableClick(this, enabledDirection, drawable)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean isOn(Drawable drawable, float x, float y) {
        // The hit test checks only the coordinate across the enabled side. On the right side, with
        // a width of 300, right padding of 20 and a 48-pixel drawable, a tap at x of 232 or more
        // counts, whatever its y.
        int width = drawable.getBounds().width();
        int height = drawable.getBounds().height();
        switch (enabledDirection) {
            case 0:
                return x <= getPaddingLeft() + width;
            case 1:
                return y <= getPaddingTop() + height;
            case 2:
                return x >= getWidth() - getPaddingRight() - width;
            // Covers direction 3, the bottom.
            default:
                return y >= getHeight() - getPaddingBottom() - height;
        }
    }
}
