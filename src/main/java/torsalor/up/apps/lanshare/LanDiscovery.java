/*
 * Finds other devices on the local network over UDP. start binds the monitor port and runs a
 * thread that answers broadcast messages with this user's id and name, and turns reply messages
 * into LanNeighbor entries. broadcast empties the shared neighbor list and sends a broadcast
 * message to every other host in the local address's last-octet range. stop closes the socket and
 * clears the field, which ends the receive loop. All access to neighbors goes through a lock on
 * the list itself.
 */
package torsalor.up.apps.lanshare;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;

import torsalor.core.utilities.Escape;
import torsalor.network.TorsalorNetwork;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class LanDiscovery {
	
	public static final String DISCOVERY_SERVER_ID = "LanDiscoveryServer";
	public static final String BROARCAST_PREFIX = "[Broadcast]";
	public static final String REPLY_PREFIX = "[Reply]";
	/**
	 * Static and shared by every instance and thread; writers lock on the list itself.
	 */
	public static final ArrayList<LanNeighbor> neighbors = new ArrayList<LanNeighbor>();
	
	public static final int DISCOVERY_MONITOR_PORT = 2561;
	public static final int DISCOVERY_REPLY_PORT = 2562;
	public static final int DISCOVERY_BROADCAST_PORT = 2563;
	
	private final Context mContext;
	public LanDiscovery(Context context) { mContext = context; }
	
	/**
	 * Non-null while listening; stop sets it to null so the receive loop exits.
	 */
	private DatagramSocket mServer = null;
	public void start() {
		try {
			// Reuse has to be asked for before the bind, or it does nothing.
			mServer = new DatagramSocket(null);
			mServer.setReuseAddress(true);
			mServer.bind(new InetSocketAddress(DISCOVERY_MONITOR_PORT));
			mServer.setReceiveBufferSize(2048);
			new Thread() { public void run() {
				try {
					// Closing the socket in stop makes receive throw, the inner catch swallows it,
					// and the loop then sees null and ends.
					while (mServer != null) {
						try {
							// A fresh 2048-byte buffer per packet; UDP discards the part of any
							// longer datagram that does not fit.
							final byte[] buf = new byte[2048];
							final DatagramPacket packet = new DatagramPacket(buf, buf.length);
							mServer.receive(packet);
							
							final InetAddress addr = packet.getAddress();
							final User user = new User(mContext);
							if (addr == null) {
								Storage.log(DISCOVERY_SERVER_ID, 1, "Received message with null address.", user.id);
								continue;
							} else if (addr.equals(TorsalorNetwork.getInetAddress())) {
								Storage.log(DISCOVERY_SERVER_ID, 2, "Received message from self.", user.id);
								continue;
							}
							
							synchronized (neighbors) {
								// Any packet from an address first removes that address's entries.
								// Walking backwards keeps removals from skipping items, and a
								// reply then re-adds one, so each address holds at most one entry.
								for (int i = neighbors.size() - 1; i >= 0; i--) {
									final LanNeighbor neighbor = neighbors.get(i);
									if (neighbor.address.equals(addr)) neighbors.remove(i);
								}
							}
							
							final String message = Escape.unescape(new String(packet.getData(), 0, packet.getLength()));
							Storage.log(DISCOVERY_SERVER_ID, 2, "Received message from " + addr.getHostAddress() + ": " + message, user.id);
							if (message.startsWith(BROARCAST_PREFIX)) {
								if (!user.isReady()) {
									Storage.log(DISCOVERY_SERVER_ID, 1, "Can't reply " + addr.getHostAddress() + " due to null local user.", user.id);
									continue;
								}
								try {
									// Each reply uses a new socket bound to the fixed reply port,
									// closed in finally, and goes to the sender's monitor port.
									final DatagramSocket mClient = new DatagramSocket(DISCOVERY_REPLY_PORT);
									try {
									// A null name is sent as an empty string, so the reply always
									// contains the slash separator.
									String data = REPLY_PREFIX + user.id + "/" + ((user.name == null) ? "" : user.name);
									data = Escape.escape(data);
									final DatagramPacket replyPacket = new DatagramPacket(data.getBytes(), data.length(), addr, DISCOVERY_MONITOR_PORT);
									mClient.setReuseAddress(true);
									mClient.send(replyPacket);
									} finally { mClient.close(); }
									Storage.log(DISCOVERY_SERVER_ID, 2, "Replied the broadcast from " + addr.getHostAddress(), user.id);
								} catch (Exception e) { Storage.log(DISCOVERY_SERVER_ID, 1, "Can't reply " + addr.getHostAddress() + " due to " + e.getLocalizedMessage(), user.id); }
							} else if (message.startsWith(REPLY_PREFIX)) {
								// Splits at the first slash, e.g. "u1/home/pc" gives id "u1" and
								// name "home/pc".
								final String remote = message.substring(REPLY_PREFIX.length());
								if ((remote != null) && remote.contains("/")) {
									final String id = remote.substring(0, remote.indexOf("/"));
									final String name = remote.substring(remote.indexOf("/") + 1);
									synchronized (neighbors) { neighbors.add(new LanNeighbor(id, name, addr)); }
									Storage.log(DISCOVERY_SERVER_ID, 2, "Neighbors updated: size " + neighbors.size(), user.id);
								} else {
									Storage.log(DISCOVERY_SERVER_ID, 1, "Received message in invalid format: " + message, user.id);
								}
							}
						} catch (Exception e) { }
					}
				} catch (Exception e) {
					final User user = new User(mContext);
					Storage.log(DISCOVERY_SERVER_ID, 1, "Exception on receiving thread: " + e.getLocalizedMessage(), user.id);
				}
			}}.start();
		} catch (Exception e) {
			final User user = new User(mContext);
			Storage.log(DISCOVERY_SERVER_ID, 1, "start:" + e.getLocalizedMessage(), user.id);
		}
	}
	
	public void stop() {
		try {
			if (mServer != null) {
				mServer.close();
				mServer = null;
			}
		} catch (Exception e) { }
	}
	
	public static void broadcast(final User user) {
		// Cleared before sending, so the list only holds replies to this round.
		synchronized (neighbors) { neighbors.clear(); }
		new Thread() { public void run() {
			try {
				final String me = TorsalorNetwork.getInetAddress().getHostAddress();
				if (me != null) {
					final String prefix = me.substring(0, me.lastIndexOf(".")) + ".";
					final DatagramSocket mClient = new DatagramSocket(DISCOVERY_BROADCAST_PORT);
					try {
					mClient.setReuseAddress(true);
					String data = BROARCAST_PREFIX + user.id + "/" + user.name;
					data = Escape.escape(data);
					for (int i = 1; i < 254; i++) {
						String ip = prefix + i;
						if (ip.equals(me)) continue;
						final SocketAddress remote = new InetSocketAddress(ip, DISCOVERY_MONITOR_PORT);
						final DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), remote);
						mClient.send(packet);
					}
					Storage.log("LAN Broadcast", 2, "Broadcast finished:" + data, user.id);
					} finally { mClient.close(); }
				}
			} catch (Exception e) { Storage.log("LAN Broadcast", 1, e.getLocalizedMessage(), user.id); }
		}}.start();
	}
	
}
