/*
 * Holds the auto-login flag, stored as the text "true" or "false" in field a of a Common record
 * under the key "settings". The constructor loads it only for a ready user, reading any other text
 * as false, while save always writes it.
 */
package torsalor.up.user;

import torsalor.up.storage.Common;

public class UpSettings {
	
	public final static String KEY = "settings";
	
	public boolean isAutoLogin = false;
	
	private final User mUser;
	
	public UpSettings(final User UpUser) {
		mUser = UpUser;
		if (mUser.isReady()) {
			Common setting = new Common(UpUser, KEY);
			setting.query();
			isAutoLogin = setting.a.equals("true");
		}
	}
	
	public void save() {
		Common setting = new Common(mUser, KEY);
		setting.a = (isAutoLogin ? "true" : "false");
		setting.update();
	}
	
}
