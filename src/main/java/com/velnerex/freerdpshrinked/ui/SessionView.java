/*
 * Shows a session bitmap scaled by separate horizontal and vertical zoom factors, and reports
 * gestures to a SessionViewListener in remote-screen pixels, found by dividing view coordinates by
 * the zoom. A GestureDetector decides taps, double taps, long presses, vertical scrolls and
 * horizontal flings. A long press switches to a captured mode, in which onTouchEvent forwards the
 * moves and the release itself. Screen updates arrive as remote rectangles, collected by
 * addInvalidRegion and redrawn together by invalidateRegion.
 */
package com.velnerex.freerdpshrinked.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velnerex.freerdpshrinked.session.SessionState;

/**
 * Draws the session's picture scaled to the view and turns gestures into listener calls, with
 * positions in remote-screen pixels.
 */
public class SessionView extends View
{
    public interface SessionViewListener
    {
        void onSwipedToRightFromEdge();

        void onSwipedToRight();

        void onSwipedToLeft();

        void onScrolled(int x, int y, boolean down);

        void onCaptured(int x, int y);

        void onMoved(int x, int y);

        void onReleased(int x, int y);

        void onTapped(int x, int y);

        void onDoubleTapped(int x, int y);
    }

    // A swipe to the right that starts this close to the left edge leaves the session.
    private static final float EDGE_WIDTH_DP = 24;

    private SessionViewListener listener;
    private BitmapDrawable surface;
    /**
     * Multiplies remote pixels into view pixels. Drawing and coordinate conversion both use it, so
     * setZoom changes both at once.
     */
    private float zoomX = 1;
    private float zoomY = 1;
    private final Rect invalidRegion = new Rect();
    /**
     * Set only on a long press while a listener exists, so the captured branch of onTouchEvent can
     * call the listener without a null check.
     */
    private boolean captured = false;
    private final GestureDetector gestureDetector;

    public SessionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Claiming the down makes the view's onTouchEvent return true, so the rest of the
                // gesture is delivered to it.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Confirmed only after the double-tap window passes with no second tap, so a
                // single tap is reported late.
                if (listener != null)
                {
                    listener.onTapped(remoteX(e), remoteY(e));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if (listener != null)
                {
                    listener.onDoubleTapped(remoteX(e), remoteY(e));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (listener != null)
                {
                    captured = true;
                    listener.onCaptured(remoteX(e), remoteY(e));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // distanceY is positive when the finger moves up, which scrolls the page down.
                if (listener != null && Math.abs(distanceY) > Math.abs(distanceX))
                {
                    // Each scroll step makes one call, so a long drag sends several; a move more
                    // horizontal than vertical sends nothing.
                    listener.onScrolled(remoteX(e2), remoteY(e2), distanceY > 0);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // e1 can be null when the detector missed the down event; vertical and diagonal
                // flings are left to onScroll.
                if (listener == null || e1 == null || Math.abs(velocityX) <= Math.abs(velocityY))
                {
                    return false;
                }
                // The edge width in pixels is the dp value times the density, for example 48 px at
                // density 2. Only rightward flings that start inside it count as edge swipes.
                if (velocityX < 0)
                {
                    listener.onSwipedToLeft();
                } else if (e1.getX() < EDGE_WIDTH_DP * getResources().getDisplayMetrics().density)
                {
                    listener.onSwipedToRightFromEdge();
                } else
                {
                    listener.onSwipedToRight();
                }
                return true;
            }
        });
    }

    public void setSessionViewListener(SessionViewListener listener)
    {
        this.listener = listener;
    }

    public void onSurfaceChange(SessionState session)
    {
        surface = session.getSurface();
        invalidate();
    }

    public void setZoom(float scaleX, float scaleY)
    {
        zoomX = scaleX;
        zoomY = scaleY;
        invalidate();
    }

    public void addInvalidRegion(Rect region)
    {
        invalidRegion.union(region);
    }

    public void invalidateRegion()
    {
        // Left and top are truncated and right and bottom rounded up, so partly covered pixels are
        // redrawn too. For example, a right edge of 21 at zoom 1.5 becomes 32 rather than 31.
        invalidate((int) (invalidRegion.left * zoomX), (int) (invalidRegion.top * zoomY),
                (int) Math.ceil(invalidRegion.right * zoomX), (int) Math.ceil(invalidRegion.bottom * zoomY));
        invalidRegion.setEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (surface != null)
        {
            canvas.save();
            canvas.scale(zoomX, zoomY);
            canvas.drawBitmap(surface.getBitmap(), 0, 0, null);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // After a long press the gesture detector sees nothing until the finger is lifted: the
        // moves and the release belong to the captured button.
        if (captured)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_MOVE:
                    listener.onMoved(remoteX(event), remoteY(event));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    captured = false;
                    listener.onReleased(remoteX(event), remoteY(event));
                    // The detector also receives the lift, so its own tracking of this gesture
                    // ends.
                    gestureDetector.onTouchEvent(event);
                    return true;
                default:
                    return true;
            }
        }
        return gestureDetector.onTouchEvent(event);
    }

    private int remoteX(MotionEvent event)
    {
        // Truncates toward zero: at zoom 2, a touch at x 200 becomes remote x 100.
        return (int) (event.getX() / zoomX);
    }

    private int remoteY(MotionEvent event)
    {
        return (int) (event.getY() / zoomY);
    }
}
