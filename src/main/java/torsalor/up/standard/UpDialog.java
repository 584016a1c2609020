/*
 * Builds a full-screen Android dialog whose window holds one frame: a title bar, header, content
 * area (scrolled if asked), footer and button row, plus hidden overlay layers for progress,
 * message/confirm/prompt, a custom panel and a fullscreen view. Subclasses fill the sections by
 * overriding the protected set* hooks. The anonymous UpDialogLayout calls those hooks while
 * UpDialog's constructor runs, so they run before a subclass's own field initializers and
 * constructor body. The dialog shows itself at the end of construction. Every show/hide call posts
 * to the activity's UI thread and brings its layer to the front. The back key then closes layers
 * in a fixed order.
 */
package torsalor.up.standard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import torsalor.up.UpLayout;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.widget.ImageButton;

/**
 * The Context passed in must be an Activity: the constructor and every show/hide wrapper cast it,
 * so any other Context fails with ClassCastException.
 */
public class UpDialog extends Dialog {
	
	/**
	 * The host Activity, used for the orientation change and for posting work to its UI thread.
	 */
	public final Context context;
	/**
	 * Null when the dialog was built through one of the Context constructors.
	 */
	public final UpLayout upLayout;
	public final UpDialogLayout frame;
	/**
	 * When set, a back press with no overlay showing runs this instead of dismiss(), so the dialog
	 * stays open unless the runnable closes it.
	 */
	private Runnable dismissRunnable = null;
	
	/**
	 * Portrait unless an orientation is given.
	 */
	public UpDialog(UpLayout upLayout, boolean contentScrollable) {
		this(upLayout, contentScrollable, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public UpDialog(UpLayout upLayout, boolean contentScrollable, int orientation) {
		this(upLayout.getContext(), upLayout, contentScrollable, orientation);
	}
	
	public UpDialog(Context upContext, boolean contentScrollable) {
		this(upContext, null, contentScrollable, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public UpDialog(Context upContext, boolean contentScrollable, int orientation) {
		this(upContext, null, contentScrollable, orientation);
	}
	
	/**
	 * All public constructors end here. The order matters: the frame is built first, then the
	 * window feature is requested before setContentView, as Android requires, and the window
	 * attributes are applied only after show().
	 */
	private UpDialog(Context upContext, UpLayout upLayout, boolean contentScrollable, int orientation) {
		super(upContext, android.R.style.Theme_Panel);
		context = upContext;
		this.upLayout = upLayout;
		
		((Activity)context).setRequestedOrientation(orientation);
		
		// Forwards each section hook to the dialog's own overridable hook. Because this runs
		// inside UpDialog's constructor, a subclass override sees its own fields still at their
		// default values.
		frame = new UpDialogLayout(context, contentScrollable) {
			
			@Override
			protected void setTitleLayout(LinearLayout titleLayout) {
				// A menu button is added only when a drop-down list is supplied. A blank of the
				// same 40-unit size is inserted at index 0 before the title, so the title stays
				// centred between two equal-width items.
				if (getDropDownView() != null) {
					final int p1 = (int)UpActivity.scale(7);
					final int p2 = (int)UpActivity.scale(10);
					titleLayout.setPadding(p2, p1, p2, p1);
					
					final int size = (int)UpActivity.scale(40);
					titleLayout.addView(new UpBlank(context, size, size, 0), 0);
					
					final ImageButton menu = new ImageButton(context, R.drawable.dropdown, new Runnable() {
						@Override
						public void run() {
							// The list is fetched again on every tap, so the current override
							// result is shown, with no confirm and no close button.
							final UpListLayout dropDownView = getDropDownView();
							showCustom(dropDownView, null, false);
						}
					});
					
					titleLayout.addView(menu, new LinearLayout.LayoutParams(size, size));
				}
			}
			
			@Override
			protected void setTitle(TextView title) {
				UpDialog.this.setTitle(title);
			}
			
			@Override
			protected void setHeader(LinearLayout header) {
				UpDialog.this.setHeader(header);
			}
			
			@Override
			protected void setContent(LinearLayout content) {
				UpDialog.this.setContent(content);
			}
			
			@Override
			protected void setFooter(LinearLayout footer) {
				UpDialog.this.setFooter(footer);
			}
			
			@Override
			protected void setButtons(LinearLayout buttons) {
				UpDialog.this.setButtons(buttons);
			}
		};
		
		final Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so closing goes only through the back handling in onKeyDown or through
		// explicit calls.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(frame);
		// The dialog is visible as soon as the constructor returns; callers never need to call
		// show() themselves.
		show();
		
		// Makes the window fill the screen, centred and fully opaque.
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Translucent;
		attr.alpha = 1.0f;
		attr.gravity = Gravity.CENTER;
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
	}
	
	public void setDismissRunnable(Runnable runnable) {
		dismissRunnable = runnable;
	}
	
	/**
	 * Returns true, and so consumes the key, for back, menu and search; search is swallowed with
	 * no action. All other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean intercepted = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While the progress overlay is visible, back does nothing, so a running operation
				// cannot be closed with the back key.
				if (!isProgressShowing()) {
					// Closes one layer per press in a fixed order, not by which layer is on top.
					// For example, if a custom panel was shown after a message, the first press
					// still hides the message behind it and the second hides the panel. The
					// is*Showing checks read visibility immediately, while the hide calls are
					// posted.
					if (isMessageShowing()) {
						hideMessage();
					} else if (isCustomShowing()) {
						hideCustom();
					} else if (isFullscreenShowing()) {
						hideFullscreen();
					} else if (dismissRunnable != null) {
						dismissRunnable.run();
					} else {
						dismiss();
					}
				}
				break;
			
			// The menu key opens the same drop-down as the title-bar button, only when a list is
			// supplied.
			case KeyEvent.KEYCODE_MENU:
				final View view = getDropDownView();
				if (view != null) {
					showCustom(view, null, false);
				}
				break;
			
			case KeyEvent.KEYCODE_SEARCH:
				break;
			
			default:
				intercepted = false;
				break;
		}
		return intercepted;
	}
	
	/**
	 * Returning null means no menu button and a menu key that does nothing; override to supply a
	 * list.
	 */
	protected UpListLayout getDropDownView() {
		return null;
	}
	
	/**
	 * Empty by default. It is called once with the section's view while the frame is built, before
	 * the view is attached to the layout.
	 */
	protected void setTitle(TextView title) {
		
	}
	
	protected void setHeader(LinearLayout header) {
		
	}
	
	protected void setButtons(LinearLayout buttons) {
		
	}
	
	protected void setFooter(LinearLayout footer) {
		
	}
	
	protected void setContent(LinearLayout content) {
		
	}
	
	//Progress
	
	public final void showProgress() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The layout posts again to the UI thread, so when called from a background thread
				// the overlay appears later, not before this method returns.
				frame.showProgress();
			}
		});
	}
	
	public void showProgress(final String message) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.showProgress(message);
			}
		});
	}
	
	public final void hideProgress() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.hideProgress();
			}
		});
	}
	
	/**
	 * Reads the current visibility, so right after a showProgress call from a background thread
	 * this can still report false until the posted work runs.
	 */
	public boolean isProgressShowing() {
		return frame.isProgressShowing();
	}
	
	//Message
	
	public final void showMessage(final String message) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.showMessage(message);
			}
		});
	}
	
	public final void hideMessage() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.hideMessage();
			}
		});
	}
	
	public boolean isMessageShowing() {
		return frame.isMessageShowing();
	}
	
	//Confirm
	
	public final void showConfirm(final String message, final Runnable runnable) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.showConfirm(message, runnable);
			}
		});
	}
	
	public final void hideConfirm() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.hideConfirm();
			}
		});
	}
	
	//Prompt
	
	public static abstract class OnPromptReturn {
		/**
		 * Receives the text exactly as typed, untrimmed. The confirm button never calls it with
		 * blank input.
		 */
		public abstract void run(String rtn);
	}
	
	public final void showPrompt(final String message, final String defaultValue, final boolean singleLine, final OnPromptReturn onPromptReturn) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.showPrompt(message, defaultValue, singleLine, onPromptReturn);
			}
		});
	}
	
	public final void hidePrompt() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.hidePrompt();
			}
		});
	}
	
	//Custom
	
	public final void showCustom(final View view, final Runnable confirmRunnable) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The two-argument form keeps the close button visible.
				frame.showCustom(view, confirmRunnable);
			}
		});
	}
	
	public final void showCustom(final View view, final Runnable confirmRunnable, final boolean cancelButton) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passing a null confirmRunnable and false shows the view with no button row at
				// all, which is how the drop-down is displayed.
				frame.showCustom(view, confirmRunnable, cancelButton);
			}
		});
	}
	
	public final void hideCustom() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.hideCustom();
			}
		});
	}
	
	public boolean isCustomShowing() {
		return frame.isCustomShowing();
	}
	
	//Fullscreen
	
	public final void showFullscreen(final View view) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.showFullscreen(view);
			}
		});
	}
	
	public final void hideFullscreen() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frame.hideFullscreen();
			}
		});
	}
	
	public boolean isFullscreenShowing() {
		return frame.isFullscreenShowing();
	}
	
	//Layout
	
	public static class UpDialogLayout extends FrameLayout {
		
		/**
		 * Public section views. Subclasses fill them through the set* hooks during construction.
		 */
		public final LinearLayout titleLayout;
		public final TextView title;
		public final LinearLayout header;
		public final LinearLayout buttons;
		public final LinearLayout footer;
		public final LinearLayout content;
		
		/**
		 * The progress layer: a spinner over a dark backdrop, with an optional message below it.
		 */
		private final LinearLayout progressLayout;
		private final TextView progressMessage;
		
		private final LinearLayout messageLayout;
		private final TextView messageView;
		/**
		 * Visible only in prompt mode; message and confirm modes hide it.
		 */
		private final EditText promptEdit;
		/**
		 * Shared by confirm and prompt modes. Its click checks onPromptReturn to decide which mode
		 * is active.
		 */
		private final ImageButton promptConfirm;
		
		private final LinearLayout customLayout;
		/**
		 * Its padding is dropped to zero when the custom panel shows no buttons.
		 */
		private final LinearLayout customInner;
		/**
		 * Holds the single view currently shown in the custom panel.
		 */
		private final FrameLayout customFrame;
		private final LinearLayout customButtons;
		private final ImageButton customClose;
		private final ImageButton customConfirm;
		
		private final LinearLayout fullscreenLayout;
		
		/**
		 * Adds the layers in this order: main layout, progress, message, custom, fullscreen. Later
		 * children draw on top, so each show method calls bringToFront to put its layer above the
		 * others regardless of this order.
		 */
		public UpDialogLayout(Context context, boolean contentScrollable) {
			super(context);
			
			setBackgroundResource(R.drawable.login_bg);
			
			//Main 
			final LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			// Every button in the message and custom layers is a square with this side.
			final int itemHeight = (int)UpActivity.scale(48);
			final int progressSize = (int)UpActivity.scale(64);
			
			//TitleLayout
			final int titlePadding = (int)UpActivity.scale(10);
			titleLayout = new LinearLayout(context);
			titleLayout.setOrientation(LinearLayout.HORIZONTAL);
			titleLayout.setGravity(Gravity.CENTER);
			titleLayout.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
			titleLayout.setBackgroundDrawable(TorsalorDrawable.getDrawable(context, null, "#1D6385+#3FA5D6+#1D6385"));
			title = new TextView(context);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setGravity(Gravity.CENTER);
			title.setTextSize(20);
			title.setTextColor(Color.WHITE);
			titleLayout.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			// The hook runs after the title is styled and placed, and setTitleLayout runs after
			// that. So the blank inserted at index 0 comes before the title, and the menu button
			// is appended after it.
			setTitle(title);
			setTitleLayout(titleLayout);
			layout.addView(titleLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			//HeaderLayout
			header = new LinearLayout(context);
			header.setOrientation(LinearLayout.HORIZONTAL);
			header.setGravity(Gravity.CENTER);
			header.setBackgroundColor(Color.TRANSPARENT);
			setHeader(header);
			layout.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			//ContentLayout
			content = new LinearLayout(context);
			content.setBackgroundColor(Color.TRANSPARENT);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.LEFT | Gravity.TOP);
			setContent(content);
			// When scrollable, the content sits in a ScrollView inside a white frame with weight
			// 1. Otherwise the content itself gets weight 1. In both cases it takes the height
			// left after the title, header, footer and buttons.
			if (contentScrollable) {
				final ScrollView contentScroller = new ScrollView(context);
				contentScroller.setFadingEdgeLength(0);
				contentScroller.setBackgroundColor(Color.TRANSPARENT);
				contentScroller.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				final LinearLayout contentFrame = new LinearLayout(context);
				contentFrame.setGravity(Gravity.TOP);
				contentFrame.setBackgroundColor(Color.WHITE);
				contentFrame.addView(contentScroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				layout.addView(contentFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			} else {
				layout.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
			}
			
			//FooterLayout
			footer = new LinearLayout(context);
			footer.setOrientation(LinearLayout.HORIZONTAL);
			footer.setGravity(Gravity.CENTER);
			footer.setBackgroundColor(Color.TRANSPARENT);
			setFooter(footer);
			layout.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			//ButtonLayout
			buttons = new LinearLayout(context);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.CENTER);
			buttons.setBackgroundColor(Color.TRANSPARENT);
			setButtons(buttons);
			layout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// The main layout is the first child, so every overlay added below draws above it.
			addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			//ProgressLayout
			progressLayout = new LinearLayout(context);
			progressLayout.setOrientation(LinearLayout.VERTICAL);
			progressLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#DD000000")));
			progressLayout.setGravity(Gravity.CENTER);
			
			final ProgressBar progress = new ProgressBar(context);
			progressLayout.addView(progress, new LinearLayout.LayoutParams(progressSize, progressSize));
			
			progressMessage = new TextView(context);
			progressMessage.setPadding(0, (int)UpActivity.scale(15), 0, 0);
			progressMessage.setGravity(Gravity.CENTER);
			progressMessage.setTextColor(Color.parseColor("#EEEEEE"));
			progressMessage.setTextSize(14);
			progressMessage.setMaxWidth((int)UpActivity.scale(240));
			progressMessage.setBackgroundColor(Color.TRANSPARENT);
			progressLayout.addView(progressMessage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			progressLayout.setVisibility(View.GONE);
			// Clickable so that touches on the backdrop are consumed and never reach the views
			// underneath.
			progressLayout.setClickable(true);
			addView(progressLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			//MessageLayout
			messageLayout = new LinearLayout(context);
			messageLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0F000000")));
			messageLayout.setGravity(Gravity.CENTER);
			// Clickable for the same reason, so taps outside the box do nothing.
			messageLayout.setClickable(true);
			
			final LinearLayout messageInner = new LinearLayout(context);
			messageInner.setPadding((int)UpActivity.scale(15), (int)UpActivity.scale(5), (int)UpActivity.scale(10), (int)UpActivity.scale(5));
			messageInner.setOrientation(LinearLayout.VERTICAL);
			
			messageView = new TextView(context);
			messageView.setGravity(Gravity.LEFT | Gravity.TOP);
			messageView.setTextColor(Color.DKGRAY);
			messageView.setTextSize(16);
			messageView.setLineSpacing(0, 1.25f);
			messageView.setMinimumWidth((int)UpActivity.scale(240));
			messageInner.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			promptEdit = new EditText(context);
			promptEdit.setGravity(Gravity.LEFT | Gravity.TOP);
			promptEdit.setTextColor(Color.DKGRAY);
			promptEdit.setTextSize(16);
			promptEdit.setSelectAllOnFocus(true);
			promptEdit.setBackgroundResource(R.drawable.input_bg);
			promptEdit.setMinimumWidth((int)UpActivity.scale(240));
			// The later call wins, so the edit field's minimum width is scale(360).
			promptEdit.setMinimumWidth((int)UpActivity.scale(360));
			messageInner.addView(promptEdit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			final LinearLayout messageButtons = new LinearLayout(context);
			messageButtons.setBackgroundColor(Color.TRANSPARENT);
			messageButtons.setOrientation(LinearLayout.HORIZONTAL);
			messageButtons.setGravity(Gravity.RIGHT);
			messageButtons.setPadding(0, (int)UpActivity.scale(10), 0, 0);
			
			// In prompt mode, input that is empty or only whitespace, such as three spaces, is
			// ignored and the prompt stays open. Otherwise the keyboard is hidden, the message
			// layer is hidden, then the callback runs. A click runs on the UI thread, so the hide
			// takes effect at once and a message shown by the callback stays visible.
			promptConfirm = new ImageButton(context, R.drawable.confirm, new Runnable() {
				@Override
				public void run() {
					if (onPromptReturn != null) {
						final String rtn = promptEdit.getText().toString();
						if (rtn.trim().equals("")) return;
						final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						hideMessage();
						onPromptReturn.run(rtn);
					} else {
						final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), 0);
						hideMessage();
						if (confirmRunnable != null) confirmRunnable.run();
					}
				}
			});
			// Hides the keyboard and the layer without calling either callback, so a dismissed
			// confirm or prompt reports nothing.
			final ImageButton close = new ImageButton(context, R.drawable.close, new Runnable() {
				@Override
				public void run() {
					final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					hideMessage();
				}
			});
			// The close button is added first, so it sits to the left of the confirm button.
			messageButtons.addView(close, new LinearLayout.LayoutParams(itemHeight, itemHeight));
			messageButtons.addView(promptConfirm, new LinearLayout.LayoutParams(itemHeight, itemHeight));
			messageInner.addView(messageButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			messageLayout.setPadding((int)UpActivity.scale(10), (int)UpActivity.scale(10), (int)UpActivity.scale(10), (int)UpActivity.scale(10));
			messageLayout.addView(new UpBox(context, messageInner));
			messageLayout.setVisibility(View.GONE);
			addView(messageLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			//CustomLayout
			customLayout = new LinearLayout(context);
			customLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0F000000")));
			customLayout.setGravity(Gravity.CENTER);
			customLayout.setClickable(true);
			
			customInner = new LinearLayout(context);
			customInner.setPadding((int)UpActivity.scale(15), (int)UpActivity.scale(5), (int)UpActivity.scale(10), (int)UpActivity.scale(5));
			customInner.setOrientation(LinearLayout.VERTICAL);
			
			customFrame = new FrameLayout(context);
			customFrame.setBackgroundColor(Color.TRANSPARENT);
			customInner.addView(customFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			customButtons = new LinearLayout(context);
			customButtons.setBackgroundColor(Color.TRANSPARENT);
			customButtons.setOrientation(LinearLayout.HORIZONTAL);
			customButtons.setGravity(Gravity.RIGHT);
			customButtons.setPadding(0, (int)UpActivity.scale(10), 0, 0);
			// Hides the keyboard before hiding the panel, as an inner view may hold text focus.
			customClose = new ImageButton(context, R.drawable.close, new Runnable() {
				@Override
				public void run() {
					final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					hideCustom();
				}
			});
			customButtons.addView(customClose, new LinearLayout.LayoutParams(itemHeight, itemHeight));
			// Runs the callback only. The panel stays visible unless the callback hides it.
			customConfirm = new ImageButton(context, R.drawable.confirm, new Runnable() {
				@Override
				public void run() {
					if (onCustomConfirm != null) onCustomConfirm.run();
				}
			});
			customButtons.addView(customConfirm, new LinearLayout.LayoutParams(itemHeight, itemHeight));
			customInner.addView(customButtons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			customLayout.setPadding((int)UpActivity.scale(10), (int)UpActivity.scale(10), (int)UpActivity.scale(10), (int)UpActivity.scale(10));
			customLayout.addView(new UpBox(context, customInner));
			customLayout.setVisibility(View.GONE);
			addView(customLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			//FullscreenLayout
			fullscreenLayout = new LinearLayout(context);
			fullscreenLayout.setBackgroundColor(Color.WHITE);
			fullscreenLayout.setVisibility(View.GONE);
			addView(fullscreenLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		/**
		 * Empty here; the dialog's anonymous subclass overrides it to add the drop-down button.
		 */
		protected void setTitleLayout(LinearLayout titleLayout) {
			
		}
		
		protected void setTitle(TextView title) {
			
		}
		
		protected void setHeader(LinearLayout header) {
			
		}
		
		protected void setButtons(LinearLayout buttons) {
			
		}
		
		protected void setFooter(LinearLayout footer) {
			
		}
		
		protected void setContent(LinearLayout content) {
			
		}
		
		//Progress
		
		public void showProgress() {
			// An empty message leaves only the spinner, with a blank text line below it.
			showProgress("");
		}
		
		public void showProgress(final String message) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The message is parsed as HTML, so characters such as "<" and "&" in plain
					// text must be escaped.
					progressMessage.setText(Html.fromHtml(message));
					progressLayout.bringToFront();
					progressLayout.setVisibility(View.VISIBLE);
				}
			});
		}
		
		public void hideProgress() {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressLayout.setVisibility(View.GONE);
				}
			});
		}
		
		public boolean isProgressShowing() {
			return progressLayout.getVisibility() == View.VISIBLE;
		}
		
		//Message
		
		public void showMessage(final String message) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Message mode clears both callbacks, so a confirm or prompt callback from an
					// earlier call cannot fire from a later click.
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
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					messageLayout.setVisibility(View.GONE);
				}
			});
		}
		
		public boolean isMessageShowing() {
			return messageLayout.getVisibility() == View.VISIBLE;
		}
		
		/**
		 * Set only in confirm mode; promptConfirm runs it after hiding the layer.
		 */
		private Runnable confirmRunnable = null;
		
		//Confirm
		
		public final void showConfirm(final String message, final Runnable runnable) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Confirm mode shows the confirm button but not the edit field.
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
		 * Message, confirm and prompt share one layer, so this hides whichever of them is showing.
		 */
		public final void hideConfirm() {
			 hideMessage();
		}
		
		//Prompt
		
		private OnPromptReturn onPromptReturn = null;
		
		public void showPrompt(final String message, final String defaultValue, final boolean singleLine, final OnPromptReturn onReturn) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					promptConfirm.setVisibility(View.VISIBLE);
					promptEdit.setVisibility(View.VISIBLE);
					// setSelectAllOnFocus was set in the constructor, so the default text is
					// selected on focus and typing replaces it.
					promptEdit.setSingleLine(singleLine);
					promptEdit.setText(defaultValue);
					confirmRunnable = null;
					onPromptReturn = onReturn;
					messageView.setText(Html.fromHtml(message));
					messageLayout.bringToFront();
					messageLayout.setVisibility(View.VISIBLE);
				}
			});
		}
		
		public void hidePrompt() {
			// Hides the shared message layer, same as hideConfirm.
			hideMessage();
		}
		
		//Custom
		
		private Runnable onCustomConfirm = null;
		
		/**
		 * Defaults to showing the close button.
		 */
		public void showCustom(final View innerView, final Runnable confirmRunnable) {
			showCustom(innerView, confirmRunnable, true);
		}
		
		public void showCustom(final View innerView, final Runnable confirmRunnable, final boolean cancelButton) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onCustomConfirm = confirmRunnable;
					
					// Clearing first allows the same view to be shown again: hideCustom only hides
					// the panel and leaves the view attached here. A view that already has another
					// parent makes addView throw.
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
					
					// With no confirm callback and no close button, the padding and button row are
					// removed, so the inner view fills the box edge to edge.
					if (onCustomConfirm == null && !cancelButton) {
						customInner.setPadding(0,0,0,0);
						customButtons.setVisibility(View.GONE);
					} else {
						customInner.setPadding((int)UpActivity.scale(15), (int)UpActivity.scale(5), (int)UpActivity.scale(10), (int)UpActivity.scale(5));
						customButtons.setVisibility(View.VISIBLE);
					}
					
					customLayout.bringToFront();
					customLayout.setVisibility(View.VISIBLE);
				}
			});
		}
		
		public void hideCustom() {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any exception thrown while hiding is discarded.
					try {
						customLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						
					}
				}
			});
		}
		
		public boolean isCustomShowing() {
			return customLayout.getVisibility() == View.VISIBLE;
		}
		
		//Fullscreen
		
		public void showFullscreen(final View innerView) {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Unlike the custom panel, hideFullscreen removes the view, so after hiding it
					// is detached and can be reused anywhere.
					fullscreenLayout.removeAllViews();
					fullscreenLayout.addView(innerView);
					fullscreenLayout.bringToFront();
					fullscreenLayout.setVisibility(View.VISIBLE);
				}
			});
		}
		
		public void hideFullscreen() {
			((Activity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fullscreenLayout.removeAllViews();
					fullscreenLayout.setVisibility(View.GONE);
				}
			});
		}
		
		public boolean isFullscreenShowing() {
			return fullscreenLayout.getVisibility() == View.VISIBLE;
		}
		
	}
	
	public static abstract class OnMotionEvent {
		public abstract void run(MotionEvent motionEvent);
	}
	
}
