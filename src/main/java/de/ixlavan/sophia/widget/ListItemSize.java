package de.ixlavan.sophia.widget;

/**
 * The height of a list item row.
 */
public enum ListItemSize
{
    MINI(44), NORMAL(64), LARGE(96);

    /** The row height in dp. */
    public final int height;

    ListItemSize(int height)
    {
        this.height = height;
    }
}
