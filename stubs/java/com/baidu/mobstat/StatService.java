// Stand-in for the Baidu Mobile Statistics SDK's StatService (the SDK jar is not in any registry): records nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
