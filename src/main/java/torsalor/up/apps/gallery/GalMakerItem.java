/*
 * Builds one row of the gallery editor: a thumbnail on the left, a boxed column of title,
 * description and link fields on the right, and a hidden "move here" line underneath. The two
 * setItem overloads rebind the same view in two modes. The three-argument form shows an editable
 * item whose box and image run the given callbacks. The two-argument form shows a disabled,
 * grayscale item with an optional anchor callback. The touch listeners created in the constructor
 * read the two runnable fields, so each setItem call replaces what a tap does.
 */
package torsalor.up.apps.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import torsalor.core.style.TorsalorDrawable;
import torsalor.multimedia.TorsalorImage;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpBox;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpRoundRectLine;
import torsalor.up.widget.ImageButton;

public class GalMakerItem extends LinearLayout {
	
	private final ImageButton image;
	private final UpRoundRectLine itemName;
	private final UpRoundRectLine itemDesc;
	private final UpRoundRectLine itemLink;
	private final UpLineLayout anchor;
	
	/**
	 * The thumbnail bound: scaled, it sets the image column width; unscaled, it is the size passed
	 * to createBitmapByOrientation.
	 */
	public static final int IMAGE_BOUNDS = 108;
	
	/**
	 * Read by the box's tap listener; it is null in read-only mode, so taps on the box then do
	 * nothing.
	 */
	private Runnable clickRunnable = null;
	/**
	 * Read by the anchor line, which is visible only in read-only mode when a non-null callback is
	 * given.
	 */
	private Runnable anchorRunnable = null;
	
	public GalMakerItem(Context context) {
		super(context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final int padding = (int) UpActivity.scale(10);
		
		{
			final LinearLayout mainLayout = new LinearLayout(context);
			mainLayout.setBackgroundColor(ShareList.BG);
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			mainLayout.setPadding(padding, padding, padding, padding);
			{
				final LinearLayout imageLayout = new LinearLayout(context);
				imageLayout.setBackgroundColor(Color.TRANSPARENT);
				imageLayout.setOrientation(LinearLayout.VERTICAL);
				imageLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				imageLayout.setPadding(padding, padding, padding, padding);
				{
					image = new ImageButton(context, null, null);
					imageLayout.addView(image, new LinearLayout.LayoutParams((int) UpActivity.scale(IMAGE_BOUNDS), LayoutParams.WRAP_CONTENT));
				}
				final LinearLayout configLayout = new LinearLayout(getContext());
				{
					configLayout.setBackgroundColor(Color.TRANSPARENT);
					configLayout.setOrientation(LinearLayout.VERTICAL);
					configLayout.setPadding((int) UpActivity.scale(10), 0, (int) UpActivity.scale(10), 0);
					{
						final int dc = Color.parseColor("#0098C4");
						itemName = new UpRoundRectLine(context, dc, context.getString(R.string.title));
						itemDesc = new UpRoundRectLine(context, dc, context.getString(R.string.description));
						// Only the description is allowed to wrap onto several lines.
						itemDesc.valueView.setSingleLine(false);
						itemLink = new UpRoundRectLine(context, dc, context.getString(R.string.link));
						configLayout.addView(itemName, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
						configLayout.addView(itemDesc, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
						configLayout.addView(itemLink, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					}
					final UpBox configBox = new UpBox(getContext(), configLayout);
					configBox.setMode(UpBox.MODE_LEFT_WHITE);
					final UpDialog.OnMotionEvent click = new UpDialog.OnMotionEvent() {
						public void run(MotionEvent event) {
							// Any exception thrown by the click callback is caught and ignored.
							try {
								if (clickRunnable != null) clickRunnable.run();
							} catch (Exception e) {}
						}
					};
					configBox.enableTouch(null, null, null, click, null);
					mainLayout.addView(imageLayout, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
					// Weight 1 lets the box take the width left over after the image column.
					mainLayout.addView(configBox, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT, 1));
				}
			}
			addView(mainLayout, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		}
		
		{
			final int padding5 = (int) UpActivity.scale(5);
			anchor = new UpLineLayout(context, null, context.getString(R.string.move_here), R.drawable.goleft, new Runnable() {
				public void run() {
					if (anchorRunnable != null) anchorRunnable.run();
				}
			});
			// The anchor is a fixed 160 scaled units wide and starts GONE, so it takes no space
			// until read-only mode shows it.
			final LayoutParams params = new LayoutParams((int) UpActivity.scale(160), LayoutParams.WRAP_CONTENT);
			anchor.setPadding(padding5, 0, padding5, padding5);
			anchor.valueView.setTextSize(12);
			anchor.valueView.setTextColor(Color.parseColor("#377C9D"));
			anchor.setVisibility(GONE);
			addView(anchor, params);
		}
		
	}
	
	public void setItem(GalMaker.GalItem item, Runnable onClick, Runnable onImageClick) {
		// Editable mode hides and clears the anchor, wires the box tap and image tap to the given
		// callbacks, and enables the fields.
		anchor.setVisibility(GONE);
		clickRunnable = onClick;
		anchorRunnable = null;
		try {
			itemName.setValue(item.name);
			itemName.setEnabled(true);
			// The description is rendered as HTML, so markup in item.description is shown
			// formatted.
			itemDesc.valueView.setText(Html.fromHtml(item.description));
			itemDesc.setEnabled(true);
			itemLink.setValue(item.link);
			itemLink.setEnabled(true);
			Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(item.url, IMAGE_BOUNDS);
			// Falls back to the attention drawable when no thumbnail can be created from item.url.
			if (bitmap == null) bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.attention);
			image.setImageBitmap(bitmap);
			image.setClickRunnable(onImageClick);
		} catch (Exception e) {}
	}
	
	public void setItem(GalMaker.GalItem item, Runnable onAnchor) {
		// Read-only mode disables the fields, removes the image tap and shows the anchor only if
		// onAnchor is given.
		anchor.setVisibility(onAnchor == null ? GONE : VISIBLE);
		clickRunnable = null;
		anchorRunnable = onAnchor;
		try {
			itemName.setValue(item.name);
			itemName.setEnabled(false);
			itemDesc.valueView.setText(Html.fromHtml(item.description));
			itemDesc.setEnabled(false);
			itemLink.setValue(item.link);
			itemLink.setEnabled(false);
			Bitmap bitmap = TorsalorDrawable.createBitmapByOrientation(item.url, IMAGE_BOUNDS);
			if (bitmap == null) bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.attention);
			// The same thumbnail or fallback as in editable mode, converted to grayscale.
			image.setImageBitmap(TorsalorImage.getGrayScaleBitmap(bitmap));
			image.setClickRunnable(null);
		} catch (Exception e) {}
	}
	
}
