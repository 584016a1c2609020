/*
 * Builds a full-screen dialog for editing nine gallery effect parameters: spacing, zoom, three
 * rotation angles and four reverse flags. EffectArgu carries the values, can be saved to and
 * loaded from a per-user Common item under KEY, and can be written out as a semicolon-separated
 * style string. EffectCustomLayout shows five sliders and four check boxes whose listeners all
 * write into one shared EffectArgu. The OK button hands that object to an EffectCustomInterface
 * after dismissing. The constructor shows the dialog itself, so creating one is enough to display
 * it.
 */
package torsalor.up.apps.gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import torsalor.core.utilities.Utilities;
import torsalor.core.widget.Slider;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.storage.Common;
import torsalor.up.user.User;

public class GalleryEffectCustomDialog extends Dialog {
	
	/**
	 * The field initializers are the defaults, and get uses the same numbers as fallbacks, so a
	 * fresh instance and one read from an empty record agree.
	 */
	public static class EffectArgu {
		/**
		 * Name under which set and get address the user's Common item; it is static and shared by
		 * all instances.
		 */
		public static String KEY = "GalleryEffectArguments";
		/**
		 * The spacing slider keeps this value within -100..100.
		 */
		int spacing = -100;
		int zoom = 0; // -300 ~ 300
		int rotationX = 0; // -180 ~ 180
		int rotationY = 60; // -180 ~ 180
		int rotationZ = 0; // -180 ~ 180
		boolean reverseZoom = false;
		boolean reverseX = false;
		boolean reverseY = false;
		boolean reverseZ = false;
		
		public EffectArgu(){}
		
		public EffectArgu(int spacing, int zoom, int rotationX, int rotationY, int rotationZ,
				boolean reverseZoom, boolean reverseX, boolean reverseY, boolean reverseZ) {
			this.spacing = spacing;
			this.zoom = zoom;
			this.rotationX = rotationX;
			this.rotationY = rotationY;
			this.rotationZ = rotationZ;
			this.reverseZoom = reverseZoom;
			this.reverseX = reverseX;
			this.reverseY = reverseY;
			this.reverseZ = reverseZ;
		}
		
		/**
		 * With default values this yields "horizontal-spacing:-100;rotation:0 60
		 * 0;rotation-reverse:false false false;zoom:0;zoom-reverse:false;", with each axis listed
		 * in X Y Z order.
		 */
		public String toStyle() {
			String rtn = "";
			rtn += "horizontal-spacing:" + spacing + ";";
			rtn += "rotation:" + rotationX + " " + rotationY + " " + rotationZ + ";";
			rtn += "rotation-reverse:" + reverseX + " " + reverseY + " " + reverseZ + ";";
			rtn += "zoom:" + zoom + ";";
			rtn += "zoom-reverse:" + reverseZoom + ";";
			return rtn;
		}
		
		/**
		 * Stores the nine values as text in fields a through i of the Common item, then calls
		 * update; get reads the same letters back in the same order, so both must change together.
		 */
		public EffectArgu set(Context context, User user) {
			Common item = new Common(user, KEY);
			item.a = String.valueOf(spacing);
			item.b = String.valueOf(zoom);
			item.c = String.valueOf(rotationX);
			item.d = String.valueOf(rotationY);
			item.e = String.valueOf(rotationZ);
			item.f = reverseZoom ? "true" : "false";
			item.g = reverseX ? "true" : "false";
			item.h = reverseY ? "true" : "false";
			item.i = reverseZ ? "true" : "false";
			item.update();
			return this;
		}
		
		/**
		 * After query, the numbers are parsed with the same defaults as the field initializers. A
		 * flag is true only when its stored text is exactly "true".
		 */
		public EffectArgu get(Context context, User user) {
			Common item = new Common(user, KEY);
			item.query();
			spacing = Utilities.getInt(item.a, -100);
			zoom = Utilities.getInt(item.b, 0);
			rotationX = Utilities.getInt(item.c, 0);
			rotationY = Utilities.getInt(item.d, 60);
			rotationZ = Utilities.getInt(item.e, 0);
			reverseZoom = item.f.equals("true");
			reverseX = item.g.equals("true");
			reverseY = item.h.equals("true");
			reverseZ = item.i.equals("true");
			return this;
		}
	};
	
	/**
	 * A horizontal row with a check box on the left and a white 18-size label beside it.
	 */
	public static class CheckBoxLayout extends LinearLayout {
		/**
		 * Resolves the string resource and delegates to the String constructor.
		 */
		public CheckBoxLayout(Context context, boolean isChecked, int string, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
			this(context, isChecked, context.getString(string), onCheckedChangeListener);
		}
		public CheckBoxLayout(Context context, boolean isChecked, String string, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			CheckBox checkBox = new CheckBox(context);
			checkBox.setChecked(isChecked);
			checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
			this.addView(checkBox, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			TextView text = new TextView(context);
			text.setBackgroundColor(Color.TRANSPARENT);
			text.setTextSize(18);
			text.setTextColor(Color.WHITE);
			text.setText(string);
			text.setGravity(Gravity.CENTER_VERTICAL);
			// Weight 1 lets the label take all width left after the check box.
			this.addView(text, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		}
	}
	
	public interface EffectCustomInterface {
		public abstract void run(EffectArgu argus);
	}
	
	/**
	 * A vertical column of five sliders and four check boxes, one for each EffectArgu field.
	 */
	public static class EffectCustomLayout extends LinearLayout {
		
		/**
		 * The listeners edit this object in place, so it is the very instance passed to the
		 * constructor and not a copy.
		 */
		final EffectArgu rtn;
		
		public EffectCustomLayout(Context context, EffectArgu arguments) {
			super(context);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setGravity(Gravity.LEFT);
			// A null argument gets a fresh default EffectArgu, so the sliders always have initial
			// values.
			if (arguments == null) {arguments = new EffectArgu();}
			this.rtn = arguments;
			
			Slider spacing = new Slider(context, context.getString(R.string.app_gallery_effect_spacing), -100, 100, arguments.spacing, new Slider.OnSliderChangeListener() {
				@Override
				public void run(int progress) {
					// The formula treats progress as 0..100 and rescales it to -100..100, so
					// progress 50 gives 50*200/100-100 = 0 and progress 0 gives -100.
					rtn.spacing = progress * 200 / 100 - 100;
				}
			});
			Slider zoom = new Slider(context, context.getString(R.string.app_gallery_effect_zoom), -300, 300, arguments.zoom, new Slider.OnSliderChangeListener() {
				@Override
				public void run(int progress) {
					// Rescales 0..100 to -300..300, so progress 25 gives 25*600/100-300 = -150.
					rtn.zoom = progress * 600 / 100 - 300;
				}
			});
			Slider x = new Slider(context, context.getString(R.string.app_gallery_effect_x), -180, 180, arguments.rotationX, new Slider.OnSliderChangeListener() {
				@Override
				public void run(int progress) {
					// Rescales 0..100 to -180..180 with integer division, so progress 33 gives
					// 11880/100 = 118, then 118-180 = -62.
					rtn.rotationX = progress * 360 / 100 - 180;
				}
			});
			Slider y = new Slider(context, context.getString(R.string.app_gallery_effect_y), -180, 180, arguments.rotationY, new Slider.OnSliderChangeListener() {
				@Override
				public void run(int progress) {
					rtn.rotationY = progress * 360 / 100 - 180;
				}
			});
			Slider z = new Slider(context, context.getString(R.string.app_gallery_effect_z), -180, 180, arguments.rotationZ, new Slider.OnSliderChangeListener() {
				@Override
				public void run(int progress) {
					rtn.rotationZ = progress * 360 / 100 - 180;
				}
			});
			// Each check box starts from the current flag and writes its new state straight back
			// into rtn.
			CheckBoxLayout reverseZoom = new CheckBoxLayout(context, arguments.reverseZoom, R.string.app_gallery_effect_reversezoom, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rtn.reverseZoom = isChecked;
				}
			});
			CheckBoxLayout reverseX = new CheckBoxLayout(context, arguments.reverseX, R.string.app_gallery_effect_reversex, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rtn.reverseX = isChecked;
				}
			});
			CheckBoxLayout reverseY = new CheckBoxLayout(context, arguments.reverseY, R.string.app_gallery_effect_reversey, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rtn.reverseY = isChecked;
				}
			});
			CheckBoxLayout reverseZ = new CheckBoxLayout(context, arguments.reverseZ, R.string.app_gallery_effect_reversez, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					rtn.reverseZ = isChecked;
				}
			});
			// One LayoutParams object is reused for all nine rows, so each row fills the width and
			// wraps its height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			this.addView(spacing, params);
			this.addView(zoom, params);
			this.addView(x, params);
			this.addView(y, params);
			this.addView(z, params);
			this.addView(reverseZoom, params);
			this.addView(reverseX, params);
			this.addView(reverseY, params);
			this.addView(reverseZ, params);
		}
		
		/**
		 * Returns the shared instance, which already holds every slider and check box change.
		 */
		public EffectArgu getArgu() {
			return rtn;
		}
		
	}
	
	/**
	 * defaultValue may be null, and then the layout starts from defaults. Because edits go into
	 * defaultValue itself, the caller's object reflects them even when the dialog is cancelled.
	 */
	public GalleryEffectCustomDialog(final Context context, final EffectArgu defaultValue, final EffectCustomInterface listener) {
		// Theme_Panel gives an undecorated dialog window.
		super(context, android.R.style.Theme_Panel);
		LinearLayout mLinearLayout = new LinearLayout(context);
		mLinearLayout.setBackgroundColor(Color.TRANSPARENT);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.LEFT);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		final EffectCustomLayout effectLayout = new EffectCustomLayout(context, defaultValue);
		// Adds 30 pixels of padding on each side of the controls.
		effectLayout.setPadding(30, 30, 30, 30);
		// The controls are wrapped in a scroll view so that all nine rows stay reachable on short
		// screens.
		ScrollView mScrollView = new ScrollView(context);
		mScrollView.setBackgroundColor(Color.TRANSPARENT);
		mScrollView.addView(effectLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Weight 1 gives the scroll area all the height left above the fixed-height button bar.
		mLinearLayout.addView(mScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		
		Button confirm = new Button(context);
		confirm.setText(context.getResources().getString(android.R.string.ok));
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the callback runs, so the callback can open other
				// UI. A null listener is allowed and simply gets no result.
				dismiss();
				if (listener != null) {listener.run(effectLayout.getArgu());}
			}
		});
		Button cancel = new Button(context);
		cancel.setText(context.getResources().getString(android.R.string.cancel));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses and never calls the listener.
				dismiss();
			}
		});
		LinearLayout buttons = new LinearLayout(context);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		buttons.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		buttons.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		// The button bar's height is 60 passed through UpActivity.scale; its two buttons share the
		// width equally.
		mLinearLayout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)UpActivity.scale(60.0f)));
		
		final Window window = this.getWindow();
		// Android requires requestFeature before content is set, so this must stay ahead of
		// setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Back still dismisses the dialog, but touches outside it do not, so sliders near the edge
		// are not lost by a stray tap.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(mLinearLayout);
		// The window attributes below are set after show; they make the window fill the screen,
		// 90% opaque, over a 90% dim of the content behind.
		this.show();
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 0.9f;
		attr.dimAmount = 0.9f;
		attr.gravity = Gravity.CENTER;
		attr.width = ViewGroup.LayoutParams.FILL_PARENT;
		attr.height = ViewGroup.LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
	}
}
