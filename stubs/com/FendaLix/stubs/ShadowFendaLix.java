/*
 * Stand-in for the native App library libFendaLix.so, which can't be had here: a Robolectric shadow of the
 * native methods of FendaLix that the Java side calls. It runs no PalmOS program and draws nothing; it records
 * each call it gets as a line of text and prints it, so that a run or a test can see what reached the App.
 */
package com.FendaLix.stubs;

import android.graphics.Bitmap;

import com.FendaLix.FendaLix.FendaLix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(FendaLix.class)
public class ShadowFendaLix extends ShadowActivity
{
    /** Every call that reached the App, oldest first. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** What the App answers; a test may set them. reset() clears them and the calls. */
    public static boolean kbdCharEnqueued = false;
    public static boolean alwaysShowScreenScroll = false;
    public static int editYPosition = 0;
    private static final ReentrantLock screenLock = new ReentrantLock();

    public static void reset()
    {
	calls.clear();
	kbdCharEnqueued = false;
	alwaysShowScreenScroll = false;
	editYPosition = 0;
    }

    private static void record(String name, Object... args)
    {
	StringBuilder line = new StringBuilder(name).append('(');
	for (int i = 0; i < args.length; i++)
	    line.append(i > 0 ? ", " : "").append(args[i]);
	calls.add(line.append(')').toString());
	System.out.println("App: " + line);
    }

    @Implementation
    protected boolean alwaysShowScreenScroll()
    {
	record("alwaysShowScreenScroll");
	return alwaysShowScreenScroll;
    }

    @Implementation
    protected void screenNeedsRefresh()
    {
	record("screenNeedsRefresh");
    }

    @Implementation
    protected int getEditYPosition()
    {
	record("getEditYPosition");
	return editYPosition;
    }

    @Implementation
    protected void inboxFileCreated(String pathname)
    {
	record("inboxFileCreated", pathname);
    }

    @Implementation
    protected boolean lockScreenBitmap()
    {
	record("lockScreenBitmap");
	return screenLock.tryLock();
    }

    @Implementation
    protected void unlockScreenBitmap()
    {
	record("unlockScreenBitmap");
	screenLock.unlock();
    }

    @Implementation
    protected void startAppThread(Bitmap screenBitmap, String modulePath, String dbPath, String extPath,
	String deviceID, String packageName, int memoryClass, String androidVersion)
    {
	record("startAppThread", screenBitmap.getWidth() + "x" + screenBitmap.getHeight(), modulePath, dbPath, extPath,
	    deviceID, packageName, memoryClass, androidVersion);
    }

    @Implementation
    protected void externalStorageInserted(boolean storageInserted)
    {
	record("externalStorageInserted", storageInserted);
    }

    @Implementation
    protected void penDown(int x, int y)
    {
	record("penDown", x, y);
    }

    @Implementation
    protected void penUp()
    {
	record("penUp");
    }

    @Implementation
    protected void penMove(int x, int y)
    {
	record("penMove", x, y);
    }

    @Implementation
    protected void enqueueKey(int chr, int vchr, int modifiers)
    {
	record("enqueueKey", chr, vchr, modifiers);
    }

    @Implementation
    protected boolean kbdCharEnqueued()
    {
	record("kbdCharEnqueued");
	return kbdCharEnqueued;
    }

    @Implementation
    protected void bluetoothDiscoveryResult(boolean finished, String address, int deviceClass)
    {
	record("bluetoothDiscoveryResult", finished, address, deviceClass);
    }

    @Implementation
    protected void nmeaStringReceived(String NMEAString)
    {
	record("nmeaStringReceived", NMEAString);
    }
}
