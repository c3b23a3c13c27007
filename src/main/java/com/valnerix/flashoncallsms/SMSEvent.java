/*
 * Service that starts a Notify_FlashOn when an SMS_RECEIVED broadcast arrives, built from the
 * saved on, off and sms_times values in the "data1" preferences. Its receiver reloads those
 * settings into a static field on each broadcast and records the battery level from battery
 * broadcasts. startThread runs it only while that level is above the saved minimum, building it
 * once and restarting it afterwards.
 */
package com.valnerix.flashoncallsms;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

public class SMSEvent extends Service
{
   /**
    * Last battery level from BATTERY_CHANGED, 0 until one arrives; as a sticky broadcast it comes
    * right after registering.
    */
   private int battery;
   private Notify_FlashOn nf;
   private static SharedPreferences pre;
   
   private final BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
    	 if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
         {
    	 pre = getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
    	 
    	 String action = intent.getAction();
    	 
    	 if ("android.intent.action.BATTERY_CHANGED".equals(action))
		 {
    		 battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		 }
         if (action.equals("android.provider.Telephony.SMS_RECEIVED"))
         {
        	 // Ringer mode is not checked here: each enabled flag calls startThread on its own.
        	 // With all three on, as by default, one message calls it three times, and the later
        	 // calls act only if nf is not running.
        	 if (isNormalMode())
        	 {
        		 startThread();
        	 }
        	 if (isSilentMode())
        	 {
        		 startThread();
        	 }
        	 if (isVibrateMode())
        	 {
        		 startThread();
        	 }
         }
         }
      }
   };

   public IBinder onBind(Intent intent)
   {
      return null;
   }
   
   public void onCreate()
   {
	   IntentFilter filter = new IntentFilter();
	   
	   filter.addAction("android.provider.Telephony.SMS_RECEIVED");
	   filter.addAction("android.intent.action.BATTERY_CHANGED");
	   
      registerReceiver(receiver, filter);
      super.onCreate();
   }
   
   public void onDestroy()
   {
	   unregisterReceiver(receiver);
	   super.onDestroy();
   }
   
   public int getSmsOn()
	{
		return pre.getInt("sms_on", 500);
	}
	
	public int getSmsOff()
	{
		return pre.getInt("sms_off", 500);
	}
	
	public int getSmsTimes()
	{
		return pre.getInt("sms_times", 3);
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
	
	public void startThread()
	{
		if (nf == null)
		{
			nf = new Notify_FlashOn(getSmsOn(), getSmsOff(), getSmsTimes());
			if (battery > getBattery())
			{
			new Thread(nf).start();
			}
		}
		else if (nf != null && !nf.isRunning())
		{
			if (battery > getBattery())
			{
			nf.start();
			}
		}
	}
}
