package torsalor.up.apps.gallery;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import torsalor.up.apps.ebook.DynamicPasswordPrompt;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class GalGallery extends Dialog {

    public final GalParser parser;
    public final CustomizedGallery gallery;
    private final GalleryMenuCover menuCover;
    private final TorsalorScreen mScreen;
    private final String mOriginalScreenOrientation;
    private final Context mContext;
    private final Bitmap defaultBitmap;

    /**
     * The scheme is matched case-insensitively. A null URL does nothing, and any scheme other than
     * file, http or https is reported as an error.
     */
    public static void view(final Browser browser, final User user, String url) {
    	if (url != null) {
    		if (url.toLowerCase().startsWith("file://")) {
        		start(browser, user, url);
        	} else {
        		if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
        			Storage.saveCacheAndRun(browser, url, 
        					url.toLowerCase().contains("?cache=false") || url.toLowerCase().contains("&cache=false"),
        					new Utilities.CacheRunnable() {
        					public void run(final String path) {
        						((Activity)(browser.getContext())).runOnUiThread(new Runnable() {
		            		    	public void run() {
		            		    		start(browser, user, path);
		            		    	}
		            		    });
        					}
        			}, user.id);
        		} else {
        			browser.application.error("Invalid scheme!");
        		}
        	}
    	} 
    }
    
    /**
     * Parsing happens off the UI thread; only the choice of entry path and the dialogs run on it.
     */
    static void start(final Browser browser, final User user, final String galPath) {
    	browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
    	new Thread() {
    		public void run() {
    			final GalParser parser = new GalParser(browser).parse(galPath);
    			browser.progressDialog.hide();
    			((Activity)(parser.browser.getContext())).runOnUiThread(new Runnable() {
            		public void run() {
            			// A static prompt needs type 1 and a stored password 32 characters long,
            			// the length of a hex MD5. Type 1 with any other stored password opens the
            			// gallery with no prompt.
            			if (parser.argu.passwordType == 1 && parser.argu.password != null && parser.argu.password.length() == 32) {
            				startWithStaticPassword(parser.browser.getContext().getString(R.string.help_password), parser, user);
            			} else if (parser.argu.passwordType == 2) {
            				startWithDynamicPassword(parser, user);
            			} else {
            				new GalGallery(parser, user);
            			}
            			// The run is reported once the gallery or a prompt is opened, before any
            			// password has been entered.
            			user.reportAppRun("gal:" + parser.argu.galId);
            		}
            	});
    		}
    	}.start();
    }
    
    /**
     * The expected password is derived from the device and the user, and it overwrites whatever
     * password the parser read.
     */
    static void startWithDynamicPassword(final GalParser parser, final User user) {
    	final TelephonyManager tm = (TelephonyManager)(parser.browser.getContext().getSystemService(Context.TELEPHONY_SERVICE));
		// When getDeviceId returns null, a fixed literal stands in, so every such device shares
		// the same code for a given user and gallery.
		final String deviceId = (tm.getDeviceId() == null? "deviceId" : tm.getDeviceId());
		String dynamicPassword = Utilities.md5(deviceId + user.name + parser.argu.galId, true);
		// Keeps the first three and last three characters of the digest, so a 32-character digest
		// gives a 6-character code. Its hash becomes the value the prompt checks against.
		dynamicPassword = dynamicPassword.substring(0, 3) + dynamicPassword.substring(dynamicPassword.length() - 3);
	    parser.argu.password = Utilities.md5(dynamicPassword, true);
	    
	    final String passwordUrl = "http://gallery-host.example/gal/dynamicPassword.php?" + user.getUrlGetArgu() + 
	    		"&device=" + deviceId + "&gal=" + parser.argu.galId + "&userid=" + parser.argu.userId + "&username=" + parser.argu.userName;
		// The gallery is built only through the prompt's success callback.
		new DynamicPasswordPrompt(parser.browser, parser.argu.password, passwordUrl, new Runnable() {
            public void run() {
                new GalGallery(parser, user);
            }
        }).show();
    }
    
    /**
     * The input is hashed before being compared, so parser.argu.password must hold the digest. A
     * wrong entry reopens this prompt with the error message.
     */
    static void startWithStaticPassword(String message, final GalParser parser, final User user) {
    	Resources res = parser.browser.getContext().getResources();
    	new SingleLinePromptDialog(parser.browser.getContext(),
			res.getDrawable(R.drawable.attention), TorsalorLanguage.TITLE_ALERT, message, "", 1,
			new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
		    public void run(String input) {
	            String password = Utilities.md5(input, true);
	            if (password.equals(parser.argu.password)) {
	            	// The plain input is kept on the parser before the gallery is created.
	            	parser.staticPasswordInput = input;
	                new GalGallery(parser, user);
	            } else {
	            	startWithStaticPassword(parser.browser.getContext().getString(R.string.help_password_error), parser, user);
	            }
		    }
    	});
    }

    GalGallery(GalParser galleryParser, User user) {
    	super(galleryParser.browser.getContext(), android.R.style.Theme_Panel);
    	this.parser = galleryParser;
    	mContext = parser.browser.getContext();
    	
    	defaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.favicon);
    	mScreen = (TorsalorScreen)parser.browser.interfaceList.get(parser.browser.application.resources.prefix + "Screen");
    	// Saved before any change so the dismiss listener can put it back.
    	mOriginalScreenOrientation = mScreen.screenOrientation;
		try {
			// 0 forces landscape and 1 forces portrait; other values keep the current orientation.
			// Failures are ignored.
			switch (parser.argu.orientation) {
				case 0:
					mScreen.setScreenOrientation("landscape");
					break;
				case 1:
					mScreen.setScreenOrientation("portrait");
					break;
			}
		} catch (Exception e) {}
		
		menuCover = new GalleryMenuCover(mContext);
		// With the menu off the cover starts hidden, but a long press and the menu key still show
		// it.
		if (!parser.argu.menu) menuCover.hide();
		
		final FrameLayout frame = new FrameLayout(mContext);
		frame.setBackgroundColor(Color.parseColor("#EE000000"));
		frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
    	gallery = new CustomizedGallery(mContext) {
    		@SuppressWarnings("deprecation")
			public boolean onSingleTapUp(MotionEvent e) {
    			// A tap within the bottom 100 pixels of the gallery opens the menu. Elsewhere it
    			// opens the full image of the selected item, which is not necessarily the one
    			// under the finger.
    			if (e.getY() > this.getHeight() - 100) {
	    			menuCover.show();
    			} else {
    				final int position = gallery.getSelectedItemPosition();
	    			final GalParser.GalGalleryImage pic = parser.getItem(position);
	    			final Bitmap bitmap = parser.getBitmap(pic.url);
	    			if (bitmap != null) {
	    				final ImageDialog dialog = new ImageDialog(parser.browser, null, "width:fillparent;height:fillparent;background-color:#000000;border-width:0;", null);
	    				dialog.mView.setImageDrawable(new BitmapDrawable(bitmap));
	    				dialog.start();
	    				// The multitouch style is applied 100 ms after the image dialog starts,
	    				// not at construction.
	    				new Handler().postDelayed(new Runnable() {
							public void run() {
								dialog.setStyle("event-multitouch:true;");
							}
	    				}, 100);
	    			} else {
	    				parser.browser.application.error("Null bitmap at:" + position);
	    			}
    			}
				return false;
    		}
    		public void onLongPress(MotionEvent e) {
    			((Vibrator)(getContext().getSystemService(Context.VIBRATOR_SERVICE))).vibrate(50);
	    		menuCover.show();
    		}
    		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    			// Mostly vertical flings are ignored. A positive velocityX is replayed as
    			// DPAD_LEFT and a negative one as DPAD_RIGHT, so each fling moves one item, with a
    			// null KeyEvent.
    			if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
    			KeyEvent event = null;
    			if (velocityX > 0) {
    				gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, event);
    				gallery.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, event);
    			} else {
    				gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, event);
    				gallery.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, event);
    			}
    			return true;
    		}
		};
		
		final ViewTag tag = new ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false);
		tag.style.parseStyle(parser.argu.animation);
		gallery.setTag(tag);
		
		// A magnitude below 1 is a fraction of the screen: the long side in landscape, the short
		// side otherwise. For example, 0.05 on a 1280x720 landscape screen gives 64 pixels. Other
		// values are whole pixels, truncated.
		gallery.setSpacing(Math.abs(parser.argu.spacing) < 1 ? 
				(int)(parser.argu.spacing * (mScreen.getCurrentScreenOrientation().equals("landscape") ?
						Math.max(mScreen.getScreenWidth(), mScreen.getScreenHeight()) : Math.min(mScreen.getScreenWidth(), mScreen.getScreenHeight()))) : 
				(int)parser.argu.spacing
		);
		
		final BaseAdapter adapter = new BaseAdapter() {
			public View getView(int index, View view, ViewGroup parent) {
				// Indexes past the parser's count yield no view.
				if (index > parser.countItem() - 1) return null;
				if (view == null) {
					view = new ImageView(mContext);
					// Size is set only when a view is first created. Negative means fill parent,
					// and up to 1 is a fraction of the gallery's current size: 0.5 on an
					// 800-pixel-wide gallery gives 400, and exactly 1 means the full width. Above
					// 1 it is pixels.
					final int width = (parser.argu.width < 0 ? ViewGroup.LayoutParams.FILL_PARENT :
						(parser.argu.width <= 1 ? (int)(gallery.getWidth() * parser.argu.width) : (int)parser.argu.width));
					final int height = (parser.argu.height < 0 ? ViewGroup.LayoutParams.FILL_PARENT :
						(parser.argu.height <= 1 ? (int)(gallery.getHeight() * parser.argu.height) : (int)parser.argu.height));
					view.setLayoutParams(new Gallery.LayoutParams(width, height));
				}
				final GalParser.GalGalleryImage pic = parser.getItem(index);
				// A missing item or thumbnail falls back to the shared favicon bitmap. With
				// reflect on, each view gets a new bitmap with a 0.25 reflection.
				Bitmap bitmap = (pic == null ? null : parser.getBitmap(pic.thumbnail));
				if (bitmap == null) bitmap = defaultBitmap;
                if (parser.argu.reflect) bitmap = TorsalorDrawable.createReflectShader(bitmap, 0.25f);
				((ImageView)view).setImageBitmap(bitmap);
				return view;
			}
			public final int getCount() {
				return parser.countItem();
			}
			// The item is just its position; callers read item data from the parser.
			public final Object getItem(int position) {
				return position;
			}
			public final long getItemId(int position) {
				return position;
			}
		};
		gallery.setAdapter(adapter);
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedView, int index, long id) {
				final GalParser.GalGalleryImage pic = parser.getItem(index);
				Runnable runnable = null;
				if (pic.link != null && (pic.link.toLowerCase().trim().startsWith("http://") || pic.link.toLowerCase().trim().startsWith("https://"))) {
					runnable = new Runnable() {
						public void run() {
							final PopupWindow dialog = new PopupWindow(parser.browser, "GalDialog", pic.link, "", null);
							dialog.setOnDismissListener(new OnDismissListener() {
								public void onDismiss(DialogInterface arg0) {
									((PopupWindow)arg0).destroy();
								}
							});
							dialog.start();
						}
					};
				}
				menuCover.setInfo(pic.name, pic.description, runnable);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		frame.addView(gallery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		frame.addView(menuCover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		final Window window = this.getWindow();
		// requestFeature must come before setContentView, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(frame);
		this.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				parser.destroy();
				mScreen.setScreenOrientation(mOriginalScreenOrientation);
			}
		});
		
		// The dialog is shown before its window attributes are set to full screen with the dialog
		// animation.
		this.show();
		final WindowManager.LayoutParams lp = window.getAttributes();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		lp.windowAnimations = android.R.style.Animation_Dialog;
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		
		// Each index entry captures its own index, so choosing it selects that item.
		for (int i=0; i<galleryParser.countItem(); i++) {
			final GalParser.GalGalleryImage pic = galleryParser.getItem(i);
			final int index = i;
			menuCover.addIndexItem(new GalleryMenuCover.IndexItem(pic.name, pic.description, new Runnable() {
				public void run() {
					gallery.setSelection(index);
				}
			}));
		}
		
		// The data-set refresh is posted 100 ms later, and the first item is selected right away.
		// Any exception here is ignored.
		try {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, 100);
			gallery.setSelection(0);
		} catch (Exception e) {}
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
    	// Back first closes the menu cover if it is showing. Otherwise it recycles the default
    	// bitmap and dismisses, which triggers the cleanup in the dismiss listener. The menu key
    	// opens the cover, and other keys go to Dialog.
    	if (keycode == KeyEvent.KEYCODE_BACK) {
    		if (menuCover.isShowing()) {
    			menuCover.hide();
    		} else {
    			defaultBitmap.recycle();
    			dismiss();
    		}
    	} else if (keycode == KeyEvent.KEYCODE_MENU) {
    		menuCover.show();
    	} else {
    		return super.onKeyDown(keycode, event);
    	}
        return true;
    }
    
}
