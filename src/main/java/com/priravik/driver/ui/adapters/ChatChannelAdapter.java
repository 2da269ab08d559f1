package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.ChatChannel;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the chat channel list. Rows are drawn from TrackingStore.recentList, while getCount
 * uses channels, so the two must have the same length.
 */
public class ChatChannelAdapter<T extends Activity & PrefsProvider> extends BaseAdapter {
	public final List<ChatChannel> channels;

	protected final T activity;
	protected final LayoutInflater inflater;

	public ChatChannelAdapter(@NonNull T activity, @Nullable List<ChatChannel> channels) {
		if (channels == null)
			this.channels = new ArrayList<>();
		else
			this.channels = channels;

		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Nullable
	public ChatItem getChannel(int position) {
		return (position >= 0 && position < channels.size()) ? channels.get(position) : null;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	/**
	 * Uses the numeric channel id when it parses. A null or non-numeric id falls back to the
	 * position.
	 */
	@Override
	public long getItemId(int position) {
		long r = position;
		if (position >= 0 && position < channels.size())
			try {
				ChatChannel channel = channels.get(position);
				r = Long.parseLong(channel.id);
			} catch (Throwable t) {
			}
		return r;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 is the error view shown while there are no channels
		return TrackingStore.recentList.isEmpty() && !TrackingStore.needsRefresh ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (TrackingStore.recentList.isEmpty() && !TrackingStore.needsRefresh) {
			if (convertView == null) {
				TextView error;
				try {
					error = (TextView) inflater.inflate(R.layout.chat_channels_error, parent, false);
				} catch (Throwable t) {
					activity.finishWithError();
					return new View(activity);
				}
				FontUtils.applyRegularFontScale(true, error);
				v = (View) error;
			} else
				v = convertView;
		} else {
			ChatChannelViewHolder holder;
			if (convertView == null) {
				try {
					v = inflater.inflate(R.layout.chat_channel, parent, false);
				} catch (Throwable t) {
					activity.finishWithError();
					return new View(activity);
				}

				holder = new ChatChannelViewHolder(v);
				v.setTag(R.attr.holderTag, holder);
			} else {
				v = convertView;
				holder = (ChatChannelViewHolder) v.getTag(R.attr.holderTag);
			}

			List<ChatChannel> channelsCopy = TrackingStore.recentList;

			ChatChannel channel = channelsCopy.get(position);

			if (position < 0 || channelsCopy.isEmpty() || position >= channelsCopy.size() || channel == null || TextUtils.isEmpty(channel.id) || TextUtils.isEmpty(channel.title)) {
				holder.titleView.setText("???");
				holder.dateView.setText("");
				holder.messageView.setText("");
				holder.dateView.setVisibility(View.GONE);
				holder.messageView.setVisibility(View.GONE);
				holder.countView.setVisibility(View.GONE);

				v.setOnClickListener(null);

				return v;
			} else {
				holder.titleView.setText(channel.title);

				// Only the channel with id "3" gets a bold title. Others are set back to regular,
				// because recycled views may still carry bold.
				if (channel.id != null && channel.id.equals("3")) {
					FontUtils.applyBoldFontScale(false, holder.titleView);
				} else {
					FontUtils.applyRegularFontScale(false, holder.titleView);
				}

				if (TextUtils.isEmpty(channel.date)) {
					holder.messageView.setText("");
					holder.messageView.setVisibility(View.GONE);
				} else {
					holder.messageView.setText(channel.date);
					holder.messageView.setVisibility(View.VISIBLE);
				}

				if (TextUtils.isEmpty(channel.unreadCount)) {
					holder.countView.setText("");
					holder.countView.setVisibility(View.GONE);
				} else {
					// Counts above 9 show as "9+", so "12" displays "9+". A count of "0" hides the
					// badge.
					int count = Integer.parseInt(channel.unreadCount);
					if (count == 0) {
						holder.countView.setText("");
						holder.countView.setVisibility(View.GONE);
					} else {
						holder.countView.setText(count > 9 ? "9+" : channel.unreadCount);
						holder.countView.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		return v;
	}

	private static class ChatChannelViewHolder {
		private final TextView titleView;
		private final TextView dateView;
		private final TextView messageView;
		private final TextView countView;

		private ChatChannelViewHolder(@NonNull View v) {
			titleView = (TextView) v.findViewById(R.id.text);
			dateView = (TextView) v.findViewById(R.id.date);
			messageView = (TextView) v.findViewById(R.id.message);
			countView = (TextView) v.findViewById(R.id.count_new_messages);

			FontUtils.applyRegularFontScale(true, titleView, dateView, messageView, countView);
		}
	}
}
