/*
 * Shows a full-screen dialog that browses the images of a parsed remote gallery, with a bottom
 * panel for the selected image's title, description and link. The static start method parses the
 * gallery path on a worker thread behind a progress dialog. It then returns to the UI thread and
 * picks an entry route: a static password prompt, a device-bound dynamic code prompt, or the
 * constructor directly. Both prompts hash the typed text with MD5, compare it with
 * parser.argu.password and build the gallery only on a match. The constructor applies the
 * orientation, sizing and animation settings from parser.argu, and its dismiss listener destroys
 * the parser and restores the saved screen orientation.
 */
package torsalor.up.apps.remotegallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Utilities;
import torsalor.device.TorsalorScreen;
import torsalor.dialog.ImageDialog;
import torsalor.dialog.PopupWindow;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.natives.ViewTag;
import torsalor.natives.widget.CustomizedGallery;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.browser.BrowserActions;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.user.User;

/**
 * A dialog that shows itself from its own constructor, so creating an instance is enough to
 * display the gallery.
 */
public class GalGallery extends Dialog {

	/**
	 * Shared by the adapter, the tap handler and the selection listener as the source of items,
	 * bitmaps and all display settings in argu.
	 */
	public final GalParser parser;
	
	private final Context mContext;
	private final TorsalorScreen mScreen;
	/**
	 * Captured before the constructor changes the orientation, and restored by the dismiss
	 * listener.
	 */
	private final String mOriginalScreenOrientation;
	/**
	 * Stands in for any thumbnail the parser cannot supply, and is recycled when Back closes the
	 * dialog.
	 */
	private final Bitmap defaultBitmap;
	
	public final CustomizedGallery gallery;
	/**
	 * Hidden at start when argu.menu is false. It opens on a tap near the bottom, on a long press
	 * or on any key other than Back.
	 */
	private final InfoLayout menu;
	
	/**
	 * The progress dialog is hidden from the worker thread. The password prompts and the gallery
	 * are then built inside runOnUiThread, because Android views must be created on the UI thread.
	 */
	public static void start(final Browser browser, final User user, final String galPath){
		browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread(){
			@Override
			public void run() {
				final GalParser parser = new GalParser(browser).parse(galPath);
				browser.progressDialog.hide();
				((Activity)parser.browser.getContext()).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// The static route needs type 1 and a 32-character stored password, the
						// length of a hex MD5 digest. Type 1 with any other password falls through
						// and opens the gallery without a prompt. Type 2 always takes the dynamic
						// route, whatever password was parsed.
						if (
							parser.argu.passwordType == 1 &&
							parser.argu.password != null &&
							parser.argu.password.length() == 32
						) {
							startWithStaticPassword(
								parser.browser.getContext().getString(R.string.gal_help_password),
								parser,
								user
							);
						} else if (parser.argu.passwordType == 2) {
							startWithDynamicPassword(parser, user);
						} else {
							new GalGallery(parser, user);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Overwrites argu.password with the hash of a code derived from the device, the user and the
	 * gallery. The confirm button checks against that hash, and the middle button opens a web page
	 * from which the user can get the code.
	 */
	static void startWithDynamicPassword(final GalParser parser, final User user) {
		final TelephonyManager tm = (TelephonyManager) parser.browser.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// A fixed fallback keeps the hash computable when the device id is null.
		final String deviceId = tm.getDeviceId()==null?"deviceId":tm.getDeviceId();
		// Six-character code built from the ends of the hash of device, user and gallery
		String dynamicPassword = Utilities.md5(deviceId + user.name + parser.argu.galId, true);
		// The code is the first three plus the last three characters of the hash. For example, a
		// hash starting "9f3" and ending "a71" gives "9f3a71".
		dynamicPassword = dynamicPassword.substring(0, 3) + dynamicPassword.substring(dynamicPassword.length() - 3);
		// Stored hashed, so the confirm check compares hashes exactly as the static route does.
		parser.argu.password = Utilities.md5(dynamicPassword, true);
		
		final Context context = parser.browser.getContext();
		final Resources res = context.getResources();
		
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setIcon(res.getDrawable(R.drawable.attention));
        dialog.setTitle(TorsalorLanguage.TITLE_ALERT);
        dialog.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
				// Returning true consumes only the search key. Every other key keeps its default
				// handling.
				return (keyCode == KeyEvent.KEYCODE_SEARCH);
			}
        });
             
        final TextView text = new TextView(context);
        text.setPadding(0, 0, 0, 10);
        text.setTextSize(20);
        text.setTextColor(Color.WHITE);
        text.setText(android.text.Html.fromHtml(context.getString(R.string.gal_help_password_dynamic)));
        
        final EditText editBox = new EditText(context);
        editBox.setMinHeight(24);
        editBox.setId(0);
        editBox.setSelectAllOnFocus(true);    
        editBox.setSingleLine(false);
        editBox.setInputType(InputType.TYPE_CLASS_TEXT);

        final Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        confirm.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	final String value = editBox.getText().toString();
            	// A wrong entry only shows the error alert, leaving the prompt open for another
            	// try.
            	if (value == null || !parser.argu.password.equals(Utilities.md5(value, true))){
            		BrowserActions.alert(context, context.getString(R.string.gal_help_password_error));
            	} else {
            		dialog.dismiss();
            		new GalGallery(parser, user);
            	}
            }
        });

        final Button neutral = new Button(context);
        neutral.setText(R.string.gal_button_password_get);
        neutral.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        neutral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query carries the user arguments, the device id, the gallery id and the
				// poster's id and name, so the page can produce the code for this device and
				// gallery.
				final String url = "http://app.example/gal/dynamicPassword.php?" + user.getUrlGetArgu() +
						"&device=" + deviceId + "&gal=" + parser.argu.galId +
						"&userid=" + parser.argu.userId + "&username=" + parser.argu.userName;
				final PopupWindow popup = new PopupWindow(parser.browser, "GalDynamicPasswordDialog", url, "", null);
				// The popup is destroyed when it is dismissed, which releases it once the user
				// closes the code page.
				popup.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						((PopupWindow) dialog).destroy();
					}
				});
				popup.start();
			}
		});

        final Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        // The dialog is not cancelable, so Back does not close it and this button is the only way
        // out without a correct code.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            }
        });
        
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(20, 10, 20, 10);
        content.addView(text, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(editBox, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        LinearLayout buttonGroup = new LinearLayout(context);
        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        buttonGroup.setBackgroundColor(Color.TRANSPARENT);
        buttonGroup.setPadding(10, 5, 10, 0);
        buttonGroup.addView(confirm);
        buttonGroup.addView(neutral);
        buttonGroup.addView(cancel);
        
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        layout.addView(buttonGroup, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        dialog.setView(layout);
        
        dialog.setCancelable(false);
        dialog.show();
        // Focus and the soft keyboard are requested after show(), once the edit box is attached to
        // a visible window.
        editBox.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editBox, 0);
	}
	
	/**
	 * On a match, the plain input is kept in parser.staticPasswordInput and the gallery opens. On
	 * a mismatch, the method calls itself with the error text, so the prompt keeps reappearing
	 * until a correct password is typed.
	 */
	static void startWithStaticPassword(final String message, final GalParser parser, final User user){
		final Resources res = parser.browser.getContext().getResources();
		new SingleLinePromptDialog(
			parser.browser.getContext(),
			res.getDrawable(R.drawable.attention),
			TorsalorLanguage.TITLE_ALERT,
			message, "", InputType.TYPE_CLASS_TEXT,
			new SingleLinePromptDialog.SingleLinePromptDialogCallback(){
				@Override
				public void run(final String input) {
					final String password = Utilities.md5(input, true);
					if (password.equals(parser.argu.password)){
						parser.staticPasswordInput = input;
						new GalGallery(parser, user);
					} else {
						startWithStaticPassword(parser.browser.getContext().getString(R.string.gal_help_password_error), parser, user);
					}
				}
			});
	}

	public GalGallery(final GalParser galleryParser, final User user) {
		super(galleryParser.browser.getContext(), android.R.style.Theme_Panel);
		
		parser = galleryParser;
		
		mContext = parser.browser.getContext();
		defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favicon);
		
		// The screen interface is looked up in the browser's interface list under the application
		// prefix followed by "Screen".
		mScreen = (TorsalorScreen)parser.browser.interfaceList.get(parser.browser.application.resources.prefix + "Screen");
		mOriginalScreenOrientation = mScreen.screenOrientation;
		try {
			// Orientation 0 forces landscape, 1 forces portrait and any other value keeps the
			// current one. Exceptions are swallowed so that an orientation failure never stops the
			// gallery from opening.
			switch(parser.argu.orientation) {
			case 0:
				mScreen.setScreenOrientation("landscape");
				break;
			case 1:
				mScreen.setScreenOrientation("portrait");
				break;
			default:
				break;
			}
		} catch (final Exception e) {
			
		}
		
		// A transparent layer filling the frame, with bottom gravity, so the info panel sits over
		// the lower edge of the gallery.
		final LinearLayout menuCover = new LinearLayout(mContext);
		menuCover.setBackgroundColor(Color.TRANSPARENT);
		menuCover.setGravity(Gravity.BOTTOM);
		menu = new InfoLayout();
		menuCover.addView(menu);
		if (!parser.argu.menu){ menu.setVisibility(View.GONE); }
		
		final FrameLayout frame = new FrameLayout(mContext);
		frame.setBackgroundColor(Color.parseColor("#EE000000"));
		frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		gallery = new CustomizedGallery(mContext){
			@Override
			public boolean onSingleTapUp(final MotionEvent e) {
				// Taps in the bottom 100 pixels open the panel; for example, with a height of 800,
				// any y above 700. A tap anywhere else opens the selected image full size from
				// pic.url, while the strip itself uses pic.thumbnail.
				if (e.getY() > getHeight() - 100){
					showMenu();
				} else {
					final int position = gallery.getSelectedItemPosition();
					final GalParser.GalGalleryImage pic = parser.getItem(position);
					final Bitmap bitmap = parser.getBitmap(pic.url);
					if (bitmap != null){
						final ImageDialog dialog = new ImageDialog(parser.browser, null, "width:fillparent;height:fillparent;background-color:#000000;border-width:0;", null);
						dialog.mView.setImageDrawable(new BitmapDrawable(bitmap));
						dialog.start();
						// The multitouch style is applied from a Handler 100 ms after the image
						// dialog starts, not when it is built.
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								dialog.setStyle("event-multitouch:true;");
							}
						}, 100);
					} else {
						BrowserActions.alert(mContext, "Null bitmap at:" + position);
					}
				}
				return false;
			}
			
			@Override
			public void onLongPress(final MotionEvent e) {
				((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
		        showMenu();
			}
			
			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				// Flings that are more vertical than horizontal are ignored. A horizontal fling
				// moves exactly one item by simulating a D-pad press and release. For example,
				// velocityX 1200 with velocityY 300 selects the previous item through DPAD_LEFT.
				if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
				if (velocityX > 0) {
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
					onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
		        } else {
		        	onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		        	onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		        }
				return true;
			}
		};
		// The animation style string from argu.animation is parsed into the tag's style, and the
		// tag is attached to the gallery.
		final ViewTag tag = new ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false);
		tag.style.parseStyle(parser.argu.animation);
		gallery.setTag(tag);
		gallery.setSpacing(parser.argu.spacing);
		
		final BaseAdapter adapter = new BaseAdapter(){
			
			@Override
			public Object getItem(final int position) {
				// Items are plain positions; getView looks up the actual image from the parser.
				return position;
			}
			
			@Override
			public long getItemId(final int position) {
				return position;
			}

			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				// Positions past the parser's count yield no view.
				if (position > (parser.countItem()-1)) { return null; }
				View imageView = convertView;
				if (imageView == null) {
					imageView = new ImageView(mContext);
					final int w;
					// Width and height follow the same rule. A negative value fills the parent. A
					// value from 0 up to 1 is a fraction of the gallery's current size, so 0.5 on
					// a 480-pixel-wide gallery gives 240. A value of 1 or more is taken as pixels.
					// Sizes are set only on newly created views, so a recycled convertView keeps
					// the size it got earlier.
					if (parser.argu.width < 0){
						w = LayoutParams.FILL_PARENT;
					} else {
						if (parser.argu.width < 1){
							w = (int)(gallery.getWidth() * parser.argu.width);
						} else {
							w = (int) parser.argu.width;
						}
					}
					final int h;
					if (parser.argu.height < 0){
						h = LayoutParams.FILL_PARENT;
					} else {
						if (parser.argu.height < 1){
							h = (int)(gallery.getHeight() * parser.argu.height);
						} else {
							h = (int) parser.argu.height;
						}
					}
					imageView.setLayoutParams(new Gallery.LayoutParams(w, h));
				}
				
				GalParser.GalGalleryImage pic = parser.getItem(position);
				// A missing item or a missing thumbnail both fall back to defaultBitmap.
				Bitmap bitmap = (pic==null)?null:parser.getBitmap(pic.thumbnail);
				if (bitmap == null){ bitmap = defaultBitmap; }
				
				// When argu.reflect is set, each thumbnail gets a reflection using the factor
				// 0.25.
				bitmap = parser.argu.reflect?TorsalorDrawable.createReflectShader(bitmap, 0.25f):bitmap;
				((ImageView) imageView).setImageBitmap(bitmap);
				
				return imageView;
			}

			@Override
			public int getCount() {
				return parser.countItem();
			}
		};
		gallery.setAdapter(adapter);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				final GalParser.GalGalleryImage pic = parser.getItem(position);
				// Each selection refreshes the info panel with that image's name, description and
				// link.
				menu.set(pic.name, pic.description, pic.link);
			}
			@Override public void onNothingSelected(final AdapterView<?> parent) { }
			});
		
		frame.addView(gallery, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		frame.addView(menuCover, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		final Window window = getWindow();
		// requestFeature has to be called before setContentView, otherwise Android rejects it.
		window.requestFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
		setContentView(frame);
		// Runs on every dismissal, whether it comes from Back or from cancelling the dialog.
		setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(final DialogInterface dialog) {
				parser.destroy();
				mScreen.setScreenOrientation(mOriginalScreenOrientation);
			}
		});
		show();
		// The window attributes are applied after show() so that the dialog fills the whole
		// screen.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.width = LayoutParams.FILL_PARENT;
		attr.height = LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
		
		try {
			// The adapter is refreshed 100 ms after show(). Fractional sizes read the gallery's
			// width and height, which stay 0 until the view has been laid out.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, 100);
			gallery.setSelection(0);
		} catch (final Exception e) {
			
		}
	}
	
	public void showMenu(){
		// Visibility is changed only when it differs, so repeated calls do nothing.
		if (menu.getVisibility() != View.VISIBLE) menu.setVisibility(View.VISIBLE);
	}
	
	public void hideMenu(){
		if (menu.getVisibility() != View.GONE) menu.setVisibility(View.GONE);
	}
	
	public boolean isMenuShowing(){
		return menu.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isMenuShowing()){
				hideMenu();
				return true;
			} else {
				defaultBitmap.recycle();
				dismiss();
				return true;
			}
		default:
			if (!isMenuShowing()) {
				showMenu();
			}
			return true;
		}
	}
	
	/**
	 * A black panel with a title row and a description area that scrolls at a fixed scaled height
	 * of 160. The title row's action opens the current link in a popup.
	 */
	private class InfoLayout extends LinearLayout {
		private final TextView mDesc;
		private final UpLineLayout mTitle;
		private String mUrl = null;
		
		public InfoLayout() {
			super(mContext);
			final Context context = mContext;
			
	        setBackgroundColor(Color.BLACK);
	        setOrientation(LinearLayout.VERTICAL);

	        mTitle = new UpLineLayout(
	        		context, null, "", R.drawable.next, 
	        		new Runnable(){
	        			@Override
						public void run() {
	        				// A null or blank link makes the action do nothing.
	        				if (mUrl == null || mUrl.trim().equals("")){
	        					return;
	        				} else {
		        				final PopupWindow dialog = new PopupWindow(
		        						parser.browser, "GalDialog", mUrl, "", null);
		        				dialog.setOnDismissListener(new OnDismissListener(){
									@Override
									public void onDismiss(
											final DialogInterface dialog) {
										((PopupWindow)dialog).destroy();
									}
		        				});
		        				dialog.start();
	        				}
	        			}
	        		});
	        mTitle.valueView.setTextColor(Color.WHITE);

	        addView(new UpLine(context, Color.DKGRAY));
			addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			addView(new UpLine(context, Color.DKGRAY));
			
			final ScrollView scrollView = new ScrollView(context);
			mDesc = new TextView(context);
			mDesc.setTextSize(14);
			mDesc.setTextColor(Color.LTGRAY);
			mDesc.setGravity(Gravity.LEFT);
			mDesc.setPadding(15, 15, 15, 15);
			scrollView.addView(mDesc);
	        addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)UpActivity.scale(160)));
	        
	        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		@SuppressWarnings("deprecation")
		public void set(final String title, final String desc, final String url){
			mTitle.setValue(title);
			mDesc.setText(android.text.Html.fromHtml(desc));
			mUrl = url;
			if ((mUrl==null) || !(mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://"))){
				mTitle.actionIcon.setVisibility(View.INVISIBLE);
			} else {
				mTitle.actionIcon.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * A callback shape that receives the gallery and a link string.
	 */
	public static abstract class OnGalGalleryClick {
		public abstract void run(final GalGallery gallery, final String link);
	}
	
}
