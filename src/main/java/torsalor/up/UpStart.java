/*
 * Shows a full-screen, non-cancelable splash dialog, opens the starting pages behind it, and fades
 * the dialog out on timers. The constructor picks a background: the user's stored picture, or the
 * bundled image if there is none. It then shows the dialog and chains steps on one Handler. After
 * 500 ms it dismisses any login dialog and runs init, and it starts a background download of a
 * picture when none was stored. After another 1500 ms it reads the shared newPic flag and either
 * shows the new picture for 2000 ms more or calls dismissStart at once. init is static and decides
 * which browser layers the start URL opens.
 */
package torsalor.up;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;

import torsalor.core.style.TorsalorDrawable;
import torsalor.core.transportation.DownloadFile;
import torsalor.core.transportation.TorsalorDownload;
import torsalor.up.progress.UpCar;
import torsalor.up.service.ShareService;
import torsalor.up.storage.Storage;
import torsalor.up.user.LoginDialog;

public class UpStart extends Dialog {
	
	private final FrameLayout view;
	
	/**
	 * Set on the download thread when the listener reports status 1, and read only by the 1500 ms
	 * check. A picture that arrives after that check is not shown during this splash.
	 */
	private boolean newPic = false;
	
	public UpStart(final UpLayout upLayout, final String url, final UpStartupConfig startupCfg, final LoginDialog loginDialog) {
		super(upLayout.getContext(), android.R.style.Theme_Panel);
		view = new FrameLayout(upLayout.getContext());
		final String picUrl = Storage.getStartUpPic(upLayout.user.id);
		if (picUrl == null) {
			view.setBackgroundResource(R.drawable.start);
		} else {
			Drawable drawable = TorsalorDrawable.getDrawable(getContext(), null, picUrl, null);
			if (drawable == null) {
				view.setBackgroundResource(R.drawable.start); 
			} else {
				view.setBackgroundDrawable(drawable);
			}
		}
		final Window window = this.getWindow();
		// requestFeature has to run before setContentView; Android enforces this by throwing.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(view);
		show();
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Translucent;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The login is counted and synced only when there is no login dialog, and only
				// then are init failures logged. After a login dialog is dismissed, failures are
				// dropped.
				if (loginDialog == null) {
					try {
						UpStart.init(upLayout, url, startupCfg);
						upLayout.user.profile.login_times++;
						upLayout.user.syncLoginTimes();
					} catch (Exception e) {
						Storage.log("UpStart.init", 1, e.getLocalizedMessage(), upLayout.user.id);
					}
				} else {
					try {
						loginDialog.dismiss();
						UpStart.init(upLayout, url, startupCfg);
					} catch (Exception e) { }
				}
				final String picPath = Storage.getStartUpPicPath(upLayout.user.id);
				// Downloads only when no stored picture was found, on its own thread so the
				// main-thread timers keep running.
				if (picUrl == null) {
					new Thread() {
						public void run() {
							try {
								final DownloadFile df = new DownloadFile(UpUrl.START_BG, picPath);
								TorsalorDownload.download(upLayout.getBrowser(), df, new TorsalorDownload.DownloadProgressListener() {
									public void run(final String name, final String path, final int status, 
											final int length, final int progress, final String message, final Runnable stopTheDownload) {
										if (status == 1) {
											newPic = true;
										}
									}
								});
							} catch (Exception e) { }
						}
					}.start();
				}
				try {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// For example, a download that reports status 1 within the first 2000
							// ms keeps the splash up until about 4000 ms; otherwise fading starts
							// near 2000 ms.
							if (newPic) {
								try {
									Drawable drawable = TorsalorDrawable.getDrawable(getContext(), null, picPath, null);
									if (drawable != null) {
										view.setBackgroundDrawable(drawable);
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												dismissStart();
											}
										}, 2000);
									} else {
										dismissStart();
									}
								} catch (Exception e) {
									dismissStart();
								}
							} else {
								dismissStart();
							}
						}
					}, 1500);
				} catch (Exception e) { }
			}
		}, 500);
	}
	
	/**
	 * A config URL overrides startUrl, and favorites are added when the config lists any. No start
	 * URL, or the home URL, loads home alone. An http, https or file URL with a non-ASCII host
	 * loads home plus an error layer. Such URLs ending in a listed extension open in one layer,
	 * other ones open over a home layer, and other schemes open alone. Menus, progress, shortcuts
	 * and the service follow, and any exception stops them, is logged and is shown as a toast.
	 */
	public static void init(final UpLayout upLayout, String startUrl, final UpStartupConfig startupCfg) {
		final Context context = upLayout.getContext();
		if (startupCfg != null && startupCfg.url != null) {
			startUrl = startupCfg.url;
		}
		if (startupCfg != null && startupCfg.favorites != null && startupCfg.favorites.size()>0) {
			startupCfg.addFavorite(upLayout.user);
		}
		UpCar.loadDefaultCar(upLayout.getContext(), upLayout.user.id);
		try {
			if (startUrl == null || startUrl.equals(upLayout.user.home)) {
				upLayout.addLayer().browser.function.load(upLayout.user.home);
			} else if (startUrl.toLowerCase().startsWith("http://") || startUrl.toLowerCase().startsWith("https://") || startUrl.toLowerCase().startsWith("file://")) {
				String host = Uri.parse(startUrl).getHost();
				// A host with non-ASCII characters is rejected
				if (host != null && host.length() < host.getBytes().length) {
					upLayout.addLayer().browser.function.load(upLayout.user.home);
					upLayout.addLayer().browser.function.show("Host Error", "Invalid host name: <br>"+host);
				} else {
					String str = startUrl.toLowerCase();
					if (str.contains("?")) str = str.split("\\?")[0];
					if (str.contains("#")) str = str.split("\\#")[0];
					if (str.contains(".")) str = str.substring(str.lastIndexOf(".") + 1);
					if (str.equals("swf") || str.equals("ebook") || str.equals("gallery") || str.equals("cartoon") || str.equals("gal") || str.equals("gam")||
							str.equals("ebo") || str.equals("mdc") || str.equals("mdm") || str.equals("gif")) {
						upLayout.addLayer().browser.function.load(startUrl);
					} else {
						upLayout.addLayer().browser.function.load(upLayout.user.home);
						upLayout.addLayer().browser.function.load(startUrl);
					}
				}
			} else {
				upLayout.addLayer().browser.function.load(startUrl);
			}
			upLayout.menu.load();
			upLayout.menu.showAppMenu();
			upLayout.cartoonProgress.refreshCar();
			upLayout.shortcuts.refresh(context, upLayout.user);
			context.startService(new Intent(context, ShareService.class));
		} catch (Exception e) {
			Storage.log("UpLayout.init", 1, e.getLocalizedMessage(), upLayout.user.id);
			Toast.makeText(context, "Error:"+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fades from opaque to clear in 500 ms and dismisses at the repeat, when the view is fully
	 * clear, so the reversed half never shows. If starting the animation throws, the dialog is
	 * dismissed at once.
	 */
	public void dismissStart() {
		try {
			final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setRepeatCount(1);
			animation.setRepeatMode(Animation.REVERSE);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) { }
				public void onAnimationRepeat(Animation animation) { dismiss(); }
				public void onAnimationEnd(Animation animation) { }
			});
			view.startAnimation(animation);
		} catch (Exception e) { 
			dismiss();
		}
	}

}
