package torsalor.up.apps.mdc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.ebook.DynamicPasswordPrompt;
import torsalor.up.apps.ebook.EboViewer;
import torsalor.up.apps.gallery.GalGallery;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.Cover;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.storage.Storage;

public class MdcViewer extends UpDialog {
	
	private ListView listView;
	private AudioPlayer audioPlayer;
	private VideoPlayer videoPlayer;
	private PlayBar playBar;
	private int playingItemPosition = -1;
	private final ArrayList<String> fileToBeDelete = new ArrayList<String>();
	
	private MdcParser parser;
	private BaseAdapter mAdapter;
	
	/**
	 * A null path returns silently. Scheme checks are case-insensitive, and any scheme other than
	 * file, http or https reports an error instead of opening. Downloaded content reaches start()
	 * through the cache callback, which hops to the UI thread before continuing.
	 */
	public static void view(final UpLayout upLayout, final String mdcPath) {
		if (mdcPath == null) return;
		if (mdcPath.toLowerCase().startsWith("file://")) {
			start(upLayout, mdcPath);
			return;
		} else if (mdcPath.toLowerCase().startsWith("http://") || mdcPath.toLowerCase().startsWith("https://")) {
			final boolean bypassCache = mdcPath.toLowerCase().contains("?cache=false") || mdcPath.toLowerCase().contains("&cache=false");
			Storage.saveCacheAndRun(upLayout.getBrowser(), mdcPath, bypassCache, new Utilities.CacheRunnable() {
				@Override
				public void run(final String url) {
					((Activity)upLayout.getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							start(upLayout, url);
						}
					});
				}
			}, upLayout.user.id);
		} else upLayout.getBrowser().application.error("Invalid scheme!");
	}
	
	/**
	 * Parsing runs on a new thread so the UI stays responsive, and the progress dialog is hidden
	 * from that worker once parsing ends. Choosing a prompt and reporting the run both happen back
	 * on the UI thread.
	 */
	static void start(final UpLayout upLayout, final String mdcPath) {
		upLayout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		new Thread() {
			public void run() {
				final MdcParser parser = new MdcParser(upLayout.getBrowser()).parse(mdcPath);
				upLayout.getBrowser().progressDialog.hide();
				((Activity)parser.browser.getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Type 1 prompts only when the stored password is 32 characters long, the
						// length of an md5 hex string; a type 1 package with no password or
						// another length opens straight away. The run report below is sent as soon
						// as this choice is made, before any password is entered.
						if (parser.argu.passwordType == 1 && parser.argu.password != null && parser.argu.password.length() == 32) {
							MdcViewer.startWithStaticPassword(parser.browser.getContext().getString(R.string.help_password), upLayout, parser);
						} else if (parser.argu.passwordType == 2) {
							MdcViewer.startWithDynamicPassword(upLayout, parser);
						} else MdcViewer.startCover(upLayout, parser);
						// For mdcId 7 the report name is "mdc:7/" followed by the escaped title.
						final String appName = "mdc:" + parser.argu.mdcId + "/" + Escape.escape(parser.argu.mdctitle);
						upLayout.user.reportAppRun(appName);
					}
				});
			}
		}.start();
	}
	
	/**
	 * A null device id is replaced by the literal "deviceId", and that value goes into both the
	 * hash and the request URL. This overwrites parser.argu.password with the expected hash, so
	 * the prompt can compare the user's entry against it; the viewer opens only through the
	 * prompt's success runnable.
	 */
	static void startWithDynamicPassword(final UpLayout upLayout, final MdcParser parser) {
		final TelephonyManager tm = (TelephonyManager)parser.browser.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String deviceId;
		if (tm.getDeviceId() == null) deviceId = "deviceId";
		else deviceId = tm.getDeviceId();
		// The dynamic password is built from the first and last three characters of the md5 of device, user and mdc id
		String dynamicPassword = Utilities.md5(deviceId + upLayout.user.name + parser.argu.mdcId, true);
		// For a hash "abc…xyz" this keeps "abcxyz", six characters, whose md5 then becomes the
		// expected password.
		dynamicPassword = dynamicPassword.substring(0, 3) + dynamicPassword.substring(dynamicPassword.length() - 3);
		parser.argu.password = Utilities.md5(dynamicPassword, true);
		final String passwordUrl = "http://up3.mdcservice.example/mdc/dynamicPassword.php?" + upLayout.user.getUrlGetArgu() + "&device=" + deviceId +
			"&mdc=" + parser.argu.mdcId + "&userid=" + parser.argu.userId + "&username=" + parser.argu.userName;
		new DynamicPasswordPrompt(parser.browser, parser.argu.password, passwordUrl, new Runnable() {
			@Override
			public void run() {
				MdcViewer.startCover(upLayout, parser);
			}
		}).show();
	}
	
	/**
	 * The input is hashed and compared with the stored hash. A mismatch reopens the same prompt
	 * with the error message, with no retry limit, and a match keeps the plain input in
	 * staticPasswordInput for later use by the parser.
	 */
	static void startWithStaticPassword(final String message, final UpLayout upLayout, final MdcParser parser) {
		final Resources res = parser.browser.getContext().getResources();
		new SingleLinePromptDialog(parser.browser.getContext(), res.getDrawable(R.drawable.attention), 
				TorsalorLanguage.TITLE_ALERT, message, "", 1, new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
			@Override
			public void run(final String input) {
				final String password = Utilities.md5(input, true);
				if (password.equals(parser.argu.password)) {
					parser.staticPasswordInput = input;
					MdcViewer.startCover(upLayout, parser);
				} else MdcViewer.startWithStaticPassword(parser.browser.getContext().getString(R.string.help_password_error), upLayout, parser);
			}
		});
	}
	
	static void startCover(UpLayout upLayout, MdcParser parser) {
		new MdcViewer(upLayout, parser);
	}
	
	private MdcViewer(final UpLayout upLayout, final MdcParser mdcParser) {
		super(upLayout, false);
		//Cover
		final Bitmap b = mdcParser.getBitmap("cover");
		if (b != null) {
			new Cover(upLayout.getContext(), new BitmapDrawable(b), mdcParser.argu.coverTime, null);
		}
		parser = mdcParser;
		String title = parser.argu.mdctitle;
		if (title != null && !title.trim().equals("")) {
			title = title.trim();
			// For a 15-character title this keeps 11 characters plus "...", giving 14; titles of
			// exactly 12 characters are kept whole. A blank or null title leaves the default set
			// by setTitle.
			if (title.length() > 12) title = title.substring(0, 11) + "...";
			frame.title.setText(title);
		}
		// Dismissal runs in this order: stop playback, release the parser, delete extracted files,
		// then close the dialog. A failed delete is ignored so the remaining files are still
		// tried.
		this.setDismissRunnable(new Runnable() {
			@Override
			public void run() {
				stop();
				parser.destroy();
				if (fileToBeDelete.size() > 0) {
					for (int i = 0; i < fileToBeDelete.size(); i++) {
						try {
							Storage.removeFiles(fileToBeDelete.get(i));
						} catch (Exception e) {}
					}
				}
				MdcViewer.this.dismiss();
			}
		});
		//List view
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mdcParser.countItem();
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Rows are recycled; each reused view is fully reset by setDrawable, set and
				// setRunnable below.
				if (convertView == null) convertView = new MdcViewerItem(upLayout.getBrowser());
				final MdcViewerItem view = (MdcViewerItem)convertView;
				final MdcItem item = mdcParser.getItem(position);
				// The playing row gets a new looping voice animation each time it is bound, and
				// the animation starts 500 ms later. Every other row shows the item's thumbnail
				// from the package, or its type icon when there is no thumbnail or it fails to
				// load.
				if (position == playingItemPosition) {
					final VoiceDrawable voiceDrawable = new VoiceDrawable(context);
					voiceDrawable.setBounds(0, 0, 72, 72);
					voiceDrawable.setOneShot(false);
					view.setDrawable(voiceDrawable, true);
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							voiceDrawable.start();	
						}
					}, 500);
				} else {
					Bitmap icon = null;
					if (item.thumbnail != null && !item.thumbnail.trim().equals("")) {
						icon = mdcParser.getBitmap(item.thumbnail);
					}
					view.setDrawable(icon == null ? context.getResources().getDrawable(item.getIconRes()) : new BitmapDrawable(icon), false);
				}
				view.set(item.name, item.length, item.description, item.link);
				// Tapping the playing row stops it; tapping any other row hands it to play().
				view.setRunnable(new Runnable() {
					@Override
					public void run() {
						if (playingItemPosition == position) {
							stop();
						} else play(position);
					}
				}, null);
				return convertView;
			}
		};
		// listView is only assigned in setContent, so that override must already have run when the
		// constructor reaches this line.
		listView.setAdapter(mAdapter);
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.mdc);
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		content.addView(listView, new LinearLayout.LayoutParams(-1, -1));
	}
	
	@Override
	protected void setFooter(LinearLayout footer) {
		// Both players route their log messages to Storage.log under separate tags for the current
		// user.
		audioPlayer = new AudioPlayer(context, new LogListeners.LogListener() {
			@Override
			public void run(final Context arg0, final Browser arg1, final int level, final String message) {
				Storage.log("MdcViewer.AudioPlayer", level, message, upLayout.user.id);
			}
		});
		videoPlayer = new VideoPlayer(context, new LogListeners.LogListener() {
			@Override
			public void run(final Context arg0, final Browser arg1, final int level, final String message) {
				Storage.log("MdcViewer.VideoPlayer", level, message, upLayout.user.id);
			}
		});
		videoPlayer.setVisibility(View.GONE);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(new UpLine(context));
		footer.addView(videoPlayer, new LinearLayout.LayoutParams(-1, (int) UpActivity.scale(320)));
		footer.setClickable(true);
		// The footer reacts only while a video row is playing with the inline player visible. The
		// position is captured before stop() resets it to -1, and playback moves to a fullscreen
		// dialog over a black cover that is removed when the dialog closes.
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playingItemPosition >= 0 && videoPlayer.getVisibility() == View.VISIBLE) {
					final int position = playingItemPosition;
					stop();
					final FrameLayout cover = new FrameLayout(context);
					cover.setBackgroundColor(Color.BLACK);
					cover.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
					showFullscreen(cover);
					new VideoPlayerDialog(upLayout.getBrowser(), parser, position, upLayout.user, new Runnable() {
						@Override
						public void run() {
							hideFullscreen();
						}
					});
				}
			}
		});
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		// The four callbacks are seek, pause, resume and stop, in that order. Seek and pause act
		// on whichever player is currently playing, checking audio before video.
		playBar = new PlayBar(context, new VideoPlayer.OnProgressChanged() {
			@Override
			public void run(int progress) {
				if (audioPlayer.isPlaying()) {
					audioPlayer.seekTo(progress);
				} else if (videoPlayer.isPlaying()) {
					videoPlayer.seekTo(progress);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (audioPlayer.isPlaying()) {
					audioPlayer.pause();
				} else if (videoPlayer.isPlaying()) {
					videoPlayer.pause();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Resume tests isNull rather than isPlaying, again checking audio before video.
				if (!audioPlayer.isNull()) {
					audioPlayer.resume();
				} else if (!videoPlayer.isNull()) {
					videoPlayer.resume();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				stop();
			}
		});
		playBar.setVisibility(View.GONE);
		buttons.setBackgroundColor(ShareList.BG);
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(playBar, new LinearLayout.LayoutParams(-1, -2));
	}
	
	/**
	 * Player failures are swallowed, so the UI reset below always runs. Redrawing the list turns
	 * the playing row back into a normal icon.
	 */
	public void stop() {
		try {
			audioPlayer.stop();
			videoPlayer.stop();
		} catch (Exception e) {}
		playingItemPosition = -1;
		mAdapter.notifyDataSetChanged();
		playBar.restore();
		playBar.setVisibility(View.GONE);
		videoPlayer.setVisibility(View.GONE);
	}
	
	/**
	 * Any current playback is stopped first. Only audio and video items set playingItemPosition;
	 * package, gallery and nested mdc items leave it at -1.
	 */
	private void play(final int position) {
		stop();
		listView.setSelection(position);
		final MdcItem item = parser.getItem(position);
		if (item.isAudio() || item.isVideo()) {
			playingItemPosition = position;
			mAdapter.notifyDataSetChanged();
			playBar.setVisibility(View.VISIBLE);
			// The mime type is taken from a dummy file name's extension: mp3 for audio, mp4 for
			// video.
			final String mime = item.isAudio() ? Utilities.getMime("xxx.mp3") : Utilities.getMime("xxx.mp4");
			parser.createCacheAndRun(item.url, mime, upLayout.user, new MdcParser.OnUriReady() {
				@Override
				public void run(final Uri uri) {
					final Runnable onFinish = new Runnable() {
						@Override
						public void run() {
							// The next playable item is found with wraparound. With 5 items,
							// position 4, item 0 a gallery and item 1 audio, the search wraps to
							// 0, skips it and plays 1. It always ends, because the current item is
							// itself audio or video.
							int newPosition = position + 1;
							if (newPosition >= parser.countItem()) newPosition = 0;
							while (!parser.getItem(newPosition).isVideo() && !parser.getItem(newPosition).isAudio()) {
								newPosition ++;
								if (newPosition >= parser.countItem()) newPosition = 0;
							}
							play(newPosition);
						}
					};
					final VideoPlayer.OnProgressChanged onPrepared = new VideoPlayer.OnProgressChanged() {
						@Override
						public void run(int progress) {
							playBar.setMax(progress);
						}
					};
					final VideoPlayer.OnProgressChanged onProgress = new VideoPlayer.OnProgressChanged() {
						@Override
						public void run(int progress) {
							playBar.setProgress(progress);
						}
					};
					if (item.isAudio()) {
						videoPlayer.setVisibility(View.GONE);
						audioPlayer.play(uri, onFinish, onPrepared, onProgress);
					} else if (item.isVideo()) {
						videoPlayer.setVisibility(View.VISIBLE);
						videoPlayer.play(uri, true, null, onFinish, onPrepared, onProgress);
					}
				}
			});
		} else if (item.isEbo()) {
			// The entry is extracted and decrypted into the app cache directory. Its path is
			// recorded once for deletion on dismiss, then opened in the ebook viewer on the UI
			// thread.
			final String cache = "file://" + context.getCacheDir().getAbsolutePath();
			parser.cacheZipEntry(item.url, new OnPromptReturn() {
				@Override
				public void run(final String input) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!fileToBeDelete.contains(input)) {
								fileToBeDelete.add(input);
							}
							EboViewer.view(upLayout.getBrowser(), upLayout.user, input);
						}
					});
				}
			}, upLayout.user, parser.getDecrypter(), cache);
		} else if (item.isGal()) {
			// Same extraction and cleanup as the ebook branch, opening the result in the gallery.
			final String cache = "file://" + context.getCacheDir().getAbsolutePath();
			parser.cacheZipEntry(item.url, new OnPromptReturn() {
				@Override
				public void run(final String input) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!fileToBeDelete.contains(input)) {
								fileToBeDelete.add(input);
							}
							GalGallery.view(upLayout.getBrowser(), upLayout.user, input);	
						}
					});
				}
			}, upLayout.user, parser.getDecrypter(), cache);
		} else if (item.isMdc()) {
			// A nested mdc is extracted the same way and reopened through view() with the
			// extracted path.
			final String cache = "file://" + context.getCacheDir().getAbsolutePath();
			parser.cacheZipEntry(item.url, new OnPromptReturn() {
				@Override
				public void run(final String input) {
					((Activity)context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!fileToBeDelete.contains(input)) {
								fileToBeDelete.add(input);
							}
							MdcViewer.view(upLayout, input);
						}
					});
				}
			}, upLayout.user, parser.getDecrypter(), cache);
		}
	}

}
