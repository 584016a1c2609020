/*
 * Passes the browser and the name "WiFi" to JavascriptObject, and offers a static check of dotted
 * IPv4 text.
 */
package torsalor.network;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorWiFi extends JavascriptObject {

	public TorsalorWiFi(Browser browser) {
		super(browser, "WiFi");
	}

	/**
	 * Whether the text is a dotted IPv4 address such as 192.168.1.20.
	 */
	public static boolean isIpAddress(String ip) {
		if (ip == null) return false;
		// Surrounding spaces are trimmed first. The -1 limit keeps empty trailing parts, so
		// "1.2.3.4." splits into five parts and fails.
		final String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) return false;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3) return false;
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) < '0' || part.charAt(i) > '9') return false;
			}
			// At most three digits, so parseInt cannot overflow. "256" fails here, while "010"
			// passes as 10.
			if (Integer.parseInt(part) > 255) return false;
		}
		return true;
	}
}
