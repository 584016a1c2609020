/*
 * Asks for a password in a dialog that cannot be cancelled. OK compares Utilities.md5 of the typed
 * text with the stored password. On a match it dismisses the dialog and runs onCorrect. Otherwise
 * it shows an error alert and leaves the dialog open. The middle button opens a popup at
 * passwordUrl, and Cancel only dismisses. The buttons are plain views inside the dialog's layout,
 * not dialog buttons, so the dialog closes only when the code calls dismiss.
 */
package torsalor.up.apps.ebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.PopupWindow;
import torsalor.up.R;

public class DynamicPasswordPrompt {
	
	private final Browser browser;
	private final Context context;
	
	/**
	 * Compared against the md5 of the entered text, so it must hold a value in that same form and
	 * must not be null, because equals is called on it.
	 */
	private final String password;
	private final String passwordUrl;
	/**
	 * May be null, in which case a correct entry only closes the dialog.
	 */
	private final Runnable onCorrect;
	
	public DynamicPasswordPrompt(Browser browser, String password, String passwordUrl, Runnable onCorrect) {
		this.browser = browser;
		this.context = browser.getContext();
		this.password = password;
		this.passwordUrl = passwordUrl;
		this.onCorrect = onCorrect;
	}
	
	public void show() {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setIcon(R.drawable.attention);
		dialog.setTitle(TorsalorLanguage.TITLE_ALERT);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The search key is consumed so it does nothing while the prompt is showing. All
				// other keys are passed on.
				if (keyCode==KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else {
					return false;
				}
			}
		});
		
		final TextView text = new TextView(context);
		text.setPadding(0, 0, 0, 10);
		text.setTextSize(20);
		text.setTextColor(Color.WHITE);
		text.setText(R.string.help_password_dynamic);
		
		final EditText editBox = new EditText(context);
		editBox.setMinHeight(24);
		editBox.setId(0);
		editBox.setSelectAllOnFocus(true);
		editBox.setSingleLine(false);
		editBox.setInputType(InputType.TYPE_CLASS_TEXT);
		
		final Button confirm = new Button(context);
		confirm.setText(android.R.string.ok);
		confirm.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String value = editBox.getText().toString();
				// An empty entry is still hashed and compared like any other value.
				if (value!=null && password.equals(Utilities.md5(value, true))) {
					dialog.dismiss();
					if (onCorrect!=null) onCorrect.run();
				} else {
					browser.application.alert(context.getString(R.string.help_password_error));
				}
			}
		});
		
		final Button neutral = new Button(context);
		neutral.setText(R.string.help_password_get);
		neutral.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		neutral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A separate popup loads passwordUrl on top of the prompt. The prompt stays open
				// underneath, so the user can come back and type the password.
				final PopupWindow popup = new PopupWindow(browser, "PasswordDialog", passwordUrl, "", null);
				popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
		            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                // Back closes only the popup. The dismiss listener below then destroys it.
		                if(keyCode==KeyEvent.KEYCODE_BACK) {
		                	dialog.dismiss();
		                	return true;
		                } else {
		                	return false;
		                }
		            }
		        });
				// destroy runs on every dismissal of the popup, whether by Back or any other
				// route.
				popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						((PopupWindow)dialog).destroy();
					}
				});
				popup.start();
			}
		});		
		
		final Button cancel = new Button(context);
		cancel.setText(android.R.string.cancel);
		cancel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(20, 10, 20, 10);
		content.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		content.addView(editBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setPadding(10, 5, 10, 0);
		// Buttons run left to right as Cancel, get-password and OK. Each has weight 1, so they
		// share the row equally.
		buttons.addView(cancel);
		buttons.addView(neutral);
		buttons.addView(confirm);
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		dialog.setView(layout);
		// Because the dialog cannot be cancelled, Back does not close it. It closes only through
		// Cancel or a correct password.
		dialog.setCancelable(false);
		dialog.show();
		// Focus and the soft keyboard are requested after show, so the field is ready for typing.
		editBox.requestFocus();
		((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editBox, 0);	
	}
}
