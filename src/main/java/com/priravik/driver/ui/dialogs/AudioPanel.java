/*
 * Drives an inline audio panel through the bound AudioPlayer service. The constructor binds the
 * service and wires the views. On connection the player is stored and this panel is registered as
 * its callback. The play button moves through three states. The first tap loads audioUrl, later
 * taps play or pause, and the paused flag records which one is next. Player callbacks update the
 * seek bar as a percent, the time text and the icon. release() hides the panel, stops the player,
 * unbinds and tells the listener.
 */
package com.priravik.driver.ui.dialogs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.ScreenCallbacks;
import com.priravik.driver.service.AudioPlayer;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import ru.priravik.tools.ViewUtils;

public class AudioPanel implements ScreenCallbacks, AppConstants {
	
	public interface PlayerListener {
		void onConnected();
		void onPlayingChanged(boolean isPlaying);
		void onDisconnected();
	}

	private PlayerListener listener;
	private final Context context;
	private AudioPlayer player;
	private View root, panel;
	private ProgressBar loadingBar;
	private SeekBar seekBar;
	private TextView timeText;
	private ImageButton playButton;
	private String audioUrl;
	/**
	 * started is true once audioUrl has been handed to load(); paused is true after a play or load
	 * request, so the next tap pauses.
	 */
	private boolean started = false;
	private boolean paused = false;
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serv) {
			AudioPlayer.LocalBinder binder = (AudioPlayer.LocalBinder)serv;
			if(listener!= null){
				listener.onConnected();
			}
			player = binder.getService();
			// Registers this panel so the service reports start, progress, stop, completion and
			// errors here.
			player.setCallback(AudioPanel.this);
		};

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if(listener!= null){
				listener.onDisconnected();
			}
			player = null;
		};
	};


	private class PlayClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Taps before the service connects do nothing.
			if(player == null){
				return;
			}
			if(!paused){
				if(started){
					player.play();
				} else {
					// The spinner replaces the button until onPlaybackStarted() shows the button
					// again.
					ViewUtils.setVisibility(loadingBar, View.VISIBLE);
					ViewUtils.setVisibility(playButton, View.GONE);
					player.load(audioUrl);
					started = true;
				}
				paused = true;
			} else {
				player.pause();
				paused = false;
			}
		}
		
	}

	private class SeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek, so setProgress() from onPlaybackProgress() does not feed
			// back into the player.
			if(fromUser && (player != null) && player.isPrepared()){
				player.seek(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
	}
	
	public AudioPanel(Context context, View root,  String audioUrl, PlayerListener listener){
		this.context = context;
		this.root = root;
		this.audioUrl = audioUrl;
		this.listener = listener;
		// BIND_AUTO_CREATE creates the service if needed. The views are set up right after
		// binding, so they exist before any player callback, and release() must be called to
		// unbind.
		this.context.bindService(new Intent(this.context, AudioPlayer.class), connection, context.BIND_AUTO_CREATE);
		initViews();
	}
	
	private int resolveThemeAttr (int attrRes) {
	    TypedValue outValue = new TypedValue();
	    // resolveRefs is true, so resourceId is the drawable the current theme maps the attribute
	    // to.
	    context.getTheme().resolveAttribute(attrRes, outValue, true);
	    return outValue.resourceId;
	}

	private void initViews(){
		panel = root.findViewById(R.id.audio_panel);
		panel.setVisibility(View.VISIBLE);
		loadingBar = (ProgressBar)panel.findViewById(R.id.loading_audio);
		seekBar = (SeekBar)panel.findViewById(R.id.progress_audio);
		seekBar.setOnSeekBarChangeListener(new SeekListener());
		// onPlaybackProgress() sends percent values. E.g. 30000 of 60000 gives 50.
		seekBar.setMax(99);
		// Seeking stays off until the first onPlaybackProgress() call.
		seekBar.setEnabled(false);
		timeText = (TextView)panel.findViewById(R.id.time_panel);

		FontUtils.applyRegularDefault(new TextView[]{timeText});

		playButton = (ImageButton)panel.findViewById(R.id.play_audio);
		playButton.setOnClickListener(new PlayClickListener());
		
		resetUi();
	}

	@Override
	public void onPlaybackStarted() {
		ViewUtils.setVisibility(loadingBar, View.GONE);
		if(playButton != null){
			ViewUtils.setVisibility(playButton, View.VISIBLE);
			playButton.setImageResource(resolveThemeAttr(R.attr.taximaximIconPause));
			if(listener != null){
				listener.onPlayingChanged(true);
			}
		}
	}

	@Override
	public void onBufferingProgress(int percents) {
		seekBar.setSecondaryProgress(percents);
	}

	@Override
	public void onPlaybackProgress(int current, int length) {
		if(seekBar != null){
			// Integer percent, truncated: 15000 of 60000 gives 25. With length 0 the float
			// division gives NaN or Infinity, which the int cast turns into 0 or
			// Integer.MAX_VALUE.
			seekBar.setProgress((int)(((float)current/(float)length)*100));
			seekBar.setEnabled(true);
		}

		if(timeText != null){
			// Times are milliseconds formatted as minutes and seconds, e.g. 75000 gives 01:15.
			CharSequence text1 = DateFormat.format("mm:ss", current);
			CharSequence text2 = DateFormat.format("mm:ss", length);
			timeText.setText(String.format("%s / %s", text1, text2));
		}
	}

	@Override
	public void onPlaybackStopped() {
		// Reset so the next tap plays instead of pausing.
		paused = false;
		if(playButton != null){
			playButton.setImageResource(resolveThemeAttr(R.attr.taximaximIconPlay));
			if(listener != null){
				listener.onPlayingChanged(false);
			}
		}
	}

	@Override
	public void onPlaybackCompleted() {
		resetUi();		
	}

	@Override
	public void onPlaybackError() {
		// The player failed, so the next tap loads the URL again.
		started = false;
		resetUi();
		// Unlike onPlaybackCompleted(), this also tells the user about the fault.
		ToastUtils.showToast(this.context, R.string.ServerFaultText, true);
	}
	
	public void release(){
		if(panel != null){
			panel.setVisibility(View.GONE);
			panel = null;
		}
		if(this.player!= null){
			this.player.stop();
		}
		// Unbinding does not trigger onServiceDisconnected(), so the listener is told here
		// instead.
		this.context.unbindService(connection);
		
		if(this.listener != null){
			this.listener.onDisconnected();
			this.listener = null;
		}
		
		// Reset so the panel starts from the load state if the fields are used again.
		started = false;
		paused = false;
	}
	
	/**
	 * onPlaybackStopped() also restores the play icon and reports playback as stopped.
	 */
	public void resetUi(){
		ViewUtils.setVisibility(loadingBar, View.GONE);
		ViewUtils.setVisibility(playButton, View.VISIBLE);
		if(this.seekBar != null){
			this.seekBar.setProgress(0);
		}
		onPlaybackStopped();
		if(this.timeText != null) {
			// Shows 00:00 / 00:00 for the empty state.
			CharSequence text1 = DateFormat.format("mm:ss", 0L);
			CharSequence text2 = DateFormat.format("mm:ss", 0L);
			this.timeText.setText(String.format("%s / %s", text1, text2));
		}
	}

}
