/*
 * Splits the user's app array into AppFrames, one per run of equal frame numbers, then appends one
 * empty frame numbered after the last.
 */
package torsalor.up.apps;

import java.util.ArrayList;

import torsalor.up.UpLayout;
import torsalor.up.storage.App;

public class AppFrameSet {
	public final App[] apps;
	private final ArrayList<AppFrame> list;

	public AppFrameSet(final UpLayout layout) {
		this.apps = new App(layout.user).getArray();
		this.list = new ArrayList<AppFrame>();
		AppFrame frame = null;
		// Only adjacent equal numbers are grouped: frames [0,0,1] give frame 0 with two apps and
		// frame 1 with one.
		for (int i = 0; i < apps.length; i++) {
			if (frame == null) {
				frame = new AppFrame(apps[i].frame);
			} else if (frame.frame != apps[i].frame) {
				list.add(frame);
				frame = new AppFrame(apps[i].frame);
			}
			frame.add(apps[i]);
		}
		if (frame != null) {
			list.add(frame);
		}
		// The trailing empty frame gets the last app's frame plus one, or 0 when there are no
		// apps, so size() is at least 1.
		final int frameNumber = apps.length == 0 ? 0 : apps[apps.length - 1].frame + 1;
		list.add(new AppFrame(frameNumber));
	}

	public int size() {
		return list.size();
	}

	public AppMenu getLayout(final UpLayout layout, final int i) {
		// An index past the end returns null instead of throwing.
		if (i > list.size() - 1) {
			return null;
		}
		return list.get(i).getLayout(layout);
	}

	/**
	 * Returns the position of the first frame with that number, or -1 when none matches.
	 */
	public int getIndex(final int frame) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).frame == frame) {
				return i;
			}
		}
		return -1;
	}

}
