/*
 * Builds one list row for an MdcItem: an image button on the left, a touchable box on the right
 * with five labelled lines (path, name, length, description and link), and a "move here" anchor
 * row underneath that starts hidden. The two setItem overloads rebind the same views for two
 * modes. One is interactive, with the box and image wired to callbacks and the lines enabled. The
 * other is read-only, with the lines disabled and only the anchor row possibly active. The
 * listeners read clickRunnable and anchorRunnable when an event fires, so rebinding a row changes
 * its behaviour without adding new listeners.
 */
package torsalor.up.apps.mdc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import torsalor.core.style.TorsalorDrawable;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpBox;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpRoundRectLine;
import torsalor.up.widget.ImageButton;

public class MdcMakerItem extends LinearLayout {

	private final ImageButton image;
	private final UpRoundRectLine itemName;
	private final UpRoundRectLine itemDesc;
	private final UpRoundRectLine itemLink;
	private final UpRoundRectLine itemLength;
	private final UpRoundRectLine itemPath;
	private final UpLineLayout anchor;

	/**
	 * Read by the box's touch handler when a touch arrives; null makes touches do nothing.
	 */
	private Runnable clickRunnable = null;
	/**
	 * Read by the anchor row's callback; only the two-argument setItem sets it to a non-null
	 * value.
	 */
	private Runnable anchorRunnable = null;

	/**
	 * Unscaled size used both for the image button's width (after UpActivity.scale) and as the
	 * bound passed when building the thumbnail bitmap.
	 */
	public static final int IMAGE_BOUNDS = 108;

	public MdcMakerItem(Context context) {
		super(context);

		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		// Scaled padding shared by the outer row and the icon column.
		final int padding = (int) UpActivity.scale(10);
		final LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(ShareList.BG);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);
		
		final LinearLayout icon = new LinearLayout(context);
		icon.setBackgroundColor(Color.TRANSPARENT);
		icon.setOrientation(LinearLayout.VERTICAL);
		icon.setGravity(Gravity.CENTER_HORIZONTAL);
		icon.setPadding(padding, padding, padding, padding);
		image = new ImageButton(context, null, null);
		icon.addView(image, new LinearLayout.LayoutParams((int) UpActivity.scale(IMAGE_BOUNDS), ViewGroup.LayoutParams.WRAP_CONTENT));

		final LinearLayout content = new LinearLayout(getContext());
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(
				(int) UpActivity.scale(10), 0, (int) UpActivity.scale(10), 0
		);
		final int titleColor = Color.parseColor("#0098C4");
		itemName = new UpRoundRectLine(context, titleColor, context.getString(R.string.title));
		itemDesc = new UpRoundRectLine(context, titleColor, context.getString(R.string.description));
		// The description is the only line allowed to wrap, because it can hold HTML-formatted
		// text of any length.
		itemDesc.valueView.setSingleLine(false);
		itemLink = new UpRoundRectLine(context, titleColor, context.getString(R.string.link));
		itemLength = new UpRoundRectLine(context, titleColor, context.getString(R.string.length));
		itemPath = new UpRoundRectLine(context, titleColor, context.getString(R.string.path));
		// Lines are added in the order path, name, length, description, link, which is the order
		// they appear on screen.
		content.addView(itemPath, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		content.addView(itemName, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		content.addView(itemLength, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		content.addView(itemDesc, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		content.addView(itemLink, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		final UpBox box = new UpBox(getContext(), content);
		box.setMode(UpBox.MODE_LEFT_WHITE);
		// Exceptions from the current click callback are swallowed here, so a failing callback
		// cannot propagate out of touch handling.
		UpDialog.OnMotionEvent OnTouched = new UpDialog.OnMotionEvent() {
			public void run(MotionEvent event) {
				try {
					if (clickRunnable != null) clickRunnable.run();
				} catch (Exception error) {}
			}
		};
		box.enableTouch(null, null, null, OnTouched, null);
		layout.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Weight 1 lets the box take all width left after the icon column.
		layout.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		this.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


		final int ppadding = (int) UpActivity.scale(5);
		anchor = new UpLineLayout(context, null, context.getString(R.string.move_here), R.drawable.goleft, new Runnable() {
			@Override
			public void run() {
				if (anchorRunnable != null) anchorRunnable.run();
			}
		});
		anchor.setPadding(ppadding, 0, ppadding, ppadding);
		anchor.valueView.setTextSize(12);
		anchor.valueView.setTextColor(Color.parseColor("#377C9D"));
		// Hidden until setItem(item, anchorRunnable) is called with a non-null runnable.
		anchor.setVisibility(GONE);
		this.addView(anchor, new LinearLayout.LayoutParams((int) UpActivity.scale(160), ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Interactive binding: touching the box runs showRunnable and clicking the image runs
	 * lookPicRunnable, while any anchor action from an earlier read-only binding is cleared.
	 */
	public void setItem(MdcItem item, Runnable showRunnable, Runnable lookPicRunnable) {
		anchor.setVisibility(GONE);
		this.clickRunnable = showRunnable;
		this.anchorRunnable = null;
		final int iconRes = item.getIconRes();
		try {
			// A null or whitespace-only thumbnail, or one that fails to produce a bitmap, falls
			// back to the item's icon resource.
			if ((item.thumbnail != null) && (!item.thumbnail.trim().equals(""))) {
				final Bitmap bm = TorsalorDrawable.createBitmapByOrientation(item.thumbnail, IMAGE_BOUNDS);
				if (bm != null) image.setImageBitmap(bm);
				else image.setImageResource(iconRes);
			} else {
				image.setImageResource(iconRes);
			}
			image.setClickRunnable(lookPicRunnable);
			// Shows only the text after the last "/"; for "pics/a/b.jpg" that is "b.jpg", and a
			// url without "/" gives lastIndexOf -1, so the whole url is shown.
			itemPath.setValue(item.url.substring(item.url.lastIndexOf("/") + 1));
			itemPath.setEnabled(true);
			itemLength.setValue(item.length);
			itemLength.setEnabled(true);
			itemName.setValue(item.name);
			itemName.setEnabled(true);
			// Description text is parsed as HTML rather than shown raw.
			itemDesc.valueView.setText(Html.fromHtml(item.description));
			itemDesc.setEnabled(true);
			itemLink.setValue(item.link);
			itemLink.setEnabled(true);
		} catch (Exception error) {}
	}
	
	/**
	 * Read-only binding for choosing a target position: every line is disabled, box touches and
	 * image clicks do nothing, and the anchor row shows only when anchorRunnable is non-null.
	 */
	public void setItem(MdcItem item, Runnable anchorRunnable) {
		anchor.setVisibility(anchorRunnable == null ? GONE : VISIBLE);
		this.clickRunnable = null;
		this.anchorRunnable = anchorRunnable;
		final int iconRes = item.getIconRes();
		try {
			itemPath.setValue(item.url.substring(item.url.lastIndexOf("/") + 1));
			itemPath.setEnabled(false);
			itemLength.setValue(item.length);
			itemLength.setEnabled(false);
			itemName.setValue(item.name);
			itemName.setEnabled(false);
			itemDesc.valueView.setText(Html.fromHtml(item.description));
			itemDesc.setEnabled(false);
			itemLink.setValue(item.link);
			itemLink.setEnabled(false);
			// Text lines are filled before the image here, so a thumbnail failure cannot leave the
			// text lines unfilled.
			if ((item.thumbnail != null) && (!item.thumbnail.trim().equals(""))) {
				final Bitmap bm = TorsalorDrawable.createBitmapByOrientation(item.thumbnail, IMAGE_BOUNDS);
				if (bm != null) image.setImageBitmap(bm);
				else image.setImageResource(iconRes);
			} else {
				image.setImageResource(iconRes);
			}
			image.setClickRunnable(null);
		} catch (Exception error) {}
	}
}
