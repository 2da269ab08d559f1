/*
 * Lists subzone names as single TextViews, with the text taken from item.value and an optional
 * minimum row height applied when each view is created.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;

public class SubzoneAdapter<T extends Activity & PrefsProvider> extends BaseItemAdapter<T> {

    private final int minHeight;

    public SubzoneAdapter(T activity, int minHeight) {
        super(activity);
        this.minHeight = minHeight;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the base count report type 1; all others report 0.
        return position >= super.getCount() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        // Any view that is not a TextView, including null, is replaced by a newly inflated one.
        if (!(convertView instanceof TextView)) {
            try {
                view = (TextView) inflater.inflate(R.layout.subzone_list_item, parent, false);
            } catch (Throwable e) {
                activity.finishWithError();
                return new View(activity);
            }

            FontUtils.applyRegularFontScale(true, new TextView[]{view});

            // A negative minHeight leaves the layout's height alone; TextView keeps its own
            // minimum apart from View's, so both are set.
            if (minHeight >= 0) {
                view.setMinimumHeight(minHeight);
                view.setMinHeight(minHeight);
            }
        } else {
            view = (TextView) convertView;
        }
        ChatItem item = itemAt(position);
        // A null item or value clears the text, so a recycled view cannot show an old name.
        if (item != null && item.value != null) {
            view.setText(item.value);

        } else {
            view.setText("");
        }
        return view;
    }
}
