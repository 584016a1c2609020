/*
 * Models one FTP path and runs file-browser operations on it over an FTPClient session that is
 * opened only when first needed. The constructor only splits the URL into authority and path. The
 * first call that needs the server goes through client(), which parses user, password, host and
 * port, logs in, and keeps the session in mClient until disconnect() drops it. Type and size are
 * cached: children made by listFiles() take them from the listing, while other objects learn them
 * from isDirectory() (a CWD probe) and isFile() (a listing of the parent). upload() records its
 * outcome in mDone, and completeWork() turns a failure into an exception.
 */
package torsalor.up.apps.jftp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;

/**
 * A file or folder at ftp://[user[:password]@]host[:port]/path, reached through FTPClient (active
 * mode). Path and names hold the server's bytes as ISO-8859-1 chars; names typed by the user are
 * turned into that form (UTF-8) before they are sent.
 */
public class JftpFile {
	
	private final Context mContext;
	private final LogListeners.LogListener mLog;
	private final String mRoot; // ftp://[userinfo@]host[:port]
	private final String mAuthority;
	private final String mPath; // starts with "/"
	private FTPClient mClient = null;
	/**
	 * Tri-state cache: null means not asked yet, and once set it is never asked again.
	 */
	private Boolean mDirectory = null;
	private Boolean mFile = null;
	/**
	 * Stays -1 until a listing supplies the size; download() then shows progress without a
	 * percentage.
	 */
	private long mLength = -1;
	/**
	 * Outcome of the last upload(); it starts true, so completeWork() passes when nothing was
	 * uploaded.
	 */
	private boolean mDone = true;
	
	public JftpFile(Context context, LogListeners.LogListener log, String url) {
		mContext = context;
		mLog = log;
		final String rest = url.substring(url.indexOf("://") + 3);
		final int slash = rest.indexOf('/');
		mAuthority = (slash < 0) ? rest : rest.substring(0, slash);
		mRoot = "ftp://" + mAuthority;
		mPath = (slash < 0) ? "/" : rest.substring(slash);
	}
	
	private JftpFile(JftpFile parent, FTPClientFile entry) {
		// The parent URL ends in "/" here because listFiles() only builds children of a known
		// folder, and folders get a "/" of their own. Type and size come from the listing entry,
		// so no server round trip is needed.
		this(parent.mContext, parent.mLog, parent.getPath() + entry.getName() + (entry.isDirectory() ? "/" : ""));
		mDirectory = entry.isDirectory();
		mFile = !mDirectory;
		mLength = entry.getSize();
	}
	
	private void log(String msg) {
		if (mLog != null) mLog.run(mContext, null, 1, mPath + ": " + msg);
	}
	
	private FTPClient client() throws IOException {
		// Reuses the session while it is still connected; otherwise a new one is opened and logged
		// in.
		if (mClient != null && mClient.isConnected()) return mClient;
		// Uses lastIndexOf, so the host starts after the last '@', and any '@' before it stays in
		// the userinfo.
		final int at = mAuthority.lastIndexOf('@');
		// Without userinfo this is an anonymous login: splitting at the first colon gives user
		// "anonymous" and password "anonymous@".
		final String userInfo = (at < 0) ? "anonymous:anonymous@" : mAuthority.substring(0, at);
		String host = mAuthority.substring(at + 1);
		int port = FTPClient.DEFAULT_PORT;
		final int colon = host.lastIndexOf(':');
		// A colon counts as the port separator only after any closing bracket. "[::1]:2121" gives
		// port 2121, while "[::1]" and a plain "host" keep DEFAULT_PORT, because -1 > -1 is false.
		if (colon > host.lastIndexOf(']')) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		final int split = userInfo.indexOf(':');
		final FTPClient client = new FTPClient(mContext, mLog);
		client.setConnectTimeout(FTPClient.DATA_TIMEOUT);
		client.setDefaultTimeout(FTPClient.DATA_TIMEOUT);
		// The brackets of an IPv6 literal are stripped before connecting.
		client.connect(host.replace("[", "").replace("]", ""), port);
		final boolean loggedIn;
		try {
			// Without a colon, the whole userinfo is the user name and the password is empty.
			loggedIn = client.login((split < 0) ? userInfo : userInfo.substring(0, split), (split < 0) ? "" : userInfo.substring(split + 1));
		} catch (IOException e) {
			// A login that throws closes the connection first, then the original error is
			// rethrown.
			try {
				client.disconnect();
			} catch (IOException ignored) {}
			throw e;
		}
		// A refused login closes the connection and reports the server's reply. mClient is left
		// untouched, so the next call tries again.
		if (!loggedIn) {
			final String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("Login failed: " + reply);
		}
		// Only a logged-in client is cached.
		mClient = client;
		return client;
	}
	
	private String trimmed() {
		// Drops one trailing slash except on the root: "/a/b/" gives "/a/b", and "/" stays "/".
		return (mPath.length() > 1 && mPath.endsWith("/")) ? mPath.substring(0, mPath.length() - 1) : mPath;
	}
	
	private String folder() {
		return mPath.endsWith("/") ? mPath : mPath + "/";
	}
	
	/**
	 * Folder part of the path, with its trailing slash: "/a/b/" and "/a/b" give "/a/", "/a" gives
	 * "/", and the root gives "/".
	 */
	private String parentPath() {
		final String path = trimmed();
		return path.substring(0, path.lastIndexOf('/') + 1);
	}
	
	public String getPath() {
		// Appends "/" only once the path is known to be a folder, so a folder that was never
		// probed may lack it.
		return mRoot + ((mDirectory != null && mDirectory) ? folder() : mPath);
	}
	
	// The parent folder's URL; "ftp://" (the connect dialog) above the server root.
	public String getParent() {
		return mPath.equals("/") ? "ftp://" : mRoot + parentPath();
	}
	
	public String getName() {
		final String path = trimmed();
		// Last path segment: "/a/b/" gives "b", and the root gives an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	public long getContentLength() {
		return mLength;
	}
	
	public boolean isDirectory() {
		if (mDirectory == null) {
			try {
				// Probes with CWD, which also moves the session's working directory. Any error is
				// logged and cached as "not a folder", so it is not retried.
				mDirectory = client().changeWorkingDirectory(mPath);
			} catch (Exception e) {
				log(e.toString());
				mDirectory = false;
			}
		}
		return mDirectory;
	}
	
	public boolean isFile() {
		if (mFile == null) {
			mFile = false;
			// mClient is null here only if isDirectory() failed before connecting; the answer then
			// stays false.
			if (!isDirectory() && mClient != null) {
				try {
					// Scans the parent folder for a non-folder entry with this name and takes the
					// size from it. A listing error leaves the cached answer false.
					for (FTPClientFile entry : mClient.listFiles(parentPath())) {
						if (entry != null && !entry.isDirectory() && entry.getName().equals(getName())) {
							mFile = true;
							mLength = entry.getSize();
						}
					}
				} catch (IOException e) {
					log(e.toString());
				}
			}
		}
		return mFile;
	}
	
	public ArrayList<JftpFile> listFiles() {
		final ArrayList<JftpFile> list = new ArrayList<JftpFile>();
		if (!isDirectory()) return list;
		try {
			final FTPClient client = client();
			// CWDs again because a cached answer taken from a listing made no CWD, and the listing
			// below is asked with a null path.
			if (!client.changeWorkingDirectory(mPath)) return list;
			for (FTPClientFile entry : client.listFiles(null)) {
				// Skips null entries and the "." and ".." entries, so no child points back at this
				// folder or its parent.
				if (entry == null || entry.getName() == null || entry.getName().equals(".") || entry.getName().equals("..")) continue;
				list.add(new JftpFile(this, entry));
			}
		} catch (IOException e) {
			log(e.toString());
		}
		return list;
	}
	
	private FTPClient.CopyStreamListener progress(final Browser browser, final long length) {
		return new FTPClient.CopyStreamListener() {
			// Last percentage shown, so the dialog is only redrawn when the whole-number percent
			// changes.
			private long shown = -1;
			@Override
			public void bytesTransferred(long total, int count) {
				// Length 2000 with 500 bytes so far gives 25. An unknown length (0 or less) gives
				// -1, shown once as bare progress text. Values above 100, from an understated
				// length, are not shown.
				final long p = (length > 0) ? total * 100 / length : -1;
				if (p == shown || p > 100) return;
				shown = p;
				browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING + ((p < 0) ? "" : p + "%"));
			}
		};
	}
	
	public boolean download(Browser browser, OutputStream output) throws IOException {
		// mLength is -1 unless a listing or isFile() filled it; without it, progress has no
		// percentage.
		return client().retrieveFile(mPath, output, progress(browser, mLength));
	}
	
	// Stores into this folder; the server's verdict is checked by completeWork().
	public boolean upload(Browser browser, String name, InputStream input, long length) throws IOException {
		final FTPClient client = client();
		// Short-circuits: if the CWD into this folder fails, nothing is stored. The name is sent
		// in the server's ISO-8859-1 char form.
		mDone = client.changeWorkingDirectory(folder()) && client.storeFile(Jftp.utf8_iso88591(name), input, progress(browser, length));
		return mDone;
	}
	
	public void completeWork() throws IOException {
		// Reports the server's last reply text when the last upload() failed.
		if (!mDone) throw new IOException("Transfer failed: " + mClient.getReplyString());
	}
	
	public boolean delete() {
		try {
			final FTPClient client = client();
			// Tries deleting a file first, then removing a folder; trimmed() keeps a folder path
			// free of its trailing slash.
			return client.deleteFile(trimmed()) || client.removeDirectory(trimmed());
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}
	
	public boolean renameTo(String newName) {
		try {
			// Renames within the same parent folder, so only the last segment changes.
			return client().rename(trimmed(), parentPath() + Jftp.utf8_iso88591(newName));
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}
	
	public boolean mkdir(String name) {
		try {
			// Creates the new folder as a child of this one.
			return client().makeDirectory(folder() + Jftp.utf8_iso88591(name));
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}
	
	public void disconnect() {
		if (mClient == null) return;
		try {
			// Logs out only on a live connection, and errors in either step are ignored. Clearing
			// mClient makes the next call reconnect.
			if (mClient.isConnected()) mClient.logout();
		} catch (IOException e) {}
		try {
			mClient.disconnect();
		} catch (IOException e) {}
		mClient = null;
	}
}
