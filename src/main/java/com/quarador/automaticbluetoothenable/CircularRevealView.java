/*
 * Keeps one circle's centre, colour and radius in fields that onDraw paints on every frame, and
 * drives the radius with a ValueAnimator. reveal and hide both compute the covering radius from
 * the view's current size and pass a from/to pair to animate_circle. A new call cancels any
 * running animation first, so only one animator writes radius at a time.
 */
package com.quarador.automaticbluetoothenable;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a filled circle of one colour centred on (x, y). reveal grows it from startRadius until it
 * covers the whole view; hide shrinks it from covering the view down to endRadius.
 */
public class CircularRevealView extends View
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float center_x, center_y, radius;
    private ValueAnimator animator;

    public CircularRevealView(Context context)
    {
        super(context);
    }

    public CircularRevealView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void reveal(int x, int y, int color, int startRadius, long duration, Animator.AnimatorListener listener)
    {
        animate_circle(x, y, color, startRadius, cover_radius(x, y), duration, listener);
    }

    public void hide(int x, int y, int color, int endRadius, long duration, Animator.AnimatorListener listener)
    {
        animate_circle(x, y, color, cover_radius(x, y), endRadius, duration, listener);
    }

    /**
     * The distance from (x, y) to the farthest corner of the view.
     */
    private float cover_radius(int x, int y)
    {
        // Example: in a 100x200 view with (x, y) = (30, 50), dx = max(30, 70) = 70 and dy =
        // max(50, 150) = 150, so the radius is hypot(70, 150), about 165.5. Before layout the
        // width and height are 0, so the result then depends only on x and y.
        float dx = Math.max(x, getWidth() - x);
        float dy = Math.max(y, getHeight() - y);
        return (float) Math.hypot(dx, dy);
    }

    private void animate_circle(int x, int y, int color, float from, float to, long duration, Animator.AnimatorListener listener)
    {
        if(animator != null){
            // Cancelling stops the old animator's updates from overwriting radius. It also fires
            // the old listener's onAnimationCancel and onAnimationEnd.
            animator.cancel();
        }
        center_x = x;
        center_y = y;
        paint.setColor(color);
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // invalidate schedules onDraw with the new radius. Before the first animation
                // radius is 0, so the circle drawn is empty.
                radius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        if(listener != null){
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawCircle(center_x, center_y, radius, paint);
    }
}
