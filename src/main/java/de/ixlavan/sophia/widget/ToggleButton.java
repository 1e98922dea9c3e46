package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Color;

/**
 * A toggle button for the navigation bar: text only, no background.
 */
public class ToggleButton extends android.widget.ToggleButton
{
    public ToggleButton(Context context)
    {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
