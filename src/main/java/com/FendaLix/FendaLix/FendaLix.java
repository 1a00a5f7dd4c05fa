/*
 * Runs a natively implemented App inside one Android activity, acting as the bridge between
 * Android and the native code: onCreate wires touch, soft-keyboard text, hardware keys and
 * on-screen buttons into the native pen and key calls. On the first creation in a process,
 * detected by Globals.dialogMonitor being null, it also allocates the shared 320 by 320 RGB_565
 * bitmap, copies assets, prepares external folders, builds a device ID, registers location
 * listeners and starts the native App thread. A Handler task repaints that bitmap into the
 * PalmScreen surface every 33 ms, bracketed by native lockScreenBitmap/unlockScreenBitmap calls.
 * State that must survive activity recreation lives in static fields and Globals, so later
 * onCreate calls only reattach the UI, restart the repaint and repost any pending dialog. Location
 * fixes become NMEA sentences handed to the native side.
 */
package com.FendaLix.FendaLix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.PelviRen.FormsIndustrial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements Runnable so the activity itself can be posted to alertTask; run() then shows the
 * dialog whose title and message the App left in Globals.
 */
public class FendaLix extends Activity implements Runnable
{
    /**
     * Consulted by enableKeyboard so the scroll button can be shown even when screenScrollDistance
     * is 0.
     */
    private native boolean alwaysShowScreenScroll();
    static {
        // Loaded in the static initializer so every native method below is bound before onCreate
        // or any listener can call it.
        System.loadLibrary("FendaLix");
    }

    /**
     * Called after every change to the visible region (keyboard toggled, half switched, resume,
     * re-creation) so the native side redraws the bitmap.
     */
    private native void screenNeedsRefresh();
    /**
     * enableKeyboard compares this against half the bitmap height to decide which half to show
     * while the keyboard covers the screen.
     */
    private native int getEditYPosition();
    private native String invokeNativeFunction();
    /**
     * Receives the name the FileObserver reports, which is relative to the watched inbox
     * directory.
     */
    private native void inboxFileCreated(String pathname);
    /**
     * The refresh task reads Globals.screenBitmap only between a true return from this call and
     * the matching unlockScreenBitmap; when it returns false, that frame is skipped.
     */
    private native boolean lockScreenBitmap();
    private native void unlockScreenBitmap();
    /**
     * Called once per process, from the first onCreate, after the shared bitmap exists and the
     * asset and folder setup has finished.
     */
    private native void startAppThread(Bitmap screenBitmap, String modulePath, String dbPath, String extPath,
	String deviceID, String packageName, int memoryClass, String androidVersion);
    private native void externalStorageInserted(boolean storageInserted);
    /**
     * Pen coordinates are already scaled to the 320 by 320 bitmap space by the touch listener.
     */
    private native void penDown(int x, int y);
    private native void penUp();
    private native void penMove(int x, int y);
    /**
     * Buttons, the Menu key and the flush request send virtual codes with commandKeyMask; typed
     * text sends the same character as chr and vchr with modifiers 0.
     */
    native void enqueueKey(int chr, int vchr, int modifiers);
    /**
     * While this reports pending keystrokes, the keyboard button refuses to toggle the soft
     * keyboard.
     */
    native boolean kbdCharEnqueued();
    native void bluetoothDataReceived(byte[] data, int length);
    /**
     * Called with finished false for each device found, and once with finished true, a null
     * address and class 0 when discovery ends or reaches its limit.
     */
    native void bluetoothDiscoveryResult(boolean finished, String address, int deviceClass);
    /**
     * Receives two or three CRLF-terminated sentences at once, built by handleNewLocation.
     */
    native void nmeaStringReceived(String NMEAString);
    /**
     * Virtual key codes passed to enqueueKey; several also serve as button IDs in
     * setButtonEnabled, so those must stay distinct from each other and from exitButtonID, which
     * is 0.
     */
    static final int vchrPageUp            = 11;
    static final int vchrPageDown          = 12;
    static final int vchrHard1             = 516;
    static final int vchrHard2             = 517;
    static final int vchrHard3             = 518;
    static final int vchrHard4             = 519;
    static final int vchrExit              = 8455;
    static final int vchrRockerUp          = 306;
    static final int vchrRockerDown        = 307;
    static final int vchrRockerLeft        = 308;
    static final int vchrRockerRight       = 309;
    static final int vchrRockerCenter      = 310;
    static final int vchrMenu              = 261;
    static final int vchrCommand           = 262;
    static final int vchrKeyboard          = 265;
    static final int vchrFind              = 266;
    static final int vchrFlushDatabases    = 8459;
    /**
     * Sent as the modifiers argument with every virtual key that does not come from typed text.
     */
    static final int commandKeyMask        = 8;
    static final int vchrLowMemory         = 8460;
    /**
     * Static so the static handleNewLocation can reach an instance to call the native method; each
     * onCreate replaces it with the newest activity.
     */
    static FendaLix currentActivity;
    /**
     * The fixed size of the App screen bitmap; touch scaling maps into this range, and a display
     * whose height is at most 320 pixels loses its title bar permanently.
     */
    static final int BITMAP_WIDTH = 320;
    static final int BITMAP_HEIGHT = 320;
    static final char LINE_FEED = '\n';
    static final char BACKSPACE = '\b';
    /**
     * These view references are looked up by name in onCreate and are null until then.
     */
    DummyEditText dummyEditField = null;
    PalmScreen screen = null;
    ImageButton keyboardButton = null;
    ImageButton screenScrollButton = null;
    ImageButton homeExitButton = null;
    ImageButton menuButton = null;
    ImageButton zoomDezoomButton = null;
    AutoRepeatImageButton navUpButton = null;
    AutoRepeatImageButton navDownButton = null;
    AutoRepeatImageButton navLeftButton = null;
    AutoRepeatImageButton navRightButton = null;
    AutoRepeatImageButton navCentreButton = null;
    AutoRepeatImageButton f1Button = null;
    AutoRepeatImageButton f2Button = null;
    AutoRepeatImageButton f3Button = null;
    AutoRepeatImageButton f4Button = null;
    /**
     * refreshScreen reposts itself on refreshScreenTask every 33 ms; onPause removes it and
     * onResume reposts it.
     */
    Runnable refreshScreen = null;
    Handler refreshScreenTask = null;
    /**
     * Created once per activity in onCreate and reused by run() for every dialog the App requests.
     */
    AlertDialog.Builder alertDialog = null;
    Handler alertTask = null;
    /**
     * True on low-resolution displays, where fullscreen is set once in onCreate; enableKeyboard
     * then leaves the fullscreen flag alone instead of toggling it.
     */
    boolean disableTitleBar = false;
    /**
     * INACTIVE means the keyboard is hidden and the view has its full height; DOWN shows the top
     * of the bitmap and UP the bottom, both with the view shortened by screenScrollDistance.
     */
    static final int SCREEN_SCROLL_INACTIVE = 0;
    static final int SCREEN_SCROLLED_DOWN = 1;
    static final int SCREEN_SCROLLED_UP = 2;
    int screenScrollState = SCREEN_SCROLL_INACTIVE;
    /**
     * Pixels the screen view is shortened by while the keyboard is shown; 0 means no shortening
     * and turns scrollScreenUp into a no-op.
     */
    int screenScrollDistance = 0;
    /**
     * Set for low-resolution landscape displays; while scrolled, only half of the bitmap is
     * stretched over the whole view and touch Y is mapped into that half.
     */
    boolean shrinkHalfImage = false;
    /**
     * A 300-character string of null characters put into the hidden edit field when the keyboard
     * opens; the text watcher never forwards null characters to the App.
     */
    String dummyString = new String(new char[300]);
    final static char[] numberChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Static so the show/hide state of each button set by the App survives activity recreation;
     * onCreate reapplies each one through setButtonEnabled.
     */
    static boolean exitButtonEnabled = true;
    static boolean menuButtonEnabled = true;
    static boolean upButtonEnabled = true;
    static boolean downButtonEnabled = true;
    static boolean leftButtonEnabled = true;
    static boolean rightButtonEnabled = true;
    static boolean centreButtonEnabled = true;
    static final int exitButtonID = 0;
    static final int menuButtonID = vchrMenu;
    static final int upButtonID = vchrRockerUp;
    static final int downButtonID = vchrRockerDown;
    static final int leftButtonID = vchrRockerLeft;
    static final int rightButtonID = vchrRockerRight;
    static final int centreButtonID = vchrRockerCenter;
    static final int function1ButtonID = vchrHard1;
    static final int function2ButtonID = vchrHard2;
    static final int function3ButtonID = vchrHard3;
    static final int function4ButtonID = vchrHard4;
    static boolean function1ButtonEnabled = true;
    static boolean function2ButtonEnabled = true;
    static boolean function3ButtonEnabled = true;
    static boolean function4ButtonEnabled = true;
    /**
     * Number of leading added characters the text watcher must skip because they came from the
     * placeholder, not the user.
     */
    static int ignoreNumChars = 0;

    /**
     * Shows or hides the soft keyboard and keeps everything tied to it consistent:
     * Globals.keyboardEnabled, the keyboard icon, the scroll button, the hidden edit field's focus
     * and text, the screen view height, the scroll state and the fullscreen flag. Showing shortens
     * the view and picks the half holding the edit position; hiding restores the height only if it
     * was shortened. onCreate calls it once with the saved state, and the exit button calls it
     * with false.
     */
    void enableKeyboard(boolean enabled)
    {
	InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

	if (enabled) {
	    Globals.keyboardEnabled = true;
	    keyboardButton.setImageResource(R.drawable.keyboard_enabled);
	    if (screenScrollDistance > 0 || alwaysShowScreenScroll()) {
		screenScrollButton.setEnabled(true);
		screenScrollButton.setVisibility(View.VISIBLE);
	    }
	    // Set before setText on purpose: the setText change itself reports count 300, so the
	    // watcher shifts start by 300, sees ignoreNumChars >= count, drops to 0 and forwards
	    // nothing.
	    ignoreNumChars = dummyString.length();
	    dummyEditField.setText(dummyString);
	    dummyEditField.requestFocus();
	    mgr.showSoftInput(dummyEditField, InputMethodManager.SHOW_FORCED);
	    if (screenScrollDistance > 0) {
		ViewGroup.LayoutParams params = screen.getLayoutParams();
		// For example, a 480-pixel-high view with a scroll distance of 100 becomes 380 pixels
		// high, leaving room for the keyboard below it.
		params.height = params.height - screenScrollDistance;
		screen.setLayoutParams(params);
		screenScrollState = SCREEN_SCROLLED_DOWN;
		// With a 320-row bitmap the split is row 160: an edit position of 200 selects the bottom
		// half, 100 selects the top half.
		if (getEditYPosition() > Globals.screenBitmap.getHeight() / 2)
		    Globals.screenScrolledUp = true;
		else
		    Globals.screenScrolledUp = false;
		// The redraw request is queued 200 ms later on a new main-thread Handler, so it runs after
		// the height change has been handed to the view.
		new Handler().postDelayed(new Runnable() { public void run() { screenNeedsRefresh(); } }, 200);
	    }
	    // Hide the title bar to create more screen space while the keyboard is enabled.
	    if (!disableTitleBar)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	} else {
	    Globals.keyboardEnabled = false;
	    keyboardButton.setImageResource(R.drawable.keyboard);
	    screenScrollButton.setEnabled(false);
	    screenScrollButton.setVisibility(View.INVISIBLE);
	    Globals.screenScrolledUp = false;
	    ignoreNumChars = 0;
	    dummyEditField.setText("");
	    dummyEditField.clearFocus();
	    mgr.hideSoftInputFromWindow(dummyEditField.getWindowToken(), 0);
	    // Only a shortened view is grown back; without this check, the initial
	    // enableKeyboard(false) in onCreate or repeated hiding would add screenScrollDistance to a
	    // full-height view.
	    if (screenScrollState != SCREEN_SCROLL_INACTIVE) {
	        ViewGroup.LayoutParams params = screen.getLayoutParams();
	        params.height = params.height + screenScrollDistance;
	        screen.setLayoutParams(params);
	        screenScrollState = SCREEN_SCROLL_INACTIVE;
		new Handler().postDelayed(new Runnable() { public void run() { screenNeedsRefresh(); } }, 200);
	    }
	    if (!disableTitleBar)
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	// Runs in both branches to bring the scroll button icon in line with Globals.screenScrolledUp;
	// after hiding, the state is INACTIVE, so only the icon and flag change.
	scrollScreenUp(Globals.screenScrolledUp);
    }

    /**
     * Maps a button ID to its widget, shows or hides it and records the choice in the matching
     * static flag so onCreate can restore it. Hidden buttons are INVISIBLE rather than GONE, so
     * the layout keeps their space. An ID matching no case changes nothing. The IDs are the
     * virtual key constants, so upButtonID selects the up button even though that button sends
     * PageUp.
     */
    void setButtonEnabled(int buttonID, boolean enable)
    {
	int visibility;

	if (enable)
	    visibility = View.VISIBLE;
	else
	    visibility = View.INVISIBLE;
	switch(buttonID) {
	    case exitButtonID :
		homeExitButton.setEnabled(enable);
		homeExitButton.setVisibility(visibility);
		exitButtonEnabled = enable;
		break;
	    case menuButtonID :
		menuButton.setEnabled(enable);
		menuButton.setVisibility(visibility);
		menuButtonEnabled = enable;
		break;
	    case upButtonID :
		navUpButton.setEnabled(enable);
		navUpButton.setVisibility(visibility);
		upButtonEnabled = enable;
		break;
	    case downButtonID :
		navDownButton.setEnabled(enable);
		navDownButton.setVisibility(visibility);
		downButtonEnabled = enable;
		break;
	    case leftButtonID :
		navLeftButton.setEnabled(enable);
		navLeftButton.setVisibility(visibility);
		leftButtonEnabled = enable;
		break;
	    case rightButtonID :
		navRightButton.setEnabled(enable);
		navRightButton.setVisibility(visibility);
		rightButtonEnabled = enable;
		break;
	    case centreButtonID :
		navCentreButton.setEnabled(enable);
		navCentreButton.setVisibility(visibility);
		centreButtonEnabled = enable;
		break;
	    case function1ButtonID :
		f1Button.setEnabled(enable);
		f1Button.setVisibility(visibility);
		function1ButtonEnabled = enable;
		break;
	    case function2ButtonID :
		f2Button.setEnabled(enable);
		f2Button.setVisibility(visibility);
		function2ButtonEnabled = enable;
		break;
	    case function3ButtonID :
		f3Button.setEnabled(enable);
		f3Button.setVisibility(visibility);
		function3ButtonEnabled = enable;
		break;
	    case function4ButtonID :
		f4Button.setEnabled(enable);
		f4Button.setVisibility(visibility);
		function4ButtonEnabled = enable;
		break;
	}
    }

    /**
     * Switches which half of the bitmap is shown while the keyboard is up. It does nothing when
     * screenScrollDistance is 0. Otherwise it always updates Globals.screenScrolledUp and sets the
     * icon to the opposite direction, but it only changes screenScrollState and requests a redraw
     * while the keyboard is shown, because INACTIVE means the view has its full height.
     */
    private void scrollScreenUp(boolean scrollUp)
    {
	if (screenScrollDistance == 0)
	    return;

	if (scrollUp) {
	    Globals.screenScrolledUp = true;
	    screenScrollButton.setImageResource(R.drawable.scroll_screen_down);
	    if (screenScrollState != SCREEN_SCROLL_INACTIVE) {
	        screenScrollState = SCREEN_SCROLLED_UP;
	        screenNeedsRefresh();
	    }
	} else {
	    Globals.screenScrolledUp = false;
	    screenScrollButton.setImageResource(R.drawable.scroll_screen_up);
	    if (screenScrollState != SCREEN_SCROLL_INACTIVE) {
	        screenScrollState = SCREEN_SCROLLED_DOWN;
	        screenNeedsRefresh();
	    }
	}
    }

    /**
     * Posted to alertTask; while the activity is finishing the dialog is not shown, and
     * Globals.dialogMessage stays set, so the next onCreate posts it again.
     */
    public void run()
    {
	if (!isFinishing()) {
	    alertDialog.setTitle(Globals.dialogTitle);
	    alertDialog.setMessage(Globals.dialogMessage);
	    alertDialog.show();
	}
    }

    /**
     * Converts a Location into NMEA sentences and hands them to the native side: a $GPRMC sentence
     * with time, position, speed and track, a $GPGSA sentence with dilution values, and a $GPGGA
     * sentence when altitude is known. Each gets an XOR checksum of the characters between '$' and
     * '*'. Formatting passes a null Locale, so no localization is applied and decimals always use
     * '.'. It is static because the location listeners live in Globals and outlive a single
     * activity.
     */
    static void handleNewLocation(Location newLocation)
    {
	// Time is taken in UTC; Time.month is zero-based, hence the +1, and the year is later printed
	// as two digits via year % 100.
	Time time = new Time(Time.TIMEZONE_UTC);
	time.set(newLocation.getTime());
	int dateYear = time.year;
	int dateMonth = time.month + 1;
	int dateDay = time.monthDay;
	int timeHour = time.hour;
	int timeMinute = time.minute;
	int timeSecond = time.second;
	int latitudeDegree;
	double latitudeMinute;
	char latitudeHemisphere;
	int longitudeDegree;
	double longitudeMinute;
	char longitudeHemisphere;
	String speedInKnots;
	String track;
	char c;
	int checksumRMC;
	int rmcIndex;
	int checksumGSA;
	int GSAIndex;
	int checksumGGA;
	int GGAIndex;
	int fixDimension;

	// Create the latitude value in NMEA format
	if (newLocation.getLatitude() >= 0) {
	    // Negative values are negated and marked S, so degrees and minutes are never negative; for
	    // example -33.8688 gives 33 degrees and 0.8688 * 60 = 52.128 minutes, printed by
	    // %02d%06.3f as "3352.128".
	    latitudeDegree = (int)newLocation.getLatitude();
	    latitudeMinute = (newLocation.getLatitude() - latitudeDegree) * 60.0;
	    latitudeHemisphere = 'N';
	} else {
	    double newLatitude = -newLocation.getLatitude();
	    latitudeDegree = (int)newLatitude;
	    latitudeMinute = (newLatitude - latitudeDegree) * 60.0;
	    latitudeHemisphere = 'S';
	}

	// Create the longitude value in NMEA format
	if (newLocation.getLongitude() >= 0) {
	    // Longitude uses three degree digits (%03d), so 151.2093 E becomes "15112.558" (0.2093 *
	    // 60 = 12.558).
	    longitudeDegree = (int)newLocation.getLongitude();
	    longitudeMinute = (newLocation.getLongitude() - longitudeDegree) * 60.0;
	    longitudeHemisphere = 'E';
	} else {
	    double newLongitude = -newLocation.getLongitude();
	    longitudeDegree = (int)newLongitude;
	    longitudeMinute = (newLongitude - longitudeDegree) * 60.0;
	    longitudeHemisphere = 'W';
	}

	// Calculate the speed in NMEA (knots) format
	if (newLocation.hasSpeed())
	    speedInKnots = String.format((java.util.Locale)null, "%05.1f", newLocation.getSpeed() * 1.9438444924406);
	else
	    speedInKnots = "";

	// Calculate the bearing in NMEA (track) format
	if (newLocation.hasBearing())
	    track = String.format((java.util.Locale)null, "%05.1f", newLocation.getBearing());
	else
	    track = "";

	// The $GPRMC sentence has the location, speed, bearing, date, and time.  A valid fix is always reported.
	String GPRMCBuffer = String.format((java.util.Locale)null, "$GPRMC,%02d%02d%02d,A,%02d%06.3f,%c,%03d%06.3f,%c,%s,%s,%02d%02d%02d,,*",
		timeHour, timeMinute, timeSecond,
		latitudeDegree, latitudeMinute, latitudeHemisphere,
		longitudeDegree, longitudeMinute, longitudeHemisphere,
		speedInKnots, track,
		dateDay, dateMonth, dateYear % 100);

	// Calculate the GPRMC checksum over all characters between "$" and "*"
	c = GPRMCBuffer.charAt(1);
	// The loop seeds the checksum with the character after '$' and XORs each following character
	// until '*', which the format string always contains. A missing speed or track leaves an empty
	// field, for example ",,". A speed of 10 m/s times 1.9438 gives "019.4" with %05.1f. Example
	// checksum: "$AB*" gives 'A' ^ 'B' = 0x41 ^ 0x42 = 0x03, later appended as "03".
	checksumRMC = c;
	rmcIndex = 2;
	while (true) {
	    c = GPRMCBuffer.charAt(rmcIndex);
	    if (c == '*')
		break;
	    checksumRMC = checksumRMC ^ c;
	    ++rmcIndex;
	}

	// Zero means unknown; when an altitude exists, the single getAccuracy value feeds both the
	// horizontal and the vertical figure.
	double VDOP = 0.0;
	double HDOP = 0.0;
	double PDOP = 0.0;
	double horizontalAccuracy = 0.0;
	double verticalAccuracy = 0.0;
	if (newLocation.hasAccuracy())
	    if (newLocation.hasAltitude()) {
		horizontalAccuracy = newLocation.getAccuracy();
		verticalAccuracy = newLocation.getAccuracy();
	    } else
		horizontalAccuracy = newLocation.getAccuracy();

	// Create the accuracy contribution of the vertical dilution of position (VDOP)
	String VDOPString;
	// A 3-D fix needs both altitude and accuracy. VDOP is vertical accuracy / 23, clamped to
	// 1.0..50.0: 46 m gives 2.0, 10 m gives 0.43 and is raised to 1.0, 2000 m is capped at 50.0.
	if (newLocation.hasAltitude() && newLocation.hasAccuracy()) {
	    fixDimension = 3;
	    VDOP = verticalAccuracy / 23.0;
	    if (VDOP < 1.0)
		VDOP = 1.0;
	    else if (VDOP > 50.0)
		VDOP = 50.0;
	    VDOPString = String.format((java.util.Locale)null, "%.1f", VDOP);
	} else {
	    fixDimension = 2;
	    VDOPString = "";
	}

	// Create the accuracy contribution of the horizontal dilution of position (HDOP)
	String HDOPString;
	// HDOP is accuracy / 15, clamped to 1.0..50.0: 30 m gives 2.0. Without accuracy, HDOP stays 0
	// and the field is empty. The PDOP that follows combines the two, for example HDOP 2.0 and
	// VDOP 2.0 give sqrt(8), printed as 2.8.
	if (newLocation.hasAccuracy()) {
	    HDOP = horizontalAccuracy / 15.0;
	    if (HDOP < 1.0)
		HDOP = 1.0;
	    else if (HDOP > 50.0)
		HDOP = 50.0;
	    HDOPString = String.format((java.util.Locale)null, "%.1f", HDOP);
	} else
	    HDOPString = "";

	// Combine the VDOP and the HDOP to create the PDOP.  If we don't have altitude then the PDOP is the same as
	// the HDOP because we don't have a VDOP.
	if (VDOP == 0.0)
	    PDOP = HDOP;
	else
	    PDOP = Math.sqrt(HDOP * HDOP + VDOP * VDOP);

	// The $GPGSA sentence has PDOP, HDOP, and VDOP.  A fix dimension of 2 means only a horizontal fix is
	// obtained and a dimension of 3 means both horizontal and vertical position is obtained.  A single
	// satellite (01) is reported.
	String GPGSABuffer = String.format((java.util.Locale)null, "$GPGSA,A,%d,01,,,,,,,,,,,,%.1f,%s,%s*",
		fixDimension, PDOP, HDOPString, VDOPString);

	// Calculate the GPGSA checksum over all characters between "$" and "*"
	c = GPGSABuffer.charAt(1);
	// PDOP is always printed with %.1f, so a location without accuracy yields PDOP "0.0" followed
	// by empty HDOP and VDOP fields. The sentence carries fix dimension 2 or 3 and one reported
	// satellite.
	checksumGSA = c;
	GSAIndex = 2;
	while (true) {
	    c = GPGSABuffer.charAt(GSAIndex);
	    if (c == '*')
		break;
	    checksumGSA = checksumGSA ^ c;
	    ++GSAIndex;
	}

	String GPGGABuffer;
	String NMEASentences;
	// GGA is only built when altitude is known; it reuses the HDOP string, prints the altitude in
	// meters with one decimal and always reports fix quality 1.
	if (newLocation.hasAltitude()) {

	    // The $GPGGA sentence has the altitude, with a valid fix always reported.  The 'M' field gives the
	    // units of the altitude (meters).
	    GPGGABuffer = String.format((java.util.Locale)null, "$GPGGA,%02d%02d%02d,%02d%06.3f,%c,%03d%06.3f,%c,1,01,%s,%.1f,M,,,,*",
		    timeHour, timeMinute, timeSecond,
		    latitudeDegree, latitudeMinute, latitudeHemisphere,
		    longitudeDegree, longitudeMinute, longitudeHemisphere,
		    HDOPString,
		    newLocation.getAltitude());

	    // Calculate the GPGGA checksum over all characters between "$" and "*"
	    c = GPGGABuffer.charAt(1);
	    // Same XOR checksum as for RMC, over the characters between '$' and '*'.
	    checksumGGA = c;
	    GGAIndex = 2;
	    while (true) {
		c = GPGGABuffer.charAt(GGAIndex);
		if (c == '*')
		    break;
		checksumGGA = checksumGGA ^ c;
		++GGAIndex;
	    }

	    // Create a multi-line string with the three NMEA sentences (RMC, GSA, and GGA), each with its checksum.
	    NMEASentences = String.format("%s%02X\r\n%s%02X\r\n%s%02X\r\n",
		    GPRMCBuffer, checksumRMC,
		    GPGSABuffer, checksumGSA,
		    GPGGABuffer, checksumGGA);
	} else

	    // Create a multi-line string with just two NMEA sentences (RMC and GSA), each with its checksum.
	    NMEASentences = String.format("%s%02X\r\n%s%02X\r\n",
		    GPRMCBuffer, checksumRMC,
		    GPGSABuffer, checksumGSA);
	// currentActivity is null before the first onCreate. Any exception from the native call is
	// swallowed, so a failing delivery never reaches the location listener. The checksums are
	// appended as two uppercase hex digits, for example 3 becomes "03".
	try {
	    if (currentActivity != null)
		currentActivity.nmeaStringReceived(NMEASentences);
	} catch (Exception nme) {
	}
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before any findViewById lookup below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
	// Set first so location callbacks, which may already be registered from an earlier activity,
	// reach this instance.
	currentActivity = this;

	// Get a reference to the invisible text field that is used to capture strings from the Android keyboard.
	dummyEditField = (DummyEditText)findViewById(getResources().getIdentifier("dummyEditField", "id", getPackageName()));

	// Establish a method to be called when any characters are entered by the user via the native Android keyboard
	TextWatcher inputTextWatcher = new TextWatcher()
	    {
		@Override
		public void afterTextChanged(Editable s) { }
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		    // Only added characters are sent to the App
		    if (count > 0) {

			// Skip the characters of the placeholder text that was put into the field when the keyboard
			// was enabled.
			if (ignoreNumChars > 0) {
			    // Skips placeholder characters still counted in ignoreNumChars. For example, with
			    // ignoreNumChars 300 and an insertion of 302 characters at 0, start moves to 300
			    // and only the last two characters are sent; an insertion of 100 reduces
			    // ignoreNumChars to 200 and sends nothing.
			    start = start + ignoreNumChars;
			    if (ignoreNumChars >= count) {
				ignoreNumChars = ignoreNumChars - count;
				count = 0;
			    } else {
				count = count - ignoreNumChars;
				ignoreNumChars = 0;
			    }
			}
			// Each added character is sent as both chr and vchr with no modifiers; null
			// characters, which make up the placeholder, are dropped.
			for (int i = 0; i < count; i++) {
			    char nextChar = s.charAt(start + i);

			    // Null characters are not sent to the App
			    if (nextChar != 0)
				enqueueKey(nextChar, nextChar, 0);
			}
		    }
		}
	    };
	// Attached before enableKeyboard runs further down, so the watcher already sees the
	// placeholder setText.
	dummyEditField.addTextChangedListener(inputTextWatcher);

	screen = (PalmScreen)findViewById(getResources().getIdentifier("surfaceView1", "id", getPackageName()));

	// Discover the screen size, and if the screen is low resolution then remove the title bar to get a little more
	// screen space.
	DisplayMetrics metrics = new DisplayMetrics();
	// Real display pixels decide both the fullscreen choice here and the landscape/portrait scroll
	// distances below.
	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	if (metrics.heightPixels <= BITMAP_HEIGHT) {
	    disableTitleBar = true;
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// Scale the (x, y) coordinates of a touch event on the Android screen to the 320 * 320 PalmOS screen, taking
	// the screen scroll state into account, and pass the pen down, move and up events to the App.
	screen.setOnTouchListener(new View.OnTouchListener() {
	    public boolean onTouch(View view, MotionEvent e) {
	        // X is scaled from view width to 320 columns, for example x 300 in a 640-pixel-wide
	        // view gives 150.
	        int pixelX = (int)(e.getX() * BITMAP_WIDTH / screen.getWidth());
	        int pixelY;
	        // In half-image mode, Y is scaled into 160 rows, plus 160 when scrolled up: in a
	        // 240-pixel-high view, y 120 gives 80, or 240 when scrolled up. When scrolled but not
	        // in half-image mode, the divisor is the unshortened height: with a 380-pixel view and
	        // a distance of 100, scrolled up y 0 gives 100 * 320 / 480 = 66, scrolled down y 0
	        // gives 0.
	        if (shrinkHalfImage && (screenScrollState != SCREEN_SCROLL_INACTIVE))
	            pixelY = (int)(e.getY() * (BITMAP_HEIGHT / 2) / screen.getHeight()) +
			(screenScrollState == SCREEN_SCROLLED_UP ? BITMAP_HEIGHT / 2 : 0);
	        else if (screenScrollState == SCREEN_SCROLL_INACTIVE)
	            pixelY = (int)(e.getY() * BITMAP_HEIGHT / screen.getHeight());
	        else if (screenScrollState == SCREEN_SCROLLED_UP)
	            pixelY = (int)((e.getY() + screenScrollDistance) * BITMAP_HEIGHT /
			(screen.getHeight() + screenScrollDistance));
	        else
	            pixelY = (int)(e.getY() * BITMAP_HEIGHT /
			(screen.getHeight() + screenScrollDistance));
	        // ACTION_CANCEL is treated as pen up so the native side is never left with the pen
	        // down; other actions, such as multi-touch pointer events, are ignored.
	        int eventType = e.getAction();
		switch(eventType) {
	            case MotionEvent.ACTION_DOWN :
			penDown(pixelX, pixelY);
			break;
	            case MotionEvent.ACTION_UP :
	            case MotionEvent.ACTION_CANCEL :
			penUp();
			break;
	            case MotionEvent.ACTION_MOVE :
			penMove(pixelX, pixelY);
			break;
		}
	        // Returning true consumes the down event, which keeps the move and up events coming to
	        // this listener.
	        return true;
	    }
	});

	// Create a button to show/hide the keyboard, and capture the moment the user pushes this button.
	keyboardButton = (ImageButton)findViewById(getResources().getIdentifier("keyboardButton", "id", getPackageName()));
	if (keyboardButton != null)
	    keyboardButton.setOnClickListener(new View.OnClickListener() {
		// The toggle is refused while kbdCharEnqueued reports unprocessed keystrokes.
		public void onClick(View view) {

		    // Don't toggle the keyboard if there are key strokes that haven't been processed by the App yet.
		    if (!kbdCharEnqueued())
			enableKeyboard(!Globals.keyboardEnabled);
		}
	    });

	// Work out how far the screen must be scrolled so that the part hidden by the soft keyboard can be seen.  In
	// landscape mode a fixed part of the screen height is used; on low resolution screens the refreshScreen task
	// draws only half of the image instead.  In portrait mode the distance is estimated from the approximate top
	// of the keyboard and the heights of the screen and the keyboard button.
	ViewGroup.LayoutParams screenParams = screen.getLayoutParams();
	// Landscape shortens the view by a fixed fraction of its height: for a 300-pixel view, 0.41
	// gives 123 and 0.58 (low resolution, where half-image mode is also set) gives 174. In
	// portrait, the keyboard top is taken as 52.5% of the display height: an 800-pixel display
	// gives 420, and a 480-pixel view plus a 50-pixel button plus 15 gives 545, so the distance is
	// 125. If the sum fits above 420, the distance stays 0.
	if (metrics.heightPixels < metrics.widthPixels) {
	    if (metrics.heightPixels > BITMAP_HEIGHT)
	        screenScrollDistance = (int)(screenParams.height * 0.41);
	    else {
	        screenScrollDistance = (int)(screenParams.height * 0.58);
		shrinkHalfImage = true;
	    }
	} else {
	    int approxKeyboardTop = (int)(metrics.heightPixels * 0.525);

	    ViewGroup.LayoutParams keyboardParams = keyboardButton.getLayoutParams();
	    if ((screenParams.height + keyboardParams.height + 15) > approxKeyboardTop)
	        screenScrollDistance = (screenParams.height + keyboardParams.height + 15) - approxKeyboardTop;
	}

	// Create a button to switch between the top and bottom halves of the screen if the keyboard overlaps the cursor.
	screenScrollButton = (ImageButton)findViewById(getResources().getIdentifier("screenScroll", "id", getPackageName()));
	// The initial enableKeyboard call that follows depends on both screenScrollDistance and
	// screenScrollButton, so it must come after this lookup and the distance calculation above.
	if (screenScrollButton != null)
	    screenScrollButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		    scrollScreenUp(!Globals.screenScrolledUp);
		}
	    });

	// Set up the initial state of the keyboard and associated screen scroll button
	enableKeyboard(Globals.keyboardEnabled);

	// Create a Home/Exit button and set the onClick listener to pass the exit key to the application.
	homeExitButton = (ImageButton)findViewById(getResources().getIdentifier("quitButton", "id", getPackageName()));
	// The exit button sends vchrExit with commandKeyMask and hides the soft keyboard in the same
	// click.
	if (homeExitButton != null)
	    homeExitButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		    enqueueKey(vchrExit, 0, commandKeyMask);
		    enableKeyboard(false);
		}
	    });
	// Reapplies the static show/hide state, so a button hidden by the App stays hidden after the
	// activity is re-created.
	setButtonEnabled(exitButtonID, exitButtonEnabled);

	// Create a menu button and set the onClick listener to pass the menu key to the application.
	menuButton = (ImageButton)findViewById(getResources().getIdentifier("menuButton", "id", getPackageName()));
	if (menuButton != null)
	    menuButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		    // Sends the same code as the hardware Menu key in onKeyDown.
		    enqueueKey(vchrMenu, 0, commandKeyMask);
		}
	    });
	setButtonEnabled(menuButtonID, menuButtonEnabled);

	// The zoom button is not used, so hide it
	zoomDezoomButton = (ImageButton)findViewById(getResources().getIdentifier("zoomDezoomButton", "id", getPackageName()));
	// This button is always hidden and disabled; INVISIBLE keeps its space in the layout.
	if (zoomDezoomButton != null) {
	    zoomDezoomButton.setEnabled(false);
	    zoomDezoomButton.setVisibility(View.INVISIBLE);
	}

	// Create an up button that passes PageUp to the application.
	navUpButton = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("navUpButton", "id", getPackageName()));
	// Up and down pass their page code only as the first key code and 0 as the second, while left,
	// right, centre and the function buttons pass the same code in both positions.
	if (navUpButton != null)
	    navUpButton.setKeyCodes(vchrPageUp, 0, commandKeyMask);
	// The ID selects the widget only; the key sent is the one given to setKeyCodes above.
	setButtonEnabled(upButtonID, upButtonEnabled);

	// Create a down button that passes PageDown to the application.
	navDownButton = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("navDownButton", "id", getPackageName()));
	if (navDownButton != null)
	    navDownButton.setKeyCodes(vchrPageDown, 0, commandKeyMask);
	setButtonEnabled(downButtonID, downButtonEnabled);

	// Create a left button that passes the rocker left key to the application.
	navLeftButton = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("navLeftButton", "id", getPackageName()));
	if (navLeftButton != null)
	    navLeftButton.setKeyCodes(vchrRockerLeft, vchrRockerLeft, commandKeyMask);
	setButtonEnabled(leftButtonID, leftButtonEnabled);

	// Create a right button that passes the rocker right key to the application.
	navRightButton = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("navRightButton", "id", getPackageName()));
	if (navRightButton != null)
	    navRightButton.setKeyCodes(vchrRockerRight, vchrRockerRight, commandKeyMask);
	setButtonEnabled(rightButtonID, rightButtonEnabled);

	// Create a centre button that passes the rocker centre key to the application.
	navCentreButton = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("navCentreButton", "id", getPackageName()));
	if (navCentreButton != null)
	    navCentreButton.setKeyCodes(vchrRockerCenter, vchrRockerCenter, commandKeyMask);
	setButtonEnabled(centreButtonID, centreButtonEnabled);

	// Create a button to pass the vchrHard1 keycode to the application.
	f1Button = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("f1Button", "id", getPackageName()));
	// Each function button sends its own hard-key code with commandKeyMask and is shown or hidden
	// from its static flag.
	if (f1Button != null)
	    f1Button.setKeyCodes(vchrHard1, vchrHard1, commandKeyMask);
	setButtonEnabled(function1ButtonID, function1ButtonEnabled);

	// Create a button to pass the vchrHard2 keycode to the application.
	f2Button = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("f2Button", "id", getPackageName()));
	if (f2Button != null)
	    f2Button.setKeyCodes(vchrHard2, vchrHard2, commandKeyMask);
	setButtonEnabled(function2ButtonID, function2ButtonEnabled);

	// Create a button to pass the vchrHard3 keycode to the application.
	f3Button = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("f3Button", "id", getPackageName()));
	if (f3Button != null)
	    f3Button.setKeyCodes(vchrHard3, vchrHard3, commandKeyMask);
	setButtonEnabled(function3ButtonID, function3ButtonEnabled);

	// Create a button to pass the vchrHard4 keycode to the application.
	f4Button = (AutoRepeatImageButton)findViewById(getResources().getIdentifier("f4Button", "id", getPackageName()));
	if (f4Button != null)
	    f4Button.setKeyCodes(vchrHard4, vchrHard4, commandKeyMask);
	setButtonEnabled(function4ButtonID, function4ButtonEnabled);

	// Create the builder that will be used to construct an alert dialog
	alertDialog = new AlertDialog.Builder(this);
	// Pressing OK calls Signal on Globals.dialogMonitor, the Monitor used to synchronize a dialog
	// with the running App code.
	alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
		Globals.dialogMonitor.Signal();
	    }
	});

	// Create the handler that will be used to schedule an alert dialog.
	alertTask = new Handler();

	// Create the handler and task that will be used to refresh the screen every 33ms.
	refreshScreenTask = new Handler();
	// Each tick repaints only when the surface exists and the native bitmap lock succeeds, then
	// always reposts itself 33 ms later, so a busy or missing surface only skips frames. Which
	// branch draws is decided per frame from shrinkHalfImage, screenScrollState and whether the
	// bitmap width equals the view width.
	refreshScreen = new Runnable() {
	    public void run() {
		if (screen.created)
		if (lockScreenBitmap()) {
		    Canvas canvas = null;
		    SurfaceHolder holder = null;
		    try {
			holder = screen.getHolder();
			if (holder != null) {
			    canvas = holder.lockCanvas();
			    if (canvas != null) {
				// Half-image mode clears to black and stretches half of the bitmap over the whole
				// view: with 320 rows, the bottom source spans rows 159 to 319 and the top source
				// rows 0 to 162.
				if (shrinkHalfImage && (screenScrollState != SCREEN_SCROLL_INACTIVE)) {
				    canvas.drawColor(Color.BLACK);
				    if (screenScrollState == SCREEN_SCROLLED_UP)

					// Draw the bottom half of the image over the whole screen
					canvas.drawBitmap(Globals.screenBitmap,
					    new Rect(0, Globals.screenBitmap.getHeight() / 2 - 1,
					    Globals.screenBitmap.getWidth() - 1,
					    Globals.screenBitmap.getHeight() - 1),
					    new Rect(0, 0,
					    screen.getWidth() - 1, screen.getHeight() - 1), null);
				    else

					// Draw the top half of the image over the whole screen
					canvas.drawBitmap(Globals.screenBitmap,
					    new Rect(0, 0,
					    Globals.screenBitmap.getWidth() - 1,
					    Globals.screenBitmap.getHeight() / 2 + 2),
					    new Rect(0, 0,
					    screen.getWidth() - 1, screen.getHeight() - 1), null);

				// If the Bitmap is as wide as the screen view then draw it unscaled
				} else if (Globals.screenBitmap.getWidth() == screen.getWidth()) {
				    // With equal widths, the scroll distance is used directly as bitmap rows:
				    // scrolled up with a distance of 100 draws rows 100 to 319 into the view.
				    // Otherwise the bitmap is drawn unscaled at the origin, and the shortened view
				    // clips its bottom.
				    if (screenScrollState == SCREEN_SCROLLED_UP) {
					canvas.drawColor(Color.BLACK);
					canvas.drawBitmap(Globals.screenBitmap,
					    new Rect(0, screenScrollDistance,
					    Globals.screenBitmap.getWidth() - 1,
					    Globals.screenBitmap.getHeight() - 1),
					    new Rect(0, 0,
					    screen.getWidth() - 1, screen.getHeight() - 1), null);
				    } else // scrolled down or not scrolled
					canvas.drawBitmap(Globals.screenBitmap, 0, 0, null);

				// Otherwise scale the whole Bitmap to the screen view when there is no screen scrolling
				} else if (screenScrollState == SCREEN_SCROLL_INACTIVE) {
				    // Without scrolling, the whole bitmap is stretched to the full view.
				    canvas.drawBitmap(Globals.screenBitmap,
					new Rect(0, 0, Globals.screenBitmap.getWidth() - 1, Globals.screenBitmap.getHeight() - 1),
					new Rect(0, 0, screen.getWidth() - 1, screen.getHeight() - 1), null);

				// When scrolled, scale only the visible part of the Bitmap, converting the scroll distance
				// to Bitmap rows
				} else if (screenScrollState == SCREEN_SCROLLED_UP) {
				    // The scroll distance in view pixels is converted to bitmap rows using the
				    // width ratio: a 640-pixel-wide view with a distance of 100 skips 100 * 320 /
				    // 640 = 50 rows and draws rows 50 to 319.
				    canvas.drawBitmap(Globals.screenBitmap,
					new Rect(0, screenScrollDistance * Globals.screenBitmap.getWidth() / screen.getWidth(),
					Globals.screenBitmap.getWidth() - 1, Globals.screenBitmap.getHeight() - 1),
					new Rect(0, 0, screen.getWidth() - 1, screen.getHeight() - 1), null);
				} else { // scrolled down
				    // Scrolled down, the same converted distance is cut from the bottom: with 50
				    // rows, rows 0 to 269 are drawn.
				    canvas.drawBitmap(Globals.screenBitmap,
					new Rect(0, 0, Globals.screenBitmap.getWidth() - 1,
					Globals.screenBitmap.getHeight() - screenScrollDistance * Globals.screenBitmap.getWidth() /
					screen.getWidth() - 1),
					new Rect(0, 0, screen.getWidth() - 1, screen.getHeight() - 1), null);
				}
			    }
			}

			// And finally post what the canvas contains to the screen view's surface
		    } finally {
			// In the finally block the canvas is posted whenever it was obtained, so the surface
			// is released even if drawing throws.
			if (holder != null && canvas != null)
		    	    holder.unlockCanvasAndPost(canvas);
		    }
		    unlockScreenBitmap();
		}

		// And then reschedule this again for 33ms in the future
		refreshScreenTask.postDelayed(this, 33);
	    }
	};

	// Globals are static, so they survive activity recreation; a null monitor means this process
	// has not yet started the App, and everything in this branch runs once.
	if (Globals.dialogMonitor == null) {

	    // Create a Monitor object to allow us to synchronize an alert dialog with the running of the App code
	    Globals.dialogMonitor = new Monitor();

	    // Create the rgb565 Bitmap that holds the PalmOS screen image
	    Globals.screenBitmap = Bitmap.createBitmap(BITMAP_WIDTH, BITMAP_HEIGHT, Bitmap.Config.RGB_565);

	    // Read the current app version code and version name from the package info
	    int version = -1;
	    // If the package lookup fails, version stays -1 and versionName null; the install info
	    // file then gets "null" as its version.
	    String versionName = null;
	    try {
		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		version = pInfo.versionCode;
		versionName = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException nnfe) {
	    }

	    // Get the version code that is saved from previous runs of this app.  If it doesn't match the version code
	    // in the current manifest, then a new install or update must have happened so copy over all of the assets
	    // to the app private data directory (ie, the files subdirectory).
	    int prefsVersion = -2;
	    // The default of -2 can never equal a real or failed version: a fresh install (stored -2,
	    // current 5) copies assets and stores 5, so the next launch skips the copy; a failed
	    // lookup copies once and stores -1.
	    SharedPreferences prefsPrivate = getSharedPreferences("PREFS_PRIVATE", MODE_PRIVATE);
	    if (prefsPrivate != null)
		prefsVersion = prefsPrivate.getInt("KEY_VERSION", -2);
	    if (version != prefsVersion) {

		// Copy the files from the APK assets into the app's private files directory
		AssetManager am = getResources().getAssets();
		try {
		    // Top-level asset names are copied one by one into the private files directory under
		    // the same name, overwriting earlier copies; an IOException from one file skips only
		    // that file, but one thrown by close reaches the outer catch and ends the loop.
		    String[] assets = am.list("");
		    byte[] fileBuffer = new byte[2000];
		    for (int i = 0; i < assets.length; i++) {
			InputStream input = null;
			FileOutputStream output = null;
			try {
			    input = am.open(assets[i]);
			    output = openFileOutput(assets[i], MODE_PRIVATE);
			    while (true) {
				int nread = input.read(fileBuffer);
				if (nread == -1)
				    break;
				output.write(fileBuffer, 0, nread);
			    }
			} catch (IOException ioe) {
			} finally {
			    if (input != null)
				input.close();
			    if (output != null)
				output.close();
			}
		    }
		} catch (IOException ioe) {
		}

		// Write the new version number back to the private SharedPreferences file
		SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
		// The version is recorded even if some asset copies failed, so they are not retried until
		// the version code changes.
		prefsPrivateEditor.putInt("KEY_VERSION", version);
		prefsPrivateEditor.commit();
	    }

	    // Get the file locations to properly initialize the App
	    String dbpath = getFilesDir().getAbsolutePath();
	    // extpath is passed to the App and is the base of both the install folder and the watched
	    // inbox path.
	    String extpath = Environment.getExternalStorageDirectory().getAbsolutePath();
	    String modulePath = "";
	    try {
		PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
		// modulePath is the APK path; it stays an empty string if the package lookup fails.
		modulePath = p.applicationInfo.sourceDir;
	    } catch (PackageManager.NameNotFoundException nnfe) {
	    }

	    // Create the external storage folders if they don't already exist and the external storage area is available
	    if (Globals.externalStorageAvailable()) {

		// Create the folder on the users external storage card for FendaLix related stuff
		String appInstallDir = extpath + "/Android/data/" + getPackageName();
		// The app folder on external storage is created only when missing, and its permissions are
		// then set through a shell chmod; failures of either are ignored.
		File fendaLixFolder = new File(appInstallDir);
		if (!fendaLixFolder.exists()) {
		    fendaLixFolder.mkdir();
		    try {
			Runtime.getRuntime().exec("chmod 777 " + appInstallDir);
		    } catch (IOException ioe) {
		    }
		}

		// Write a file that identifies the installed FendaLix version
		try {
		    FileOutputStream installInfo = null;
		    try {
			// Writes "FendaLixAndroid-V" followed by the version name, for example
			// "FendaLixAndroid-V2.1"; the file is replaced on every first start.
			installInfo = new FileOutputStream(appInstallDir + "/FendaLixInstallInfo.txt");
			byte[] installText = String.format("FendaLixAndroid-V%s", versionName).getBytes();
			installInfo.write(installText, 0, installText.length);
		    } catch (FileNotFoundException fnfe) {
		    } finally {
			if (installInfo != null)
			    installInfo.close();
		    }
		    // Runs only when no IOException was thrown while writing or closing the file.
		    Globals.fileChanged(appInstallDir + "/FendaLixInstallInfo.txt");
		} catch(IOException ioe) {
		}

		// Create the inbox folder if it doesn't yet exist
		File inboxFolder = new File(appInstallDir + "/inbox");
		// The inbox folder is created only if missing, and Globals.directoryAdded is told about it
		// only then.
		if (!inboxFolder.exists()) {
		    inboxFolder.mkdir();
		    try {
			Runtime.getRuntime().exec("chmod 777 " + appInstallDir + "/inbox");
		    } catch (IOException ioe) {
		    }
		    Globals.directoryAdded(appInstallDir + "/inbox");
		}

		// Create the import folder if it doesn't yet exist
		File importFolder = new File(appInstallDir + "/import");
		// A missing import folder is created; an existing one has its files moved into private
		// storage instead.
		if (!importFolder.exists()) {
		    importFolder.mkdir();
		    try {
			Runtime.getRuntime().exec("chmod 777 " + appInstallDir + "/import");
		    } catch (IOException ioe) {
		    }
		    Globals.directoryAdded(appInstallDir + "/import");
		} else if (importFolder.isDirectory()) {

		    // If the import folder does exist, then move any files contained there into the app private area
		    File[] listOfFiles = importFolder.listFiles();
		    if (listOfFiles != null)
			try {
			    byte[] fileBuffer = new byte[4096];
			    for (int i = 0; i < listOfFiles.length; i++) {
				InputStream input = null;
				FileOutputStream output = null;
				boolean copied = false;
				try {
				    // Each file is copied with a 4096-byte buffer and deleted only after a
				    // complete copy; entries that cannot be opened for reading, such as
				    // subdirectories, fail here before any output is opened and are left in place.
				    input = new FileInputStream(listOfFiles[i]);
				    output = openFileOutput(listOfFiles[i].getName(), MODE_PRIVATE);
				    while (true) {
					int nread = input.read(fileBuffer);
					if (nread == -1)
					    break;
					output.write(fileBuffer, 0, nread);
				    }
				    copied = true;
				} catch (IOException ioe) {
				} finally {
				    if (input != null) {
					input.close();
					// The source is deleted after its input stream is closed and before the output
					// is closed.
					if (copied)
					    listOfFiles[i].delete();
				    }
				    if (output != null)
					output.close();
				}
			    }
			} catch (IOException ioe) {
			}
		}

		// Create the export folder if it doesn't yet exist
		File exportFolder = new File(appInstallDir + "/export");
		if (!exportFolder.exists()) {
		    exportFolder.mkdir();
		    try {
			Runtime.getRuntime().exec("chmod 777 " + appInstallDir + "/export");
		    } catch (IOException ioe) {
		    }
		    Globals.directoryAdded(appInstallDir + "/export");
		}
	    }

	    // Create an observer to look for files that arrive in the external storage inbox directory
	    String inboxPath = extpath + "/Android/data/" + getPackageName() + "/inbox";
	    // Only CLOSE_WRITE and MOVED_TO events for names not ending in ".TMP" are passed on, so a
	    // file is reported once it has been fully written or moved in. Exceptions from the native
	    // call are swallowed.
	    Globals.inboxObserver = new FileObserver(inboxPath) {
		public void onEvent(int event, String path) {
		    if (path != null)
			if (!path.endsWith(".TMP") && (event == CLOSE_WRITE || event == MOVED_TO))
			    try {
				inboxFileCreated(path);
			    } catch (Exception e) {
			    }
		}
	    };
	    // Watching starts only if the inbox exists, which it will not when external storage was
	    // unavailable above.
	    if (new File(inboxPath).isDirectory())
		Globals.inboxObserver.startWatching();

	    // Build the deviceID from the telephony device ID, the Android ID and the WiFi MAC address
	    String deviceID = "";
	    // The device ID is a concatenation: telephony ID (skipped when null or the text "null"),
	    // then ANDROID_ID, then a WiFi MAC address.
	    TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    if (telephonyMgr != null) {
		String telId = telephonyMgr.getDeviceId();
		if (telId != null && !telId.equalsIgnoreCase("null"))
		    deviceID += telId;
	    }
	    deviceID += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	    if (wm != null) {
		// MAC lookup order: the live address, which is also cached in private prefs as "M_ID";
		// otherwise the cached one; otherwise WiFi is switched on, read and switched off again,
		// and a result is cached.
		String macAddress = wm.getConnectionInfo().getMacAddress();
		if (macAddress != null && !macAddress.equalsIgnoreCase("null")) {
		    deviceID += macAddress;

		    // Save the macAddress to private SharedPreferences for later runs
		    SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
		    prefsPrivateEditor.putString("M_ID", macAddress);
		    prefsPrivateEditor.commit();
		} else {

		    // Try to retrieve a macAddress from private SharedPreferences from a previous successful run
		    macAddress = prefsPrivate.getString("M_ID", "null");
		    if (macAddress != null && !macAddress.equalsIgnoreCase("null"))
			deviceID += macAddress;
		    else {

			// Try to enable WiFi, though only do this if there isn't any macAddress data in private
			// SharedPreferences
			wm.setWifiEnabled(true);
			macAddress = wm.getConnectionInfo().getMacAddress();
			wm.setWifiEnabled(false);
			if (macAddress != null && !macAddress.equalsIgnoreCase("null")) {
			    deviceID += macAddress;

			    // Now write it back to private SharedPreferences because this run made this a valid ID
			    SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
			    prefsPrivateEditor.putString("M_ID", macAddress);
			    prefsPrivateEditor.commit();
			} else {

			    // Display a SysError message and exit if we cannot obtain the macAddress, and there is
			    // nothing in private SharedPreferences to fall back on
			    Globals.displayDialog("SysError", "Please turn WiFi on and then restart this application.");
			    // Reached only when every MAC source failed; the dialog asks the user to turn on
			    // WiFi and restart the application.
			    finish();
			}
		    }
		}
	    }
	    String packageName = getPackageName();

	    // Look up the system services used by the App, then start up the worker thread that runs the App.
	    Globals.vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	    // These services are stored in Globals for use outside this activity and survive its
	    // recreation.
	    Globals.notificationMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    Globals.clipboardMgr = getSystemService(Context.CLIPBOARD_SERVICE);
	    Globals.powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    Globals.alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    Globals.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    // Updates from the network and GPS providers go through the same rule: inside a lock on
	    // locationManager, a location replaces Globals.currentBestLocation only if
	    // isBetterLocation accepts it, and only then is it turned into NMEA. Minimum time and
	    // distance are 0, so every update is delivered.
	    Globals.networkLocationProvider = Globals.locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
	    if (Globals.networkLocationProvider != null) {
		Globals.networkLocationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
			synchronized(Globals.locationManager) {
			    if (Globals.isBetterLocation(location, Globals.currentBestLocation)) {
				Globals.currentBestLocation = location;
				handleNewLocation(location);
			    }
			}
		    }
		    public void onStatusChanged(String provider, int status, Bundle extras) {
		    }
		    public void onProviderEnabled(String provider) {
		    }
		    public void onProviderDisabled(String provider) {
		    }
		};
		Globals.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Globals.networkLocationListener);
	    }
	    // The GPS listener is identical to the network one, and the shared lock keeps the two from
	    // updating the best location at the same time.
	    Globals.gpsLocationProvider = Globals.locationManager.getProvider(LocationManager.GPS_PROVIDER);
	    if (Globals.gpsLocationProvider != null) {
		Globals.gpsLocationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
			synchronized(Globals.locationManager) {
			    if (Globals.isBetterLocation(location, Globals.currentBestLocation)) {
				Globals.currentBestLocation = location;
				handleNewLocation(location);
			    }
			}
		    }
		    public void onStatusChanged(String provider, int status, Bundle extras) {
		    }
		    public void onProviderEnabled(String provider) {
		    }
		    public void onProviderDisabled(String provider) {
		    }
		};
		Globals.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Globals.gpsLocationListener);
	    }
	    // getDefaultAdapter returns null on devices without Bluetooth; the discovery receiver
	    // below is registered only when an adapter exists.
	    Globals.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    // The memory class is stored in Globals and also passed to the App at startup.
	    int memoryClass = activityManager.getMemoryClass();
	    Globals.memoryClass = memoryClass;
	    String androidVersion = Build.VERSION.RELEASE;
	    Globals.androidVersion = androidVersion;
	    // The App thread starts only after the bitmap, files and paths are ready, and the repaint
	    // loop starts after it.
	    startAppThread(Globals.screenBitmap, modulePath, dbpath, extpath, deviceID, packageName, memoryClass, androidVersion);
	    refreshScreenTask.post(refreshScreen);

	} else {

	    // The App is already running, so just force the screen to be refreshed and show any pending dialog.
	    screenNeedsRefresh();
	    // Re-creation only needs a redraw, a new repaint loop and a repost of any dialog the App
	    // is still waiting on.
	    refreshScreenTask.post(refreshScreen);
	    if (Globals.dialogMessage != null)
	        alertTask.post(this);
	}

	// Register a receiver, if there isn't one yet, that tells the App when external storage is mounted or removed.
	if (Globals.externalStorageStatusChange == null) {
	    // Registered once and kept in Globals; onDestroy unregisters it and sets it to null, so
	    // the next onCreate registers a fresh one. The inserted flag is recomputed from
	    // externalStorageAvailable rather than from the intent action. The "file" data scheme is
	    // needed because media intents carry a file URI.
	    Globals.externalStorageStatusChange = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
			boolean inserted = false;
			if (Globals.externalStorageAvailable())
			    inserted = true;
			externalStorageInserted(inserted);
		    }
		};
	    IntentFilter externalStorageFilter = new IntentFilter();
	    externalStorageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    externalStorageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
	    externalStorageFilter.addDataScheme("file");
	    registerReceiver(Globals.externalStorageStatusChange, externalStorageFilter);
	}

	// Register a receiver for Bluetooth device discoveries if there isn't one yet
	if (Globals.bluetoothAdapter != null)
	if (Globals.bluetoothDiscoveryResult == null) {
	    // Events are ignored unless Globals.bluetoothDiscoveryActive is set. Every ACTION_FOUND
	    // counts toward the limit, even one without a device: with a limit of 5, the fifth cancels
	    // discovery, clears the flag and reports finished. The DISCOVERY_FINISHED that the cancel
	    // may trigger is then ignored, so finished is reported once.
	    Globals.bluetoothDiscoveryResult = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
			String action = intent.getAction();
			if (Globals.bluetoothDiscoveryActive) {

			    // Report each discovered device to the App, up to the limit number of devices.  After
			    // reaching the limit, stop the discovery and report that to the App.
			    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				if (Globals.bluetoothDiscoveryCount < Globals.bluetoothDiscoveryLimit) {
				    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				    if (device != null) {
					bluetoothDiscoveryResult(false, device.getAddress(), device.getBluetoothClass().getDeviceClass());
				    }
				    Globals.bluetoothDiscoveryCount++;
				    if (Globals.bluetoothDiscoveryCount == Globals.bluetoothDiscoveryLimit) {
					Globals.bluetoothAdapter.cancelDiscovery();
					Globals.bluetoothDiscoveryActive = false;
					bluetoothDiscoveryResult(true, null, 0);
				    }
				}

			    // If the discovery finishes before the limit is reached then report that to the App.
			    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Globals.bluetoothAdapter.cancelDiscovery();
				Globals.bluetoothDiscoveryActive = false;
				bluetoothDiscoveryResult(true, null, 0);
			    }
			}
		   }
		};

	    // One receiver is registered under two filters; the single unregisterReceiver in onDestroy
	    // removes both. After registration, discovery is restarted if the flag is still set but
	    // the adapter is no longer discovering.
	    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    registerReceiver(Globals.bluetoothDiscoveryResult, filter);
	    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    registerReceiver(Globals.bluetoothDiscoveryResult, filter);
	}

	// If the discovery was started earlier, but everything has stopped since then, then start the discovery process
	// up again.
        if (Globals.bluetoothDiscoveryActive)
	    if (!Globals.bluetoothAdapter.isDiscovering())
		Globals.bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	// The repaint loop is stopped while paused and restarted in onResume.
	refreshScreenTask.removeCallbacks(refreshScreen);

	// Flush Palm databases prior to putting the application to sleep
	enqueueKey(vchrFlushDatabases, 0, commandKeyMask);
	// A database flush key is queued for the App, and the current keyboard state is recorded in
	// Globals.reenableKeyboard.
	Globals.reenableKeyboard = Globals.keyboardEnabled;
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	// Only the flag is cleared here; the keyboard is not reopened.
	if (Globals.reenableKeyboard) {
	    Globals.reenableKeyboard = false;
	}
	screenNeedsRefresh();
	// Removing before posting keeps exactly one repaint chain, even though onCreate has already
	// posted one just before onResume.
	refreshScreenTask.removeCallbacks(refreshScreen);
	refreshScreenTask.post(refreshScreen);
    }

    @Override
    protected void onDestroy()
    {
	super.onDestroy();
	// An unregister failure is caught, and the static is set to null either way, so the next
	// onCreate always registers a new receiver.
	try {
	    if (Globals.externalStorageStatusChange != null) {
		unregisterReceiver(Globals.externalStorageStatusChange);
		Globals.externalStorageStatusChange = null;
	    }
        } catch (RuntimeException re) {
	    Globals.externalStorageStatusChange = null;
	}
	// Discovery is cancelled but Globals.bluetoothDiscoveryActive stays set, which lets the next
	// onCreate restart it.
	if (Globals.bluetoothDiscoveryActive)
	    Globals.bluetoothAdapter.cancelDiscovery();
	try {
	    if (Globals.bluetoothDiscoveryResult != null) {
		unregisterReceiver(Globals.bluetoothDiscoveryResult);
		Globals.bluetoothDiscoveryResult = null;
	    }
        } catch (RuntimeException re) {
	    Globals.bluetoothDiscoveryResult = null;
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	// super.onKeyDown always runs first. Enter becomes a line feed, Delete a backspace with vchr
	// 0, Menu becomes vchrMenu with commandKeyMask, and other keys send their Unicode character.
	// The method returns false only when a key yields no character.
	boolean done = true;

	super.onKeyDown(keyCode, event);
	if (keyCode == KeyEvent.KEYCODE_ENTER)
	    enqueueKey(LINE_FEED, LINE_FEED, 0);
	else if (keyCode == KeyEvent.KEYCODE_DEL)
	    enqueueKey(BACKSPACE, 0, 0);
	else if (keyCode == KeyEvent.KEYCODE_MENU)
	    enqueueKey(vchrMenu, 0, commandKeyMask);
	else if (keyCode == KeyEvent.KEYCODE_SPACE)
	    enqueueKey(' ', ' ', 0);
	else {
	    int chr = event.getUnicodeChar();
	    if (chr != 0)
		enqueueKey(chr, chr, 0);
	    else
		done = false;
	}
	return done;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	// Record the result of the image capture, Bluetooth enable or device list activity and signal the App
	// that it has returned.
	if (requestCode == 999) {
	    // Each request code stores its result in Globals and then calls Signal on its Monitor to
	    // release the code waiting for that activity.
	    if (resultCode == Activity.RESULT_OK)
		Globals.imageCaptureSuccess = true;
	    else
		Globals.imageCaptureSuccess = false;
	    Globals.imageCaptureReturned.Signal();
	} else if (requestCode == 998) {
	    Globals.bluetoothEnableSuccess = (resultCode == Activity.RESULT_OK);
	    Globals.bluetoothEnableReturned.Signal();
	} else if (requestCode == 997) {
	    if (resultCode == Activity.RESULT_OK)
		Globals.bluetoothPartnerAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	    Globals.bluetoothDeviceListReturned.Signal();
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
	// Nothing extra is saved here, because running state lives in static fields and Globals rather
	// than in the bundle.
	super.onSaveInstanceState(savedInstanceState);
    }
}
