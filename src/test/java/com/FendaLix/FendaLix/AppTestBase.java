/*
 * Base for the Robolectric tests. Before each test it resets static state that survives between
 * tests, marks external storage as mounted and creates the app folder's parent. start builds the
 * FendaLix activity through its full setup, idle runs the paused main looper for a given time, and
 * takeCalls reads and empties the calls recorded by ShadowFendaLix.
 */
package com.FendaLix.FendaLix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.FendaLix.stubs.ShadowFendaLix;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts FendaLix on a phone with external storage, as the first start after installing, and reads what reached
 * the App stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    ActivityController<FendaLix> controller;
    FendaLix app;
    File appFolder;

    @Before
    public void mountStorageBeforeFirstStart()
    {
	// Globals and the App stand-in outlive a test in the same sandbox
	ShadowFendaLix.reset();
	Globals.dialogMonitor = null;
	Globals.dialogMessage = null;
	Globals.keyboardEnabled = false;
	Globals.externalStorageStatusChange = null;
	Globals.bluetoothDiscoveryResult = null;
	Globals.bluetoothDiscoveryActive = false;
	Globals.currentBestLocation = null;
	ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	// Only the parent is made, so the app folder itself does not exist when the activity first
	// starts.
	appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.PelviRen.FormsIndustrial");
	appFolder.getParentFile().mkdirs();
    }

    void start()
    {
	// setup runs create, start, postCreate, resume and visible, so app is fully resumed when this
	// returns.
	controller = Robolectric.buildActivity(FendaLix.class).setup();
	app = controller.get();
    }

    static void idle(long milliseconds)
    {
	// Advances the main looper's clock by the given time and runs whatever falls due, delayed
	// posts included.
	shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The calls that reached the App whose names start so, oldest first; forgets all calls. */
    static List<String> takeCalls(String name)
    {
	List<String> found = new ArrayList<String>();
	for (String call : ShadowFendaLix.calls)
	    if (call.startsWith(name))
		found.add(call);
	// Clears every call, not only the matching ones, so takeCalls("") simply empties the record
	// before a step.
	ShadowFendaLix.calls.clear();
	return found;
    }
}
