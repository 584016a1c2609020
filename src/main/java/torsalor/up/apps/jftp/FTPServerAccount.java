/*
 * Holds per-session fields and at most one pending data channel. onPort records a client address,
 * and onPasv opens a listener with a backlog of one on a free port. startUsingDataSocket turns
 * whichever of these is set into a connected socket with a timeout. The send and receive methods
 * then use that socket, and closeDataSocket releases it. Each setup call closes any earlier socket
 * or listener first.
 */
package torsalor.up.apps.jftp;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * State of one client session of FTPServer/LanReceiver, with its data connection: active (PORT,
 * the server connects) or passive (PASV, the client connects).
 */
public class FTPServerAccount {
	
	/**
	 * In milliseconds. It is used for the PASV accept wait, the PORT connect and each read on the
	 * data socket.
	 */
	public static final int DATA_TIMEOUT = 30 * 1000;
	
	public boolean authenticated;
	public File workingDir;
	public File renameFrom = null;
	public String mode = "BINARY";
	public String name = null;
	
	private InetAddress mPortAddress = null;
	private int mPortNumber;
	private ServerSocket mPasvServer = null;
	private Socket mSocket = null;
	
	/**
	 * The context is not kept.
	 */
	public FTPServerAccount(Context context, boolean authenticated, File workingDir) {
		this.authenticated = authenticated;
		this.workingDir = workingDir;
	}
	
	public boolean onPort(InetAddress address, int port) {
		closeDataSocket();
		mPortAddress = address;
		mPortNumber = port;
		return true;
	}
	
	// Returns the listening port, or 0.
	public int onPasv() {
		closeDataSocket();
		try {
			// Port 0 lets the system choose a free port. Backlog 1 queues a single client
			// connection.
			mPasvServer = new ServerSocket(0, 1);
			mPasvServer.setSoTimeout(DATA_TIMEOUT);
			return mPasvServer.getLocalPort();
		} catch (IOException e) {
			// Also closes a listener that was created before setSoTimeout failed.
			closeDataSocket();
			return 0;
		}
	}
	
	public boolean startUsingDataSocket() {
		try {
			if (mPasvServer != null) {
				// Blocks for up to DATA_TIMEOUT waiting for the client. The listener is closed
				// after one accept, so each PASV serves one transfer.
				mSocket = mPasvServer.accept();
				mPasvServer.close();
				mPasvServer = null;
			} else if (mPortAddress != null) {
				mSocket = new Socket();
				mSocket.connect(new InetSocketAddress(mPortAddress, mPortNumber), DATA_TIMEOUT);
				// Cleared so that the next transfer needs a new PORT.
				mPortAddress = null;
			} else {
				return false;
			}
			mSocket.setSoTimeout(DATA_TIMEOUT);
			return true;
		} catch (IOException e) {
			closeDataSocket();
			return false;
		}
	}
	
	public boolean sendViaDataSocket(String string) {
		// getBytes uses the platform default charset.
		final byte[] bytes = string.getBytes();
		return sendViaDataSocket(bytes, 0, bytes.length);
	}
	
	public boolean sendViaDataSocket(byte[] bytes, int length) {
		return sendViaDataSocket(bytes, 0, length);
	}
	
	public boolean sendViaDataSocket(byte[] bytes, int offset, int length) {
		// Fails until startUsingDataSocket has succeeded.
		if (mSocket == null) return false;
		try {
			mSocket.getOutputStream().write(bytes, offset, length);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	// Count read, -1 at the end of the data, 0 on a read error, -2 without a data connection.
	public int receiveFromDataSocket(byte[] buffer) {
		if (mSocket == null) return -2;
		try {
			return mSocket.getInputStream().read(buffer);
		} catch (IOException e) {
			return 0;
		}
	}
	
	public void closeDataSocket() {
		// Each close has its own try, so a failure on the socket still lets the listener close.
		// Both fields are cleared either way, but the PORT address is kept.
		try { if (mSocket != null) mSocket.close(); } catch (IOException e) {}
		try { if (mPasvServer != null) mPasvServer.close(); } catch (IOException e) {}
		mSocket = null;
		mPasvServer = null;
	}
}
