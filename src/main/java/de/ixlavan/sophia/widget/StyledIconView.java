package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The icon of a list item; hidden while it has no icon.
 */
public class StyledIconView extends ImageView
{
    public StyledIconView(Context context)
    {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setVisibility(GONE);
    }


    public void setIcon(Bitmap icon)
    {
        setImageBitmap(icon);
        setVisibility(icon != null ? VISIBLE : GONE);
    }
}
