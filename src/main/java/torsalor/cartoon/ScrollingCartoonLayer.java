/*
 * Scrolls an image endlessly inside a rectangle as one layer of a cartoon. setStyle must run
 * before getUnits, because getUnits reads the stored StyleSheet and the geometry, direction,
 * speed, repeat, delay and auto-hide values copied from it. Each getUnits call is one frame: it
 * lazily builds the scaled source bitmap, advances the scroll offset, and returns a single
 * CartoonUnit holding a newly drawn frame. The layer's visibility lives in style.visibility, which
 * getUnits both reads and rewrites as it counts down or hides itself. destroy releases the cached
 * source bitmap.
 */
package torsalor.cartoon;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;

import torsalor.core.style.TorsalorDrawable;
import torsalor.core.style.StyleSheet;
import torsalor.core.utilities.Utilities;

public class ScrollingCartoonLayer implements Cartoon{
	
	private static int DIRECTION_UP=0;
	private static int DIRECTION_DOWN=1;
	private static int DIRECTION_LEFT=2;
	private static int DIRECTION_RIGHT=3;
	
	private String id=null;
	private StyleSheet style=null;
	private Dialog mDialog=null;
	private Drawable background=null;
	
	private int top=0;
	private int left=0;
	private int width=-1;
	private int height=-1;
	private int zIndex=0;
	private int repeat=0;
	private int delay=0;
	/**
	 * -1 means never hide, 0 means hide at once, and a positive value is a delay in milliseconds
	 * passed to Handler.postDelayed; hideSelfOnFinish uses the same scheme.
	 */
	private int hideWindowOnFinish=-1;
	private int hideSelfOnFinish=-1;
	private int direction=DIRECTION_RIGHT;
	/**
	 * Pixels the offset moves per getUnits call.
	 */
	private int speed=30;
	
	private Bitmap mBitmap=null;
	private int currentDelay=0;
	private int currentRepeat=0;
	/**
	 * Offset into mBitmap along the scroll axis; the wrapping in getUnits keeps it between 0 and
	 * the bitmap's length on that axis.
	 */
	private int mCurrentPosition=0;
	
	private boolean selfToBeHide=false;
	private boolean windowToBeHide=false;
	
	/**
	 * Scales a BitmapDrawable so its size across the scroll axis matches the area and keeps its
	 * aspect ratio. For example, a 200x100 image scrolling up in a 400-wide area gets scale 2 and
	 * becomes 400x200. The original bitmap is recycled after scaling. Any other drawable is
	 * rendered at exactly w by h.
	 */
	private static Bitmap getBitmap(Drawable drawable,int direction,int w,int h){
		if(drawable==null){
			return null;
		}else if(drawable instanceof BitmapDrawable){
			Bitmap oBitmap=((BitmapDrawable)drawable).getBitmap();
			int newWidth=w;
			int newHeight=h;
			if(direction==DIRECTION_UP || direction==DIRECTION_DOWN){
				float scale=(float)w/(float)oBitmap.getWidth();
				newHeight=(int)((float)oBitmap.getHeight()*scale);
			}else{
				float scale=(float)h/(float)oBitmap.getHeight();
				newWidth=(int)((float)oBitmap.getWidth()*scale);
			}
			Bitmap bitmap=Bitmap.createScaledBitmap(oBitmap, newWidth, newHeight, false);
			oBitmap.recycle();
			return bitmap;
		}else{
			Bitmap bitmap=Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}
	}
	
	@Override
	public void setStyle(StyleSheet style){
		this.style=style;
		this.top=style.getTop();
		this.left=style.getLeft();
		this.width=style.getWidth();
		this.height=style.getHeight();
		if(style.mode.equalsIgnoreCase("up")){
			direction=DIRECTION_UP;
		}else if(style.mode.equalsIgnoreCase("down")){
			direction=DIRECTION_DOWN;
		}else if (style.mode.equalsIgnoreCase("left")){
			direction=DIRECTION_LEFT;
		}else{
			direction=DIRECTION_RIGHT;
		}
		this.speed=Utilities.getInt(style.speed, 30);
		this.zIndex=Utilities.getInt(style.z_index, 0);
		this.repeat=Utilities.getInt(style.repeat, 0);
		this.delay=Utilities.getInt(style.delay, 0);
		this.hideSelfOnFinish=Utilities.getInt(style.auto_hide, -1);
		this.hideWindowOnFinish=Utilities.getInt(style.window_auto_hide, -1);
		this.background=TorsalorDrawable.getDrawable(style.mContext, null, style.background_color, null);
	}
	@Override
	public void setId(String id){
		this.id=id;
	}
	@Override
	public void setDialog(Dialog dialog){
		mDialog=dialog;
	}
	@Override
	public void destroy(){
		if(mBitmap!=null){
			mBitmap.recycle();
		}
		background=null;
	}
	@Override
	public String getId(){
		return id;
	}
	@Override
	public int getZIndex(){
		return zIndex;
	}
	@Override
	public ArrayList<CartoonUnit> getUnits(CartoonView view){
		if(style.visibility.equalsIgnoreCase("visible")){
			// Every frame allocates a new bitmap, so the view's auto-recycle flag is switched on
			// before any frame is handed over.
			if(!view.isAutoRecycleBitmap()){
				view.setAutoRecycleBitmap(true);
			}
			// A negative top or left is an offset from the bottom or right edge, so top -50 in an
			// 800-high view gives 750. A width or height of 0 or less uses the full view size.
			final int areaTop=top>=0?top:view.getHeight()+top;
			final int areaLeft=left>=0?left:view.getWidth()+left;
			final int areaWidth=width>0?width:view.getWidth();
			final int areaHeight=height>0?height:view.getHeight();
			if(mBitmap==null){
				Drawable drawable=TorsalorDrawable.getDrawable(view.getContext(), null, style.path, null);
				mBitmap=getBitmap(drawable, direction, areaWidth, areaHeight);
				if(mBitmap==null){
					return null;
				}
			}
			final int bitmapWidth=mBitmap.getWidth();
			final int bitmapHeight=mBitmap.getHeight();
			// A repeat of 0 never ends, because only a positive repeat is compared with the
			// completed wrap count.
			if(repeat>0 && currentRepeat>=repeat){
				if(hideSelfOnFinish==0){
					style.visibility="hidden";
				}else if(hideSelfOnFinish>0 && !selfToBeHide){
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							style.visibility="hidden";
						}
					}, hideSelfOnFinish);
					selfToBeHide=true;
				}
				if(mDialog!=null){
					if(hideWindowOnFinish==0){
						mDialog.dismiss();
					}else if(hideWindowOnFinish>0 && !windowToBeHide){
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								mDialog.dismiss();
							}
						}, hideWindowOnFinish);
						windowToBeHide=true;
					}
				}
				// Returning null here stops drawing at once. A delayed hide keeps returning the
				// frozen frame until the posted task sets the style to hidden.
				if(hideSelfOnFinish==0){
					return null;
				}
			}else if(currentDelay<delay){
				currentDelay++;
			}else{
				// A wrap past either end of the bitmap counts as one finished repeat. With a
				// bitmap width of 500, speed 30 and position 480, moving left gives 510, which
				// wraps to 10 and increments currentRepeat.
				boolean crossBountry=false;
				if(direction==DIRECTION_LEFT){
					mCurrentPosition+=speed;
					if(mCurrentPosition>bitmapWidth){
						mCurrentPosition-=bitmapWidth;
						crossBountry=true;
					}
				}else if(direction==DIRECTION_UP){
					mCurrentPosition+=speed;
					if(mCurrentPosition>bitmapHeight){
						mCurrentPosition-=bitmapHeight;
						crossBountry=true;
					}
				}else if(direction==DIRECTION_RIGHT){
					mCurrentPosition-=speed;
					if(mCurrentPosition<0){
						mCurrentPosition+=bitmapWidth;
						crossBountry=true;
					}
				}else if(direction==DIRECTION_DOWN){
					mCurrentPosition-=speed;
					if(mCurrentPosition<0){
						mCurrentPosition+=bitmapHeight;
						crossBountry=true;
					}
				}else{
					return null;
				}
				if(crossBountry){
					currentRepeat++;
				}
			}
			try{
				Bitmap rtn=Bitmap.createBitmap(areaWidth, areaHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas=new Canvas(rtn);
				if(background!=null){
					background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					background.draw(canvas);
				}
				// When the visible window runs past the end of the bitmap, the frame is drawn in
				// two pieces: the tail of the image, then its start. For example, with a bitmap
				// width of 500, an area width of 300 and position 400, source 400..500 goes to
				// target 0..100 and source 0..200 fills target 100..300.
				if(direction==DIRECTION_UP || direction==DIRECTION_DOWN){
					if(mCurrentPosition+areaHeight<bitmapHeight){
						Rect srcRect=new Rect(0,mCurrentPosition,bitmapWidth,mCurrentPosition+areaHeight);
						Rect targetRect=new Rect(0,0,areaWidth,areaHeight);
						canvas.drawBitmap(mBitmap, srcRect, targetRect, null);
					}else{
						Rect srcRect=new Rect(0,mCurrentPosition,bitmapWidth,bitmapHeight);
						Rect targetRect=new Rect(0,0,areaWidth,bitmapHeight-mCurrentPosition);
						canvas.drawBitmap(mBitmap, srcRect, targetRect, null);
						
						Rect srcRect1=new Rect(0,0,bitmapWidth,areaHeight-(bitmapHeight-mCurrentPosition));
						Rect targetRect1=new Rect(0,bitmapHeight-mCurrentPosition,areaWidth,areaHeight);
						canvas.drawBitmap(mBitmap, srcRect1, targetRect1, null);
					}
				}else{
					if(mCurrentPosition+areaWidth<bitmapWidth){
						Rect srcRect=new Rect(mCurrentPosition,0,mCurrentPosition+areaWidth,bitmapHeight);
						Rect targetRect=new Rect(0,0,areaWidth,areaHeight);
						canvas.drawBitmap(mBitmap, srcRect, targetRect, null);
					}else{
						Rect srcRect=new Rect(mCurrentPosition,0,bitmapWidth,bitmapHeight);
						Rect targetRect=new Rect(0,0,bitmapWidth-mCurrentPosition,areaHeight);
						canvas.drawBitmap(mBitmap, srcRect, targetRect, null);
						
						Rect srcRect1=new Rect(0,0,areaWidth-(bitmapWidth-mCurrentPosition),bitmapHeight);
						Rect targetRect1=new Rect(bitmapWidth-mCurrentPosition,0,areaWidth,areaHeight);
						canvas.drawBitmap(mBitmap, srcRect1, targetRect1, null);
					}
				}
				ArrayList<CartoonUnit> list=new ArrayList<CartoonUnit>();
				CartoonUnit unit=new CartoonUnit();
				unit.bitmap=rtn;
				unit.srcRect=null;
				unit.targetRect=new Rect(areaLeft,areaTop,areaLeft+areaWidth,areaTop+areaHeight);
				unit.paint=null;
				list.add(unit);
				return list;
			}catch(Exception e){
				return null;
			}
		}else if(style.visibility.equals("hidden")){
			return null;
		}else{
			// A numeric visibility counts down frames before the layer becomes visible
			final int v=Utilities.getInt(style.visibility, 0);
			// For example, "3" becomes "2", "1" and then "0" over three calls, and the fourth call
			// sets "visible". Each of these calls returns null, so nothing is drawn during the
			// countdown.
			if(v>0){
				style.visibility=""+(v-1);
			}else{
				style.visibility="visible";
			}
			return null;
		}
	}
	
}
