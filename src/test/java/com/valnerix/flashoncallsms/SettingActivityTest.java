/*
 * Opens the settings screen under Robolectric, with TorchShadow in place of the camera. It checks
 * that each control loads and saves its value, and that the test flash starts and stops the torch,
 * by reading the shared preferences, the switch image levels, the label texts and the service
 * queues. Switch images show level 1 for on and 0 for off. The two length bars map as ms = 50 ×
 * (progress + 1) and the count bar as times = progress + 1.
 */
package com.valnerix.flashoncallsms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchShadow.class)
public class SettingActivityTest
{
	private Application app;
	private ShadowApplication shadowApp;
	private SharedPreferences pre;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		pre = app.getSharedPreferences("data1", Context.MODE_PRIVATE);
		// The torch record is static; clearing it keeps another test's modes out of blinks() and
		// ended().
		TorchShadow.modes.clear();
		TorchShadow.last = null;
	}

	private SettingActivity open()
	{
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static int level(SettingActivity activity, int id)
	{
		// Switch state is read from the drawable level, since the switches are images with no
		// checked flag.
		return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
	}

	private static String text(SettingActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTheSavedValues()
	{
		// Each value sits on a whole bar step: 200 ms is 50 × (3 + 1), so progress 3; 300 ms gives
		// progress 5; 4 times gives progress 3.
		pre.edit().putInt("sms_on", 200).putInt("sms_off", 300).putInt("sms_times", 4).putInt("battery", 20)
				.putBoolean("call", false).commit();

		SettingActivity activity = open();

		assertEquals("200 ms", text(activity, R.id.tvOnLength));
		assertEquals("300 ms", text(activity, R.id.tvOffLength));
		assertEquals("4 time(s)", text(activity, R.id.tvTime));
		assertEquals("20%", text(activity, R.id.tvBatteryPercent));
		assertEquals(3, ((SeekBar) activity.findViewById(R.id.sbOnLength)).getProgress());
		assertEquals(5, ((SeekBar) activity.findViewById(R.id.sbOffLength)).getProgress());
		assertEquals(3, ((SeekBar) activity.findViewById(R.id.sbTime)).getProgress());
		// call was saved off; sms was not written and so shows on.
		assertEquals(0, level(activity, R.id.ivCallOnOff));
		assertEquals(1, level(activity, R.id.ivSMSOnOff));
		// Putting the saved values onto the bars when the screen opens must not write a different
		// value back.
		assertEquals(200, pre.getInt("sms_on", 0));
	}

	@Test
	public void callSwitchFlipsSavesAndStopsOrStartsCallEvent()
	{
		SettingActivity activity = open();

		activity.findViewById(R.id.ivCallOnOff).performClick();
		// An unset call switch is on by default, so the first click turns it off.
		assertEquals(0, level(activity, R.id.ivCallOnOff));
		assertFalse(pre.getBoolean("call", true));
		assertEquals(CallEvent.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

		activity.findViewById(R.id.ivCallOnOff).performClick();
		assertEquals(1, level(activity, R.id.ivCallOnOff));
		assertTrue(pre.getBoolean("call", false));
		assertEquals(CallEvent.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void callSwitchStartsNothingWhileAlertsAreOff()
	{
		// With flash_alert off, the call switch still saves its value but must leave CallEvent
		// unstarted.
		pre.edit().putBoolean("flash_alert", false).putBoolean("call", false).commit();
		SettingActivity activity = open();

		activity.findViewById(R.id.ivCallOnOff).performClick();
		assertTrue(pre.getBoolean("call", false));
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void smsSwitchFlipsWhenTheInterstitialClosesOrAtOnceWithoutOne()
	{
		SettingActivity activity = open();
		assertTrue(activity.interstitial.isLoaded());

		activity.findViewById(R.id.ivSMSOnOff).performClick();
		assertEquals(0, level(activity, R.id.ivSMSOnOff));
		assertFalse(pre.getBoolean("sms", true));
		assertEquals(SMSEvent.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		// show() used up the ad, so the second click finds none loaded and flips at once; the idle
		// below then runs the reload.
		assertFalse(activity.interstitial.isLoaded());

		activity.findViewById(R.id.ivSMSOnOff).performClick();
		assertEquals(1, level(activity, R.id.ivSMSOnOff));
		assertTrue(pre.getBoolean("sms", false));
		assertEquals(SMSEvent.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.interstitial.isLoaded());
	}

	@Test
	public void ringerModeSwitchesFlipAndSave()
	{
		SettingActivity activity = open();
		int[] ids = {R.id.ivNormalMode, R.id.ivVibrateMode, R.id.ivSilentMode};
		// Preference keys as the app writes them, paired with the ids by index; each is passed as
		// the assert message so that a failure names its switch.
		String[] keys = {"nomal", "vibrate", "silent"};

		for (int i = 0; i < ids.length; i++)
		{
			activity.findViewById(ids[i]).performClick();
			// Each mode is on by default, so the first click gives level 0 and the second gives 1.
			assertEquals(keys[i], 0, level(activity, ids[i]));
			assertFalse(keys[i], pre.getBoolean(keys[i], true));
			activity.findViewById(ids[i]).performClick();
			assertEquals(keys[i], 1, level(activity, ids[i]));
			assertTrue(keys[i], pre.getBoolean(keys[i], false));
		}
	}

	/**
	 * Opens the dialog and types the input, leaving the save or cancel click to the caller.
	 */
	private Dialog batteryDialog(SettingActivity activity, String input)
	{
		activity.findViewById(R.id.tvBattery).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etTime)).setText(input);
		return dialog;
	}

	@Test
	public void batteryDialogSavesTheNumberWithoutItsSign()
	{
		SettingActivity activity = open();
		Dialog dialog = batteryDialog(activity, "-30");

		dialog.findViewById(R.id.btSave).performClick();
		assertFalse(dialog.isShowing());
		// The minus sign is dropped: "-30" saves 30 and shows 30%.
		assertEquals(30, pre.getInt("battery", 0));
		assertEquals("30%", text(activity, R.id.tvBatteryPercent));
	}

	@Test
	public void batteryDialogKeepsOpenOnEmptyInputAndCancelCloses()
	{
		SettingActivity activity = open();
		Dialog dialog = batteryDialog(activity, "");

		dialog.findViewById(R.id.btSave).performClick();
		assertTrue(dialog.isShowing());
		// contains, rather than getInt, shows that nothing at all was written, not even a default.
		assertFalse(pre.contains("battery"));

		dialog.findViewById(R.id.btCancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(pre.contains("battery"));
	}

	@Test
	public void seekBarsSaveTheirValues()
	{
		SettingActivity activity = open();

		((SeekBar) activity.findViewById(R.id.sbOnLength)).setProgress(3);
		((SeekBar) activity.findViewById(R.id.sbOffLength)).setProgress(0);
		((SeekBar) activity.findViewById(R.id.sbTime)).setProgress(4);

		// setProgress from code saves too, so the listener must not require a user change:
		// progress 3 saves 50 × 4 = 200 ms, 0 saves 50 ms, and 4 saves 5 times.
		assertEquals(200, pre.getInt("sms_on", 0));
		assertEquals("200 ms", text(activity, R.id.tvOnLength));
		assertEquals(50, pre.getInt("sms_off", 0));
		assertEquals("50 ms", text(activity, R.id.tvOffLength));
		assertEquals(5, pre.getInt("sms_times", 0));
		assertEquals("5 time(s)", text(activity, R.id.tvTime));
	}

	@Test
	public void testFlashBlinksTheTorchUntilStop() throws Exception
	{
		// Lengths of 50 ms bring two blinks well within await's limit of about five seconds.
		pre.edit().putInt("sms_on", 50).putInt("sms_off", 50).commit();
		SettingActivity activity = open();
		TextView start = activity.findViewById(R.id.tvTestOn);
		TextView stop = activity.findViewById(R.id.tvTestOff);
		SeekBar onLength = activity.findViewById(R.id.sbOnLength);

		start.performClick();
		TorchShadow.await(() -> TorchShadow.blinks() >= 2);
		assertFalse(start.isEnabled());
		assertTrue(stop.isEnabled());
		assertEquals(activity.getColor(R.color.white), stop.getCurrentTextColor());
		assertFalse(onLength.isEnabled());
		// During the test, a new length goes to the running flasher only.
		onLength.setProgress(5);
		// Progress 5 would save 300 ms, yet the saved value and the label stay at 50.
		assertEquals(50, pre.getInt("sms_on", 0));
		assertEquals("50 ms", text(activity, R.id.tvOnLength));

		stop.performClick();
		// Checked with no wait, so the stop click must return only once the torch is off and the
		// camera released.
		assertTrue(TorchShadow.ended());
		assertTrue(start.isEnabled());
		assertFalse(stop.isEnabled());
		assertEquals(activity.getColor(R.color.white), start.getCurrentTextColor());
		assertTrue(onLength.isEnabled());
	}

	@Test
	public void backStopsTheTestFlashAndCloses() throws Exception
	{
		SettingActivity activity = open();
		activity.findViewById(R.id.tvTestOn).performClick();
		TorchShadow.await(() -> TorchShadow.blinks() >= 1);

		activity.findViewById(R.id.btBack).performClick();
		assertTrue(TorchShadow.ended());
		assertTrue(activity.isFinishing());

		SettingActivity other = open();
		// 4 is KEYCODE_BACK; the event passed is null, so the back handling must not read it.
		assertTrue(other.onKeyDown(4, null));
		assertTrue(other.isFinishing());

		// Leaving by home or rotation stops it once the screen is destroyed.
		ActivityController<SettingActivity> left = Robolectric.buildActivity(SettingActivity.class).setup();
		// Cleared so that blinks() counts only this third run.
		TorchShadow.modes.clear();
		left.get().findViewById(R.id.tvTestOn).performClick();
		TorchShadow.await(() -> TorchShadow.blinks() >= 1);
		// No back press is made here, so the stop must come from one of these lifecycle callbacks.
		left.pause().stop().destroy();
		assertTrue(TorchShadow.ended());
	}
}
