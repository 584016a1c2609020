/*
 * Holds the apps that share one frame number and builds an AppMenu from them on request.
 */
package torsalor.up.apps;

import java.util.ArrayList;

import torsalor.up.UpLayout;
import torsalor.up.storage.App;

public class AppFrame {
	public final int frame;
	public final ArrayList<App> list;

	public AppFrame(final int frame) {
		this.frame = frame;
		list = new ArrayList<App>();
	}

	public void add(final App app) {
		list.add(app);
	}

	public AppMenu getLayout(final UpLayout layout) {
		return new AppMenu(layout, frame, list);
	}
}
