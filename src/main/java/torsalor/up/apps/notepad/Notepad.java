package torsalor.up.apps.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;
import torsalor.up.widget.FrameButton;

@SuppressWarnings("deprecation")
public class Notepad extends UpDialog {

	/**
	 * URL that NotepadListeners registers to open this editor.
	 */
	public static final String SHORTCUT = "torsalor:upnotepad";
	public static void start(UpLayout upLayout, String textOrPath) {
		new Notepad(upLayout, textOrPath);
	}
	
	/**
	 * Last non-blank search, prefilled into the Find prompt.
	 */
	private String lastSearch = "";
	
	public Notepad(UpLayout upLayout, String textOrPath) {
		super(upLayout, false);
		load(textOrPath);
	}

	@Override
	protected void setTitle(final TextView title) {
		title.setText(R.string.app_notepad);
	}

	@Override
	protected void setButtons(final LinearLayout buttons) {
		// One padding value shared by every button and the button row.
		final int padding = (int) UpActivity.scale(3);
		final FrameButton newFile = new FrameButton(context, R.drawable.button, R.string.button_newfile, new Runnable() {
			@Override
			public void run() {
				load(null);
			}
		});
		newFile.textView.setTextSize(12);
		newFile.setPadding(padding, padding, padding, padding);
		final FrameButton save = new FrameButton(context, R.drawable.button, TorsalorLanguage.ACTION_SAVE, new Runnable() {
			@Override
			public void run() {
				String currentPath = null;
				String filename = null;
				if (mPath == null) {
					currentPath = Storage.getNotepadPath(upLayout.user.id);
					filename = Storage.getTimeString()+".txt";
				} else {
					final File file = new File(Uri.parse(mPath).getPath());
					currentPath = "file://"+file.getParent();
					filename = file.getName();
				}
				final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
				saveAs.setExtensions(EXTENSIONS);
				saveAs.start(currentPath, "", filename, new Runnable() {
					@Override
					public void run() {
						// The trimmed name is checked first for blank and then for an extension
						// from EXTENSIONS; only a name that passes both is written.
						String value = saveAs.getFilename().trim();
						if (value.equals("")) {
							upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_blank));
						} else if (!saveAs.isValidFile(value)) {
							upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_invalidext)+EXTENSIONS);
						} else {
							final File file = new File(Uri.parse(saveAs.getSelection()+"/"+value).getPath());
							// An existing file needs confirmation: OK overwrites it, and Cancel
							// only closes the alert.
							if (file.exists()) {
								final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
								alertDialog.setIcon(R.drawable.icon);
								alertDialog.setTitle(R.string.menu_clipboard);
								alertDialog.setMessage(context.getString(R.string.help_copyfile_exists));
								alertDialog.setCancelable(true);
								alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();										
										// Reloading the saved file sets mPath to it, so later
										// saves and opens start from that file.
										if (Utilities.putContent("file://"+file.getAbsolutePath(), mSrc.getText().toString().getBytes())) {
											load("file://"+file.getAbsolutePath());
											Toast.makeText(context, context.getString(R.string.msg_save_succeed), Toast.LENGTH_SHORT).show();
										} else Toast.makeText(context, R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
									}
								});
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								alertDialog.show();
							} else {
								if (Utilities.putContent("file://"+file.getAbsolutePath(), mSrc.getText().toString().getBytes())) {
									load("file://"+file.getAbsolutePath());
									Toast.makeText(context, context.getString(R.string.msg_save_succeed), Toast.LENGTH_SHORT).show();
								} else Toast.makeText(context, R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
		save.textView.setTextSize(12);
		save.setPadding(padding, padding, padding, padding);
		final FrameButton open = new FrameButton(context, R.drawable.button, TorsalorLanguage.ACTION_OPEN, new Runnable() {
			@Override
			public void run() {
				String currentPath = null;
				// Open starts in the same folder Save would use.
				if (mPath == null) {
					currentPath = Storage.getNotepadPath(upLayout.user.id);
				} else {
					final File file = new File(Uri.parse(mPath).getPath());
					currentPath = "file://"+file.getParent();
				}
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
				fileSelector.setExtensions(EXTENSIONS);
				fileSelector.setMulptipleSelection(false);
				fileSelector.start(currentPath, "", new Runnable() {
					@Override
					public void run() {
						// Multiple selection is off, so only the first entry is loaded.
						load(fileSelector.getSelectionList().get(0));
					}
				});
			}
		});
		open.textView.setTextSize(12);
		open.setPadding(padding, padding, padding, padding);
		final FrameButton find = new FrameButton(context, R.drawable.button, R.string.title_find, new Runnable() {
			@Override
			public void run() {
				showPrompt(context.getString(R.string.help_search), lastSearch, true, new UpDialog.OnPromptReturn() {
					@Override
					public void run(final String value) {
						// Blank input resets the editor to plain text, which removes the
						// highlights from the previous search.
						if(value == null || value.trim().equals("")) {
							mSrc.setText(mSrc.getText().toString());
							return;
						}
						lastSearch = value;
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Rebuilding from the plain string drops old highlights; the
									// input is a regex, so an invalid pattern throws and its
									// message is shown as a toast.
									final SpannableStringBuilder s = new SpannableStringBuilder(mSrc.getText().toString());
									final Pattern p = Pattern.compile(value);
									final Matcher m = p.matcher(s);
									while (m.find()) {
										final int start = m.start();
										final int end = m.end();
										// Zero-length matches get no span, e.g. "x*" matches empty
										// text at every position, and only its non-empty matches
										// are highlighted.
										if (start == end) continue;
										s.setSpan(new BackgroundColorSpan(Color.parseColor("#358A94")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									mSrc.setText(s);
								} catch (Exception e) { Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); }
							}
						});
					}
				});
			}
		});
		find.textView.setTextSize(12);
		find.setPadding(padding, padding, padding, padding);
		final FrameButton share = new FrameButton(context, R.drawable.button, TorsalorLanguage.ACTION_SHARE, new Runnable() {
			@Override
			public void run() {
				String content = mSrc.getText().toString();
				// Empty text shares nothing.
				if (content.length() == 0) return;
				// Converts to HTML line breaks and spaces, e.g. "a b\r\nc" becomes
				// "a&nbsp;b<br>c".
				content = TextUtils.htmlEncode(content).replace("\n", "<br>").replace("\r", "").replace(" ", "&nbsp;");
				ShareList.share(upLayout, new ShareContent(upLayout.user, content, null));
			}
		});
		share.textView.setTextSize(12);
		share.setPadding(padding, padding, padding, padding);
		final LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setPadding(padding, (int) UpActivity.scale(3), padding, padding);
		buttonLayout.setBackgroundColor(Color.WHITE);
		// Five buttons of equal weight share one row 54 scaled units tall.
		final int height = (int) UpActivity.scale(54);
		buttonLayout.addView(newFile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height, 1));
		buttonLayout.addView(open, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height, 1));
		buttonLayout.addView(save, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height, 1));
		buttonLayout.addView(find, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height, 1));
		buttonLayout.addView(share, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height, 1));
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.setPadding(0, 0, 0, 0);
		// A separator line sits above the button row.
		buttons.addView(new UpLine(context));
		buttons.addView(buttonLayout, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * The editor, created in setContent and read and written by every button and by load.
	 */
	private EditText mSrc;

	@Override
	protected void setContent(final LinearLayout content) {
		final FrameLayout container = new FrameLayout(context);
		container.setBackgroundColor(Color.DKGRAY);
		container.setPadding(1, 1, 1, 1);
		mSrc = new EditText(context);
		// Limits the text to 2*1024*1024 = 2,097,152 characters.
		mSrc.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2*1024*1024)});
		mSrc.setBackgroundColor(Color.WHITE);
		mSrc.setTextColor(Color.BLACK);
		mSrc.setGravity(Gravity.TOP);
		mSrc.setTextSize(16);
		mSrc.setVerticalScrollBarEnabled(true);
		container.addView(mSrc, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		content.setPadding(15, 15, 15, 15);
		content.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Comma-separated list passed to both the save and open selectors, and appended to the
	 * invalid-extension error.
	 */
	public static final String EXTENSIONS = "html,htm,txt,xml,cfg,log,php,jsp,asp,js,css,java";
	
	/**
	 * null while the editor holds text that is not tied to a file.
	 */
	private String mPath = null;
	
	public void load(String textOrPath) {
		if (textOrPath == null) textOrPath = "";
		if (textOrPath.toLowerCase().startsWith("file://") && new File(Uri.parse(textOrPath).getPath()).exists()) {
			mPath = textOrPath;
			mSrc.setText(new String(Utilities.getContent(textOrPath)));
		} else {
			mPath = null;
			mSrc.setText(textOrPath);
		}
	}
	
}
