/*
 * Builds a page as a stack of layers: a vertical column of title, header, content, footer and
 * button rows, then a progress overlay, a message dialog, a custom-view dialog and an action
 * layer. Subclasses fill the rows through the protected set hooks, which the constructor calls
 * once for each row before adding it. Show and hide methods post their view changes to the owning
 * Activity's UI thread, so the Context must be an Activity. Plain messages, confirmations and
 * prompts share one dialog and differ only in which widgets are visible and which callback field
 * is set.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import torsalor.core.style.TorsalorDrawable;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.action.ActionLayout;
import torsalor.up.widget.CycleLayout;
import torsalor.up.widget.ImageButton;
import torsalor.up.widget.SimpleMovingIcon;

public class UpFrame extends FrameLayout {
	
	/**
	 * Callers can add views to these rows after construction; header, footer and buttons start
	 * empty and wrap their content, so an empty row takes no height.
	 */
	public final LinearLayout titleLayout;
	public final LinearLayout header;
	public final LinearLayout content;
	public final LinearLayout footer;
	public final LinearLayout buttons;
	
	public PointF longPress = null;
	
	/**
	 * Each hook receives its row before the row is attached. The hooks run inside the superclass
	 * constructor, so subclass fields with initializers are not yet set when they run. setTitle is
	 * the only way to reach the title TextView, which no field keeps.
	 */
	protected void setTitleLayout(LinearLayout titleLayout) {}
	protected void setTitle(TextView title) {}
	protected void setHeader(LinearLayout header) {}
	protected void setButtons(LinearLayout buttons) {}
	protected void setContent(LinearLayout content) {}
	protected void setFooter(LinearLayout footer) {}
	
	public UpFrame(Context context, boolean contentScrollable) {
		super(context);
		this.setBackgroundResource(R.drawable.login_bg);
		
		LinearLayout main = new LinearLayout(context);
		main.setBackgroundColor(Color.TRANSPARENT);
		main.setOrientation(LinearLayout.VERTICAL);
		
		// Each size goes through UpActivity.scale once, here, and is reused for every button, the
		// spinner and the CycleLayout of the action layer.
		int buttonSize = (int) UpActivity.scale(48);
		int progressSize = (int) UpActivity.scale(64);
		int floatSize = (int) UpActivity.scale(96);
		int padding = (int) UpActivity.scale(10);
		
		{
			titleLayout = new LinearLayout(context);
			titleLayout.setOrientation(LinearLayout.HORIZONTAL);
			titleLayout.setGravity(Gravity.CENTER);
			titleLayout.setPadding(padding, padding, padding, padding);
			titleLayout.setBackgroundDrawable(TorsalorDrawable.getDrawable(context, null, "#1D6385+#3FA5D6+#1D6385"));
			
			TextView title = new TextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(20);
			title.setTextColor(Color.WHITE);
			titleLayout.addView(title, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		
			setTitle(title);
			setTitleLayout(titleLayout);
			main.addView(titleLayout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		{
			header = new LinearLayout(context);
			header.setOrientation(LinearLayout.HORIZONTAL);
			header.setGravity(Gravity.CENTER);
			header.setBackgroundColor(Color.TRANSPARENT);
			setHeader(header);
			main.addView(header, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		{
			content = new LinearLayout(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.TOP | Gravity.LEFT);
			setContent(content);
			// With scrolling, content sits in a ScrollView so its height can exceed the visible
			// area, and contentFrame takes the weighted slot that content takes otherwise. Either
			// way this is the only weighted row, so it gets the height the other four rows leave.
			if (contentScrollable) {
				ScrollView contentScroller = new ScrollView(context);
				contentScroller.setFadingEdgeLength(0);
				contentScroller.setBackgroundColor(Color.TRANSPARENT);
				contentScroller.addView(content, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
				
				LinearLayout contentFrame = new LinearLayout(context);
				contentFrame.setGravity(Gravity.CENTER);
				contentFrame.setBackgroundColor(Color.TRANSPARENT);
				contentFrame.addView(contentScroller, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				main.addView(contentFrame, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
			} else {
				main.addView(content, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
		}
		
		{
			footer = new LinearLayout(context);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setGravity(Gravity.CENTER);
			footer.setBackgroundColor(Color.TRANSPARENT);
			setFooter(footer);
			main.addView(footer, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		{
			buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.CENTER);
			buttons.setBackgroundColor(Color.TRANSPARENT);
			setButtons(buttons);
			main.addView(buttons, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		// main is added first, so every layer added after it draws above it.
		this.addView(main, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	
		progressLayout = new LinearLayout(context);
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		progressLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#DD000000")));
		progressLayout.setGravity(Gravity.CENTER);

		ProgressBar progressBar = new ProgressBar(context);
		progressLayout.addView(progressBar, new LinearLayout.LayoutParams(progressSize, progressSize));

		progressMessage = new TextView(context);
		progressMessage.setPadding(0, 15, 0, 0);
		progressMessage.setGravity(Gravity.CENTER);
		progressMessage.setTextColor(Color.parseColor("#EEEEEE"));
		progressMessage.setTextSize(14);
		progressMessage.setMaxWidth(240);
		progressMessage.setBackgroundColor(Color.TRANSPARENT);
		progressLayout.addView(progressMessage, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		// The overlay starts hidden. Because it is clickable, it consumes touches while shown, so
		// they never reach the page beneath.
		progressLayout.setVisibility(View.GONE);
		progressLayout.setClickable(true);

		this.addView(progressLayout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		messageLayout = new LinearLayout(context);
		messageLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0F000000")));
		messageLayout.setGravity(Gravity.CENTER);
		// Clickable for the same reason as the progress overlay: taps outside the box go no
		// further than this layer.
		messageLayout.setClickable(true);
		
		LinearLayout messageBox = new LinearLayout(context);
		messageBox.setPadding((int) UpActivity.scale(15), (int) UpActivity.scale(5), (int) UpActivity.scale(10), (int) UpActivity.scale(5));
		messageBox.setOrientation(LinearLayout.VERTICAL);
		
		messageView = new TextView(context);
		messageView.setGravity(Gravity.TOP | Gravity.LEFT);
		messageView.setTextColor(Color.DKGRAY);
		messageView.setTextSize(16);
		messageView.setLineSpacing(0, 1.25f);
		messageView.setMinimumWidth((int) UpActivity.scale(240));
		messageBox.addView(messageView, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// The prompt input is visible only in prompt mode. Select-all on focus lets the user type
		// straight over the default value.
		promptEdit = new EditText(context);
		promptEdit.setGravity(Gravity.TOP | Gravity.LEFT);
		promptEdit.setTextColor(Color.DKGRAY);
		promptEdit.setTextSize(16);
		promptEdit.setSelectAllOnFocus(true);
		promptEdit.setBackgroundResource(R.drawable.input_bg);
		promptEdit.setMinimumWidth((int) UpActivity.scale(240));
		promptEdit.setMinimumWidth((int) UpActivity.scale(360));
		messageBox.addView(promptEdit, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		LinearLayout promptButtons = new LinearLayout(context);
		promptButtons.setBackgroundColor(Color.TRANSPARENT);
		promptButtons.setOrientation(LinearLayout.HORIZONTAL);
		promptButtons.setGravity(Gravity.RIGHT);
		promptButtons.setPadding(0, (int) UpActivity.scale(10), 0, 0);
		
		// The confirm button is shared by confirm and prompt modes. In prompt mode it closes the
		// dialog only when the text is not blank, e.g. "  " leaves the dialog open and fires no
		// callback; the untrimmed text is what gets passed on. Otherwise it always closes and then
		// runs confirmRunnable if it is set.
		promptConfirm = new ImageButton(context, R.drawable.confirm, new Runnable() {
			public void run() {
				if (onPromptReturn != null) {
					String rtn = promptEdit.getText().toString();
					if (!rtn.trim().equals("")) {
						// Hiding the keyboard with this frame's window token closes any keyboard
						// the prompt field opened before the field disappears.
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						hideMessage();
						onPromptReturn.run(rtn);
					}
				} else {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					hideMessage();
					if (confirmRunnable != null) confirmRunnable.run();
				}
			}
		});
		// Close only dismisses the keyboard and the dialog; no callback fires, and confirmRunnable
		// and onPromptReturn stay set until the next show call replaces them.
		ImageButton promptClose = new ImageButton(context, R.drawable.close, new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				hideMessage();
			}
		});
		promptButtons.addView(promptConfirm, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		promptButtons.addView(promptClose, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		messageBox.addView(promptButtons, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		messageLayout.setPadding((int) UpActivity.scale(10), (int) UpActivity.scale(10), (int) UpActivity.scale(10), (int) UpActivity.scale(10));
		// The box is wrapped in UpBox, and messageLayout's gravity centres it inside the scaled
		// padding.
		messageLayout.addView(new UpBox(context, messageBox));
		messageLayout.setVisibility(View.GONE);
		this.addView(messageLayout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		
		customLayout = new LinearLayout(context);
		customLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0F000000")));
		customLayout.setGravity(Gravity.CENTER);
		// Clickable so that, while shown, it stops touches from reaching the layers beneath.
		customLayout.setClickable(true);
		
		customInner = new LinearLayout(context);
		customInner.setPadding((int) UpActivity.scale(15), (int) UpActivity.scale(5), (int) UpActivity.scale(10), (int) UpActivity.scale(5));
		customInner.setOrientation(LinearLayout.VERTICAL);
		
		customFrame = new FrameLayout(context);
		customFrame.setBackgroundColor(Color.TRANSPARENT);
		customInner.addView(customFrame, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		customButtons = new LinearLayout(context);
		customButtons.setBackgroundColor(Color.TRANSPARENT);
		customButtons.setOrientation(LinearLayout.HORIZONTAL);
		customButtons.setGravity(Gravity.RIGHT);
		customButtons.setPadding(0, (int) UpActivity.scale(10), 0, 0);
		
		// Unlike the message dialog, this confirm button does not hide the overlay. The runnable
		// given to showCustom must call hideCustom itself if the dialog should close.
		customConfirm = new ImageButton(context, R.drawable.confirm, new Runnable() {
			public void run() {
				if (onCustomConfirm != null) onCustomConfirm.run();
			}
		});
		customButtons.addView(customConfirm, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		customClose = new ImageButton(context, R.drawable.close, new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
				hideCustom();
			}
		});
		customButtons.addView(customClose, new LinearLayout.LayoutParams(buttonSize, buttonSize));
		customInner.addView(customButtons, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		
		customLayout.setPadding((int) UpActivity.scale(10), (int) UpActivity.scale(10), (int) UpActivity.scale(10), (int) UpActivity.scale(10));
		customLayout.addView(new UpBox(context, customInner));
		customLayout.setVisibility(View.GONE);
		this.addView(customLayout, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		// The action layer is added last, so it starts above every overlay; each show method calls
		// bringToFront to lift its overlay above it.
		actionCover = new ActionLayout(context, new SimpleMovingIcon(context), new CycleLayout(context, floatSize, floatSize, true));
		this.addView(actionCover, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public final ActionLayout actionCover;
	
	/**
	 * Shows the spinner with an empty message.
	 */
	public void showProgress() {
		this.showProgress("");
	}

	/**
	 * The message is parsed as HTML, so a literal < or & must be escaped. runOnUiThread runs the
	 * change at once on the UI thread and only queues it elsewhere, so from a background thread
	 * isProgressShowing can still return false right after this call.
	 */
	public void showProgress(final String message) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				progressMessage.setText(Html.fromHtml(message));
				progressLayout.bringToFront();
				progressLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void hideProgress() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				progressLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Reads the visibility directly, so it reflects only changes the UI thread has already
	 * applied.
	 */
	public boolean isProgressShowing() {
		return (progressLayout.getVisibility() == View.VISIBLE);
	}

	private final LinearLayout progressLayout;
	private final TextView progressMessage;

	/**
	 * Plain message mode hides the confirm button and the prompt field and clears both callbacks,
	 * leaving only the close button.
	 */
	public void showMessage(final String message) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				promptConfirm.setVisibility(View.GONE);
				promptEdit.setVisibility(View.GONE);
				confirmRunnable = null;
				onPromptReturn = null;
				messageView.setText(Html.fromHtml(message));
				messageLayout.bringToFront();
				messageLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideMessage() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				messageLayout.setVisibility(View.GONE);
			}
		});
	}
	
	public boolean isMessageShowing() {
		return (messageLayout.getVisibility() == View.VISIBLE);
	}

	private final LinearLayout messageLayout;
	private final TextView messageView;
	private final EditText promptEdit;
	private final ImageButton promptConfirm;
	/**
	 * Only showConfirm sets this; showMessage and showPrompt clear it. The confirm button reads it
	 * only when onPromptReturn is null.
	 */
	private Runnable confirmRunnable = null;
	private OnPromptReturn onPromptReturn = null;
	
	/**
	 * Callback for showPrompt; run receives the entered text untrimmed, and only when that text is
	 * not blank.
	 */
	public static abstract class OnPromptReturn {
		public abstract void run(String result);
	}

	/**
	 * Confirm mode runs the runnable after the dialog hides, and only when confirm is pressed;
	 * close discards it. A later show call on this dialog replaces it first.
	 */
	public final void showConfirm(final String message, final Runnable runnable) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				promptConfirm.setVisibility(View.VISIBLE);
				promptEdit.setVisibility(View.GONE);
				confirmRunnable = runnable;
				onPromptReturn = null;
				messageView.setText(Html.fromHtml(message));
				messageLayout.bringToFront();
				messageLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Confirm, prompt and message share messageLayout, so this hides whichever of them is showing.
	 */
	public final void hideConfirm() {
		this.hideMessage();
	}

	/**
	 * In prompt mode, onPromptReturn receives the entered text, and singleLine switches the field
	 * between one line and several. A null onPromptReturn makes confirm take the confirm-mode path
	 * with no runnable, so it simply closes.
	 */
	public void showPrompt(final String message, final String defaultValue, final boolean singleLine, final OnPromptReturn onPromptReturn) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				promptConfirm.setVisibility(View.VISIBLE);
				promptEdit.setVisibility(View.VISIBLE);
				promptEdit.setSingleLine(singleLine);
				promptEdit.setText(defaultValue);
				confirmRunnable = null;
				UpFrame.this.onPromptReturn = onPromptReturn;
				messageView.setText(Html.fromHtml(message));
				messageLayout.bringToFront();
				messageLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hidePrompt() {
		this.hideMessage();
	}
	
	/**
	 * The close button is shown by default.
	 */
	public void showCustom(final View innerView, final Runnable confirmRunnable) {
		this.showCustom(innerView, confirmRunnable, true);
	}

	/**
	 * innerView replaces whatever the previous call put in customFrame, and like any child it must
	 * not already have a parent. A null confirmRunnable hides confirm, and cancelButton false
	 * hides close. For example, (view, null, false) shows the view with no button row and no
	 * padding, so only a hideCustom call can close it.
	 */
	public void showCustom(final View innerView, final Runnable confirmRunnable, final boolean cancelButton) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				onCustomConfirm = confirmRunnable;
				
				customFrame.removeAllViews();
				customFrame.addView(innerView);
				
				if (onCustomConfirm != null) {
					customConfirm.setVisibility(View.VISIBLE);
				} else {
					customConfirm.setVisibility(View.GONE);
				}
				if (cancelButton) {
					customClose.setVisibility(View.VISIBLE);
				} else {
					customClose.setVisibility(View.GONE);
				}
				// Without any button the inner view fills the box edge to edge
				if (onCustomConfirm != null || cancelButton) {
					customInner.setPadding((int) UpActivity.scale(15), (int) UpActivity.scale(5), (int) UpActivity.scale(10), (int) UpActivity.scale(5));
					customButtons.setVisibility(View.VISIBLE);
				} else {
					customInner.setPadding(0, 0, 0, 0);
					customButtons.setVisibility(View.GONE);
				}
				customLayout.bringToFront();
				customLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Only hides the overlay; onCustomConfirm and the inner view stay in place until the next
	 * showCustom.
	 */
	public void hideCustom() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try { customLayout.setVisibility(View.GONE); } catch (Exception e) {}
			}
		});
	}
	
	public boolean isCustomShowing() {
		 return (customLayout.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Each showCustom call sets this, including to null, which also hides the confirm button.
	 */
	private Runnable onCustomConfirm = null;
	private final LinearLayout customLayout;
	private final LinearLayout customInner;
	private final FrameLayout customFrame;
	private final LinearLayout customButtons;
	private final ImageButton customConfirm;
	private final ImageButton customClose;
	
	public static abstract class OnMotionEvent {
		public abstract void run(MotionEvent ev);
	}
}
