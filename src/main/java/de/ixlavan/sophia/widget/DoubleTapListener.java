package de.ixlavan.sophia.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports double taps on its view.
 */
public abstract class DoubleTapListener implements View.OnTouchListener
{
    private final GestureDetector detector;


    public DoubleTapListener(Context context)
    {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Taking the down event keeps the rest of the gesture coming to this listener.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                return DoubleTapListener.this.onDoubleTap();
            }
        });
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return detector.onTouchEvent(event);
    }


    /**
     * Called on a double tap.
     *
     * @return <em>true</em>, if the double tap was handled.
     */
    public abstract boolean onDoubleTap();
}
