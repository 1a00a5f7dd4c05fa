/*
 * Runs FendaLix once, from start to teardown, so its printed calls can be watched.
 */
package com.FendaLix.FendaLix;

import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;

import org.junit.Test;

/**
 * Starts the app as a phone would, on Robolectric with the App stand-in, which prints each call that reaches the
 * App: mvn -q test -Dtest=Launch
 */
public class Launch extends AppTestBase
{
    @Test
    public void run()
    {
	start();
	// Robolectric never creates the surface itself, so each holder callback is told by hand, which
	// lets PalmScreen report its surface as created.
	for (SurfaceHolder.Callback callback : shadowOf(app.screen).getFakeSurfaceHolder().getCallbacks())
	    callback.surfaceCreated(app.screen.getHolder());
	// Gives posted and delayed work one second of looper time before teardown.
	idle(1000);
	controller.pause().stop().destroy();
    }
}
