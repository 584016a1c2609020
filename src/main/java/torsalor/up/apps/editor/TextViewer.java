/*
 * Shows text in a read-only dialog, where the text comes either from a string or from a local or
 * downloaded file, and offers open, save-as, HTML preview, regex highlighting, re-decoding, info,
 * share and a hand-off to TextEditor. The static view methods pick the source and construct the
 * dialog; the constructor then calls load, which fills mSrc and sets mPath. mPath, mEncoding and
 * mSrc are shared state: mPath decides whether open, save-as and encoding start from a file.
 * mEncoding is used both to decode on load and to encode on save, so the two stay symmetric.
 */
package torsalor.up.apps.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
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

public class TextViewer extends UpDialog {

	public static final String SHORTCUT = "torsalor:textviewer";

	/**
	 * load dereferences mSrc and mPathView, so setContent and setHeader must have created them
	 * before this constructor reaches load.
	 */
	TextViewer(UpLayout upLayout, String textOrPath, boolean isText) {
		super(upLayout, true);
		load(textOrPath, isText);
	}
	public static void view(UpLayout upLayout, String textOrPath) {
		view(upLayout, textOrPath, false);
	}
	/**
	 * Dispatch order matters: isText wins over any prefix, null becomes empty text, file URLs are
	 * refused when Storage reports a private path, http(s) URLs are cached first, and any other
	 * string is shown literally as text.
	 */
	public static void view(final UpLayout upLayout, final String textOrPath, boolean isText) {
		if (isText) {
			new TextViewer(upLayout, (textOrPath == null) ? "" : textOrPath, true);
		} else if (textOrPath == null) {
			new TextViewer(upLayout, "", true);
		} else if (textOrPath.toLowerCase().startsWith("file://")) {
			if (Storage.isPrivatePath(upLayout.getContext(), textOrPath)) {
				upLayout.getBrowser().application.error("Invalid path.");
			} else {
				new TextViewer(upLayout, textOrPath, false);
			}
		} else if (textOrPath.toLowerCase().startsWith("http://") || textOrPath.toLowerCase().startsWith("https://")) {
			final Browser browser = upLayout.getBrowser();
			final boolean noCache = textOrPath.toLowerCase().contains("?cache=false") || textOrPath.toLowerCase().contains("&cache=false");
			Storage.saveCacheAndRun(browser, textOrPath, noCache, new Utilities.CacheRunnable() {
				// The cache callback may run off the UI thread, so the dialog is built through
				// runOnUiThread and treats the cached path as a file.
				public void run(final String path) {
					((Activity) (browser.getContext())).runOnUiThread(new Runnable() {
						public void run() {
							new TextViewer(upLayout, path, false);
						}
					});
				}
			}, upLayout.user.id);
		} else {
			new TextViewer(upLayout, textOrPath, true);
		}
	}

	@Override
	protected UpListLayout getDropDownView() {
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(TorsalorLanguage.ACTION_OPEN, new Runnable() {
			public void run() {
				hideCustom();
				String currentPath;
				if (mPath == null) {
					currentPath = Storage.getNotepadPath(upLayout.user.id);
				} else {
					final File file = new File(Uri.parse(mPath).getPath());
					currentPath = "file://" + file.getParent();
				}
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(), upLayout.user);
				fileSelector.setExtensions(EXTENSIONS);
				fileSelector.setMulptipleSelection(false);
				fileSelector.start(currentPath, "", new Runnable() {
					public void run() {
						// Multiple selection is off, so only the first entry of the selection list
						// is loaded as a file.
						load(fileSelector.getSelectionList().get(0), false);
					}
				});
			}
		});
		listLayout.addLine(R.string.saveas, new Runnable() {
			public void run() {
				hideCustom();
				saveAs();
			}
		});
		listLayout.addLine(R.string.preview_as_html, new Runnable() {
			public void run() {
				hideCustom();
				preview();
			}
		});
		listLayout.addLine(R.string.find, new Runnable() {
			public void run() {
				hideCustom();
				showPrompt(context.getString(R.string.help_search), lastSearch, true, new OnPromptReturn() {
					public void run(final String input) {
						// Blank input resets the text to a plain string, which drops every
						// highlight span from an earlier search.
						if (input == null || input.trim().equals("")) {
							mSrc.setText(mSrc.getText().toString());
						} else {
							lastSearch = input;
							((Activity) (context)).runOnUiThread(new Runnable() {
								public void run() {
									try {
										SpannableStringBuilder stylestr = new SpannableStringBuilder(mSrc.getText().toString());
										// Input is compiled as a regex, and a bad pattern throws
										// into the catch, which shows its message. For example,
										// "a+" on "baaab" colours the range 1 to 4.
										Pattern p = Pattern.compile(input);
										Matcher m = p.matcher(stylestr);
										while (m.find()) {
											int i = m.start();
											int j = m.end();
											stylestr.setSpan(new BackgroundColorSpan(Color.parseColor("#358A94")), i, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
										}
										mSrc.setText(stylestr);
									} catch (Exception e) {
										showMessage(e.getLocalizedMessage());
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
				hideCustom();
				changeEncoding();
			}
		});
		return listLayout;
	}
	@Override
	protected void setTitle(TextView title) {
		title.setText(TorsalorLanguage.ACTION_VIEW);
	}
	@Override
	protected void setHeader(LinearLayout header) {
		header.setBackgroundColor(Color.WHITE);
		header.setOrientation(LinearLayout.VERTICAL);
		mPathView = new TextView(context);
		mPathView.setTextColor(Color.GRAY);
		mPathView.setTextSize(12f);
		final int padding = (int) (UpActivity.scale(10f));
		mPathView.setPadding(padding, padding, padding, padding);
		header.addView(mPathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
	}
	@Override
	protected void setButtons(LinearLayout buttons) {
		final UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.addButton(R.string.info, new Runnable() {
			public void run() {
				hideCustom();
				final DecimalFormat format = new DecimalFormat();
				// Counts UTF-16 chars of the shown text and formats them with the default locale's
				// grouping, so 12345 becomes "12,345" in English locales.
				final String s = format.format(mSrc.getText().toString().length());
				final UpLineLayout size = new UpLineLayout(context, context.getString(R.string.letters), s);
				size.setTitleWidth(75);
				final LinearLayout list = new LinearLayout(context);
				list.setOrientation(LinearLayout.VERTICAL);
				list.setBackgroundColor(Color.WHITE);
				list.addView(size);
				showCustom(list, null, true);
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_SHARE, new Runnable() {
			public void run() {
				String s = mSrc.getText().toString();
				// Empty text shares nothing. Newlines are replaced before carriage returns are
				// removed, so "a b\r\nc" becomes "a b\r<br>c", then "a b<br>c", then
				// "a&nbsp;b<br>c".
				if (s.length() != 0) {
					s = s.replace("\n", "<br>");
					s = s.replace("\r", "");
					s = s.replace(" ", "&nbsp;");
					ShareList.share(upLayout, new ShareContent(upLayout.user, s, null));
				}
			}
		});
		buttonsLayout.addButton(R.string.edit, new Runnable() {
			public void run() {
				// The viewer closes first. A file-backed view hands the path to the editor so it
				// reads the file itself, while a text-only view passes the current text.
				dismiss();
				if (mPath != null) {
					TextEditor.edit(upLayout, mPath);
				} else {
					TextEditor.edit(upLayout, mSrc.getText().toString(), true);
				}
			}
		});
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}
	@Override
	protected void setContent(LinearLayout content) {
		mSrc = new TextView(context);
		mSrc.setBackgroundColor(Color.WHITE);
		mSrc.setGravity(Gravity.TOP);
		mSrc.setTextColor(Color.DKGRAY);
		mSrc.setTextSize(14f);
		final int padding = (int) (UpActivity.scale(15f));
		content.setPadding(padding, padding, padding, padding);
		content.setBackgroundColor(Color.WHITE);
		content.addView(mSrc, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	//Core
	public static final String EXTENSIONS = "html,htm,xml,txt,cfg,log,php,jsp,asp,js,css,java,gallery,ebook,gam,mdm,rc,dat";
	/**
	 * Scans the comma-separated EXTENSIONS with an exact, case-sensitive equals, so a match
	 * depends on the case Utilities.getExtension returns.
	 */
	public static boolean isViewable(String path) {
		final String ext = Utilities.getExtension(path);
		final String[] exts = EXTENSIONS.split("\\,");
		for (int i = 0; i < exts.length; i++) {
			if (exts[i].equals(ext)) return true;
		}
		return false;
	}

	//content function
	private TextView mSrc;
	/**
	 * Remembered across searches to prefill the find prompt.
	 */
	private String lastSearch = "";
	public void load(String textOrPath, boolean isText) {
		if (textOrPath == null) textOrPath = "";
		if (isText) {
			mPath = null;
			mSrc.setText(textOrPath);
			mPathView.setVisibility(View.GONE);
		} else if (textOrPath.toLowerCase().startsWith("file://") && (new File(Uri.parse(textOrPath).getPath())).exists()) {
			try {
				// Bytes are decoded with the current mEncoding. If reading or decoding fails, the
				// message is shown and the old text, mPath and header stay as they were.
				mSrc.setText(new String(Utilities.getContent(textOrPath), mEncoding));
				mPath = textOrPath;
				mPathView.setVisibility(View.VISIBLE);
				mPathView.setText(mPath);
			} catch (Exception e) {
				showMessage(e.getLocalizedMessage());
			}
		} else {
			mPath = null;
			mSrc.setText(textOrPath);
			mPathView.setVisibility(View.GONE);
		}
	}

	/**
	 * Null means the shown text is not tied to a file, which is how open, save-as, edit and
	 * encoding choose their branch.
	 */
	private String mPath = null;
	private TextView mPathView;
	/**
	 * Used both to decode on load and to encode on save. Only changeEncoding changes it, and it
	 * starts as UTF-8.
	 */
	private String mEncoding = "UTF-8";
	private void saveAs() {
		String currentPath;
		String filename;
		if (mPath == null) {
			currentPath = Storage.getNotepadPath(upLayout.user.id);
			// Unsaved text gets a timestamp-based .txt name in the notepad folder. A loaded file
			// proposes its own folder and name, so saving defaults to overwriting it.
			filename = Storage.getTimeString() + ".txt";
		} else {
			final File file = new File(Uri.parse(mPath).getPath());
			currentPath = "file://" + file.getParent();
			filename = file.getName();
		}
		final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(), upLayout.user);
		saveAs.setExtensions(EXTENSIONS);
		saveAs.start(currentPath, "", filename, new Runnable() {
			public void run() {
				final String newFilename = saveAs.getFilename().trim();
				// The trimmed name is checked in order: blank first, then extension validity,
				// whose error appends the allowed extensions.
				if (newFilename.equals("")) {
					upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_blank));
				} else if (!saveAs.isValidFile(newFilename)) {
					upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_invalidext) + EXTENSIONS);
				} else {
					final File target = new File(Uri.parse(saveAs.getSelection() + "/" + newFilename).getPath());
					final String targetPath = "file://" + target.getAbsolutePath();
					// An existing target is overwritten only after the user confirms. Otherwise it
					// is written at once.
					if (target.exists()) {
						showConfirm(context.getString(R.string.help_copyfile_exists), new Runnable() {
							public void run() {
								saveAs(targetPath);
							}
						});
					} else {
						saveAs(targetPath);
					}
				}
			}
		});
	}
	private void saveAs(String target) {
		try {
			// Text is encoded with mEncoding, so a file re-decoded as GBK is written back as GBK.
			final byte[] bytes = mSrc.getText().toString().getBytes(mEncoding);
			if (Utilities.putContent(target, bytes)) {
				// Reloading from the target makes mPath and the path header point at the new file,
				// so later saves and encoding changes use it.
				load(target, false);
				upLayout.getBrowser().application.toast(R.string.msg_save_succeed);
			} else {
				upLayout.getBrowser().application.toast(R.string.msg_save_failed);
			}
		} catch (Exception e) {
			//Do nothing.
		}
	}
	private void changeEncoding() {
		// Re-decoding needs the raw bytes of a file, so text-only content just gets a message.
		if (mPath == null) {
			showMessage(context.getString(R.string.message_encoding_save));
		} else {
			final UpListLayout listLayout = new UpListLayout(context);
			final Runnable utf8Action = new Runnable() {
				public void run() {
					hideCustom();
					try {
						// Each choice reads the file again from disk, so unsaved content is not
						// involved. mEncoding is set only after decoding succeeds, so a failure
						// keeps the previous encoding.
						mSrc.setText(new String(Utilities.getContent(mPath), "UTF-8"));
						mEncoding = "UTF-8";
					} catch (Exception e) {
						showMessage(e.getLocalizedMessage());
					}
				}
			};
			final Runnable gbkAction = new Runnable() {
				public void run() {
					hideCustom();
					try {
						mSrc.setText(new String(Utilities.getContent(mPath), "GBK"));
						mEncoding = "GBK";
					} catch (Exception e) {
						showMessage(e.getLocalizedMessage());
					}
				}
			};
			final Runnable isoAction = new Runnable() {
				public void run() {
					hideCustom();
					try {
						mSrc.setText(new String(Utilities.getContent(mPath), "ISO-8859-1"));
						mEncoding = "ISO-8859-1";
					} catch (Exception e) {
						showMessage(e.getLocalizedMessage());
					}
				}
			};
			// The current encoding gets a null action, and the other two get their re-decode
			// runnables.
			listLayout.addLine("UTF-8", mEncoding.equals("UTF-8") ? null : utf8Action);
			listLayout.addLine("GBK", mEncoding.equals("GBK") ? null : gbkAction);
			listLayout.addLine("ISO-8859-1", mEncoding.equals("ISO-8859-1") ? null : isoAction);
			showCustom(listLayout, null, false);
		}
	}
	private void preview() {
		final PopupWindow popup = new PopupWindow(upLayout.getBrowser(), "GalDynamicPasswordDialog", "", "", null);
		// Destroying the popup on dismiss releases it, since no reference is kept here.
		popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				((PopupWindow) (dialog)).destroy();
			}
		});
		popup.start();
		// The HTML is loaded after start, using the text currently shown, including any text
		// re-decoded by changeEncoding.
		popup.mChild.function.loadHTML(mSrc.getText().toString());
	}
}
