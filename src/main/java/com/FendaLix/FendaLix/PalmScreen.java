/*
 * SurfaceView that registers itself as its own holder's callback and records in created whether
 * the surface currently exists.
 */
package com.FendaLix.FendaLix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * <p>Surface on which the PalmOS screen image is drawn. The image may only be drawn while the surface exists.</p>
 */
public class PalmScreen extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * True only between surfaceCreated and surfaceDestroyed; false until the first surfaceCreated.
     */
    boolean created = false;

    public PalmScreen(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
	created = true;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
	created = false;
    }
}
