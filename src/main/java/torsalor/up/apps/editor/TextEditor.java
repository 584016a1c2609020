package torsalor.up.apps.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;
import torsalor.dialog.PopupWindow;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.ShareContent;
import torsalor.up.storage.Storage;

public class TextEditor extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:upnotepad";
	
	/**
	 * Extensions are listed without dots, and isEditable compares each one exactly against what
	 * Utilities.getExtension returns, so the case must match.
	 */
	public static final String EXTENSIONS = "html,htm,xml,txt,cfg,log,php,jsp,asp,js,css,java,gallery,ebook,gam,mdm";
	
	public static boolean isEditable(String path) {
		final String extension = Utilities.getExtension(path);
		// The regex "\\," matches a literal comma, so "html,htm" splits into "html" and "htm".
		final String[] extensions = EXTENSIONS.split("\\,");
		for (int i = 0; i < extensions.length; i++) {
			if (extensions[i].equals(extension)) {
				return true;
			}
		}
		return false;
	}
	
	public static void edit(UpLayout upLayout, String textOrPath) {
		edit(upLayout, textOrPath, false);
	}
	public static void edit(final UpLayout upLayout, final String textOrPath, final boolean text) {
		// With text true the argument is the content itself, and null becomes an empty buffer.
		if (text) {
			new TextEditor(upLayout, (textOrPath == null) ? "" : textOrPath, true);
		}
		else {
			if (textOrPath == null) {
				new TextEditor(upLayout, "", true);
			}
			else if (textOrPath.toLowerCase().startsWith("file://")) {
				// A file URL that points into private storage is refused with an error, and no
				// editor opens.
				if (Storage.isPrivatePath(upLayout.getContext(), textOrPath)) {
					upLayout.getBrowser().application.error("Invalid path.");
				}
				else {
					new TextEditor(upLayout, textOrPath, false);
				}
			}
			else if (textOrPath.toLowerCase().startsWith("http://") || textOrPath.toLowerCase().startsWith("https://")) {
				final Browser browser = upLayout.getBrowser();
				Storage.saveCacheAndRun(browser, textOrPath, textOrPath.toLowerCase().contains("?cache=false") || textOrPath.toLowerCase().contains("&cache=false"), new Utilities.CacheRunnable() {
					public void run(final String path) {
						((Activity)browser.getContext()).runOnUiThread(new Runnable() {
							// The editor is built inside runOnUiThread, so its views are created
							// on the UI thread whatever thread delivers the cached path.
							public void run() { new TextEditor(upLayout, path, false); }
						});
					}
				}, upLayout.user.id);
			}
			else {
				// Any other string with no recognised scheme is shown as raw text, not treated as
				// a path.
				new TextEditor(upLayout, textOrPath, true);
			}
		}
	}
	
	TextEditor(UpLayout upLayout, String textOrPath, boolean text) {
		super(upLayout, false);
		load(textOrPath, text);
	}
	
	/**
	 * The last find pattern, which prefills the next Find prompt.
	 */
	private String lastSearch = "";
	
	private String mPath = null;
	private String mEncoding = "UTF-8";
	
	/**
	 * These have no initializer, so values assigned while the superclass constructor runs are
	 * kept; an initializer here would reset them after super returns.
	 */
	private TextView mPathView;
	private EditText mSrc;
	
///////////////////////////////////////////////////////////////////////
	
	protected UpListLayout getDropDownView() {
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.button_newfile, new Runnable() {
			public void run() {
				TextEditor.this.hideCustom();
				// load(null, false) clears the buffer and mPath, which gives a new, unsaved
				// document.
				load(null, false);
			}
		});
		listLayout.addLine(TorsalorLanguage.ACTION_OPEN, new Runnable() {
			public void run() {
				TextEditor.this.hideCustom();
				final String path;
				// Browsing starts in the user's notepad directory, or in the directory of the
				// current file.
				if (mPath == null) {
					path = Storage.getNotepadPath(upLayout.user.id);
				} else {
					final File file = new File(Uri.parse(mPath).getPath());
					path = "file://" + file.getParent();
				}
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
				fileSelector.setExtensions(TextEditor.EXTENSIONS);
				fileSelector.setMulptipleSelection(false);
				fileSelector.start(path, "", new Runnable() {
					public void run() {
						// Multiple selection is off, so the first entry is the chosen file.
						load(fileSelector.getSelectionList().get(0), false);
					}
				});
			}
		});
		listLayout.addLine(R.string.saveas, new Runnable() {
			public void run() {
				TextEditor.this.hideCustom();
				saveAs();
			}
		});
		listLayout.addLine(R.string.preview_as_html, new Runnable() {
			public void run() {
				TextEditor.this.hideCustom();
				preview();
			}
		});
		listLayout.addLine(R.string.find, new Runnable() {
			public void run() {
				TextEditor.this.hideCustom();
				TextEditor.this.showPrompt(context.getString(R.string.help_search), lastSearch, true, new OnPromptReturn() {
					public void run(final String input) {
						if (input == null || input.trim().equals("")) {
							// Blank input resets the box to its plain string, which removes any
							// earlier highlight spans.
							mSrc.setText(mSrc.getText().toString());
						}
						else {
							lastSearch = input;
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									try{
									    SpannableStringBuilder s = new SpannableStringBuilder(mSrc.getText().toString());
									    // The input is compiled as a regular expression; an
									    // invalid pattern throws, and the catch below shows its
									    // message.
									    Pattern p = Pattern.compile(input);
									    Matcher m = p.matcher(s);
									    while(m.find())
									    {
									        int start = m.start();
									        int end = m.end();
									        s.setSpan(new BackgroundColorSpan(Color.parseColor("#358A94")),start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									    }
									    // The highlighted copy replaces the box contents, so each
									    // new search starts from unhighlighted text.
									    mSrc.setText(s);
									} catch(Exception e) {
										TextEditor.this.showMessage(e.getLocalizedMessage());
									}
								}
							});
						}
					}
				});
			}
		});
		listLayout.addLine(R.string.encoding, new Runnable() {
			public void run() {
				TextEditor.this.hideCustom();
				changeEncoding();
			}
		});
		return listLayout;
	}
	
	protected void setTitle(TextView title) {
		title.setText(R.string.notepad);
	}
	
	protected void setHeader(LinearLayout header) {
		header.setBackgroundColor(Color.WHITE);
		header.setOrientation(LinearLayout.VERTICAL);
		mPathView = new TextView(context);
		mPathView.setTextColor(Color.GRAY);
		mPathView.setTextSize(12);
		int padding = (int) UpActivity.scale(10); mPathView.setPadding(padding, padding, padding, padding);
		header.addView(mPathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
	}
	
	protected void setButtons(LinearLayout buttons) {
		final UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.addButton(R.string.info, new Runnable() {
			public void run() {
				TextEditor.this.hideCustom();
				final DecimalFormat format = new DecimalFormat();
				// This counts UTF-16 chars and formats them with locale grouping, for example
				// 12345 becomes "12,345" in an English locale.
				final String sizeString = format.format(mSrc.getText().toString().length());
				final UpLineLayout size = new UpLineLayout(context, context.getString(R.string.letters), sizeString);
				size.setTitleWidth(75);
				final LinearLayout list = new LinearLayout(context);
				list.setOrientation(LinearLayout.VERTICAL);
				list.setBackgroundColor(Color.WHITE);
				list.addView(size);
				TextEditor.this.showCustom(list, null, true);
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_SHARE, new Runnable() {
			public void run() {
				String text = mSrc.getText().toString();
				if (text.length() == 0) return;
				// CR is dropped so CRLF yields one <br>, e.g. "a b\r\nc" becomes "a&nbsp;b<br>c".
				text = text.replace("\n", "<br>").replace("\r", "").replace(" ", "&nbsp;");
				ShareList.share(upLayout, new ShareContent(upLayout.user, text, null));
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_SAVE, new Runnable() {
			public void run() {
				// Save with no file falls back to the Save As dialog; otherwise it overwrites
				// mPath without asking.
				if (mPath == null) {
					saveAs();
				} else {
					saveAs(mPath);
				}
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_VIEW, new Runnable() {
			public void run() {
				// With a path the viewer receives the path, so unsaved edits are not passed;
				// without one it receives the current text.
				TextEditor.this.dismiss();
				if (mPath != null) {
					TextViewer.view(upLayout, mPath);
				} else {
					TextViewer.view(upLayout, mSrc.getText().toString(), true);
				}
			}
		});
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}
	
	protected void setContent(LinearLayout content) {
		mSrc = new EditText(context);
		// Input is capped at 2097152 chars (2 × 1024 × 1024).
		mSrc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2097152) });
		mSrc.setBackgroundColor(Color.WHITE);
		mSrc.setTextColor(Color.BLACK);
		mSrc.setGravity(Gravity.TOP);
		mSrc.setTextSize(16);
		mSrc.setVerticalScrollBarEnabled(true);
		content.addView(mSrc, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
	}
	
///////////////////////////////////////////////////////////////////////
	
	public void load(String textOrPath, boolean text) {
		// Null is turned into an empty string, so load(null, false) takes the last branch and
		// clears the buffer and path.
		if (textOrPath == null) textOrPath = "";
		if (text) {
			mPath = null;
			mSrc.setText(textOrPath);
			mPathView.setVisibility(View.GONE);
		} else {
			if (textOrPath.toLowerCase().startsWith("file://") && (new File(Uri.parse(textOrPath).getPath())).exists()) {
				try {
					mSrc.setText(new String(Utilities.getContent(textOrPath), mEncoding));
					mPath = textOrPath;
					mPathView.setVisibility(View.VISIBLE);
					mPathView.setText(mPath);
				} catch (Exception e) {}
			} else {
				mPath = null;
				mSrc.setText(textOrPath);
				mPathView.setVisibility(View.GONE);
			}
		}
	}
	
	private void saveAs() {
		final String path;
		final String filename;
		// An unsaved buffer defaults to the notepad directory with a timestamp name ending in
		// ".txt"; a file-backed one defaults to its own directory and name.
		if (mPath == null) {
			path = Storage.getNotepadPath(upLayout.user.id);
			filename = Storage.getTimeString() + ".txt";
		} else {
			final File file = new File(Uri.parse(mPath).getPath());
			path = "file://" + file.getParent();
			filename = file.getName();
		}
		final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
		saveAs.setExtensions(EXTENSIONS);
		saveAs.start(path, "", filename, new Runnable() {
			public void run() {
				final String newFilename = saveAs.getFilename().trim();
				// The typed name is trimmed. An empty name, or one that isValidFile rejects
				// against EXTENSIONS, stops the save with an error.
				if (newFilename.equals("")) {
					upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_blank));
					return;
				}
				else if (!saveAs.isValidFile(newFilename)) {
					upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_invalidext) + EXTENSIONS);
					return;
				}
				final File newFile = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
				final String newPath = "file://" + newFile.getAbsolutePath();
				// An existing target is written only after the user confirms.
				if (newFile.exists()) {
					showConfirm(context.getString(R.string.help_copyfile_exists), new Runnable() {
						public void run() { saveAs(newPath); }
					});
				}
				else {
					saveAs(newPath);
				}
			}
		});
	}
	private void saveAs(final String path) {
		byte[] content;
		try {
			// The text is encoded with mEncoding. After a successful write, load rereads the file,
			// which sets mPath and the header to the new location. If an exception is thrown, the
			// save stops with no toast.
			content = mSrc.getText().toString().getBytes(mEncoding);
			if (Utilities.putContent(path, content)) {
				load(path, false);
				upLayout.getBrowser().application.toast(R.string.msg_save_succeed);
			} else {
				upLayout.getBrowser().application.toast(R.string.msg_save_failed);
			}
		}
		catch (Exception e) {}
	}
	
	private void changeEncoding() {
		// Only a file-backed buffer can change encoding, because the change re-decodes the bytes
		// on disk.
		if (mPath == null) {
			showMessage(context.getString(R.string.message_encoding_save));
		} else {
			final UpListLayout listLayout = new UpListLayout(context);
			final Runnable UTF8 = new Runnable() {
				public void run() {
					TextEditor.this.hideCustom();
					// Each choice rereads the file with its charset and replaces the box contents,
					// which discards unsaved edits. mEncoding changes only if decoding succeeds.
					try { mSrc.setText(new String(Utilities.getContent(mPath), "UTF-8")); mEncoding = "UTF-8"; } catch (Exception e) { TextEditor.this.showMessage(e.getLocalizedMessage()); }
				}
			};
			final Runnable GBK = new Runnable() {
				public void run() {
					TextEditor.this.hideCustom();
					try { mSrc.setText(new String(Utilities.getContent(mPath), "GBK")); mEncoding = "GBK"; } catch (Exception e) { TextEditor.this.showMessage(e.getLocalizedMessage()); }
				}
			};
			final Runnable ISO = new Runnable() {
				public void run() {
					TextEditor.this.hideCustom();
					try { mSrc.setText(new String(Utilities.getContent(mPath), "ISO-8859-1")); mEncoding = "ISO-8859-1"; } catch (Exception e) { TextEditor.this.showMessage(e.getLocalizedMessage()); }
				}
			};
			// The encoding already in use is listed with a null action.
			listLayout.addLine("UTF-8", (mEncoding.equals("UTF-8")) ? null : UTF8);
			listLayout.addLine("GBK", (mEncoding.equals("GBK")) ? null : GBK);
			listLayout.addLine("ISO-8859-1", (mEncoding.equals("ISO-8859-1")) ? null : ISO);
			showCustom(listLayout, null, false);
		}
	}
	
	private void preview() {
		// The popup is destroyed when it is dismissed.
		final PopupWindow popup = new PopupWindow(upLayout.getBrowser(), "GalDynamicPasswordDialog", "", "", null);
		popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { ((PopupWindow)dialog).destroy(); }
		});
		popup.start();
		// The buffer is rendered as HTML in the popup's child browser, which is used only after
		// start() has been called.
		popup.mChild.function.loadHTML(mSrc.getText().toString());
	}
}
