/*
 * Backs a chat list: it keeps ChatMessage items, classifies each one as it arrives, and binds them
 * to row views, with one footer row after the last message. addMessages marks each message as
 * addressed to the user, as admin, or merged with the previous message from the same callsign,
 * appends them, drops the oldest past the limit and notifies the list. getView recycles rows
 * through MessageViewHolder and calls bindMessage, which fills the header, text, colours and links
 * and returns the background to apply. Rows with a location get a click listener that stores that
 * location in TrackingStore. The colours set once in the constructor are used by every bind.
 */
package com.priravik.driver.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.PrefsProvider;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.ChatMessage;
import com.priravik.driver.ui.activities.BaseActivity;
import com.priravik.driver.util.PhoneUtils;
import com.priravik.driver5.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.priravik.tools.ViewUtils;

public class ChatMessageAdapter<T extends Activity & PrefsProvider> extends BaseAdapter implements AppConstants {
	@NonNull
	private final T activity;
	private final LayoutInflater inflater;

	@NonNull
	private final List<ChatMessage> messages;
	/**
	 * A limit of -1 keeps every message; any other value caps the list, and the oldest messages
	 * are dropped first.
	 */
	private int maxMessages;
	/**
	 * When true, links and phone numbers are made clickable in every message, not only in admin
	 * messages.
	 */
	private final boolean linkifyAll;

	private final boolean isCompact;

	/**
	 * An empty name is stored as null, so an own-callsign check against it never matches.
	 */
	public final String userName;
	/**
	 * userName followed by a comma; a message text starting with it counts as addressed to the
	 * user.
	 */
	private final String userNamePrefix;
	private final int userNamePrefixLength;
	public final String meLabel;

	/**
	 * Text colours for the current theme; the day pair is used for admin and system messages
	 * whatever the theme.
	 */
	public int subtleColor;
	public int primaryColor;
	public int subtleDayColor;
	public int primaryDayColor;

	public ChatMessageAdapter(@NonNull T activity, @Nullable List<ChatMessage> messages, @Nullable String userName, boolean linkifyAll, boolean isCompact, int maxMessages) {
		if (messages == null)
			this.messages = new ArrayList<>(0);
		else
			this.messages = messages;
		this.maxMessages = maxMessages;
		this.linkifyAll = linkifyAll;
		this.isCompact = isCompact;

		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;

		this.userName = TextUtils.isEmpty(userName) ? null : userName;
		// With userName "D5" the prefix is "D5," and its length is 3; with no name the length is
		// 0, which turns off the prefix check in addMessages.
		this.userNamePrefix = !TextUtils.isEmpty(this.userName) ? (this.userName + ",") : null;
		this.userNamePrefixLength = this.userNamePrefix == null ? 0 : this.userNamePrefix.length();

		this.meLabel = " " + activity.getString(R.string.chatMessageForMe);

		// When AppSettings.theme equals this resource id, the night colour resources are chosen
		// for the themed pair.
		boolean isApp21 = AppSettings.theme == R.string.abc_activitychooserview_choose_application;
		try {
			subtleColor = ContextCompat.getColor(activity, isApp21 ? R.color.subtle_night : R.color.subtle);
			primaryColor = ContextCompat.getColor(activity, isApp21 ? R.color.primary_night : R.color.primary);
			subtleDayColor = ContextCompat.getColor(activity, R.color.subtle);
			primaryDayColor = ContextCompat.getColor(activity, R.color.primary);
		} catch (Throwable t) {
			subtleDayColor = primaryDayColor = isApp21 ? Color.TRANSPARENT : Color.WHITE;
			subtleColor = primaryColor = isApp21 ? Color.WHITE : Color.TRANSPARENT;
		}
	}

	/**
	 * Turns a theme attribute into the drawable resource it points to; bindMessage returns that id
	 * as the row background.
	 */
	private int resolveThemeResourceId(int attr) {
		TypedValue out = new TypedValue();
		activity.getTheme().resolveAttribute(attr, out, true);
		return out.resourceId;
	}

	public int getLastId() {
		int size = messages.size();
		// Returns 0 for an empty list, so callers get 0 when there is no last message.
		return size == 0 ? 0 : messages.get(size - 1).id;
	}

	// Accepts only matches that contain at least 10 digits
	private static final MatchFilter phoneMatchFilter = new MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) {
			// Counts digits inside the match and stops as soon as the tenth is found; a match like
			// "12-34" has only 4 digits and is rejected.
			int sz = 0;
			for (int i = start; i < end; i++)
				if (Character.isDigit(s.charAt(i)) && ++sz >= 10)
					return true;
			return false;
		}
	};

	@DrawableRes
	int bindMessage(@NonNull MessageViewHolder holder, @Nullable ChatMessage message) {
		@DrawableRes int background = 0;

		// A null message clears every field so a recycled row shows nothing from its earlier
		// message.
		if (message == null) {
			holder.nicknameView.setText("");
			holder.nicknameView.setTextColor(primaryColor);
			holder.nicknameView.setVisibility(View.GONE);

			holder.callsignView.setText("");
			holder.callsignView.setTextColor(primaryColor);
			holder.callsignView.setVisibility(View.GONE);

			holder.textView.setText("");
			holder.textView.setTextColor(primaryColor);

			holder.timeView.setText("");
			holder.timeView.setTextColor(subtleColor);
			holder.timeView.setVisibility(View.GONE);

			holder.locationIcon.setVisibility(View.GONE);
			holder.layoutView.setOnClickListener(null);
			background = 0;
		} else {
			boolean locationDefined = !TextUtils.isEmpty(message.lat) && !TextUtils.isEmpty(message.lng);

			// A merged message without a location hides its header and shows only the text under
			// the previous message's header.
			if (message.merged && !locationDefined) {
				holder.layoutView.setOnClickListener(null);
				holder.nicknameView.setText("");
				holder.nicknameView.setVisibility(View.GONE);
				holder.callsignView.setText("");
				holder.callsignView.setVisibility(View.GONE);
				holder.timeView.setText("");
				holder.timeView.setVisibility(View.GONE);
				holder.locationIcon.setVisibility(View.GONE);
			} else {
				// The role is shown in parentheses only if it has non-blank text.
				String nickname = (TextUtils.isEmpty(message.nickname) ? "" : message.nickname)
						+ ((TextUtils.isEmpty(message.role) || message.role.trim().length() <= 0) ? "" : " ("+ message.role +")");

				holder.nicknameView.setText(nickname);

				// For callsign "K7" the line reads " (K7):", and for a message marked mine the
				// meLabel text goes before the colon.
				StringBuilder callsignAndElse = new StringBuilder();
				if (!TextUtils.isEmpty(message.callsign))
					callsignAndElse.append(" (").append(message.callsign).append(')');
				if (message.mine)
					callsignAndElse.append(meLabel);
				callsignAndElse.append(':');

				holder.nicknameView.setVisibility(View.VISIBLE);
				holder.callsignView.setText(callsignAndElse);
				holder.callsignView.setVisibility(View.VISIBLE);
				holder.timeView.setText(message.time);
				holder.timeView.setVisibility(View.VISIBLE);

				// Only rows with both coordinates are clickable, and the location icon follows the
				// same test.
				if (locationDefined)
					holder.layoutView.setOnClickListener(new CallClickListener(message.callsign, message.lat, message.lng));
				else
					holder.layoutView.setOnClickListener(null);
				holder.locationIcon.setVisibility(locationDefined ? View.VISIBLE : View.GONE);
			}

			// The branches pick colours and background in this order: the user's own callsign
			// first, then admin, then mine, then the default; a merged message uses the "More"
			// variant of each background.
			if (TextUtils.isEmpty(message.systemText)) {
				holder.textView.setText(message.text);
				if (userName != null && userName.equals(message.callsign)) {
					holder.nicknameView.setTextColor(primaryColor);
					holder.callsignView.setTextColor(primaryColor);
					holder.timeView.setTextColor(subtleColor);
					holder.textView.setTextColor(primaryColor);
					background = resolveThemeResourceId(message.merged ? R.attr.taximaximChatBoxMineMore : R.attr.taximaximChatBoxMine);
				} else if (message.admin) {
					holder.nicknameView.setTextColor(primaryDayColor);
					holder.callsignView.setTextColor(primaryDayColor);
					holder.timeView.setTextColor(subtleDayColor);
					holder.textView.setTextColor(primaryDayColor);
					background = resolveThemeResourceId(message.merged ? R.attr.taximaximChatBoxAdminMore : R.attr.taximaximChatBoxAdmin);
				} else if (message.mine) {
					holder.nicknameView.setTextColor(primaryColor);
					holder.callsignView.setTextColor(primaryColor);
					holder.timeView.setTextColor(subtleColor);
					holder.textView.setTextColor(primaryColor);
					background = resolveThemeResourceId(message.merged ? R.attr.taximaximChatBoxForMeMore : R.attr.taximaximChatBoxForMe);
				} else {
					holder.nicknameView.setTextColor(primaryColor);
					holder.callsignView.setTextColor(primaryColor);
					holder.timeView.setTextColor(subtleColor);
					holder.textView.setTextColor(primaryColor);
					background = resolveThemeResourceId(message.merged ? R.attr.taximaximChatBoxDefaultMore : R.attr.taximaximChatBoxDefault);
				}

				// Linkify works on the text already set, so it must run after setText.
				if (message.admin || linkifyAll) {
					Linkify.addLinks(holder.textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
					Linkify.addLinks(holder.textView, PhoneUtils.phonePattern(), "tel:", phoneMatchFilter, Linkify.sPhoneNumberTransformFilter);
				}
			} else {
				// Messages with system text are shown with admin colours and no header, whether or
				// not they are merged; the time view keeps the text and visibility set above.
				holder.nicknameView.setText("");
				holder.nicknameView.setVisibility(View.GONE);
				holder.nicknameView.setTextColor(primaryDayColor);
				holder.callsignView.setText("");
				holder.callsignView.setVisibility(View.GONE);
				holder.callsignView.setTextColor(primaryDayColor);
				holder.timeView.setTextColor(subtleDayColor);
				holder.locationIcon.setVisibility(View.GONE);

				holder.textView.setText(message.text);
				holder.textView.setTextColor(primaryDayColor);

				background = resolveThemeResourceId(R.attr.taximaximChatBoxAdmin);
			}
		}

		return background;
	}

	@Nullable
	public ChatMessage getMessage(int position) {
		return (position < 0 || messages.size() > position) ? messages.get(position) : null;
	}

	public void addMessages(ChatMessage[] messages, boolean viewOnTop, boolean replaceAll) {
		if (replaceAll)
			this.messages.clear();
		// The list is a fixed-size view over the array, so reversing it also reverses the caller's
		// array.
		List<ChatMessage> list = Arrays.asList(messages);
		if (viewOnTop)
			Collections.reverse(list);

		for (int i = 0, sz = list.size(); i < sz; i++) {
			ChatMessage cm = list.get(i);
			if (cm == null)
				continue;
			// A message counts as mine if it names the user as recipient or its text starts with
			// the name prefix.
			if ((cm.recipient != null && cm.recipient.equals(userName))
					|| (userNamePrefixLength > 0 && cm.text != null && cm.text.length() >= userNamePrefixLength && cm.text.substring(0, userNamePrefixLength).equals(userNamePrefix))) {
				cm.mine = true;
			}
			if (cm.callsign != null) {
				// callsigns of up to 3 characters are treated as admin
				if (!cm.admin && cm.callsign.length() <= 3)
					cm.admin = true;
				// The first new message is compared with the last message already stored, and
				// later ones with the message before them in the batch.
				if (i > 0 || this.messages.size() > 0) {
					ChatMessage tmp = i > 0 ? list.get(i - 1) : this.messages.get(this.messages.size() - 1);
					// merged is set only when callsigns match, and then only if both messages
					// share the same mine flag.
					if (tmp != null && cm.callsign.equals(tmp.callsign))
						cm.merged = cm.mine == tmp.mine;
				}
			}
		}
		this.messages.addAll(list);
		// -1 disables the limit
		if (maxMessages != -1 && this.messages.size() > maxMessages) {
			// With a limit of 100 and 103 stored messages, the 3 oldest are removed from the
			// front.
			int tmpSize = this.messages.size() - maxMessages;
			for (int i = 0; i < tmpSize; i++)
				this.messages.remove(0);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One row more than the messages: the last row is the footer.
		return messages == null || messages.size() == 0 ? 0 : messages.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// the position after the last message is the footer
		return position >= messages.size() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// If inflating or setting the background fails, the code calls finishWithError and returns a blank
		// placeholder view instead of throwing.
		View v = null;
		// Positions past the messages get the footer layout, which is reused as is once it has
		// been inflated.
		if (position >= messages.size()) {
			if (convertView == null) {
				try {
					convertView = inflater.inflate(R.layout.chat_list_footer, parent, false);
				} catch (Throwable t) {
					activity.finishWithError();
					return new View(activity);
				}
			}
			return convertView;
		} else {
			MessageViewHolder holder;

			if (convertView == null) {
				try {
					v = inflater.inflate(R.layout.chat_list_item, parent, false);
				} catch (Throwable t) {
					activity.finishWithError();
					return new View(activity);
				}

				holder = new MessageViewHolder(v);
				// The holder is stored under a keyed tag so recycled rows skip repeat lookups of
				// their child views.
				v.setTag(R.attr.holderTag, holder);
			} else {
				v = convertView;
				holder = (MessageViewHolder) v.getTag(R.attr.holderTag);
				// A recycled row's old background is removed before binding, so a row whose new
				// message has no background does not keep its old one.
				ViewUtils.setBackground(v, null);
			}

			@DrawableRes int background = bindMessage(holder, getMessage(position));
			if (background == 0)
				ViewUtils.setBackground(v, null);
			else
				try {
					v.setBackgroundResource(background);
				} catch (Throwable t) {
					activity.finishWithError();
					return new View(activity);
				}

			return v;
		}
	}

	/**
	 * Holds the child views of one row; fonts are scaled once, when the row is inflated.
	 */
	private static class MessageViewHolder {
		private final TextView nicknameView;
		private final TextView callsignView;
		private final TextView timeView;
		private final LinearLayout layoutView;
		private final ImageView locationIcon;
		private final TextView textView;

		private MessageViewHolder(@NonNull View v) {
			nicknameView = (TextView) v.findViewById(R.id.nickname);
			callsignView = (TextView) v.findViewById(R.id.callsign_and_else);
			timeView = (TextView) v.findViewById(R.id.dt);
			layoutView = (LinearLayout) v.findViewById(R.id.layout);
			locationIcon = (ImageView) v.findViewById(R.id.driver_location);
			textView = (TextView) v.findViewById(R.id.text);

			FontUtils.applyBoldFontScale(true, nicknameView);
			FontUtils.applyRegularFontScale(true, callsignView, timeView, textView);
		}
	}

	/**
	 * Keeps the callsign and coordinates of one message for its row's click.
	 */
	private class CallClickListener implements View.OnClickListener {
		private String callsign;
		private String lat;
		private String lng;

		public CallClickListener(String callsign, String lat, String lng) {
			this.callsign = callsign;
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public void onClick(View v) {
			// The cast requires the activity to be a BaseActivity; after the destination is
			// stored, showEmpty is called on it.
			TrackingStore.setDestination(callsign, lat, lng);
			((BaseActivity) activity).showEmpty();
		}
	}
}
