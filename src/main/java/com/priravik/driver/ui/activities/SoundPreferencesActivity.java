/*
 * Screen for sound settings: the audio stream, a volume slider, one ringtone per event, and two
 * on/off switches. Each bind call gets the current AppSettings value, preference keys and a
 * callback. The callback writes the new value back into AppSettings and, when driverService is
 * bound, plays a sample. Ringtone callbacks extend SoundSettingsListener, so the sound-warning
 * flag is recomputed after every ringtone change. Lowering the volume to zero asks for
 * confirmation first. If errorShown is set, no preferences are added or bound.
 */
package com.priravik.driver.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.SoundEvent;
import com.priravik.driver.ui.utils.DialogButtons;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.widgets.SeekBarPreference;
import com.priravik.driver5.R;

public class SoundPreferencesActivity extends BasePreferenceActivity {

	/**
	 * True only if each of the nine fields checked here is null or empty, as TextUtils.isEmpty
	 * tests. soundAlarm is not among them.
	 */
	private static boolean isSoundSettingsEmpty() {
		return (TextUtils.isEmpty(AppSettings.soundStatusChanged)
				&& TextUtils.isEmpty(AppSettings.soundStatusChangeZone)
				&& TextUtils.isEmpty(AppSettings.soundMessage)
				&& TextUtils.isEmpty(AppSettings.soundOrderNew)
				&& TextUtils.isEmpty(AppSettings.soundOrderOffered)
				&& TextUtils.isEmpty(AppSettings.soundOrderAssigned)
				&& TextUtils.isEmpty(AppSettings.soundOrderNotAccepted)
				&& TextUtils.isEmpty(AppSettings.soundDriverLate) && TextUtils
				.isEmpty(AppSettings.soundClientLate));
	}

	/**
	 * Base for each ringtone callback. Subclasses store their new URI in AppSettings before
	 * calling super, so isSoundSettingsEmpty already sees the changed value when the flag is
	 * recomputed.
	 */
	class SoundSettingsListener implements RingtoneCallback {

		@Override
		public void onRingtoneChanged(String ringtone) {
			// The flag stored is the result of isSoundSettingsEmpty: true when no checked event
			// has a sound.
			AppSettings.setShowSoundEventsWarning(SoundPreferencesActivity.this,
					isSoundSettingsEmpty());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same errorShown check guards onPostCreate, so nothing is bound when the preferences
		// were never added.
		if (!errorShown)
			addPreferencesSafely(R.xml.sound_preferences);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (!errorShown) {
			if (actionBar != null) {
				actionBar.setTitleRaw(R.string.AudioNotifications);
			}

			// Changing the stream stores the value and plays the status-changed sound, so the
			// driver hears the result on the chosen stream.
			bindStringListPreference(AppSettings.audioStreamType,
					"audio_stream_type", "audio_stream_type", null,
					new StringValueCallback() {

						@Override
						public void onStringValueChanged(String value) {
							AppSettings.audioStreamType = value;
							if (driverService != null)
								driverService
										.playSound(SoundEvent.EVENT_STATUS_CHANGED);

						}
					});

			final SeekBarPreference.ValueFormatter formatter = new SeekBarPreference.ValueFormatter() {

				@Override
				public String format(int value, boolean max) {
					// The slider runs in steps of ten percent, so step 7 shows "70%". Step 0 shows
					// the NoSound text unless max is set, in which case it shows "0%".
					return value <= 0 && !max ? getString(R.string.NoSound)
							: value * 10 + "%";
				}
			};

			// audioVolume is a fraction that is scaled to a slider step by rounding half up. For
			// example, 0.65 gives 6.5 + 0.5 = 7.0, which is step 7, and 0.64 gives step 6.
			bindSeekBarPreference(0, 10,
					(int) (10 * AppSettings.audioVolume + 0.5f), 10,
					"audio_volume", null, new SeekBarValueCallback() {

						@Override
						public void onSeekBarValueChanged(
								final SeekBarPreference preference, final int i) {
							final float volume = i * 0.1f;

							// Applying the change is wrapped in a Runnable so it can run at once
							// for non-zero steps, or later from the Save button.
							final Runnable runnable = new Runnable() {

								@Override
								public void run() {
									if (preference != null) {
										preference.setSummary(formatter.format(
												i, false));
									}

									AppSettings.audioVolume = volume;
									final SharedPreferences.Editor editor = getPreferences()
											.edit();
									// Step 10 gives exactly 1f, and in that case the key is
									// removed, so full volume leaves nothing stored under
									// audio_volume.
									if (volume == 1f) {
										editor.remove("audio_volume");
									} else {
										editor.putFloat("audio_volume", volume);
									}
									// commit writes synchronously, so the value is saved before
									// the sample plays.
									editor.commit();

									// The sample plays only after audioVolume and the stored
									// preference have both been updated.
									if (driverService != null)
										driverService.playEventSound(
												SoundEvent.EVENT_STATUS_CHANGED,
												false);
								}
							};

							// Muting the sound has to be confirmed first
							if (i < 1) {
								// The progressDialog field also holds this confirm dialog.
								// Whatever dialog it held before is dismissed first, so the field
								// tracks only one dialog.
								if (progressDialog != null) {
									DialogHelper.dismiss(progressDialog);
									progressDialog = null;
								}
								try {
									final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
											SoundPreferencesActivity.this);
									builder.setMessage(R.string.ConfirmLowAudioVolume);
									// The dialog cannot be cancelled by the back key or by an
									// outside touch, so the driver must choose Save or Cancel.
									builder.setCancelable(false);
									DialogButtons
											.setPositiveButton(builder, R.string.Save,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															runnable.run();
														}
													});

									DialogButtons
											.setNegativeButton(builder, R.string.Cancel,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// Cancel moves the slider back to the step of the
															// unchanged audioVolume, using the same rounding as
															// the initial value.
															preference
																	.setCurrentValue((int) (10 * AppSettings.audioVolume + 0.5f));
															DialogHelper
																	.dismiss(dialog);
														}
													});
									// The shown dialog is kept in progressDialog, so the next
									// zero-volume confirmation can dismiss it.
									progressDialog = builder.show();
									DialogHelper
											.setCancelOutside(progressDialog, false);
									DialogHelper.applyStyle(progressDialog);
									DialogHelper.applyHardwareAcceleration(
											(Dialog) progressDialog,
											AppSettings.hardwareAccelerated);
								} catch (Throwable e) {
								}
							} else {
								// Any step of 1 or more is applied immediately, with no dialog.
								runnable.run();
							}
						}
					}, formatter);

			// Every ringtone binding below follows the same pattern: store the URI in its
			// AppSettings field, preview that event's sound when the service is bound, then call
			// super to refresh the warning flag.
			bindRingtonePreference(AppSettings.soundStatusChanged, null,
					"ringring", "sound_status_changed", "sound_status_changed",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundStatusChanged = uri;
							if (driverService != null)
								driverService
										.playSoundPreview(SoundEvent.EVENT_STATUS_CHANGED,
												true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(
					AppSettings.soundStatusChangeZone,
					null,
					"ringring",
					"sound_status_change_zone",
					"sound_status_change_zone",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundStatusChangeZone = uri;
							if (driverService != null)
								driverService
										.playSoundPreview(SoundEvent.EVENT_STATUS_CHANGE_ZONE,
												true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(AppSettings.soundMessage, null, "ericsson",
					"sound_message", "sound_message",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundMessage = uri;
							if (driverService != null)
								driverService.playSoundPreview(SoundEvent.EVENT_MESSAGE, true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(AppSettings.soundOrderNew, null, "tadaa",
					"sound_order_new", "sound_order_new",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundOrderNew = uri;
							if (driverService != null)
								driverService.playSoundPreview(SoundEvent.EVENT_ORDER_NEW,
										true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(AppSettings.soundOrderOffered, null,
					"mermaid", "sound_order_offered", "sound_order_offered",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundOrderOffered = uri;
							if (driverService != null)
								driverService.playSoundPreview(SoundEvent.EVENT_ORDER_OFFERED,
										true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(AppSettings.soundOrderAssigned, null,
					"mario", "sound_order_assigned", "sound_order_assigned",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundOrderAssigned = uri;
							if (driverService != null)
								driverService
										.playSoundPreview(SoundEvent.EVENT_ORDER_ASSIGNED,
												true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(AppSettings.soundOrderNotAccepted, null,
					"warn", "sound_order_not_accepted",
					"sound_order_not_accepted", new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundOrderNotAccepted = uri;
							if (driverService != null)
								driverService.playSoundPreview(
										SoundEvent.EVENT_ORDER_NOT_ACCEPTED,
										true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(AppSettings.soundDriverLate, null, "warn",
					"sound_driver_late", "sound_driver_late",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundDriverLate = uri;
							if (driverService != null)
								driverService.playSoundPreview(SoundEvent.EVENT_DRIVER_LATE,
										true);
							super.onRingtoneChanged(uri);
						}
					});

			bindRingtonePreference(AppSettings.soundClientLate, null, "warn",
					"sound_client_late", "sound_client_late",
					new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundClientLate = uri;
							if (driverService != null)
								driverService.playSoundPreview(SoundEvent.EVENT_CLIENT_LATE,
										true);
							super.onRingtoneChanged(uri);
						}
					});

			// The super call still recomputes the flag here, but soundAlarm is not part of that
			// check, so an alarm sound alone does not change it.
			bindRingtonePreference(AppSettings.soundAlarm, null, "warn",
					"sound_alarm", "sound_alarm", new SoundSettingsListener() {

						@Override
						public void onRingtoneChanged(String uri) {
							AppSettings.soundAlarm = uri;
							if (driverService != null)
								driverService.playSoundPreview(SoundEvent.EVENT_ALARM, true);
							super.onRingtoneChanged(uri);
						}
					});

			// The switches only store their value in AppSettings. No sample is played.
			bindCheckBoxListener(AppSettings.soundAutoMove, "sound_auto_move",
					"sound_auto_move", true, new BooleanCallback() {

						@Override
						public void onBooleanChanged(boolean value) {
							AppSettings.soundAutoMove = value;
						}
					});

			bindCheckBoxListener(AppSettings.soundNewOrdersInZones,
					"sound_new_orders_in_zones", "sound_new_orders_in_zones",
					false, new BooleanCallback() {

						@Override
						public void onBooleanChanged(boolean value) {
							AppSettings.soundNewOrdersInZones = value;
						}
					});

		}
	}
}
