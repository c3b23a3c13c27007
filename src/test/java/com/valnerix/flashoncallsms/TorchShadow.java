package com.valnerix.flashoncallsms;

import android.hardware.Camera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Test shadow of the camera: records each flash mode set, so that the tests can watch the torch. */
@Implements(Camera.class)
public class TorchShadow extends ShadowCamera
{
	static final List<String> modes = new CopyOnWriteArrayList<>();
	static volatile TorchShadow last;

	@Implementation
	protected void setParameters(Camera.Parameters parameters)
	{
		last = this;
		modes.add(parameters.getFlashMode());
		super.setParameters(parameters);
	}

	static long blinks()
	{
		return modes.stream().filter(Camera.Parameters.FLASH_MODE_TORCH::equals).count();
	}

	/** Whether a run has ended: its camera is released with the torch off. */
	static boolean ended()
	{
		return last != null && last.isReleased() && Camera.Parameters.FLASH_MODE_OFF.equals(modes.get(modes.size() - 1));
	}

	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean())
		{
			throw new AssertionError("timed out");
		}
	}
}
