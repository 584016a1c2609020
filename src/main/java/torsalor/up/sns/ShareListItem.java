/*
 * Builds and rebinds one row of a share conversation list, showing a sender photo next to a column
 * holding a date line, an optional message box and one box per attachment. setContent reorders the
 * same child views by sender: own items put the content before the photo, while other senders'
 * items put the photo first and load the friend's profile and cached picture. Each box gets a tap
 * action and a long-press menu from getLongpressRunnable, which offers resend, forward, copy, save
 * as or delete. Save as goes through copyFile, which first caches web paths and then copies the
 * local file on a worker thread after a save-as prompt.
 */
package torsalor.up.sns;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.standard.UpBox;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.ProfileDialog;
import torsalor.up.user.User;
import torsalor.up.widget.CachableImage;
import torsalor.up.widget.ImageButton;

/**
 * One row view meant to be reused, since all child views are made once and setContent only swaps
 * their data and order.
 */
public class ShareListItem extends LinearLayout {
	
	/**
	 * Sender last bound to this row, kept so that rebinding to the same sender id skips a new
	 * Friend query.
	 */
	private Friend from = null;
	/**
	 * Tap action for the photo, replaced on every setContent; when null the tap falls back to the
	 * cached photo file.
	 */
	private Runnable photoRunnable = null;
	/**
	 * Loader for the current sender's photo, or null for own items and senders without a photo;
	 * cache callbacks compare against it to ignore loads for a sender the row no longer shows.
	 */
	private CachableImage mCachableImage = null;
	
	private final UpLayout upLayout;
	
	/**
	 * Fallback pictures picked by profile sex: 1 selects the woman image and any other value the
	 * man image.
	 */
	private final Bitmap mDefaultMan;
	private final Bitmap mDefaultWoman;
	
	private final LinearLayout photoLayout;
	private final ImageButton photo;
	private final ContentLayout contentLayout;
	
	public ShareListItem(final UpLayout upLayout, final Bitmap defaultMan, final Bitmap defaultWoman) {
		super(upLayout.getContext());
		
		this.upLayout = upLayout;
		final Context context = upLayout.getContext();
		
		mDefaultMan = defaultMan;
		mDefaultWoman = defaultWoman;
		
		super.setBackgroundColor(ShareList.BG);
		super.setOrientation(HORIZONTAL);
		super.setPadding(10, 0, 10, 0);
		
		photoLayout = new LinearLayout(context);
		photoLayout.setBackgroundColor(Color.TRANSPARENT);
		photoLayout.setOrientation(VERTICAL);
		photoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		photoLayout.setPadding(0, 30, 0, 0);
		
		// The action set by the last setContent wins; without one, the cached photo is opened in
		// the image viewer when a cache path exists, and any exception is swallowed so a tap
		// cannot escape the handler.
		photo = new ImageButton(context, R.drawable.man, new Runnable() {
			public void run() {
				try {
					if (photoRunnable != null) {photoRunnable.run();}
					else if (mCachableImage != null) {
						final String photoPath = mCachableImage.getCachePath();
						if (photoPath != null) {ImageViewer.view(upLayout, photoPath);}						
					}
				} catch(Exception e) { }
			}
		});
		photo.setRoundRectColor(ShareList.BG);
		photoLayout.addView(photo, new LinearLayout.LayoutParams(72, 72));
		
		contentLayout = new ContentLayout(context);		
	}
	
	/**
	 * Rebinds the row to one content item; name passed on is null for own items and the sender's
	 * nickname otherwise, and progress is only shown for own items still sending.
	 */
	public void setContent(ShareContent content, int progress, ShareList dialog) {
		try {
			String name = null;
			if (content.fromId.equals(upLayout.user.id)) {
				// Own item: content first with weight 1 so it takes the spare width, photo last on
				// the right.
				this.removeAllViews();
				this.addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				this.addView(photoLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// Dropping the loader makes any pending cache callback from an earlier sender fail
				// its match check, so it cannot overwrite the own photo.
				mCachableImage = null;
				String photoPath = Storage.getUserPhoto(this.getContext(), upLayout.user.id);
				// The stored photo path is a URI; its path part gives the local file, and when
				// that file is missing the default picture for the user's sex is used.
				File file = new File(Uri.parse(photoPath).getPath());
				if (file.exists()) {
					photo.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				} else {
					photo.setImageBitmap(upLayout.user.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
				}
				photoRunnable = new Runnable() {
					public void run() {
						//@ self
						new ProfileDialog(upLayout);
					}
				};
				name = null;
			} else {
				this.removeAllViews();
				this.addView(photoLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				this.addView(contentLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				// A Friend is only built and queried when no sender is held or the sender id
				// changes; rebinding a row from sender A to A again reuses the loaded profile.
				if ((from == null) || (!from.id.equals(content.fromId))) {
					//@ get friend
					from = new Friend(upLayout.user, content.fromId, content.fromName);
					from.query();
				}
				// A null or whitespace-only photo value means no picture to load, so the default
				// image is shown and no loader is kept.
				if ((from.profile.photo == null) || (from.profile.photo.trim().equals(""))) {
					mCachableImage = null;
					photo.setImageBitmap(from.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
				} else {
					// The cached callback posts to the UI thread before touching the photo, since
					// the view must only change there. It does nothing if the item was rebound
					// since, reads the bitmap from the image it was created for and falls back
					// to the default picture for that sender's sex.
					final Friend sender = from;
					// One-slot holder lets the callback, created before the loader is assigned,
					// refer back to the loader it belongs to.
					final CachableImage[] cached = new CachableImage[1];
					mCachableImage = new CachableImage(upLayout.getBrowser(), upLayout.user.id, null, null, from.profile.photo, new CachableImage.OnCached() {
						@Override
						public void run(String url, String path) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Ignores the result when the slot is still empty or when the
									// row has since been rebound to another loader.
									if ((cached[0] == null) || (mCachableImage != cached[0])) {return;}
									final Bitmap b = cached[0].getBitmap(sender.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
									if (b != null) {photo.setImageBitmap(b);}
									else {photo.setImageBitmap(sender.profile.sex == 1 ? mDefaultWoman : mDefaultMan);}
								}
							});
						}
					});
					cached[0] = mCachableImage;
					// Immediate attempt for a photo already in the cache; the callback above
					// covers one that arrives later.
					final Bitmap b = mCachableImage.getBitmap(from.profile.sex == 1 ? mDefaultWoman : mDefaultMan);
					if (b != null) {photo.setImageBitmap(b);}
					else {photo.setImageBitmap(from.profile.sex == 1 ? mDefaultWoman : mDefaultMan);}
				}
				// Reads the field at tap time, so it opens whichever sender the row holds when
				// tapped.
				photoRunnable = new Runnable() {
					public void run() {
						new FriendProfile(upLayout, from);
					}
				};
				name = from.nickname;
			}
			// Any exception while rebinding is caught below and ignored, leaving the row as far as
			// it was updated.
			contentLayout.setContent(content, progress, name, dialog);
		} catch (Exception e) { }
	}
	
	//^ Copy File
	
	static void copyFile(final ShareList dialog, final String opath) {
		// Scheme checks ignore case; web paths are cached first and the cache path is copied, file
		// paths are copied directly, and any other value only shows an alert.
		if (opath.toLowerCase().startsWith("http://") || opath.toLowerCase().startsWith("https://")) {
			Storage.saveCacheAndRun(dialog.upLayout.getBrowser(), opath, false, new Utilities.CacheRunnable() {
				@Override
				public void run(String cache) {
					copyLocalFile(dialog, cache);
				}
			}, dialog.upLayout.user.id);
		} else if (opath.toLowerCase().startsWith("file://")) {
			copyLocalFile(dialog, opath);
		} else {
			dialog.upLayout.getBrowser().application.alert("Invalid url.");
		}
	}
	
	private static void copyLocalFile(final ShareList dialog, String opath) {
		if (opath.toLowerCase().startsWith("file://")) {
			final Context context = dialog.upLayout.getContext();
			final Browser browser = dialog.upLayout.getBrowser();
			final String path = (opath.startsWith("file://") ? opath : "file://" + opath);
			final File file = new File(Uri.parse(path).getPath());
			final String currentPath = Storage.getSdCardRoot();
			final UpSaveAs saveAs = new UpSaveAs(browser, dialog.upLayout.user);
			saveAs.start(currentPath, "", file.getName(), new Runnable() {
				public void run() {
					// Checks run in order: a blank name is reported first, then a name the picker
					// rejects as an invalid file.
					final String newFilename = saveAs.getFilename().trim();
					if (newFilename.equals("")) {
						dialog.showMessage(context.getString(R.string.help_savefile_blank));
					} else if (!saveAs.isValidFile(newFilename)) {
						dialog.showMessage(context.getString(R.string.help_savefile_invalidext));
					} else {
						// Target is the chosen folder joined with the trimmed name, parsed as a
						// URI to get its local path.
						final File target = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
						final Runnable runnable = new Runnable() {
							public void run() {
								dialog.showProgress(context.getString(R.string.msg_save_ongoing));
								// The copy runs off the UI thread, and both outcomes hop back to
								// it to hide the progress and report success or failure.
								new Thread() {
									public void run() {
										if (Storage.copyFiles(path, "file://" + target.getAbsolutePath())) {
											((Activity)context).runOnUiThread(new Runnable() {
												public void run() {
													dialog.hideProgress();
													dialog.showMessage(context.getString(R.string.msg_save_succeed));
												}
											});
										} else {
											((Activity)context).runOnUiThread(new Runnable() {
												public void run() {
													dialog.hideProgress();
													dialog.showMessage(context.getString(R.string.msg_save_failed));
												}
											});
										}
									}
								}.start();
							}
						};
						// An existing target needs confirmation first; the same runnable runs
						// either from the confirm action or at once.
						if (target.exists()) {
							dialog.showConfirm(context.getString(R.string.help_copyfile_exists), runnable);
						} else {
							runnable.run();
						}
					}
				}
			});
		}
	}
	
	//^ LongpressRunnable
	
	private static UpDialog.OnMotionEvent getLongpressRunnable(final ShareList dialog, final ShareContent content, final ShareAttachment attachment) {
		final Context context = dialog.getContext();
		return new UpDialog.OnMotionEvent() {
			@Override
			public void run(MotionEvent event) {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(25);
				final UpListLayout list = new UpListLayout(context);
				// Resend is only offered for the user's own items.
				if (content.fromId.equals(dialog.upLayout.user.id)) {
					list.addLine(R.string.resend, new Runnable() {
						public void run() {
							dialog.hideCustom();
							dialog.executeShare(content);
						}
					});
				}
				list.addLine(R.string.forward, new Runnable() {
					public void run() {
						dialog.hideCustom();
						// Keeps upLayout in a local before dismissing the dialog, then starts a
						// new share of the same content.
						final UpLayout upLayout = dialog.upLayout;
						dialog.dismiss();
						ShareList.share(upLayout, content);
					}
				});
				// When the content has message text, Copy puts it on the clipboard as plain text,
				// with HTML tags stripped by Html.fromHtml.
				if ((content.message != null) && (content.message.trim().length() > 0)) {
					list.addLine(TorsalorLanguage.ACTION_COPY, new Runnable() {
						public void run() {
							dialog.hideCustom();
							Storage.copyText(context, Html.fromHtml(content.message).toString());
						}
					});
				} else {
					// With no message text, file-like attachment types offer Save as through
					// copyFile, and any other type copies the attachment path as text.
					switch (attachment.type) {
						case ShareAttachment.TYPE_FILE:
						case ShareAttachment.TYPE_AUDIO:
						case ShareAttachment.TYPE_PHOTO:
						case ShareAttachment.TYPE_VIDEO:
						case ShareAttachment.TYPE_FINGERDRAWING:
							list.addLine(context.getString(R.string.saveas), new Runnable() {
								public void run() {
									dialog.hideCustom();
									copyFile(dialog, attachment.path);
								}
							});
							break;
						default:
							list.addLine(TorsalorLanguage.ACTION_COPY, new Runnable() {
								public void run() {
									dialog.hideCustom();
									Storage.copyText(context, attachment.path);
								}
							});	
							break;
					}
				}
				list.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
					public void run() {
						dialog.hideCustom();
						// Removes just this attachment when the content holds more than one;
						// otherwise, including the message box where attachment is null, the whole
						// content is removed, and the list is refreshed either way.
						if ((attachment != null) && (content.attachments.size() > 1)) {
							dialog.hideCustom();
							attachment.remove();
							dialog.justRefresh();
						} else {
							dialog.hideCustom();
							content.remove();
							dialog.justRefresh();
						}
					}
				});
				// Shows the built menu in the dialog's custom area.
				dialog.showCustom(list, null, false);
			}
		};
	}
	
	//^ ContentLayout
	
	private class ContentLayout extends FrameLayout {
		
		/**
		 * Timestamps render as year-month-day and hours:minutes:seconds on a 24-hour clock.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private final LinearLayout outer;
		/**
		 * Single date view reused on every bind and moved within outer as boxes are added.
		 */
		private final TextView date;
		
		public ContentLayout(Context context) {
			super(context);
			
			this.setBackgroundColor(Color.TRANSPARENT);
			
			outer = new LinearLayout(context);
			outer.setBackgroundColor(Color.TRANSPARENT);
			outer.setOrientation(LinearLayout.VERTICAL);
			
			date = new TextView(this.getContext());
			date.setBackgroundColor(Color.TRANSPARENT);
			date.setTextColor(Color.GRAY);
			date.setTextSize(10);
			date.setPadding((int) UpActivity.scale(25), (int) UpActivity.scale(10), (int) UpActivity.scale(25), 0);
			
			this.addView(outer, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		/**
		 * Rebuilds outer from scratch on each call; only the date view survives between binds.
		 */
		public void setContent(final ShareContent content, final int progress, final String name, final ShareList dialog) {
			
			outer.removeAllViews();
			
			// Own items get 60 scaled units of left padding and right alignment, other senders the
			// mirror image, so bubbles sit on opposite sides.
			if (content.fromId.equals(upLayout.user.id)) {
				this.setPadding((int) UpActivity.scale(60), 0, 0, 0);
				outer.setGravity(Gravity.RIGHT);
			} else {
				this.setPadding(0, 0, (int) UpActivity.scale(60), 0);
				outer.setGravity(Gravity.LEFT);
			}
			
			// Date goes first, and moves below the message box when one is added.
			outer.addView(date, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			if (content.fromId.equals(upLayout.user.id)) {
				String d = dateFormat.format(new java.sql.Date(content.fromDate));
				// Own items carry a red status marker: failed gets an X prefix, and ongoing gets a
				// "..." prefix plus the percent unless progress is 100, e.g. progress 40 gives the
				// marker, the date, then 40%.
				if (content.status == ShareContent.STATUS_FAILED) {
					d = "<font COLOR=#FF0000><B>X</B></font>&nbsp;&nbsp;" + d;
				} else if (content.status == ShareContent.STATUS_ONGOING) {
					if (progress != 100) {
						d = d + "&nbsp;&nbsp;" + progress + "%";
					}
					d = "<font COLOR=#FF0000><B>...</B></font>&nbsp;&nbsp;" + d;
				}
				date.setText(Html.fromHtml(d));
			} else {
				date.setText(Html.fromHtml(dateFormat.format(new java.sql.Date(content.fromDate))));
			}
			
			if (((content.message == null) || (content.message.trim().length() == 0))
				&& ((content.attachments == null) || (content.attachments.size() == 0))) {
				// Content with no message text and no attachments gets the literal text "null" as
				// its message.
				content.message = "null";
			}
			
			final String message = content.getMessage();
			if ((message != null) && (message.trim().length() > 0)) {
				final int mode;
				// Own messages use the right-side box; incoming ones use the plain left box once
				// read and the highlighted left box while unread.
				if (content.fromId.equals(upLayout.user.id)) {
					mode = UpBox.MODE_RIGHT;
				} else if (content.status == ShareContent.STATUS_READ) {
					mode = UpBox.MODE_LEFT;
				} else {
					mode = UpBox.MODE_LEFT_HIGHLIGHT;
				}
				final LinearLayout inner = new LinearLayout(this.getContext());
				inner.setBackgroundColor(Color.TRANSPARENT);
				inner.setOrientation(LinearLayout.VERTICAL);
				inner.setPadding((int) UpActivity.scale(10), 0, (int) UpActivity.scale(10), 0);
				inner.addView(content.getMessageView(-1, -1, 14), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				final UpBox box = new UpBox(this.getContext(), inner);
				box.setMode(mode);
				// Only the last two handlers are given: the message's own click action and the
				// long-press menu with no attachment.
				box.enableTouch(
					null,
					null,
					null,
					content.getMessageClickMotionEvent(dialog),
					getLongpressRunnable(dialog, content, null));
				outer.addView(box, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				// move the date below the message box
				outer.removeView(date);
				outer.addView(date, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			
			if ((content.attachments != null) && (content.attachments.size() > 0)) {
				// Each attachment gets its own box after the message and date, in list order.
				for (int i=0; i<content.attachments.size(); i++) {
					final ShareAttachment attachment = content.attachments.get(i);
					final int mode;
					if (content.fromId.equals(upLayout.user.id)) {
						mode = UpBox.MODE_RIGHT;
					} else if (attachment.status == ShareAttachment.STATUS_READ) {
						mode = UpBox.MODE_LEFT;
					} else {
						mode = UpBox.MODE_LEFT_HIGHLIGHT;
					}
					// Content whose message contains the [FORWARD_MODE] marker makes every
					// attachment tap show an Open and Forward menu instead of opening directly.
					final boolean forwardMode = (content.message != null) && (content.message.contains("[FORWARD_MODE]"));
					// Attachment view is asked for a width of 150 scaled units.
					final View view = attachment.getView(upLayout, (int) UpActivity.scale(150), -1, -1, 14);
					if (view != null) {
						final LinearLayout inner = new LinearLayout(this.getContext());
						inner.setBackgroundColor(Color.TRANSPARENT);
						inner.setOrientation(LinearLayout.VERTICAL);
						inner.setPadding((int) UpActivity.scale(10), 0, (int) UpActivity.scale(10), 0);
						inner.addView(view);
						final UpBox box = new UpBox(this.getContext(), inner);
						box.setMode(mode);
						final int boxMode = mode;
						final boolean forward = forwardMode;
						box.enableTouch(null, null, null, new UpDialog.OnMotionEvent() {
							@Override
							public void run(MotionEvent event) {
								try {
									// Tapping an unread incoming box marks both the content and
									// the attachment read, saves them and refreshes the list
									// before opening.
									if (boxMode == UpBox.MODE_LEFT_HIGHLIGHT) {
										content.status = ShareContent.STATUS_READ;
										content.update();
										attachment.status = ShareAttachment.STATUS_READ;
										attachment.update();
										dialog.justRefresh();
									}
									// In forward mode the tap shows a menu with Open, which opens
									// the attachment as a direct tap would, and Forward, which
									// starts a new share of the whole content.
									if (forward) {
										final UpListLayout listLayout = new UpListLayout(dialog.getContext());
										listLayout.addLine(TorsalorLanguage.ACTION_OPEN, new Runnable() {
											@Override
											public void run() {
												dialog.hideCustom();
												attachment.open(upLayout, view, boxMode, new User.OnServerReturn() {
													@Override
													public void run(String rtn) {
														dialog.showMessage(rtn);
													}
												});
											}
										});
										listLayout.addLine(R.string.forward, new Runnable() {
											public void run() {
												dialog.hideCustom();
												ShareList.share(dialog.upLayout, content);
											}
										});
										dialog.showCustom(listLayout, null, false);
									} else {
										attachment.open(upLayout, view, boxMode, new User.OnServerReturn() {
											@Override
											public void run(String rtn) {
												dialog.showMessage(rtn);
											}
										});
									}
								} catch (Exception e) {
									// Any failure while opening is shown to the user as a dialog
									// message.
									dialog.showMessage(e.getLocalizedMessage());
								}
							}
						}, getLongpressRunnable(dialog, content, attachment));
						outer.addView(box, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					} else {
						// An attachment without a view gets no box; only a log entry records it.
						Storage.log("ShareListItem.setContent:" + attachment.icon, 1, "Null attachment view.", content.user.id);
					}
				}
			}
		}
		
	}

}
