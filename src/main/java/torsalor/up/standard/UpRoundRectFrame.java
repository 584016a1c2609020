/*
 * Paints a rounded rectangle with an 8-unit radius over the whole view, behind its children. paint
 * is public, so callers can change the light-gray fill.
 */
package torsalor.up.standard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

import torsalor.up.UpActivity;

/**
 * Frame that paints a rounded rectangle with paint behind its children.
 */
public class UpRoundRectFrame extends FrameLayout {
	
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public UpRoundRectFrame(Context context) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		// Transparent, so whatever is behind shows outside the rounded corners.
		setBackgroundColor(Color.TRANSPARENT);
		// ViewGroups skip onDraw by default; without this the rectangle is never painted.
		setWillNotDraw(false);
		// Six scaled units of padding keep children away from the edge.
		final int p = (int) UpActivity.scale(6);
		setPadding(p, p, p, p);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final float r = UpActivity.scale(8);
		// Drawn before super.onDraw, so it lies beneath everything else.
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, paint);
		super.onDraw(canvas);
	}
	
}
