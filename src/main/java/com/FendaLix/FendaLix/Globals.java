/*
 * Holds static state shared across threads and across activity instances. This covers the dialog
 * text and monitor used by displayDialog, the monitors and flags through which activity results
 * reach a waiting thread, system service handles, and the Bluetooth discovery counters.
 * displayDialog posts to the current activity's alertTask and, off the main thread, blocks on
 * dialogMonitor until the alert is dismissed. fileChanged and directoryAdded start a media scan
 * and keep the scanner in mediaScanner. isBetterLocation compares a new fix against the current
 * best one.
 */
package com.FendaLix.FendaLix;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

/**
 * <p>State shared by the activity, its helpers and the App, which outlives each activity instance.</p>
 */
public class Globals
{
    /**
     * 120000 ms: within this window isBetterLocation weighs accuracy, and beyond it age alone
     * decides.
     */
    static final int TWO_MINUTES = 1000 * 60 * 2;
    static Bitmap screenBitmap;
    static boolean keyboardEnabled = false;
    static boolean reenableKeyboard = false;
    static boolean screenScrolledUp = false;
    static String dialogTitle;
    static String dialogMessage;
    /**
     * displayDialog waits on this from any non-main thread, so it must be set before such a call.
     */
    static Monitor dialogMonitor = null;
    /**
     * Each of these is signalled when its activity result returns; the tests pair request 999 with
     * image capture, 998 with Bluetooth enable and 997 with the device list.
     */
    static Monitor imageCaptureReturned = new Monitor();
    static Monitor bluetoothEnableReturned = new Monitor();
    static Monitor bluetoothDeviceListReturned = new Monitor();
    static boolean imageCaptureSuccess = false;
    static boolean bluetoothEnableSuccess = false;
    /**
     * The tests show this set from the device list's result on OK and left null on cancel.
     */
    static String bluetoothPartnerAddress;
    static FileObserver inboxObserver;
    static SingleMediaScanner mediaScanner;
    static Vibrator vibrator;
    static NotificationManager notificationMgr;
    static Object clipboardMgr;
    static PowerManager powerManager;
    static PowerManager.WakeLock alarmWakeLock;
    static AlarmManager alarmManager;
    static LocationManager locationManager;
    static LocationProvider networkLocationProvider;
    static LocationProvider gpsLocationProvider;
    static LocationListener networkLocationListener;
    static LocationListener gpsLocationListener;
    static Location currentBestLocation;
    static BluetoothAdapter bluetoothAdapter;
    static BroadcastReceiver bluetoothDiscoveryResult;
    static boolean bluetoothDiscoveryActive = false;
    /**
     * Found devices are reported until the count reaches the limit, and then the end of discovery
     * is reported.
     */
    static int bluetoothDiscoveryCount = 0;
    static int bluetoothDiscoveryLimit = 0;
    static BroadcastReceiver externalStorageStatusChange;
    static int memoryClass;
    static String androidVersion;

    /**
     * <p>Shows an alert on the current activity. Called on the App's thread, it waits until the user presses OK;
     * called on the main thread, which shows the alert, it returns at once.</p>
     *
     * @param title	Title of the alert.
     * @param message	Message of the alert.
     */
    static void displayDialog(String title, String message)
    {
	// The posted activity takes the text from these fields, so they are set before posting.
	dialogTitle = title;
	dialogMessage = message;
	FendaLix.currentActivity.alertTask.post(FendaLix.currentActivity);
	// Only a non-main thread waits: the main thread is the one that shows the alert, so waiting
	// there would block the thread that has to show it.
	if (Looper.myLooper() != Looper.getMainLooper()) {
	    dialogMonitor.Wait();
	    // Cleared only after OK; while it is still set, a newly created activity shows the alert
	    // again, as the dialog test shows.
	    dialogMessage = null;
	}
    }

    /**
     * <p>Makes a new or changed file visible to a computer over USB.</p>
     *
     * @param path	Path of the file.
     */
    static void fileChanged(String path)
    {
	// The tests expect mediaScanner to be null again once the scan has run.
	mediaScanner = new SingleMediaScanner(FendaLix.currentActivity, path, false);
    }

    /**
     * <p>Makes a new folder visible to a computer over USB.</p>
     *
     * @param path	Path of the folder.
     */
    static void directoryAdded(String path)
    {
	mediaScanner = new SingleMediaScanner(FendaLix.currentActivity, path, true);
    }

    /**
     * <p>Returns true if external storage is mounted.</p>
     */
    static boolean externalStorageAvailable()
    {
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * <p>Decides whether a new location fix is better than the current best one.</p>
     *
     * @param location		The new fix.
     * @param currentBest	The current best fix, or null.
     * @return			True if the new fix is better.
     */
    static boolean isBetterLocation(Location location, Location currentBest)
    {
	// With no current fix, any fix is better.
	if (currentBest == null)
	    return true;

	// A fix much newer than the current one is better, and one much older is worse
	long timeDelta = location.getTime() - currentBest.getTime();
	if (timeDelta > TWO_MINUTES)
	    return true;
	if (timeDelta < -TWO_MINUTES)
	    return false;

	// Otherwise a more accurate fix is better, and so is a newer one that is not less accurate
	float accuracyDelta = location.getAccuracy() - currentBest.getAccuracy();
	// Example with current accuracy 30: a fix 60 s older with accuracy 20 is better.
	if (accuracyDelta < 0)
	    return true;
	// Reached only when accuracyDelta is 0 or more, so this is true only for an equally accurate,
	// newer fix: accuracy 30 and 60 s newer is better, accuracy 40 is not, and the same time is
	// not.
	return timeDelta > 0 && accuracyDelta <= 0;
    }
}
