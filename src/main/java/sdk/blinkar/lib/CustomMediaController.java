/*
 * A MediaController that stays on screen far longer when asked to show with a zero timeout and
 * consumes touches on its own area. It also finds the first SeekBar among its child views so
 * callers can restyle it.
 */
package sdk.blinkar.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.SeekBar;

public class CustomMediaController extends MediaController{

    public CustomMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }

    public CustomMediaController(Context context) {
        super(context);
    }

    @Override
    public void show(int timeout) {
        // A zero timeout becomes 200000000 ms, about 55.6 hours, so the bar stays up as a timed
        // show. Negative and positive values pass through unchanged.
        if (timeout == 0)
            timeout = 200000000;

        super.show(timeout);
    }

    public SeekBar getSeekBar() {
        SeekBar seekBar = null;
        // Depth-first search in child order. The loop stops at the first SeekBar found, and the
        // result is null if there is none.
        for (int i = 0; i < getChildCount() && seekBar == null; i++) {
            if (getChildAt(i) instanceof ViewGroup) {
                seekBar = getSeekBarFromGroup((ViewGroup) getChildAt(i));
            } else if (getChildAt(i) instanceof SeekBar) {
                seekBar = (SeekBar) getChildAt(i);
            }
        }

        return seekBar;
    }

    private SeekBar getSeekBarFromGroup(ViewGroup group) {
        SeekBar seekBar = null;
        for (int i = 0; i < group.getChildCount() && seekBar == null; i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                seekBar = getSeekBarFromGroup((ViewGroup) group.getChildAt(i));
            } else if (group.getChildAt(i) instanceof SeekBar) {
                seekBar = (SeekBar) group.getChildAt(i);
            }
        }

        return seekBar;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super consumes every touch, so MediaController's own
        // touch handling does not run.
        return true;
    }

}
