/*
 * Shows an editable route of address points in a list, where the point at index 0 is the fixed
 * source and later points can be reordered or removed. Rows use up, down and delete buttons, or,
 * when AppSettings.dragNDrop is on and the API level is at least 11, a drag handle. A touch-down
 * on the handle starts a platform drag and records dragPosition. The DragTarget methods
 * setDropPosition, onDrop and onDragEnded then move the point, delete it over the trailing delete
 * row, or reset the drag. Views passed to the constructor also delete the dragged point when it is
 * dropped on them, and each edit sets the changed flag and refreshes the list.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priravik.driver.DriverApp;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.drag.DragTarget;
import com.priravik.driver.drag.EmptyDragShadowBuilder;
import com.priravik.driver.model.AddressPoint;
import com.priravik.driver.util.CollectionUtils;
import com.priravik.driver5.R;

import ru.priravik.tools.StringUtils;
import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class EditPointsAdapter<T extends Activity & PrefsProvider> extends BaseAdapter implements DragTarget  {

    /**
     * Built from the package name of DriverApp. TouchDragStarter puts this type on the clip, and
     * DragListener checks for it, so a drop whose clip lacks this type removes nothing.
     */
    public final static String POINT_MIME_TYPE = "application/x-" + DriverApp.class.getPackage().getName()
            + "-point";

    private final static String[] mimeTypes = new String[]{
            POINT_MIME_TYPE
    };

    /**
     * Caches a row's child views and is stored on the row under the R.attr.holderTag key, so
     * recycled rows skip the lookups.
     */
    private static class RowHolder {
        private final TextView nameView, descriptionView;
        private final ImageButton upButton, downButton, deleteButton;

        private final View containerView;

        private RowHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.name);
            descriptionView = (TextView) view.findViewById(R.id.text);
            upButton = (ImageButton) view.findViewById(R.id.up);
            downButton = (ImageButton) view.findViewById(R.id.down);
            deleteButton = (ImageButton) view.findViewById(R.id.delete);
            containerView = view.findViewById(R.id.container);
        }
    }

    /**
     * One instance is shared by all external drop views given to the constructor; a point dropped
     * on any of them is removed from the route.
     */
    private class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (event == null) {
                return false;
            }
            int action = event.getAction();
            switch (action) {
                // Drop views go to full opacity while any drag runs and back to half opacity when
                // it ends.
                case DragEvent.ACTION_DRAG_STARTED:
                    if (v != null && Build.VERSION.SDK_INT >= 11) {
                        v.setAlpha(1f);
                    }
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // With two or fewer points nothing may be removed, so the view is not
                    // highlighted. Entering clears dragging, so the trailing delete row loses its
                    // highlight while this view holds it.
                    if (points.size() > 2) {
                        dragging = false;
                        if (v != null) {
                            v.setBackgroundColor(AppConstants.colorTransparentBlue);
                        }
                        notifyDataSetChanged();
                        return true;
                    } else {
                        return false;
                    }
                case DragEvent.ACTION_DRAG_EXITED:
                    dragging = false;
                    if (v != null) {
                        ViewUtils.setBackground(v, null);
                    }
                    notifyDataSetChanged();
                    return true;
                // Removal needs a recorded dragPosition, a point in range and more than two
                // points; the drag state is cleared even when nothing is removed. Example: with
                // three points and dragPosition 2, the list shrinks to two and the drop views hide
                // on the refresh.
                case DragEvent.ACTION_DROP:
                    ClipDescription par1 = event.getClipDescription();
                    if (par1 != null && par1.hasMimeType(POINT_MIME_TYPE)) {
                        int position = dragPosition;
                        if (position >= 0) {
                            if (points.size() > 2 && position < points.size()) {
                                points.remove(position);
                            }
                            dragPosition = -1;
                            changed = true;
                            notifyDataSetChanged();
                        }
                        return true;
                    } else {
                        return true;
                    }
                case DragEvent.ACTION_DRAG_ENDED:
                    if (v != null && Build.VERSION.SDK_INT >= 11) {
                        v.setAlpha(0.5f);
                        ViewUtils.setBackground(v, null);
                    }
                    return true;
            }
            return true;

        }

    }

    /**
     * Attached to every row but the first. At each drag start it lowers maxRowHeight to the
     * smallest positive row height, which getScrollZone and getItemEdgeOffset return.
     */
    private class DragHeightListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            if (event != null) {
                int action = event.getAction();
                if (action == DragEvent.ACTION_DRAG_STARTED) {
                    if (v != null) {
                        int height = v.getHeight();
                        if (height > 0 && height < maxRowHeight) {
                            maxRowHeight = height;
                        }
                    }
                    // Returning false tells the framework this row takes no further events of this
                    // drag, so rows only measure and never take the drop.
                    return false;
                }
            }
            return false;
        }

    }

    /**
     * Starts a drag from a row's handle on touch-down; getView builds one per row with the row's
     * position and the whole row view.
     */
    private class TouchDragStarter implements View.OnTouchListener {

        private final int startPosition;
        private final View dragView;

        private TouchDragStarter(int position, View view) {
            super();
            this.startPosition = position;
            this.dragView = view;
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Position 0 is the source point and never starts a drag.
            if (startPosition > 0) {
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The clip carries POINT_MIME_TYPE with an empty text item so that
                    // DragListener accepts the drop.
                    if (dragView.startDrag(new ClipData("Route point",
                                    mimeTypes,
                                    new ClipData.Item("")),
                            new EmptyDragShadowBuilder(),
                            null,
                            0)) {
                        // On success the row becomes the dragged row, view type 2, and
                        // maxRowHeight is reset so heights are measured again. On failure any
                        // stale drag state is cleared and the activity reports the error.
                        dragPosition = startPosition;
                        dragging = false;
                        maxRowHeight = Integer.MAX_VALUE;
                        notifyDataSetChanged();
                    } else {
                        dragPosition = -1;
                        dragging = false;
                        activity.showDragError();
                    }
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

    }

    private final T activity;
    /**
     * True while the dragged point hovers over the trailing delete row; it highlights that row and
     * lets onDrop remove the point.
     */
    private boolean dragging;

    /**
     * When set, the list shows one row from DragNDropErrorFactory instead of the points.
     */
    private boolean collapsed;

    /**
     * Allows the trailing delete row in getCount and lets setDropPosition mark a hover over it.
     */
    private boolean reorderEnabled;

    /**
     * Smallest positive row height seen since the current drag began; Integer.MAX_VALUE until a
     * row is measured.
     */
    private int maxRowHeight;

    /**
     * Current index of the dragged point, or -1 when no drag runs. setDropPosition updates it on
     * each move, so it follows the point through the list.
     */
    private int dragPosition;

    private final LayoutInflater inflater;

    /**
     * The live route, with the source point at index 0; getPoints hands out this same list.
     */
    private List<AddressPoint> points;

    /**
     * Set by every edit and by the end of a drag, read with isChanged, and reset only through
     * setChanged.
     */
    private boolean changed;
    private final int primaryColor;

    private final ColorStateList textColor;

    /**
     * When false, the first row's name takes the theme's primary color.
     */
    public boolean highlightFirst;
    /**
     * External drop views; null when none was given or the API level is below 11.
     */
    private List<View> dragTargets;

    /**
     * The views are optional drop targets that delete the dragged point. Null entries are skipped,
     * and all of them share one DragListener.
     */
    public EditPointsAdapter(final T activity, boolean highlightFirst, View... views) {
        super();

        maxRowHeight = Integer.MAX_VALUE;
        dragPosition = -1;

        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        points = new ArrayList<AddressPoint>();
        this.highlightFirst = highlightFirst;
        TypedValue typedvalue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // A theme attribute that points at a color resource is loaded from that resource;
        // otherwise the inline value in typedvalue.data is used.
        if (theme.resolveAttribute(R.attr.taximaximColorPrimary, typedvalue, true)
                && typedvalue.resourceId != 0) {
            primaryColor = ContextCompat.getColor(this.activity, typedvalue.resourceId);
        } else {
            primaryColor = typedvalue.data;
        }
        // The text color is kept only when it resolves to a resource; null leaves the layout's own
        // color on the rows.
        if (theme.resolveAttribute(android.R.attr.textColorPrimary, typedvalue, true)
                && typedvalue.resourceId != 0) {
            textColor = ContextCompat.getColorStateList(this.activity, typedvalue.resourceId);
        } else {
            textColor = null;
        }
        if (Build.VERSION.SDK_INT >= 11 && !CollectionUtils.isEmpty(views)) {
            List<View> dragTargets = null;
            View.OnDragListener onDragListener = null;
            for (View view : views) {
                if (view != null) {
                    if (dragTargets == null) {
                        dragTargets = new ArrayList<View>(1);
                        this.dragTargets = dragTargets;
                    }
                    if (onDragListener == null) {
                        onDragListener = new DragListener();
                    }
                    view.setOnDragListener(onDragListener);
                    dragTargets.add(view);
                }
            }
        }

        // Hides the drop views at once, because the list starts empty.
        updateDragTargets();
    }

    /**
     * Moves the point at i to j and shifts the points in between one step toward i; neighbours are
     * simply swapped. Example: [A,B,C,D] with i=1 and j=3 saves B, copies C to 1 and D to 2, then
     * puts B at 3, giving [A,C,D,B]. With i equal to j the loop does not run and the list is
     * unchanged.
     */
    private void movePoint(int i, int j) {
        if (i != j) {
            changed = true;
        }
        AddressPoint delta = points.get(i);
        if (Math.abs(i - j) == 1) {
            points.set(i, points.get(j));
        } else {
            int k = j >= i ? 1 : -1;
            for (int l = i; (i <= l && l < j) || (i >= l && l > j); l += k) {
                points.set(l, points.get(l + k));
            }
        }
        points.set(j, delta);
    }

    /**
     * Drop views show only with more than two points, which keeps every removal path from going
     * below two points.
     */
    private void updateDragTargets() {
        if (dragTargets != null) {
            if (points.size() > 2) {
                for (View view : dragTargets) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                for (View view : dragTargets) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Out-of-range positions, such as the trailing delete row, give null.
     */
    public AddressPoint getPoint(int pos) {
        if (pos < 0 || pos >= points.size()) {
            return null;
        } else {
            return points.get(pos);
        }
    }

    public List<AddressPoint> getPoints() {
        return points;
    }

    public void setPoint(int i, AddressPoint addresspoint) {
        if (addresspoint != null && i >= 0 && i < points.size())
            points.set(i, addresspoint);
    }

    public void addPoint(AddressPoint addresspoint) {
        if (addresspoint != null) {
            points.add(addresspoint);
        }
    }

    public void setChanged(boolean par1) {
        changed = par1;
    }

    /**
     * Null entries are skipped, and the rest go in before any existing points in array order.
     * Example: with replace false, [C] plus the array [A,B] gives [A,B,C].
     */
    public void setPoints(AddressPoint[] addresspoints, boolean replace) {
        if (replace) {
            points.clear();
        }
        if (addresspoints != null) {
            List<AddressPoint> list = new ArrayList<AddressPoint>(addresspoints.length);
            AddressPoint[] aaddresspoint = addresspoints;
            for (AddressPoint temp : aaddresspoint) {
                if (temp != null) {
                    list.add(temp);
                }
            }
            points.addAll(0, list);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Both the scroll zone and the edge offset equal the smallest row height measured in this
     * drag.
     */
    @Override
    public int getScrollZone() {
        return maxRowHeight;
    }

    /**
     * The source at 0 and the last point cannot move down, and only lists of more than two points
     * reorder.
     */
    public void moveDown(int i) {
        if (i > 0 && i < points.size() - 1 && points.size() > 2) {
            AddressPoint addresspoint = points.remove(i);
            points.add(i + 1, addresspoint);
            changed = true;
            notifyDataSetChanged();
        }
    }

    public void setCompact(boolean compact) {
        this.collapsed = compact;
        notifyDataSetChanged();
    }

    @Override
    public int getItemEdgeOffset() {
        return maxRowHeight;
    }

    /**
     * Position 1 cannot move up, so no point ever replaces the source at 0.
     */
    public void moveUp(int i) {
        if (i > 1 && i < points.size() && points.size() > 2) {
            AddressPoint addresspoint = points.remove(i);
            points.add(i - 1, addresspoint);
            changed = true;
            notifyDataSetChanged();
        }
    }

    public void setReorderEnabled(boolean enabled) {
        this.reorderEnabled = enabled;
    }

    /**
     * Returns null unless at least two points exist and the first two have non-empty hardway
     * values. Otherwise all points are joined with "|" by StringUtils.joinItems.
     */
    public String buildRouteString() {
        String res = null;
        if (points != null && points.size() >= 2) {
            AddressPoint p1 = points.get(0);
            if (p1 != null && !TextUtils.isEmpty(p1.hardway)) {
                AddressPoint p2 = points.get(1);
                if (p2 != null && !TextUtils.isEmpty(p2.hardway)) {
                    res = StringUtils.joinItems("|", points);
                }
            }
        }
        return res;
    }

    /**
     * Receives the list position under the drag. Position 0 is ignored so the source stays first,
     * and nothing happens without a recorded dragPosition.
     */
    @Override
    public void setDropPosition(int position) {
        if (position <= 0) {
            return;
        }
        int dp = dragPosition;
        if (dp < 0) {
            return;
        }
        int size = points.size();
        // A position equal to the point count is the trailing delete row. With reordering on,
        // dragging is set to highlight that row, and the point keeps its index.
        if (position == size) {
            if (reorderEnabled) {
                dragging = true;
                changed = true;
                notifyDataSetChanged();
            }
            return;
        } else {
            // Leaving the delete row clears dragging, and a different row moves the point there.
            // Example: with dragPosition 3 and position 1, this calls movePoint(3, 1) and sets
            // dragPosition to 1.
            boolean update = false;
            if (dragging) {
                update = true;
                dragging = false;
            }
            if (position < size) {
                if (dp != position) {
                    update = true;
                    movePoint(dp, position);
                    dragPosition = position;
                } else if (dragging) {
                    update = true;
                    dragging = false;
                }
            }
            if (update) {
                changed = true;
                notifyDataSetChanged();
            }
        }
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Removes the dragged point only when it was dropped on the delete row, is not the source and
     * more than two points exist. Once dragging is set with a recorded position, the drag state is
     * cleared even if nothing is removed.
     */
    @Override
    public void onDrop() {
        if (dragging) {
            if (dragPosition >= 0) {
                if (dragPosition > 0) {
                    if (points.size() > 2 && dragPosition < points.size()) {
                        points.remove(dragPosition);
                    }
                }
                dragPosition = -1;
                changed = true;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Resets a drag that ended anywhere and marks the route changed.
     */
    @Override
    public void onDragEnded() {
        if (dragPosition >= 0 || dragging) {
            dragPosition = -1;
            dragging = false;
            changed = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        int count;
        if (collapsed) {
            count = 1;
        } else {
            count = points.size();
            // while a point is dragged, an extra trailing row serves as the delete drop zone
            if (count > 2 && reorderEnabled && Build.VERSION.SDK_INT >= 11 && dragPosition >= 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int pos) {
        return getPoint(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * Types: 4 for the trailing delete row, 3 for the collapsed row, 2 for the dragged row, 1 for
     * a drag-mode row and 0 for a button-mode row; getViewTypeCount returns 5 to match. The name
     * font is set only at inflation, so the separate type 2 keeps a bold recycled row from being
     * reused as a regular one.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= points.size()) {
            return 4;
        } else if (collapsed) {
            return 3;
        } else if (AppSettings.dragNDrop && Build.VERSION.SDK_INT >= 11) {
            return position == dragPosition ? 2 : 1;
        } else {
            return 0;
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup viewgroup) {

        View result = convertView;

        // In collapsed mode getCount is 1, and this single view replaces the route.
        if (collapsed) {
            return DragNDropErrorFactory.createView(activity, inflater, result, viewgroup);
        }

        int size = points.size();
        // The trailing delete row is blue while dragging is set.
        if (position >= size) {
            View button = null;
            if (result instanceof ViewGroup) {
                button = result.findViewById(R.id.delete);
            } else {
                // A failed inflation finishes the activity with an error and hands an empty view
                // back to the list.
                try {
                    result = inflater.inflate(R.layout.editpoints_delete, viewgroup, false);
                } catch (Throwable t) {
                    activity.finishWithError();
                    return new View(activity);
                }
                button = result.findViewById(R.id.delete);
                button.setAlpha(1f);
            }
            if (dragging) {
                button.setBackgroundColor(AppConstants.colorTransparentBlue);
            } else {
                ViewUtils.setBackground(button, null);
            }
            return result;
        }

        // Uses the same test as getItemViewType; it picks the layout and whether the row uses the
        // handle or the buttons.
        final boolean schemaDrop = AppSettings.dragNDrop && Build.VERSION.SDK_INT >= 11;

        View addr_row = result;
        RowHolder holder;
        // A recycled row reuses the holder in its tag, and a row without one gets a new holder.
        if (result instanceof ViewGroup) {
            Object holder0 = (addr_row).getTag(R.attr.holderTag);
            if (holder0 instanceof RowHolder) {
                holder = (RowHolder) holder0;
            } else {
                holder = new RowHolder(addr_row);
                addr_row.setTag(R.attr.holderTag, holder);
            }
        } else {
            try {
                result = inflater.inflate(
                        schemaDrop ? R.layout.editpoints_list_item_drag : R.layout.editpoints_list_item,
                        viewgroup, false);
            } catch (Throwable t) {
                activity.finishWithError();
                return new View(activity);
            }
            addr_row = result;
            holder = new RowHolder(addr_row);
            addr_row.setTag(R.attr.holderTag, holder);
            if (schemaDrop && position == dragPosition) {
                FontUtils.applyBoldFontScale(true, holder.nameView);
            } else {
                FontUtils.applyRegularFontScale(true, holder.nameView);
            }
        }
        AddressPoint addresspoint = getPoint(position);
        // Each click posts the move through UiThread.post, using the position captured when this
        // row was last bound.
        if (!schemaDrop) {
            holder.upButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    UiThread.post(new Runnable() {

                        @Override
                        public void run() {
                            moveUp(position);
                        }

                    });
                }

            });


            holder.downButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    UiThread.post(new Runnable() {

                        @Override
                        public void run() {
                            moveDown(position);
                        }

                    });
                }

            });


            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    UiThread.post(new Runnable() {

                        @Override
                        public void run() {
                            // The row's own point, so a second tap queued behind the first
                            // does not take the next one.
                            if (points.indexOf(addresspoint) > 0 && points.size() > 2) {
                                points.remove(addresspoint);
                                changed = true;
                                notifyDataSetChanged();
                            }
                        }

                    });
                }

            });
        }


        // A named point shows mainAddress, with its display address below it or hidden when empty.
        if (addresspoint != null && !TextUtils.isEmpty(addresspoint.mainAddress)) {
            holder.nameView.setText(addresspoint.mainAddress);
            String address = addresspoint.getDisplayAddress();
            if (TextUtils.isEmpty(address)) {
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(address);
            }
            if (schemaDrop) {
                // The first row gets no height listener and no handle. The handle shows only when
                // the list has more than two points, the same rule that applies to the delete
                // button.
                addr_row.setOnDragListener(position <= 0 ? null : new DragHeightListener());
                if (position > 0 && size > 2) {
                    holder.containerView.setVisibility(View.VISIBLE);
                    TouchDragStarter touchdragstarter = new TouchDragStarter(position, result);
                    holder.containerView.setOnTouchListener(touchdragstarter);
                } else {
                    holder.containerView.setVisibility(View.INVISIBLE);
                    holder.containerView.setOnTouchListener(null);
                }
            } else {
                // Up is hidden for rows 0 and 1, down for row 0 and the last row, and delete for
                // row 0 or lists of two or fewer points, mirroring the checks in moveUp, moveDown
                // and the delete handler.
                holder.upButton.setVisibility(position <= 1 ? View.GONE : View.VISIBLE);
                holder.downButton.setVisibility(position <= 0 || position >= size - 1 ? View.GONE : View.VISIBLE);
                holder.deleteButton.setVisibility(position <= 0 || size <= 2 ? View.GONE
                        : View.VISIBLE);
            }
        } else {
            // Only the first row shows the prompt to specify a source point; other unnamed rows
            // stay blank and offer no reordering.
            if (position == 0 && addresspoint == null) {
                holder.nameView.setText(R.string.SpecifySourcePoint);
            } else {
                holder.nameView.setText("");
            }
            if (schemaDrop) {
                holder.containerView.setVisibility(View.INVISIBLE);
                holder.containerView.setOnTouchListener(null);
            } else {
                holder.upButton.setVisibility(View.GONE);
                holder.downButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(position <= 0 || size <= 2 ? View.GONE
                        : View.VISIBLE);
            }
        }
        // Row 0 takes primaryColor only when highlightFirst is false; other rows take the theme
        // text color when one was resolved.
        if (position > 0 || highlightFirst) {
            if (textColor != null) {
                holder.nameView.setTextColor(textColor);
            }
        } else {
            holder.nameView.setTextColor(primaryColor);
        }
        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Every refresh first updates drop-view visibility, so the drop views hide as soon as the
     * route falls to two points.
     */
    @Override
    public void notifyDataSetChanged() {
        updateDragTargets();
        super.notifyDataSetChanged();
    }


}
