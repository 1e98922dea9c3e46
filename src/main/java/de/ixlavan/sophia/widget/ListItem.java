/*
 * Builds one list row in code from a template. The row has a square icon, a name and detail block
 * that takes the free width, and an optional decorator image on the right. The template's size
 * sets the row and icon height and its style sets the colours. The adapter then fills each row
 * through setTexts and getIconView.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

/**
 * A list row built from a template: icon, name and detail text, and an optional decorator image
 * on the right.
 */
public class ListItem extends LinearLayout
{
    /**
     * Starts hidden; StyledIconView shows itself only once it has a bitmap.
     */
    private final StyledIconView iconView;
    private final TextView nameView;
    private final TextView detailView;
    /**
     * Null when the template disables decoration.
     */
    private final ImageView decorator;


    public ListItem(Context context, StyledListAdapter.ListItemTemplate template)
    {
        super(context);
        // NORMAL gives 64 dp; converted once here, so the row does not follow later template
        // changes.
        final int height = dp(template.size.height);
        final int padding = dp(8);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(height);
        setPadding(padding, 0, padding, 0);
        setBackgroundColor(template.style.background);

        iconView = new StyledIconView(context);
        // The icon is square, one padding smaller than the row: 64 − 8 = 56 dp for NORMAL.
        final LayoutParams iconParams = new LayoutParams(height - padding, height - padding);
        iconParams.rightMargin = padding;
        addView(iconView, iconParams);

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        nameView = new TextView(context);
        nameView.setTextColor(template.style.nameColor);
        nameView.setTextSize(template.size == ListItemSize.MINI ? 16 : 18);
        nameView.setSingleLine();
        detailView = new TextView(context);
        detailView.setTextColor(template.style.detailColor);
        detailView.setTextSize(13);
        detailView.setSingleLine();
        texts.addView(nameView);
        texts.addView(detailView);
        // Zero width with weight 1 gives the texts whatever the icon and decorator leave; the
        // single-line texts are cut to fit.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Decided once at construction; a row built without a decorator never gets one.
        if (template.enableDecoration) {
            decorator = new ImageView(context);
            decorator.setImageResource(R.drawable.list_item_decoration);
            // No right padding, since the row's own padding already provides it.
            decorator.setPadding(padding, padding, 0, padding);
            addView(decorator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        else {
            decorator = null;
        }
    }


    private int dp(int value)
    {
        // The cast truncates: 8 dp at density 1.5 gives 12 px, and at 1.33 gives 10.64, which
        // becomes 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
            getResources().getDisplayMetrics());
    }


    /**
     * Shows the name and the detail text; the detail line is hidden without text.
     */
    public void setTexts(String name, String detail)
    {
        nameView.setText(name);
        detailView.setText(detail);
        // GONE frees the line's space, so the name alone is centred vertically; an empty string is
        // not null and still shows an empty line.
        detailView.setVisibility(detail != null ? VISIBLE : GONE);
    }


    /**
     * @return the decorator image, <em>null</em> for items without decoration.
     */
    public ImageView getDecorator()
    {
        return decorator;
    }


    public StyledIconView getIconView()
    {
        return iconView;
    }
}
