package torsalor.ebook;

import android.graphics.drawable.Drawable;

/**
 * One laid-out line of a page: a run of text (start..end of a paragraph) or an inline image.
 */
public class DrawableLine {

	/** Resolves the src of an inline image to a Drawable. */
	public static abstract class DrawableGetter {
		public abstract Drawable run(String path);
	}

	final String text;
	final int start;
	final int end;
	final boolean heading;
	final String src;
	final int width;
	final int height;

	/** A text line. */
	DrawableLine(String text, int start, int end, boolean heading, int height) {
		this.text = text;
		this.start = start;
		this.end = end;
		this.heading = heading;
		this.src = null;
		this.width = 0;
		this.height = height;
	}

	/** An image line, drawn width x height. */
	DrawableLine(String src, int width, int height) {
		this.text = null;
		this.start = 0;
		this.end = 0;
		this.heading = false;
		this.src = src;
		this.width = width;
		this.height = height;
	}

	boolean isImage() {
		return src != null;
	}
}
