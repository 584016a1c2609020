/*
 * Runs a TCP server from background threads. start binds on the caller's thread, then an accept
 * loop gives each client the next index, stores it in mClients and starts a reading thread for it.
 * A reading thread gathers bytes into a pending buffer and passes them to the read listener
 * whenever a read times out after mReadingCycle ms or the stream ends. It then removes and closes
 * its client and reports it lost. write, remove and close work from any thread through the same
 * map, which is guarded by locking mClients, and listeners run on whichever thread raised the
 * event.
 */
package torsalor.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Multi-client TCP server: one thread accepts, one thread per client reads. Each client gets a
 * long index; bytes that arrive together (until a pause of one reading cycle) reach the data
 * listener as one block.
 */
public class SocketServer extends SocketAbstractClass {

	private final InetSocketAddress mAddress;
	private final int mBacklog;
	/**
	 * Accept timeout in ms; each timeout only lets the loop check again whether the server was
	 * closed.
	 */
	private final int mSoTimeout;
	/**
	 * Read timeout in ms that ends a block; 0 or less means no timeout, and each read is delivered
	 * at once.
	 */
	private final int mReadingCycle;

	private final HashMap<Long, Socket> mClients = new HashMap<Long, Socket>();
	/**
	 * Indexes start at 0 and are never reused, even after a client leaves.
	 */
	private long mNextIndex = 0;
	private ServerSocket mServerSocket = null;

	private SocketStartedListener mOnStarted = null;
	private SocketFailedListener mOnFailed = null;
	private SocketConnectedListener mOnConnected = null;
	private SocketLostListener mOnLost = null;
	private SocketDataListener mOnRead = null;
	private SocketDataListener mOnWrite = null;

	public SocketServer(String id, InetSocketAddress address, int backlog, int soTimeout, int readingCycle) {
		super(id);
		mAddress = address;
		mBacklog = backlog;
		mSoTimeout = soTimeout;
		mReadingCycle = readingCycle;
	}

	public void setListeners(SocketStartedListener onStarted, SocketFailedListener onFailed, SocketConnectedListener onConnected,
			SocketLostListener onLost, SocketDataListener onRead, SocketDataListener onWrite) {
		mOnStarted = onStarted;
		mOnFailed = onFailed;
		mOnConnected = onConnected;
		mOnLost = onLost;
		mOnRead = onRead;
		mOnWrite = onWrite;
	}

	public ServerSocket getServerSocket() {
		return mServerSocket;
	}

	/**
	 * Binds at once (a failure is reported and thrown), then accepts clients on a background thread.
	 */
	public void start() throws IOException {
		final ServerSocket server = new ServerSocket();
		try {
			server.setReuseAddress(true);
			server.setSoTimeout(mSoTimeout);
			server.bind(mAddress, mBacklog);
		} catch (IOException e) {
			// The half-set-up socket is closed before the failure is reported and rethrown, so
			// mServerSocket is left unchanged.
			server.close();
			failed(true, e.getLocalizedMessage());
			if (mOnStarted != null) mOnStarted.run(mId, false);
			throw e;
		}
		mServerSocket = server;
		// onStarted runs on the caller's thread, before any client is accepted.
		if (mOnStarted != null) mOnStarted.run(mId, true);
		new Thread(mId) {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						final long index;
						synchronized (mClients) {
							// The index is taken and stored under one lock, so two clients never
							// share an index.
							index = mNextIndex++;
							mClients.put(index, socket);
						}
						new Thread(mId + "-" + index) {
							@Override
							public void run() {
								read(index, socket);
							}
						}.start();
					} catch (SocketTimeoutException e) {
						// soTimeout elapsed without a client: keep accepting
					} catch (IOException e) {
						// close() makes accept throw, and the closed check keeps that from being
						// reported as a failure.
						if (!server.isClosed()) failed(true, e.getLocalizedMessage());
						break;
					}
				}
			}
		}.start();
	}

	private void read(long index, Socket socket) {
		String description = "Connection closed.";
		try {
			// With a cycle of 50, each read that waits 50 ms without data ends the current block;
			// a cycle of 0 waits forever.
			socket.setSoTimeout(Math.max(0, mReadingCycle));
			if (mOnConnected != null) mOnConnected.run(mId, index);
			final InputStream in = socket.getInputStream();
			final ByteArrayOutputStream pending = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			while (true) {
				final int count;
				try {
					count = in.read(buffer);
				} catch (SocketTimeoutException e) {
					// A pause flushes what has arrived: two 100-byte packets within one cycle
					// reach onRead as one 200-byte block.
					deliver(index, pending);
					continue;
				}
				// -1 means the peer closed; any bytes still pending are delivered below.
				if (count < 0) break;
				pending.write(buffer, 0, count);
				if (mReadingCycle <= 0) deliver(index, pending);
			}
			deliver(index, pending);
		} catch (IOException e) {
			// Closing the client through remove or a failed write ends up here and replaces the
			// default text.
			description = e.getLocalizedMessage();
		}
		final Socket removed;
		synchronized (mClients) {
			// Only this reading thread takes a client out of the map, so its index stays usable
			// for write until this point.
			removed = mClients.remove(index);
		}
		if (removed != null) closeSocket(removed);
		if (mOnLost != null) mOnLost.run(mId, index, description);
	}

	private void deliver(long index, ByteArrayOutputStream pending) {
		if (pending.size() == 0) return;
		final byte[] bytes = pending.toByteArray();
		// The buffer is emptied and reused for the next block, and the listener gets its own
		// array.
		pending.reset();
		if (mOnRead != null) mOnRead.run(mId, index, bytes);
	}

	private void failed(boolean isServer, String description) {
		if (mOnFailed != null) mOnFailed.run(mId, isServer, description);
	}

	public void write(long socketIndex, byte[] bytes) {
		final Socket socket;
		synchronized (mClients) {
			socket = mClients.get(socketIndex);
		}
		if (socket == null) {
			failed(false, "No connection " + socketIndex + ".");
			return;
		}
		try {
			// Locking the socket keeps concurrent writes to one client from interleaving their
			// bytes.
			synchronized (socket) {
				final OutputStream out = socket.getOutputStream();
				out.write(bytes);
				out.flush();
			}
			// onWrite is called only after a completed write and flush.
			if (mOnWrite != null) mOnWrite.run(mId, socketIndex, bytes);
		} catch (IOException e) {
			failed(false, e.getLocalizedMessage());
			// The failing client is closed, and its reading thread then reports it lost.
			remove(socketIndex);
		}
	}

	/**
	 * Closes one client; its reading thread then reports it as lost.
	 */
	public void remove(long socketIndex) {
		final Socket socket;
		synchronized (mClients) {
			socket = mClients.get(socketIndex);
		}
		// The entry stays in mClients until the reading thread removes it.
		if (socket != null) closeSocket(socket);
	}

	public void remove() {
		final ArrayList<Socket> sockets;
		synchronized (mClients) {
			// Copied under the lock so the closes run outside it, where reading threads can take
			// the lock to remove themselves.
			sockets = new ArrayList<Socket>(mClients.values());
		}
		for (Socket socket : sockets) closeSocket(socket);
	}

	public void close() {
		// Before a successful start there is nothing to close.
		if (mServerSocket == null) return;
		try {
			// Ends the accept loop; connected clients stay open until remove() closes them.
			mServerSocket.close();
		} catch (IOException e) {
			failed(true, e.getLocalizedMessage());
		}
	}

	private static void closeSocket(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
