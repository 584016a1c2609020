package torsalor.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorNetwork extends JavascriptObject {

	public TorsalorNetwork(Browser browser) {
		super(browser, "Network");
	}

	/**
	 * The device's IPv4 address on an active, non-loopback interface (Wi-Fi first), or null when offline.
	 */
	public static InetAddress getInetAddress() {
		InetAddress found = null;
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) return null;
			for (NetworkInterface ni : Collections.list(interfaces)) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) continue;
					if (ni.getName().startsWith("wlan")) return address;
					if (found == null) found = address;
				}
			}
		} catch (SocketException e) {
			return null;
		}
		return found;
	}
}
