package com.garlevia.filewrangler.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.adapter.FileModelAdapter;

class FileListView extends ListView {
    private final static String TAG = FileListView.class.getSimpleName();

    private enum Scroll {
        Up, Down, None
    }

    /**
     * This is the distance, in dp, from the TOP or the BOTTOM of the list view
     * within which a drag initiates a scroll.
     */
    private static final float AUTOSCROLL_DRAG_OFFSET_DP = 60.0f;

    /**
     * These values define how much space on the TOP or the BOTTOM of the
     * list view initiates a scroll.
     */
    private final float scale = getResources().getDisplayMetrics().density;
    /**
     * Converted to pixels once: at density 2.0, 60 dp gives 120 px.
     */
    private final int autoScrollDragOffset = (int) (AUTOSCROLL_DRAG_OFFSET_DP * scale);

    /**
     * These control the scroll speed of the list view.
     * (The speed is multiplied by the scale factor above.)
     */
    private static final int MIN_SCROLL_SPEED = 5;
    private static final int SCROLL_DURATION = 5;
    /**
     * This is how long, in milliseconds, that the user has to hover over a row before
     * the listener is notified of the hover timeout.
     */
    private int hoverTimeInMs = 1000;

    private int listHeight = 0;
    private Scroll scrollDirection = Scroll.None;
    /**
     * Speeds are pixels per step; setMaxScrollSpeed() takes dp and converts the same way.
     */
    private int maxScrollSpeed = (int) (30 * scale);
    private final int minScrollSpeed = (int) (MIN_SCROLL_SPEED * scale);
    private FileViewDragListener listener;

    private boolean isDragEntered = false;
    /**
     * Assumes the list starts at the top until onScroll reports otherwise.
     */
    private boolean isScrolledTop = true;
    private boolean isScrolledBottom = false;

    // Hover handling
    private int hoveredPosition = INVALID_POSITION;
    private View hoveredView;
    private final Handler handler = new Handler();

    private OnScrollListener scrollListener;

    public FileListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FileListView(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // During a drag, the distance from the bottom edge is measured against this height.
        listHeight = getMeasuredHeight();
    }

    /**
     * Set the listener for drag events.
     */
    public void setOnFileViewDragListener(FileViewDragListener l) {
        listener = l;
    }

    public void notifyDataSet() {
        // The adapter must be a FileModelAdapter or this throws; with none set nothing happens.
        FileModelAdapter a = (FileModelAdapter) getAdapter();
        if (a != null) a.notifyDataSetChanged();
    }

    public void postNotifyDataSet() {
        post(new Runnable() {
            public void run() {
                notifyDataSet();
            }
        });
    }

    public void setMaxScrollSpeed(int scrollSpeed) {
        Log.i(TAG, "Setting scrollSpeed to " + scrollSpeed);
        maxScrollSpeed = (int) (scrollSpeed * scale);
    }

    public void setHoverTime(int milliseconds) {
        Log.i(TAG, "Setting hovertime to " + milliseconds);
        hoverTimeInMs = milliseconds;
    }

    private void setHoveredPosition(int position, final DragEvent event) {
        // Only a change matters: the old row is left before the new one is entered, and
        // INVALID_POSITION just clears.
        if (hoveredPosition != position) {
            if (hoveredView != null) {
                dragExitedChildItem(hoveredView, hoveredPosition, event);
                hoveredView = null;
            }

            hoveredPosition = position;
            if (hoveredPosition != INVALID_POSITION) {
                startDragEnteredChild(event, position);
            }
        }
    }

    private void startDragEnteredChild(final DragEvent event, final int position) {
        View view = getViewAtVisiblePosition(position);

        // Enters only while the drag is inside, no auto-scroll runs and the row is still the
        // hovered one; the hover timeout re-enters through here.
        if (isDragEntered && scrollDirection == Scroll.None && position == hoveredPosition) {
            hoveredView = view;

            dragEnteredChildItem(position, view, event);
        }
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true is what makes this view receive the rest of the drag.
                return listener.canHandleDrop(event);
            case DragEvent.ACTION_DRAG_ENTERED:
                isDragEntered = true;
                listener.onDragEntered();
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                onDragStopped(event);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                onDragStopped(event);
                if (listener != null)
                    listener.onDragFinished(event);
                break;
            case DragEvent.ACTION_DROP:
                onDragStopped(event);
                if (listener != null) {
                    // Off any row this is INVALID_POSITION, and the view passed on is null.
                    final int position = pointToPosition((int) event.getX(), (int) event.getY());
                    final View view = getViewAtVisiblePosition(position);
                    listener.onDragDropped(view, position, event);
                    return true;
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                int py = (int) event.getY();
                int distanceFromTop = py;
                int distanceFromBottom = listHeight - py;
                // The top zone requires py > 0; the bottom zone has no matching bound.
                boolean isInScrollTopRange = py > 0 && distanceFromTop < autoScrollDragOffset;
                boolean isInScrollBottomRange = distanceFromBottom < autoScrollDragOffset;

                // Bottom is tested first, so in a list shorter than two zones it wins.
                if (isInScrollBottomRange && !isScrolledBottom) {
                    setHoveredPosition(INVALID_POSITION, event);
                    startScrolling(getScroll(distanceFromBottom), Scroll.Down);
                } else if (isInScrollTopRange && !isScrolledTop) {
                    setHoveredPosition(INVALID_POSITION, event);
                    startScrolling(getScroll(distanceFromTop) * -1, Scroll.Up);
                } else {
                    // isScrolledBottom only means the last row is at least partly visible; this
                    // nudge shows the rest. The top branch mirrors it.
                    if (isInScrollBottomRange) {
                        smoothScrollBy(100, 0);
                    } else if (isInScrollTopRange) {
                        smoothScrollBy(-100, 0);
                    }

                    final int position = pointToPosition((int) event.getX(), (int) event.getY());
                    // Also reports SCROLL_STATE_IDLE to the scroll listener on every such location
                    // event.
                    stopScrolling();
                    setHoveredPosition(position, event);
                }
                break;
            default:
                return false;
        }

        return false;
    }

    protected void onDragStopped(final DragEvent event) {
        isDragEntered = false;
        stopScrolling();
        setHoveredPosition(INVALID_POSITION, event);
    }

    /* Called from the constructors */
    private void init(Context context) {
        // super is needed here because this class's setOnScrollListener only stores the outside
        // listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Used for auto scrolling on the top or the bottom
                isScrolledTop = firstVisibleItem == 0;
                // Also true when every item fits, including an empty list (0 + 0 == 0).
                isScrolledBottom = firstVisibleItem + visibleItemCount == totalItemCount;

                // Forward the event to our listener if there is one
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }

            /**
             * While always propagating the event we need to be careful
             * SCROLL_STATE_TOUCH_SCROLL does not get thrown in this case so it's possible
             * that we scrolled and are in scroll state none (since we caused the scroll)
             * and we stay in that state.
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    // While auto-scrolling, the listener is told it is a touch scroll.
                    if (scrollDirection != Scroll.None) {
                        scrollListener.onScrollStateChanged(view, SCROLL_STATE_TOUCH_SCROLL);
                    } else {
                        scrollListener.onScrollStateChanged(view, scrollState);
                    }
                }
            }
        });
    }

    private int getScroll(int distance) {
        // s runs from 0 at the zone's inner edge to 1 at the list edge. At density 2: offset 120
        // and distance 30 give s 0.75, so 45 px from a max of 60; never below 10.
        float s = (float) (autoScrollDragOffset - distance) / autoScrollDragOffset;
        int scrollSpeed = Math.max((int) (maxScrollSpeed * s), minScrollSpeed);

        return scrollSpeed;
    }

    private View getViewAtVisiblePosition(int position) {
        // Maps an adapter position to a child index: first visible 10, no headers, position 12
        // gives child 2. Out of range yields null.
        int firstPosition = getFirstVisiblePosition() - getHeaderViewsCount();
        int actualPosition = position - firstPosition;

        return getChildAt(actualPosition);
    }

    private void setHoverOnChild(View view) {
        if (view != null) {
            // Make visible
            View hoverView = view.findViewById(R.id.hovered);
            // Rows must contain a view with id hovered.
            hoverView.setVisibility(View.VISIBLE);
        }
    }

    private void clearHoverOnChild() {
        if (hoveredView != null) {
            View hoverView = hoveredView.findViewById(R.id.hovered);
            hoverView.setVisibility(View.GONE);

            // Cancels the pending hover timeout, which was posted with this view as its token.
            handler.removeCallbacksAndMessages(hoveredView);
            hoveredView = null;
        }
    }

    public void onDataSetSizeChanged() {
    }

    public void onDataSetSizeAboutToChange() {
    }

    public Object getChildTag(int position) {
        View view = getViewAtVisiblePosition(position);
        return view != null ? view.getTag() : null;
    }

    /**
     * Sets a listener that will be called for any {@link AbsListView.OnScrollListener} events.
     * The listener is not passed to the base class; a null value indicates no listener.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Method called when the drag leaves a hovered item.
     * Default action is to clear the hover state of the item.
     */
    protected void dragExitedChildItem(View view, final int position, final DragEvent event) {
        clearHoverOnChild();
    }

    /* Virtual methods*/
    protected void dragEnteredChildItem(final int position, final View view, final DragEvent event) {
        // Let the listener cancel any hover actions.
        if (view != null && listener != null && listener.onShouldHoverStart(hoveredView)) {

            // Show the hover
            setHoverOnChild(view);
            // Posted with the view as token so clearHoverOnChild() can cancel it. When it fires on
            // the same row it re-enters, repeating every hoverTimeInMs.
            handler.postAtTime(new Runnable() {
                                   public void run() {
                                       // Ask the listener to respond to the hover
                                       if (listener != null && position == hoveredPosition) {
                                           listener.onHoverTimeout(view);
                                           startDragEnteredChild(event, position);
                                       }
                                   }
                               },
                    view, SystemClock.uptimeMillis() + hoverTimeInMs
            );
        }
    }

    protected void startScrolling(final int scroll, final Scroll direction) {
        scrollDirection = direction;
        // Reposts itself every SCROLL_DURATION ms until the direction changes; stopScrolling()
        // ends the loop by setting None. Each step is posted with this view as its token, and a
        // new call drops the step an earlier one posted, so one loop runs, at the newest speed.
        handler.removeCallbacksAndMessages(this);
        handler.postAtTime(new Runnable() {
            public void run() {
                if (scrollDirection == direction) {
                    smoothScrollBy(scroll, SCROLL_DURATION);
                    startScrolling(scroll, direction);
                }
            }

        }, this, SystemClock.uptimeMillis() + SCROLL_DURATION);
    }

    protected void stopScrolling() {
        scrollDirection = Scroll.None;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);

        }
    }
}
