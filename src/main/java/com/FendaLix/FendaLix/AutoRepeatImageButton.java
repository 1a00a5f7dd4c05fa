package com.FendaLix.FendaLix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.WeakHashMap;

/**
 * <p>Derived buttons that auto-repeat. Used for navigation keys.</p>
 */
public class AutoRepeatImageButton extends ImageButton
{
	/**
	 * Initial delay before auto-repeat starts.
	 */
    private static final long INITIAL_REPEAT_DELAY = 500;
    
    /**
     * Auto-repeat interval, in milliseconds.
     */
    private static final long REPEAT_INTERVAL_IN_MILLISECONDS = 200;
    
    /**
     * Key mask for auto-repeated key.
     */
    private static final int autoRepeatKeyMask = 0x40;
    
    /**
     * Key-up modifier.
     */
    private static final int keyUpMask = 0x8000;
    
    /**
     * Auto-repeat buttons, held weakly.
     */
    private static WeakHashMap buttons = new WeakHashMap();
    
    /**
     * Raw ascii code for this key.
     */
    private int _ascii = 0;
    
    /**
     * Java keycode for this key.
     */
    private int _keycode = 0;
    
    /**
     * Modifiers for this key.
     */
    private int _modifiers = 0;
    
    /**
     * Key down?
     */
    boolean keyDown = false;

    /**
     * <p>Creates an instance of this class.</p>
     * 
     * @param context	Context.
     * @param attrs		Attributes.
     */
    public AutoRepeatImageButton(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // Every instance joins the shared static map, which holds it weakly, so that it can still
        // be garbage-collected.
        buttons.put(this, null);
        
        setOnTouchListener(new OnTouchListener() 
        {
            @Override
			public boolean onTouch(View v, MotionEvent event) 
            {
                final int action = event.getAction();
                
                if (action == MotionEvent.ACTION_DOWN) 
                {
                	// Clears any pending repeat first, so a second down cannot start two repeat
                	// chains.
                	removeCallbacks(repeatClickWhileButtonHeldRunnable);
                	keyDown = true;
                	// The first key is sent at once. Repeats follow after 500 ms, then every 200
                	// ms. Held for 1 s, this gives the down at 0 and repeats at 500, 700 and 900
                	// ms.
                	FendaLix.currentActivity.enqueueKey(_ascii, _keycode, _modifiers);
                    postDelayed(repeatClickWhileButtonHeldRunnable, INITIAL_REPEAT_DELAY);
                } 
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) 
                {
                	// Repeats stop before the key-up is queued, so no repeat follows the up or a
                	// cancelled touch.
                	removeCallbacks(repeatClickWhileButtonHeldRunnable);
                	keyDown = false;
                	// A key-up reuses the same codes, with 0x8000 set in the modifiers.
                	FendaLix.currentActivity.enqueueKey(_ascii, _keycode, _modifiers | keyUpMask);
                }
                
                // Consumes every touch event, so the normal click handling of the button never
                // runs.
                return true;
            }
        });
    }

    /**
     * <p>Runnable for automatically repeating buttons.</p>
     */
    private Runnable repeatClickWhileButtonHeldRunnable = new Runnable() 
    {
        @Override
		public void run() 
        {
        	// Repeats carry 0x40 in the modifiers. The runnable reposts itself until a down or up
        	// removes it.
        	FendaLix.currentActivity.enqueueKey(_ascii, _keycode, _modifiers | autoRepeatKeyMask);
            postDelayed(repeatClickWhileButtonHeldRunnable, REPEAT_INTERVAL_IN_MILLISECONDS);
        }
    };
    
    /**
     * <p>Sets the key codes for this button.</p>
     * 
     * @param ascii		Ascii code.
     * @param keycode	Java keycode.
     * @param modifiers Modifiers.
     */
    public void setKeyCodes (int ascii, int keycode, int modifiers)
    {
    	// set codes for this key
    	_ascii = ascii;
    	_keycode = keycode;
    	_modifiers = modifiers;
    }
    
    /**
     * <p>Returns true if the key is pressed.</p>
     * 
     * @return	True if pressed; else false.
     */
    public boolean isKeyDown()
    {
    	return(keyDown);
    }
}
