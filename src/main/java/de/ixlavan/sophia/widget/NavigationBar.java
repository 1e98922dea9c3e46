package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;

/**
 * The bar at the top of a screen: a left button, the title with a detail line, and a right
 * button. Buttons are addressed by the bits LEFT and RIGHT.
 */
public class NavigationBar extends LinearLayout
{
    public static final int LEFT = 1;
    public static final int RIGHT = 4;

    private final TextView titleView;
    private final TextView detailView;
    private View leftButton;
    private View rightButton;


    public NavigationBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        setMinimumHeight(dp(48));

        // The left button shows the back icon unless set otherwise.
        leftButton = createButton(context);
        ((TextView) leftButton).setText(R.string.icon_chevron_left);
        addView(leftButton);

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setSingleLine();
        detailView = new TextView(context);
        detailView.setTextColor(Color.LTGRAY);
        detailView.setTextSize(12);
        detailView.setSingleLine();
        detailView.setVisibility(GONE);
        texts.addView(titleView);
        texts.addView(detailView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rightButton = createButton(context);
        addView(rightButton);
    }


    private FontIcon createButton(Context context)
    {
        final FontIcon button = new FontIcon(context, null);
        button.setTextColor(Color.WHITE);
        button.setTextSize(20);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(dp(48));
        button.setPadding(dp(8), 0, dp(8), 0);
        return button;
    }


    private int dp(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
            getResources().getDisplayMetrics());
    }


    public void setTitle(CharSequence title)
    {
        titleView.setText(title);
    }


    /**
     * Shows a second line below the title; hidden without text.
     */
    public void setDetailText(String detailText)
    {
        detailView.setText(detailText);
        detailView.setVisibility(detailText != null ? VISIBLE : GONE);
    }


    public View getLeftButton()
    {
        return leftButton;
    }


    public View getRightButton()
    {
        return rightButton;
    }


    private View getButton(int index)
    {
        return index == LEFT ? leftButton : rightButton;
    }


    /**
     * Puts the text of the given string (an icon) on the button.
     */
    public void setButtonIcon(int index, int stringRes)
    {
        ((TextView) getButton(index)).setText(stringRes);
    }


    /**
     * Replaces the button at the given index by the view.
     */
    public void setButton(int index, View view, boolean visible)
    {
        final View old = getButton(index);
        final int position = indexOfChild(old);
        final ViewGroup.LayoutParams params = old.getLayoutParams();
        removeView(old);
        addView(view, position, params);
        if (index == LEFT) {
            leftButton = view;
        }
        else {
            rightButton = view;
        }
        setButtonVisibility(index, visible);
    }


    /**
     * Shows the buttons whose bits are set in the mask and hides the others.
     */
    public void setVisibleButtons(int mask)
    {
        setButtonVisibility(LEFT, (mask & LEFT) != 0);
        setButtonVisibility(RIGHT, (mask & RIGHT) != 0);
    }


    /**
     * A hidden button keeps its room, so the title stays in place.
     */
    public void setButtonVisibility(int index, boolean visible)
    {
        getButton(index).setVisibility(visible ? VISIBLE : INVISIBLE);
    }

} // end: class NavigationBar
