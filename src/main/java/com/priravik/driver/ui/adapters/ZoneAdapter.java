/*
 * Backs a list or grid of zones that the user can filter and reorder, either with arrow buttons or
 * by dragging. getView fills each row from the zone list, binding a filter checkbox that writes
 * zone ids into a shared selection set, and either arrow handlers that swap neighbours through
 * swapItems or a touch listener that starts a platform drag. As a DragTarget it then gets
 * setDropPosition calls, which move the dragged zone through shiftItems while the drag fields
 * track where it started and where it is, until onDragEnded clears them. In grid mode visual
 * positions map to list indices through wrapPosition; placeholder mode shows one error row
 * instead.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priravik.driver.DriverApp;
import com.priravik.driver.app.AppColors;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.Zone;
import com.priravik.driver.util.SizeFormatter;
import com.priravik.driver.drag.DragTarget;
import com.priravik.driver.drag.EmptyDragShadowBuilder;
import com.priravik.driver5.R;

import java.util.List;
import java.util.Set;

import ru.priravik.tools.UiThread;
import ru.priravik.tools.ViewUtils;

/**
 * T is the host activity; the adapter calls its finishWithError and showDragError.
 */
public class ZoneAdapter<T extends Activity & PrefsProvider> extends BaseAdapter implements DragTarget {

	/**
	 * Drag MIME type built from the app's package name, so the drag clip is tagged as a zone of
	 * this app.
	 */
	public static final String MIME_TYPE = "application/x-" +
			DriverApp.class.getPackage().getName() + "-zone";
	private static final String[] MIME_TYPES = new String[] {MIME_TYPE};

	private final T activity;
	/**
	 * Held by reference: reordering rewrites this list in place, so the caller's list sees each
	 * move.
	 */
	private final List<Zone> zones;
	/**
	 * Shared set of selected zone ids; the filter checkboxes add and remove ids here directly.
	 */
	private final Set<String> selection;

	private final LayoutInflater inflater;

	/**
	 * True only with more than one column and landscape support; it turns on the wrapped mapping
	 * from visual position to list index.
	 */
	private final boolean gridMode;
	private final int columns;

	private boolean filterVisible;
	private boolean filterEnabled;
	/**
	 * When set, row controls are removed from the layout (GONE) instead of only made invisible.
	 */
	private boolean controlsHidden;

	/**
	 * When set, the adapter reports one row and shows the drag error view instead of zones.
	 */
	private boolean placeholder;

	/**
	 * Drag state, -1 meaning no drag: dragPosition is the visual position the dragged zone now
	 * sits at, dragTarget its list index, dragOrigin the position where the drag began, dragRow
	 * the row it began in and dragColumn the column it is in now.
	 */
	private int dragPosition = -1;
	private int dragTarget = -1;
	/**
	 * Half the dragged row's height, reported as the scroll zone; set when a drag starts.
	 */
	private int dragOffset;
	private int dragRow = -1;
	private int dragColumn = -1;
	private int dragOrigin = -1;

	public ZoneAdapter(T activity, List<Zone> zones, Set<String> selection, int columns, boolean hasLandscape) {
		this.activity = activity;
		this.zones = zones;
		this.selection = selection;
		inflater = activity.getLayoutInflater();
		this.columns = columns;
		gridMode = this.columns > 1 && hasLandscape;
	}

	/**
	 * Builds an adapter over a new list with the same activity, selection, columns and filter and
	 * control flags; drag state and placeholder start fresh. Passing gridMode as hasLandscape
	 * keeps grid mode, since gridMode true already implies more than one column.
	 */
	public ZoneAdapter(ZoneAdapter<T> adapter, List<Zone> zones) {
		this(adapter.activity, zones, adapter.selection, adapter.columns, adapter.gridMode);
		filterVisible = adapter.filterVisible;
		filterEnabled = adapter.filterEnabled;
		controlsHidden = adapter.controlsHidden;
	}

	/**
	 * Both positions are list indices; the swap runs through UiThread.run and then notifies so the
	 * rows redraw.
	 */
	private void swapItems(final int position1, final int position2) {
		UiThread.run(new Runnable() {
			@Override
			public void run() {
				List<Zone> items = zones;
				Zone zone = items.get(position1);
				items.set(position1, items.get(position2));
				items.set(position2, zone);
				notifyDataSetChanged();
			}
		});
	}

	// Moves the item at target to dragTarget, shifting the items in between
	private void shiftItems(int dragPosition, int position, int target, int dragTarget) {
		List<Zone> items = zones;
		Zone draggedZone = items.get(target);
		// offset is measured in visual positions. A straight move (one column, one step sideways,
		// or whole rows) shifts each item in between by one step, 1 for sideways and columns for
		// vertical moves; any other move is a plain swap. Example, one column: target 2,
		// dragTarget 5 copies items 3, 4, 5 into 2, 3, 4, then puts the dragged zone at 5.
		int offset = Math.abs(dragPosition - position);
		if (columns == 1 || offset == 1 || offset % columns == 0) {
			int step = offset < columns ? 1 : columns;
			if (dragTarget < target) {
				step = -step;
			}
			// In grid mode the walk runs over visual positions and maps each one and its neighbour
			// through wrapPosition, since neighbouring cells need not be neighbouring list
			// indices.
			if (columns > 1 && gridMode) {
				final int count = getCount();
				for (int p = dragPosition; (p >= dragPosition && p < position)
						|| (p <= dragPosition && p > position); p += step) {
					int source = wrapPosition(p, count);
					int dest = wrapPosition(p + step, count);
					items.set(source, items.get(dest));
				}
			} else {
				for (int p = target; (p >= target && p < dragTarget)
						|| (p <= target && p > dragTarget); p += step) {
					items.set(p, items.get(p + step));
				}
			}
		} else {
			// The dragged zone then lands at dragTarget below, completing the swap.
			items.set(target, items.get(dragTarget));
		}
		items.set(dragTarget, draggedZone);
	}

	/**
	 * Callers clear the change listener first, so unchecking here does not touch the selection.
	 */
	private static void resetCheckBox(CheckBox checkBox) {
		setCheckBoxState(checkBox, false);
	}

	/**
	 * With the filter shown the box reflects and edits the selection; otherwise it is hidden but
	 * still checked to match. The listener is removed before setChecked so that showing the
	 * current state adds or removes no ids, and a tap anywhere on the parent row toggles the box.
	 */
	private void bindCheckBox(final CheckBox checkBox, Zone z) {
		final String code = z.id;
		final Set<String> selection = this.selection;
		if (filterVisible) {
			checkBox.setEnabled(filterEnabled);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(selection.contains(code));
			checkBox.setPadding(0, 0, checkBox.getPaddingRight(), 0);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						selection.add(code);
					} else {
						selection.remove(code);
					}
				}
			});
			((View) checkBox.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox.toggle();
				}
			});
		} else {
			setCheckBoxState(checkBox, selection.contains(code));
		}
	}

	/**
	 * Leaves the box hidden and disabled whatever the checked state.
	 */
	private static void setCheckBoxState(CheckBox checkBox, boolean checked) {
		checkBox.setEnabled(false);
		checkBox.setVisibility(View.GONE);
		checkBox.setChecked(checked);
		checkBox.setPadding(0, 0, checkBox.getPaddingRight(), 0);
	}

	private int wrapPosition(int position) {
		return wrapPosition(position, getCount());
	}

	/**
	 * The mapping is done by SizeFormatter.modularIndex from the position, the count and the
	 * column count.
	 */
	private int wrapPosition(int position, int count) {
		return SizeFormatter.modularIndex(position, count, columns);
	}

	/**
	 * In grid mode the visual position is mapped to a list index; otherwise the two are the same.
	 */
	public Zone getZone(int position) {
		return zones.get(gridMode ? wrapPosition(position) : position);
	}

	public void setFilterVisible(boolean filterVisible) {
		this.filterVisible = filterVisible;
		notifyDataSetChanged();
	}

	public void setControlsHidden(boolean controlsHidden) {
		this.controlsHidden = controlsHidden;
		notifyDataSetChanged();
	}

	public void setFilterEnabled(boolean filterEnabled) {
		this.filterEnabled = filterEnabled;
		notifyDataSetChanged();
	}

	@Override
	public int getScrollZone() {
		// Half the dragged row's height, measured when the drag began.
		return dragOffset;
	}

	@Override
	public int getItemEdgeOffset() {
		return 0;
	}

	@Override
	public void setDropPosition(int index) {
		// Positions outside the list are ignored.
		if (index < 0) {
			return;
		}
		final int count = getCount();
		if (index >= count) {
			return;
		}
		final int columns = this.columns;
		int dragTarget = this.dragTarget;
		final boolean gridMode = this.gridMode;
		// target is the list index behind the visual position index.
		final int target = columns > 1 && gridMode? wrapPosition(index, count) : index;
		// Nothing moves when no drag is running or the zone already sits at the target.
		if (dragTarget < 0 || dragTarget == target) {
			return;
		}
		int dragPosition = this.dragPosition;
		if (columns > 1) {
			int column = index % columns;
			// On a column change the item is first moved back through the drag row
			if (column != dragColumn) {
				final int dragOrigin = this.dragOrigin;
				// Gives up when the origin row has no cell in the new column, as on a short last
				// row. Example: 3 columns, 7 zones, origin 6 moving to column 2 checks 6 + (2 - 0)
				// = 8, past the end.
				if (dragOrigin + (column - dragOrigin % columns) >= count) {
					return;
				}
				final int dragColumn = this.dragColumn;
				// center is the cell in the starting row and the current column. The zone is
				// shifted vertically back to center, then sideways along that row to the new
				// column, and the call below shifts it vertically to index. Example: 3 columns,
				// start row 1, column 0, moving to column 2: center is 3, and the sideways move
				// ends at 3 - (0 - 2) = 5.
				final int center = dragRow * columns + dragColumn;
				int centerTarget = gridMode ? wrapPosition(center, count) : center;
				shiftItems(dragPosition, center, dragTarget, centerTarget);
				dragPosition = center - (dragColumn - column);
				dragTarget = gridMode ? wrapPosition(dragPosition, count) : dragPosition;
				shiftItems(center, dragPosition, centerTarget, dragTarget);
				this.dragColumn = column;
			}
		}
		// Records the new visual position and list index so the next drop call continues from
		// here.
		shiftItems(dragPosition, index, dragTarget, target);
		this.dragPosition = index;
		this.dragTarget = target;
		notifyDataSetChanged();
	}

	@Override
	public void onDrop() {

	}

	@Override
	public void onDragEnded() {
		// Clears the drag fields and redraws only when some drag state is set, so repeated end
		// events cause no extra refresh.
		if (dragPosition >= 0 || dragTarget >= 0 || dragOrigin >= 0
				|| dragRow >= 0 || dragColumn >= 0) {
			dragPosition = -1;
			dragTarget = -1;
			dragOrigin = -1;
			dragRow = -1;
			dragColumn = -1;
			notifyDataSetChanged();
		}
	}

	public void setPlaceholder(boolean placeholder) {
		this.placeholder = placeholder;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Placeholder mode shows exactly one row.
		return placeholder ? 1 : zones.size();
	}

	@Override
	public Object getItem(int position) {
		return getZone(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id does not follow a zone when it moves.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Four types: 0 without drag, 1 an ordinary row with drag, 2 the dragged row, 3 the
		// placeholder; getItemViewType returns the same values.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// The dragged row gets its own type because its bold font is set only at inflation, so its
		// view must not be recycled for other rows, nor theirs for it.
		return placeholder ? 3 :
				AppSettings.dragNDrop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? position == dragPosition ?
						2 : 1 : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is selectable as a list item; taps are handled by the checkbox, its parent and
		// the arrow controls.
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;
		if (placeholder) {
			view = DragNDropErrorFactory.createView(activity, inflater, convertView, parent);
		} else {
			final boolean drag = AppSettings.dragNDrop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
			final int columns = this.columns;
			TextView nameText;
			CheckBox checkBox;
			View controls, upButton, downButton, leftButton, rightButton;
			// A recycled row reuses the view lookups cached in its holder tag, and a row without
			// one has them looked up and cached.
			if (convertView instanceof ViewGroup) {
				view = convertView;
				Object holder = view.getTag(R.attr.holderTag);
				if (holder instanceof ViewHolder) {
					ViewHolder viewHolder = (ViewHolder) holder;
					nameText = viewHolder.nameText;
					checkBox = viewHolder.checkBox;
					controls = viewHolder.controls;
					upButton = viewHolder.upButton;
					downButton = viewHolder.downButton;
					leftButton = viewHolder.leftButton;
					rightButton = viewHolder.rightButton;
				} else {
					nameText = (TextView) view.findViewById(R.id.name);
					checkBox = (CheckBox) view.findViewById(R.id.filter);
					controls = view.findViewById(R.id.container);
					upButton = controls.findViewById(R.id.up);
					downButton = controls.findViewById(R.id.down);
					leftButton = controls.findViewById(R.id.left);
					rightButton = controls.findViewById(R.id.right);
					view.setTag(R.attr.holderTag, new ViewHolder(nameText, checkBox, controls,
							upButton, downButton, leftButton, rightButton));
				}
			} else {
				// The layout depends on drag support and on whether there is more than one column.
				int layout = drag ? columns > 1 ? R.layout.managed_zone_grid_drag
						: R.layout.managed_zone_drag :
						columns > 1 ? R.layout.managed_zone_grid : R.layout.managed_zone;

				try {
					view = inflater.inflate(layout, parent, false);
				} catch (Throwable e) {
					activity.finishWithError();
					return new View(activity);
				}

				nameText = (TextView) view.findViewById(R.id.name);
				checkBox = (CheckBox) view.findViewById(R.id.filter);
				controls = view.findViewById(R.id.container);
				upButton = controls.findViewById(R.id.up);
				downButton = controls.findViewById(R.id.down);
				leftButton = controls.findViewById(R.id.left);
				rightButton = controls.findViewById(R.id.right);
				view.setTag(R.attr.holderTag, new ViewHolder(nameText, checkBox, controls,
						upButton, downButton, leftButton, rightButton));

				// The font weight is set only here, when the view is inflated.
				if (drag && position == dragPosition) {
					FontUtils.applyBoldFontScale(true, nameText);
				} else {
					FontUtils.applyRegularFontScale(true, nameText);
				}
			}

			Zone zone = getZone(position);
			final int count = getCount();
			final boolean hideControls = controlsHidden;

			// Full rows need both an id and a name. Ids starting with '-' or '0' never get a
			// filter checkbox; any other id is bound to the selection.
			if (zone != null && !TextUtils.isEmpty(zone.id)
					&& !TextUtils.isEmpty(zone.name)) {
				switch (zone.id.charAt(0)) {
				case '-':
					// The old change listener is cleared first so a recycled box does not write
					// this row's state into another zone's selection.
					checkBox.setOnCheckedChangeListener(null);
					resetCheckBox(checkBox);
					break;
				default:
					checkBox.setOnCheckedChangeListener(null);
					bindCheckBox(checkBox, zone);
					break;
				case '0':
					checkBox.setOnCheckedChangeListener(null);
					resetCheckBox(checkBox);
					break;
				}
				nameText.setText(zone.name);

				final int zoneCount = zones.size();
				// With fewer than two zones there is nothing to reorder, so the controls are not
				// shown.
				if (zoneCount < 2) {
					controls.setVisibility(hideControls ? View.GONE : View.INVISIBLE);

					if (drag) {
						controls.setOnTouchListener(null);
						ViewUtils.setBackground(view, null);
					} else {
						upButton.setVisibility(View.INVISIBLE);
						downButton.setVisibility(View.INVISIBLE);
						leftButton.setVisibility(View.GONE);
						rightButton.setVisibility(View.GONE);
					}
				} else {
					final boolean wrapEnabled = gridMode;
					// slot is the list index behind this visual position.
					int slot = wrapEnabled ? wrapPosition(position, count) : position;

					controls.setVisibility(hideControls ? View.GONE : View.VISIBLE);

					if (drag) {
						// The touch listener keeps this row's position, list index, column and row
						// in case it starts a drag.
						int dragColumn = columns > 1 ? position % columns : 0;
						int dragRow = position / columns;
						controls.setOnTouchListener(new DragListener(position, slot,
								dragColumn, dragRow, view));
						// In a grid, the highlighted cells are the dragged cell, the origin cell
						// and the cells passed on the way: along the starting row from the
						// departure column to the current column, and along the current column
						// between the starting row and the row the zone is now in.
						boolean droppable = false;
						if (columns > 1) {
							final int dragPosition = this.dragPosition;
							final int dragOrigin = this.dragOrigin;
							if (dragPosition == position || position == dragOrigin) {
								droppable = true;
							} else if (dragOrigin >= 0) {
								final int originRow = this.dragRow;
								final int originColumn = this.dragColumn;
								final int originDepartureColumn = dragOrigin % columns;
								if (dragRow == originRow) {
									if ((dragColumn > originDepartureColumn && dragColumn <= originColumn)
											|| (dragColumn >= originColumn && dragColumn < originDepartureColumn)) {
										droppable = true;
									}
								} else if (dragColumn == originColumn) {
									int dragDepartureRow = dragPosition / columns;
									if ((dragRow > originRow && dragRow < dragDepartureRow)
											|| (dragRow > dragDepartureRow && dragRow < originRow)) {
										droppable = true;
									}
								}
							}
						}
						if (droppable) {
							view.setBackgroundColor(AppColors.colorTransparentBlue);
						} else {
							ViewUtils.setBackground(view, null);
						}
					} else {
						final int pos = slot;
						// In grid mode a zone in the first row swaps with a cell near the end.
						// Example: 3 columns, 7 zones, position 2 gives offset (3 - 2 - 1 + 1) % 3
						// = 1, so the partner is wrapPosition(5). Otherwise the zone swaps with
						// the previous index, and index 0 swaps with the last.
						final View.OnClickListener up = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int swap = pos;
								if (wrapEnabled && position < columns) {
									int offset = (columns - position - 1 + zoneCount % columns) % columns;
									swapItems(swap, wrapPosition(count - offset - 1, count));
								} else {
									swapItems(swap, swap == 0 ? zoneCount - 1 : swap - 1);
								}
							}
						};

						// In grid mode a zone in the last row swaps with the first-row cell of its
						// column, mapped through wrapPosition; otherwise it swaps with the next
						// index, and the last index swaps with 0.
						final View.OnClickListener down = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int swap = pos;
								int lastPos = zoneCount - 1;
								if (wrapEnabled && position >= zoneCount - columns) {
									swapItems(swap, wrapPosition(position % columns, count));
								} else {
									swapItems(swap, swap == lastPos ? 0 : swap + 1);
								}
							}
						};

						upButton.setVisibility(View.VISIBLE);
						downButton.setVisibility(View.VISIBLE);
						if (columns > 1) {
							final View.OnClickListener left = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int swap = pos;
									if (wrapEnabled) {
										// Grid mode moves one visual cell back, mapped through
										// wrapPosition.
										swapItems(swap, wrapPosition(position - 1, count));
									} else {
										// Moves one row back, and from the first row wraps to
										// the same column in the last row. Example: 3 columns, 7
										// zones, index 1 goes to 6 - (5 % 3) = 4.
										swapItems(swap, swap < columns ?
												zoneCount - 1 - ((zoneCount - 1 - swap) % columns) : swap - columns);
									}
								}
							};
							final View.OnClickListener right = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int swap = pos;
									if (wrapEnabled) {
										swapItems(swap, wrapPosition(position + 1, count));
									} else {
										// Moves one row forward, and from the last row wraps to
										// the same column in the first row. Example: 3 columns, 7
										// zones, index 5 goes to 5 % 3 = 2, and index 2 goes to 5.
										swapItems(swap, swap < zoneCount - columns ?
												swap + columns : swap % columns);
									}
								}
							};
							// In grid mode each button uses the handler of its own name; otherwise
							// the pairs are crossed, so up and down move a whole row and left and
							// right move one index.
							upButton.setOnClickListener(wrapEnabled ? up : left);
							downButton.setOnClickListener(wrapEnabled ? down : right);
							// Left is hidden in the first column and at slot 0, and right is
							// hidden at the last position and in the last column.
							int column = position % columns;
							if (column == 0) {
								leftButton.setVisibility(View.GONE);
								if (position < count - 1) {
									rightButton.setVisibility(View.VISIBLE);
									rightButton.setOnClickListener(wrapEnabled ? right : down);
								} else {
									rightButton.setVisibility(View.INVISIBLE);
								}
							} else if (column < columns - 1) {
								if (slot > 0) {
									leftButton.setVisibility(View.VISIBLE);
									leftButton.setOnClickListener(wrapEnabled ? left : up);
								} else {
									leftButton.setVisibility(View.GONE);
								}
								if (position < count - 1) {
									rightButton.setVisibility(View.VISIBLE);
									rightButton.setOnClickListener(wrapEnabled ? right : down);
								} else {
									rightButton.setVisibility(View.GONE);
								}
							} else {
								if (slot > 0) {
									leftButton.setVisibility(View.VISIBLE);
									leftButton.setOnClickListener(wrapEnabled ? left : up);
								} else {
									leftButton.setVisibility(View.GONE);
								}
								rightButton.setVisibility(View.GONE);
							}
						} else {
							// A single column moves only up and down.
							upButton.setOnClickListener(up);
							downButton.setOnClickListener(down);
							leftButton.setVisibility(View.GONE);
							rightButton.setVisibility(View.GONE);
						}
					}
				}
			} else {
				// A null zone or one missing its id or name shows what it can, with no reorder
				// controls.
				checkBox.setOnCheckedChangeListener(null);
				if (zone != null && !TextUtils.isEmpty(zone.id)) {
					switch (zone.id.charAt(0)) {
					default:
						bindCheckBox(checkBox, zone);
						break;
					case '0':
					case '-':
						resetCheckBox(checkBox);
						break;
					}
				} else {
					resetCheckBox(checkBox);
				}
				nameText.setText(zone == null ? "" : zone.name);
				controls.setVisibility(hideControls ? View.GONE : View.INVISIBLE);
				if (drag) {
					controls.setOnTouchListener(null);
					ViewUtils.setBackground(view, null);
				} else {
					upButton.setVisibility(View.GONE);
					downButton.setVisibility(columns > 1 ? View.INVISIBLE : View.GONE);
					leftButton.setVisibility(View.INVISIBLE);
					rightButton.setVisibility(View.INVISIBLE);
				}
			}
		}
		return view;
	}

	/**
	 * Starts a platform drag when the controls area is pressed and seeds the adapter's drag state
	 * from the values captured at bind time.
	 */
	private class DragListener implements View.OnTouchListener {

		private final int position;
		private final int target;
		private final int column;
		private final int row;
		private final View dragView;

		private DragListener(int position, int target, int column, int row, View dragView) {
			this.position = position;
			this.target = target;
			this.column = column;
			this.row = row;
			this.dragView = dragView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only a press starts a drag, and the press is consumed whether or not the drag
			// starts; other events pass through.
			if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
				View dragView = this.dragView;
				// The clip holds only the zone MIME type and an empty item; the order itself is
				// tracked in the adapter fields.
				if (dragView.startDrag(new ClipData("Zone item", MIME_TYPES,
						new ClipData.Item("")), new EmptyDragShadowBuilder(), null, 0)) {
					// On success the current position, origin and column all start at the pressed
					// cell, and the redraw applies the drag row types and highlights.
					dragPosition = position;
					dragTarget = target;
					dragOrigin = position;
					dragColumn = column;
					dragRow = row;
					dragOffset = (int) (dragView.getHeight() / 2.0);
					notifyDataSetChanged();
				} else {
					// If the platform refuses the drag, no drag state is set and the activity's
					// showDragError is called.
					activity.showDragError();
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Caches a row's view lookups under the holderTag key so recycled rows skip findViewById.
	 */
	private static class ViewHolder {

		private final TextView nameText;
		private final CheckBox checkBox;
		private final View controls;
		private final View upButton;
		private final View downButton;
		private final View leftButton;
		private final View rightButton;

		private ViewHolder(TextView nameText, CheckBox checkBox, View controls,
				View upButton, View downButton, View left, View right) {
			this.nameText = nameText;
			this.checkBox = checkBox;
			this.controls = controls;
			this.upButton = upButton;
			this.downButton = downButton;
			this.leftButton = left;
			this.rightButton = right;
		}
	}
}
