/*
 * Builds a tab indicator in code: an icon stacked over 12 sp text, both centred in a vertical
 * layout.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab's indicator: its icon above its text.
 */
public class TabBarIndicator extends LinearLayout
{
    private final ImageView iconView;
    private final TextView textView;


    public TabBarIndicator(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        textView = new TextView(context);
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        addView(iconView);
        addView(textView);
    }


    /**
     * The setters return this so they chain, e.g. new
     * TabBarIndicator(c).setText(t).setIconResource(r).
     */
    public TabBarIndicator setText(String text)
    {
        textView.setText(text);
        return this;
    }


    public TabBarIndicator setIconResource(int resId)
    {
        iconView.setImageResource(resId);
        return this;
    }
}
