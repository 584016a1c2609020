/*
 * Builds and runs the user's profile screen inside an UpDialog, where each row shows one field of
 * the shared upLayout.user.profile object and most rows open an editor for it. setContent creates
 * the row widgets once and groups them into boxes, then calls refresh(false), which fills the
 * displayed values from the profile. Each editor writes its change straight into the profile, sets
 * profileUpdated and calls refresh(true), which saves the user before redrawing. The dismiss
 * listener syncs the profile only if some editor set that flag. Photo changes go through a picker,
 * a crop step and a server upload, and the server's reply sets the photo field.
 */
package torsalor.up.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.ActivityResult;
import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.TorsalorDrawable;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.AppActivity;
import torsalor.up.apps.gallery.ImageViewer;
import torsalor.up.progress.UpCar;
import torsalor.up.progress.UpCarSelector;
import torsalor.up.standard.UpBox;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpRadios;
import torsalor.up.storage.Storage;
import torsalor.up.widget.Birthday;
import torsalor.up.widget.PasswordView;
import torsalor.up.widget.Uploader;

public class ProfileDialog extends UpDialog{
	
	public static final String SHORTCUT = "torsalor:upprofile";
	
	/**
	 * Rows kept as fields so refresh can rewrite their values after an edit; the name and id rows
	 * are built inline in setContent and are never refreshed.
	 */
	private UpLineLayout photo;
	private UpLineLayout password;
	private UpLineLayout slogan;
	private UpLineLayout sex;
	private UpLineLayout age;
	private UpLineLayout star;
	private UpLineLayout country;
	private UpLineLayout city;
	private UpLineLayout phoneNumber;
	private UpLineLayout grade;
	private UpLineLayout property;
	private UpLineLayout money;
	private UpLineLayout score;
	private UpLineLayout car;
	
	/**
	 * Height of the scrolling choice lists: a scaled 560 capped at the screen height, so a long
	 * country or city list never overflows the screen.
	 */
	private final int RADIO_HEIGHT = Math.min((int)UpActivity.scale(560), UpActivity.screenHeight);
	/**
	 * Set by every editor that changes the profile and read once when the dialog closes; the photo
	 * upload reply saves through refresh(true) without setting it.
	 */
	private boolean profileUpdated = false;
	
	public ProfileDialog(UpLayout layout) {
		super(layout, true);
		// Closing by the dialog's own control first brings the app activity to the front, then
		// dismisses.
		setDismissRunnable(new Runnable() {
			public void run() {
				AppActivity.bringToFront(getContext());
				dismiss();
			}
		});
		// Runs on every dismiss, including the ones started by the phone number and car rows, so a
		// pending change is synced before another screen opens.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (profileUpdated) upLayout.user.syncProfile();
			}
		});
	}
	
	@Override
	protected void setContent(LinearLayout content) {
		content.setPadding(20, 0, 20, 0);
		content.setGravity(Gravity.TOP);
		final Profile profile = upLayout.user.profile;
		// Tapping the icon opens the viewer only when the photo file exists locally; the arrow
		// starts the pick, crop and upload chain in updatePhoto.
		photo = new UpLineLayout(context, context.getResources().getDrawable(R.drawable.man), 96, new Runnable() {
			public void run() {
				final String photoPath = Storage.getUserPhoto(context, upLayout.user.id);
				File file = new File(Uri.parse(photoPath).getPath());
				if (file.exists()) {
					ImageViewer.view(upLayout, photoPath);
				}
			}
		}, "", null, R.drawable.next, new Runnable() {
			public void run() {
				updatePhoto();
			}
		});
		// The password dialog gets an empty input callback, so nothing in this dialog changes
		// after a password edit.
		password = new UpLineLayout(context, context.getString(R.string.password), "********", R.drawable.next, new Runnable(){
			public void run() {
				new ChangePasswordDialog(upLayout, new PasswordView.OnInput() {
					public void run(String password) {}
				});
			}
		});
		// Value-only row under the slogan editor row; refresh shows either the slogan or the bonus
		// hint in it.
		slogan = new UpLineLayout(context, null, "");
		sex = new UpLineLayout(context, context.getString(R.string.sex), "", R.drawable.next, new Runnable() {
			public void run() {
				// Any sex value other than 1 is treated as 0, both for the preselected radio and
				// for the value stored back.
				final UpRadios radios = new UpRadios(context, TorsalorLanguage.SEXES, profile.sex == 1 ? 1 : 0);
				showCustom(radios, new Runnable() {
					public void run()  {
						profile.sex = radios.currentSelected == 1 ? 1 : 0;
						profileUpdated = true;
						refresh(true);
						hideCustom();
					}
				});
			}
		});
		age = new UpLineLayout(context, context.getString(R.string.age), "", R.drawable.next, new Runnable() {
			public void run() {
				selectBirthday();
			}
		});
		star = new UpLineLayout(context, context.getString(R.string.star), "", R.drawable.next, new Runnable() {
			public void run() {
				selectBirthday();
			}
		});
		country = new UpLineLayout(context, context.getString(R.string.country), "", R.drawable.next, new Runnable() {
			public void run() {
				final ArrayList<String> tmp = new ArrayList<String>();
				// The last entry of the first group is left out of the list; index 0 of every
				// group is skipped because the inner loop starts at 1.
				final String other = TorsalorLanguage.COUNTRIES[0][TorsalorLanguage.COUNTRIES[0].length - 1];
				for (int i = 0; i < TorsalorLanguage.COUNTRIES.length; i++) {
					for (int j = 1; j < TorsalorLanguage.COUNTRIES[i].length; j++) {
						String c = TorsalorLanguage.COUNTRIES[i][j];
						if (!c.equals(other)) tmp.add(c);
					}
				}
				String[] c = new String[tmp.size()];
				for (int i = 0; i < c.length; i++) c[i] = tmp.get(i);
				// The names are sorted with a Chinese collator, then the china string is put in
				// front, so it is always index 0 and never sorted among the rest.
				Arrays.sort(c, Collator.getInstance(Locale.CHINA));
				String[] s = new String[c.length + 1];
				s[0] = context.getString(R.string.china); 
				for (int i = 1; i < s.length; i++) s[i] = c[i - 1];
				final String[] countries = s;
				String current;
				// An empty or blank country preselects the china entry; a stored name that is not
				// in the list leaves the index at 0, which is that same entry.
				if (profile.country == null || profile.country.trim().equals("")) {
					current = context.getString(R.string.china);
				} else {
					current = profile.country;
				}
				int currentIndex = 0;
				for (int i = 0; i < countries.length; i++) {
					if (countries[i].equals(current)) {
						currentIndex = i;
						break;
					}
				}
				final UpRadios radios = new UpRadios(getContext(), countries, currentIndex);
				radios.setLayoutParams(new LinearLayout.LayoutParams(-1, RADIO_HEIGHT));
				showCustom(radios, new Runnable() {
					public void run()  {
						// The stored value is the selected display name itself, not an index.
						profile.country = countries[radios.currentSelected];
						profileUpdated = true;
						refresh(true);
						hideCustom();
					}
				});
			}
		});
		city = new UpLineLayout(context, context.getString(R.string.city), "", R.drawable.next, new Runnable() {
			public void run() {
				String currentProvince;
				String currentCity;
				// The stored city has the form "province city", split on the first space; a blank
				// value falls back to the first table row's entries 0 and 4, and a value without a
				// space leaves the city empty, so no city is preselected later.
				if (profile.city == null || profile.city.trim().equals("")) {
					currentProvince = TorsalorLanguage.CITIES[0][0];
					currentCity = TorsalorLanguage.CITIES[0][4];
				} else {
					String[] t = profile.city.split(" ");
					currentProvince = t[0];
					if (t.length > 1) {
						currentCity = t[1];
					} else {
						currentCity = "";
					}
				}
				final String currentProvinceFinal = currentProvince;
				final String currentCityFinal = currentCity;
				final ArrayList<String> tmp = new ArrayList<String>();
				// Element 0 of every CITIES row is taken as the province name; the remaining
				// elements are its cities.
				for (int i = 0; i < TorsalorLanguage.CITIES.length; i++) {
					tmp.add(TorsalorLanguage.CITIES[i][0]);
				}
				final String[] provinces = new String[tmp.size()];
				for (int i = 0; i < provinces.length; i++) {
					provinces[i] = tmp.get(i);
				}
				Arrays.sort(provinces, Collator.getInstance(Locale.CHINA));
				int currentProvinceIndex = 0;
				for (int i =0; i < provinces.length; i++) {
					if (provinces[i].equals(currentProvinceFinal)) {
						currentProvinceIndex = i;
						break;
					}
				}
				final UpRadios radios = new UpRadios(getContext(), provinces, currentProvinceIndex);
				radios.setLayoutParams(new LinearLayout.LayoutParams(-1, RADIO_HEIGHT));
				showCustom(radios, new Runnable() {
					public void run()  {
						// The selected province is read before hideCustom swaps the list out, then
						// used by the second, nested city picker.
						final String tmpProvinceSelecor = provinces[radios.currentSelected];
						hideCustom();
						String[] tmp = null;
						for (int i = 0; i < TorsalorLanguage.CITIES.length; i++) {
							if (TorsalorLanguage.CITIES[i][0].equals(tmpProvinceSelecor)) {
								tmp = TorsalorLanguage.CITIES[i];
								break;
							}
						}
						// If no row has this province name, the city step is skipped and the
						// profile is unchanged.
						if (tmp == null) return;
						// Drops the province entry: a row of 5 entries gives 4 cities, sorted the
						// same way as the provinces.
						String[] cities = new String[tmp.length - 1];
						for (int i = 1; i < tmp.length; i++) {
							cities[i - 1] = tmp[i];
						}
						Arrays.sort(cities, Collator.getInstance(Locale.CHINA));
						// A city name not found in the sorted list preselects index 0.
						int currentCityIndex = 0;
						for (int i = 0; i < cities.length; i++) {
							if (cities[i].equals(currentCityFinal)) {
								currentCityIndex = i;
								break;
							}
						}
						UpRadios cityRadios = new UpRadios(getContext(), cities, currentCityIndex);
						cityRadios.setLayoutParams(new LinearLayout.LayoutParams(-1, RADIO_HEIGHT));
						showCustom(cityRadios, new Runnable() {
							public void run()  {
								// Written with a single space between the two parts, the same form
								// the split above expects.
								profile.city = tmpProvinceSelecor + " " + cities[cityRadios.currentSelected];
								profileUpdated = true;
								refresh(true);
								hideCustom();
							}
						});
					}
				});
			}
		});
		phoneNumber = new UpLineLayout(context, context.getString(R.string.phonenumber), "", R.drawable.next, new Runnable(){
			public void run() {
				// Dismissing first runs the dismiss listener, so unsynced edits are sent before
				// the contacts screen opens.
				dismiss();
				new ContactsUpdater(upLayout);
			}
		});
		// These four rows are display only; their values are set here and again on each refresh.
		grade = new UpLineLayout(context, context.getString(R.string.grade), String.valueOf(profile.grade));
		property = new UpLineLayout(context, context.getString(R.string.property), String.valueOf(profile.property));
		money = new UpLineLayout(context, context.getString(R.string.money), String.valueOf(profile.money));
		score = new UpLineLayout(context, context.getString(R.string.score), String.valueOf(profile.score));
		
		// Full width and wrapped height, shared by every row added below.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		
		// The screen is a column of boxes separated by blank spacers, each box holding rows split
		// by divider lines.
		content.addView(new UpBlank(context, 30));
		{
			LinearLayout namelayout = new LinearLayout(context);
			namelayout.setBackgroundColor(Color.TRANSPARENT);
			namelayout.setOrientation(LinearLayout.VERTICAL);
			namelayout.addView(new UpLineLayout(context, context.getString(R.string.name), upLayout.user.name), params);
			{
				namelayout.addView(new UpLine(context));
				namelayout.addView(new UpLineLayout(context, context.getString(R.string.id), upLayout.user.getFormattedId()), params);
				namelayout.addView(new UpLine(context));
				namelayout.addView(password, params);
				namelayout.addView(new UpLine(context));
				namelayout.addView(photo, params);
			}
			content.addView(new UpBox(context, namelayout));
		}
		content.addView(new UpBlank(context, 15));
		{
			LinearLayout sloganlayout = new LinearLayout(context);
			sloganlayout.setBackgroundColor(Color.TRANSPARENT);
			sloganlayout.setOrientation(LinearLayout.VERTICAL);
			sloganlayout.addView(new UpLineLayout(context, context.getString(R.string.slogan),"", R.drawable.next, new Runnable() {
				public void run() {
					// A score bonus is added only when the old slogan is blank and the new input
					// is not; each letter n in the message string is replaced by the bonus number.
					showPrompt(context.getString(R.string.slogan), profile.slogan, false, new OnPromptReturn() {
						public void run(String input) {
							if ((profile.slogan == null || profile.slogan.trim().equals("")) && !input.trim().equals("")) {
								profile.score += Bonus.SCORE_SLOGAN;
								showMessage(context.getString(R.string.bonues_score).replace("n", String.valueOf(Bonus.SCORE_SLOGAN)));
							}
							// Whatever the input, the slogan is stored and saved, so an empty
							// input clears it.
							profile.slogan = input;
							profileUpdated = true;
							refresh(true);
						}
					});
				}
			}), params);
			{
				sloganlayout.addView(new UpLine(context));
				sloganlayout.addView(slogan, params);
			} 
			content.addView(new UpBox(context, sloganlayout));
		}
		content.addView(new UpBlank(context, 15));
		{
			LinearLayout carlayout = new LinearLayout(context);
			carlayout.setBackgroundColor(Color.TRANSPARENT);
			carlayout.setOrientation(LinearLayout.VERTICAL);
			// The car row shows the current car drawable; tapping it closes this dialog before the
			// car selector starts.
			car = new UpLineLayout(context, UpCar.getCurrentDrawable(context, upLayout.user.id), 96, null, context.getString(R.string.editcar), null , R.drawable.next, new Runnable() {
				public void run() {
					dismiss();
					UpCarSelector.start(upLayout);
				}
			});
			carlayout.addView(car, params);
			content.addView(new UpBox(context, carlayout));
		}
		content.addView(new UpBlank(context, 15));
		{
			LinearLayout scorelayout = new LinearLayout(context);
			scorelayout.setBackgroundColor(Color.TRANSPARENT);
			scorelayout.setOrientation(LinearLayout.VERTICAL);
			scorelayout.addView(grade, params);
			{
				scorelayout.addView(new UpLine(context));
				scorelayout.addView(score, params);
				scorelayout.addView(new UpLine(context));
				scorelayout.addView(money, params);
				scorelayout.addView(new UpLine(context));
				scorelayout.addView(property, params);
			}
			content.addView(new UpBox(context, scorelayout));
		}
		content.addView(new UpBlank(context, 15));
		{
			LinearLayout baiscLayout = new LinearLayout(context);
			baiscLayout.setBackgroundColor(Color.TRANSPARENT);
			baiscLayout.setOrientation(LinearLayout.VERTICAL);
			baiscLayout.addView(sex, params);
			{
				baiscLayout.addView(new UpLine(context));
				baiscLayout.addView(age, params);
				baiscLayout.addView(new UpLine(context));
				baiscLayout.addView(star, params);
				baiscLayout.addView(new UpLine(context));
				baiscLayout.addView(country, params);
				baiscLayout.addView(new UpLine(context));
				baiscLayout.addView(city, params);
				baiscLayout.addView(new UpLine(context));
				baiscLayout.addView(phoneNumber, params);
			}
			content.addView(new UpBox(context, baiscLayout));
		}
		content.addView(new UpBlank(context, 15));
		{
			LinearLayout agelayout = new LinearLayout(context);
			agelayout.setBackgroundColor(Color.TRANSPARENT);
			agelayout.setOrientation(LinearLayout.VERTICAL);
			// A non-positive age in days is shown as unknown instead of a number.
			long upAge = profile.getUpAge();
			agelayout.addView(new UpLineLayout(context, context.getString(R.string.updays),
					upAge > 0 ? String.valueOf(upAge) + context.getString(R.string.day) : context.getString(R.string.help_unknown)), params);
			{
				agelayout.addView(new UpLine(context));
				agelayout.addView(new UpLineLayout(context, context.getString(R.string.logintimes),
						String.valueOf(profile.login_times)), params);
				agelayout.addView(new UpLine(context));
				// The last login time is shown as an offset string built by Storage, not as a
				// date.
				agelayout.addView(new UpLineLayout(context, context.getString(R.string.lastlogin),
						Storage.getOffsetTimeString(profile.last_login)), params);
			}
			content.addView(new UpBox(context, agelayout));
		}
		content.addView(new UpBlank(context, 30));
		
		// Fills the values without saving, since nothing has changed yet.
		refresh(false);
	}
	/**
	 * Saves first when asked, then rebuilds the display of every stored row from the current
	 * profile.
	 */
	private void refresh(boolean save) {
		if (save) upLayout.user.save();
		final Profile profile = upLayout.user.profile;
		String photoPath = Storage.getUserPhoto(context, upLayout.user.id);
		boolean localPhoto;
		Drawable myPhoto;
		File file = new File(Uri.parse(photoPath).getPath());
		// A local photo file wins; without one the icon is the woman or man drawable chosen by
		// sex.
		if (file.exists()) {
			localPhoto = true;
			myPhoto = TorsalorDrawable.getDrawable(upLayout.getBrowser(), photoPath);
		} else {
			localPhoto = false;
			myPhoto = context.getResources().getDrawable((profile.sex == 1) ? R.drawable.woman : R.drawable.man);
		}
		photo.setIcon(myPhoto);
		// The label invites an edit when a photo exists locally or on the server; otherwise it
		// shows the bonus hint.
		photo.setLabel((localPhoto || !(profile.photo == null || profile.photo.trim().equals("")))
				? context.getString(R.string.editphoto) : getBonusString(Bonus.SCORE_PHOTO));
		slogan.setValue((profile.slogan == null || profile.slogan.trim().equals("")) ? getBonusString(Bonus.SCORE_SLOGAN) : profile.slogan);
		sex.setValue((profile.sex == 1) ? TorsalorLanguage.SEXES[1] : TorsalorLanguage.SEXES[0]);
		age.setValue(String.valueOf(profile.getAge()));
		star.setValue(profile.getStar());
		// Blank country and city show default entries from the language tables without writing
		// them into the profile.
		country.setValue((profile.country == null || profile.country.trim().equals("")) ? TorsalorLanguage.COUNTRIES[0][1] : profile.country);
		city.setValue((profile.city == null || profile.city.trim().equals("")) ? (TorsalorLanguage.CITIES[0][0] + " " + TorsalorLanguage.CITIES[0][4]) : profile.city);
		// A blank phone number shows the bonus hint instead of a value.
		phoneNumber.setValue((profile.phone_number == null || profile.phone_number.trim().equals("")) ? getBonusString(Bonus.SCORE_PHONENUMBER) : profile.phone_number);
		grade.setValue(String.valueOf(profile.grade));
		property.setValue(String.valueOf(profile.property));
		score.setValue(String.valueOf(profile.score));
		money.setValue(String.valueOf(profile.money));
	}
	
	/**
	 * Replaces each letter n of the resource string with the amount, for example 5 gives a string
	 * with 5 in those places, and wraps it in a grey FONT tag for rows that render markup.
	 */
	private String getBonusString(int money) {
		String rtn = context.getString(R.string.bonues_to_score).replace("n", String.valueOf(money));
		return "<FONT COLOR=#888888>" + rtn + "</FONT>";
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.myprofile);
	}
	
	private void selectBirthday() {
		// Birthday months are 1-based while Calendar months start at 0, hence the minus one.
		final Birthday birthday = new Birthday(upLayout.user.profile.birthday);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, birthday.year());
		c.set(Calendar.MONTH, birthday.month() - 1);
		c.set(Calendar.DATE, birthday.date());
		new Age(upLayout, c, new Age.OnDateSelected() {
			public void run(Calendar calendar) {
				// Stored as yyyy-MM-dd with a US locale so the digits stay ASCII whatever the
				// device language.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				upLayout.user.profile.birthday = format.format(calendar.getTime());
				profileUpdated = true;
				refresh(true);
			}
		});
	}
	
	/**
	 * Pick an image, copy it to the user's cache, crop it into the user photo path, upload that
	 * file, then store the photo value the server returns.
	 */
	private void updatePhoto() {
		final String photoPath = Storage.getUserPhoto(context, upLayout.user.id);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
		upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener() {
			public void run(int resultCode, Intent resultIntent) {
				if (resultCode == Activity.RESULT_OK) {
					try {
						String opath = Storage.getPathFromUri(context, resultIntent.getData());
						String ext = Utilities.getExtension(opath);
						// The dot is added only when an extension exists, so a file without one is
						// copied as photoTmp.
						if (!ext.equals("")) ext = "." + ext;
						String tmp = Storage.getCacheDir(upLayout.user.id) + "/" + "photoTmp" + ext;
							
						// On a failed copy both toasts are shown and the chain stops before
						// cropping.
						if (!Storage.copyFiles(opath, tmp)) {
							upLayout.getBrowser().application.toast("Can not copy bitmap from Uri:" + opath);
							upLayout.getBrowser().application.toast(R.string.msg_save_failed);
							return;
						}
						
						// Asks the system crop activity for a square 480 by 480 image written
						// straight to photoPath, with no bitmap returned in the result.
						Intent intent = new Intent("com.android.camera.action.CROP");
					    intent.setDataAndType(Uri.parse(tmp), "image/*");
					    intent.putExtra("crop", "true");
					    intent.putExtra("scale", "true");
					    intent.putExtra("aspectX", 1);
					    intent.putExtra("aspectY", 1);
					    intent.putExtra("outputX", 480);
					    intent.putExtra("outputY", 480);
					    intent.putExtra("return-data", false);
					    intent.putExtra("output", Uri.parse(photoPath));
					    upLayout.getBrowser().activityResult.start(intent, new ActivityResult.ActivityResultListener() {
							public void run(int resultCode, Intent resultIntent) {
								// A cancelled crop ends the chain without uploading.
								if (resultCode == Activity.RESULT_OK) {
									LogListeners.LogListener logListener = new LogListeners.LogListener() {
										public void run(Context context, Browser browser, int type, String message) {
											Storage.log("UploadPhoto", type, message, upLayout.user.id);
										}
									};
									Uploader.UploaderProgressListener progressListener = new Uploader.UploaderProgressListener() {
										public void run(Context context, long totalSize, long uploadedTotalSize,
												int totalFiles, int fileIndex, String filePath, long fileSize, long uploadedFileSize, final String error) {
											((Activity)context).runOnUiThread(new Runnable() {
												public void run() {
													if (error != null) {
														hideProgress();
														showMessage(error);
														return;
													}
													// When all bytes are sent, nothing is shown; the
													// progress dialog stays until the server reply hides
													// it.
													if (totalSize != 0 && totalSize == uploadedTotalSize) {
														return;
													} else {
														showProgress(context.getString(R.string.msg_upload_ongoing).replace("filename", ""));
													}
												}
											});
										}
									};
									User.OnServerReturn onServerReturn = new User.OnServerReturn() {
										public void run(final String rtn) {
											((Activity)context).runOnUiThread(new Runnable() {
												public void run() {
													hideProgress();
													// An empty or null reply is treated as a network
													// problem and the profile is left unchanged.
													if (rtn == null || rtn.equals("")) {
														showMessage(TorsalorLanguage.MESSAGE_WEAK_NETWORK);
														return;
													}
													// The reply is parsed as pairs split by ; and =, for
													// example "photo=abc;k=1" maps photo to abc; a reply
													// without a photo key is shown as is.
													HashMap<String, String> map = Utilities.string2map(rtn, ";", "=", false);
													if (map ==null || !map.containsKey("photo")) {
														showMessage(rtn);
														return;
													}
													// The photo bonus is added only when the old photo
													// value is blank and the returned one is not.
													if ((upLayout.user.profile.photo == null || upLayout.user.profile.photo.trim().equals(""))
															&& !(map.get("photo") == null || map.get("photo").trim().equals(""))) {
														upLayout.user.profile.score += Bonus.SCORE_PHOTO;
														showMessage(context.getString(R.string.bonues_score).replace("n", String.valueOf(Bonus.SCORE_PHOTO)));
													}
													upLayout.user.profile.photo = map.get("photo");
													refresh(true);
												}
											});
										}
									};
									Uploader uploader = new Uploader(context, logListener, progressListener, onServerReturn);
									// The current time in milliseconds is passed to the upload
									// config.
									final String id = String.valueOf(System.currentTimeMillis());
									String url = "http://up3.profile-host.example/user/uploadPhoto.php?" + upLayout.user.getUrlGetArgu();
									String[] files = new String[]{Storage.getUserPhoto(context, upLayout.user.id)};
									// Uploads the cropped file from the user photo path.
									uploader.start(files, url, Storage.getUploadConfig(id, upLayout.user.id), true);
								}
							}
					    });
					} catch (Exception e) {
						// Any failure while copying or cropping is only logged with type 1; the
						// user sees no message.
						Storage.log("Set photo", 1, e.getLocalizedMessage(), upLayout.user.id);
					}
				}
			}
		});
	}
	
}
