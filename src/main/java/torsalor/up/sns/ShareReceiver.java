/*
 * Polls the share server for shares sent to the current user, downloads their attachments to local
 * storage, acknowledges each one and raises a notification per sender. start registers receivers
 * for the clock tick and clock change; a tick triggers serviceRefresh once enough time has passed
 * since lastRun, and the wait depends on priority, which a received batch raises to the maximum
 * and empty or failed polls lower one step. serviceRefresh wires callbacks into refresh, which
 * runs _refresh on a new thread. _refresh fetches and parses the reply into ShareContent objects
 * and hands each to receive, which stores attachments, confirms delivery, records the sender as a
 * friend and reports through OnReceiveShare.
 */
package torsalor.up.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.notification.TorsalorNotification;
import torsalor.core.transportation.PageSaver;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.storage.Friend;
import torsalor.up.storage.ShareAttachment;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class ShareReceiver {
	
	/**
	 * Used to register the time receivers and to build the User for each poll.
	 */
	public final Context mContext;
	
	public ShareReceiver(Context context) {
		mContext = context;
	}
	
	//============================= Service =============================
	
	private long lastRun = 0;
	public static final int PRIORITY_MIN = 0;
	public static final int PRIORITY_MAX = 5;
	/**
	 * Starts at the minimum, so polling begins on the long interval until a share arrives.
	 */
	private int priority = PRIORITY_MIN;
	
	/**
	 * Jumps straight to the maximum rather than stepping up.
	 */
	private void accelerate() {
		if (priority != PRIORITY_MAX) priority = PRIORITY_MAX;
	}
	
	/**
	 * One step down per empty or failed poll; from 5 it takes five such polls to reach 0 and fall
	 * back to the long interval.
	 */
	private void decelerate() {
		priority--;
	}
	
	public void start() {
		// Unregistering first keeps repeated start calls from registering the receivers twice;
		// stop swallows the error when they were never registered.
		stop();
		try {
			mContext.registerReceiver(mTimeChangeReceiver, new IntentFilter("android.intent.action.TIME_SET"));
			mContext.registerReceiver(mTimeTickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
			// Resets the timer and polls at once instead of waiting for the first due tick.
			lastRun = System.currentTimeMillis();
			serviceRefresh(true);
		} catch (Exception e) {
            Storage.log("ShareReceiver.start", 2, e.getLocalizedMessage(), (new User(mContext)).id);
		}
	}
	
	public void stop() {
    	 try {        		
    		mContext.unregisterReceiver(mTimeChangeReceiver);
    		mContext.unregisterReceiver(mTimeTickReceiver);
    	} catch (Exception e) {}
	}
	
    /**
     * A changed clock would skew the current-time minus lastRun comparison, so the timer is reset
     * and a poll runs right away.
     */
    private final BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			lastRun = System.currentTimeMillis();
			serviceRefresh(true);
        }
    };

    private final BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Poll every 2 minutes while priority is raised, otherwise every 10 minutes
			long interval = priority > 0 ? 120000 : 600000;
			long current = System.currentTimeMillis();
			// With priority above 0 the interval is 120000 ms: a tick 119000 ms after lastRun does
			// nothing, one at 120000 ms or later polls and moves lastRun forward.
			if (current - lastRun >= interval) {
				lastRun = current;
				serviceRefresh(true);
			}
		}
    };
    
    /**
     * Returns without polling while the user is not ready. With newThread false, _refresh runs on
     * the caller's thread and blocks it for the whole network exchange.
     */
    public void serviceRefresh(boolean newThread) {
    	final User mUser = new User(mContext);
    	if (!mUser.isReady()) return;
    	// Each share that comes through receive without error raises a notification; errors are
    	// only logged.
    	final OnReceiveShare onReceiveShare = new OnReceiveShare() {
    		public void run(ShareContent shareContent, String error) {
    			if (error == null) {
    				showNotification(shareContent);
    			} else {
    				Storage.log("serviceRefresh", 2, "Error receive:" + error, mUser.id);
    			}
    		}
    	};
    	final User.OnServerReturn onError = new User.OnServerReturn(){
    		public void run(String rtn) {
    			Storage.log("serviceRefresh", 2, "Error(" + priority + "):" + rtn, mUser.id);
    			decelerate();
    		}
    	};
    	final Runnable onNoShare = new Runnable() {
     		public void run() {
     			decelerate();
      		}
    	};
    	// Runs once per batch of shares, raising priority so the next polls come sooner.
    	final Runnable onReceiveFinish = new Runnable() {
    		public void run() {
    			Storage.log("serviceRefresh", 2, "Received share.", mUser.id);
    			accelerate();
    		}
    	};
		if (newThread) refresh(mUser, onReceiveShare, onError, onNoShare, onReceiveFinish);
		else _refresh(mUser, onReceiveShare, onError, onNoShare, onReceiveFinish);
    }

    /**
     * Notifications use this base plus the sender id, giving one slot per sender so newer shares
     * from the same sender replace the old notice; fromId 42 gives 30042.
     */
    public static final int NOTIFICATION_ID_BASE = 30000;
    
    public static void showNotification(ShareContent mShareContent) {
    	boolean isRingtoneOn = true;
    	if (mShareContent.message != null) {
    		String mShareMessage = mShareContent.message;
    		// Paragraph tags are stripped first so a marker wrapped in them is still seen at the
    		// start: [NO_NOTIFY] suppresses the notice and [SILENT_NOTIFY] shows it without a
    		// ringtone.
    		mShareMessage = mShareMessage.replace("<p>", "");
    		mShareMessage = mShareMessage.replace("</p>", "");
    		if (mShareMessage.startsWith("[NO_NOTIFY]")) return;
    		if (mShareMessage.startsWith("[SILENT_NOTIFY]")) isRingtoneOn = false;
    	}

    	// Count of new messages from this sender, put in place of {n} in the message text next to
    	// the sender's name.
    	int nn = ShareContent.getNumberOfNewReceivedMessage(mShareContent.user, Utilities.getInt(mShareContent.fromId, 0));
    
    	String nTicker = mShareContent.user.mContext.getString(R.string.share_received);
        String nTitle = nTicker;
        String nMessage = mShareContent.user.mContext.
        	getString(R.string.share_received_name).
        	replace("{name}",  mShareContent.fromName).
        	replace("{n}", String.valueOf(nn));
        // Tapping the notice opens the app's share scheme with the sender id.
        String clickUrl = "upshare://" + mShareContent.fromId;
            
        int notificationId = NOTIFICATION_ID_BASE + Utilities.getInt(mShareContent.fromId, 0); 
        TorsalorNotification.show(mShareContent.user.mContext, notificationId, R.drawable.share, nTicker, nTitle, nMessage, clickUrl, true, isRingtoneOn);
    }
	
    //============================= Refresh =============================
    
    public static abstract class OnReceiveShare {
    	/**
    	 * On success shareContent is set and error is null; on failure shareContent is null and
    	 * error holds the text.
    	 */
    	public abstract void run(ShareContent shareContent, String error);
    }
	
	/**
	 * Starts a new thread for _refresh and returns at once; nn is the callback for a reply saying
	 * there are no shares.
	 */
	public static void refresh(final User user, final OnReceiveShare onReceiveShare, final User.OnServerReturn errorRunnable, final Runnable nn, final Runnable finish) {
		new Thread(){
			@Override
			public void run() {
				_refresh(user, onReceiveShare, errorRunnable, nn, finish);
			}
		}.start();
	}
	
	private static void _refresh(final User user, final OnReceiveShare onReceiveShare, final User.OnServerReturn errorRunnable, final Runnable nn, final Runnable finish) {
		try {
	        String url = "http://up2.host.example/shareGet.php?" + user.getUrlGetArgu();
	        final LogListeners.LogListener logListener = new LogListeners.LogListener() {
				public void run(Context context, Browser browser, int logStatus, String log) {
		            Storage.log("ShareReceiver.refresh.getContent", logStatus, log, user.id);
				}
			};
	        String content = Utilities.getContent(user.mContext, url, logListener, "UTF-8");
	        // An empty or missing reply counts as a weak network and goes to errorRunnable, which
	        // lowers priority in serviceRefresh.
	        if (content == null || content.trim().length() == 0) {
	            Storage.log("_refresh", 2, TorsalorLanguage.MESSAGE_WEAK_NETWORK, user.id);
	            if (errorRunnable != null) errorRunnable.run(TorsalorLanguage.MESSAGE_WEAK_NETWORK);
	        } else if (content.equals("_NONE_")) {
	        	if (nn != null) nn.run();
	        } else {
	            // The first line is skipped; each following line is one share
	            String[] lines = content.split("\r\n");
		        // A reply with only one line has no share lines, so its text is logged and treated
		        // as an error.
		        if (lines.length > 1) {
		            ArrayList<ShareContent> mShareContents = new ArrayList<ShareContent>();
		            for (int i = 1; i < lines.length; i++) {
		            	ShareContent sc = (new ShareContent(user)).parse(lines[i]);
		            	mShareContents.add(sc);
		            }
		            for (int i = 0; i < mShareContents.size(); i++) {
		            	ShareContent sc = mShareContents.get(i);
		            	String scMessage = sc.getMessage();
		            	// Messages holding an inline image have their view built once at 300 by
		            	// 200 with text size 12; the result is discarded and a failure there does
		            	// not stop the share.
		            	if (scMessage != null && scMessage.toLowerCase().contains("<img src=")) {
		            		try {
		            			sc.getMessageView(300, 200, 12);
		            		} catch (Exception e) {}
		            	}
		            	receive(mShareContents.get(i), onReceiveShare);
		            }
		            // Runs after every line has gone through receive, even when some of them
		            // reported errors.
		            if (finish != null) finish.run();
		        } else {
		            Storage.log("_refresh", 2, content, user.id);
			        if (errorRunnable != null) errorRunnable.run(content);
		        }
	        }
		} catch (Exception e) {
	        // Any exception during the poll is reported as an error with its message.
	        if (errorRunnable != null) errorRunnable.run(e.getLocalizedMessage());
		}
    }
    
    /**
     * Handles one parsed share: a negative serverId stops it at once; otherwise attachments are
     * localized under a folder named by the current time, the share is acknowledged, marked
     * succeeded, and the sender is recorded as a friend.
     */
    private static void receive(final ShareContent content, OnReceiveShare onReceiveShare) {
        if (content.serverId < 0) {
            Storage.log("ShareReceiver.receive", 0, "ServerId is -1.", content.user.id);
            if (onReceiveShare != null) onReceiveShare.run(null, "ServerId is -1.");
            return;
        }
        
        String sharePath = Storage.getSharePath(content.user.id) + "/" + Storage.getTimeString();
        if (content.attachments != null && content.attachments.size() > 0) {
        	// All path hooks return null; only log is used, to store download messages.
        	final PageSaver.PageSaveInterface pageSaverInterface = new PageSaver.PageSaveInterface() {
				public String getConfigPath(String fullUrl) {return null;}
				public String getHtmlPath(String fullUrl) {return null;}
				public String getNonHtmlPath(String fullUrl) {return null;}
				public String getFilesDir(String url) {return null;}
				public void remove(String url) {}
				public void log(String type, String subtype, String log) {
					 Storage.log("ShareReceiver.downloadFile", 0, type + "/" + log, content.user.id);
				}
        	};
        	PageSaver pageSaver = new PageSaver(content.user.mContext, pageSaverInterface);
        	for (int i = 0; i < content.attachments.size(); i++) {
        		ShareAttachment attachment = content.attachments.get(i);
        		switch (attachment.type) {
        		case ShareAttachment.TYPE_LINK:
        			if (attachment.title != null && attachment.title.toLowerCase().contains("<img src=")) {
	            		// The layout is built only for its side effects and then discarded
	            		try {
	            			(new ShareAttachment.AttachmentLayout(
	            					content.user, 
	            					R.drawable.apps, 
	            					attachment.title, 
	            					300, 
	            					200, 
	            					12)).getClass().getName();
	            		} catch (Exception e) {}
            		}
        			break;
        		case ShareAttachment.TYPE_FILE:
        			// Only image files are downloaded; anything else keeps its remote url
        			String picUrl = attachment.path.toLowerCase();
        			// Matched on the lowercased path, so photo.PNG counts as an image.
        			if (picUrl.endsWith(".jpg") || picUrl.endsWith(".jpeg") || picUrl.endsWith(".png")) {
						String url = getUrl(attachment.path, content.serverPath);
						// The local copy keeps the file name after the last slash of the resolved
						// url, inside this share's folder.
						attachment.path = sharePath + "/" + url.substring(url.lastIndexOf("/") + 1);
						pageSaver.downloadDownloadable(url, attachment.path);
						// A failed download is reported through the callback, but the loop goes on
						// and the new local path is still saved.
						if (!isFileOk(attachment.path)) {
							Storage.log("ShareReceiver.receive", 0, "Download attachment error:" + url, content.user.id);
							if (onReceiveShare != null) onReceiveShare.run(null, "Download attachment error:" + url);
						}
        			} else {
        				attachment.path = getUrl(attachment.path, content.serverPath);
            		}
        			break;
        		case ShareAttachment.TYPE_AUDIO:
        		case ShareAttachment.TYPE_PHOTO:
        		case ShareAttachment.TYPE_FINGERDRAWING:
        			String url = getUrl(attachment.path, content.serverPath);
        			String fileName = url.substring(url.lastIndexOf("/") + 1);
        			attachment.path = sharePath + "/" + fileName;
        			pageSaver.downloadDownloadable(url, attachment.path);
					if (!isFileOk(attachment.path)) {
						Storage.log("ShareReceiver.receive", 0, "Download attachment error:" + url, content.user.id);
						if (onReceiveShare != null) onReceiveShare.run(null, "Download attachment error:" + url);
					}
        			break;
        		// Videos keep a remote url and are not downloaded.
        		case ShareAttachment.TYPE_VIDEO:
        			attachment.path = getUrl(attachment.path, content.serverPath);
        			break;
        		}
        		// Stores the changed path for this attachment whichever branch ran.
        		attachment.update();
        	}
        }
        
    	String url = "http://up2.host.example/shareDone.php?shareid=" + content.serverId + "&toDate=" + content.toDate + "&" + content.user.getUrlGetArgu();
    	final LogListeners.LogListener logListener = new LogListeners.LogListener() {
			public void run(Context context, Browser browser, int logStatus, String log) {
	            Storage.log("ShareReceiver.done", logStatus, log, content.user.id);
			}
		};
    	String done = Utilities.getContent(content.user.mContext, url, logListener, "UTF-8");
    	// A null reply is reported as an error with no status change. Any other reply except _OK_
    	// still saves the share with STATUS_SUCCEED, but reports the reply as the error and skips
    	// the friend bookkeeping.
    	if (done == null) {
            Storage.log("ShareReceiver.receive", 0, "Null return when done.", content.user.id);
            if (onReceiveShare != null) onReceiveShare.run(null, "Null return when done.");
    	} else if (!done.equals("_OK_")) {
    		content.status = ShareContent.STATUS_SUCCEED;
    		content.update();
            Storage.log("ShareReceiver.receive", 0, "Error return when done:" + done, content.user.id);
            if (onReceiveShare != null) onReceiveShare.run(null, done);
    	} else {
    		content.status = ShareContent.STATUS_SUCCEED;
    		content.update();
    		// Looks up the sender locally; a blank name means no such friend is stored yet.
    		Friend friend = new Friend(content.user);
    		friend.id = content.fromId;
    		friend.query();
    		// Unknown sender: add as a friend first
    		if (friend.name == null || friend.name.trim().equals("")) {
    			url = "http://up3.host.example/user/friendAdd.php?friendname=" + Uri.encode(content.fromName) + "&groupname=contact&lastShare=" + content._id + "&lastShareDate=" + content.toDate + "&" + content.user.getUrlGetArgu();
    			String rtn = friend.mapping(url);
    			// Only an empty return lets the add go on; null or any text aborts with an error.
    			if (rtn == null || !rtn.equals("")) {
    				Storage.log("ShareReceiver.addFriend", 0, "Error: " + rtn, content.user.id);
    				if (onReceiveShare != null) onReceiveShare.run(null, "Error: " + rtn);
    				return;
    			}
    		} 
			// The friend's last share and date are stored, and only this path hands the content to
			// the callback with a null error.
			friend.last_share = content._id;
			friend.last_share_date = content.toDate;
			friend.update();
			if (onReceiveShare != null) onReceiveShare.run(content, null);
    	}
    }
    
    public static boolean isFileOk(String path) {
		// Parsing as a Uri lets both plain paths and file urls work; a missing or zero-length file
		// counts as not ok.
		File file = new File((Uri.parse(path)).getPath());
		if (!file.exists() || file.length() <= 0) return false;
		else return true;
	}
    
    // Local file urls are mapped to the md5-named copy under the server root
    private static String getUrl(String url, String root) {
    	if (url.toLowerCase().startsWith("file://")) {
    		String name = url.substring(url.lastIndexOf("/") + 1);
    		if (name.contains(".")) {
    			String ext = name.substring(name.lastIndexOf(".") + 1);
    			name = Utilities.md5(name, true) + "." + ext;
    		} else {
        		name = Utilities.md5(name, true);
    		}
    		url = root + "/" + name;
    	}
    	return url;
    }
    
}
