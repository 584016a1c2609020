/*
 * Full-screen dialog that reads a line-based list of images from argu.url, shows their thumbnails
 * in a gallery and overlays a bottom panel with the selected entry's name, description and link.
 * The constructor forces the requested screen orientation, builds and shows the window, then turns
 * each line into a CachableThumbnailImage whose thumbnail callback refreshes the adapter. Tapping
 * the bottom strip or long-pressing opens the panel; tapping elsewhere downloads the full image
 * and opens it in ImageViewer. Dismissing the dialog restores the orientation saved at
 * construction.
 */
package torsalor.up.apps.remotegallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.device.TorsalorScreen;
import torsalor.natives.ViewTag;
import torsalor.natives.widget.CustomizedGallery;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.browser.BrowserActions;
import torsalor.up.standard.UpLine;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class RemoteGallery extends Dialog {
	
	private final Context mContext;
	private final CustomizedGallery gallery;
	private final ArrayList<CachableThumbnailImage> pics;
	private final Bitmap defaultBitmap;
	/**
	 * Bottom info panel. Its visibility is the menu state that showMenu, hideMenu and the key
	 * handler toggle.
	 */
	private final InfoLayout menu;
	
	private final TorsalorScreen mScreen;
	private final String mOriginalScreenOrientation;
	
	public RemoteGallery(final UpLayout layout, final RemoteGalleryArguments argu){
		this(layout, argu, 0);
	}
	
	public RemoteGallery(final UpLayout layout, final RemoteGalleryArguments argu, final int startIndex){
		super(layout.getContext(), android.R.style.Theme_Panel);
		mContext = layout.getContext();
		pics = new ArrayList<CachableThumbnailImage>();
		defaultBitmap = BitmapFactory.decodeResource(layout.getContext().getResources(), R.drawable.favicon);
		
		// Looks up the screen interface registered under the application's resource prefix
		// followed by "Screen".
		mScreen = (TorsalorScreen)layout.getBrowser().interfaceList.get(new StringBuilder(String.valueOf(layout.getBrowser().application.resources.prefix)).append("Screen").toString());
		mOriginalScreenOrientation = mScreen.screenOrientation;
		// Orientation 0 asks for landscape and 1 for portrait; any other value keeps the current
		// orientation. Exceptions are swallowed, so a failure here never stops the dialog from
		// opening.
		try{switch(argu.orientation){
		case 0:
			mScreen.setScreenOrientation("landscape");
			break;
		case 1:
			mScreen.setScreenOrientation("portrait");
			break;
		}}catch(Exception e){};
    	
		final LinearLayout menuCover = new LinearLayout(mContext);
		menuCover.setBackgroundColor(Color.TRANSPARENT);
		menuCover.setGravity(Gravity.BOTTOM);
		menu = new InfoLayout(layout, argu);
		menuCover.addView(menu);
		if(!argu.menu) menu.setVisibility(View.GONE);
		
		FrameLayout frame = new FrameLayout(mContext);
		frame.setBackgroundColor(Color.parseColor("#EE000000"));
		frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gallery = new CustomizedGallery(mContext){
			@Override
			public boolean onSingleTapUp(MotionEvent e){
				// A tap within the bottom 100 pixels of the gallery opens the panel instead of the
				// image.
				if(e.getY() > getHeight() - 100){
					showMenu();
				}else if(gallery.getSelectedItemPosition() >= 0){
					(pics.get(gallery.getSelectedItemPosition())).downloadImage(new CachableThumbnailImage.OnCached() {
						@Override
						public void run(final String name, final String url) {
							((Activity) RemoteGallery.this.mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageViewer.start(layout, url);
								}
							});
						}
					}, new User.OnServerReturn(){
						@Override
						public void run(String rtn) {
							BrowserActions.error(RemoteGallery.this.mContext, rtn);
						}
					});
				}
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
				showMenu();
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Mostly vertical flings are left unhandled. A horizontal fling becomes one key 21
				// press for a positive velocityX, or one key 22 press otherwise, and returning
				// true stops the gallery's own fling.
				if(Math.abs(velocityX) < Math.abs(velocityY)) return false;
				if(velocityX > 0){
					gallery.onKeyDown(21, null);
					gallery.onKeyUp(21, null);
				}else{
					gallery.onKeyDown(22, null);
					gallery.onKeyUp(22, null);
				}
				return true;
			}
		};
		// The tag carries the animation style parsed from argu.animation to the customized
		// gallery.
		final ViewTag tag = new ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false);
		tag.style.parseStyle(argu.animation);
		gallery.setTag(tag);
		gallery.setSpacing(argu.spacing);
		
		final BaseAdapter adapter = new BaseAdapter(){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(position > pics.size() - 1) return null;
				if(convertView == null){
					convertView = new ImageView(mContext);
					// Size rule for each axis: a negative argument fills the parent, a value below
					// 1 is a fraction of the gallery's current size, and anything else is pixels.
					// For example, width 0.5 on an 800-pixel gallery gives 400, while width 150
					// gives 150.
					int w = -1;
					if(argu.width < 0){
						w = ViewGroup.LayoutParams.FILL_PARENT;
					}else if(argu.width < 1){
						w = (int)(gallery.getWidth() * argu.width);
					}else{
						w = (int)(argu.width);
					}
					int h = -1;
					if(argu.height < 0){
						h = ViewGroup.LayoutParams.FILL_PARENT;
					}else if(argu.height < 1){
						h = (int)(gallery.getHeight() * argu.height);
					}else{
						h = (int)(argu.height);
					}
					convertView.setLayoutParams(new Gallery.LayoutParams(w, h));
				}
				// The thumbnail is re-read on every bind, so a recycled view picks up a thumbnail
				// cached since it was last shown.
				Bitmap bitmap = (pics.get(position)).getThumbnail(defaultBitmap);
				if(argu.reflect) bitmap = TorsalorDrawable.createReflectShader(bitmap, 0.25f);
				((ImageView)convertView).setImageBitmap(bitmap);
				return convertView;
			}
			@Override
			public int getCount() {
				return pics.size();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection rewrites the panel with that entry's text and link, and the link
				// also decides whether the action icon is shown.
				CachableThumbnailImage pic = pics.get(position);
				menu.set(pic.name, pic.description, pic.link);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				//Do nothing.
			}
		});
		
		frame.addView(gallery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(menuCover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		Window window = getWindow();
		// Android requires requestFeature to be called before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);	
		setCanceledOnTouchOutside(false);
		setContentView(frame);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				mScreen.setScreenOrientation(mOriginalScreenOrientation);
			}
		});
		show();
		// Window attributes are set after show() to stretch the dialog over the whole screen and
		// apply the dialog animation.
		WindowManager.LayoutParams attr = window.getAttributes();
    	attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    	attr.windowAnimations = android.R.style.Animation_Dialog;
    	attr.width = WindowManager.LayoutParams.FILL_PARENT;
    	attr.height = WindowManager.LayoutParams.FILL_PARENT;
    	window.setAttributes(attr);
		
		try{
    		// Carriage returns are removed so that both CRLF and LF line endings split into clean
    		// lines.
    		String content = layout.getBrowser().urlListeners.getContentWithEncoding(layout.getBrowser().urlListeners.getAbsoluteUrl(argu.url), argu.encoding).replace("\r", "");
    		String[] lines = content.split("\n");
    		if(lines != null && lines.length > 0){
    			for(int i=0; i<lines.length; i++){
    				// Each line holds key=value pairs separated by ';'. The name, description,
    				// thumbnail, url and link values are unescaped; a line that gives no pairs is
    				// logged and skipped.
    				HashMap<String, String> map = Utilities.string2map(lines[i], ";", "=", true);
    				if(map == null || map.size() == 0){
    					Storage.log(argu.url, 1, "Null map." , layout.user.id);
    					continue;
    				}
    				// The entry's position is captured before it is added, for the nearness check
    				// in its callback.
    				final int index = pics.size();
    				pics.add(new CachableThumbnailImage(layout.getBrowser(), layout.user.id, 
    						Escape.unescape(map.get("name")), 
    						Escape.unescape(map.get("description")), 
    						Escape.unescape(map.get("thumbnail")), 
    						Escape.unescape(map.get("url")), 
    						Escape.unescape(map.get("link")), 
    						new CachableThumbnailImage.OnCached() {
    							@Override
    							public void run(String name, String url) {
    								// Only refresh when the cached thumbnail is near the current selection.
    								if(Math.abs(index - gallery.getSelectedItemPosition()) < 2){
    			    					((Activity) mContext).runOnUiThread(new Runnable() {
    										@Override
    										public void run() {
    											adapter.notifyDataSetChanged();
    										}
    									});
    			    				}
    							}
    		}));
    			}
    		}
        	((Activity)mContext).runOnUiThread(new Runnable(){
				@Override
				public void run(){
					// One refresh after every line is added makes the adapter count match the full
					// list.
					adapter.notifyDataSetChanged();
				}
    		});
    	}catch(Exception e){
    		// Any failure while fetching or parsing ends the loop; entries added before the
    		// failure stay in the gallery.
    		Toast.makeText(mContext, "Parse Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    	}
		
		try{gallery.setSelection(startIndex);}catch(Exception e){};
	}
	
	public void showMenu(){
		if(menu.getVisibility() != View.VISIBLE) menu.setVisibility(View.VISIBLE);
	}
	
	public void hideMenu(){
		if(menu.getVisibility() != View.GONE) menu.setVisibility(View.GONE);
	}
	
	public boolean isMenuShowing(){
		return (menu.getVisibility() == View.VISIBLE) ? true : false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back first hides an open panel. Only when the panel is already hidden does Back recycle
		// the default bitmap and dismiss. Any other key only opens the panel, and returning true
		// consumes every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isMenuShowing()){
				hideMenu();
			}else{
				defaultBitmap.recycle();
				dismiss();
			}
		}else{
			if(!isMenuShowing()) showMenu();
		}
		return true;
	}
	
	/**
	 * Bottom panel with a title row whose action icon follows the entry's link, plus a scrollable
	 * description area 160 scaled units tall.
	 */
	private class InfoLayout extends LinearLayout{
		
		private final UpLineLayout mTitle;
		private final TextView mDesc;
		private String mUrl = null;
		
		public InfoLayout(final UpLayout layout, final RemoteGalleryArguments argu) {
			super(layout.getContext());
			Context mContext = layout.getContext();
			this.setBackgroundColor(Color.BLACK);
			this.setOrientation(LinearLayout.VERTICAL);
			
			mTitle = new UpLineLayout(mContext, null, "", R.drawable.next, new Runnable(){
				@Override
				public void run() {
					if(mUrl == null || !(mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://"))) return;
					dismiss();
					layout.addLayer(new Runnable(){
		        		@Override
		        		public void run(){
		        			new RemoteGallery(layout, argu, gallery.getSelectedItemPosition());
						}
		        	}).getBrowser().function.load(mUrl);
				}
			});
			mTitle.valueView.setTextColor(Color.WHITE);
			this.addView(new UpLine(mContext, Color.DKGRAY));
			this.addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			this.addView(new UpLine(mContext, Color.DKGRAY));
			
			ScrollView scrollView = new ScrollView(mContext);
			mDesc = new TextView(mContext);
			mDesc.setTextSize(14);
			mDesc.setTextColor(Color.LTGRAY);
			mDesc.setGravity(Gravity.LEFT);
			mDesc.setPadding(15, 15, 15, 15);
			scrollView.addView(mDesc);
			this.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)UpActivity.scale(160)));
			
			this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		public void set(String title, String desc, String url){
			mTitle.setValue(title);
			// The description text is rendered as HTML.
			mDesc.setText(Html.fromHtml(desc));
			mUrl = url;
			// This is the same http/https test as the title action, so the icon shows exactly when
			// tapping the title would load the link.
			if(mUrl == null || !(mUrl.toLowerCase().startsWith("http://") || mUrl.toLowerCase().startsWith("https://"))){
				mTitle.actionIcon.setVisibility(View.INVISIBLE);
			}else{
				mTitle.actionIcon.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
}
