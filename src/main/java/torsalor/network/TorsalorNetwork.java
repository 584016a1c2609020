package torsalor.network;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorNetwork extends JavascriptObject {

	public TorsalorNetwork(Browser browser) {
		super(browser, "Network");
	}

	/**
	 * The phone's IPv4 address on Wi-Fi, or null when Wi-Fi is not connected.
	 * WifiInfo gives it as a little-endian int, 0 when there is none.
	 */
	public static InetAddress getInetAddress() {
		try {
			final Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			final int ip = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
			if (ip == 0) return null;
			return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
		} catch (Exception e) {
			return null;
		}
	}
}
