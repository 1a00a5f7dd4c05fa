/*
 * Tests the App's services away from the screen: dialogs from the App's thread, location fixes
 * turned into NMEA text, Bluetooth discovery, storage and inbox events, media scans, activity
 * results and the alarm. Each test starts FendaLix and feeds in a system event through a
 * Robolectric shadow or a broadcast. It then runs the main looper with idle and reads either the
 * calls that reached the App, through takeCalls, or the Globals they changed. The helpers
 * nextDialog, signalled and scan wait on other threads for a bounded time.
 */
package com.FendaLix.FendaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.PowerManager;

import com.android.internal.os.BackgroundThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class ServicesTest extends AppTestBase
{
    /** Runs the main looper until a dialog other than the given one shows. */
    static AlertDialog nextDialog(AlertDialog previous) throws InterruptedException
    {
	// Up to 500 rounds of 10 ms of looper time and 10 ms of real sleep, so another thread has time
	// to post the dialog before the test fails.
	for (int i = 0; i < 500; i++) {
	    idle(10);
	    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
	    // Skipping the previous dialog lets a caller wait for the one a new activity shows.
	    if (dialog != null && dialog != previous && dialog.isShowing())
		return dialog;
	    Thread.sleep(10);
	}
	throw new AssertionError("no dialog");
    }

    /** True once the monitor is signalled, without waiting for ever. */
    static boolean signalled(Monitor monitor) throws InterruptedException
    {
	// Wait runs on its own thread so the test can give up after 5 s; a signal given earlier
	// releases it at once and is consumed.
	Thread waiter = new Thread(monitor::Wait);
	waiter.start();
	waiter.join(5000);
	return !waiter.isAlive();
    }

    @Test
    public void dialogOnTheAppsThreadWaitsForOkAndShowsAgainOnANewActivity() throws Exception
    {
	start();
	// Called off the main thread, so displayDialog blocks until OK is pressed.
	Thread appThread = new Thread(() -> Globals.displayDialog("Title", "Message"));
	appThread.start();
	AlertDialog first = nextDialog(null);
	assertEquals("Title", shadowOf(first).getTitle());
	assertEquals("Message", shadowOf(first).getMessage());

	controller.destroy();
	start();
	// The message is still set, so the new activity shows the alert again while the calling thread
	// stays blocked.
	AlertDialog again = nextDialog(first);
	assertEquals("Message", shadowOf(again).getMessage());
	assertTrue(appThread.isAlive());
	again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	idle(10);
	appThread.join(5000);
	assertFalse(appThread.isAlive());
	// Pressing OK released the calling thread, which then cleared the message.
	assertNull(Globals.dialogMessage);
	// Only one App thread was started across both activity instances.
	assertEquals(1, takeCalls("startAppThread").size());
    }

    static Location fix(String provider, long time, float accuracy)
    {
	Location fix = new Location(provider);
	fix.setLatitude(52.5);
	fix.setLongitude(-1.25);
	fix.setTime(time);
	fix.setAccuracy(accuracy);
	return fix;
    }

    @Test
    public void betterFixesReachTheAppAsNmeaSentences()
    {
	// NMEA gives the time and date in UTC, here 2024-03-06 01:34:56 local time
	TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
	start();
	long time = 1709642096000L; // 2024-03-05 12:34:56 UTC
	Location fix = fix(LocationManager.GPS_PROVIDER, time, 30);
	fix.setSpeed(10);
	fix.setBearing(90);
	fix.setAltitude(100);
	shadowOf(Globals.locationManager).simulateLocation(fix);
	// 180 s after the first fix, which is more than two minutes newer, so this fix is accepted.
	shadowOf(Globals.locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, time + 180000, 30));
	// Against the network fix, this one is 1 s older and less accurate, so it is rejected and
	// yields no sentence.
	shadowOf(Globals.locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, time + 179000, 60));
	idle(10);
	// In the first sentence, 52.5 degrees is 5230.000 in degrees and minutes, -1.25 is
	// 00115.000,W, and 10 m/s is 019.4 knots. The network fix, which sets no speed, bearing or
	// altitude, gives empty speed and course fields and no GGA sentence.
	assertEquals(Arrays.asList(
	    "nmeaStringReceived($GPRMC,123456,A,5230.000,N,00115.000,W,019.4,090.0,050324,,*0C\r\n"
		+ "$GPGSA,A,3,01,,,,,,,,,,,,2.4,2.0,1.3*35\r\n"
		+ "$GPGGA,123456,5230.000,N,00115.000,W,1,01,2.0,100.0,M,,,,*07\r\n)",
	    "nmeaStringReceived($GPRMC,123756,A,5230.000,N,00115.000,W,,,050324,,*0A\r\n"
		+ "$GPGSA,A,2,01,,,,,,,,,,,,2.0,2.0,*1C\r\n)"),
	    takeCalls("nmea"));
    }

    @Test
    public void aFixIsBetterWhenMuchNewerOrMoreAccurateOrNewerAndNotLessAccurate()
    {
	Location current = fix(LocationManager.GPS_PROVIDER, 1000000, 30);
	assertTrue(Globals.isBetterLocation(current, null));
	assertTrue(Globals.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 1000000 + 121000, 90), current));
	assertFalse(Globals.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 1000000 - 121000, 5), current));
	assertTrue(Globals.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 1000000 - 60000, 20), current));
	assertTrue(Globals.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 1000000 + 60000, 30), current));
	assertFalse(Globals.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 1000000 + 60000, 40), current));
	assertFalse(Globals.isBetterLocation(fix(LocationManager.GPS_PROVIDER, 1000000, 30), current));
    }

    static Intent found(String address)
    {
	BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	// Every found device gets the same class, so the same class value, 524, is reported for each.
	shadowOf(device).setBluetoothClass(new BluetoothClass(0x5a020c));
	return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void discoveryReportsDevicesUpToTheLimitThenItsEnd()
    {
	start();
	Globals.bluetoothAdapter.startDiscovery();
	Globals.bluetoothDiscoveryActive = true;
	Globals.bluetoothDiscoveryCount = 0;
	// A limit of 2 with three devices found gives two results and then the end report, and it also
	// stops the adapter's discovery.
	Globals.bluetoothDiscoveryLimit = 2;
	for (String address : new String[] {"00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03"})
	    app.sendBroadcast(found(address));
	idle(10);
	assertEquals("[bluetoothDiscoveryResult(false, 00:11:22:33:44:01, 524), "
	    + "bluetoothDiscoveryResult(false, 00:11:22:33:44:02, 524), bluetoothDiscoveryResult(true, null, 0)]",
	    takeCalls("bluetooth").toString());
	assertFalse(Globals.bluetoothAdapter.isDiscovering());

	// A discovery that finishes first reports its end
	Globals.bluetoothDiscoveryActive = true;
	Globals.bluetoothDiscoveryCount = 0;
	app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	idle(10);
	assertEquals("[bluetoothDiscoveryResult(true, null, 0)]", takeCalls("bluetooth").toString());

	// One that stopped while the app was away starts again
	Globals.bluetoothDiscoveryActive = true;
	// Destroying cancels discovery, but with the active flag left set, the next start begins it
	// again.
	controller.destroy();
	assertFalse(Globals.bluetoothAdapter.isDiscovering());
	start();
	assertTrue(Globals.bluetoothAdapter.isDiscovering());
    }

    @Test
    public void theAppIsToldWhenExternalStorageIsMountedOrRemoved()
    {
	start();
	Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
	app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
	idle(10);
	// The state changes before the broadcast, as it does on a phone, so the App reads removed when
	// it is told.
	ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
	app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, storage));
	idle(10);
	assertEquals("[externalStorageInserted(true), externalStorageInserted(false)]",
	    takeCalls("externalStorage").toString());
    }

    @Test
    public void filesArrivingInTheInboxAreReportedExceptTemporaryOnes()
    {
	start();
	// A non-null watcher in Robolectric's observer shows that startWatching was called.
	assertTrue(ReflectionHelpers.getField(Shadow.extract(Globals.inboxObserver), "watcherRunnable") != null);
	// The system's events, which Robolectric's observer does not deliver
	Globals.inboxObserver.onEvent(FileObserver.CLOSE_WRITE, "Memo.pdb");
	Globals.inboxObserver.onEvent(FileObserver.MOVED_TO, "Moved.pdb");
	Globals.inboxObserver.onEvent(FileObserver.CLOSE_WRITE, "Memo.TMP");
	Globals.inboxObserver.onEvent(FileObserver.OPEN, "Open.pdb");
	// Only finished writes and files moved in are reported; the .TMP file and a bare open are not.
	assertEquals("[inboxFileCreated(Memo.pdb), inboxFileCreated(Moved.pdb)]", takeCalls("inbox").toString());
    }

    /** The media provider, which records each file that it is asked to scan and whether it exists then. */
    public static class MediaProvider extends ContentProvider
    {
	static final List<String> scanned = new ArrayList<String>();
	public Bundle call(String method, String arg, Bundle extras)
	{
	    // Records whether the file exists at the moment the scan call arrives, so a temporary file
	    // deleted later still shows true.
	    scanned.add(method + " " + arg + " " + new File(arg).exists());
	    return new Bundle();
	}
	public boolean onCreate() { return true; }
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	public String getType(Uri uri) { return null; }
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Asks for a scan while the scanning thread is busy, as on a phone, and waits until the scan has run. */
    static void scan(Runnable request) throws InterruptedException
    {
	CountDownLatch asked = new CountDownLatch(1);
	CountDownLatch scanned = new CountDownLatch(1);
	// Blocks the background executor until the request has been made, as a busy scanning thread
	// would.
	BackgroundThread.getExecutor().execute(() -> {
	    try {
		asked.await();
	    } catch (InterruptedException ie) {
	    }
	});
	request.run();
	asked.countDown();
	// Queued after the request; the test takes the countdown as the point by which the scan has
	// run.
	BackgroundThread.getExecutor().execute(scanned::countDown);
	assertTrue(scanned.await(5, TimeUnit.SECONDS));
	assertNull(Globals.mediaScanner);
    }

    @Test
    public void newFilesAndFoldersAreScannedForTheMediaStore() throws Exception
    {
	start();
	Robolectric.setupContentProvider(MediaProvider.class, "media");
	MediaProvider.scanned.clear();
	File folder = new File(appFolder, "export");
	File file = new File(folder, "Memo.txt");
	file.createNewFile();
	scan(() -> Globals.fileChanged(file.getPath()));
	scan(() -> Globals.directoryAdded(folder.getPath()));
	assertEquals("scan_file " + file.getCanonicalPath() + " true", MediaProvider.scanned.get(0));
	String scan = MediaProvider.scanned.get(1);
	// A folder is scanned through a temporary file made inside it, whose name starts with tmp; the
	// file existed during the scan and is gone afterwards, leaving only Memo.txt.
	assertTrue(scan, scan.startsWith("scan_file " + folder.getCanonicalPath() + "/tmp") && scan.endsWith(" true"));
	assertEquals("[Memo.txt]", Arrays.toString(folder.list()));

	// A folder in which the temporary file can't be made, here a missing one, is not scanned
	Globals.directoryAdded(new File(appFolder, "missing").getPath());
	// No third scan was recorded for the missing folder.
	assertEquals(2, MediaProvider.scanned.size());
    }

    @Test
    public void resultsOfOtherActivitiesAreRecordedAndTheAppIsSignalled() throws Exception
    {
	start();
	int[] requests = {999, 998, 997};
	// Requests 999, 998 and 997 pair with these monitors in order, and each monitor must be
	// signalled after both a cancelled and an OK result.
	Monitor[] monitors = {Globals.imageCaptureReturned, Globals.bluetoothEnableReturned,
	    Globals.bluetoothDeviceListReturned};
	Globals.bluetoothPartnerAddress = null;
	for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
	    for (int i = 0; i < requests.length; i++) {
		Intent request = new Intent("request" + requests[i]);
		app.startActivityForResult(request, requests[i]);
		shadowOf(app).receiveResult(request, result,
		    new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55"));
		assertTrue(signalled(monitors[i]));
	    }
	    boolean ok = result == Activity.RESULT_OK;
	    assertEquals(ok, Globals.imageCaptureSuccess);
	    assertEquals(ok, Globals.bluetoothEnableSuccess);
	    // The address is recorded only for RESULT_OK.
	    assertEquals(ok ? "00:11:22:33:44:55" : null, Globals.bluetoothPartnerAddress);
	}
    }

    @Test
    public void alarmWakesTheScreenFor15SecondsAndBringsTheAppToTheFront()
    {
	Context context = RuntimeEnvironment.getApplication();
	Globals.alarmWakeLock = null;
	// Sent straight to AlarmReceiver, with no activity running.
	context.sendBroadcast(new Intent(context, AlarmReceiver.class));
	idle(10);
	PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
	assertTrue(lock.isHeld());
	idle(15000);
	// After 15 s of looper time the wake lock is released.
	assertFalse(lock.isHeld());
	Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	assertEquals(FendaLix.class.getName(), started.getComponent().getClassName());
	// NEW_TASK is required to start an activity from a context that is not an activity, such as a
	// receiver.
	assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
