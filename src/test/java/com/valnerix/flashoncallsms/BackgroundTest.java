/*
 * Drives the call, SMS and boot receivers with real broadcasts under Robolectric, with TorchShadow
 * standing in for the camera so each test can read the flash modes the app sets. Each test writes
 * preferences, builds a service, sends battery and phone-state broadcasts through send, then
 * either waits on the torch record or checks which services were queued to start.
 */
package com.valnerix.flashoncallsms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchShadow.class)
public class BackgroundTest
{
	private Application app;
	private SharedPreferences pre;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		pre = app.getSharedPreferences("data1", Context.MODE_PRIVATE);
		// modes and last are static and outlive a test; without this reset, blinks() would count
		// an earlier test's torch and ended() could look at its released camera.
		TorchShadow.modes.clear();
		TorchShadow.last = null;
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent);
		// Idling the main looper runs the receivers before send returns, so the next broadcast or
		// assertion sees their effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void battery(int level)
	{
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
	}

	private void phone(String state)
	{
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	@Test
	public void ringingBlinksUntilIdleOrOffhook() throws Exception
	{
		// Lengths of 50 ms keep two blinks well inside await's limit of 100 polls 50 ms apart.
		pre.edit().putInt("sms_on", 50).putInt("sms_off", 50).commit();
		CallEvent service = Robolectric.buildService(CallEvent.class).create().get();
		battery(50);

		phone(TelephonyManager.EXTRA_STATE_RINGING);
		TorchShadow.await(() -> TorchShadow.blinks() >= 2);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		// Checked right after the broadcast with no wait, so the flasher must be off and its
		// camera released before the receiver returns.
		assertTrue(TorchShadow.ended());

		TorchShadow.modes.clear();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		TorchShadow.await(() -> TorchShadow.blinks() >= 2);
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(TorchShadow.ended());
		service.onDestroy();
	}

	@Test
	public void ringingBlinksNothingAtTheBatteryThresholdOrWithTheModeSwitchOff() throws Exception
	{
		// A threshold of 50 with a level of 50 must blink nothing, so a level equal to the
		// threshold counts as too low; vibrate off covers the second ring.
		pre.edit().putInt("battery", 50).putBoolean("vibrate", false).commit();
		Robolectric.buildService(CallEvent.class).create();

		battery(50);
		phone(TelephonyManager.EXTRA_STATE_RINGING);

		battery(80);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		Thread.sleep(300);
		assertTrue(TorchShadow.modes.isEmpty());
	}

	@Test
	public void smsBlinksSmsTimesOnce() throws Exception
	{
		Robolectric.buildService(SMSEvent.class).create();
		battery(50);

		// No sms_ preferences are written, so the three blinks asserted below come from the app's
		// defaults.
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		TorchShadow.await(TorchShadow::ended);
		Thread.sleep(300);
		assertEquals(3, TorchShadow.blinks());
	}

	@Test
	public void bootStartsTheEnabledServices()
	{
		ShadowApplication shadowApp = shadowOf(app);
		pre.edit().putBoolean("sms", false).commit();

		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(CallEvent.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertNull(shadowApp.getNextStartedService());

		// flash_alert off outweighs sms on, so this boot starts no service at all.
		pre.edit().putBoolean("flash_alert", false).putBoolean("sms", true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowApp.getNextStartedService());
	}
}
