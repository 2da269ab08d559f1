/*
 * Callbacks giving the drag listener its sizes and count and receiving drop results.
 */
package com.priravik.driver.drag;

public interface DragTarget {
    int getScrollZone();

    int getItemEdgeOffset();

    int getCount();

    void setDropPosition(int newPosition);

    void onDragEnded();

    void onDrop();
}
