/*
 * Draws an endless strip of the current action's frames inside the component's rectangle, either
 * panning across them (left, right, up, down) or zooming through them (forward, backward). The
 * constructor reads step, threshold, center and direction from the element's attributes. On each
 * call, draw picks one go method, which paints the visible frames and, while playing, moves the
 * shared position forward by one step. That position is currentFrameIndex plus currentFrameOffset
 * for panning, or the zOffset pair for zooming. Each method fires onCartoonScrolledAt when the
 * position comes near a value in a frame's reportScroll, then passes the frames it drew to the
 * action's destroyPartially.
 */
package torsalor.cartoon.component;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

import torsalor.cartoon.Action;
import torsalor.cartoon.Parser;
import torsalor.cartoon.TagName;
import torsalor.core.utilities.Utilities;
import torsalor.xml.XmlElement;

/**
 * Frames are taken from getCurrentAction's list and treated as a ring: every index that runs past
 * either end wraps to the other end.
 */
public class Scrolling extends Cartoon {
	
	/**
	 * Values for direction; draw compares against them, and any value it does not recognize is
	 * handled as DIRECTION_LEFT.
	 */
	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;
	public static final int DIRECTION_LEFT = 2;
	public static final int DIRECTION_RIGHT = 3;
	public static final int DIRECTION_FORWARD = 4;
	public static final int DIRECTION_BACKWARD = 5;
	/**
	 * Stays DIRECTION_RIGHT when the element has no direction attribute.
	 */
	public int direction = DIRECTION_RIGHT;
	
	/**
	 * Pivot for the zoom scale in forward and backward mode, in canvas coordinates as passed to
	 * Matrix.postScale.
	 */
	public int centerX = 0;
	public int centerY = 0;
	
	/**
	 * In panning modes, the pixels moved per playing draw. In zooming modes, each playing draw
	 * multiplies or divides the scale by 1 + step. With the default of 30, the scale grows 31
	 * times per draw.
	 */
	public float step = 30;
	/**
	 * Starting scale of the incoming frame when zooming forward, or its reciprocal when zooming
	 * backward. With the default 0.05, backward mode starts the incoming frame at 20.
	 */
	public float threshold = 0.05f;
	
	public Scrolling(Parser parser, XmlElement element) {
		super(parser, element);
		
		// Without attributes, the field defaults stay and zOffset stays null; this is harmless
		// because the default direction is a panning one that never reads zOffset.
		if (element == null || element.attributes == null) return;

        this.step = Utilities.getFloat(element.attributes.get(TagName.ATTR_CARTOON_STEP), step);
        this.threshold = Utilities.getFloat(element.attributes.get(TagName.ATTR_CARTOON_THRESHOLD), threshold);
        
        final String center = element.attributes.get(TagName.ATTR_CARTOON_CENTER);
        // Reads exactly two integers, x then y; when the result is null, the center keeps its
        // previous value of 0,0.
        final int[] centerArray = Utilities.getIntArray(center, 2, 0);
        if (centerArray != null) {
        	this.centerX = centerArray[0];
        	this.centerY = centerArray[1];
        }
      
        // Must run after threshold is parsed, because the zooming branches build zOffset from it.
        final String direction = element.attributes.get(TagName.ATTR_CARTOON_DIRECTION);
        if (direction != null) {
        	if (direction.equalsIgnoreCase("forward")) {
        		this.direction = DIRECTION_FORWARD;
        		// Index 0 is the scale of the frame being left (starting at full size); index 1 is
        		// the scale of the incoming frame (starting at threshold).
        		zOffset = new float[]{1f, threshold};
        	} else if (direction.equalsIgnoreCase("backward")) {
        		this.direction = DIRECTION_BACKWARD;
        		// Backward mode starts the incoming frame enlarged, for example 1 / 0.05 = 20, and
        		// shrinks it toward 1.
        		zOffset = new float[]{1f, 1f / threshold};
        	} else if (direction.equalsIgnoreCase("up")) {
        		this.direction = DIRECTION_UP;
        	} else if (direction.equalsIgnoreCase("down")) {
        		this.direction = DIRECTION_DOWN;
        	} else if (direction.equalsIgnoreCase("right")) {
        		this.direction = DIRECTION_RIGHT;
        	} else {
        		this.direction = DIRECTION_LEFT;
        	}
        }
	}

	/**
	 * Left empty, so this component loads no actions of its own here.
	 */
	@Override public void loadActions() {

	}
	
	/**
	 * Pixel offset into the frame at currentFrameIndex where the visible area begins: horizontal
	 * for left and right, vertical for up and down.
	 */
	private float currentFrameOffset = 0;
	/**
	 * Shared by all six modes: the frame currently shown, or the frame being zoomed away from.
	 */
	private int currentFrameIndex = 0;
	
	/**
	 * Only created for forward and backward, so goForward and goBackward depend on direction
	 * having been set to one of those in the constructor.
	 */
	private float[] zOffset;
	/**
	 * Draws the current frame at scale zOffset[0], then the following frame over it at zOffset[1],
	 * both clipped to position.rect.
	 */
	private void goForward(Canvas canvas) {
		final Action act = getCurrentAction();
    	if (act == null) return;
		// Both scales grow together only while playing; when paused, the same picture is redrawn.
		if (isPlaying()) zOffset[0] = zOffset[0] * (1 + step);
		if (isPlaying()) zOffset[1] = zOffset[1] * (1 + step);
		// Once the incoming frame reaches full size, it becomes the current frame and a new
		// incoming frame starts small again. Example: with step 0.1 and threshold 0.05, 0.05 ×
		// 1.1^n first reaches 1 at n = 32 draws.
		if (zOffset[1] >= 1) {
			zOffset[0] = 1;
			zOffset[1] = threshold;
			currentFrameIndex += 1;
			if (currentFrameIndex > act.list.size() - 1) currentFrameIndex = 0;
		}
		final Action.Frame frame = act.list.get(currentFrameIndex);
    	if (frame == null) return;
    	// A report fires when the scale is within 0.01 of a listed value, passing the component
    	// id, action id, frame index, actual scale and target value.
    	if (frame.reportScroll != null) {
    		for (int i = 0; i < frame.reportScroll.length; i++) {
				float r = frame.reportScroll[i];
				if (Math.abs(r - zOffset[0]) <= 0.01) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(currentFrameIndex), String.valueOf(zOffset[0]), String.valueOf(r)});
			}
    	}
    	int nextFrameIndex = currentFrameIndex + 1;
		if (nextFrameIndex > act.list.size() - 1) nextFrameIndex = 0;
		final Action.Frame nextFrame = act.list.get(nextFrameIndex);
    	if (nextFrame == null) return;
    	if (nextFrame.reportScroll != null) {
    		for (int i = 0; i < nextFrame.reportScroll.length; i++) {
				float r = nextFrame.reportScroll[i];
				if (Math.abs(r - zOffset[1]) <= 0.01) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(nextFrameIndex), String.valueOf(zOffset[1]), String.valueOf(r)});
			}
    	}
		// The clip keeps enlarged frames from spilling outside the component's rectangle.
		Path path = new Path();
		path.addRect(position.rect.left, position.rect.top, position.rect.right, position.rect.bottom, Path.Direction.CW);
		final int saveCount = canvas.getSaveCount();
		try {
			Matrix matrix = new Matrix();
			matrix.postScale(zOffset[0], zOffset[0], centerX, centerY);
			// The save and restore around each draw keep one frame's scale and clip from affecting
			// the next draw.
			canvas.save();
			canvas.clipPath(path);
			canvas.concat(matrix);
			frame.load();
			canvas.drawBitmap(frame.bitmap, new Rect(0, 0, frame.frameWidth, frame.frameHeight), new Rect(position.rect.left, position.rect.top, position.rect.right, position.rect.bottom), null);
			canvas.restore();
			matrix.reset();
			matrix.postScale(zOffset[1], zOffset[1], centerX, centerY);
			canvas.save();
			canvas.clipPath(path);
			canvas.concat(matrix);
			nextFrame.load();
			canvas.drawBitmap(nextFrame.bitmap, new Rect(0, 0, nextFrame.frameWidth, nextFrame.frameHeight), new Rect(position.rect.left, position.rect.top, position.rect.right, position.rect.bottom), null);
			canvas.restore();
		} catch (Exception e) {
			final String msg = "Scrolling Cartoon running error:" + e.getLocalizedMessage();
			parser.logListener.run(parser.context, parser.browser, 1, msg);
			canvas.restoreToCount(saveCount);
		}
		// The contains check keeps a single-frame action, where frame and nextFrame are the same
		// object, from being listed twice.
		ArrayList<Action.Frame> usedFrame = new ArrayList<Action.Frame>();
		usedFrame.add(frame);
		if (!usedFrame.contains(nextFrame)) usedFrame.add(nextFrame);
		act.destroyPartially(usedFrame);
	}
	
	/**
	 * Zooms in reverse: the previous frame starts large at zOffset[1] and shrinks to 1, while the
	 * current frame at zOffset[0] shrinks below full size.
	 */
	private void goBackward(Canvas canvas) {
		final Action act = getCurrentAction();
    	if (act == null) return;
    	if (isPlaying()) zOffset[0] = zOffset[0] / (1 + step);
		if (isPlaying()) zOffset[1] = zOffset[1] / (1 + step);
		// When the incoming frame has shrunk to full size, it becomes current, and the index steps
		// back with wrap-around.
		if (zOffset[1] <= 1) {
			zOffset[0] = 1;
			zOffset[1] = 1 / threshold;
			currentFrameIndex -= 1;
			if (currentFrameIndex < 0) currentFrameIndex = act.list.size() - 1;
		}
		
		final Action.Frame frame = act.list.get(currentFrameIndex);
    	if (frame == null) return;
    	if (frame.reportScroll != null) {
    		for (int i = 0; i < frame.reportScroll.length; i++) {
				float r = frame.reportScroll[i];
				if (Math.abs(r - zOffset[0]) <= 0.01) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(currentFrameIndex), String.valueOf(zOffset[0]), String.valueOf(r)});
			}
    	}
		// The incoming frame is the one before the current one, wrapping from index 0 to the last
		// frame.
		int nextFrameIndex = currentFrameIndex - 1;
		if (nextFrameIndex < 0) nextFrameIndex = act.list.size() - 1;
		final Action.Frame nextFrame = act.list.get(nextFrameIndex);
    	if (nextFrame == null) return;
    	if (nextFrame.reportScroll != null) {
    		for (int i = 0; i < nextFrame.reportScroll.length; i++) {
				float r = nextFrame.reportScroll[i];
				if (Math.abs(r - zOffset[1]) <= 0.01) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(nextFrameIndex), String.valueOf(zOffset[1]), String.valueOf(r)});
			}
    	}
		Path path = new Path();
		path.addRect(position.rect.left, position.rect.top, position.rect.right, position.rect.bottom, Path.Direction.CW);
		final int saveCount = canvas.getSaveCount();
		try {
			// The enlarged previous frame is drawn first, so the shrinking current frame appears
			// on top of it.
			Matrix matrix = new Matrix();
			matrix.postScale(zOffset[1], zOffset[1], centerX, centerY);
			canvas.save();
			canvas.clipPath(path);
			canvas.concat(matrix);
			nextFrame.load();
			canvas.drawBitmap(nextFrame.bitmap, new Rect(0, 0, nextFrame.frameWidth, nextFrame.frameHeight), new Rect(position.rect.left, position.rect.top, position.rect.right, position.rect.bottom), null);
			canvas.restore();
			matrix.reset();
			matrix.postScale(zOffset[0], zOffset[0], centerX, centerY);
			canvas.save();
			canvas.clipPath(path);
			canvas.concat(matrix);
			frame.load();
			canvas.drawBitmap(frame.bitmap, new Rect(0, 0, frame.frameWidth, frame.frameHeight), new Rect(position.rect.left, position.rect.top, position.rect.right, position.rect.bottom), null);
			canvas.restore();
		} catch (Exception e) {
			final String msg = "Scrolling Cartoon running error:" + e.getLocalizedMessage();
			parser.logListener.run(parser.context, parser.browser, 1, msg);
			canvas.restoreToCount(saveCount);
		}
		ArrayList<Action.Frame> usedFrame = new ArrayList<Action.Frame>();
		usedFrame.add(frame);
		if (!usedFrame.contains(nextFrame)) usedFrame.add(nextFrame);
		act.destroyPartially(usedFrame);
	}
	
	/**
	 * Fills the rectangle's width left to right with consecutive frames, starting
	 * currentFrameOffset pixels into the current frame. While playing, it moves that offset
	 * forward by step, so the picture moves left.
	 */
	private void goLeft(final Canvas canvas) {
		final Action act = getCurrentAction();
    	if (act == null) return;
    	int width = position.rect.width();
    	boolean goNext = false;
    	// The target position after this draw. It is walked across frame widths during the fill
    	// loop below.
    	float nextFrameOffset = currentFrameOffset + step;
    	int index = currentFrameIndex;
    	boolean first = true;
    	ArrayList<Action.Frame> usedFrame = new ArrayList<Action.Frame>();
    	while (width > 0) {
    		final Action.Frame frame = act.list.get(index);
        	if (frame != null) {
        		try {
                    int left = 0;
                    if (first) {
                    	first = false;
                    	// Only the first frame is cropped on its left side; every later frame is
                    	// drawn from its left edge, x = 0.
                    	left = (int)currentFrameOffset;	
                    	if (frame.reportScroll != null) {
                    		for (int i = 0; i < frame.reportScroll.length; i++) {
                				int r = (int) frame.reportScroll[i];
                				// Here the report window is inclusive, fired when the offset is
                				// within floor(step / 2) pixels of a listed value; the other
                				// panning modes use a strict comparison.
                				if (Math.abs(r - left) <= Math.floor(step / 2)) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(index), String.valueOf(left), String.valueOf(r)});
                			}
                    	}
                    }
                    
                    // The destination starts where the already filled pixels end, which is the
                    // rectangle's width minus what is still left to fill.
                    final Rect realRect = new Rect(position.rect.left + position.rect.width() - width, position.rect.top, 
                                                               0, position.rect.bottom);
                    
                    // Worked example with a 100-pixel rectangle, 80-pixel frames and offset 30.
                    // The first frame covers source 30..80, leaving 50 pixels. The second frame
                    // brings width to -30, so its right edge becomes 80 - 30 = 50.
                    width -= frame.frameWidth - left;
                    final int right = (width > 0) ? frame.frameWidth : (frame.frameWidth + width);
                    
                    realRect.right = realRect.left + (right - left);
                    
                    frame.load();
                    if (!usedFrame.contains(frame)) usedFrame.add(frame);
                    canvas.drawBitmap(
                            frame.bitmap, 
                            new Rect(left, 0, right, frame.frameHeight), 
                            realRect, 
                            null
                    );
                    
                    // Example with offset 30, step 30 and 80-pixel frames: 60 is less than 80, so
                    // the index stays and the offset becomes 60. A target of 90 would subtract 80
                    // and land at 10 in the next frame drawn.
                    if (isPlaying() && !goNext) {
                        if (nextFrameOffset >= frame.frameWidth) {
                        	nextFrameOffset -= frame.frameWidth;
                        } else {
                        	currentFrameIndex = index;
                        	currentFrameOffset = nextFrameOffset;
                        	goNext = true;
                        }
                    }
        		} catch (Exception e) {
        			final String msg = "Scrolling Cartoon running error:" + e.getLocalizedMessage();
        			parser.logListener.run(parser.context, parser.browser, 1, msg);
        		}
        	}
        	index += 1;
			if (index > act.list.size() - 1) index = 0;
    	}
    	act.destroyPartially(usedFrame);
	}
	
	/**
	 * Fills the width the same way as goLeft, but moves the offset backward by step after drawing,
	 * so the picture moves right.
	 */
	private void goRight(final Canvas canvas) {
		final Action act = getCurrentAction();
    	if (act == null) return;
    	// Normalizes a negative offset by stepping back through earlier frames. Example: an offset
    	// of -20 with 80-pixel frames moves back one frame and becomes 60. Null frames add
    	// nothing, and the loop keeps moving back.
    	while (currentFrameOffset < 0) {
    		currentFrameIndex -= 1;
    		if (currentFrameIndex < 0) currentFrameIndex = act.list.size() - 1;
    		final Action.Frame preFrame = act.list.get(currentFrameIndex);
    		if (preFrame != null) currentFrameOffset += preFrame.frameWidth;
    	}
    	int width = position.rect.width();
    	int index = currentFrameIndex;
    	boolean first = true;
    	ArrayList<Action.Frame> usedFrame = new ArrayList<Action.Frame>();
    	while (width > 0) {
    		final Action.Frame frame = act.list.get(index);
        	if (frame != null) {
        		try {
                    int left = 0;
                    if (first) {
                    	first = false;
                    	left = (int)currentFrameOffset;	
                    	if (frame.reportScroll != null) {
                    		for (int i = 0; i < frame.reportScroll.length; i++) {
                				int r = (int) frame.reportScroll[i];
                				if (Math.abs(r - left) < Math.floor(step / 2)) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(index), String.valueOf(left), String.valueOf(r)});
                			}
                    	}
                    }
                    
                    final Rect realRect = new Rect(position.rect.left + position.rect.width() - width, position.rect.top, 
						                                       0, position.rect.bottom);
                    
                    width -= frame.frameWidth - left;
                    final int right = (width > 0) ? frame.frameWidth : (frame.frameWidth + width);
                    
                    realRect.right = realRect.left + (right - left);
                    
                    frame.load();
                    if (!usedFrame.contains(frame)) usedFrame.add(frame);
                    canvas.drawBitmap(
                            frame.bitmap, 
                            new Rect(left, 0, right, frame.frameHeight), 
                            realRect, 
                            null
                    );
        		} catch (Exception e) {
        			final String msg = "Scrolling Cartoon running error:" + e.getLocalizedMessage();
        			parser.logListener.run(parser.context, parser.browser, 1, msg);
        		}
        	}
        	index += 1;
			if (index > act.list.size() - 1) index = 0;
    	}
    	// Only the offset changes here; the loop above on the next draw turns a negative value
    	// into an earlier frame.
    	if (isPlaying()) currentFrameOffset -= step;
    	act.destroyPartially(usedFrame);
	}

	/**
	 * The vertical counterpart of goLeft: frames are stacked top to bottom, cropped from
	 * currentFrameOffset in the first frame, and the offset moves forward by step while playing.
	 */
	private void goUp(final Canvas canvas) {
		final Action act = getCurrentAction();
    	if (act == null) return;
    	int height = position.rect.height();
    	boolean goNext = false;
    	float nextFrameOffset = currentFrameOffset + step;
    	int index = currentFrameIndex;
    	boolean first = true;
    	ArrayList<Action.Frame> usedFrame = new ArrayList<Action.Frame>();
    	while (height > 0) {
    		final Action.Frame frame = act.list.get(index);
        	if (frame != null) {
        		try {
                    int top = 0;
                    if (first) {
                    	first = false;
                    	top = (int)currentFrameOffset;
                    	if (frame.reportScroll != null) {
                    		for (int i = 0; i < frame.reportScroll.length; i++) {
                				int r = (int)frame.reportScroll[i];
                				if (Math.abs(r - top) < Math.floor(step / 2)) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(index), String.valueOf(top), String.valueOf(r)});
                			}
                    	}
                    }
                    
                    final Rect realRect = new Rect(position.rect.left, position.rect.top + position.rect.height() - height, 
						                                       position.rect.right, 0);

                    
                    // The remaining height shrinks by the visible part of this frame; a negative
                    // result means only frameHeight + height rows of this frame fit.
                    height -= frame.frameHeight - top;
                    final int bottom = (height > 0) ? frame.frameHeight : (frame.frameHeight + height);
                    
                    realRect.bottom = realRect.top + (bottom - top);
                    
                    frame.load();
                    if (!usedFrame.contains(frame)) usedFrame.add(frame);
                    canvas.drawBitmap(
                            frame.bitmap, 
                            new Rect(0, top, frame.frameWidth, bottom), 
                            realRect, 
                            null
                    );
                    
                    // The current frame advances to the first frame drawn where the remaining
                    // target offset fits inside its height.
                    if (isPlaying() && !goNext) {
                        if (nextFrameOffset >= frame.frameHeight) {
                        	nextFrameOffset -= frame.frameHeight;
                        } else {
                        	currentFrameIndex = index;
                        	currentFrameOffset = nextFrameOffset;
                        	goNext = true;
                        }
                    }
        		} catch (Exception e) {
        			final String msg = "Scrolling Cartoon running error:" + e.getLocalizedMessage();
        			parser.logListener.run(parser.context, parser.browser, 1, msg);
        		}
        	}
        	index += 1;
			if (index > act.list.size() - 1) index = 0;
    	}
    	act.destroyPartially(usedFrame);
	}
	
	/**
	 * The vertical counterpart of goRight: the offset decreases by step after each playing draw,
	 * and a negative offset is rolled back into earlier frames before drawing.
	 */
	private void goDown(final Canvas canvas) {
		final Action act = getCurrentAction();
    	if (act == null) return;
    	while (currentFrameOffset < 0) {
    		currentFrameIndex -= 1;
    		if (currentFrameIndex < 0) currentFrameIndex = act.list.size() - 1;
    		final Action.Frame preFrame = act.list.get(currentFrameIndex);
    		if (preFrame != null) currentFrameOffset += preFrame.frameHeight;
    	}
    	int height = position.rect.height();
    	int index = currentFrameIndex;
    	boolean first = true;
    	ArrayList<Action.Frame> usedFrame = new ArrayList<Action.Frame>();
    	while (height > 0) {
    		final Action.Frame frame = act.list.get(index);
        	if (frame != null) {
        		try {
                    int top = 0;
                    if (first) {
                    	first = false;
                    	top = (int)currentFrameOffset;
                    	if (frame.reportScroll != null) {
                    		for (int i = 0; i < frame.reportScroll.length; i++) {
                				int r = (int) frame.reportScroll[i];
                				if (Math.abs(r - top) < Math.floor(step / 2)) parser.browser.eventList.run("onCartoonScrolledAt", new String[]{getId(), act.id, String.valueOf(index), String.valueOf(top), String.valueOf(r)});
                			}
                    	}
                    }
                    
                    final Rect realRect = new Rect(position.rect.left, position.rect.top + position.rect.height() - height, 
						                                       position.rect.right, 0);

                    
                    height -= frame.frameHeight - top;
                    final int bottom = (height > 0) ? frame.frameHeight : (frame.frameHeight + height);
                    
                    realRect.bottom = realRect.top + (bottom - top);
                    
                    frame.load();
                    if (!usedFrame.contains(frame)) usedFrame.add(frame);
                    canvas.drawBitmap(
                            frame.bitmap, 
                            new Rect(0, top, frame.frameWidth, bottom), 
                            realRect, 
                            null
                    );
        		} catch (Exception e) {
        			final String msg = "Scrolling Cartoon running error:" + e.getLocalizedMessage();
        			parser.logListener.run(parser.context, parser.browser, 1, msg);
        		}
        	}
        	index += 1;
			if (index > act.list.size() - 1) index = 0;
    	}
    	// A decrease past zero is resolved at the start of the next call by the loop that walks
    	// back through frames.
    	if (isPlaying()) currentFrameOffset -= step;
    	act.destroyPartially(usedFrame);
	}
	
	/**
	 * Nothing is drawn, and the position does not move, while the component is invisible; each
	 * visible call draws one frame's worth of motion.
	 */
	@Override public void draw(final Canvas canvas) {
		if (!visible) return;
    	if (direction == DIRECTION_UP) {
    		goUp(canvas);
    	} else if (direction == DIRECTION_DOWN) {
    		goDown(canvas);
    	} else if (direction == DIRECTION_FORWARD) {
    		goForward(canvas);
    	} else if (direction == DIRECTION_BACKWARD) {
    		goBackward(canvas);
    	} else if (direction == DIRECTION_RIGHT) {
    		goRight(canvas);
    	} else {
    		goLeft(canvas);
    	}
	}

}
