package torsalor.up.apps.codeeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.core.browser.clazz.BrowserParent;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.browser.BrowserLayer;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.storage.Storage;
import torsalor.up.widget.FrameButton;

public class CodeEditor extends UpDialog {
	
	/**
	 * Created in setContent; load, find, preview and save all read or write this field.
	 */
	private EditText mSrc;
	
	/**
	 * Last non-blank find input, offered as the prompt's default the next time.
	 */
	private String lastSearch = "";
	
	/**
	 * Comma-separated list given to the selector and save-as dialogs; its first entry, "html", is
	 * the extension for new file names.
	 */
	public static final String EXTENSIONS = "html,htm";
	private String mPath = null;
	
	public void load(String textOrPath) {
		if (textOrPath == null) textOrPath = "";
		if (textOrPath.toLowerCase().startsWith("file://")
				&& new File(Uri.parse(textOrPath).getPath()).exists()) {
			mPath = textOrPath;
			mSrc.setText(new String(Utilities.getContent(textOrPath)));
		} else {
			mPath = null;
			mSrc.setText(textOrPath);
		}
	}
	
	/**
	 * The constructor does all the setup, so the new instance is not kept here.
	 */
	public static void start(UpLayout upLayout, String textOrPath) {
		new CodeEditor(upLayout, textOrPath);
	}
	
	/**
	 * Dark overlay that holds the preview; it stays GONE until preview runs.
	 */
	private final LinearLayout browserContainer;
	/**
	 * Light-grey border frame; the BrowserLayer is added inside it.
	 */
	private final FrameLayout browserFrame;
	
	/**
	 * Non-null only while a preview is showing; both close paths destroy the browser and reset
	 * this to null.
	 */
	private BrowserLayer browserLayer = null;
	
	public CodeEditor(UpLayout uplayout, String textOrPath) {
		super(uplayout, false);
		load(textOrPath);
		// Scaled sizes: 30 is the overlay's margin around the preview and 5 is the border width.
		final int padding = (int) UpActivity.scale(30);
		final int borderSize = (int) UpActivity.scale(5);
		
		browserContainer = new LinearLayout(context);
		browserContainer.setBackgroundColor(Color.parseColor("#DD000000"));
		browserContainer.setPadding(padding, padding, padding, padding);
		browserContainer.setVisibility(View.GONE);
		
		browserFrame = new FrameLayout(context);
		browserFrame.setPadding(borderSize, borderSize, borderSize, borderSize);
		browserFrame.setBackgroundColor(Color.parseColor("#EEEEEE"));
		browserContainer.addView(browserFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		frame.addView(browserContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open preview and consumes the event; only when no preview is
		// visible does the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (browserContainer.getVisibility() == View.VISIBLE) {
				if (browserLayer != null) {
					browserLayer.browser.destroy();
					browserFrame.removeView(browserLayer);
					browserLayer = null;
				}
				browserContainer.setVisibility(View.GONE);
				return true;
			} else return super.onKeyDown(keyCode, event);
		} else return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clears any earlier layer so only one browser exists. The time-based id gives each preview a
	 * fresh parent id. doCancel repeats the back-key teardown. The text is loaded as it currently
	 * stands, unsaved edits included.
	 */
	public void preview() {
		browserFrame.removeAllViews();
		final String id = "id" + System.currentTimeMillis();
		browserLayer = new BrowserLayer(upLayout, new BrowserParent() {
			@Override
			public String getParentId() {
				return id;
			}
			@Override
			public void doCancel() {
				if (browserLayer != null) {
					browserLayer.browser.destroy();
					browserFrame.removeView(browserLayer);
					browserLayer = null;
				}
				browserContainer.setVisibility(View.GONE);
			}
			@Override
			public boolean isCancelable() {
				return true;
			}
		});
		browserFrame.addView(browserLayer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		browserContainer.setVisibility(View.VISIBLE);
		// Loading happens only after the layer is attached and the overlay is visible.
		browserLayer.browser.function.loadHTML(mSrc.getText().toString());
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.developer_codeeditor);
	}

	@Override
	protected void setButtons(LinearLayout buttons) {
		// One scaled padding shared by all five buttons and by the sides of the row.
		final int padding = (int) UpActivity.scale(3);
		FrameButton preview = new FrameButton(context, R.drawable.button, R.string.menu_preview, new Runnable() {
			@Override
			public void run() {
				preview();
			}
		});
		preview.textView.setTextSize(12);
		preview.setPadding(padding, padding, padding, padding);
		
		FrameButton newFile = new FrameButton(context, R.drawable.button, R.string.button_newfile, new Runnable() {
			@Override
			public void run() {
				// Clears the text and mPath, so the next save targets the notepad folder with a
				// new time-based name.
				load(null);
			}
		});
		newFile.textView.setTextSize(12);
		newFile.setPadding(padding, padding, padding, padding);
		
		FrameButton save = new FrameButton(context, R.drawable.button, TorsalorLanguage.ACTION_SAVE, new Runnable() {
			@Override
			public void run() {
				final String basePath;
				final String filename;
				if (mPath == null) {
					basePath = Storage.getNotepadPath(upLayout.user.id);
					filename = Storage.getTimeString() + "." + EXTENSIONS.split(",")[0];
				} else {
					final File file = new File(Uri.parse(mPath).getPath());
					basePath = "file://" + file.getParent();
					filename = file.getName();
				}
				final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
				saveAs.setExtensions(EXTENSIONS);
				saveAs.start(basePath, "", filename, new Runnable() {
					@Override
					public void run() {
						// The name is trimmed. A blank name and a name failing the extension check
						// each report an error, and the second error lists EXTENSIONS.
						final String newFilename = saveAs.getFilename().trim();
						if (newFilename.equals("")) {
							upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_blank));
						} else if (!saveAs.isValidFile(newFilename)) {
							upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_invalidext) + EXTENSIONS);
						} else {
							final File file = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
							// An existing file is overwritten only after the user presses OK in
							// this dialog; Cancel just dismisses it.
							if (file.exists()) {
								final AlertDialog dialog = new AlertDialog.Builder(context).create();
								dialog.setIcon(R.drawable.icon);
								dialog.setTitle(R.string.menu_clipboard);
								dialog.setMessage(context.getString(R.string.help_copyfile_exists));
								dialog.setCancelable(true);
								dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										// After a successful write, loading the new path re-reads
										// the file and points mPath at it, so later saves and
										// opens start from that folder.
										if (Utilities.putContent("file://" + file.getAbsolutePath(), mSrc.getText().toString().getBytes())) {
											load("file://" + file.getAbsolutePath());
											Toast.makeText(context, context.getString(R.string.msg_save_succeed), Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(context, R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
										}
									}
								});
								dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								dialog.show();
							} else {
								// The same write and reload as in the overwrite branch, without
								// confirmation because the file does not exist yet.
								if (Utilities.putContent("file://" + file.getAbsolutePath(), mSrc.getText().toString().getBytes())) {
									load("file://" + file.getAbsolutePath());
									Toast.makeText(context, context.getString(R.string.msg_save_succeed), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context, R.string.msg_save_failed, Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
			}
		});
		save.textView.setTextSize(12);
		save.setPadding(padding, padding, padding, padding);
		
		FrameButton open = new FrameButton(context, R.drawable.button, TorsalorLanguage.ACTION_OPEN, new Runnable() {
			@Override
			public void run() {
				final String basePath;
				// The starting folder follows the same rule as save: the current file's parent, or
				// the notepad folder for unsaved text.
				if (mPath == null) {
					basePath = Storage.getNotepadPath(upLayout.user.id);
				} else {
					final File file = new File(Uri.parse(mPath).getPath());
					basePath = "file://" + file.getParent();
				}
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
				fileSelector.setExtensions(EXTENSIONS);
				fileSelector.setMulptipleSelection(false);
				fileSelector.start(basePath, "", new Runnable() {
					@Override
					public void run() {
						load(fileSelector.getSelectionList().get(0));
					}
				});
			}
		});
		open.textView.setTextSize(12);
		open.setPadding(padding, padding, padding, padding);

		FrameButton find = new FrameButton(context, R.drawable.button, R.string.title_find, new Runnable() {
			@Override
			public void run() {
				showPrompt(context.getString(R.string.help_search), lastSearch, true, new UpDialog.OnPromptReturn() {
					@Override
					public void run(final String input) {
						// Blank input removes earlier highlights by resetting the editor to the
						// plain string, which carries no spans.
						if (input == null || input.trim().equals("")) {
							mSrc.setText(mSrc.getText().toString());
						} else {
							lastSearch = input;
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Works on a spannable copy of the text and puts it back
										// in one setText once every match is marked.
										Spannable s = new SpannableStringBuilder(mSrc.getText().toString());
										// The input is compiled as a regex, so "a.c" also matches
										// "abc". An invalid pattern throws, and the exception
										// message is shown in a long toast instead.
										Pattern p = Pattern.compile(input);
										Matcher m = p.matcher(s);
										while (m.find()) {
											int start = m.start();
											int end = m.end();
											s.setSpan(new BackgroundColorSpan(Color.parseColor("#358A94")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										}
										mSrc.setText(s);
									} catch (Exception e) {
										Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				});
			}
		});
		find.textView.setTextSize(12);
		find.setPadding(padding, padding, padding, padding);
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setPadding(padding, (int) UpActivity.scale(5), padding, padding);
		buttonLayout.setBackgroundColor(Color.WHITE);
		
		// All five buttons get weight 1, so they split the row width evenly at a scaled height of
		// 54.
		final int height = (int) UpActivity.scale(54);

		buttonLayout.addView(preview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 1));
		buttonLayout.addView(newFile, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 1));
		buttonLayout.addView(open, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 1));
		buttonLayout.addView(save, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 1));
		buttonLayout.addView(find, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, 1));

		// The button area stacks a divider line above the row of buttons.
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.setPadding(0, 0, 0, 0);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

	}

	/**
	 * Builds the editor view; mSrc exists only after this runs.
	 */
	@Override
	protected void setContent(LinearLayout content) {
		FrameLayout container = new FrameLayout(context);
		container.setBackgroundColor(Color.DKGRAY);
		// A 1-pixel padding over the dark grey background leaves a thin border around the white
		// editor.
		container.setPadding(1, 1, 1, 1);
		
		mSrc = new EditText(context);
		// Caps the editor's length at 2097152 characters.
		mSrc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2097152) });
		mSrc.setBackgroundColor(Color.WHITE);
		mSrc.setTextColor(Color.BLACK);
		mSrc.setGravity(Gravity.TOP);
		mSrc.setTextSize(16);
		mSrc.setVerticalScrollBarEnabled(true);
		container.addView(mSrc, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		content.setPadding(15, 15, 15, 15);
		content.addView(container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
	}
	
}
