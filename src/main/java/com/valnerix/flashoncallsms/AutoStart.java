/*
 * Broadcast receiver that reads the "data1" preferences and, if "flash_alert" is on, starts
 * CallEvent when "call" is on and SMSEvent when "sms" is on; any flag missing from the file counts
 * as on.
 */
package com.valnerix.flashoncallsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class AutoStart extends BroadcastReceiver
{
	private static SharedPreferences pre = null;

	public void onReceive(Context context, Intent intent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			pre = context.getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
		}
		
		if (pre.getBoolean("flash_alert", true))
		{
			if (pre.getBoolean("call", true))
			{
				context.startService(new Intent(context, CallEvent.class));
			}
			
			if (pre.getBoolean("sms", true))
			{
				context.startService(new Intent(context, SMSEvent.class));
			}
			
		}
		
		pre = context.getSharedPreferences("data1", Context.MODE_PRIVATE);
	}
}
