/*
 * Crops the picture to a circle by clipping the canvas. The clip path is rebuilt on each size
 * change and applied around the normal ImageView drawing.
 */
package net.brilazo.yottaguard.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cropped to the largest circle that fits the view.
 */
public class CircularImageView extends ImageView {

    private final Path circle = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circle.reset();
        // Centre and radius come from the smaller side: 200x100 gives centre (100, 50) and radius
        // 50.
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        // Restoring drops the clip, so later drawing on this canvas is not cropped.
        canvas.restore();
    }
}
