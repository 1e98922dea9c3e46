/*
 * Wraps a platform ListView below a banner that overlays a title and details on an image. The
 * banner stays hidden until setImageBanner. onMeasure caps the image height so that
 * minimumVisibleRows rows of the adapter's row size still fit. The list gets the remaining height
 * by weight. Clicks are mapped from positions to adapter items.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

/**
 * A list of items below an optional banner image that carries a title and details.
 */
public class ListView<T> extends LinearLayout
{
    public interface OnItemClickListener<T>
    {
        void onItemClick(T item);
    }

    private final FrameLayout banner;
    private final ImageView bannerImage;
    private final TextView bannerTitle;
    private final TextView bannerDetails;
    /**
     * Fully qualified because this class has the same simple name.
     */
    private final android.widget.ListView list;
    /**
     * Read at click time to map positions to items, and in onMeasure for the row height.
     */
    private StyledListAdapter<T> adapter;
    /**
     * Zero by default, so the banner may take the whole height.
     */
    private int minimumVisibleRows;


    public ListView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);

        banner = new FrameLayout(context);
        banner.setVisibility(GONE);
        bannerImage = new ImageView(context);
        // setMaxHeight only takes effect with adjustViewBounds on, and CENTER_CROP fills the width
        // within that cap.
        bannerImage.setAdjustViewBounds(true);
        bannerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.addView(bannerImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT));
        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        final int padding = dp(8);
        texts.setPadding(padding, padding, padding, padding);
        bannerTitle = new TextView(context);
        bannerTitle.setTextSize(22);
        bannerDetails = new TextView(context);
        bannerDetails.setTextSize(15);
        texts.addView(bannerTitle);
        texts.addView(bannerDetails);
        // Default: white text with a black shadow.
        setBannerTitleColors(Color.WHITE, Color.BLACK);
        // The texts are pinned to the bottom, over the image.
        banner.addView(texts, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        list = new android.widget.ListView(context);
        // Zero height with weight 1 gives the list what the banner leaves.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }


    private int dp(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
            getResources().getDisplayMetrics());
    }


    public void setOnItemClickListener(final OnItemClickListener<T> listener)
    {
        // The adapter field is read when the click happens, so a listener set before setAdapter
        // uses the adapter set later.
        list.setOnItemClickListener(
            (parent, view, position, id) -> listener.onItemClick(adapter.getItem(position)));
    }


    /**
     * The banner never takes the room of this many rows of the adapter's size.
     */
    public void setMinimumVisibleRows(int rows)
    {
        minimumVisibleRows = rows;
        requestLayout();
    }


    public void setAdapter(StyledListAdapter<T> adapter)
    {
        this.adapter = adapter;
        list.setAdapter(adapter);
        requestLayout();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Without an adapter the NORMAL row height is assumed.
        final ListItemSize size = adapter != null
            ? adapter.getListItemTemplate().size : ListItemSize.NORMAL;
        // Example: a height of 800 px, 3 rows and NORMAL at density 2 gives 800 − 3 × 128 = 416
        // px; a negative result is clamped to 0.
        bannerImage.setMaxHeight(Math.max(0, MeasureSpec.getSize(heightMeasureSpec)
            - minimumVisibleRows * dp(size.height)));
        // The cap is set before measuring, so this pass already uses it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * @param uri   a file URI of the banner image.
     */
    public void setImageBanner(Uri uri)
    {
        // A file that cannot be decoded yields a null bitmap, leaving the image empty while the
        // banner still shows.
        bannerImage.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        banner.setVisibility(VISIBLE);
    }


    /**
     * @param textColor     the colour of the title and details.
     * @param shadowColor   the colour of their shadow.
     */
    public void setBannerTitleColors(int textColor, int shadowColor)
    {
        for (TextView text : new TextView[] { bannerTitle, bannerDetails }) {
            text.setTextColor(textColor);
            // Shadow radius 3, offset 1 px right and down.
            text.setShadowLayer(3, 1, 1, shadowColor);
        }
    }


    public void setBannerTitle(String title)
    {
        bannerTitle.setText(title);
    }


    public void setBannerDetails(String details)
    {
        bannerDetails.setText(details);
    }

} // end: class ListView
