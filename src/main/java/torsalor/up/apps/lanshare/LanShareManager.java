/*
 * Lists the files that LAN neighbors have sent into the user's LAN-share folder, and lets the user
 * open, share, save a copy of, or delete them. It can also send a photo, a file or an installed
 * app's package to a discovered neighbor over FTP. While the dialog is open, a Handler loop
 * re-reads the folder every mInterval ms and refreshes the adapter; dismissing the dialog stops
 * the loop and clears the static isOpen flag. readList rebuilds mList in place and the adapter
 * reads mList directly, so each rebuild is followed by notifyDataSetChanged. Neighbor discovery is
 * left to LanDiscovery, whose neighbors list is read DISCOVER_WAIT ms after a broadcast.
 */
package torsalor.up.apps.lanshare;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.UpUrl;
import torsalor.up.apps.NativeAppSelector;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.apps.jftp.JftpFile;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpCommandDialog;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.standard.widget.UpThreeLine2;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class LanShareManager extends UpDialog {
	public static String SHORTCUT = "lan://";
	public static String SHORTCUT_HISTORY = "torsalor:lansharehistory";
	
	/**
	 * Delay in milliseconds before the first poll and between later polls of the share folder.
	 */
	private final int mInterval = 5000;
	private final Handler mHandler = new Handler();
	private final Runnable mRunnable;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * One received file, with its display fields worked out once from the path when the item is
	 * built.
	 */
	private class LanShareItem {
		public final String path;
		public final String hint;
		public final int hintColor;
		public final String from;
		public final String date;
		public LanShareItem(String path) {
			this.path = path;
			String filename = path.substring(path.lastIndexOf("/") + 1);
			// The hint is the text after the last dot, so "a.tar.gz" gives "gz", and a name with
			// no dot gives "unknown".
			this.hint = filename.contains(".") ?
					filename.substring(filename.lastIndexOf(".") + 1) : "unknown";
			this.hintColor = UpUrl.getFileHintColor(path);
			// Sender and date are stored in a companion ".cfg" file, one per line
			File cfg = new File(Uri.parse(path).getPath() + ".cfg");
			if (cfg.exists()) {
				String[] list = new String(Utilities.getContent(path + ".cfg")).split("\r\n");
				this.from = list[0];
				this.date = (list.length > 1) ? list[1] : "";
			} else {
				this.from = "";
				this.date = "";
			}
		}
	}
	/**
	 * Built in setContent, rebuilt in place by readList and read by the adapter, so all three
	 * share the same instance.
	 */
	private ArrayList<LanShareItem> mList;
	
	
	/**
	 * Static, so it is shared by every instance; it is true from construction until any instance
	 * is dismissed.
	 */
	public static boolean isOpen = false;
	public LanShareManager(final UpLayout upLayout) {
		super(upLayout, false);
		isOpen = true;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isOpen = false;
				// The runnable re-posts itself after every run, so without this removal polling
				// would go on after the dialog closes.
				mHandler.removeCallbacks(mRunnable);
			}
		});
		mRunnable = new Runnable() {
		    @Override 
		    public void run() {
		    	try {
					readList();
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Storage.log("LanShare.readList", 1, e.getLocalizedMessage(), upLayout.user.id);
				}
				mHandler.postDelayed(mRunnable, mInterval);
		    }
		};
		// Starts the loop; the first contents come from setContent, not from this poll.
		mHandler.postDelayed(mRunnable, mInterval);
		
		// A null mList is treated the same as an empty one, so the help text is shown whether or
		// not the list exists yet.
		if ((mList == null) || (mList.size() == 0)) {
			showMessage(context.getString(R.string.lanneighbor_help));
		}
	}
	
	@Override
	protected UpListLayout getDropDownView() {
		UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.clear, new Runnable() {
			@Override
			public void run() {
				hideCustom();
				showConfirm(context.getString(R.string.help_clear), new Runnable() {
					@Override
					public void run() {
						showProgress(context.getString(R.string.msg_deletefile_progress));
						// Deletion runs off the UI thread. On success, the list rebuild and
						// adapter notification are posted back to the UI thread, where the
						// adapter's data is read.
						new Thread() { @Override public void run() {
							if (!Storage.removeFiles(Storage.getLanSharePath(upLayout.user.id))) {
								hideProgress();
								showMessage(context.getString(R.string.msg_deletefile_failed));
							} else {
								hideProgress();
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										readList();
										adapter.notifyDataSetChanged();
									}
								});
							}
						}}.start();
					}
				});
			}
		});
		listLayout.addLine(R.string.help, new Runnable() {
			@Override
			public void run() {
				hideCustom();
				showMessage(context.getString(R.string.lanneighbor_help));
			}
		});
		return listLayout;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.lanneighbor);
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.addButton("WiFi", new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
				context.startActivity(intent);
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_VIEW, new Runnable() {
			@Override
			public void run() {
				showNeighbors(context.getString(R.string.lanneighbor_none));
			}
		});
		buttonsLayout.addButton(R.string.refresh, new Runnable() {
			@Override
			public void run() {
				WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// Discovery needs Wi-Fi, so with Wi-Fi off only an error is shown and no broadcast
				// is sent.
				if (!wifi.isWifiEnabled()) {
					upLayout.getBrowser().application.error(context.getString(R.string.lanshare_wifi));
				} else {
					showProgress(context.getString(R.string.help_refresh));
					LanDiscovery.broadcast(upLayout.user);
					// Give neighbors time to answer the broadcast before listing them
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							hideProgress();
							showNeighbors(context.getString(R.string.lanneighbor_notfound)
									+ context.getString(R.string.lanneighbor_alert));
						}
					};
					Handler handler = new Handler();
					// After DISCOVER_WAIT (5000 ms), the progress is hidden and the neighbor list
					// is shown; if no neighbor answered, the not-found text with the alert
					// appended is shown instead.
					handler.postDelayed(runnable, DISCOVER_WAIT);
				}
			}
		});
		
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		// The list is created and filled before the adapter exists, so getCount works on the first
		// layout.
		mList = new ArrayList<LanShareItem>();
		readList();
		
		listView = new ListView(context);
		listView.setCacheColorHint(Color.WHITE);
		listView.setBackgroundColor(Color.WHITE);
		
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mList.size();
			}
			@Override
			public Object getItem(int position) {
				// Returns the index rather than the item; callers must look the item up in mList
				// themselves.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so the text, the tap handler and the long-press handler are
				// all reset below for the current item.
				if (convertView == null) {
					convertView = new UpThreeLine2(context);
				}
				final LanShareItem item = mList.get(position);
				((UpThreeLine2)convertView).set(
						item.hint, item.hintColor, item.from, item.path, item.date);
				((UpThreeLine2)convertView).setRunnable(new Runnable() {
					@Override
					public void run() {
						// The first runnable loads the path into a new layer whose runnable builds
						// a fresh LanShareManager; the second runnable shows the can't-open
						// message.
						FileListeners.open(upLayout, item.path, new Runnable() {
							@Override
							public void run() {
								upLayout.addLayer(new Runnable() {
								@Override
								public void run() {
									new LanShareManager(upLayout);
								}}).browser.function.load(item.path);
							}
						}, new Runnable() {
							@Override
							public void run() {
								showMessage(context.getString(R.string.msg_cant_open));
							}
						});
					}
				});
				((UpThreeLine2)convertView).setLongPress(new OnMotionEvent() {
					@Override
					public void run(MotionEvent event) {
						// Long-press menu with three actions for this item: share, save as and
						// delete.
						UpListLayout listLayout = new UpListLayout(context);
						listLayout.addLine(TorsalorLanguage.ACTION_SHARE, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								ShareContent content
									= ShareContent.getSingleFileShareContent(upLayout.user, item.path);
								ShareList.share(upLayout, content);
							}
						});
						listLayout.addLine(R.string.saveas, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								final String path = item.path;
								File file = new File(Uri.parse(path).getPath());
								// The save dialog starts at the SD card root and proposes the
								// received file's own name.
								final String currentPath = Storage.getSdCardRoot();
								final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
								saveAs.start(currentPath, "", file.getName(), new Runnable() {
									@Override
									public void run() {
										String newFilename = saveAs.getFilename().trim();
										// The name is trimmed first, so a name made only of spaces
										// counts as blank.
										if (newFilename.equals("")) {
											showMessage(context.getString(R.string.help_savefile_blank));
											return;
										}
										if (!saveAs.isValidFile(newFilename)) {
											showMessage(context.getString(R.string.help_savefile_invalidext));
											return;
										}
										final File target = new File(Uri.parse(saveAs.getSelection()
												+ "/" + newFilename).getPath());
										// The copy thread is created here but started only after
										// the user confirms an overwrite, or at once when the
										// target does not exist yet.
										final Thread thread = new Thread() {
											@Override
											public void run() {
												String source = path;
												if (Storage.copyFiles(source, "file://" + target.getAbsolutePath())) {
													hideProgress();
													showMessage(context.getString(R.string.msg_save_succeed));
												} else {
													hideProgress();
													showMessage(context.getString(R.string.msg_save_failed));
												}
											}
										};
										if (target.exists()) {
											showConfirm(context.getString(R.string.help_copyfile_exists),
													new Runnable() {
												@Override
												public void run() {
													showProgress(context.getString(R.string.msg_save_ongoing));
													thread.start();
												}
											});
										} else {
											showProgress(context.getString(R.string.msg_save_ongoing));
											thread.start();
										}
									}
								});
							}
						});
						listLayout.addLine(TorsalorLanguage.ACTION_DELETE, new Runnable() {
							@Override
							public void run() {
								hideCustom();
								// The companion .cfg file is removed only after the file itself is
								// removed, and the result of that second removal is not checked.
								if (Storage.removeFiles(item.path)) {
									Storage.removeFiles(item.path + ".cfg");
									readList();
									adapter.notifyDataSetChanged();
								} else {
									showMessage(context.getString(R.string.msg_deletefile_failed));
								}
							}
						});
						showCustom(listLayout, null, false);
					}
				});
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		
		content.setBackgroundColor(Color.WHITE);
		content.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Builds one menu line per known neighbor, each opening a command menu of things to send. The
	 * caller's message is shown when there are no neighbors, so the View button and the refresh
	 * button can show different texts.
	 */
	private void showNeighbors(String message) {
		if (LanDiscovery.neighbors.size() > 0) {
			UpListLayout listLayout = new UpListLayout(context);
			for (int i = 0; i < LanDiscovery.neighbors.size(); i++) {
				final LanNeighbor neightbor = LanDiscovery.neighbors.get(i);
				listLayout.addLine(neightbor.name, new Runnable() {
					@Override
					public void run() {
						UpCommandDialog.UpCommands commands = new UpCommandDialog.UpCommands(context);
						commands.addCommand(context.getString(R.string.sharephoto), new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								intent.addCategory(Intent.CATEGORY_OPENABLE);
								// Picks an image through the system content picker and turns its
								// Uri into a path before sharing. Any failure is only logged, so
								// nothing is sent.
								upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener() {
									@Override
									public void run(int resultCode, Intent data) {
										if (resultCode == Activity.RESULT_OK) {
											try {
												share(neightbor, Storage.getPathFromUri(context, data.getData()));
											} catch (Exception e) {
												Storage.log("LanShare.selectPhoto", 1, e.getLocalizedMessage(), upLayout.user.id);
											}
										}
									}
								});
							}
						});
						commands.addCommand(context.getString(R.string.sharefile), new Runnable() {
							@Override
							public void run() {
								final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
								// Only one file can be picked, so the first entry of the selection
								// list is the whole choice.
								fileSelector.setMulptipleSelection(false);
								fileSelector.setCrossFolderSelection(false);
								fileSelector.start(null, "", new Runnable() {
									@Override
									public void run() {
										share(neightbor, fileSelector.getSelectionList().get(0));
									}
								});
							}
						});
						commands.addCommand(context.getString(R.string.sharenativeapp), new Runnable() {
							@Override
							public void run() {
								new NativeAppSelector(upLayout, new NativeAppSelector.OnItemsSelected() {
									@Override
									public void run(ArrayList<ApplicationInfo> selection) {
										ApplicationInfo info = selection.get(0);
										// Sends the app's package file from its sourceDir; only
										// the first selected app is shared.
										share(neightbor, "file://" + info.sourceDir);
									}
								}, true);
							}
						});
						commands.start();
					}
				});
			}
			showCustom(listLayout, null, false);
		} else {
			showMessage(message);
		}
	}
	
	/**
	 * Milliseconds to wait after a discovery broadcast before reading the neighbor list.
	 */
	public static final int DISCOVER_WAIT = 5000;
	private void readList() {
		mList.clear();
		File file = new File(Uri.parse(Storage.getLanSharePath(upLayout.user.id)).getPath());
		if (!file.exists() || !file.isDirectory()) return;
		String[] list = file.list();
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i].endsWith(".cfg")) continue;
			mList.add(new LanShareItem("file://"
				+ file.getAbsolutePath() + "/" + list[i]));
		}
	}
	
	private void share(final LanNeighbor neightbor, final String path) {
		final Browser browser = upLayout.getBrowser();
		final User user = upLayout.user;
		final File srcFile = Utilities.prepareReadFile(path);
		// An unreadable source stops the share with a toast before any progress dialog or thread
		// is started.
		if (srcFile == null) {
			browser.application.toast("Source file error: " + path);
			return;
		}
		browser.progressDialog.show(context.getString(R.string.share_ongoing));
		new Thread() {
			@Override
			public void run() {
				String fileName = srcFile.getPath();
				// Keeps only the last path segment, so "/sdcard/DCIM/a.jpg" is uploaded as
				// "a.jpg".
				fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
				// The neighbor's FTP server accepts the user name as both login and password
				final String username = Escape.escape(user.name);
				final String url = "ftp://" + username + ":" + username
						+ "@" + neightbor.address.getHostAddress() + ":" + LanReceiver.SERVER_PORT;
				JftpFile targetFolder = new JftpFile(context, new LogListeners.LogListener() {
					@Override public void run(Context context, Browser browser,
							int type, String message) {
						Storage.log("FTPServer", type, message, user.id);
					}
				}, url);
				// The remote root must answer as a directory before any upload; if it does not,
				// the failure is logged at level 0 with the neighbor's address and the not-found
				// message is shown.
				if (targetFolder.isDirectory()) {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(srcFile);
						targetFolder.upload(browser, fileName, fis, srcFile.length());
						fis.close();
						targetFolder.completeWork();
					} catch (Exception e) {
						if (fis != null) {
							try { fis.close(); } catch (Exception ignored) { }
						}
						targetFolder.disconnect();
						browser.progressDialog.hide();
						Storage.log("LanShare." + srcFile.getPath(), 1,
								e.getLocalizedMessage(), user.id);
						showMessage(context.getString(R.string.share_notfound));
						return;
					}
					// Success path: the connection is closed only after completeWork has run, and
					// then the finish message is shown.
					targetFolder.disconnect();
					browser.progressDialog.hide();
					showMessage(context.getString(R.string.share_finish));
				} else {
					browser.progressDialog.hide();
					Storage.log("LanShare." + srcFile.getPath(), 0,
							"The target does not exist or is a file:"
							+ neightbor.address.getHostAddress(), user.id);
					showMessage(context.getString(R.string.share_notfound));
				}
			}
		}.start();
	}
}
