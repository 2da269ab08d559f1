/*
 * Handles drag events on a list so items can be dropped between rows and the list scrolls when the
 * drag nears an edge. Drop, end and hover events go to the DragTarget callback, which supplies the
 * zone sizes and item count and receives the chosen drop position. Hover events scan the visible
 * children to pick a drop position, then scroll up or down one row at a time, throttled to one
 * scroll per 333 ms. After each scroll a delayed rerun of onDrag keeps the list scrolling while
 * the finger stays still. The generation counter cancels that rerun as soon as any newer hover
 * event or the drag end arrives.
 */
package com.priravik.driver.drag;

import android.content.ClipDescription;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;

import ru.priravik.tools.UiThread;

/**
 * Automatically scroll a list view while dragging a view.
 */
public class AutoScrollDragListener implements View.OnDragListener {

    private final DragTarget callback;
    private final String mimeType;
    private final boolean autoScroll;
    private final boolean nearEdgeOnly;
    /**
     * Holds the earliest time the next scroll may start, not the time of the last one; starting at
     * Long.MIN_VALUE lets the first scroll through at once.
     */
    private long lastScrollTime = Long.MIN_VALUE;
    /**
     * Bumped on every hover event and on drag end; a posted rerun compares it with the value it
     * captured and does nothing if it changed.
     */
    private int generation = 1;

    public AutoScrollDragListener(DragTarget callback, String mimeType,
                                  boolean autoScroll, boolean nearEdgeOnly) {
        this.callback = callback;
        this.mimeType = mimeType;
        this.autoScroll = autoScroll;
        this.nearEdgeOnly = nearEdgeOnly;
    }

    @Override
    public boolean onDrag(final View list, final DragEvent event) {
        if (event == null) {
            return false;
        }
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Invalidates any pending rerun so the list stops scrolling once the drag is over.
                generation++;
                callback.onDragEnded();
                return true;
            case DragEvent.ACTION_DROP:
                ClipDescription desc = event.getClipDescription();
                if (desc != null && desc.hasMimeType(mimeType))
                    callback.onDrop();
                return true;
        }
        // Every action not handled above, including reruns posted below, lands here; bumping the
        // generation cancels reruns posted by earlier events.
        generation++;
        ClipDescription desc = event.getClipDescription();
        // The event is still consumed when the view is not a list or the drag carries another MIME
        // type, but no drop position or scroll is set.
        if (!(list instanceof AbsListView) || desc == null || !desc.hasMimeType(mimeType)) {
            return true;
        }
        final AbsListView recyclerView = (AbsListView) list;

        final int dragX = (int) event.getX();
        final int dragY = (int) event.getY();

        final int count = recyclerView.getChildCount();
        // Walks the visible children from the bottom up and stops at the first one whose box holds
        // the drag point.
        for (int i = count - 1; i >= 0; i--) {
            final View child = recyclerView.getChildAt(i);
            if (child == null) {
                continue;
            }
            final int childTop = child.getTop();
            if (childTop > dragY) {
                continue;
            }
            final int childLeft = child.getLeft();
            if (childLeft > dragX || dragX > childLeft + child.getWidth()) {
                continue;
            }
            // The drag point is below this child; when that child is the last one on screen, the
            // drop position becomes the child count, meaning after it.
            if (childTop + child.getHeight() < dragY) {
                if (i == count - 1) {
                    callback.setDropPosition(count);
                }
                continue;
            }
            DragTarget cb = callback;
            // With nearEdgeOnly, the position is set only when the point is within
            // getItemEdgeOffset pixels of the row's top; e.g. offset 20, top 100, dragY 115 sets
            // it, dragY 130 does not.
            if ((nearEdgeOnly ? (dragY - childTop < cb.getItemEdgeOffset()) : true))
                cb.setDropPosition(recyclerView.getFirstVisiblePosition() + i);
            break;
        }

        if (autoScroll) {
            final int edge = callback.getScrollZone();

            if (dragY <= edge) {
                final int top = recyclerView.getFirstVisiblePosition();
                View child = recyclerView.getChildAt(0);
                // True when the first row is partly cut off above the top; an empty list counts as
                // not hidden.
                boolean hidden = (child == null ? false : child.getTop() < 0);
                if (hidden || top > 0) {
                    long now = SystemClock.elapsedRealtime();
                    if (now < lastScrollTime) {
                        return true;
                    }
                    // Opens the next scroll window 333 ms ahead; the rerun below fires after 343
                    // ms, just past it, so it is not throttled.
                    lastScrollTime = now + 333;
                    // A partly hidden top row is revealed first, else the row above it; e.g. first
                    // visible 5 gives 5 if hidden, otherwise 4, never below 0.
                    final int target = Math.max(0, hidden ? top : top - 1);
                    recyclerView.smoothScrollToPosition(target);
                    if (target > 0) {
                        UiThread.postDelayed(new Runnable() {

                            private final int savedGeneration = generation;

                            @Override
                            public void run() {
                                // Reruns only if no newer event came in and there is still room
                                // above to scroll.
                                if (savedGeneration == generation && target > 1 && recyclerView.getCount() > 0) {
                                    onDrag(list, event);
                                }
                            }
                        }, 343);
                    }
                }
            } else {
                final int bottom = list.getHeight();
                if (dragY >= bottom - edge) {
                    final int maxPosition = callback.getCount() - 1;
                    // With fewer than three items (max position below 2) the list is never
                    // scrolled down.
                    if (maxPosition < 2) return true;
                    int bottomChild = recyclerView.getLastVisiblePosition();
                    View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                    // True when the last visible row extends past the bottom edge.
                    boolean hidden = (child == null ? false : (child.getTop() + child.getHeight() > bottom));
                    if (hidden || bottomChild < maxPosition) {
                        long now = SystemClock.elapsedRealtime();
                        if (now < lastScrollTime) {
                            return true;
                        }
                        lastScrollTime = now + 333;
                        // Reveals a cut-off last row first, else the next row; e.g. last visible 8
                        // with max 20 gives 8 if hidden, otherwise 9, never above max.
                        final int target = Math.min(maxPosition, hidden ? bottomChild : bottomChild + 1);
                        recyclerView.smoothScrollToPosition(target);
                        if (target < maxPosition) {
                            UiThread.postDelayed(new Runnable() {

                                private final int savedGeneration = generation;

                                @Override
                                public void run() {
                                    if (savedGeneration == generation && target < maxPosition && recyclerView.getCount() > maxPosition) {
                                        onDrag(list, event);
                                    }
                                }
                            }, 343);
                        }
                    }
                }
            }
        }
        return true;
    }
}
