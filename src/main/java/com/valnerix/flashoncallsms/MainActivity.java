/*
 * Main screen that switches the flash alert on and off with a power toggle and stores that choice
 * as "flash_alert" in the "data1" preferences. It starts or stops CallEvent and SMSEvent to match,
 * starting each only if its "call" or "sms" flag is on. onCreate checks for a camera flash, loads
 * a banner and an interstitial ad, and brings the services in line with the saved state. The
 * settings icon shows the interstitial when one is loaded and opens SettingActivity after it
 * closes, or at once otherwise. The back key opens an exit and rate dialog instead of leaving.
 */
package com.valnerix.flashoncallsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity
{
	private ImageView ivSetting, ivMore, rate;
	private boolean isCall, isSMS, isOnOff;
	private ToggleButton btPower;
	
	private static SharedPreferences pre;
	private SharedPreferences.Editor editor;
	
	InterstitialAd interstitial;
	/**
	 * View id of the last click that reached the interstitial branch; onAdClosed reads it to pick
	 * the screen to open after the ad.
	 */
	public static int id = 0;
	
	View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.setting:
					// Saved before the ad shows, since onAdClosed runs later and has no other way
					// to know which click led there.
					id = v.getId();
					if (interstitial != null && interstitial.isLoaded())
					{
						interstitial.show();
					}
					else
					{
						startActivity(new Intent(MainActivity.this, SettingActivity.class));
					}
					break;
				case R.id.more:
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://search?q=pub:Sample Developer"));
					// The market: link opens the store app; without one, ActivityNotFoundException
					// sends the user to the https store page instead.
					try
					{
						startActivity(i);
					}
					catch (ActivityNotFoundException e)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Sample Developer")));
					}
					break;
				case R.id.rate:
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
					}
					catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
					}
					break;
				case R.id.btPower:
					// The toggle has already flipped when onClick runs, so unchecked means the
					// user just turned alerts off.
					if (!btPower.isChecked())
					{
						setOnOff(false);
						btPower.setBackgroundResource(R.drawable.power_button_off);
						// Both services are stopped whatever their flags, while turning on starts
						// only the ones whose flag is set.
						stopCallService();
						stopSMSService();
						Toast.makeText(getApplicationContext(), "Flash Alert Stop", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "Flash Alert Start", Toast.LENGTH_SHORT).show();
						setOnOff(true);
						btPower.setBackgroundResource(R.drawable.power_button_on);
						if (isCall())
							startCallService();
						if (isSMS())
							startSMSService();
					}
					break;
			}
		}
	};
	
	public void loadAd()
	{
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// The banner stays GONE, taking no layout space, until onAdLoaded makes it visible.
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener()
		{
			public void onAdLoaded()
			{
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
	    
	    //Prepare the Interstitial Ad
	    interstitial = new InterstitialAd(MainActivity.this);
	    // Insert the Ad Unit ID
	    interstitial.setAdUnitId(getString(R.string.admob_inter));
	   
	    interstitial.loadAd(new AdRequest.Builder().build());
		
		//Prepare an Interstitial Ad Listener
	    interstitial.setAdListener(new AdListener()
	    {
	        // Runs after the interstitial is dismissed: it opens SettingActivity if a settings
	        // click showed it, then loads a fresh ad so the next click can show one.
	        public void onAdClosed()
	        {
	            // Open the screen whose click showed the ad
	            switch (id)
	            {
	            	case R.id.setting:
	            		startActivity(new Intent(MainActivity.this, SettingActivity.class));
	            		break;
	            }
	            
	            
	            // Load the interstitial ad again
	            requestNewInterstitial();
	        }
	    });
	}
	
	private void requestNewInterstitial()
	{
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int passedKeyCode = keyCode;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Hand another key on, so the back key only opens the exit dialog
			passedKeyCode = KeyEvent.KEYCODE_1;
			// A new dialog is built on each back press; exit ends the activity and then the
			// process, and rate opens the store page.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.exit_dialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			Button exit_btn	= dialog.findViewById(R.id.exit_btn);
			Button rate_btn	= dialog.findViewById(R.id.rate_btn);
			
			exit_btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
					moveTaskToBack(true);
					System.exit(0);
				}
			});
			
			rate_btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
					}
					catch (ActivityNotFoundException e)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
					}
				}
			});
			dialog.show();
		}
		// The back key is handled here; any other key is handled as super says, so volume keys still work.
		return super.onKeyDown(passedKeyCode, event) || keyCode == KeyEvent.KEYCODE_BACK;
	}

	private void init()
	{
		ivSetting = findViewById(R.id.setting);
		ivSetting.setOnClickListener(onClick);
		ivMore = findViewById(R.id.more);
		ivMore.setOnClickListener(onClick);
		rate = findViewById(R.id.rate);
		rate.setOnClickListener(onClick);
	}

	public void startCallService()
	{
		startService(new Intent(MainActivity.this, CallEvent.class));
	}

	public void stopCallService()
	{
		stopService(new Intent(MainActivity.this, CallEvent.class));
	}

	public void startSMSService()
	{
		startService(new Intent(MainActivity.this, SMSEvent.class));
	}

	public void stopSMSService()
	{
		stopService(new Intent(MainActivity.this, SMSEvent.class));
	}

	public void checkHasFlash()
	{
		// Without a camera flash the app shows a toast and ends its process.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
			Toast.makeText(getApplicationContext(), "This device has no Flash!", Toast.LENGTH_LONG).show();
			finish();
			System.exit(0);
		}
	}

	public boolean isCall()
	{
		// A missing key counts as true, as in AutoStart.
		isCall = pre.getBoolean("call", true);
		return isCall;
	}

	public boolean isOnOff()
	{
		return pre.getBoolean("flash_alert", true);
	}

	public boolean isSMS()
	{
		isSMS = pre.getBoolean("sms", true);
		return isSMS;
	}

	@SuppressLint("CommitPrefEdits")
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so these run ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		// pre and editor must be set before isOnOff, isCall, isSMS or setOnOff is called, since
		// each of them goes through these.
		pre = getSharedPreferences("data1", Context.MODE_PRIVATE);
		editor = pre.edit();

		setContentView(R.layout.callsms_main);
		checkHasFlash();
		loadAd();
		
		TextView tvPolicy = findViewById(R.id.tvPolicy);
		
		tvPolicy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy"));
				startActivity(browserIntent);
			}
		});

		btPower = findViewById(R.id.btPower);
		btPower.setOnClickListener(onClick);

		// Restores the toggle from "flash_alert"; the key defaults to true, so a first launch
		// starts in the on state.
		btPower.setChecked(isOnOff());

		if (btPower.isChecked())
		{
			if (BuildConfig.DEBUG) Log.e("btnPower sts start onCreate", "Checked");
			// Writes the value back, so on a first launch the default becomes a stored true that
			// AutoStart then reads.
			setOnOff(true);
			if (isCall())
			{
				if (BuildConfig.DEBUG) Log.e("Call Service sts onCreate", "Start");
				startCallService();
			}

			if (isSMS())
			{
				if (BuildConfig.DEBUG) Log.e("SMS Service sts onCreate", "Start");
				startSMSService();
			}
		}
		else if (!btPower.isChecked())
		{
			if (BuildConfig.DEBUG) Log.e("btnPower sts start onCreate", "UnChecked");
			// stopService on a service that is not running has no effect, so this only matters
			// when one is still running.
			stopCallService();
			stopSMSService();
			setOnOff(false);
		}
		init();
	}
	
	public void setOnOff(boolean on)
	{
		isOnOff = on;
		editor.putBoolean("flash_alert", on);
		// commit writes synchronously before returning, so a later read of the file by another
		// component sees the new flag.
		editor.commit();
	}
}
