/*
 * Builds and shows an AlertDialog around a single-line EditText as soon as it is constructed, so
 * no further call is needed. The constructors chain down to the Drawable-and-String one, resolving
 * resource ids through the context and defaulting to plain text input. OK hands the field's text
 * to the callback, while Cancel or dismissal hands over nothing.
 */
package torsalor.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.widget.EditText;

/**
 * A dialog asking for one line of text; shows itself on construction and hands the text to the
 * callback when confirmed.
 */
public class SingleLinePromptDialog {

	public static abstract class SingleLinePromptDialogCallback {
		public abstract void run(String input);
	}

	public SingleLinePromptDialog(Context context, int icon, int title, int message, String value, SingleLinePromptDialogCallback callback) {
		// Plain text input when no input type is given.
		this(context, icon, title, message, value, InputType.TYPE_CLASS_TEXT, callback);
	}

	public SingleLinePromptDialog(Context context, int icon, int title, int message, String value, int inputType, SingleLinePromptDialogCallback callback) {
		// Resolves the icon, title and message resource ids before delegating.
		this(context, context.getResources().getDrawable(icon), context.getString(title), context.getString(message), value, inputType, callback);
	}

	public SingleLinePromptDialog(Context context, Drawable icon, String title, String message, String value, SingleLinePromptDialogCallback callback) {
		this(context, icon, title, message, value, InputType.TYPE_CLASS_TEXT, callback);
	}

	public SingleLinePromptDialog(Context context, Drawable icon, String title, String message, String value, int inputType, final SingleLinePromptDialogCallback callback) {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setInputType(inputType);
		if (value != null) {
			input.setText(value);
			// Puts the cursor after the preset text.
			input.setSelection(input.getText().length());
		}
		new AlertDialog.Builder(context)
			.setIcon(icon)
			.setTitle(title)
			.setMessage(message)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text is read when OK is pressed; with a null callback OK just closes the
					// dialog.
					if (callback != null) callback.run(input.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
