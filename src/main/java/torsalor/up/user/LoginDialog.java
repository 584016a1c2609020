/*
 * Shows the unlock dialog where a user types a name and enters a password by solving a picture
 * puzzle, then either registers or logs in. PasswordView reports each entered password through a
 * callback into mPassword, and reports a solved puzzle by setting mPuzzleSolved and starting a
 * background download into the stored background path. The header, content and footer builders
 * create nameEdit, passwordView and autoLogin, and the button actions and the dismiss listener
 * read them, so those builders must have run before any button is pressed or the dialog is
 * dismissed. A successful register opens SexAndAge; a successful login starts UpStart with this
 * dialog.
 */
package torsalor.up.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.transportation.PageSaver;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.UpStart;
import torsalor.up.UpStartupConfig;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpCheckBox;
import torsalor.up.storage.Storage;
import torsalor.up.widget.ImageButton;
import torsalor.up.widget.PasswordView;

public class LoginDialog extends UpDialog {
	
	/**
	 * Created in setHeader; register and login read its trimmed text.
	 */
	private EditText nameEdit;
	
	private UpCheckBox autoLogin;
	
	/**
	 * Last string reported by PasswordView's input callback; it stays null until the puzzle
	 * produces input, and both actions reject it when it is shorter than 4 characters.
	 */
	private String mPassword = null;
	/**
	 * Becomes true once PasswordView's completion runnable runs; the puzzle button then repeats
	 * the success message instead of showing the hint.
	 */
	private boolean mPuzzleSolved = false;
	private PasswordView passwordView;
	/**
	 * Both startup values are only passed on, to SexAndAge after registering or to UpStart after
	 * logging in.
	 */
	private final UpStartupConfig mStartupCfg;
	private final String mUrl;
	
	public LoginDialog(final UpLayout UpLayout, final String url, final UpStartupConfig cfg) {
		super(UpLayout, false);
		mUrl = url;
		mStartupCfg = cfg;
		frame.setBackgroundResource(R.drawable.login_bg);
		
		// Releases the PasswordView when the dialog closes, which needs setContent to have
		// assigned passwordView first.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(final DialogInterface dialog) {
				passwordView.destroy();
			}});
		
	}
	
	/**
	 * Back first closes an open message and otherwise finishes the hosting Activity, so context
	 * must be an Activity. Search is consumed with no action, and every other key returns false.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		boolean handledHere = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isMessageShowing()) {
				hideMessage();
			} else {
				((Activity) context).finish();
			}
			handledHere = true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			handledHere = true;
		}
		return handledHere;
	}
	
	@Override
	protected void setContent(final LinearLayout layout) {
		Bitmap img, placeholder;
		final String bgPath = Storage.getPasswordBackground(getContext());
		// Uses the stored background only when its path names an existing regular file; a missing
		// setting or a missing file both fall back to the bundled sample image.
		if (bgPath != null) {
			File file = new File(Uri.parse(bgPath).getPath());
			if (file.exists() && file.isFile()) {
				img = BitmapFactory.decodeFile(Uri.parse(bgPath).getPath());
			} else {
				img = BitmapFactory.decodeResource(context.getResources(), R.drawable.password_sample);
			}
		} else {
			img = BitmapFactory.decodeResource(context.getResources(), R.drawable.password_sample);
		}
		placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.password_cover);
		// PasswordView receives the background, a cover image, a completion runnable, an input
		// callback and a log listener.
		passwordView = new PasswordView(context, img, placeholder, new Runnable() {
			@Override
			public void run() {
				mPuzzleSolved = true;
				showMessage(context.getString(R.string.message_puzzle_success));
				// The download runs on its own thread, so the network work does not block the UI
				// thread that runs this callback.
				new Thread() {
					public void run() {
						// Every path callback returns null and remove does nothing; only log is
						// used, writing the message to Storage with type 0 under the current
						// user's id.
						PageSaver saver = new PageSaver(context, new PageSaver.PageSaveInterface() {
							@Override
							public String getHtmlPath(String url) {
								return null;
							}
							@Override
							public String getNonHtmlPath(String url) {
								return null;
							}
							@Override
							public String getFilesDir(String url) {
								return null;
							}
							@Override
							public String getConfigPath(String url) {
								return null;
							}
							@Override
							public void remove(String url) {
							}
							@Override
							public void log(String url, String func, String message) {
								Storage.log(url, 0, message, upLayout.user.id);
								
							}
						});
						saver.downloadDownloadable("http://images.example/updownloads/password/download.php", bgPath);
					}
				}.start();
			}
		}, new PasswordView.OnInput(){
			@Override
			public void run(String str) {
				mPassword = str;
			}}, new LogListeners.LogListener() {
			@Override
			public void run(Context context, Browser appView, int type, String message) {
				// Logging is skipped until the user is ready, because each entry is stored under
				// the user id.
				if (upLayout.user.isReady()) Storage.log("PasswordView", type, message, upLayout.user.id);
			}});
		layout.setPadding(0, 0, 0, 0);
		layout.setGravity(Gravity.CENTER);
		layout.addView(passwordView);
	}
	
	@Override
	protected void setTitle(final TextView title) {
		title.setText(R.string.unlock);
	}
	
	@Override
	protected void setHeader(final LinearLayout layout) {
		LinearLayout nameLinear = new LinearLayout(context);
		nameLinear.setBackgroundColor(0x00000000);
		nameLinear.setOrientation(LinearLayout.VERTICAL);
		
		nameEdit = new EditText(getContext());
		nameEdit.setTextSize(16f);
		nameEdit.setSelectAllOnFocus(true);
		nameEdit.setSingleLine(true);
		nameEdit.setBackgroundColor(0x00000000);
		nameEdit.setPadding(0, 0, 0, 2);
		nameEdit.setHint(R.string.title_username);
		// Prefills the name field only when a user with a stored name exists.
		if (upLayout.user != null && upLayout.user.name != null) {
			nameEdit.setText(upLayout.user.name);
		}
		// A 2-pixel-high colored strip under the text field acts as its underline.
		FrameLayout nameLine = new FrameLayout(context);
		nameLine.setBackgroundColor(Color.parseColor("#21749C"));
		
		nameLinear.addView(nameEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		nameLinear.addView(nameLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
		
		// The question button shows the login help text in the dialog's message area.
		ImageButton qa = new ImageButton(context, R.drawable.qa, new Runnable() {
			@Override
			public void run() {
				showMessage(context.getString(R.string.message_login));
			}});
		
		layout.setPadding(30, 30, 30, 5);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(nameLinear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// A 56-unit square, converted to pixels by UpActivity.scale.
		int size = (int) UpActivity.scale(56f);
		layout.addView(qa, new LinearLayout.LayoutParams(size, size));
	}
	
	@Override
	protected void setButtons(final LinearLayout layout) {
		UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.setBackgroundColor(0x00000000);
		buttonsLayout.addButton(R.string.lock, new Runnable(){
			@Override
			public void run() {
				register();
			}});
		buttonsLayout.addButton(R.string.unlock, new Runnable(){
			@Override
			public void run() {
				login();
			}});
		buttonsLayout.addButton(R.string.puzzle, new Runnable(){
			@Override
			public void run() {
				if (mPuzzleSolved) {
					showMessage(context.getString(R.string.message_puzzle_success));
				} else {
					// The literal word "password" in the hint string is replaced by the shuffled
					// puzzle text wrapped in red font markup; a translation without that exact
					// word shows no puzzle text.
					showMessage(context.getString(R.string.message_puzzle).replace("password", "<FONT color=RED>" + passwordView.getShuffledPuzzle() + "</FONT>"));
				}
			}});
		layout.addView(buttonsLayout);
	}
	
	@Override
	protected void setFooter(final LinearLayout layout) {
		// Starts unchecked; its isChecked value is copied into the user settings only after a
		// successful register or login.
		autoLogin = new UpCheckBox(getContext(), R.string.title_autologin, false);
		autoLogin.setPadding(30, 0, 30, 10);
		layout.addView(autoLogin, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Checks run in order: an empty name, then any character rejected by containsSpecialChar, then
	 * a password shorter than 4. On success the auto-login choice is saved, SexAndAge opens and
	 * this dialog is dismissed; on failure the progress indicator is hidden and the server message
	 * is shown.
	 */
	private void register() {
		final String name = nameEdit.getText().toString().trim();
		if (name.length() == 0) {
			showMessage(context.getString(R.string.user_name_toosimple));
		} else if (containsSpecialChar(name)) {
			showMessage(context.getString(R.string.user_name_forbidden));
		} else if (mPassword == null || mPassword.length() < 4) {
			showMessage(context.getString(R.string.user_password_toosimple));
		} else {
			showProgress();
			upLayout.user.register(name, mPassword, new Runnable() {
				@Override
				public void run() {
					upLayout.user.settings.isAutoLogin = autoLogin.isChecked;
					upLayout.user.settings.save();
					new SexAndAge(upLayout, mUrl, mStartupCfg);
					dismiss();
				}
			}, new User.OnServerReturn(){
				@Override
				public void run(String message) {
					hideProgress();
					showMessage(message);
				}});
		}
	}
	
	/**
	 * A match from checkLocal skips the server and starts UpStart at once; otherwise the server
	 * login runs behind a progress indicator, and a failure hides it and shows the server message.
	 */
	private void login() {
		final String name = nameEdit.getText().toString().trim();
		if (name == null || name.length() == 0) {
			showMessage(context.getString(R.string.user_name_toosimple));
		} else if (mPassword == null || mPassword.length() < 4) {
			showMessage(context.getString(R.string.user_password_toosimple));
		} else {
			if (upLayout.user.checkLocal(name, mPassword)) {
				upLayout.user.settings.isAutoLogin = autoLogin.isChecked;
				upLayout.user.settings.save();
				new UpStart(upLayout, mUrl, mStartupCfg, LoginDialog.this);
			} else {
				showProgress();
				upLayout.user.login(name, mPassword, new Runnable() {
					@Override
					public void run() {
						upLayout.user.settings.isAutoLogin = autoLogin.isChecked;
						upLayout.user.settings.save();
						new UpStart(upLayout, mUrl, mStartupCfg, LoginDialog.this);
					}
				}, new User.OnServerReturn(){
					@Override
					public void run(String message) {
						hideProgress();
						showMessage(message);
					}});
			}
		}
	}
	
	/**
	 * Returns true if str contains a space or any of the listed punctuation marks; letters,
	 * digits, hyphen and underscore pass, so "ann_lee" gives false and "ann.lee" gives true. str
	 * must not be null.
	 */
	public static boolean containsSpecialChar(final String str) {
		if (str.contains("\\") || str.contains("/") || str.contains("|") || str.contains("\""))
			return (true);
		if (str.contains("'") || str.contains("%") || str.contains("~") || str.contains("`"))
			return (true);
		if (str.contains("@") || str.contains("#") || str.contains("$") || str.contains("^"))
			return (true);
		if (str.contains("&") || str.contains("*") || str.contains("+") || str.contains("="))
			return (true);
		if (str.contains("(") || str.contains(")") || str.contains("{") || str.contains("}"))
			return (true);
		if (str.contains("[") || str.contains("]") || str.contains("<") || str.contains(">"))
			return (true);
		if (str.contains("!") || str.contains("?") || str.contains(":") || str.contains(";"))
			return (true);
		if (str.contains(",") || str.contains(".") || str.contains(" ")) return (true);
		return (false);
	}
	
}
