/*
 * Fixed colour sets for list rows, each taking background, name and detail colours in constructor
 * order; ListItem applies them.
 */
package de.ixlavan.sophia.widget;

import android.graphics.Color;

/**
 * The colours of a list item row.
 */
public enum ListItemStyle
{
    CLASSIC(Color.WHITE, Color.BLACK, Color.GRAY), DARK(Color.BLACK, Color.WHITE, Color.LTGRAY);

    public final int background;
    public final int nameColor;
    public final int detailColor;

    ListItemStyle(int background, int nameColor, int detailColor)
    {
        this.background = background;
        this.nameColor = nameColor;
        this.detailColor = detailColor;
    }
}
