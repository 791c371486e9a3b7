// Stand-in for the swipe-reveal-layout library (com.chauthai.swipereveallayout, not served by Maven
// Central): a small working replacement. The first child is the secondary view, lying at the right
// edge behind the second child, the main view; dragging the main view to the left reveals it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class SwipeRevealLayout extends ViewGroup {

    static final int STATE_CLOSED = 0;
    static final int STATE_OPEN = 1;

    /**
     * Told of the state once a drag or a settle has come to rest.
     */
    interface DragStateChangeListener {
        void onDragStateChanged(int state);
    }

    private View mainView;
    private View secondaryView;
    private final ViewDragHelper dragHelper;
    private int mainLeft = 0;
    private int state = STATE_CLOSED;
    private boolean lockDrag = false;
    private DragStateChangeListener dragStateChangeListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * Passes attrs only to ViewGroup and reads no layout attributes, so the secondary view always
     * sits at the right edge, whereas the library reads attributes such as dragEdge to choose the
     * side.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return !lockDrag && child == mainView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(-secondaryView.getWidth(), Math.min(0, left));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return secondaryView.getWidth();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mainLeft = left;
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A fling or a drag past half of the secondary view opens; anything else closes.
                boolean open = xvel < 0 || (xvel == 0 && -mainLeft > secondaryView.getWidth() / 2);
                dragHelper.settleCapturedViewAt(open ? -secondaryView.getWidth() : 0, mainView.getTop());
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int dragState) {
                if (dragState == ViewDragHelper.STATE_IDLE) {
                    state = mainLeft == 0 ? STATE_CLOSED : STATE_OPEN;
                    if (dragStateChangeListener != null)
                        dragStateChangeListener.onDragStateChanged(state);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        secondaryView = getChildAt(0);
        mainView = getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        width = resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec);
        height = resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);

        // Children asking to match the parent get its final size.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int childWidth = params.width == LayoutParams.MATCH_PARENT ? width : child.getMeasuredWidth();
            int childHeight = params.height == LayoutParams.MATCH_PARENT ? height : child.getMeasuredHeight();
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (secondaryView != null)
            secondaryView.layout(width - secondaryView.getMeasuredWidth(), 0, width, secondaryView.getMeasuredHeight());
        if (mainView != null) {
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE)
                mainLeft = state == STATE_OPEN && secondaryView != null ? -secondaryView.getMeasuredWidth() : 0;
            mainView.layout(mainLeft, 0, mainLeft + mainView.getMeasuredWidth(), mainView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !lockDrag && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (lockDrag)
            return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Jumps straight to the open position with no settle animation, unlike the library, whose open
     * and close take a boolean that chooses whether to animate.
     */
    public void open() {
        moveTo(STATE_OPEN);
    }

    public void close() {
        moveTo(STATE_CLOSED);
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    void setDragStateChangeListener(DragStateChangeListener listener) {
        dragStateChangeListener = listener;
    }

    private void moveTo(int newState) {
        int left = newState == STATE_OPEN && secondaryView != null ? -secondaryView.getWidth() : 0;
        dragHelper.abort();
        state = newState;
        if (mainView != null) {
            mainLeft = left;
            mainView.offsetLeftAndRight(left - mainView.getLeft());
        }
        requestLayout();
    }
}
