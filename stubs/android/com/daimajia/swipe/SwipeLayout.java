/*
 * Slides the last child sideways over the first by following horizontal drags past the touch slop.
 * On release it settles fully open or closed, depending on which side of half the first child's
 * width it stopped, and reports each step to the registered listeners.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe layout library, which no registry here serves. The last child is the
 * surface and the first the view beneath it: a swipe to the left slides the surface aside by the
 * width of the view beneath, a swipe to the right slides it back. A tap without a swipe is a click.
 */
public class SwipeLayout extends FrameLayout {

    public enum Status {
        Middle, Open, Close
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private float downX;
    private float startOffset;
    private boolean swiping;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    public Status getOpenStatus() {
        float offset = getSurfaceView().getTranslationX();
        if (offset == 0) {
            return Status.Close;
        }
        return offset == -getBottomView().getWidth() ? Status.Open : Status.Middle;
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (track(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns true once the gesture has become a swipe, which then owns the touch.
     */
    private boolean track(MotionEvent event) {
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = getSurfaceView().getTranslationX();
                swiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && Math.abs(dx) > touchSlop) {
                    swiping = true;
                    cancelPendingInputEvents();
                    setPressed(false);
                    for (SwipeListener listener : listeners) {
                        if (dx < 0) {
                            listener.onStartOpen(this);
                        } else {
                            listener.onStartClose(this);
                        }
                    }
                }
                if (swiping) {
                    moveTo(startOffset + dx);
                }
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    return false;
                }
                swiping = false;
                for (SwipeListener listener : listeners) {
                    // The velocities are always 0 in this stub, unlike the swipe library, which
                    // passes the velocity of the drag at release.
                    listener.onHandRelease(this, 0, 0);
                }
                boolean open = getSurfaceView().getTranslationX() < -getBottomView().getWidth() / 2f;
                moveTo(open ? -getBottomView().getWidth() : 0);
                for (SwipeListener listener : listeners) {
                    if (open) {
                        listener.onOpen(this);
                    } else {
                        listener.onClose(this);
                    }
                }
                return true;
            default:
                return swiping;
        }
    }

    private void moveTo(float offset) {
        float clamped = Math.max(-getBottomView().getWidth(), Math.min(0, offset));
        getSurfaceView().setTranslationX(clamped);
        for (SwipeListener listener : listeners) {
            listener.onUpdate(this, (int) clamped, 0);
        }
    }
}
