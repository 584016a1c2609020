/*
 * Places apps on a paged grid where each frame has 3 rows by 4 columns. One lookup returns the app
 * stored at a given cell. The other proposes the next empty cell by striking occupied cells from a
 * fresh 12-cell list for each frame.
 */
package torsalor.up.apps;

import android.graphics.Point;

import java.util.ArrayList;

import torsalor.up.storage.App;

public class AppPosition {
	
	public int frame = -1;
	public int row = -1;
	public int column = -1;

	public AppPosition(int frame, int row, int column) {
		this.frame = frame;
		this.row = row;
		this.column = column;
	}
	
	/**
	 * Linear scan that returns the first app whose frame, row and column all match, or null when
	 * none does.
	 */
	public static App find(App[] apps, AppPosition position) {
		for (int i = 0; i < apps.length; i++) {
			if (apps[i].frame == position.frame &&
					apps[i].row == position.row &&
					apps[i].column == position.column) {
				return apps[i];
			}
		}
		return null;
	}
	
	// Returns the first free cell of a 3x4 grid, frame by frame, or the start of the next frame when all are full.
	public static AppPosition find(App[] apps) {
		try {
			if (apps.length == 0) return new AppPosition(0, 0, 0);
			ArrayList<Point> map = getMap();
			// Frames are compared only with the previous run, so apps of one frame must be
			// adjacent in the array.
			int currentFrame = apps[0].frame;
			for (int i = 0; i < apps.length; i++) {
				if (currentFrame == apps[i].frame) {
					removePointFromMap(map, new Point(apps[i].row, apps[i].column));
				} else {
					// Example: twelve apps filling frame 0, then one app at frame 1 (0,0). The
					// frame change resets the map, and the search ends with (1,0,1).
					if (map.size() > 0) {
						Point p = map.get(0);
						return new AppPosition(currentFrame, p.x, p.y);
					} else {
						map = getMap();
						currentFrame = apps[i].frame;
						removePointFromMap(map, new Point(apps[i].row, apps[i].column));
					}
				}
			}
			if (map.size() > 0) {
				Point p = map.get(0);
				return new AppPosition(currentFrame, p.x, p.y);
			} else {
				return new AppPosition(currentFrame + 1, 0, 0);
			}
		} catch (Exception ex) {
			// Any failure, such as a null array or a null entry, yields null instead of a
			// position.
			return null;
		}
	}
	
	private static ArrayList<Point> getMap() {
		ArrayList<Point> rtn = new ArrayList<Point>();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 4; j++) {
				rtn.add(new Point(i, j));
			}
		}
		return rtn;
	}
	
	private static void removePointFromMap(ArrayList<Point> map, Point point) {
		for (int i = 0; i < map.size(); i++) {
			Point tmp = map.get(i);
			if (tmp.x == point.x && tmp.y == point.y) {
				map.remove(tmp);
				return;
			}
		}
	}
	
}
