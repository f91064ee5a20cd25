/*
 * Stand-in for the circle-progress library's DonutProgress (not served by any registry), written
 * from the app's calls: a view inflated from XML that draws a progress ring with the percentage in
 * its middle, set through setMax and setProgress. Not the real library.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DonutProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final float strokeWidth;
    private int max = 100;
    private int progress;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setMax(int max) {
        // A max of 0 (nothing to weigh) keeps the previous one, so the ring never divides by 0.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = strokeWidth / 2f;
        float size = Math.min(getWidth(), getHeight());
        ring.set(half, half, size - half, size - half);

        ringPaint.setColor(Color.LTGRAY);
        canvas.drawOval(ring, ringPaint);
        ringPaint.setColor(Color.rgb(0x43, 0xA0, 0x47));
        canvas.drawArc(ring, -90f, 360f * progress / max, false, ringPaint);

        float textY = ring.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(100 * progress / max + "%", ring.centerX(), textY, textPaint);
    }
}
