/*
 * Sends form fields and files to a URL in one multipart/form-data POST, reporting progress and log
 * messages through optional callbacks. start checks its input, builds one UploadStatus record per
 * path (unreadable files are marked fileError), writes the records to a config file, then runs
 * upload on the caller's thread or a new one. upload opens the connection, writes a part for each
 * field, then streams a part for each readable file while updating that file's status and the byte
 * counters. It then ends the body and passes the server reply to the server-return callback. save
 * rewrites the config file after every status change, and once more with the reply; a static
 * factory supplies a progress listener that shows progress as a notification.
 */
package torsalor.up.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import torsalor.core.application.TorsalorApplication;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.receiver._Receiver;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.user.User;

public class Uploader {
/**
 * Called from whichever thread runs upload: once with zeros before sending, after every buffer
 * written, on errors, and at the end with uploadedTotalSize equal to totalSize.
 */
@SuppressWarnings("rawtypes")
public static abstract class UploaderProgressListener{
	/**
	 * @param totalSize				Total size of all files.
	 * @param uploadedTotalSize		Total uploaded size.
	 * @param totalFiles			Total number of files.
	 * @param fileIndex				Starting from 0. Index of the file being uploaded.
	 * @param filePath				Full path of the file being uploaded.
	 * @param fileSize				Full size of the file being uploaded.
	 * @param uploadedFileSize		Uploaded size of the file being uploaded.
	 * @param error					Error message, or null if no error.
	 */
	@SuppressWarnings("unchecked") public abstract void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles, int fileIndex, String filePath, long fileSize, long uploadedFileSize, String error);
}

/**
 * Keys that save writes into each config line, in the form path=...;status=...;date=....
 */
public static final String KEY_SAVE_PATH = "path";
public static final String KEY_SAVE_STATUS = "status";
public static final String DATE_SAVE = "date";
/**
 * waiting is set by start for readable files and fileError for the others; a file is ongoing while
 * it streams, then succeed or failed.
 */
public static final String STATUS_SAVE_WAITING = "waiting";
public static final String STATUS_SAVE_ONGOING = "ongoing";
public static final String STATUS_SAVE_SUCCEED = "succeed";
public static final String STATUS_SAVE_FAILED = "failed";
public static final String STATUS_SAVE_FILE_ERROR = "fileError";
	
/**
 * CHUNK_SIZE goes to setChunkedStreamingMode, so the body is sent without a Content-Length;
 * BUFFER_SIZE is both the output buffer size and the size of each file read.
 */
public static final int CHUNK_SIZE = 256 * 1024;
public static final int BUFFER_SIZE = 64 * 1024;

/**
 * One entry per requested path; a null file marks an entry that upload skips.
 */
public static class UploadStatus{
	String path;
	File file;
	String name;
	long fileSize;
	String status;
	long date;
} 
	
private final Context mContext;
private final LogListeners.LogListener mLogListener;
private final UploaderProgressListener mProgressListener;
private final User.OnServerReturn mOnServerReturn;
/**
 * Set by start and read by upload, so calling start again while an upload runs on another thread
 * replaces them under it.
 */
private HashMap<String, String> mPost = null;
private String mConfigPath = null;
private final ArrayList<UploadStatus> mStatus;
/**
 * mTotalSize counts only readable files; mTotalUploadedSize adds up the file bytes written across
 * all files.
 */
private long mTotalSize = 0;
private long mTotalUploadedSize = 0;

private String mUrl = null;
/**
 * volatile so that a stop() call from another thread is seen by the upload loops.
 */
private volatile boolean stop = false;

/**
 * Any of the listeners may be null; each call site checks before use.
 */
public Uploader(Context context, LogListeners.LogListener logListener, UploaderProgressListener progressListener, User.OnServerReturn onServerReturn){
	mContext = context;
	mLogListener = logListener;
	mProgressListener = progressListener;
	mOnServerReturn = onServerReturn;
	mStatus = new ArrayList<UploadStatus>();
}

public void start(String[] paths, String url, String configPath, boolean newThread) {
	start(null, paths, url, configPath, newThread);
}

/**
 * Fields only: configPath is null, so save never writes a config file for this request.
 */
public void start(HashMap<String, String> post, String url, boolean newThread) {
	start(post, null, url, null, newThread);
}

/**
 * Needs a non-null url and at least one field or path; otherwise it only logs, and the progress
 * listener is never called.
 */
public void start(HashMap<String, String> post, String[] paths, String url, String configPath, boolean newThread) {
if(url==null){
	if (mLogListener!=null) mLogListener.run(mContext, null, 0, "Upload to null url.");
	return;
}
if ((post==null || post.size()==0) && (paths==null || paths.length==0)){
	if (mLogListener!=null) mLogListener.run(mContext, null, 0, "Upload to null post data and files list.");
	return;
}
mUrl = url;
mPost = post;
mStatus.clear();
mConfigPath = configPath;
if (paths!=null && paths.length>0){
	long totalSize = 0;
	final long date = System.currentTimeMillis();
	for(int i=0;i<paths.length;i++){
		try{
			UploadStatus status = new UploadStatus();
			status.path = paths[i];
			// Takes the text after the last slash; with no slash lastIndexOf gives -1, so the
			// whole path is used, e.g. "/sdcard/a.jpg" gives "a.jpg".
			status.name = status.path.substring(status.path.lastIndexOf("/")+1);
			status.date = date;
		    // A path with a scheme, such as a file URI, is opened through its URI path; a plain
		    // path is used as it is.
		    final Uri uri = Uri.parse(status.path);
		    final File file = (uri.getScheme()==null) ? new File(status.path) : new File(uri.getPath());
		    if (file.exists() && file.isFile() && file.canRead()){
		    	status.file = file;
		    	status.fileSize = file.length();
		    	status.status = STATUS_SAVE_WAITING;
		    	totalSize += status.fileSize;
		    }else{
		    	status.file = null;
		    	status.fileSize = 0;
		    	status.status = STATUS_SAVE_FILE_ERROR;
		    }
		    mStatus.add(status);
		}catch(Exception ex){
			if (mLogListener!=null) mLogListener.run(mContext, null, 1, ex.getLocalizedMessage());
		}
	}
	mTotalSize = totalSize;
	// Returns when no readable file has any bytes, e.g. two empty files give a total of 0, and
	// then nothing is sent even if post fields were given.
	if (mStatus.size()==0 || mTotalSize==0){
		if (mLogListener!=null) mLogListener.run(mContext, null, 0, "No file can be uploaded.");
		return;
	}
	// Saves the waiting and fileError states before any network work.
	save(null);	
}else{
	mTotalSize = 0;
}
// With newThread false the caller blocks for the whole exchange, including reading the reply.
if (newThread){
	(new Thread(new Runnable() {
		public void run() {
			upload();
		}
	})).start();
}else{
	upload();
}
}

/**
 * Checked before each file and before each write; the current file becomes failed, later files
 * keep their state, and the body is still closed and the reply read.
 */
public void stop(){stop=true;}

/**
 * start uploading
 */
private void upload() {
	if (mProgressListener!=null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), 0, "", 0, 0, null);
	
    HttpURLConnection connection = null; 
	BufferedOutputStream outputStream = null;
	final String lineEnd = "\r\n"; 
	final String twoHyphens = "--";    
	// Each part starts with "--" plus this boundary, and the body ends with "--" plus the boundary
	// plus "--".
	final String boundary =  "*****"; 
	try{
		connection = (HttpURLConnection) (new URL(mUrl)).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setChunkedStreamingMode(CHUNK_SIZE);
		final int CONNECT_TIME_OUT = 30000;
		connection.setConnectTimeout(CONNECT_TIME_OUT);
		connection.setReadTimeout(CONNECT_TIME_OUT);
		connection.setUseCaches(false);
		connection.setRequestProperty("User-Agent", TorsalorApplication.getUserAgent(mContext));
		connection.setRequestProperty("Connection", "Keep-Alive");
		//Multipart body with a fixed boundary.
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
		connection.connect();
		outputStream = new BufferedOutputStream(connection.getOutputStream(), BUFFER_SIZE);
	}catch(Exception ex){
		// On a connection failure the listener gets zero sizes and a weak-network message, and no
		// status is saved.
		if (mLogListener!=null) mLogListener.run(mContext, null, 1, this.getClass().getName()+"/1:"+ ex.getLocalizedMessage());
		if (mProgressListener!=null) mProgressListener.run(mContext, 0, 0, 0, 0, "", 0, 0, TorsalorLanguage.MESSAGE_WEAK_NETWORK);
		return;
	}

	//Post data
	if (mPost!=null && mPost.size()>0){
		// Each field part is a boundary line, a Content-Disposition header, a blank line, then the
		// value as it is; a write failure is logged and the loop moves on to the next field.
		Iterator<String> iterator = mPost.keySet().iterator();
		while(iterator.hasNext()){
			String item = iterator.next();
			try{
				outputStream.write((twoHyphens+boundary+lineEnd).getBytes());
				outputStream.write(("Content-Disposition: form-data; name=\""+item+"\""+lineEnd).getBytes());
				outputStream.write((lineEnd + mPost.get(item) + lineEnd).getBytes());
			}catch(IOException e){
				if (mLogListener!=null) mLogListener.run(mContext, null, 1, this.getClass().getName()+"/postData:"+ e.getLocalizedMessage());
				if (mProgressListener!=null) mProgressListener.run(mContext, 0, 0, 0, 0, "", 0, 0, this.getClass().getName()+":"+e.getLocalizedMessage());
			}
		}
	}
	mTotalUploadedSize = 0;
	for (int j=0; j<mStatus.size(); j++){
		if (stop) break;
		UploadStatus status = mStatus.get(j);
		// Entries marked fileError have no file and are skipped.
		if (status.file==null) continue;
		status.status = STATUS_SAVE_ONGOING;
		save(null);
		if (mProgressListener!=null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), j, status.path, status.fileSize, 0, null);
	    int uploadedFileSize = 0;
	    FileInputStream inputStream = null;
		try{
			outputStream.write((twoHyphens + boundary + lineEnd).getBytes());
		    // The part name uses the index in mStatus, so skipped entries leave gaps: if the first
		    // of two paths is missing, the second goes out as file1.
		    outputStream.write(("Content-Disposition: form-data; name=\"file" + j + "\"; filename=\"" + status.name +"\"; " + lineEnd).getBytes());
		    outputStream.write(lineEnd.getBytes());
		    inputStream = new FileInputStream(status.file);
			byte data[] = new byte[BUFFER_SIZE];
			int actualSize = 0;
			// A stop between reads leaves this part cut short; it is still closed with the CRLF
			// below.
			while((actualSize = inputStream.read(data))>0){
				if (stop) break;
				outputStream.write(data, 0, actualSize);
				uploadedFileSize += actualSize;
				mTotalUploadedSize += actualSize;
				if (mProgressListener!=null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), j, status.path, status.fileSize, uploadedFileSize, null);
			}
		    outputStream.write(lineEnd.getBytes());
		    inputStream.close();
		    status.status = stop ? STATUS_SAVE_FAILED : STATUS_SAVE_SUCCEED;
		    save(null);
		}catch(Exception ex){
			status.status = STATUS_SAVE_FAILED;
			save(null);
			if (mLogListener!=null) mLogListener.run(mContext, null, 1, this.getClass().getName()+"/2:"+ status.path + ":" + ex.getLocalizedMessage());
			if (mProgressListener!=null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), j, status.path, status.fileSize, uploadedFileSize, this.getClass().getName()+":"+ex.getLocalizedMessage());
		}finally{
			if (inputStream!=null) try{ inputStream.close(); }catch(IOException e){}
		}
	}
	try{
		// Closing boundary; errors here are ignored so the reply is still read.
		outputStream.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes());
		outputStream.flush();
		outputStream.close();
	}catch(Exception ex){
	}


	// Reply lines are joined with CRLF.
	String returnMessage = "";
    try{
        InputStream is = connection.getInputStream();
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader buf = new BufferedReader(reader);
        String line = null;
        while ((line = buf.readLine()) != null){
            if(!returnMessage.equals(""))returnMessage += "\r\n";
            returnMessage += line;
        }
        is.close();
        // Saves the reply, then reports uploaded equal to total, which marks completion even when
        // some files failed or were stopped.
        save(returnMessage);
		if (mProgressListener!=null) mProgressListener.run(mContext, mTotalSize, mTotalSize, mStatus.size(), 0, "", 0, 0, null);
		if (mOnServerReturn!=null) mOnServerReturn.run(returnMessage);
    }catch(Exception ex){
		// HttpURLConnection.getInputStream throws for error status codes, so those replies end
		// here and are reported with the current counts.
		if (mLogListener!=null) mLogListener.run(mContext, null, 1, this.getClass().getName()+"/3:"+ ex.getLocalizedMessage());
		if (mProgressListener!=null) mProgressListener.run(mContext, mTotalSize, mTotalUploadedSize, mStatus.size(), 0, "", 0, 0, this.getClass().getName()+":"+ex.getLocalizedMessage());
    }
	
	try{
		connection.disconnect();
	}catch(Exception err){
	}
}

private void save(String returnMessage){
	// Does nothing without a config path or records, so a fields-only upload writes no file.
	if (mStatus.size()==0 || mConfigPath==null) return;
	String content = "";
	for(int i=0;i<mStatus.size();i++){
		if (i!=0) content += "\r\n";
		UploadStatus pathStatus = mStatus.get(i);
		// Records are separated by CRLF; only the path is escaped, while the status, the date and
		// the result line are written as they are.
		content += KEY_SAVE_PATH + "=" + Escape.escape(pathStatus.path) + ";" +
				KEY_SAVE_STATUS + "=" + pathStatus.status + ";" +
				DATE_SAVE + "=" + pathStatus.date;
	}
	if (returnMessage!=null) content += "\r\n" + "result" + "=" + returnMessage;
	Utilities.putContent(mConfigPath, content.getBytes());
}

/**
 * intentUrl, when not blank, becomes the data of a broadcast to _Receiver that is sent when the
 * finished notification is tapped.
 */
public static UploaderProgressListener getDefaultProgressListener(final String intentUrl){
	return new UploaderProgressListener(){
		@Override
		public void run(Context context, long totalSize, long uploadedTotalSize, int totalFiles, int fileIndex, String filePath, long fileSize, long uploadedFileSize, String error) {
			final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// A completed upload with no error and no intentUrl removes the notification; a
			// fields-only run has totalSize 0, so its first call already lands here.
			if (error==null && totalSize==uploadedTotalSize && intentUrl==null){
				nm.cancel(notifyId);
			}else{
				final String tickerText;
				final String contentTitle;
				final String contentText;
				final Intent intent;
				final int flags;
				if (error!=null){
					tickerText = error;
					contentTitle = TorsalorLanguage.TITLE_ERROR;
					contentText = error;
					intent = new Intent();
					flags = Notification.FLAG_AUTO_CANCEL;
				}else{
					// Shows a progress update only after at least 100 KB more; the first and final
					// calls always pass, e.g. after 200 KB shown, 250 KB is skipped and 300 KB is
					// shown.
					if(uploadedTotalSize!=0 && uploadedTotalSize!=totalSize && uploadedTotalSize-currentUpload<100*1024) return;
					currentUpload = uploadedTotalSize;
					// -1 means nothing sent yet; 512 KB of 2048 KB gives 25, and 1990 of 2000
					// rounds 99.5 up to 100, which already counts as finished.
					int progress = (uploadedTotalSize==0) ? -1 : Math.round(uploadedTotalSize*100F/(float)totalSize);
					tickerText = (progress<0) ? "" : (progress+"%");
					String contentTextBuffer = tickerText;
					if(totalSize<=0){
						contentTextBuffer += "<" + Math.round(uploadedTotalSize/1024L) + "k>";
					}else{
						// Gives text such as "25%<512k/2048k>".
						contentTextBuffer += "<" + Math.round(uploadedTotalSize/1024L) + "k" + "/" + Math.round(totalSize/1024L) + "k>";
					}
					if(progress==100){
						flags = Notification.FLAG_AUTO_CANCEL;
						contentTitle = context.getString(R.string.msg_upload_finished);
						contentText = contentTextBuffer;
						if (intentUrl==null || intentUrl.trim().equals("")){
							intent = new Intent();
						}else{
							intent = new Intent(context, _Receiver.class);
							intent.setData(Uri.parse(intentUrl));
						}
					}else{
						flags = 0;
						contentTitle = context.getString(R.string.msg_upload_ongoing).replace("filename", "");
						// Adds the one-based file position and that file's sizes, e.g.
						// "<2/3:128k/512k>".
						contentTextBuffer += "<" + (fileIndex+1) + "/" + totalFiles + ":";
						if(fileSize<=0){
							contentTextBuffer += Math.round(uploadedFileSize/1024L) + "k";
						}else{
							contentTextBuffer += Math.round(uploadedFileSize/1024L) + "k" + "/" + Math.round(fileSize/1024L) + "k";
						}
						contentTextBuffer += ">";
						contentText = contentTextBuffer;
						intent = new Intent();
					}
				}
				final Notification notification = new Notification();
				notification.icon = R.drawable.goup;
				notification.tickerText = tickerText;
				notification.when = System.currentTimeMillis();
				notification.flags = flags;
				// Request code 0 with FLAG_UPDATE_CURRENT makes each new intent replace the extras
				// of the earlier pending intent.
				PendingIntent appIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = appIntent;
				notification.extras.putCharSequence(Notification.EXTRA_TITLE, contentTitle);
				notification.extras.putCharSequence(Notification.EXTRA_TEXT, contentText);
				// All calls share notifyId, so each update replaces the previous notification.
				nm.notify(notifyId, notification);
			}
		}
		// The id comes from the listener's creation time cast to int; currentUpload holds the
		// total shown by the last progress update.
		private final int notifyId = (int)System.currentTimeMillis();
		private long currentUpload = 0;
	};
}
}
