/*
 * Shows the image and video files of one folder as a gallery with an action bar overlaid at the
 * bottom. load lists the folder on a background thread and hands the list to the UI thread, which
 * swaps it into fileList and notifies the adapter. The same thread then fills in each item's
 * thumbnail path, so later getView calls can decode small cached files. setGallery builds the
 * gallery that turns taps, long presses and vertical flings into open, vibrate, delete and share.
 * The effect menu saves a new EffectArgu and rebuilds the gallery with its style.
 */
package torsalor.up.apps.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import torsalor.up.action.ActionInterface;
import torsalor.up.action.ActionItem;
import torsalor.up.action.ActionRunnable;
import torsalor.action.ActionTableDialog;
import torsalor.up.action.ActionUnit;
import torsalor.core.animation.Rotate3dxAnimation;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.natives.ViewTag;
import torsalor.natives.widget.CustomizedGallery;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpFolderSelector;
import torsalor.up.browser.BrowserActions;
import torsalor.up.sns.ShareList;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.widget.ImageButton;

public class GalleryLayout extends FrameLayout {
	
	private final UpLayout mUpLayout;
	private final Context mContext;
	/**
	 * Bitmap of the file_media drawable, read once in the constructor and drawn over every
	 * generated video thumbnail.
	 */
	private final Bitmap videoTag;
	
	/**
	 * Makes a micro-kind thumbnail, fits it to 320x240 and stamps videoTag in the middle. For a
	 * 320x240 result the tag lands in the rect (124,84)-(196,156). When the platform returns no
	 * thumbnail, the plain file_media resource is decoded instead, with no stamp.
	 */
	public Bitmap getVideoThumbnail(String path) {
		Bitmap rtn = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
		if (rtn != null) {
			// OPTIONS_RECYCLE_INPUT frees the micro bitmap, so only the returned copy may be used
			// from here on.
			rtn = ThumbnailUtils.extractThumbnail(rtn, 320, 240, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			int tagWidth = videoTag.getWidth();
			int tagHeight = videoTag.getHeight();
			int videoWidth = rtn.getWidth();
			int videoHeight = rtn.getHeight();
			Rect src = new Rect(0, 0, tagWidth, tagHeight);
			// The video tag is drawn centered at a fixed 72x72 size
			Rect tgt = new Rect((videoWidth - 72) / 2, (videoHeight - 72) / 2, (videoWidth + 72) / 2, (videoHeight + 72) / 2);
			// The canvas draws straight into rtn, so the tag becomes part of the returned bitmap.
			Canvas canvas = new Canvas(rtn);	
			canvas.drawBitmap(videoTag, src, tgt, null);
		} else {
			rtn = BitmapFactory.decodeResource(getResources(), R.drawable.file_media);
		}
		return rtn;
	}
	
	/**
	 * One gallery entry. path and isVideo are fixed when it is built. orientation and thumbnail
	 * are filled in later by generateThumbnail on the loader thread and read by getBitmap on the
	 * UI thread.
	 */
	public class ImagePair {
		final String path;
		final boolean isVideo;
		
		/**
		 * Only set for images, from the JPEG orientation. 0 means no rotation.
		 */
		int orientation = 0;
		/**
		 * Stays null until the media store yields a thumbnail row. While it is null, getBitmap
		 * decodes the source file itself, which for a video means building a new thumbnail on
		 * every call.
		 */
		String thumbnail = null;
		
		public ImagePair(String path, boolean isVideo) {
			this.path = path;
			this.isVideo = isVideo;
		}
		
		/**
		 * Picks a source by two flags. A video uses its saved thumbnail or a freshly built one. An
		 * image uses the original file, or the thumbnail file rotated by orientation. Every branch
		 * bounds the decode to 320. The caller owns the result; the adapter recycles it once the
		 * reflection is made.
		 */
		public Bitmap getBitmap() {
			Bitmap rtn;
			if (isVideo) {
				rtn = (thumbnail == null)?getVideoThumbnail(path):GalleryLayout.getBoundedBitmap(320, mContext, thumbnail);
			} else {
				if (thumbnail == null) {
					rtn = GalleryLayout.getBoundedBitmap(320, mContext, path);
				} else {
					if (orientation == 0) {
						rtn = GalleryLayout.getBoundedBitmap(320, mContext, thumbnail);
					} else {
						Bitmap tmp = GalleryLayout.getBoundedBitmap(320, mContext, thumbnail);
						rtn = TorsalorDrawable.createRotate(tmp, orientation);
						// Only the rotated bitmap is handed back; the unrotated decode is freed
						// here.
						tmp.recycle();
					}
				}
			}
			return rtn;
		}
		
		/**
		 * Runs on the loader thread. It looks up the media store id for the path, then that id's
		 * thumbnail row. If the thumbnail file named there is gone, it is rebuilt and saved to
		 * that path.
		 */
		public void generateThumbnail() {
			try {
				final ContentResolver contentResolver = mContext.getContentResolver();
				if (isVideo) {
					// The selection binds path as an argument, so only a row whose _data equals
					// the path exactly is found. A file the media store has not indexed yields no
					// row and leaves thumbnail null.
					Cursor query = contentResolver.query(Uri.parse("content://media/external/video/media"), new String[] { "_id", "_data" }, "_data=?", new String[] { path }, "");
					try {
						if (query != null && query.moveToFirst()) {
							String image_id = query.getString(0);
							String[] proj = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
							String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
							String[] selectionArgs = { image_id };
							Cursor thumbCursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, null);
							try {
								if (thumbCursor != null && thumbCursor.moveToFirst()) {
									// getColumnIndexOrThrow throws if the column is missing. The
									// outer catch logs that, and both finally blocks still close
									// their cursors.
									thumbnail = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
									if (!new File(thumbnail).exists()) {
										final Bitmap bitmap = getVideoThumbnail(path);
										ImageViewer.saveBitmap(bitmap, "file://" + thumbnail);
										bitmap.recycle();
									}
								}
							} finally {
								if (thumbCursor != null) thumbCursor.close();
							}
						}
					} finally {
						if (query != null) query.close();
					}
				} else {
					// Read before the query, so the rotation is known even when the media store
					// has no row for this image.
					orientation = TorsalorDrawable.getJpegOrientation(path);
					Cursor query = contentResolver.query(Uri.parse("content://media/external/images/media"), new String[] { "_id", "_data", "orientation" }, "_data=?", new String[] { path }, "");
					try {
						if (query != null && query.moveToFirst()) {
							String image_id = query.getString(0);
							String[] proj = { MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID };
							String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "=?";
							String[] selectionArgs = { image_id };
							Cursor thumbCursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, null);
							try {
								if (thumbCursor != null && thumbCursor.moveToFirst()) {
									thumbnail = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
									if (!new File(thumbnail).exists()) {
										// Rebuilds the missing thumbnail from the original image
										// at the same 320 bound getBitmap uses.
										final Bitmap bitmap = GalleryLayout.getBoundedBitmap(320, mContext, path);
										ImageViewer.saveBitmap(bitmap, "file://" + thumbnail);
										bitmap.recycle();
									}
								}
							} finally {
								if (thumbCursor != null) thumbCursor.close();
							}
						}
					} finally {
						if (query != null) query.close();
					}
				}
			} catch (Exception e) {
				Storage.log(path, 1, e.getLocalizedMessage(), mUpLayout.user.id);
			}
		}
	}
	
	/**
	 * Shared by the adapter, the buttons and the gestures, which all index it with
	 * gallery.getSelectedItemPosition(). load replaces its contents only on the UI thread.
	 */
	public final ArrayList<ImagePair> fileList = new ArrayList<ImagePair>();
	/**
	 * Width and height of each cell in the effect menu.
	 */
	public static final int ITEM_SIZE = 124;
	
	/**
	 * Replaced by every setGallery call. The button runnables read the field when clicked, so they
	 * act on whichever gallery is current.
	 */
	private CustomizedGallery gallery;
	/**
	 * One adapter for the layout's lifetime, set on each new gallery.
	 */
	private final GalleryAdapter adapter;

	public GalleryLayout(UpLayout upLayout) {
		super(upLayout.getContext());
		mUpLayout = upLayout;
		mContext = upLayout.getContext();
		videoTag = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.file_media)).getBitmap();
				
		setBackgroundColor(Color.BLACK);
		adapter = new GalleryAdapter();
		
		LinearLayout cover = new LinearLayout(mContext);
		cover.setBackgroundColor(Color.TRANSPARENT);
		cover.setOrientation(LinearLayout.VERTICAL);
		cover.setGravity(Gravity.BOTTOM);
		
		LinearLayout buttons = new LinearLayout(mContext);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		
		// Padding is scaled through UpActivity.scale, while the 64x64 button size below is not.
		final int buttonPadding = (int) UpActivity.scale(10);
		
		ImageButton share = new ImageButton(mContext, R.drawable.share, new Runnable() {
			@Override
            public void run() {
				// A negative position means nothing is selected, so there is no file to act on.
				if (gallery.getSelectedItemPosition() < 0) return;
				ShareList.share(mUpLayout, ShareContent.getSingleFileShareContent(mUpLayout.user, "file://" + fileList.get(gallery.getSelectedItemPosition()).path));
			}
		});
		share.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		
		ImageButton wallpaper = new ImageButton(mContext, R.drawable.wallpaper, new Runnable() {
			@Override
            public void run() {
				if (gallery.getSelectedItemPosition() < 0) return;
				ImageLayout.setWallpaper(mUpLayout, "file://" + fileList.get(gallery.getSelectedItemPosition()).path);
			}
		});
		wallpaper.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		
		ImageButton effect = new ImageButton(mContext, R.drawable.threedeffect, new Runnable() {
			@Override
            public void run() {
				showEffectMenu();
			}
		});
		effect.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		
		ImageButton open = new ImageButton(mContext, R.drawable.open, new Runnable() {
			@Override
            public void run() {
				// Opens a folder picker that starts at the current url, which is null before the
				// first load. Picking a folder reloads with the progress indicator.
				final UpFolderSelector folderSelector = new UpFolderSelector(mUpLayout.getBrowser(), mUpLayout.user);
				folderSelector.setFileIcons(
						"resource://file_unknown",
						"resource://file_folder",
						"apk:resource://file_apk;" +
						"js:resource://file_js;" +
						"css:resource://file_css;" +
						"html:resource://file_html;" +
						"htm:resource://file_html;" +
						"xml:resource://file_html;" +
						"3gp:resource://file_media;" +
						"3gpp:resource://file_media;" +
						"3ga:resource://file_media;" +
						"amr:resource://file_media;" +
						"mp3:resource://file_media;" +
						"mp4:resource://file_media;" +
						"wmv:resource://file_media;" +
						"wma:resource://file_media;" +
						"txt:resource://file_txt;" +
						"cfg:resource://file_txt;" +
						"log:resource://file_txt;" +
						"php:resource://file_txt;" +
						"jsp:resource://file_txt;" +
						"asp:resource://file_txt;" +
						"java:resource://file_txt;" +
						"swf:resource://file_swf;" +
						"doc:resource://file_doc;" +
						"ppt:resource://file_doc;" +
						"pps:resource://file_doc;" +
						"xls:resource://file_doc;" +
						"docx:resource://file_doc;" +
						"pptx:resource://file_doc;" +
						"xlsx:resource://file_doc;"
						);
				// The same extensions load accepts, so the picker shows what the gallery can
				// display.
				folderSelector.setExtensions("jpg,jpeg,png,gif,3gp,3gpp,3ga,mp4,wmv");
				folderSelector.start(url, "", new Runnable() {
					@Override
					public void run() {
						final String p = folderSelector.getSelection();
						load(p, true);
					}
				});
			}
		});
		open.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		
		ImageButton delete = new ImageButton(mContext, R.drawable.delete, new Runnable() {
			@Override
            public void run() {
				if (gallery.getSelectedItemPosition() < 0) return;
				// The selected position is read again inside the confirm runnable, so the item
				// deleted is the one selected when the user confirms.
				mUpLayout.getBrowser().application.confirm(TorsalorLanguage.ACTION_DELETE, mContext.getString(R.string.help_delete), new Runnable(){
					public void run() {
						Storage.removeFiles("file://" + fileList.get((gallery.getSelectedItemPosition())).path);
						animationRemoveGalleryChild(gallery.getSelectedItemPosition());
					}
				});
			}
		});
		delete.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		
		ImageButton info = new ImageButton(mContext, R.drawable.info, new Runnable() {
			@Override
            public void run() {
				if (gallery.getSelectedItemPosition() < 0) return;
				final ImagePair pair = fileList.get(gallery.getSelectedItemPosition());
				final String path = "file://" + pair.path;
				if (pair.isVideo) {
					GalleryViewer.showVideoInfo(mContext, path);
				} else {
					GalleryViewer.showImageInfo(mContext, path);
				}
			}
		});
		info.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(64, 64);
		buttons.addView(share, params);
		buttons.addView(wallpaper, params);
		buttons.addView(effect, params);
		buttons.addView(open, params);
		buttons.addView(delete, params);
		buttons.addView(info, params);
		
		// The cover fills the width and its gravity is BOTTOM, which puts the button row at the
		// bottom edge.
		cover.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		addView(cover);
		// The stored effect style is applied at start. setGallery inserts the gallery at index 0
		// so the cover stays on top of it.
		setGallery(new GalleryEffectCustomDialog.EffectArgu().get(mContext, mUpLayout.user).toStyle());
	}
	
	/**
	 * Selection captured at ACTION_DOWN. onFling treats a fling as a delete or share gesture only
	 * while this still equals the selection; it is reset to -1 once a fling is handled.
	 */
	private int pressedIndex = -1;
	
	/**
	 * Last folder load accepted. The delete animation reloads it, and the open button starts its
	 * picker there.
	 */
	private String url = null;
	
	/**
	 * Rejects private paths unless they lie in the current user's vault, and rejects plain files.
	 * A path that does not exist passes, because isFile is false; list() then returns null and the
	 * gallery is emptied.
	 */
	public void load(final String url, final boolean progress) {
		if (Storage.isPrivatePath(mContext, url) && (mUpLayout.user == null || !Storage.isVaultPath(mContext, mUpLayout.user.id, url))) {
			BrowserActions.error(mContext, "Invalid path.");
			return;
		}
		final File file = new File(Uri.parse(url).getPath());
		if (file.isFile()) {
			BrowserActions.error(mContext, "Can't view file in gallery.");
			return;
		}
		this.url = url;
		if (progress) BrowserActions.showProgress(mContext, TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			@Override
			public void run() {
				final ArrayList<ImagePair> items = new ArrayList<ImagePair>();
				final String[] childs = file.list();
				if (childs != null) {
					for (int i = 0; i < childs.length; i++) {
						// Takes the text after the last dot, in lower case, so "A.JPG" gives
						// "jpg". A name with no dot gives the whole name, which matches no
						// extension.
						final String ext = childs[i].substring(childs[i].lastIndexOf(".") + 1).toLowerCase();
						final boolean isImage = ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif");
						final boolean isVideo = ext.equals("3gp") || ext.equals("3gpp") || ext.equals("3ga") || ext.equals("mp4") || ext.equals("wmv");
						if (isImage || isVideo) {
							items.add(new ImagePair(file.getAbsolutePath() + "/" + childs[i], isVideo));
						}					
					}
				}
				// The progress indicator is hidden as soon as listing ends, before any thumbnails
				// are made.
				if (progress) BrowserActions.hideProgress(mContext);
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						// Clearing and refilling in one UI-thread task means the adapter never
						// sees a half-built list.
						fileList.clear();
						fileList.addAll(items);
						adapter.notifyDataSetChanged();
					}
				});
				// Refresh the gallery once the first few thumbnails are ready
				int loadedCount = Math.min(items.size() - 1, 5);
				// Thumbnails are generated one at a time on this thread, in list order.
				for (int i = 0; i < items.size(); i++) {
					items.get(i).generateThumbnail();
					// With 3 items, loadedCount is min(2,5)=2, so the refresh follows the third
					// thumbnail. With 10 items it follows the sixth. With no items, loadedCount is
					// -1 and no refresh is posted.
					if (i == loadedCount) ((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}.start();
	}
	
	public void removeGallery() {
		if (gallery != null) {
			try {
				// Any exception from removeView is swallowed.
				removeView(gallery);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Throws away the current gallery and builds a new one with the given style. If building
	 * fails, the error is logged and the old gallery stays removed.
	 */
	private void setGallery(String style) {
		removeGallery();
		try {
			gallery = new CustomizedGallery(mContext) {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Videos are handed to an external viewer chosen by the MIME type of their
					// extension, and a failure to start one is shown as a toast. Images open in
					// ImageViewer. The method always returns false.
					if (gallery.getSelectedItemPosition() < 0) return false;
					final ImagePair pair = fileList.get(gallery.getSelectedItemPosition());
					if (pair.isVideo) {
						try {
							Intent it = new Intent();
							it.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
							it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							it.setAction(Intent.ACTION_VIEW);
							it.setDataAndType(Uri.parse("file://" + pair.path), MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(pair.path)));
							mContext.startActivity(it);
						} catch (Exception e1) {
							BrowserActions.toast(mContext, e1.getLocalizedMessage());
						}
					} else {
						ImageViewer.view(mUpLayout, "file://" + pair.path);
					}
					return false;
				}
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					boolean rtn;
					// Only a fling that began on the item still selected can delete or share. Any
					// other fling scrolls as usual.
					if (pressedIndex < 0 || pressedIndex != gallery.getSelectedItemPosition()) {
						rtn = super.onFling(e1, e2, velocityX, velocityY);
					} else {
						// Vertical fling: down deletes, up shares
						if (Math.abs(velocityY) > Math.abs(velocityX)) {
							// Screen y grows downward, so a larger end y means a downward fling.
							// With velocityX 200 and velocityY -900 the fling counts as vertical,
							// and an end point above the start means share.
							if (e2.getY() > e1.getY()) {
								// Copied because pressedIndex is reset to -1 below, before the
								// user answers the dialog.
								final int index = pressedIndex;
								mUpLayout.getBrowser().application.confirm(TorsalorLanguage.ACTION_DELETE, mContext.getString(R.string.help_delete), new Runnable(){
									public void run() {
										Storage.removeFiles("file://" + fileList.get(index).path);
										animationRemoveGalleryChild(index);
									}
								});
							} else {
								ShareList.share(mUpLayout, ShareContent.getSingleFileShareContent(mUpLayout.user, "file://" + fileList.get(pressedIndex).path));
							}
							pressedIndex = -1;
							rtn = true;
						} else {
							// A mostly horizontal fling clears the press and scrolls normally.
							pressedIndex = -1;
							rtn = super.onFling(e1, e2, velocityX, velocityY);
						}
					}
					return rtn;
				}
				@Override
				public void onLongPress(MotionEvent e) {
					Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					// A long press only gives a 50 ms vibration.
					vibrator.vibrate(50);
				}
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					final int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						// Recorded before the gallery handles the touch, so the flinging item is
						// the one selected when the finger went down.
						pressedIndex = gallery.getSelectedItemPosition();
					}
					return super.onTouchEvent(event);
				}
            };
            final ViewTag tag = new ViewTag(mContext, "", 0, "ThreeDGallery", gallery, false);
            tag.style.parseStyle(style);
            // Item spacing comes from the style string parsed into the ViewTag.
            gallery.setSpacing(tag.style.getHorizontalSpacing());
            gallery.setTag(tag);
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            	@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
            	@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
            });
            gallery.setAdapter(adapter);
	        // Index 0 places the gallery under the button cover.
	        addView(gallery, 0);
		} catch (Exception e) {
			Storage.log("GalleryLayout.setGallery", 1, e.getLocalizedMessage(), mUpLayout.user.id);
		}
	}

	private class GalleryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return fileList.size();
        }
        @Override
        public Object getItem(int position) {
            // The item is just its position. Callers read fileList directly.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given. A new ImageView is made only for the first cells.
            ImageView imageView = (convertView == null)?(new ImageView(mContext)):((ImageView) convertView);
        	try {
            	final ImagePair pair = fileList.get(position);
				final Bitmap tmp = pair.getBitmap();
				// The reflection is made from tmp, so tmp is freed once the reflected bitmap
				// exists.
				final Bitmap bitmap = TorsalorDrawable.createReflectShader(tmp, 0.25f);
				tmp.recycle();
	            imageView.setImageBitmap(bitmap);
	            int w, h;
	            // Sized from the GalleryLayout's own dimensions. At 1280x720 each cell is 600x600.
	            // At 720x1280 it is 480x768. Before the first layout both sizes are 0, so the
	            // portrait branch yields a zero-size cell.
	            if (getWidth() > getHeight()) {
	            	h = Math.round(getHeight() * 5 / 6);
	            	w = h;
	            } else {
	            	w = Math.round(getWidth() * 2 / 3);
	            	h = Math.round(w * 1.6f);
	            }
	            imageView.setLayoutParams(new Gallery.LayoutParams(w, h));
        	} catch (Exception e) { }
            return imageView;
        }
    }
	
	/**
	 * Animates the selected view, not the view at index. It shrinks to 1% while spinning flat and
	 * turning on its x axis for 500 ms.
	 */
	private void animationRemoveGalleryChild(int index) {
		final View view = gallery.getSelectedView();
		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(new ScaleAnimation(1, 0.01f, 1, 0.01f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		animation.addAnimation(new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		animation.addAnimation(new Rotate3dxAnimation(0, -90, 310, false, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		animation.setDuration(500);
		animation.setRepeatCount(0);
		// The view's own size is passed as both its size and its parent's, so the relative 0.5
		// pivots fall at its center.
		animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) {
				// Reloading the folder without progress drops the deleted file from fileList,
				// since it is gone from disk.
				load(url, false);
				adapter.notifyDataSetChanged();
			}
		});
		view.startAnimation(animation);
	}
	
	public static Bitmap getBoundedBitmap(int bounds, Context context, final String url) {
		// Callers get the favicon resource in place of a null when the file cannot be decoded.
		Bitmap rtn = TorsalorDrawable.getBoundedBitmap(url, bounds);
		if (rtn == null) rtn = BitmapFactory.decodeResource(context.getResources(), R.drawable.favicon);
		return rtn;
	}
	
	private void showEffectMenu() {
		final ArrayList<ActionInterface> rtn = new ArrayList<ActionInterface>();
		// Preset effects. Each item keeps its own EffectArgu and saves it as the user's setting
		// when picked.
		rtn.add(getEffectActionItem(R.string.app_gallery_effect_x, new GalleryEffectCustomDialog.EffectArgu(-100, 0, 60, 0, 0, false, false, false, false)));
		rtn.add(getEffectActionItem(R.string.app_gallery_effect_y, new GalleryEffectCustomDialog.EffectArgu(-100, 0, 0, 60, 0, false, false, false, false)));
		rtn.add(getEffectActionItem(R.string.app_gallery_effect_z, new GalleryEffectCustomDialog.EffectArgu(-100, 0, 0, 0, 60, false, false, false, false)));
		rtn.add(getEffectActionItem(R.string.app_gallery_effect_xyz, new GalleryEffectCustomDialog.EffectArgu(-100, 0, 60, 60, 60, false, false, false, false)));
		rtn.add(getEffectActionItem(R.string.app_gallery_effect_zoom, new GalleryEffectCustomDialog.EffectArgu(-100, 200, 0, 0, 0, false, false, false, false)));
		rtn.add(getEffectActionItem(R.string.app_gallery_effect_reversezoom, new GalleryEffectCustomDialog.EffectArgu(-100, 200, 0, 0, 0, true, false, false, false)));
		rtn.add(getEffectActionItem(R.string.app_gallery_effect_none, new GalleryEffectCustomDialog.EffectArgu(10, 0, 0, 0, 0, false, false, false, false)));
		rtn.add(new ActionItem(mContext, R.drawable.threedeffect, R.string.app_gallery_effect_random, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						GalleryEffectCustomDialog.EffectArgu effectArgu = new GalleryEffectCustomDialog.EffectArgu().get(mContext, mUpLayout.user);
						Random r = new Random();
						// Each rotation is drawn from -180 to 179 and zoom from -200 to 199. The
						// other stored fields are kept, then the result is saved and applied.
						effectArgu.rotationX = r.nextInt(360) - 180;
						effectArgu.rotationY = r.nextInt(360) - 180;
						effectArgu.rotationZ = r.nextInt(360) - 180;
						effectArgu.zoom = r.nextInt(400) - 200;
						effectArgu.set(mContext, mUpLayout.user);
						setGallery(effectArgu.toStyle());
					}
				});
			}
		}).setDefaultTouchEvent(null).setSize(ITEM_SIZE, ITEM_SIZE, -1));
		
		rtn.add(new ActionItem(mContext, R.drawable.threedeffect, R.string.app_gallery_effect_custom, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						final GalleryEffectCustomDialog.EffectArgu defaultValue = new GalleryEffectCustomDialog.EffectArgu().get(mContext, mUpLayout.user);
						new GalleryEffectCustomDialog(mContext, defaultValue, new GalleryEffectCustomDialog.EffectCustomInterface(){
							@Override
							public void run(GalleryEffectCustomDialog.EffectArgu effectArgu) {
								// A null result leaves the saved effect and the gallery unchanged.
								if (effectArgu != null) {
									effectArgu.set(mContext, mUpLayout.user);
									setGallery(effectArgu.toStyle());
								}
							}
						});
					}
				});
			}
		}).setDefaultTouchEvent(null).setSize(ITEM_SIZE, ITEM_SIZE, -1));
		// Built with the effect items and no further handle, so every choice acts through its own
		// runnable.
		new ActionTableDialog(mContext, rtn, null);
	}
	
	/**
	 * Builds one preset menu item. Picking it saves _argu for the user and rebuilds the gallery
	 * with its style. The work is posted to the UI thread because setGallery replaces views.
	 */
	private ActionItem getEffectActionItem(int nameRes, final GalleryEffectCustomDialog.EffectArgu _argu) {
		return new ActionItem(mContext, R.drawable.threedeffect, nameRes, new ActionRunnable() {
			@Override
			public void run(ActionUnit unit) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						final GalleryEffectCustomDialog.EffectArgu argu = _argu;
						argu.set(mContext, mUpLayout.user);
						setGallery(argu.toStyle());
					}
				});
			}
		}).setDefaultTouchEvent(null).setSize(ITEM_SIZE, ITEM_SIZE, -1);
	}
}
