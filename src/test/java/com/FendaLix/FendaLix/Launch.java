package com.FendaLix.FendaLix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a phone would, on Robolectric with the App stand-in, which prints each call that reaches the
 * App: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start()
    {
	// External storage is mounted and holds Android/data, as on a phone
	ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();

	ActivityController<FendaLix> controller = Robolectric.buildActivity(FendaLix.class).setup();
	PalmScreen screen = controller.get().screen;
	for (SurfaceHolder.Callback callback : shadowOf(screen).getFakeSurfaceHolder().getCallbacks())
	    callback.surfaceCreated(screen.getHolder());
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	controller.pause().stop().destroy();
    }
}
