package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that shows an icon given as a string (the icon's character).
 */
public class FontIcon extends TextView
{
    public FontIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
