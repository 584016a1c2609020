/*
 * Label that paints its own rounded gray background. It runs clickRunnable on tap, and stays
 * unclickable until setClickRunnable supplies a runnable.
 */
package torsalor.up.standard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import torsalor.up.UpActivity;

/**
 * Small white label on a rounded rectangle painted with paint; a tap runs clickRunnable.
 */
public class UpRoundRectText extends TextView {
	
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Protected for subclasses; setting it through setClickRunnable keeps the clickable flag in
	 * step.
	 */
	protected Runnable clickRunnable = null;
	
	public UpRoundRectText(Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		// Transparent background, because the shape is painted in onDraw.
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.WHITE);
		setTextSize(12);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		final int h = (int) UpActivity.scale(8);
		final int v = (int) UpActivity.scale(2);
		setPadding(h, v, h, v);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickRunnable != null) clickRunnable.run();
			}
		});
		// setOnClickListener makes a view clickable, so clickability is turned off again here
		// until a runnable is set.
		setClickable(false);
	}
	
	/**
	 * A null runnable leaves the label untappable, so touches reach the row beneath.
	 */
	public void setClickRunnable(Runnable runnable) {
		clickRunnable = runnable;
		setClickable(runnable != null);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Corner radius is a quarter of the height: a 40 px label gets 10 px corners.
		final float r = getHeight() / 4f;
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, paint);
		super.onDraw(canvas);
	}
	
}
