/*
 * Service that starts a Notify_FlashOn while the phone rings and stops it when the call is
 * answered or ends. Its inner receiver reloads the "data1" settings into a static field on each
 * broadcast and records the battery level from battery broadcasts. On a ringing state it checks
 * whether the current ringer mode is enabled before calling startThread. startThread builds the
 * Notify_FlashOn once from the saved on and off values and after that only restarts it. Either way
 * it runs only while the battery level is above the saved minimum.
 */
package com.valnerix.flashoncallsms;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallEvent extends Service
{
	private int smsOn, smsOff;
	private Notify_FlashOn nf;
	/**
	 * Battery level from the last BATTERY_CHANGED extra, or 0 before one arrives.
	 */
	private int mBattery;
	private static SharedPreferences pre;

	private final BroadcastReceiver receiver = new PhoneStateReceiver();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("android.intent.action.PHONE_STATE");
		// BATTERY_CHANGED is sticky, so registering delivers the current level at once rather than
		// at the next change.
		filter.addAction("android.intent.action.BATTERY_CHANGED");
		
		registerReceiver(receiver, filter);
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		if (nf != null)
		{
			nf.stop();
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public int getCallOn()
	{
		smsOn = pre.getInt("sms_on", 500);
		return smsOn;
	}

	public int getCallOff()
	{
		smsOff = pre.getInt("sms_off", 500);
		return smsOff;
	}

	public int getBattery()
	{
		return pre.getInt("battery", 0);
	}

	public boolean isNormalMode()
	{
		return pre.getBoolean("nomal", true);
	}

	public boolean isSilentMode()
	{
		return pre.getBoolean("silent", true);
	}

	public boolean isVibrateMode()
	{
		return pre.getBoolean("vibrate", true);
	}
	
	private void startThread()
	{
		if (nf == null)
		{
			// The third argument is 0 here, while SMSEvent passes its saved sms_times value.
			nf = new Notify_FlashOn(getCallOn(), getCallOff(), 0);
			// Example: level 40 with a saved minimum of 15 starts it; level 10 does not, though nf
			// stays built for a later ring.
			if (mBattery > getBattery())
			{
				new Thread(nf).start();
			}
		}
		else if (nf != null && !nf.isRunning())
		{
			if (mBattery > getBattery())
			{
				nf.start();
			}
		}
	}

	class PhoneStateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Strictly above HONEYCOMB, so on that level and below every broadcast is ignored.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			{
				pre = getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

				String action = intent.getAction();
				
				if ("android.intent.action.BATTERY_CHANGED".equals(action))
				{
					mBattery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				}

				if (action.equals("android.intent.action.PHONE_STATE"))
				{
					if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE))
					{
						if (nf != null && nf.isRunning())
						{
							nf.stop();
						}
					}
					else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING))
					{
						// The ringer mode picks the flag that gates the flash: silent uses
						// "silent", vibrate uses "vibrate", normal uses "nomal".
						if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
						{
							if (BuildConfig.DEBUG) Log.e("Ringer 0", "Yuuuupp");
							if (isSilentMode())
							{
								if (BuildConfig.DEBUG) Log.e("Ringer 0 thread", "Yuuuupp");
								startThread();
							}
						}
						else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
						{
							if (isVibrateMode())
							{
								if (BuildConfig.DEBUG) Log.e("Ringer 1", "Yuuuupp");
								if (BuildConfig.DEBUG) Log.e("Ringer 1 thread", "Yuuuupp");
								startThread();
							}
						}
						else if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
						{
							if (isNormalMode())
							{
								if (BuildConfig.DEBUG) Log.e("Ringer 2 thread", "Yuuuupp");
								startThread();
							}
						}
					}
					else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
					{
						if (nf != null && nf.isRunning())
						{
							nf.stop();
						}
					}
				}
			}
		}
	}
}
