/*
 * Opens a near-opaque full-screen dialog showing the current page's source under a line built from
 * the page title and URL. The dialog is built entirely in code: a title bar, a scrolling text
 * area, and an Edit and Find button row. Edit closes the dialog and opens the code editor on the
 * text. Find prompts for a regular expression and highlights every match in a fresh copy of the
 * source. Cancelling the dialog opens the Developer screen for the same layout.
 */
package torsalor.up.browser.apps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.dialog.SingleLinePromptDialog;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.codeeditor.CodeEditor;

public class SourceDialog extends Dialog {
	
	public static final String SHORTCUT = "torsalor:upsource";
	
	/**
	 * Holds the last non-blank search and pre-fills the next Find prompt; it lives only as long as
	 * this dialog instance.
	 */
	private String lastSearch = "";
	public SourceDialog(final UpLayout layout) {
		super(layout.getContext(), android.R.style.Theme_Panel);
		final Context mContext = layout.getContext();
		LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.LEFT);
		// -1 and -2 here and below are MATCH_PARENT and WRAP_CONTENT.
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		
		TextView mTitle = new TextView(mContext);
		mTitle.setBackgroundColor(Color.BLACK);
		mTitle.setPadding(6, 6, 6, 6);
		mTitle.setTextSize(14);
		mTitle.setTextColor(Color.WHITE);
		// The title is the page title immediately followed by its URL in angle brackets, both read
		// from the browser history's current item.
		final String title = layout.getBrowser().history.getCurrentItem().getTitle() + 
					"<" + layout.getBrowser().history.getCurrentItem().getUrl() + ">";
		mTitle.setText(title);
		
		FrameLayout container = new FrameLayout(layout.getContext());
		container.setBackgroundColor(Color.TRANSPARENT);
		
		final TextView mSrc = new TextView(mContext);
		mSrc.setBackgroundColor(Color.TRANSPARENT);
		mSrc.setGravity(Gravity.TOP);
		mSrc.setTextColor(Color.WHITE);
		mSrc.setTextSize(14);
		SpannableString s = new SpannableString(layout.getBrowser().source);
		mSrc.setText(s, TextView.BufferType.SPANNABLE);
		
		ScrollView mSrcView = new ScrollView(mContext);
		mSrcView.setBackgroundColor(Color.TRANSPARENT);
		mSrcView.addView(mSrc, new LinearLayout.LayoutParams(-1, -1));
		container.addView(mSrcView, new FrameLayout.LayoutParams(-1, -1));
		
		final Button edit = new Button(mContext);
		edit.setText(R.string.menu_edit);
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dismiss();
				// toString drops any highlight spans, so the editor receives the plain source
				// text.
				CodeEditor.start(layout, mSrc.getText().toString());
			}
		});
		
		final Button find = new Button(mContext);
		find.setText(R.string.title_find);
		find.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new SingleLinePromptDialog(mContext, R.drawable.find, 
										R.string.page_find, 
										R.string.help_search, 
										lastSearch, 
										new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
					public void run(final String input) {
						// A null or whitespace-only search clears the highlights by showing the
						// unmarked source again; lastSearch is left unchanged.
						if (input == null || input.trim().equals("")) {
							SpannableString s = new SpannableString(layout.getBrowser().source);
							mSrc.setText(s, TextView.BufferType.SPANNABLE);
						} else {
							lastSearch = input;
							((Activity)mContext).runOnUiThread(new Runnable() {
								public void run() {
									try {
										// Matching always starts from the browser's raw source,
										// not from the text on screen, so highlights from an
										// earlier search do not carry over.
										SpannableString s = new SpannableString(layout.getBrowser().source);
										// The input is compiled as a regex; invalid syntax throws,
										// and the catch below shows the exception message in a
										// toast.
										Pattern p = Pattern.compile(input);
									    Matcher m = p.matcher(s);
									    while (m.find()) {
									    	int start = m.start();
									        int end = m.end();
									        // Each match gets its own background span, so
									        // overlapping searches are never merged.
									        s.setSpan(new BackgroundColorSpan(Color.parseColor("#358A94")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									    }
										mSrc.setText(s, TextView.BufferType.SPANNABLE);
									} catch (Exception e) {
										Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				});
			}
		});
		
		LinearLayout buttons = new LinearLayout(mContext);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		buttons.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		// Both buttons get weight 1 and split the row width equally.
		buttons.addView(edit, new LinearLayout.LayoutParams(-1, -1, 1));
		buttons.addView(find, new LinearLayout.LayoutParams(-1, -1, 1));
		
		mLinearLayout.addView(mTitle, new LinearLayout.LayoutParams(-1, -2));
		// Weight 1 lets the source area take all the height left between the wrapped title and the
		// fixed-height button row.
		mLinearLayout.addView(container, new LinearLayout.LayoutParams(-1, -1, 1));
		// The button row's height is 60 passed through UpActivity.scale.
		mLinearLayout.addView(buttons, new LinearLayout.LayoutParams(-1, (int)UpActivity.scale(60)));
		
		final Window window = getWindow();
		// Android requires requestFeature to run before setContentView, or it throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(mLinearLayout);
		// Only cancellation, such as the back key, reaches this listener. The Edit button's
		// dismiss() does not trigger it, so editing does not also open Developer.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				new Developer(layout);
			}
		});
		show();
		// These window attributes are applied after show(), making the dialog fill the screen,
		// centred, at 0.9 alpha.
		WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 0.9f;
		attr.gravity = Gravity.CENTER;
		attr.width = -1;
		attr.height = -1;
		window.setAttributes(attr);
	}
	
}
