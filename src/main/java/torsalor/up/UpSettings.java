/*
 * Keeps one auto-login flag for a user, stored as the text "true" or "false" in a Common item
 * keyed "settings". The constructor reads the flag only when the user is ready, and save writes
 * the current value back.
 */
package torsalor.up;

import torsalor.up.storage.Common;
import torsalor.up.user.User;

public class UpSettings {
    
    public static final String KEY = "settings";
    public boolean isAutoLogin = false;
    private final User mUser;
    
    public UpSettings(final User user) { 
        mUser = user;
        if (user.isReady()) {
            final Common item = new Common(user, KEY);
            item.query();
            isAutoLogin = item.value.equals("true");
        }
    }
    
    public void save() {
        final Common item = new Common(mUser, KEY);
        item.value = (isAutoLogin) ? "true" : "false";
        item.update();
    }

}
