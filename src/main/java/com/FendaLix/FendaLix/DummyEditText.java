/*
 * EditText subclass with only the constructor that layout inflation calls, so it can be declared
 * in an XML layout.
 */
package com.FendaLix.FendaLix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * <p>Hidden text field that takes the characters typed on the Android keyboard.</p>
 */
public class DummyEditText extends EditText
{
    public DummyEditText(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }
}
