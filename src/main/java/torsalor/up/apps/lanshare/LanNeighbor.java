package torsalor.up.apps.lanshare;

import java.net.InetAddress;

/**
 * A device that answered the LAN discovery broadcast.
 */
public class LanNeighbor {
	public final String name;
	public final InetAddress address;
	
	public LanNeighbor(String id, String name, InetAddress address) {
		this.name = name;
		this.address = address;
	}
}
