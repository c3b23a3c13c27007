/*
 * Runs the flash-alert settings screen. It reads and writes toggles and timing values in the
 * "data1" shared preferences, shows them as level-list images, seek bars and text, and starts or
 * stops the call and SMS event services when their toggles change. onCreate must open the
 * preferences and editor before initView, because every getter and setter goes through them. A
 * test flash runs a Notify_FlashOn on its own thread, and while that object exists the on/off seek
 * bars retune it instead of saving. Toggling SMS may show an interstitial ad first, and the toggle
 * then runs when the ad closes.
 */
package com.valnerix.flashoncallsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class SettingActivity extends Activity {

	/**
	 * Static view id of the action held back behind the interstitial; onAdClosed switches on it
	 * and only acts for R.id.ivSMSOnOff, so the initial 100 makes a close do nothing.
	 */
	public static int id = 100;

	/**
	 * Static, so every instance shares the one handle; it is assigned in onCreate and every getter
	 * reads it.
	 */
	private static SharedPreferences pre;

	private int battery;

	private SharedPreferences.Editor editor;
	private ImageView ivAds1;
	private ImageView ivAds2;

	private ImageView ivAds3;

	private ImageView ivAds4;
	private ImageView ivBack;
	private ImageView ivCallOnOff;

	private ImageView ivNormalMode;

	private ImageView ivSilentMode;
	private ImageView ivSMSOnOff;


	private ImageView ivVibrateMode;

	private ImageView ivadsBubble;
	/**
	 * The level of each of these drawables is the toggle state itself: 1 means enabled, 0
	 * disabled, and the click handlers read it back to decide which way to flip.
	 */
	private LevelListDrawable lldCallOnOff;
	private LevelListDrawable lldNormal;

	private LevelListDrawable lldSilent;
	private LevelListDrawable lldSMSOnOff;

	private LevelListDrawable lldVibrate;
	private InterstitialAd mInterstitial;
	/**
	 * The running test flash, or null when no test is active; startThread creates it and the
	 * test-off button clears it.
	 */
	Notify_FlashOn nf;
	private SeekBar sbOffLength;
	private SeekBar sbOnLength;
	private SeekBar sbTime;
	private int smsOff;
	private int smsOn;
	private int smsTimes;
	public TextView tvBattery;
	public TextView tvBatteryPercent;
	private TextView tvInstallBubble;
	private TextView tvMoreDetail;
	private TextView tvMoreTitle;
	private TextView tvOfflength;
	private TextView tvOnlength;
	private TextView tvTestStart;
	private TextView tvTestStop;
	private TextView tvTime;
	InterstitialAd interstitial;

	private boolean isSMS;
	private boolean isSilentMode;
	private boolean isNormalMode;
	private boolean isVibrateMode;

	/**
	 * The banner stays hidden until it has loaded. The interstitial is loaded up front and
	 * reloaded after each close, so a later SMS toggle can show one again.
	 */
	public void loadAd() {
		final AdView adView = findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}

		});

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.admob_inter));
		interstitial.loadAd(new AdRequest.Builder().build());
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Run the action that was deferred while the ad was shown
				switch (id) {
				case R.id.ivSMSOnOff:
					loadSmsOff();
					break;
				default:
					break;
				}
				// A shown interstitial is used up, so a fresh one is requested for the next
				// toggle.
				requestNewInterstitial();
			}
		});
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		interstitial.loadAd(adRequest);
	}

	/**
	 * Flips the SMS toggle from the drawable level: level 1 becomes 0, saves false and stops the
	 * SMS service; level 0 becomes 1, saves true and starts it. Any other level changes nothing.
	 */
	private void loadSmsOff() {
		if (lldSMSOnOff.getLevel() == 1) {
			this.ivSMSOnOff.setImageLevel(0);
			setSMS(false);
			stopSMSService();
		} else if (lldSMSOnOff.getLevel() == 0) {
			this.ivSMSOnOff.setImageLevel(1);
			setSMS(true);
			startSMSService();
		}
	}

	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btBack:
				if (nf != null)
					nf.stop();
				SettingActivity.this.finish();
				break;
			case R.id.ivCallOnOff:
				// Call toggle: the same level flip as SMS, but without the ad step. The mode
				// toggles below only save the flag and start no service.
				if (lldCallOnOff.getLevel() == 1) {
					ivCallOnOff.setImageLevel(0);
					setCall(false);
					stopCallService();
				} else if (lldCallOnOff.getLevel() == 0) {
					ivCallOnOff.setImageLevel(1);
					setCall(true);
					startCallService();
				}
				break;

			case R.id.ivSMSOnOff:
				// The id is recorded before show() so onAdClosed knows what to run; with no ad
				// loaded, the toggle happens at once.
				id = R.id.ivSMSOnOff;
				if (interstitial != null && interstitial.isLoaded()) {
					interstitial.show();
				} else {
					loadSmsOff();
				}

				break;

			case R.id.ivNormalMode:
				if (lldNormal.getLevel() == 1) {
					ivNormalMode.setImageLevel(0);
					setNormalMode(false);
				} else if (lldNormal.getLevel() == 0) {
					ivNormalMode.setImageLevel(1);
					setNormalMode(true);
				}
				break;

			case R.id.ivVibrateMode:
				if (lldVibrate.getLevel() == 1) {
					ivVibrateMode.setImageLevel(0);
					setVibrateMode(false);
				} else if (lldVibrate.getLevel() == 0) {
					ivVibrateMode.setImageLevel(1);
					setVibrateMode(true);
				}
				break;

			case R.id.ivSilentMode:
				if (lldSilent.getLevel() == 1) {
					ivSilentMode.setImageLevel(0);
					setSilentMode(false);
				} else if (lldSilent.getLevel() == 0) {
					ivSilentMode.setImageLevel(1);
					setSilentMode(true);
				}
				break;

			case R.id.tvBattery:
				showDialogPercent();
				break;

			// Starting a test greys out the start button, enables stop and locks both length seek
			// bars while it runs.
			case R.id.tvTestOn:
				tvTestStop.setTextColor(getResources().getColor(
						R.color.white));
				tvTestStart
						.setTextColor(getResources().getColor(R.color.lollipop_dark_subtitle_text));
				tvTestStart.setEnabled(false);
				tvTestStop.setEnabled(true);

				sbOnLength.setEnabled(false);
				sbOffLength.setEnabled(false);
				startThread();
				break;

			case R.id.tvTestOff:
				tvTestStart.setTextColor(getResources().getColor(
						R.color.white));
				tvTestStop
						.setTextColor(getResources().getColor(R.color.lollipop_dark_subtitle_text));
				tvTestStart.setEnabled(true);
				tvTestStop.setEnabled(false);
				sbOnLength.setEnabled(true);
				sbOffLength.setEnabled(true);
				// The flasher is stopped and dropped, so the next test builds a new one from the
				// saved lengths.
				if (nf != null) {
					nf.stop();
					nf = null;
				}
				break;
			}
		}
	};

	/**
	 * Each getter reads its preference and caches it in the matching field. Defaults are battery
	 * 0, on and off 500 ms, and 3 times.
	 */
	public int getBattery() {
		battery = pre.getInt("battery", 0);
		return battery;
	}

	public int getOffLength() {
		smsOff = pre.getInt("sms_off", 500);
		return smsOff;
	}

	public int getOnLength() {
		smsOn = pre.getInt("sms_on", 500);
		return smsOn;
	}

	public int getTime() {
		smsTimes = pre.getInt("sms_times", 3);
		return smsTimes;
	}

	/**
	 * With no flasher, it builds one from the saved on/off lengths (third argument 0) and runs it
	 * on a new thread. An existing flasher that is not running is restarted instead.
	 */
	private void startThread() {
		if (nf == null) {
			nf = new Notify_FlashOn(getOnLength(), getOffLength(), 0);
			new Thread(nf).start();
		} else if (nf != null && !nf.isRunning()) {
			nf.start();
		}
	}

	public void initView() {

		ivBack = findViewById(R.id.btBack);
		ivBack.setOnClickListener(onClick);

		ivCallOnOff = findViewById(R.id.ivCallOnOff);
		ivCallOnOff.setOnClickListener(onClick);

		ivSMSOnOff = findViewById(R.id.ivSMSOnOff);
		ivSMSOnOff.setOnClickListener(onClick);

		ivNormalMode = findViewById(R.id.ivNormalMode);
		ivNormalMode.setOnClickListener(onClick);

		ivVibrateMode = findViewById(R.id.ivVibrateMode);
		ivVibrateMode.setOnClickListener(onClick);

		ivSilentMode = findViewById(R.id.ivSilentMode);
		ivSilentMode.setOnClickListener(onClick);

		tvBattery = findViewById(R.id.tvBattery);
		tvBattery.setOnClickListener(onClick);

		tvBatteryPercent = findViewById(R.id.tvBatteryPercent);

		tvOnlength = findViewById(R.id.tvOnLength);
		tvOfflength = findViewById(R.id.tvOffLength);

		tvTime = findViewById(R.id.tvTime);

		sbOnLength = findViewById(R.id.sbOnLength);
		sbOnLength.setOnSeekBarChangeListener(onSeekBar);

		sbOffLength = findViewById(R.id.sbOffLength);
		sbOffLength.setOnSeekBarChangeListener(onSeekBar);

		sbTime = findViewById(R.id.sbTime);
		sbTime.setOnSeekBarChangeListener(onSeekBar);

		tvTestStart = findViewById(R.id.tvTestOn);
		tvTestStart.setOnClickListener(onClick);

		tvTestStop = findViewById(R.id.tvTestOff);
		tvTestStop.setOnClickListener(onClick);

		// The seek bars step in 50 ms units with progress = ms/50 - 1, so 500 ms gives progress 9;
		// onProgressChanged inverts this as (9+1)*50 = 500.
		getOnLength();
		tvOnlength.setText(String.valueOf(smsOn) + " ms");
		sbOnLength.setProgress((smsOn / 50) - 1);

		getOffLength();
		tvOfflength.setText(String.valueOf(smsOff) + " ms");
		sbOffLength.setProgress((smsOff / 50) - 1);

		getTime();
		tvTime.setText(String.valueOf(smsTimes) + " time(s)");
		// The times bar is offset by one: 3 times gives progress 2.
		sbTime.setProgress(smsTimes - 1);

		tvBatteryPercent.setText(String.valueOf(getBattery()) + "%");

		// The image drawables must be LevelListDrawables for these casts to succeed; setImageLevel
		// on the view changes the level that getLevel later reads.
		lldCallOnOff = (LevelListDrawable) ivCallOnOff.getDrawable();
		lldSMSOnOff = (LevelListDrawable) ivSMSOnOff.getDrawable();
		lldNormal = (LevelListDrawable) ivNormalMode.getDrawable();
		lldVibrate = (LevelListDrawable) ivVibrateMode.getDrawable();
		lldSilent = (LevelListDrawable) ivSilentMode.getDrawable();

		// A stored true raises the level to 1, and false leaves the layout's initial level. Every
		// key defaults to true, so on first run all toggles show as enabled.
		if (isCall()) {
			ivCallOnOff.setImageLevel(1);
		}
		if (isSMS()) {
			ivSMSOnOff.setImageLevel(1);
		}
		if (isNormalMode()) {
			ivNormalMode.setImageLevel(1);
		}
		if (isVibrateMode()) {
			ivVibrateMode.setImageLevel(1);
		}
		if (isSilentMode()) {
			ivSilentMode.setImageLevel(1);
		}

	}

	public boolean isCall() {
		return pre.getBoolean("call", true);
	}

	public boolean isNormalMode() {
		isNormalMode = pre.getBoolean("nomal", true);
		return isNormalMode;
	}

	/**
	 * Master "flash_alert" switch (default true); it gates only the service starts, never the
	 * stops.
	 */
	public boolean isOnOff() {
		return pre.getBoolean("flash_alert", true);
	}

	public boolean isSMS() {
		isSMS = pre.getBoolean("sms", true);
		return isSMS;
	}

	public boolean isSilentMode() {
		isSilentMode = pre.getBoolean("silent", true);
		return isSilentMode;
	}

	public boolean isVibrateMode() {
		isVibrateMode = pre.getBoolean("vibrate", true);
		return isVibrateMode;
	}

	/**
	 * The title bar and fullscreen flags are requested before the content view is set, which the
	 * window feature request needs.
	 */
	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		pre = getSharedPreferences("data1", Context.MODE_PRIVATE);
		editor = pre.edit();
		setContentView(R.layout.settings_main);
		initView();
		loadAd();
	}

	@Override
	protected void onDestroy() {
		// A test flash still running when the screen goes (rotation, or the system after home) ends here.
		if (nf != null)
			nf.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any test flash is stopped before the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (nf != null)
				nf.stop();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	SeekBar.OnSeekBarChangeListener onSeekBar = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Progress p maps to (p+1)*50 ms, for example p=0 gives 50 ms. While a test flasher
			// exists, the new length goes only to it and is neither shown nor saved. The times bar
			// always saves p+1.
			switch (seekBar.getId()) {
			case R.id.sbOnLength:
				if (nf != null)
					nf.set_timeon((progress + 1) * 50);
				else {
					tvOnlength.setText(String.valueOf((progress + 1) * 50)
							+ " ms");
					setOnLength((progress + 1) * 50);
				}
				break;

			case R.id.sbOffLength:
				if (nf != null)
					nf.set_timeoff((progress + 1) * 50);
				else {
					tvOfflength.setText(String.valueOf((progress + 1) * 50)
							+ " ms");
					setOffLength((progress + 1) * 50);
				}
				break;

			case R.id.sbTime:

				tvTime.setText(String.valueOf(progress + 1) + " time(s)");
				setTimes(progress + 1);
				break;
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	/**
	 * Each setter commits at once and synchronously, so every change is on disk before the call
	 * returns.
	 */
	public void setBattery(int battery) {
		this.battery = battery;
		editor.putInt("battery", battery);
		editor.commit();
	}

	public void setCall(boolean isCall) {
		editor.putBoolean("call", isCall);
		editor.commit();
	}

	public void setNormalMode(boolean isNormalMode) {
		this.isNormalMode = isNormalMode;
		editor.putBoolean("nomal", isNormalMode);
		editor.commit();
	}

	public void setOffLength(int smsOff) {
		this.smsOff = smsOff;
		editor.putInt("sms_off", smsOff);
		editor.commit();
	}

	public void setOnLength(int smsOn) {
		this.smsOn = smsOn;
		editor.putInt("sms_on", smsOn);
		editor.commit();
	}

	public void setSMS(boolean isSMS) {
		this.isSMS = isSMS;
		editor.putBoolean("sms", isSMS);
		editor.commit();
	}

	public void setSilentMode(boolean isSilentMode) {
		this.isSilentMode = isSilentMode;
		editor.putBoolean("silent", isSilentMode);
		editor.commit();
	}

	public void setTimes(int smsTimes) {
		this.smsTimes = smsTimes;
		editor.putInt("sms_times", smsTimes);
		editor.commit();
	}

	public void setVibrateMode(boolean isVibrateMode) {
		this.isVibrateMode = isVibrateMode;
		editor.putBoolean("vibrate", isVibrateMode);
		editor.commit();
	}

	/**
	 * Asks for the battery percentage in a dialog with a transparent background, and the soft
	 * keyboard is requested visible.
	 */
	public void showDialogPercent() {

		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.time_setting_dialog);

		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final EditText editText = dialog.findViewById(R.id.etTime);

		TextView btSave = dialog.findViewById(R.id.btSave);

		TextView btCancel = dialog.findViewById(R.id.btCancel);

		btSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Math.abs turns "-20" into 20. Empty or non-numeric text throws
					// NumberFormatException, which is caught, so the dialog stays open and nothing
					// is saved.
					int percent = Math.abs(Integer.parseInt(editText.getText()
							.toString()));
					setBattery(percent);
					tvBatteryPercent.setText(String.valueOf(percent) + "%");
					dialog.dismiss();
				} catch (Exception e) {
					// Invalid input: keep the dialog open
				}

			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Starts the call service only when the master switch is on; stopping is unconditional.
	 */
	public void startCallService() {
		if (isOnOff()) {
			startService(new Intent(SettingActivity.this, CallEvent.class));
		}
	}

	public void startSMSService() {
		if (isOnOff()) {
			startService(new Intent(SettingActivity.this, SMSEvent.class));
		}
	}

	public void stopCallService() {
		stopService(new Intent(SettingActivity.this, CallEvent.class));
	}

	public void stopSMSService() {
		stopService(new Intent(SettingActivity.this, SMSEvent.class));
	}
}
