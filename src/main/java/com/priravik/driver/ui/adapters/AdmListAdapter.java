/*
 * Lists chat items in a RecyclerView and gives items whose state is "0" extra emphasis: a visible
 * indicator, bold text and a background drawable resolved from the theme. All other items get
 * regular text and no background. A tap on any row passes that row's ChatItem to the listener
 * given at construction. The activity supplies the theme used to resolve the background attribute
 * and the context used to load the drawable.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;
import ru.priravik.tools.ViewUtils;

import java.util.List;

public class AdmListAdapter<T extends Activity & PrefsProvider> extends BaseRecyclerAdapter<AdmListAdapter<T>.AdmViewHolder> {

    private T activity;
    private AdmSelectListener listener;

    public AdmListAdapter(T activity, List<ChatItem> items, AdmSelectListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    public interface AdmSelectListener {
        void onSelect(ChatItem item);
    }

    /**
     * Resolves a theme attribute to the resource id it points at, using the activity's theme.
     * onBindViewHolder then loads that id as a drawable.
     */
    private int resolveThemeResource(int attr) {
        final TypedValue value = new TypedValue();
        final Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(AdmViewHolder holder, int position) {
        // Both branches set the indicator, font and background, because a recycled holder
        // otherwise keeps the look of the row it showed before.
        final ChatItem item = items.get(position);
        holder.text.setText(item.name);
        if ("0".equals(item.state)) {
            holder.indicator.setVisibility(View.VISIBLE);
            FontUtils.applyBold(holder.text);
            ViewUtils.setBackground(holder.itemView, ContextCompat.getDrawable(activity, resolveThemeResource(R.attr.taximaximAdmSelector)));
        }
        else {
            holder.indicator.setVisibility(View.GONE);
            FontUtils.applyRegularDefault(holder.text);
            ViewUtils.setBackground(holder.itemView, null);
        }

        // A new listener is attached on every bind, so a click reports the item bound now rather
        // than the one the recycled view showed earlier. With a null listener, clicks do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) listener.onSelect(item);
            }
        });
    }

    @Override
    public AdmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adm_list_item, parent, false);
        return new AdmViewHolder(view);
    }

    public class AdmViewHolder extends RecyclerView.ViewHolder {

        private TextView text;
        private TextView indicator;

        public AdmViewHolder(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.text);
            indicator = (TextView) itemView.findViewById(R.id.indicator);

            FontUtils.applyRegularFontScale(true, text);
        }
    }
}
