/*
 * Builds a dialog that edits a text document and packs it into an encoded ".ebo" archive, with a
 * history panel in the header, a settings panel in the footer and a button bar. A text file is
 * loaded into the editor through a file selector. Each settings row keeps its state as the label
 * text it displays. Preview and Generate first save the editor text back to the loaded path, then
 * turn those labels into a query string. Generate collects img sources on a worker thread, writes
 * the Base64 query, the key-shifted text and the key-encoded images, zips them and deletes the
 * working folder.
 */
package torsalor.up.apps.ebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Base64;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.multimedia.TorsalorImage;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.UpFileSelector;
import torsalor.up.apps.filemanager.UpSaveAs;
import torsalor.up.apps.gallery.GalMaker;
import torsalor.up.sns.ColorPicker;
import torsalor.up.sns.ShareList;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineInput;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.storage.Storage;

/**
 * The history panel (header) and the settings panel (footer) are shown one at a time. Most actions
 * do nothing until filePath has been set by the file selector.
 */
public class EboMaker extends UpDialog {
	
	public final static String SHORTCUT = "torsalor:ebomaker";
	/**
	 * Starting folder for every file selector and save-as chooser that this dialog opens.
	 */
	private final String currentPath = Storage.getSdCardRoot();
	
	private EboHistoryLayout history;
	private LinearLayout config;
	
	private EditText dataView;
	
	private UpLineInput filename;
	private UpLineLayout font;
	private UpLineLayout orientation;
	private UpLineLayout animation;
	private UpLineLayout background;
	private UpLineLayout menubg;
	private UpLineLayout encoding;
	private UpLineLayout password;
	/**
	 * Package-visible and rebuilt each time the font dialog opens; the color picker callback
	 * writes the chosen color into its value view's text color.
	 */
	UpLineLayout fontcolor;
	
	@SuppressWarnings("deprecation")
	public static void start(UpLayout upLayout) { new EboMaker(upLayout); }
	
	@SuppressWarnings("deprecation")
	private EboMaker(UpLayout upLayout) {
		super(upLayout, false);
		// The back action closes the innermost open panel first: settings, then history, and only
		// when neither is visible the dialog itself.
		setDismissRunnable(new Runnable(){
			@Override public void run() {
				if (config.getVisibility()==View.VISIBLE) config.setVisibility(View.GONE);
				else if (history.getVisibility()==View.VISIBLE) history.setVisibility(View.GONE);
				else dismiss();
			}});
		// history is assigned only in setHeader, so this check relies on the superclass
		// constructor having built the header already. An empty history shows the help text on
		// first use.
		if (history.size()==0) {
			showMessage(context.getString(R.string.ebo_help));
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected UpListLayout getDropDownView() {
		final UpListLayout listLayout = new UpListLayout(context);
		// Writes the editor text over the file it was loaded from, in the selected encoding.
		listLayout.addLine(TorsalorLanguage.ACTION_SAVE, new Runnable(){
			@Override public void run() {
				hideCustom();
				if (filePath!=null) saveAs(filePath);
			}});
		listLayout.addLine(R.string.saveas, new Runnable(){
			@Override public void run() {
				hideCustom();
				if (filePath!=null) saveAs();
			}});
		listLayout.addLine(R.string.find, new Runnable(){
			@Override public void run() {
				hideCustom();
				if (filePath!=null) {
					showPrompt(context.getString(R.string.help_search), lastSearch, true, new OnPromptReturn(){
						@Override public void run(final String input) {
							// A blank query resets the editor to a plain copy of its text, which
							// drops every highlight span from an earlier search.
							if (input==null||input.trim().equals("")) {
								dataView.setText(dataView.getText().toString());
							} else {
								lastSearch = input;
								((Activity)context).runOnUiThread(new Runnable(){
									@Override public void run() {
										try {
											// The input is treated as a regular expression, and
											// every match gets a background span. For example,
											// "ab" in "abcab" highlights 0–2 and 3–5. An invalid
											// pattern throws, and its message is shown by the
											// catch below.
											SpannableStringBuilder s = new SpannableStringBuilder(dataView.getText().toString());
											Pattern p = Pattern.compile(input);
											Matcher m = p.matcher(s);
											while(m.find()){
												int start = m.start();
												int end = m.end();
												s.setSpan(new BackgroundColorSpan(Color.parseColor("#358A94")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											}
											dataView.setText(s);
										} catch (Exception e) {
											showMessage(e.getLocalizedMessage());
										}
									}});
							}
						}});
				}
			}});
		listLayout.addLine(R.string.info, new Runnable(){
			@Override public void run() {
				hideCustom();
				final DecimalFormat format = new DecimalFormat();
				// Counts characters, not words or bytes, and formats them with the default
				// locale's grouping, so 12345 becomes "12,345" in an English locale.
				final String s = format.format(dataView.getText().toString().length());
				final UpLineLayout size = new UpLineLayout(context,context.getString(R.string.letters),s);
				size.setTitleWidth(75);
				final LinearLayout list = new LinearLayout(context);
				list.setOrientation(LinearLayout.VERTICAL);
				list.setBackgroundColor(Color.WHITE);
				list.addView(size);
				showCustom(list,null,true);
			}});
		listLayout.addLine(R.string.history_clear, new Runnable(){
			@Override public void run() {
				hideCustom();
				showProgress(context.getString(R.string.msg_deletefile_progress));
				// The user's whole ebo folder is deleted on a worker thread. The panel switch then
				// goes back to the UI thread so that the emptied history is shown and reloaded.
				new Thread(){
					@SuppressWarnings("deprecation")
					@Override public void run() {
						Storage.removeFiles(Storage.getEboRoot(upLayout.user.id));
						hideProgress();
						((Activity)context).runOnUiThread(new Runnable(){
							@Override public void run() {
								config.setVisibility(View.GONE);
								history.setVisibility(View.VISIBLE);
								history.refresh();
							}});
					}}.start();
			}});
		listLayout.addLine(R.string.help, new Runnable(){
			@SuppressWarnings("deprecation")
			@Override public void run() {
				hideCustom();
				showMessage(context.getString(R.string.ebo_help));
			}});
		return listLayout;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.ebo_maker);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void setHeader(LinearLayout header) {
		history = new EboHistoryLayout(this);
		history.setVisibility(View.GONE);
		header.setBackgroundColor(Color.WHITE);
		header.setOrientation(LinearLayout.VERTICAL);
		// Toggles the history panel, hiding the settings panel first so the two never show
		// together.
		UpLineLayout viewHistory = new UpLineLayout(context,null,context.getString(R.string.viewhistory),R.drawable.next,new Runnable(){
			@Override public void run() {
				if (history.getVisibility()==View.GONE) {
					config.setVisibility(View.GONE);
					history.setVisibility(View.VISIBLE);
				} else history.setVisibility(View.GONE);
			}});
		header.addView(viewHistory);
		header.addView(new UpLine(context));
		header.addView(history); // show||gone at runtime
		header.addView(new UpLine(context));
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		dataView = new EditText(context);
		InputFilter[] filters = new InputFilter[1];
		// Caps the editor at 2097152 characters (2 × 1024 × 1024); input past that length is cut
		// off by the filter.
		filters[0] = new InputFilter.LengthFilter(2097152);
		dataView.setFilters(filters);
		dataView.setBackgroundColor(Color.WHITE);
		dataView.setTextColor(Color.BLACK);
		dataView.setGravity(Gravity.TOP);
		dataView.setTextSize(16);
		dataView.setVerticalScrollBarEnabled(true);
		// Stays hidden until a file is chosen with the Select file button.
		dataView.setVisibility(View.GONE);
		
		content.setBackgroundColor(ShareList.BG);
		content.addView(dataView,new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Page layout values passed to the reader. They start at 30, 28 and black, and change only
	 * when the font dialog is confirmed.
	 */
	private int margin = 30;
	private int fontSize = 28;
	private int fontColor = Color.BLACK;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void setFooter(LinearLayout footer) {
		config = new LinearLayout(context);
		config.setBackgroundColor(Color.TRANSPARENT);
		config.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout.LayoutParams titleParams = 
			new LinearLayout.LayoutParams((int)UpActivity.scale(150),LinearLayout.LayoutParams.WRAP_CONTENT);
		final LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		filename = new UpLineInput(context,context.getString(R.string.ebo_name),"",context.getString(R.string.ebo_new),1);
		filename.titleView.setLayoutParams(titleParams);
		
		// A two-state toggle whose displayed label is its state. Preview and generate compare that
		// label with the "horizontal" string to choose landscape or portrait.
		orientation = new UpLineLayout(context,context.getString(R.string.ebo_orientation),context.getString(R.string.vertical),R.drawable.next,new Runnable(){
			@Override public void run() {
				if (orientation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.vertical))) {
					orientation.setValue(context.getString(R.string.horizontal));
				} else orientation.setValue(context.getString(R.string.vertical));
			}});
		orientation.titleView.setLayoutParams(titleParams);
		
		// Toggles between flip and translation. Only the translation label turns eBookTryFlip off;
		// any other label keeps it true.
		animation = new UpLineLayout(context,context.getString(R.string.ebo_transition),context.getString(R.string.ebo_flip),R.drawable.next,new Runnable(){
			@Override public void run() {
				if (animation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.ebo_flip))) {
					animation.setValue(context.getString(R.string.ebo_translation));
				} else animation.setValue(context.getString(R.string.ebo_flip));
			}});
		animation.titleView.setLayoutParams(titleParams);
		
		// Choosing the default clears backgroundPath, so preview and generate fall back to the
		// bundled asset page image. A chosen photo sets backgroundPath and shows only its file
		// name.
		background = new UpLineLayout(context,context.getString(R.string.ebo_background),context.getString(R.string.defaults),R.drawable.next,new Runnable(){
			@Override public void run() {
				final UpListLayout listLayout = new UpListLayout(context);
				listLayout.addLine(R.string.defaults, new Runnable(){
					@Override public void run() {
						background.setValue(context.getString(R.string.defaults));
						backgroundPath = null;
						hideCustom();
					}});
				listLayout.addLine(R.string.selectphoto, new Runnable(){
					@Override public void run() {
						hideCustom();
						final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(),upLayout.user);
						fileSelector.setExtensions("jpg,jpeg");
						fileSelector.setMulptipleSelection(false);
						fileSelector.setCrossFolderSelection(false);
						fileSelector.start(currentPath, "", new Runnable(){
							@Override public void run() {
								// The selector runs in single-selection mode, so only the first
								// entry of the list is used.
								backgroundPath = fileSelector.getSelectionList().get(0);
								background.valueView.setText(backgroundPath.substring(backgroundPath.lastIndexOf("/") + 1));
							}});
					}});
				showCustom(listLayout,null,false);
			}});
		background.titleView.setLayoutParams(titleParams);
		
		menubg = new UpLineLayout(context,context.getString(R.string.ebo_menubg),context.getString(R.string.darkred),R.drawable.next,new Runnable(){
			@Override public void run() {
				final UpListLayout listLayout = new UpListLayout(context);
				listLayout.addLine(R.string.darkgray, new Runnable(){
					@Override public void run() {
						menubg.setValue(context.getString(R.string.darkgray));
						hideCustom();
					}});
				listLayout.addLine(R.string.darkred, new Runnable(){
					@Override public void run() {
						menubg.setValue(context.getString(R.string.darkred));
						hideCustom();
					}});
				listLayout.addLine(R.string.lightblue, new Runnable(){
					@Override public void run() {
						menubg.setValue(context.getString(R.string.lightblue));
						hideCustom();
					}});
				showCustom(listLayout,null,false);
			}});
		menubg.titleView.setLayoutParams(titleParams);
		
		// Flipping the charset between UTF-8 and GBK also decodes the loaded file again from disk,
		// so edits not yet saved are replaced.
		encoding = new UpLineLayout(context,context.getString(R.string.ebo_encoding),"UTF-8",R.drawable.next,new Runnable(){
			@Override public void run() {
				if (encoding.valueView.getText().toString().equalsIgnoreCase("UTF-8")) {
					encoding.setValue("GBK");
				} else encoding.setValue("UTF-8");
				if (filePath!=null) {
					try { dataView.setText(new String(Utilities.getContent(filePath),encoding.valueView.getText().toString())); }
					catch (UnsupportedEncodingException e) {}
				}
			}});
		encoding.titleView.setLayoutParams(titleParams);
		
		// The row label carries the password mode. The none and dynamic labels stand for modes;
		// any other text is the static password itself, which generate reads back from this label.
		password = new UpLineLayout(context,context.getString(R.string.ebo_password),
				context.getString(R.string.gal_config_password_none),R.drawable.next,new Runnable(){
			@Override public void run() {
				final UpListLayout listLayout = new UpListLayout(context);
				listLayout.addLine(R.string.gal_config_password_none, new Runnable(){
					@Override public void run() {
						password.setValue(context.getString(R.string.gal_config_password_none));
						hideCustom();
					}});
				listLayout.addLine(R.string.gal_config_password_static, new Runnable(){
					@Override public void run() {
						showPrompt(context.getString(R.string.gal_config_password_hint), "",true, new OnPromptReturn(){
							@Override public void run(String input) {
								final String s = input.trim();
								// A blank entry leaves both the label and the list as they were,
								// so the user can try again.
								if (s.length()>0) {
									password.setValue(s);
									hideCustom();
								}
							}});
					}});
				listLayout.addLine(R.string.gal_config_password_dynamic, new Runnable(){
					@Override public void run() {
						password.setValue(context.getString(R.string.gal_config_password_dynamic));
						hideCustom();
					}});
				showCustom(listLayout,null,false);
			}});
		password.titleView.setLayoutParams(titleParams);
		
		font = new UpLineLayout(context,context.getString(R.string.ebo_font),context.getString(R.string.ebo_font),R.drawable.next,new Runnable(){
			@Override public void run() {
				LinearLayout listLayout = new LinearLayout(context);
				listLayout.setBackgroundColor(Color.TRANSPARENT);
				listLayout.setOrientation(LinearLayout.VERTICAL);
				final UpLineLayout help = new UpLineLayout(context,null,context.getString(R.string.ebo_help_page));
				final UpLineInput pageMargin = new UpLineInput(context,context.getString(R.string.margin),"",String.valueOf(margin),2);
				final UpLineInput fontsize = new UpLineInput(context,context.getString(R.string.fontsize),"",String.valueOf(fontSize),2);
				fontcolor = new UpLineLayout(context,context.getString(R.string.fontcolor),context.getString(R.string.fontcolor),R.drawable.next,new Runnable(){
					@Override public void run() {
						// The picker result is kept only as the text color of the row's value. The
						// shared colorPicker field is cleared once it is dismissed.
						colorPicker = new ColorPicker(context, new ColorPicker.OnColorPicked() {
							@Override public void run(int color) {
								fontcolor.valueView.setTextColor(color);
								if (colorPicker!=null) {
									colorPicker.dismiss();
									colorPicker = null;
								}
							}});
					}});
				fontcolor.valueView.setTextColor(fontColor);
				listLayout.addView(help,params);
				listLayout.addView(new UpLine(context));
				listLayout.addView(fontsize,params);
				listLayout.addView(new UpLine(context));
				listLayout.addView(fontcolor,params);
				listLayout.addView(new UpLine(context));
				listLayout.addView(pageMargin,params);
				listLayout.addView(new UpLine(context));
				// Values are read back only when the dialog is confirmed. Entries that cannot be
				// parsed are replaced by the fallbacks 28 and 30 passed to Utilities.getInt.
				showCustom(listLayout,new Runnable(){
					@Override public void run() {
						hideCustom();
						fontColor = fontcolor.valueView.getTextColors().getDefaultColor();
						fontSize = Utilities.getInt(fontsize.getValue(), 28);
						margin = Utilities.getInt(pageMargin.getValue(), 30);
					}}, true);
			}});
		font.titleView.setLayoutParams(titleParams);
		
		config.addView(new UpLine(context));
		config.addView(filename,params);
		config.addView(new UpLine(context));
		config.addView(font,params);
		config.addView(new UpLine(context));
		config.addView(background,params);
		config.addView(new UpLine(context));
		config.addView(menubg,params);
		config.addView(new UpLine(context));
		config.addView(orientation,params);
		config.addView(new UpLine(context));
		config.addView(animation,params);
		config.addView(new UpLine(context));
		config.addView(encoding,params);
		config.addView(new UpLine(context));
		config.addView(password,params);
		config.setVisibility(View.GONE);
		
		footer.setBackgroundColor(Color.WHITE);
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(config,params); // show||gone at runtime
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		UpButtonBar buttonsLayout = new UpButtonBar(context);
		
		buttonsLayout.addButton(R.string.selectfile, new Runnable() {
			@SuppressWarnings("deprecation")
			@Override public void run() {
				// Accepts txt and ebook files from any folder. The chosen path becomes filePath,
				// which later saves overwrite.
				final UpFileSelector fileSelector = new UpFileSelector(upLayout.getBrowser(),upLayout.user);
				fileSelector.setExtensions("txt,ebook");
				fileSelector.setMulptipleSelection(false);
				fileSelector.setCrossFolderSelection(true);
				fileSelector.start(currentPath, "", new Runnable(){
					@Override public void run() {
						filePath = fileSelector.getSelectionList().get(0);
						try {
							dataView.setVisibility(View.VISIBLE);
							dataView.setText(new String(Utilities.getContent(filePath),encoding.valueView.getText().toString()));
						} catch (UnsupportedEncodingException e) {}
					}});
			}});
		
		buttonsLayout.addButton(TorsalorLanguage.ACTION_SETUP,new Runnable(){
			@SuppressWarnings("deprecation")
			@Override public void run() {
				// Shows the settings panel, hiding history first. A second press hides it again.
				if (config.getVisibility()==View.VISIBLE) config.setVisibility(View.GONE);
				else {
					history.setVisibility(View.GONE);
					config.setVisibility(View.VISIBLE);
				}
			}});
		
		buttonsLayout.addButton(R.string.preview,new Runnable(){
			@Override public void run() {
				// Saving first makes the preview read the current editor text from disk. The query
				// carries the same layout keys as generate but no id, user or password, and values
				// that may hold free text or paths are escaped.
				if (filePath!=null) {
					saveAs(filePath);
					String url = filePath;
					url += "?eBookEncoding="+encoding.valueView.getText().toString();
					url += "&eBookOrientation="+(orientation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.horizontal))?"landscape":"portrait");
					url += "&eBookTryFlip="+(animation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.ebo_translation))?"false":"true");
					final String eboname = filename.getValue().trim();
					url += "&headertext="+Escape.escape(eboname);
					url += "&fontcolor="+Escape.escape(new ColorPicker.MixColor(fontColor).hex);
					url += "&fontsize="+fontSize;
					url += "&pagemargin="+margin;
					final String bg = Escape.escape(backgroundPath==null?"file:///android_asset/pageBg.jpg":backgroundPath);
					url += "&background="+bg;
					url += "&pageback="+bg;
					url += "&menubg="+Escape.escape(getMenuBg());
					final EBookArguments argu = new EBookArguments(url);
					new EBookDialog(upLayout.getBrowser(),upLayout.user,argu);
				}
			}});
		
		buttonsLayout.addButton(R.string.generate, new Runnable() {
			@SuppressWarnings("deprecation")
			@Override public void run() {
				if (filePath!=null) {
					saveAs(filePath);
					final String eboname = filename.getValue().trim();
					// An invalid archive name reopens the settings panel so that the name field
					// can be corrected.
					if (!Storage.isValidFileName(eboname)) {
						showMessage(context.getString(R.string.error_filename));
						history.setVisibility(View.GONE);
						config.setVisibility(View.VISIBLE);
					} else {
						// Runs after any name clash has been settled. Image sources are collected
						// on a worker thread, and generate then runs from that thread once
						// collection ends.
						Runnable runnable = new Runnable() {
							@Override public void run() {
								config.setVisibility(View.GONE);
								history.setVisibility(View.GONE);
								getAllPics(new Runnable(){
									@Override public void run() {
										generate();
									}});
							}};
						final String ebopath = Storage.getEboRoot(upLayout.user.id)+"/"+eboname+".ebo";
						final File file = new File(Uri.parse(ebopath).getPath());
						// An existing archive with this name is deleted only after confirmation.
						// If the delete fails, generation stops with a message.
						if (file.exists()) {
							showConfirm(context.getString(R.string.help_copyfile_exists), new Runnable(){
								@Override public void run() {
									if (!file.delete()) {
										showMessage(context.getString(R.string.msg_deletefile_failed)+eboname);
									} else runnable.run();
								}});
						} else runnable.run();
					}
				}
			}});
		
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		buttons.addView(buttonsLayout);
	}
	
	private String backgroundPath = null;
	/**
	 * Maps the displayed color label to the fixed key the reader expects. A label that matches
	 * none of the three falls back to "darkred".
	 */
	private String getMenuBg() {
		final String c = menubg.valueView.getText().toString();
		return
			c.equalsIgnoreCase(context.getString(R.string.darkred))?"darkred":
				c.equalsIgnoreCase(context.getString(R.string.darkgray))?"darkgray":
					c.equalsIgnoreCase(context.getString(R.string.lightblue))?"lightblue":"darkred";
	}
	
	/**
	 * ensize is handed to GalMaker.encode for each image. IMAGE_SIZE bounds the pixel area of
	 * images before they are encoded.
	 */
	public final static int ensize = 256;
	public final static int IMAGE_SIZE = 720;
	
	@SuppressWarnings("deprecation")
	private void generate() {
		final String eboname = filename.getValue().trim();
		upLayout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		final String dir = Storage.getNewEboDir(upLayout.user.id);
		final String pt = password.valueView.getText().toString();
		final String password;
		final String passwordType;
		// Mode codes: none gives "0", dynamic gives "2", and any other label is taken as a static
		// password with code "1". Only that last mode adds a password hash to the query.
		if (pt.equalsIgnoreCase(context.getString(R.string.gal_config_password_none))) {
			password = null; passwordType = "0";
		} else {
			if (pt.equalsIgnoreCase(context.getString(R.string.gal_config_password_dynamic))) {
				password = null; passwordType = "2";
			} else {
				password = pt; passwordType = "1";
			}
		}
		// The archive id joins the user id and the name of the new working folder, for example
		// "7.abc" for user 7 and folder ".../abc".
		String argu = "?eboid="+upLayout.user.id+"."+dir.substring(dir.lastIndexOf("/") + 1);
		argu += "&userid="+upLayout.user.id;
		argu += "&username="+upLayout.user.name;
		argu += "&ensize="+ensize;
		argu += "&passwordType="+passwordType;
		if (password!=null) argu += "&password="+Utilities.md5(password,true);
		argu += "&eBookEncoding="+encoding.valueView.getText().toString();
		argu += "&eBookOrientation="+(orientation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.horizontal))?"landscape":"portrait");
		argu += "&eBookTryFlip="+(animation.valueView.getText().toString().equalsIgnoreCase(context.getString(R.string.ebo_translation))?"false":"true");
		argu += "&headertext="+Escape.escape(eboname);
		argu += "&fontcolor="+Escape.escape(new ColorPicker.MixColor(fontColor).hex);
		argu += "&fontsize="+fontSize;
		argu += "&pagemargin="+margin;
		final String bg = Escape.escape(backgroundPath==null?"file:///android_asset/pageBg.jpg":backgroundPath);
		argu += "&background="+bg;
		argu += "&pageback="+bg;
		argu += "&menubg="+Escape.escape(getMenuBg());
		
		// The encoding key is the md5 of the full query. With a static password, the password is
		// appended and the result hashed again, so the same settings with another password give
		// another key.
		String indexKey = Utilities.md5(argu,true);
		if (password!=null) {
			indexKey += password;
			indexKey = Utilities.md5(indexKey,true);
		}
		
		final String indexFile = dir+"/index.ebook";
		// The index file holds the query in Base64, not the key. The data file and the images are
		// all encoded with indexKey.
		if (!Utilities.putContent(indexFile,Base64.encodeString(argu).getBytes())) {
			Storage.log("EboMaker.generate", 1, "Writing index file error.", upLayout.user.id);
			upLayout.getBrowser().progressDialog.hide();
			showMessage(context.getString(R.string.ebo_help_fail)+"<br>Writing index file error.");
			return;
		}
		
		final String dataFile = dir+"/data.ebook";
		if (!Utilities.putContent(dataFile, encodeData(indexKey))) {
			Storage.log("EboMaker.generate", 1, "Writing data file error.", upLayout.user.id);
			upLayout.getBrowser().progressDialog.hide();
			showMessage(context.getString(R.string.ebo_help_fail)+"<br>Writing data file error.");
			return;
		}
		
		final ArrayList<File> sourceFiles = new ArrayList<File>();
		sourceFiles.add(new File(Uri.parse(indexFile).getPath()));
		sourceFiles.add(new File(Uri.parse(dataFile).getPath()));
		
		// The background joins the image list only when a photo was chosen; the default asset path
		// is never packed.
		if (backgroundPath!=null) pics.add(backgroundPath); // background
		
		if (pics.size()>0) {
			final TorsalorImage r = new TorsalorImage(upLayout.getBrowser());
			Bitmap bitmap;
			Bitmap.CompressFormat format;
			for (int i=0;i<pics.size();i++) {
				final String pic = pics.get(i);
				final String picname = pic.substring(pic.lastIndexOf("/") + 1);
				final String url = dir+"/"+picname;
				upLayout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING+picname);
				final String pic_ = pic.toLowerCase().trim();
				// Local files outside the asset folder are decoded with IMAGE_SIZE, and http(s)
				// sources are fetched as drawables. Every other form, including relative paths and
				// asset URLs, is skipped with continue.
				if (pic_.startsWith("file://")&&!pic_.startsWith("file:///android_asset/")) {
					bitmap = TorsalorDrawable.createBitmapByOrientation(pic,IMAGE_SIZE);
				} else if (pic_.startsWith("http://")||pic_.startsWith("https://")) {
					final Drawable drawable = TorsalorDrawable.getDrawable(upLayout.getBrowser(),pic,null);
					if (drawable==null||!(drawable instanceof BitmapDrawable)) continue;
					bitmap = ((BitmapDrawable)drawable).getBitmap();
				} else continue;
				if (bitmap==null) {
					Storage.log("EboMaker.generate", 1, "Bitmap is null: "+pic, upLayout.user.id);
					upLayout.getBrowser().application.toast("Bitmap is null: "+pic);
					continue;
				}
				
				format = TorsalorImage.getFormat(pic);
				if (format==null) {
					Storage.log("EboMaker.generate", 1, "Format is null: "+pic, upLayout.user.id);
					upLayout.getBrowser().application.toast("Format is null: "+pic);
					continue;
				}
				
				try {
					// Scaling happens only when the pixel area is above 720 × 720 = 518400, and
					// the longer side is then passed as 720. For example, 1600×900 (1440000) is
					// scaled by width, while 800×600 (480000) is kept as it is.
					if (bitmap.getWidth()*bitmap.getHeight()>IMAGE_SIZE*IMAGE_SIZE) {
						if (bitmap.getWidth()>bitmap.getHeight()) {
							bitmap = r.scale(bitmap,IMAGE_SIZE,0);
						} else bitmap = r.scale(bitmap,0,IMAGE_SIZE);
					}
				} catch (Exception e) {
					Storage.log("EboMaker.generate", 1, "Scale:"+e.getLocalizedMessage(), upLayout.user.id);
					upLayout.getBrowser().application.toast("Scale:"+e.getLocalizedMessage());
				}
				
				try {
					final byte[] imageBytes = GalMaker.encode(
							GalMaker.getBitmapBytes(bitmap,format,upLayout.user),indexKey,ensize,upLayout.user);
					if (!Utilities.putContent(url, imageBytes)) {
						Storage.log("EboMaker.generate", 1, "Writing image file error.", upLayout.user.id);
						upLayout.getBrowser().application.toast("Writing image file error.");
					}
					// The file is added to the zip list even when the write above reports failure.
					sourceFiles.add(new File(Uri.parse(url).getPath()));
				} catch (Exception e) {
					Storage.log("EboMaker.generate", 1, "Writing image:"+e.getLocalizedMessage(), upLayout.user.id);
					upLayout.getBrowser().application.toast("Writing image:"+e.getLocalizedMessage());
				}
				try { bitmap.recycle(); }
				catch (Exception e) {}
			}
		}
		
		upLayout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
		// The archive is written beside the working folder, as "<parent of dir>/<name>.ebo". The
		// working folder is then deleted whether or not zipping succeeded.
		String target = dir.substring(0,dir.lastIndexOf("/"));
		target += "/"+eboname+".ebo";
		
		final File[] files = new File[sourceFiles.size()];
		for (int i=0;i<sourceFiles.size();i++) files[i] = sourceFiles.get(i);
		
		final boolean rtn = GalMaker.zip(files, target, upLayout.user);
		Storage.removeFiles(dir);
		upLayout.getBrowser().progressDialog.hide();
		if (!rtn) {
			showMessage(context.getString(R.string.ebo_help_fail));
		} else {
			showMessage(context.getString(R.string.ebo_help_finish));
			((Activity)context).runOnUiThread(new Runnable(){
				@Override public void run() {
					config.setVisibility(View.GONE);
					history.setVisibility(View.VISIBLE);
					history.refresh();
				}});
		}
	}
	
	private ColorPicker colorPicker = null;
	
	/**
	 * Shifts each byte of the file at filePath by a key character that cycles through the key.
	 * Byte i gets the first byte of key.substring(i % len), and the cast to byte keeps the low 8
	 * bits. For example, 0x41 plus 'a' (97) gives 162, stored as 0xA2. An empty key makes i % len
	 * throw.
	 */
	public byte[] encodeData(String key) {
		final byte[] source = Utilities.getContent(filePath);
		final int len = key.length();
		for (int i=0;i<source.length;i++) {
			final int plus = key.substring(i % len).getBytes()[0];
			int na = source[i] + plus;
			if (na>255) na -= 256;
			source[i] = (byte)na;
		}
		return source;
	}
    
    /**
     * Fills the shared pics list, which generate later extends with the background. The list is
     * cleared first so that repeated runs do not pile up entries. Duplicate sources are kept.
     */
    private void getAllPics(final Runnable runnable) {
    	pics.clear();
    	upLayout.getBrowser().progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
    	new Thread(){
	    	@Override public void run() {
				// Splits the text at each "<img " tag, in any letter case. The text before the
				// first tag is part 0 and is skipped.
				String[] part = dataView.getText().toString().split("\\<[Ii][Mm][Gg] ");
				if (part.length>1) {
					for (int i=1;i<part.length;i++) {
						try {
							// Keeps the tag body up to the first ">" and rebuilds a single tag so
							// that Utilities.getAttribute can pull out src. The value is then
							// trimmed, cut at the first space and stripped of surrounding quotes.
							part[i] = part[i].split("\\>")[0];
							part[i] = Utilities.getAttribute("<img "+part[i]+">","src");
							if (part[i]!=null) {
								part[i] = part[i].trim();
								if (part[i].contains(" ")) part[i] = part[i].substring(0,part[i].indexOf(" "));
					    		while(part[i].startsWith("\"")) part[i] = part[i].substring(1);
					    		while(part[i].endsWith("\"")) part[i] = part[i].substring(0,part[i].length()-1);
					    		pics.add(part[i]);
							}
						} catch (Exception e) {}
		    		}
				}
				upLayout.getBrowser().progressDialog.hide();
				// The callback runs on this worker thread, not on the UI thread.
				if (runnable!=null) runnable.run();
			}}.start();
    }
    
    private String filePath = null;
    private String lastSearch = "";
    /**
     * Image sources for the current generate run, written by getAllPics and read by generate.
     */
    private final ArrayList<String> pics = new ArrayList<String>();
	
	/**
	 * Opens the save-as chooser with the current file name. A blank name or a wrong extension
	 * gives an error, and an existing target needs confirmation before it is overwritten.
	 */
	private void saveAs() {
		if (filePath!=null) {
			final File file = new File(Uri.parse(filePath).getPath());
			final String filename = file.getName();
			final UpSaveAs saveAs = new UpSaveAs(upLayout.getBrowser(),upLayout.user);
			saveAs.setExtensions("txt,ebook");
			saveAs.start(currentPath, "", filename, new Runnable(){
				@SuppressWarnings("deprecation")
				@Override public void run() {
					final String newFilename = saveAs.getFilename().trim();
					if (newFilename.equals("")) {
						upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_blank));
					} else if (!saveAs.isValidFile(newFilename)) {
						upLayout.getBrowser().application.error(context.getString(R.string.help_savefile_invalidext)+"txt,ebook");
					} else {
						final File target = new File(Uri.parse(saveAs.getSelection()+"/"+newFilename).getPath());
						final String targetPath = "file://"+target.getAbsolutePath();
						if (target.exists()) {
							showConfirm(context.getString(R.string.help_copyfile_exists), new Runnable(){
								@Override public void run() {
									saveAs(targetPath);
								}});
						} else saveAs(targetPath);
					}
				}});
		}
	}
	
	/**
	 * Encodes the editor text in the selected charset and writes it to target. Only on success
	 * does target become filePath, so later saves, previews and builds use the new location.
	 */
	private void saveAs(String target) {
		try {
			byte[] bytes = dataView.getText().toString().getBytes(encoding.valueView.getText().toString());
			if (Utilities.putContent(target,bytes)) {
				filePath = target;
				upLayout.getBrowser().application.toast(R.string.msg_save_succeed);
			} else upLayout.getBrowser().application.toast(R.string.msg_save_failed);
		} catch (Exception e) {}
	}
	
}
