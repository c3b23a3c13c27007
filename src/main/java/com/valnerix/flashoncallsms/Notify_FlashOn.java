package com.valnerix.flashoncallsms;

import android.hardware.Camera;

/**
 * Blinks the camera torch: on for timeOn ms, off for timeOff ms, "times" times, or until stop()
 * when times is 0. Runs as a Runnable on the caller's thread, or again on a new thread through
 * start(); only one run goes on at a time, and a run ends with the torch off and the camera
 * released.
 */
public class Notify_FlashOn implements Runnable
{
	private volatile int timeOn, timeOff;
	private final int times;
	// The thread of the run going on, null when none.
	private Thread worker;

	public Notify_FlashOn(int timeOn, int timeOff, int times)
	{
		this.timeOn = timeOn;
		this.timeOff = timeOff;
		this.times = times;
	}

	@Override
	public void run()
	{
		synchronized (this)
		{
			if (worker != null)
			{
				return;
			}
			worker = Thread.currentThread();
		}
		blink();
	}

	public synchronized void start()
	{
		if (worker == null)
		{
			worker = new Thread(this::blink);
			worker.start();
		}
	}

	/**
	 * Ends the run at once; returns when the torch is off.
	 */
	public void stop()
	{
		Thread running;
		synchronized (this)
		{
			running = worker;
			worker = null;
			notifyAll();
		}
		if (running != null && running != Thread.currentThread())
		{
			try
			{
				running.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return worker != null;
	}

	public void set_timeon(int timeOn)
	{
		this.timeOn = timeOn;
	}

	public void set_timeoff(int timeOff)
	{
		this.timeOff = timeOff;
	}

	private void blink()
	{
		Thread me = Thread.currentThread();
		Camera camera = null;
		try
		{
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			for (int n = 0; (times == 0 || n < times) && pause(me, 0); n++)
			{
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
				pause(me, timeOn);
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				pause(me, timeOff);
			}
		}
		catch (InterruptedException e)
		{
			me.interrupt();
		}
		finally
		{
			if (camera != null)
			{
				camera.release();
			}
			synchronized (this)
			{
				if (worker == me)
				{
					worker = null;
				}
			}
		}
	}

	/**
	 * Waits ms milliseconds, less when the run is stopped; false once it is.
	 */
	private synchronized boolean pause(Thread me, int ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; worker == me && left > 0; left = end - System.currentTimeMillis())
		{
			wait(left);
		}
		return worker == me;
	}
}
