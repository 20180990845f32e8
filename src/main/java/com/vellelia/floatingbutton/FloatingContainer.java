/*
 * A RelativeLayout that the user drags around inside its parent and that snaps to the nearest edge
 * of a bordered area on release. onTouchEvent moves the view with setX/setY on each move and
 * animates it to an edge on up. SetButtonPosition clamps an explicit position the same way, and
 * CheckButtonSafeArea and SizeChangeUpdatePosition both end in it. The four border fields change
 * only through SetBorder, and every clamp reads the parent's current size, so the view needs a
 * parent before these run.
 */
package com.vellelia.floatingbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class FloatingContainer extends RelativeLayout
{
    /**
     * Raw screen coordinates of the previous touch event, so each move adds only the finger's
     * change since the last event.
     */
    private float lastX;
    private float lastY;
    /**
     * Insets in pixels from the parent's edges that a drag or clamp won't cross; zero until
     * SetBorder is called.
     */
    private int topBorder;
    private int bottomBorder;
    private int leftBorder;
    private int rightBorder;

    public FloatingContainer(Context context)
    {
        super(context);
    }

    public FloatingContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FloatingContainer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float moveX;
        float moveY;
        float nextX;
        float nextY;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are used because the event's getX/getY are relative to this
                // view, which itself moves with each step.
                moveX = event.getRawX() - lastX;
                moveY = event.getRawY() - lastY;

                nextX = getX() + moveX;
                nextY = getY() + moveY;

                // Clamp example: parent 1080 wide, view 200 wide, right border 40 gives a largest
                // X of 1080 - 200 - 40 = 840, so a nextX of 900 becomes 840.
                if (nextX < leftBorder) {
                    nextX = leftBorder;
                } else if (nextX > getParentWidth() - getWidth() - rightBorder){
                    nextX = getParentWidth() - getWidth() - rightBorder;
                }

                if (nextY < topBorder) {
                    nextY = topBorder;
                } else if (nextY > getParentHeight() - getHeight() - bottomBorder) {
                    nextY = getParentHeight() - getHeight() - bottomBorder;
                }

                setX(nextX);
                setY(nextY);

                // Updated after moving so the next delta is measured from this event, not from the
                // touch down.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float midParentX = getParentWidth() / 2.0F;
                float midParentY = getParentHeight() / 2.0F;

                // Distance to the closer vertical edge of the bordered area.
                float deltaY = Math.min(getY() - topBorder, getParentHeight() - getHeight() - getY() - bottomBorder);
                // Choosing the edge: with a 1080x1920 parent, a 200x200 view at x=100, y=900 and
                // no borders, deltaX = min(100, 780) = 100 and deltaY = min(900, 820) = 820, so
                // the horizontal branch runs; the center 200 is left of 540, so the view slides to
                // X 0 over 200 ms.
                float deltaX = Math.min(getX() - leftBorder, getParentWidth() - getWidth() - getX() - rightBorder);

                // Snap to the nearest edge
                if (deltaY < deltaX)
                {
                    // Snaps by the view's center against the parent midpoint, as the horizontal
                    // snap below does.
                    nextY = (getY() + (getHeight() / 2) > midParentY) ? (getParentHeight() - getHeight() - bottomBorder) : topBorder;
                    this.animate().y(nextY).setDuration(200).start();
                }
                else
                {
                    // Ties, where deltaY equals deltaX, land here and snap horizontally.
                    nextX = getX() + (getWidth() / 2) > midParentX ? (getParentWidth() - getWidth() - rightBorder) : leftBorder;
                    this.animate().x(nextX).setDuration(200).start();
                }

                break;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /**
     * Clamps the given position into the bordered area and applies it at once, without animation,
     * using the same limits as a drag.
     */
    public void SetButtonPosition(float buttonX, float buttonY)
    {
        float finalX = buttonX;
        float finalY = buttonY;
        if (finalX < leftBorder)
        {
            finalX = leftBorder;
        }
        else if (finalX > getParentWidth() - getWidth() - rightBorder)
        {
            finalX = getParentWidth() - getWidth() - rightBorder;
        }

        if (finalY < topBorder)
        {
            finalY = topBorder;
        }
        else if (finalY > getParentHeight() - getHeight() - bottomBorder)
        {
            finalY = getParentHeight() - getHeight() - bottomBorder;
        }

        setX(finalX);
        setY(finalY);
    }

    /**
     * Stores the limits only; the current position isn't rechecked until CheckButtonSafeArea or
     * the next drag.
     */
    public void SetBorder(int top, int bottom, int left, int right)
    {
        topBorder = top;
        bottomBorder = bottom;
        leftBorder = left;
        rightBorder = right;
    }

    public void CheckButtonSafeArea()
    {
        // Re-clamps the current position, for use after the borders or the parent's size change.
        SetButtonPosition(getX(), getY());
    }

    /**
     * Keeps the button's relative place across a screen size change: the button center (or the
     * left/top edge when the original size is 0) is scaled by target over original screen size,
     * then half the current size is subtracted. Example: X 450, original width 100, screen 1000 to
     * 2000, current width 100 gives (450 + 50) / 1000 * 2000 = 1000, minus 50 = 950, then clamped.
     */
    public void SizeChangeUpdatePosition(float orgButtonWidth, float orgButtonHeight,
                                         float orgScreenWidth, float orgScreenHeight,
                                         float targetScreenWidth, float targetScreenHeight)
    {
        float finalX;
        float finalY;

        if (orgButtonWidth == 0)
        {
            finalX = getX();
            finalX = (finalX / orgScreenWidth) * targetScreenWidth;
        }
        else
        {
            float halfWidth = orgButtonWidth / 2;
            finalX = getX() + halfWidth;
            finalX = (finalX / orgScreenWidth) * targetScreenWidth;
            // getWidth() / 2 is integer division, so an odd width drops half a pixel.
            finalX -= getWidth() / 2;
        }

        if (orgButtonHeight == 0)
        {
            finalY = getY();
            finalY = (finalY / orgScreenHeight) * targetScreenHeight;
        }
        else
        {
            float halfHeight = orgButtonHeight / 2;
            finalY = getY() + halfHeight;
            finalY = (finalY / orgScreenHeight) * targetScreenHeight;
            finalY -= getHeight() / 2;
        }

        SetButtonPosition(finalX, finalY);
    }

    private int getParentWidth()
    {
        // Casts the parent to View, so the container must already be attached to a parent.
        return ((View) this.getParent()).getWidth();
    }

    private int getParentHeight()
    {
        return ((View) this.getParent()).getHeight();
    }

}
