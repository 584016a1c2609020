/*
 * Reads SIM, device and Wi-Fi identifiers once from the system services at construction and keeps
 * them in public final fields; getLocation() hands the SIM serial and operator constant to
 * PhoneRegion.
 */
package torsalor.up.widget;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	
	public static final int OPERATOR_UNKNOWN = -1;
	public static final int OPERATOR_CHINA_MOBILE = 0;
	public static final int OPERATOR_CHINA_UNICOM = 1;
	public static final int OPERATOR_CHINA_TELECOM = 2;
	
	public final String iccid;
	public final String imsi;
	public final int operator;
	public final String imei;
	public final String wlan;
	
	public DeviceInfo(final Context context) {
    	final TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// SIM fields are read only when the SIM reports ready; otherwise they are null and the
		// operator is OPERATOR_UNKNOWN, while the device ID and Wi-Fi MAC are read either way.
		if (phoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			imsi = phoneManager.getSubscriberId();
			iccid = phoneManager.getSimSerialNumber();
			final String op = phoneManager.getSimOperator();
			// The operator string is matched against fixed code lists; anything unmatched maps to
			// OPERATOR_UNKNOWN.
			if (op.equals("46000") || op.equals("46002") || op.equals("46007")) {
				operator = OPERATOR_CHINA_MOBILE;
			} else if (op.equals("46001") || op.equals("46006")) {
				operator = OPERATOR_CHINA_UNICOM;
			} else if (op.equals("46003") || op.equals("46005")) {
				operator = OPERATOR_CHINA_TELECOM;
			} else operator = OPERATOR_UNKNOWN;
		} else {
			iccid = null;
			imsi = null;
			operator = OPERATOR_UNKNOWN;
		}
		imei = phoneManager.getDeviceId();
		final WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		wlan = wifiInfo == null ? null : wifiInfo.getMacAddress();
    }
	
	public String getLocation() {
		return PhoneRegion.getLocation(iccid, operator);
	}
}
