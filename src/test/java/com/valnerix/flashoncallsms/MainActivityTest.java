/*
 * Launches the main screen under Robolectric and checks how the power switch, the settings button,
 * the store and policy links and the back key behave. It reads the shared preferences and the
 * queues of started and stopped services and activities kept by the shadows. Each read through
 * getNextStartedService, getNextStoppedService or nextStarted pops one entry, so successive reads
 * see the starts in order, and a null read proves nothing more was queued.
 */
package com.valnerix.flashoncallsms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * The two forms of the store page the app must open: the first for a store app, the second
	 * when no store app can handle it.
	 */
	private static final String STORE_APP = "market://details?id=com.valnerix.flashoncallsms";
	private static final String STORE_WEB = "https://play.google.com/store/apps/details?id=com.valnerix.flashoncallsms";

	private Application app;
	private ShadowApplication shadowApp;
	private SharedPreferences pre;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		pre = app.getSharedPreferences("data1", Context.MODE_PRIVATE);
		// Without a camera flash the app calls System.exit(0).
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	/** Starts the app as the README does: from the manifest's launcher intent. */
	private MainActivity launch() throws Exception
	{
		// Going through the launch intent makes the test fail with a ClassCastException if the
		// manifest's launcher is not MainActivity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume and makes the window visible, so services and ad
		// loads begun in those steps are already queued on return.
		return (MainActivity) Robolectric.buildActivity(cls, launcher).setup().get();
	}

	private String nextStarted(Activity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// View intents carry a URI and explicit ones a component, so one helper serves both; it
		// fails with a NullPointerException when nothing was started.
		return intent.getData() != null ? intent.getData().toString() : intent.getComponent().getClassName();
	}

	@Test
	public void launchStartsEnabledServicesAndLoadsAds() throws Exception
	{
		MainActivity activity = launch();

		assertTrue(((ToggleButton) activity.findViewById(R.id.btPower)).isChecked());
		// With no saved preferences, launch turns alerts on, writes flash_alert true and then
		// starts CallEvent before SMSEvent.
		assertTrue(pre.getBoolean("flash_alert", false));
		assertEquals(CallEvent.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(SMSEvent.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertTrue(activity.interstitial.isLoaded());
	}

	@Test
	public void launchWithAlertsOffStartsNoService() throws Exception
	{
		pre.edit().putBoolean("flash_alert", false).commit();

		MainActivity activity = launch();

		assertFalse(((ToggleButton) activity.findViewById(R.id.btPower)).isChecked());
		assertNull(shadowApp.getNextStartedService());
		// Alerts off still sends CallEvent a stop on launch, and starts nothing.
		assertEquals(CallEvent.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertFalse(pre.getBoolean("flash_alert", true));
	}

	@Test
	public void powerToggleStopsAndStartsServices() throws Exception
	{
		// sms off makes the second toggle start CallEvent alone.
		pre.edit().putBoolean("sms", false).commit();
		MainActivity activity = launch();
		// Drops the starts from launch, so the reads below see only those from the toggle.
		shadowApp.clearStartedServices();
		ToggleButton power = activity.findViewById(R.id.btPower);

		power.performClick();
		assertFalse(pre.getBoolean("flash_alert", true));
		assertEquals("Flash Alert Stop", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.power_button_off, shadowOf(power.getBackground()).getCreatedFromResId());
		assertEquals(CallEvent.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		// Turning alerts off stops SMSEvent as well, even though sms is off.
		assertEquals(SMSEvent.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

		power.performClick();
		assertTrue(pre.getBoolean("flash_alert", false));
		assertEquals("Flash Alert Start", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.power_button_on, shadowOf(power.getBackground()).getCreatedFromResId());
		assertEquals(CallEvent.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		// Null: with sms off, SMSEvent was not started again.
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void settingsOpenAfterTheInterstitialClosesOrAtOnceWithoutOne() throws Exception
	{
		MainActivity activity = launch();
		View setting = activity.findViewById(R.id.setting);

		// An interstitial is loaded: it is shown, and the screen opens when it closes.
		setting.performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted(activity));
		assertFalse(activity.interstitial.isLoaded());

		// The next one is not loaded yet: the screen opens at once.
		setting.performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted(activity));
		// Idling runs the load the app requested after the ad closed, so a fresh interstitial is
		// ready for the next click.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.interstitial.isLoaded());
	}

	@Test
	public void linksOpenStoreAndPolicy() throws Exception
	{
		MainActivity activity = launch();

		activity.findViewById(R.id.more).performClick();
		assertEquals("market://search?q=pub:Sample Developer", nextStarted(activity));
		activity.findViewById(R.id.rate).performClick();
		assertEquals(STORE_APP, nextStarted(activity));
		activity.findViewById(R.id.tvPolicy).performClick();
		assertEquals("https://policy.example/privacy", nextStarted(activity));
	}

	@Test
	public void storeLinksFallBackToTheWebStoreWithoutAStoreApp() throws Exception
	{
		MainActivity activity = launch();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for any intent no
		// activity resolves. Only the two web intents registered below can start, so the store-app
		// intents fail and the app must fall back.
		shadowApp.checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB)), browser);
		String moreWeb = "https://play.google.com/store/search?q=pub:Sample Developer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(moreWeb)), browser);

		activity.findViewById(R.id.rate).performClick();
		assertEquals(STORE_WEB, nextStarted(activity));
		activity.findViewById(R.id.more).performClick();
		assertEquals(moreWeb, nextStarted(activity));
	}

	@Test
	public void backKeyShowsExitDialogWhoseRateOpensTheStore() throws Exception
	{
		MainActivity activity = launch();

		// True means the key was consumed: the activity stays open with the exit dialog showing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());

		dialog.findViewById(R.id.rate_btn).performClick();
		// The rate button closes the dialog before it opens the store app.
		assertFalse(dialog.isShowing());
		assertEquals(STORE_APP, nextStarted(activity));
	}
}
