/*
 * Builds one white list row for a media entry: an icon on the left and, beside it, a column with
 * the name, an HTML-rendered description and a line holding a length label, the length text and an
 * optional "more......" link. The constructor lays out the views and wires touch handling. set
 * fills the texts and decides whether the link appears, setDrawable swaps the icon, and
 * setRunnable supplies the tap and long-press actions. While a finger is down, the row and icon
 * background switch to the selected colour, and every touch event is passed to a gesture detector
 * that fires the stored actions.
 */
package torsalor.up.apps.mdc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.browser.Browser;
import torsalor.dialog.PopupWindow;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpRoundRectText;
import torsalor.up.widget.ImageButton;

public class MdcViewerItem extends LinearLayout {
    
    /**
     * Kept so the "more" link can hand a Browser to the popup it opens; every child view is also
     * built with this browser's context.
     */
    private final Browser browser;
    /**
     * These views are public so callers can restyle or read them; set and setDrawable write into
     * them.
     */
    public final ImageButton icon;
    public final TextView name;
    public final TextView desc;
    public final TextView length;
    public final UpRoundRectText more;
    
    public MdcViewerItem(Browser browser) { 
        super(browser.getContext());
        this.browser = browser;
        final Context context = browser.getContext();
        
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP);
        // Raw pixel padding, not scaled, unlike the icon size and the drawable padding in
        // setDrawable.
        setPadding(15, 10, 15, 10);
        setBackgroundColor(Color.WHITE);
        
        //Icon
        int iconSize = (int) UpActivity.scale(96);
        // The icon starts with the video file drawable until setDrawable replaces it. Its
        // round-rect colour is kept equal to the row background, so the touch handling below
        // recolours both together.
        icon = new ImageButton(context, context.getResources().getDrawable(R.drawable.file_video), null);
        icon.setRoundRectColor(Color.WHITE);
        LinearLayout iconLayout = new LinearLayout(context);
        iconLayout.setBackgroundColor(Color.TRANSPARENT);
        iconLayout.setOrientation(LinearLayout.VERTICAL);
        // The row gravity is TOP, so this 15 px vertical padding keeps the icon off the row's top
        // and bottom edges.
        iconLayout.setPadding(0, 15, 0, 15);
        iconLayout.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
        addView(iconLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        //Text
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 0, 10, 0);
        
        //Name
        LinearLayout line = new LinearLayout(context);
        line.setBackgroundColor(Color.TRANSPARENT);
        line.setOrientation(HORIZONTAL);
        name = new TextView(context);
        name.setTextColor(Color.DKGRAY);
        name.setBackgroundColor(Color.TRANSPARENT);
        name.setTextSize(16);
        name.setPadding(0, 0, 10, 0);
        // Weight 1 lets the name take all the width of its line.
        line.addView(name, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        layout.addView(line, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        //Desc
        desc = new TextView(context);
        desc.setTextColor(Color.GRAY);
        desc.setBackgroundColor(Color.TRANSPARENT);
        desc.setTextSize(12);
        desc.setPadding(0, 10, 0, 10);
        layout.addView(desc, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        //Length
        line = new LinearLayout(context);
        line.setBackgroundColor(Color.TRANSPARENT);
        line.setOrientation(HORIZONTAL);
        UpRoundRectText lengthName = new UpRoundRectText(context);
        lengthName.setText(R.string.length);
        lengthName.paint.setColor(Color.parseColor("#4394BC"));
        length = new TextView(context);
        length.setTextColor(Color.LTGRAY);
        length.setBackgroundColor(Color.TRANSPARENT);
        length.setTextSize(12);
        length.setGravity(Gravity.CENTER_VERTICAL);
        length.setPadding(10, 0, 10, 0);
        more = new UpRoundRectText(context);
        more.paint.setColor(Color.parseColor("#4394BC"));
        more.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        more.setText("more......");
        line.addView(lengthName, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        line.addView(length, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Weight 1 gives the link whatever width is left after the label and the length text.
        line.addView(more, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        layout.addView(line, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        // The text column takes all the width the icon column leaves free.
        addView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        
        // The gesture detector's onDown returns false, so this listener returns false on
        // ACTION_DOWN. Being clickable lets the view's own touch handling consume the down event,
        // so the later MOVE, UP and CANCEL events still reach this listener and the detector.
        setClickable(true);
        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener(){
            
            public boolean onDown(MotionEvent e) { return false; }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

            // Every long press vibrates for 25 ms. Only when a long-press action is set does it
            // clear the pressed highlight and then run that action with the triggering event.
            public void onLongPress(MotionEvent event) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(25);
                if (longPressRunnable != null) {
                    MdcViewerItem.this.setBackgroundColor(Color.WHITE);
                    MdcViewerItem.this.icon.setRoundRectColor(Color.WHITE);
                    MdcViewerItem.this.postInvalidate();
                    longPressRunnable.run(event);
                }
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }

            public void onShowPress(MotionEvent e) { }

            // A single tap runs the tap action if one was set. Returning false leaves the event
            // unconsumed by the detector.
            public boolean onSingleTapUp(MotionEvent e) {
                if (runnable != null) runnable.run();
                return false;
            }
            
        });
        setOnTouchListener(new OnTouchListener() {
        	
            // The highlight is set on DOWN and cleared on UP, on CANCEL, or when a MOVE leaves the
            // view's bounds. A finger that moves back inside does not bring the highlight back.
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    MdcViewerItem.this.setBackgroundColor(UpLineLayout.SELECTED_COLOR);
                    MdcViewerItem.this.icon.setRoundRectColor(UpLineLayout.SELECTED_COLOR);
                } else if (action == MotionEvent.ACTION_UP) {
                	MdcViewerItem.this.setBackgroundColor(Color.WHITE);
                	MdcViewerItem.this.icon.setRoundRectColor(Color.WHITE);
                } else if (action == MotionEvent.ACTION_MOVE) {
                	float x = event.getX();
                	float y = event.getY();
                	// The coordinates are relative to the view, so anything below 0 or beyond its
                	// width or height is outside the row.
                	if (x < 0 || x > v.getWidth() || y < 0 || y > v.getHeight()) {
                		MdcViewerItem.this.setBackgroundColor(Color.WHITE);
                    	MdcViewerItem.this.icon.setRoundRectColor(Color.WHITE);
                	}
                } else if (action == MotionEvent.ACTION_CANCEL) {
                	MdcViewerItem.this.setBackgroundColor(Color.WHITE);
                	MdcViewerItem.this.icon.setRoundRectColor(Color.WHITE);
                }
                // The listener's result is whatever the detector reports, so the row's own click
                // handling still runs whenever the detector did not consume the event.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    
    /**
     * Animated drawables get a scaled padding of 20 on each side, and others get 0, so each call
     * also resets whatever padding the previous drawable had.
     */
    public void setDrawable(Drawable iconDrawable, boolean isAnimation) {
    	int padding = 0;
		if (isAnimation) {
			padding = (int) UpActivity.scale(20);
		} 
		icon.setPadding(padding, padding, padding, padding);
		icon.setImageDrawable(iconDrawable);
    }
    
    /**
     * Fills the row for one entry. This method can be called again on the same row, and every
     * branch below overwrites what an earlier call left behind.
     */
    public void set(String nameStr, String lengthStr, String descStr, final String url) {
    	if (url != null && !url.trim().equals("") && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
			more.setClickRunnable(new Runnable() {
				public void run() {
					// Each click creates a new popup for the URL, and its dismiss listener
					// destroys that popup.
					PopupWindow dialog = new PopupWindow(browser, "MdcViewer", url, "", null);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface d) {
							((PopupWindow)d).destroy();
						}
					});
					dialog.start();
				}
			});
			more.setVisibility(View.VISIBLE);
		} else {
			// Clearing the click action means a row set again for an entry without a URL does not
			// keep the earlier link's action.
			more.setClickRunnable(null);
			more.setVisibility(View.GONE);
		}
        name.setText(nameStr);
        // A null or whitespace-only length shows the help_unknown string instead.
        if (lengthStr == null || lengthStr.trim().equals("")) {
            length.setText(R.string.help_unknown);
        } else {
            length.setText(lengthStr);
        }
        // The description is parsed as HTML, so tags in descStr are rendered rather than shown as
        // text.
        desc.setText(Html.fromHtml(descStr));
    }
    
    /**
     * Both actions are null until setRunnable is called, so taps do nothing until then, and long
     * presses only vibrate. Passing null later turns either one off again.
     */
    private Runnable runnable = null;
    private UpDialog.OnMotionEvent longPressRunnable = null;
    public void setRunnable(Runnable r, UpDialog.OnMotionEvent lpr) {
        runnable = r;
        longPressRunnable = lpr;
    }
    
}
