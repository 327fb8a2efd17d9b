/*
 * Draws a button normally, then adds dashed lines along any of its four edges. The edges are
 * chosen by a bitmask passed to setDirection that combines the BORDER constants.
 */
package com.mellario.browser.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.mellario.browser.R;

public class BButton extends Button
{
    /**
     * Bit flags that combine with OR: BORDER_TOP | BORDER_LEFT is 9, which draws the top and left
     * edges.
     */
    static final int BORDER_TOP = 1;
    
    static final int BORDER_RIGHT = 2;
    
    static final int BORDER_BOTTOM = 4;
    
    static final int BORDER_LEFT = 8;
    
    /**
     * A color resource id, resolved to an actual color on each draw.
     */
    private int mColor = R.color.home_page_textlink_sepline;
    
    /**
     * Defaults to 0, which draws no border.
     */
    private int mDirection;
    
    public BButton(Context context)
    {
        this(context, null);
    }
    
    public BButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public BButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public void setDirection(int direct)
    {
        mDirection = direct;
    }
    
    private void drawDashedLine(Canvas canvas, Point from, Point to)
    {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(mColor));
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        path.moveTo(from.x, from.y);
        path.lineTo(to.x, to.y);
        // 关键代码 添加PathEffect
        PathEffect effects = new DashPathEffect(new float[] { 2, 2, 2, 2 }, 1);
        paint.setPathEffect(effects);
        canvas.drawPath(path, paint);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // The rectangle is shifted by the scroll offset because the canvas is translated by it;
        // this keeps the lines on the visible edges.
        Rect rec = new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        // View bounds are exclusive at right and bottom. Subtracting 1 keeps those edges on the
        // last visible pixel row and column.
        rec.bottom -= 1;
        rec.right -= 1;
        if ((mDirection & BORDER_TOP) != 0)
        {
            drawDashedLine(canvas, new Point(rec.left, rec.top), new Point(rec.right, rec.top));
        }
        if ((mDirection & BORDER_RIGHT) != 0)
        {
            drawDashedLine(canvas, new Point(rec.right, rec.top), new Point(rec.right, rec.bottom));
        }
        if ((mDirection & BORDER_BOTTOM) != 0)
        {
            drawDashedLine(canvas, new Point(rec.left, rec.bottom), new Point(rec.right, rec.bottom));
        }
        if ((mDirection & BORDER_LEFT) != 0)
        {
            drawDashedLine(canvas, new Point(rec.left, rec.top), new Point(rec.left, rec.bottom));
        }
    }
}
