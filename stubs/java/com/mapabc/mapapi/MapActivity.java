// Stand-in for the MapABC map SDK's MapActivity (the SDK jar is not in any registry): a plain Activity.
package com.mapabc.mapapi;

import android.app.Activity;

public class MapActivity extends Activity {
}
