package com.FendaLix.FendaLix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * <p>Alarm receiver. Turns backlight on and starts application.</p>
 */
public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * <p>Called when broadcast message received. Takes action if alarm woke up.</p>
	 * 
	 * @param context	Context.
	 * @param intent	Intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
	    // get wake lock
	    if ( Globals.alarmWakeLock == null )
	    {
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        // Created once and kept in Globals, so later alarms reuse the same lock. The flags
	        // turn the screen on and keep it lit briefly after release.
	        Globals.alarmWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "FendaLixWakeUp");
	    }
	    
	    // The 15000 ms (15 s) timeout releases the lock by itself, so this receiver never calls
	    // release.
	    Globals.alarmWakeLock.acquire(15000);
 
	    Intent i = new Intent(context, FendaLix.class);
	    
	    // run the FendaLix activity
	    i.setAction(Intent.ACTION_MAIN);
	    i.addCategory(Intent.CATEGORY_LAUNCHER);
	    // A receiver's context is not an activity, so starting an activity from it needs NEW_TASK.
	    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(i);
	}
}
