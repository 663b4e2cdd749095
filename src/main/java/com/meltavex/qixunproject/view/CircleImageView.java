/*
 * Draws the view's drawable as a circle as wide as the view's shorter side, scaled to cover the
 * circle and centred, with an optional ring inside the outer edge. Border width and color come
 * from the CircleImageView styleable when the view is inflated from XML; the one-argument
 * constructor keeps width 0 and black. ImageView's own drawing is replaced completely, so
 * scaleType and padding have no effect.
 */
package com.meltavex.qixunproject.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meltavex.qixunproject.R;

/**
 * ImageView that draws its image cropped to a circle, with a ring of border_width in border_color.
 */
public class CircleImageView extends ImageView {

	private int mBorderWidth = 0;
	private int mBorderColor = Color.BLACK;
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes missing from XML fall back to width 0 and black; the array is recycled right
		// after reading.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap(getDrawable());
		// Nothing is drawn when there is no drawable or before the view has a size.
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// For example, a 200x120 view gives centre (100,60) and radius 60; with a 4px border the
		// image circle has radius 56.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float inner = radius - mBorderWidth;

		// centre crop: scale the bitmap so that it covers the inner circle
		float scale = 2 * inner / Math.min(bitmap.getWidth(), bitmap.getHeight());
		// Scales the shorter bitmap side to the inner diameter and moves the scaled centre onto
		// the view centre. For example, a 400x300 bitmap with inner 56 gives scale 112/300, about
		// 0.373, which is about 149x112.
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// CLAMP repeats the edge pixels outside the bitmap, which would only show if the circle
		// were larger than the scaled image.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, inner, mBitmapPaint);

		if (mBorderWidth > 0) {
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			mBorderPaint.setColor(mBorderColor);
			// A stroke is centred on its path, so drawing at radius minus half the width keeps the
			// whole ring between radius minus width and radius, inside the view.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	/**
	 * A BitmapDrawable gives its bitmap directly. Any other drawable is drawn into a new ARGB
	 * bitmap at its intrinsic size, at least 1x1 because colour drawables report -1.
	 */
	private Bitmap getBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
