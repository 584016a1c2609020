/*
 * Runs a small FTP-style control server on the local network that accepts files pushed from other
 * devices into the current user's share folder. start() acquires a Wi-Fi lock and builds a
 * SocketServer whose listeners greet each connection, pass every received chunk to exec, and drop
 * a connection's account when it is lost. exec dispatches each command to handlers that share the
 * mAccounts map, keyed by socket index; login fills that map, and port, list and stor reply with
 * an error when the entry is absent. A typical upload runs USER or PASS, then PORT, then STOR,
 * after which the file is written, a sidecar .cfg records sender and time, and a notification is
 * shown. stop() releases the lock and tears the server down.
 */
package torsalor.up.apps.lanshare;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import torsalor.core.notification.TorsalorNotification;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.network.TorsalorNetwork;
import torsalor.network.SocketAbstractClass;
import torsalor.network.SocketServer;
import torsalor.up.R;
import torsalor.up.apps.jftp.FTPServerAccount;
import torsalor.up.apps.jftp.FTPServerCommand;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

@SuppressWarnings("unused")
public class LanReceiver {
	
	public static final String SERVER_ID = "ShareReceiverInLan";
	public static final int SERVER_PORT = 2323;
	/**
	 * Passed unchanged to the SocketServer constructor together with READING_CYCLE and BACKLOG;
	 * their meaning is defined by SocketServer.
	 */
	public static final int SO_TIMEOUT = 0;
	public static final int READING_CYCLE = 100;
	public static final int BACKLOG = 5;
	
	private final Context mContext;
	
	private WifiManager.WifiLock mWifiLock = null;
	
	private SocketServer mServer = null;
	/**
	 * One account per control connection, keyed by the socket index that SocketServer hands to
	 * every listener; entries are added by login and removed by quit or by the lost listener.
	 */
	private final HashMap<Long, FTPServerAccount> mAccounts = new HashMap<Long, FTPServerAccount>();
	
	public LanReceiver(Context context) {
		mContext = context;
	}
	
	public boolean start() {
		try {
			// Binding to the device's own address rather than all interfaces limits the server to
			// that one network; without an address nothing is started and false is returned.
			InetAddress localAddress = TorsalorNetwork.getInetAddress();
			if (localAddress == null) {
				exception("Local address is not available.");
				return false;
			}
			InetSocketAddress address = new InetSocketAddress(localAddress, SERVER_PORT);
			SocketAbstractClass.SocketStartedListener socketStartedListener = new SocketAbstractClass.SocketStartedListener() {
				@Override
				public void run(String serverId, boolean isServer) {
				}
			};
			SocketAbstractClass.SocketFailedListener socketFailedListener = new SocketAbstractClass.SocketFailedListener() {
				@Override
				public void run(String serverId, boolean isServer, String message) {
				}
			};
			SocketAbstractClass.SocketConnectedListener socketConnectedListener = new SocketAbstractClass.SocketConnectedListener() {
				@Override
				public void run(String serverId, long socketIndex) {
					log("[" + serverId +"][" + socketIndex + "]onConnected");
					// Every new connection is greeted with a 200 reply before any command is read,
					// as an FTP client expects.
					mServer.write(socketIndex, "200 Welcome\r\n".getBytes());
				}
			};
			SocketAbstractClass.SocketLostListener socketLostListener = new SocketAbstractClass.SocketLostListener() {
				@Override
				public void run(String serverId, long socketIndex, String message) {
					log("[" + serverId + "][" + socketIndex + "]onLost:" + message);
					// Removing the entry here keeps the map from growing with dead connections,
					// and closing the data socket frees any transfer still open for that client.
					final FTPServerAccount account = mAccounts.remove(socketIndex);
					if (account != null) account.closeDataSocket();
				}
			};
			SocketAbstractClass.SocketDataListener socketDataReadListener = new SocketAbstractClass.SocketDataListener() {
				@Override
				public void run(String serverId, long socketIndex, byte[] data) {
					// The raw chunk is decoded with the platform default charset and handed whole
					// to exec, so each read is treated as one command line.
					String command = new String(data);
					log("[" + serverId + "][" + socketIndex + "]onRead:" + command);
					exec(socketIndex, command);
				}
			};
			SocketAbstractClass.SocketDataListener socketDataWriteListener = new SocketAbstractClass.SocketDataListener() {
				@Override
				public void run(String serverId, long socketIndex, byte[] data) {
					String command = new String(data);
					log("[" + serverId + "][" + socketIndex + "]onWrite:" + command);
				}
			};
			// The lock is taken before the server is created so Wi-Fi stays awake while clients
			// may connect; if construction throws, the catch logs it and the lock stays held until
			// stop().
			lock();
			// mServer is assigned before start() so the listeners above, which write through
			// mServer, can use it as soon as connections arrive.
			mServer = new SocketServer(SERVER_ID, address, BACKLOG, SO_TIMEOUT, READING_CYCLE);
			mServer.setListeners(socketStartedListener, socketFailedListener, socketConnectedListener, socketLostListener, socketDataReadListener, socketDataWriteListener);
			mServer.start();
			return true;
		} catch (Exception e) {
			exception("start: " + e.getLocalizedMessage());
			return false;
		}
	}
	
	public void stop() {
		// Releases the Wi-Fi lock first, then removes connections and closes the server; clearing
		// mServer lets a later start() build a fresh one.
		unlock();
		if (mServer != null) {
			mServer.remove();
			mServer.close();
			mServer = null;
		}
	}
	
	public void exec(long socketIndex, String commandString) {
		// A connection counts as authenticated only once login has stored an account for it and
		// that account's flag is set; the parser receives this flag along with the text.
		boolean authenticated = mAccounts.containsKey(socketIndex) && mAccounts.get(socketIndex).authenticated;
		FTPServerCommand command = new FTPServerCommand(commandString, authenticated);
		// A parse error string is sent back as the reply unchanged; otherwise the command name
		// selects a handler, CWD always answers 250 without changing any state, and any other name
		// gets 502.
		if (command == null || command.error != null) mServer.write(socketIndex, command.error.getBytes());
		else if (command.command.equals("NOOP")) mServer.write(socketIndex, "200 NOOP ok\r\n".getBytes());
		else if (command.command.equals("SYST")) mServer.write(socketIndex, "215 UNIX Type: L8\r\n".getBytes());
		else if (command.command.equals("QUIT")) quit(socketIndex);
		else if (command.command.equals("USER"))  login(socketIndex, command.argument);
		else if (command.command.equals("PASS"))  login(socketIndex, command.argument);
		else if (command.command.equals("PORT")) port(socketIndex, command.argument);
		else if (command.command.equals("LIST")) list(socketIndex, command.argument);
		else if (command.command.equals("CWD")) mServer.write(socketIndex, "250 CWD successful\r\n".getBytes());
		else if (command.command.equals("STOR") || command.command.equals("STOU")) stor(socketIndex, command.argument);
		else mServer.write(socketIndex, "502 Command not recognized\r\n".getBytes());
	}
	
	/**
	 * USER and PASS both route here; the first call for a socket creates an account rooted at the
	 * user's lan-share folder and records the unescaped argument as the sender name, while later
	 * calls keep the existing account and simply reply 230 again.
	 */
	private void login(long socketIndex, String id) {
		if (!mAccounts.containsKey(socketIndex)) {
			String rid = Storage.getLanSharePath(new User(mContext).id);
			File root = new File(Uri.parse(rid).getPath());
			FTPServerAccount account = new FTPServerAccount(mContext, true, root);
			account.name = Escape.unescape(id);
			mAccounts.put(socketIndex, account);
		}
		mServer.write(socketIndex, "230 Access granted\r\n".getBytes());
	}
	
	private void quit(long socketIndex) {
		mServer.write(socketIndex, "221 Goodbye\r\n".getBytes());
		// The account is dropped before the socket is removed, so the connection leaves no entry
		// in mAccounts.
		mAccounts.remove(socketIndex);
		mServer.remove(socketIndex);
	}
	
	private void stor(long socketIndex, String argu) {
		FTPServerAccount account = mAccounts.get(socketIndex);
		if (account == null) {
			exception("RETR: account is null.");
			mServer.write(socketIndex, "550 null account\r\n".getBytes());
			return;
		}
		// The client-supplied name is resolved against the account's working directory and then
		// checked with isInside, so names such as "../x" that leave the directory are refused with
		// 553.
		File fileToStore = new File(account.workingDir, argu);
		try {
			if (!isInside(new File(account.workingDir, "."), fileToStore)) {
				mServer.write(socketIndex, "553 File name not allowed\r\n".getBytes());
				return;
			}
		} catch (IOException e) {
			exception("STOR/APPE: " + e.getLocalizedMessage());
			mServer.write(socketIndex, "553 File name not allowed\r\n".getBytes());
			return;
		}
		// A directory at that path is never replaced, and an existing file is deleted first, so a
		// STOR or STOU always writes a new file from the start.
		if (fileToStore.isDirectory()) {
			// Can't overwrite/append to dir
			mServer.write(socketIndex, "451 Can't overwrite a directory\r\n".getBytes());
			return;
		} else if (fileToStore.exists()) {
			// Try and delete it
			if (!fileToStore.delete()) {
				// If the file exists, we can't write to it
				mServer.write(socketIndex, "451 Couldn't truncate file\r\n".getBytes());
				return;
			}
		}
		FileOutputStream writeFileStream;
		try {
			writeFileStream = new FileOutputStream(fileToStore);
		} catch (FileNotFoundException e) {
			// The canonical path's a bit informative, so we'll send that
			exception("STOR/APPE: " + e.getLocalizedMessage());
			try {mServer.write(socketIndex, ("451 Couldn't open file \"" + argu + "\" aka \"" + fileToStore.getCanonicalPath() + "\" for writing\r\n").getBytes());}
			catch (IOException f) {mServer.write(socketIndex, "451 Couldn't open file, nested exception\r\n".getBytes());}
			return;
		}
		
		// Start listening in data socket, reject if it fails
		if (account.startUsingDataSocket()) mServer.write(socketIndex, "150 Data socket ready\r\n".getBytes());
		else {// Could not connect to data socket (for whatever reason)
			mServer.write(socketIndex, "425 Couldn't open data socket\r\n".getBytes());
			try {writeFileStream.close();} catch (IOException e) {}
			return;
		}
		
		int numRead;
		byte[] buf = new byte[65536];
		while (true) {
			// Read the bytes from the network and write to the file
			numRead = account.receiveFromDataSocket(buf);
			if (numRead == -1) break;//Success receiving data
			else if (numRead == -2) {// Could not connect to the data socket
				mServer.write(socketIndex, "425 Could not connect data socket\r\n".getBytes());
				try {writeFileStream.close();} catch (IOException e) {}
				return;
			} else if (numRead == 0) {// Could not read to/write from data socket
				mServer.write(socketIndex, "426 Couldn't receive data\r\n".getBytes());
				try {writeFileStream.close();} catch (IOException e) {}
				return;
			}
			try {
				// In ASCII mode every carriage return is skipped by writing the run before it and
				// restarting after it; for "a\r\nb" with numRead 4, x=1 writes "a" and sets
				// lastPointer to 2, then the tail write adds "\nb", giving "a\nb".
				if (!account.mode.equals("BINARY")) {
					// Mode is ASCII, so drop carriage returns to turn crlf into lf
					int lastPointer = 0, x = 0;
					for(x=0; x < numRead; x++) {
						if (buf[x] == (byte) '\r') {
							writeFileStream.write(buf, lastPointer, (x - lastPointer));
							lastPointer = x+1;
						}
					}
					if (lastPointer < numRead) writeFileStream.write(buf, lastPointer, (x - lastPointer));
				} else writeFileStream.write(buf, 0, numRead);// mode is BINARY, so just write the raw bytes
				writeFileStream.flush();
			} catch (IOException e) {
				exception("STOR/APPE: " + e.getMessage());
				mServer.write(socketIndex, "451 File IO problem. Device might be full.\r\n".getBytes());
				try {writeFileStream.close();} catch (IOException f) {}
				return;
			}
		}
		try {writeFileStream.close();} catch (IOException e) {}// Close the file
		account.closeDataSocket();
		
		mServer.write(socketIndex, "226 Transmission complete\r\n".getBytes());// Transfer complete, send code 226
		// Record received file as a notification
		final String name = account.name;
		// The sidecar file next to the stored file (name plus ".cfg") holds the sender name and
		// receive time separated by CRLF.
		String infoContent = name + "\r\n" + Storage.getStandardTime();
		Utilities.putContent("file://" + fileToStore.getAbsolutePath() + ".cfg", infoContent.getBytes());
		final String message = mContext.getString(R.string.share_received_name)
				.replace("{name}", name)
				.replace("{n}", "1");
		final String rid = "file://" + fileToStore.getAbsolutePath();
		// The notification id is the current time in milliseconds cut down to an int, so each
		// received file gets its own notification entry.
		final int id = (int) System.currentTimeMillis();
		final int iconId = R.drawable.notification_ftpserver;
		TorsalorNotification.show(mContext, id, iconId, message, mContext.getString(R.string.share_received), message, rid, true, true);
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; appending a separator to
	 * the base makes "/data/share" reject "/data/shared/x", and the base directory itself also
	 * fails because its path lacks the trailing separator.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix);
	}
	
	private void port(long socketIndex, String r) {
		FTPServerAccount account = mAccounts.get(socketIndex);
		if (account == null) {
			exception("PORT: accoutn is null.");
			mServer.write(socketIndex, "502 Null account\r\n".getBytes());
			return;
		}
		// An argument holding both "|" and "::" is treated as an IPv6 request and refused with
		// 550.
		if (r.contains("|") && r.contains("::")) { //ipv6
			log("IPv6");
			mServer.write(socketIndex, "550 No IPv6 support, reconfigure your client\r\n".getBytes());
			return;
		}
		String[] substrs = r.split(",");
		int x = 0;
		if (substrs.length != 6) { // The PORT parameters has 6 comma-delimited fields
			log("Malformed PORT argument");
			mServer.write(socketIndex, "550 Malformed PORT argument\r\n".getBytes());
			return;
		}
		// Each of the six fields must be one to three digits, so the parseInt calls below only
		// ever see short digit strings.
		for(; x<substrs.length; x++) { // Ensure the characters in the PORT parameters are digits
			if (!substrs[x].matches("[0-9]+") || substrs[x].length() > 3) {
				log("Invalid PORT argument: " + substrs[x]);
				mServer.write(socketIndex, ("550 Invalid PORT argument: " + substrs[x] + "\r\n").getBytes());
				return;
			}
		}
		byte[] byteAddr = new byte[4];
		for(x=0; x < 4; x++) {
			try {
				// Values above 127 are shifted into the signed byte range
				int byteVal = Integer.parseInt(substrs[x]);
				// Values of 128 and above are moved into the signed byte range, so 192 becomes -64
				// and the cast keeps its bit pattern.
				if (byteVal >= 128) byteVal -= 256;
				byteAddr[x] = (byte) byteVal;
			} catch (Exception e) {
				exception("PORT: Invalid PORT format: " + substrs[x]);
				mServer.write(socketIndex, ("550 Invalid PORT format: " + substrs[x] + "\r\n").getBytes());
				return;
			}
		}
		InetAddress iA = null;
		try {iA = InetAddress.getByAddress(byteAddr);}
		catch (UnknownHostException ue) {
			exception("PORT: Unknown host");
			mServer.write(socketIndex, "550 Unknown host\r\n".getBytes());
			return;
		}
		int tempPort = Integer.parseInt(substrs[4]) * 256 + Integer.parseInt(substrs[5]);
		// onPort stores the client's data endpoint on the account, which later
		// startUsingDataSocket calls in list and stor depend on.
		if (account.onPort(iA, tempPort)) mServer.write(socketIndex, "200 PORT OK\r\n".getBytes());
		else {
			log("Couldn't open a port for PORT");
			mServer.write(socketIndex, "502 Couldn't open a port\r\n".getBytes());
		}
	}
	
	private void list(long socketIndex, String argu) {
		FTPServerAccount account = mAccounts.get(socketIndex);
		if (account == null) {
			exception("list: account is null.");
			mServer.write(socketIndex, "425 Error opening data socket\r\n".getBytes());
			return;
		}
		// The listing is a single fixed line describing "." whatever argument is given, so clients
		// see an empty directory they may upload into.
		String listing = "drwxr-xr-x 1 owner group 0000000000000 000 00 00:00 .\r\n";
		if (account.startUsingDataSocket()) {
			log("sendList(): startUsingDataSocket success");
			mServer.write(socketIndex, ("150 Opening " + account.mode + " mode data connection for file list\r\n").getBytes());
			log("sendList(): Sent code 150, sending listing string now");
			if (account.sendViaDataSocket(listing)) {
				account.closeDataSocket();
				log("sendList(): Listing sendViaDataSocket success");
				mServer.write(socketIndex, "226 Data transmission OK\r\n".getBytes());// Listing finished, send code 226
			} else {
				account.closeDataSocket();
				log("sendList(): sendViaDataSocket failure");
				mServer.write(socketIndex, "426 Data socket or network error\r\n".getBytes());// failure sending listing string
			}
		} else {// failure connecting
			// The data socket is closed on every outcome here so a failed listing does not leave a
			// connection open for the next transfer.
			account.closeDataSocket();
			log("sendList(): startUsingDataSocket failure");
			mServer.write(socketIndex, "425 Error opening data socket\r\n".getBytes());
		}
	}
	
	private void exception(String message) {
		// Both logging helpers write to Storage under SERVER_ID and the current user's id, using
		// level 1 for errors and 2 for ordinary messages.
		Storage.log(SERVER_ID, 1, message, new User(mContext).id);
	}
	
	private void log(String message) {
		Storage.log(SERVER_ID, 2, message, new User(mContext).id);
	}
	
	private void lock() {
		try {
			if (mWifiLock == null) {
				WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				mWifiLock = wifiManager.createWifiLock("SwiLanShare");
				// With reference counting off, one release() undoes any number of acquire() calls,
				// so calling start() repeatedly cannot leave the lock held after stop().
				mWifiLock.setReferenceCounted(false);
			}
			mWifiLock.acquire();
		} catch (Exception e) {exception("lock:" + e.getLocalizedMessage());}
	}
	
	private void unlock() {
		try {
			if (mWifiLock != null) {
				mWifiLock.release();
				// Clearing the field makes the next lock() create a new Wi-Fi lock instead of
				// reusing the released one.
				mWifiLock = null;
			}
		} catch (Exception e) {exception("unlock:" + e.getLocalizedMessage());}
	}
	
}
