/*
 * Draws a light gray ring with a blue arc over it, sweeping progress/max of a full turn from
 * startingDegree. Each setter stores its value and calls invalidate, so onDraw repaints with it.
 */
package com.torlelia.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc of progress/max of a turn, drawn from the starting degree.
 */
public class DonutProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress = 0;
    private int startingDegree = 0;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ten density-independent pixels are converted to screen pixels and used for both strokes.
        float stroke = 10 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke width to keep
        // the ring inside the view.
        float inset = ringPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        if (max > 0) {
            // Angles run clockwise from three o'clock, and with progress 25 and max 100 the sweep
            // is 90 degrees. A max of zero or less draws only the ring.
            canvas.drawArc(bounds, startingDegree, 360f * progress / max, false, arcPaint);
        }
    }
}
