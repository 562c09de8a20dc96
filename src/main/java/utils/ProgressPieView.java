/*
 * Draws a filled pie wedge whose angle is the progress percentage of a full circle, starting at
 * twelve o'clock and, when set, sweeping counterclockwise, with an optional thin white ring around
 * it. Each setter stores its value and calls invalidate, so onDraw runs again with the new state.
 */
package utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie showing the share of the turn left, in its progress colour.
 */
public class ProgressPieView extends View {

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = 100;
    private boolean counterclockwise;
    private boolean showStroke = true;

    public ProgressPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.GREEN);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(Color.WHITE);
    }

    /** 0 to 100. */
    public void setProgress(int progress) {
        // Clamped so the sweep stays within one turn: 150 becomes 100, and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setCounterclockwise(boolean counterclockwise) {
        this.counterclockwise = counterclockwise;
        invalidate();
    }

    public void setShowStroke(boolean showStroke) {
        this.showStroke = showStroke;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public int getProgressColor() {
        return progressPaint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by one pixel on each side, which keeps the 2-pixel stroke centred on the oval
        // inside the view.
        bounds.set(1, 1, getWidth() - 1, getHeight() - 1);
        // Progress 25 gives a 90-degree sweep; the start angle -90 is the top, and a negative
        // sweep draws the arc counterclockwise.
        float sweep = 360f * progress / 100f;
        // useCenter true joins the arc's ends to the centre, giving a wedge rather than a bare
        // arc.
        canvas.drawArc(bounds, -90, counterclockwise ? -sweep : sweep, true, progressPaint);
        if (showStroke) {
            canvas.drawOval(bounds, strokePaint);
        }
    }
}
