/*
 * Declares the callback interfaces for socket events and keeps the id, which each callback
 * receives as its first argument.
 */
package torsalor.network;

public abstract class SocketAbstractClass {

	public static interface SocketStartedListener {
		public void run(String id, boolean success);
	}

	public static interface SocketFailedListener {
		public void run(String id, boolean isServer, String description);
	}

	public static interface SocketConnectedListener {
		/**
		 * socketIndex tells which of a server's clients the event is about.
		 */
		public void run(String id, long socketIndex);
	}

	public static interface SocketLostListener {
		public void run(String id, long socketIndex, String description);
	}

	public static interface SocketDataListener {
		public void run(String id, long socketIndex, byte[] bytes);
	}

	protected final String mId;

	protected SocketAbstractClass(String id) {
		mId = id;
	}
}
