/*
 * Checks how touches, buttons and keys on FendaLix turn into calls recorded by ShadowFendaLix, and
 * how the keyboard and scroll buttons change the screen. Qualifiers on some tests set the screen
 * density and size, and the asserted pen coordinates depend on them. Each test starts the
 * activity, acts on its views, runs the looper with idle where work is delayed, and compares the
 * output of takeCalls.
 */
package com.FendaLix.FendaLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.FendaLix.stubs.ShadowFendaLix;
import com.PelviRen.FormsIndustrial.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

public class ScreenInputTest extends AppTestBase
{
    void touch(View view, int action, float x, float y)
    {
	// Builds an event at view-local coordinates with no meta state and dispatches it as the system
	// would.
	view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static int icon(ImageButton button)
    {
	// Gives the drawable resource the button's image was made from, which tells which icon is
	// showing.
	return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    boolean fullScreen()
    {
	// True while the window has the full-screen flag, which showing the keyboard sets and hiding
	// it clears.
	return (app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void penEventsAreScaledToThePalmScreenAndItsScrollState()
    {
	start();
	idle(100);
	// 320 dp are 480 pixels here
	touch(app.screen, MotionEvent.ACTION_DOWN, 240, 120);
	touch(app.screen, MotionEvent.ACTION_MOVE, 120, 240);
	touch(app.screen, MotionEvent.ACTION_UP, 120, 240);
	// At hdpi there are 1.5 pixels per dp, so 240 and 120 pixels become 160 and 80.
	assertEquals("[penDown(160, 80), penMove(80, 160), penUp()]", takeCalls("pen").toString());

	// With the keyboard shown the screen is shorter by the scroll distance, 185 pixels here
	app.keyboardButton.performClick();
	idle(300);
	assertEquals(480 - 185, app.screen.getHeight());
	touch(app.screen, MotionEvent.ACTION_DOWN, 240, 150);
	app.screenScrollButton.performClick();
	touch(app.screen, MotionEvent.ACTION_DOWN, 240, 150);
	// Unscrolled, y 150 gives 150 / 1.5 = 100; scrolled up, the 185-pixel offset is added first,
	// so (150 + 185) / 1.5 = 223.3, reported as 223.
	assertEquals("[penDown(160, 100), penDown(160, 223)]", takeCalls("pen").toString());
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land-mdpi")
    public void penEventsOnALowResolutionLandscapeScreenMapToTheHalfImageShown()
    {
	start();
	app.keyboardButton.performClick();
	idle(300);
	// The screen is 320 - 185 pixels high, and shows the top, then the bottom half of the image
	assertEquals(135, app.screen.getHeight());
	touch(app.screen, MotionEvent.ACTION_DOWN, 160, 54);
	app.screenScrollButton.performClick();
	touch(app.screen, MotionEvent.ACTION_DOWN, 160, 54);
	// The asserted values fit y × 160 / 135: 54 becomes 64 on the top half, and 64 + 160 = 224
	// once scrolled to the bottom half.
	assertEquals("[penDown(160, 64), penDown(160, 224)]", takeCalls("pen").toString());
    }

    @Test
    public void keyboardButtonShowsAndHidesTheKeyboardUnlessKeysWait()
    {
	start();
	int height = app.screen.getLayoutParams().height;
	// While a typed character is still queued, the keyboard button does nothing.
	ShadowFendaLix.kbdCharEnqueued = true;
	app.keyboardButton.performClick();
	assertFalse(Globals.keyboardEnabled);
	ShadowFendaLix.kbdCharEnqueued = false;

	app.keyboardButton.performClick();
	assertTrue(Globals.keyboardEnabled);
	assertEquals(R.drawable.keyboard_enabled, icon(app.keyboardButton));
	assertEquals(View.VISIBLE, app.screenScrollButton.getVisibility());
	assertTrue(app.screenScrollButton.isEnabled());
	// Under the default qualifiers, showing the keyboard shortens the screen's layout height by
	// 129 pixels, and hiding it restores the height.
	assertEquals(height - 129, app.screen.getLayoutParams().height);
	assertTrue(fullScreen());

	app.keyboardButton.performClick();
	assertFalse(Globals.keyboardEnabled);
	assertEquals(R.drawable.keyboard, icon(app.keyboardButton));
	assertEquals(View.INVISIBLE, app.screenScrollButton.getVisibility());
	assertFalse(app.screenScrollButton.isEnabled());
	assertEquals(height, app.screen.getLayoutParams().height);
	assertFalse(fullScreen());
    }

    @Test
    public void typedCharactersReachTheAppOneByOnePastThePlaceholder()
    {
	start();
	app.keyboardButton.performClick();
	app.dummyEditField.append("h");
	app.dummyEditField.append("i");
	// Each appended character is sent on its own; 104 and 105 are the character codes of h and i.
	assertEquals("[enqueueKey(104, 104, 0), enqueueKey(105, 105, 0)]", takeCalls("enqueueKey").toString());
    }

    @Test
    public void scrollButtonSwitchesBetweenTopAndBottomOfTheScreen()
    {
	start();
	app.keyboardButton.performClick();
	// Drops the calls made while showing the keyboard, so only the calls from scrolling are
	// counted.
	takeCalls("");
	app.screenScrollButton.performClick();
	assertTrue(Globals.screenScrolledUp);
	assertEquals(R.drawable.scroll_screen_down, icon(app.screenScrollButton));
	app.screenScrollButton.performClick();
	assertFalse(Globals.screenScrolledUp);
	assertEquals(R.drawable.scroll_screen_up, icon(app.screenScrollButton));
	// Each scroll asks for one screen refresh.
	assertEquals(2, takeCalls("screenNeedsRefresh").size());
    }

    @Test
    public void exitHidesTheKeyboardAndMenuIsPassedOn()
    {
	start();
	app.keyboardButton.performClick();
	app.homeExitButton.performClick();
	// Home-exit hides the keyboard as well as sending the first key; the menu button sends the
	// second.
	assertFalse(Globals.keyboardEnabled);
	app.menuButton.performClick();
	assertEquals("[enqueueKey(8455, 0, 8), enqueueKey(261, 0, 8)]", takeCalls("enqueueKey").toString());
    }

    @Test
    public void heldButtonsRepeatTheirKeyUntilReleased()
    {
	start();
	AutoRepeatImageButton[] buttons = {app.navUpButton, app.navDownButton, app.navLeftButton, app.navRightButton,
	    app.navCentreButton, app.f1Button, app.f2Button, app.f3Button, app.f4Button};
	// The key arguments expected from each button, in the same order as the buttons above.
	String[] codes = {"11, 0", "12, 0", "308, 308", "309, 309", "310, 310", "516, 516", "517, 517", "518, 518",
	    "519, 519"};
	for (int i = 0; i < buttons.length; i++) {
	    takeCalls("");
	    touch(buttons[i], MotionEvent.ACTION_DOWN, 1, 1);
	    idle(899);
	    // The number of recorded calls goes from 3 to 4 at exactly 900 ms of holding, which fixes
	    // when repeating begins.
	    assertEquals(3, ShadowFendaLix.calls.size());
	    idle(1);
	    assertEquals(4, ShadowFendaLix.calls.size());
	    idle(100);
	    touch(buttons[i], MotionEvent.ACTION_UP, 1, 1);
	    // A second after release no more keys arrive, leaving one press, three repeats and one
	    // release.
	    idle(1000);
	    String key = "enqueueKey(" + codes[i];
	    assertEquals(Arrays.asList(key + ", 8)", key + ", 72)", key + ", 72)", key + ", 72)", key + ", 32776)"),
		takeCalls("enqueueKey"));
	}

	// A touch that the system cancels ends the repeats with a key-up, as a release does
	touch(app.navUpButton, MotionEvent.ACTION_DOWN, 1, 1);
	touch(app.navUpButton, MotionEvent.ACTION_CANCEL, 1, 1);
	idle(1000);
	assertFalse(app.navUpButton.isKeyDown());
	assertEquals("[enqueueKey(11, 0, 8), enqueueKey(11, 0, 32776)]", takeCalls("enqueueKey").toString());
    }

    @Test
    public void buttonsThatNothingUsesAreFreed() throws InterruptedException
    {
	// The button is held only weakly, so any other reference to it would keep it alive and fail
	// the test.
	WeakReference<AutoRepeatImageButton> button =
	    new WeakReference<AutoRepeatImageButton>(new AutoRepeatImageButton(RuntimeEnvironment.getApplication(), null));
	// System.gc only requests a collection, so it is retried up to 50 times, with short sleeps,
	// before the reference must be cleared.
	for (int i = 0; i < 50 && button.get() != null; i++) {
	    System.gc();
	    Thread.sleep(10);
	}
	assertNull(button.get());
    }

    @Test
    public void theAppHidesAndShowsEachButton()
    {
	start();
	View[] buttons = {app.homeExitButton, app.menuButton, app.navUpButton, app.navDownButton, app.navLeftButton,
	    app.navRightButton, app.navCentreButton, app.f1Button, app.f2Button, app.f3Button, app.f4Button};
	// App button ids in the same order as the views above, so ids[i] controls buttons[i].
	int[] ids = {0, 261, 306, 307, 308, 309, 310, 516, 517, 518, 519};
	for (int i = 0; i < ids.length; i++) {
	    app.setButtonEnabled(ids[i], false);
	    for (int j = 0; j < buttons.length; j++) {
		// Exactly one button is off at a time, because each is enabled again before the next is
		// tried.
		assertEquals(i != j, buttons[j].isEnabled());
		assertEquals(i != j ? View.VISIBLE : View.INVISIBLE, buttons[j].getVisibility());
	    }
	    app.setButtonEnabled(ids[i], true);
	}
    }

    @Test
    public void hardwareKeysWithACharacterReachTheApp()
    {
	start();
	int[] keys = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SPACE,
	    KeyEvent.KEYCODE_A};
	for (int key : keys)
	    assertTrue(app.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
	// DPAD_UP is not handled, so onKeyDown returns false and nothing is queued for it.
	assertFalse(app.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
	// Enter arrives as 10, space as 32, and A as lower-case 97.
	assertEquals("[enqueueKey(10, 10, 0), enqueueKey(8, 0, 0), enqueueKey(261, 0, 8), enqueueKey(32, 32, 0), "
	    + "enqueueKey(97, 97, 0)]", takeCalls("enqueueKey").toString());
    }

    @Test
    public void pauseFlushesTheDatabasesAndLeavingUnregistersTheReceivers()
    {
	start();
	app.keyboardButton.performClick();
	controller.pause();
	// Pausing with the keyboard shown sends one key and marks the keyboard to be shown again on
	// return.
	assertEquals("[enqueueKey(8459, 0, 8)]", takeCalls("enqueueKey").toString());
	assertTrue(Globals.reenableKeyboard);

	Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
	Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
	ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	// Receivers for media and Bluetooth broadcasts are registered while the activity lives, and
	// are gone after destroy.
	assertTrue(application.hasReceiverForIntent(mounted));
	assertTrue(application.hasReceiverForIntent(found));
	controller.stop().destroy();
	assertFalse(application.hasReceiverForIntent(mounted));
	assertFalse(application.hasReceiverForIntent(found));
    }
}
