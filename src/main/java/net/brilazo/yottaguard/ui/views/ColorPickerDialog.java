package net.brilazo.yottaguard.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import net.brilazo.yottaguard.R;

/**
 * An color picker dialog.
 */
public class ColorPickerDialog extends Dialog {

	/**
	 * The on color changed listener.
	 */
	public interface OnColorChangedListener {

		/**
		 * Color changed.
		 * 
		 * @param color
		 *            the color
		 */
		public void colorChanged(int color);
	}

	/**
	 * The Class ColorPickerView.
	 */
	private static class ColorPickerView extends View {

		/** The Constant PI */
		private static final float PI = 3.1415926f;

		/** The m listener. */
		private OnColorChangedListener mListener;

		/** The m colors. */
		private final int[] mColors;

		/** The m paint. */
		private Paint mPaint;

		/** The m center paint. */
		private Paint mCenterPaint;

		/** The m tracking center. */
		private boolean mTrackingCenter;

		/** The m highlight center. */
		private boolean mHighlightCenter;

		/**
		 * Instantiates a new color picker view.
		 * 
		 * @param context
		 *            the context
		 * @param listener
		 *            the listener
		 * @param color
		 *            the color
		 */
		ColorPickerView(final Context context, final OnColorChangedListener listener,
				final int color) {
			super(context);
			mListener = listener;

			// Rainbow array
			mColors = new int[] {
					0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00,
					0xFFFF0000
			};

			// The sweep is centred on (0,0) because onDraw translates the canvas to the view
			// centre before drawing.
			final Shader s = new SweepGradient(0, 0, mColors, null);

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setShader(s);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(50);

			mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mCenterPaint.setColor(color);
			mCenterPaint.setStrokeWidth(5);
		}

		/** The center x. */
		private static final int CENTER_X = 200;

		/** The center y. */
		private static final int CENTER_Y = 200;

		/** The center radius. */
		private static final int CENTER_RADIUS = 50;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onDraw(android.graphics.Canvas)
		 */
		@Override
		protected void onDraw(final Canvas canvas) {
			// The ring's radius is cut by half the stroke so the 50-px stroke stays inside the
			// view: 200 - 25 = 175.
			final float r = CENTER_X - mPaint.getStrokeWidth() * 0.5f;

			// CENTER_X is used for both axes. This only holds while CENTER_X equals CENTER_Y.
			canvas.translate(CENTER_X, CENTER_X);

			canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
			canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

			// While the centre is pressed, a halo ring is drawn around the swatch, full alpha when
			// the finger is inside and half alpha otherwise. The style is set back to FILL
			// afterwards.
			if (mTrackingCenter) {
				final int c = mCenterPaint.getColor();
				mCenterPaint.setStyle(Paint.Style.STROKE);

				if (mHighlightCenter) {
					mCenterPaint.setAlpha(0xFF);
				} else {
					mCenterPaint.setAlpha(0x80);
				}
				canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);

				mCenterPaint.setStyle(Paint.Style.FILL);
				mCenterPaint.setColor(c);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onMeasure(int, int)
		 */
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// Fixed size of 400x400 px, whatever the parent offers.
			setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
		}

		/**
		 * @param x
		 *            the x
		 * @return the int
		 */
		private int floatToByte(final float x) {
			return Math.round(x);
		}

		/**
		 * @param x
		 *            the x
		 * @return the int
		 */
		private int pinToByte(final int x) {
			int n = x;
			if (n < 0) {
				n = 0;
			} else if (n > 255) {
				n = 255;
			}
			return n;
		}

		/**
		 * @param s
		 *            the s
		 * @param d
		 *            the d
		 * @param p
		 *            the p
		 * @return the int
		 */
		private int ave(final int s, final int d, final float p) {
			// Linear blend of one channel. For example s=0, d=255, p=0.5 gives 128.
			return s + Math.round(p * (d - s));
		}

		/**
		 * @param colors
		 *            the colors
		 * @param unit
		 *            the unit
		 * @return the int
		 */
		private int interpColor(final int colors[], final float unit) {
			// unit is clamped to the ends of the array. Inside that, i picks the segment and p is
			// the fraction within it.
			if (unit <= 0) {
				return colors[0];
			}
			if (unit >= 1) {
				return colors[colors.length - 1];
			}

			// With the 7 colours, unit 0.5 gives p=3.0, so i=3 and the result is colors[3]
			// exactly.
			float p = unit * (colors.length - 1);
			final int i = (int)p;
			p -= i;

			// now p is just the fractional part [0...1) and i is the index
			final int c0 = colors[i];
			final int c1 = colors[i + 1];
			final int a = ave(Color.alpha(c0), Color.alpha(c1), p);
			final int r = ave(Color.red(c0), Color.red(c1), p);
			final int g = ave(Color.green(c0), Color.green(c1), p);
			final int b = ave(Color.blue(c0), Color.blue(c1), p);

			return Color.argb(a, r, g, b);
		}

		/**
		 * @param col
		 *            the col
		 * @param angle
		 *            the angle
		 * @return the int
		 */
		private int rotateColor(final int col, final float angle) {
			// Rotates the hue by angle radians through YUV space. The sums can fall outside
			// 0..255, so they are clamped back into range.
			final int red = Color.red(col);
			final int green = Color.green(col);
			final int blue = Color.blue(col);
			final ColorMatrix cm = new ColorMatrix();
			final ColorMatrix tmp = new ColorMatrix();

			cm.setRGB2YUV();
			// ColorMatrix.setRotate takes degrees, so the radians are converted first.
			tmp.setRotate(0, angle * 180 / 3.1415927f);
			cm.postConcat(tmp);
			tmp.setYUV2RGB();
			cm.postConcat(tmp);

			final float[] a = cm.getArray();

			// Only the 3x3 RGB part of the 4x5 matrix is used; rows begin at index 0, 5 and 10.
			final int r0 = floatToByte(a[0] * red + a[1] * green + a[2] * blue);
			final int g0 = floatToByte(a[5] * red + a[6] * green + a[7] * blue);
			final int b0 = floatToByte(a[10] * red + a[11] * green + a[12] * blue);

			return Color.argb(Color.alpha(col), pinToByte(r0), pinToByte(g0), pinToByte(b0));
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
		 */
		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			final float x = event.getX() - CENTER_X;
			// Both axes subtract CENTER_X. This matches onDraw only while CENTER_X equals
			// CENTER_Y.
			final float y = event.getY() - CENTER_X;
			final boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A press outside the centre has no break and falls through into ACTION_MOVE,
					// so the first touch on the ring already picks a colour.
					mTrackingCenter = inCenter;
					if (inCenter) {
						mHighlightCenter = true;
						invalidate();
						break;
					}

				case MotionEvent.ACTION_MOVE:
					if (mTrackingCenter) {
						if (mHighlightCenter != inCenter) {
							mHighlightCenter = inCenter;
							invalidate();
						}
					} else {
						final float angle = (float)Math.atan2(y, x);

						// need to turn angle [-PI ... PI] into unit [0....1]
						float unit = angle / (2 * PI);
						if (unit < 0) {
							unit += 1;
						}
						mCenterPaint.setColor(interpColor(mColors, unit));
						invalidate();
					}
					break;

				case MotionEvent.ACTION_UP:
					// The colour is only reported when the press both starts and ends inside the
					// centre circle.
					if (mTrackingCenter) {
						if (inCenter) {
							mListener.colorChanged(mCenterPaint.getColor());
						}
						mTrackingCenter = false; // so we draw w/o halo
						invalidate();
					}
					break;
			}
			return true;
		}
	}

	/** The m listener. */
	private OnColorChangedListener mListener;

	/** The m initial color. */
	private int mInitialColor;

	/**
	 * Instantiates a new color picker dialog.
	 * 
	 * @param context
	 *            the context
	 * @param listener
	 *            the listener
	 * @param initialColor
	 *            the initial color
	 */
	public ColorPickerDialog(final Context context, final OnColorChangedListener listener,
			final int initialColor) {
		super(context);

		mListener = listener;
		mInitialColor = initialColor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final OnColorChangedListener l = new OnColorChangedListener() {
			@Override
			public void colorChanged(final int color) {
				// Wraps the caller's listener so that picking a colour also closes the dialog.
				mListener.colorChanged(color);
				dismiss();
			}
		};
		// requestFeature must run before setContentView, or the window rejects it.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setWindowAnimations(R.style.SlideupDownAnimation);
		getWindow().setBackgroundDrawableResource(R.drawable.frame_border);
		setContentView(new ColorPickerView(getContext(), l, mInitialColor));
	}
}
