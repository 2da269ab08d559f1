/*
 * Inflates the drag_n_drop_error layout as a list row with two buttons. OK asks the host to
 * refresh. Disable turns the drag-and-drop setting off and then refreshes. A recycled ViewGroup
 * comes back unchanged, because its listeners were attached when it was first inflated.
 */
package com.priravik.driver.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver5.R;

public abstract class DragNDropErrorFactory {

	public static <T extends Context & PrefsProvider> View createView(final T context,
			final LayoutInflater inflater, View view,
			final ViewGroup parent) {
		
		Button ok, no;
		
		// A ViewGroup is treated as a row this method inflated earlier, so no fonts or listeners
		// are set up again.
		if (view instanceof ViewGroup) {
			ok = (Button)view.findViewById(R.id.ok);
			no = (Button)view.findViewById(R.id.disable);
		} else {
			// If inflation fails for any reason, the host is finished with an error and an empty
			// View is returned, so the caller still gets a non-null row.
			try {
				view = inflater.inflate(R.layout.drag_n_drop_error, parent, false);
			} catch (OutOfMemoryError e) {
				context.finishWithError();
				return new View(context);
			} catch (Throwable e) {
				context.finishWithError();
				return new View(context);
			}
			
			final TextView text = (TextView)view.findViewById(R.id.text);
			ok = (Button)view.findViewById(R.id.ok);
			no = (Button)view.findViewById(R.id.disable);
			
			FontUtils.applyRegularFontScale(true, new TextView[] { text, ok, no });
			
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					context.onRefresh();
				}
			});
			
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The setting is written first, then the refresh is requested.
					AppSettings.setDragNDrop(context, false);
					context.onRefresh();
				}
			});
		}
		
		return view;
	}
}
