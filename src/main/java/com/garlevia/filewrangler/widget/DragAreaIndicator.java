/*
 * A view that serves as a drag hover target. When a drag enters, it fades in over 400 ms and
 * starts a 400 ms timer; if the hover outlasts the timer, the callback's onHoverTimeout runs and
 * the view fades out. startHover and endHover share isHidden, which stops a fade from repeating,
 * and hoverToken, which marks the hover a pending timer belongs to. With no callback set, every
 * drag is accepted and every hover starts.
 */
package com.garlevia.filewrangler.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;

public class DragAreaIndicator extends View {
    private final Handler handler = new Handler();
    private Callback callback;
    private final int hoverTime = 400;
    private int hoverToken = 0;
    private boolean isHidden = false;
    /**
     * Both end values are reset before each start, so this one animator plays both the fade-in and
     * the fade-out.
     */
    private final PropertyValuesHolder animationProperty = PropertyValuesHolder.ofFloat("Alpha", 0.0F, 0.0F);
    private final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, animationProperty);

    public DragAreaIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragAreaIndicator(Context context) {
        super(context);
        init();
    }

    private void init() {
        setAlpha(0.0F);
        isHidden = true;
        animator.setDuration(hoverTime);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean result = false;
        final int action = event.getAction();

        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The view only receives a drag's later events if it returns true here; with no
                // callback, every drag is accepted.
                result = callback != null ? callback.onDragStarted(event) : true;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if ( callback == null || callback.onHoverStart() ) {
                    // The timer is tied to the current token; for example, enter at token 0 and
                    // exit before 400 ms moves the token to 1, so that timer does nothing.
                    startHover(hoverToken);
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_EXITED:
                endHover();
                break;
        }

        // Only DRAG_STARTED can return true; every other action, including a drop, returns false.
        return result;
    }

    private void endHover() {
        // The token moves even when the view is already hidden, so any pending timer is voided on
        // every exit or end.
        hoverToken++;
        if ( !isHidden ) {
            animationProperty.setFloatValues(1.0F, 0.0F);
            animator.start();

            isHidden = true;
        }
    }

    private void startHover(final int currentToken) {
        if ( isHidden ) {
            animationProperty.setFloatValues(0.0F, 1.0F);
            animator.start();
            isHidden = false;
        }

        // The runnable is never removed; the token check alone decides whether it acts, so a
        // timer left from an earlier hover neither times out nor ends the current one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( hoverToken == currentToken ) {
                    if ( callback != null ) {
                        callback.onHoverTimeout();
                    }
                    endHover();
                }
            }
        }, hoverTime);
    }

    public interface Callback {

        boolean onDragStarted(DragEvent dragEvent);

        boolean onHoverStart();

        void onHoverTimeout();
    }
}
