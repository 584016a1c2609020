/*
 * Shows a read-only profile dialog for one friend. setContent builds four boxed groups of labelled
 * rows: photo and slogan, score figures, basic details and account history. refresh writes the
 * friend's Profile into those rows, so setContent must have created them before the constructor
 * calls refresh. Missing or out-of-range values are replaced with the help_unknown string or with
 * the first entries of the TorsalorLanguage tables.
 */
package torsalor.up.sns;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.standard.UpBox;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.storage.Friend;
import torsalor.up.storage.Storage;
import torsalor.up.user.Profile;

public class FriendProfile extends UpDialog {

	/**
	 * The friend whose profile is shown; it stays fixed for the life of the dialog.
	 */
	private final Friend mFriend;

	public FriendProfile(UpLayout layout, Friend friend) {
		super(layout, true);
		mFriend = friend;
		// Passing false shows the stored profile without calling update first.
		refresh(false);
	}

	/**
	 * Header row shown in MODE_SIMPLE. The other fields are value rows whose labels are set once
	 * in setContent.
	 */
	private FriendManager.FriendListItem photo;
	private UpLineLayout slogan, sex, age, star, country, city, grade, property, score, money, createDate, loginTimes, lastLogin;

	@Override
	protected void setContent(LinearLayout content) {
		// The groups are separated by 15-unit blanks, with 30-unit blanks at the top and bottom.
		content.setPadding(20, 0, 20, 0);
		content.setGravity(Gravity.TOP);
		Bitmap mDefaultMan = BitmapFactory.decodeResource(context.getResources(), R.drawable.man);
		Bitmap mDefaultWoman = BitmapFactory.decodeResource(context.getResources(), R.drawable.woman);
		photo = new FriendManager.FriendListItem(upLayout, mDefaultMan, mDefaultWoman, null, null);
		slogan = new UpLineLayout(context, null, "");
		sex = new UpLineLayout(context, context.getString(R.string.sex), "");
		age = new UpLineLayout(context, context.getString(R.string.age), "");
		star = new UpLineLayout(context, context.getString(R.string.star), "");
		country = new UpLineLayout(context, context.getString(R.string.country), "");
		city = new UpLineLayout(context, context.getString(R.string.city), "");
		grade = new UpLineLayout(context, context.getString(R.string.grade), "");
		property = new UpLineLayout(context, context.getString(R.string.property), "");
		money = new UpLineLayout(context, context.getString(R.string.money), "");
		score = new UpLineLayout(context, context.getString(R.string.score), "");
		createDate = new UpLineLayout(context, context.getString(R.string.updays), "");
		loginTimes = new UpLineLayout(context, context.getString(R.string.logintimes), "");
		lastLogin = new UpLineLayout(context, context.getString(R.string.lastlogin), "");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.addView(new UpBlank(context, 30));
		LinearLayout namelayout = new LinearLayout(context);
		namelayout.setBackgroundColor(Color.TRANSPARENT);
		namelayout.setOrientation(LinearLayout.VERTICAL);
		namelayout.addView(photo, params);
		namelayout.addView(new UpLine(context));
		// A row with only a label and an empty value works as a heading for the slogan row below
		// it, which has a null label.
		namelayout.addView(new UpLineLayout(context, context.getString(R.string.slogan), ""), params);
		namelayout.addView(new UpLine(context));
		namelayout.addView(slogan, params);
		content.addView(new UpBox(context, namelayout));
		content.addView(new UpBlank(context, 15));
		LinearLayout scorelayout = new LinearLayout(context);
		scorelayout.setBackgroundColor(Color.TRANSPARENT);
		scorelayout.setOrientation(LinearLayout.VERTICAL);
		scorelayout.addView(grade, params);
		scorelayout.addView(new UpLine(context));
		scorelayout.addView(score, params);
		scorelayout.addView(new UpLine(context));
		scorelayout.addView(money, params);
		scorelayout.addView(new UpLine(context));
		scorelayout.addView(property, params);
		content.addView(new UpBox(context, scorelayout));
		content.addView(new UpBlank(context, 15));
		LinearLayout baiscLayout = new LinearLayout(context);
		baiscLayout.setBackgroundColor(Color.TRANSPARENT);
		baiscLayout.setOrientation(LinearLayout.VERTICAL);
		baiscLayout.addView(sex, params);
		baiscLayout.addView(new UpLine(context));
		baiscLayout.addView(age, params);
		baiscLayout.addView(new UpLine(context));
		baiscLayout.addView(star, params);
		baiscLayout.addView(new UpLine(context));
		baiscLayout.addView(country, params);
		baiscLayout.addView(new UpLine(context));
		baiscLayout.addView(city, params);
		content.addView(new UpBox(context, baiscLayout));
		content.addView(new UpBlank(context, 15));
		LinearLayout agelayout = new LinearLayout(context);
		agelayout.setBackgroundColor(Color.TRANSPARENT);
		agelayout.setOrientation(LinearLayout.VERTICAL);
		agelayout.addView(createDate, params);
		agelayout.addView(new UpLine(context));
		agelayout.addView(loginTimes, params);
		agelayout.addView(new UpLine(context));
		agelayout.addView(lastLogin, params);
		content.addView(new UpBox(context, agelayout));
		content.addView(new UpBlank(context, 30));
	}

	/**
	 * When save is true, mFriend.update runs before the profile is read.
	 */
	private void refresh(boolean save) {
		if (save) mFriend.update();
		Profile profile = mFriend.profile;
		photo.setFriend(null, mFriend, null, null, null, FriendManager.FriendListItem.MODE_SIMPLE);
		// For the system admin account only the header row is filled, and every other row keeps
		// the empty value it was given in setContent.
		if (!mFriend.name.equals(context.getString(R.string.system_admin))) {
			slogan.setValue(profile.slogan);
			// A sex value of 1 maps to SEXES[1]; any other value, including 0, maps to SEXES[0].
			sex.setValue(profile.sex == 1 ? TorsalorLanguage.SEXES[1] : TorsalorLanguage.SEXES[0]);
			int userAge = profile.getAge();
			// An age of zero or less, for example from no usable birth date, is shown as unknown.
			age.setValue(userAge <= 0 ? context.getString(R.string.help_unknown) : String.valueOf(userAge));
			String starString = profile.getStar();
			star.setValue(starString == null ? context.getString(R.string.help_unknown) : starString);
			// A null, empty or whitespace-only country falls back to the second column of the
			// first COUNTRIES row.
			country.setValue((profile.country == null || profile.country.trim().equals("")) ? TorsalorLanguage.COUNTRIES[0][1] : profile.country);
			// The city fallback joins columns 0 and 4 of the first CITIES row with a space.
			city.setValue((profile.city == null || profile.city.trim().equals("")) ? TorsalorLanguage.CITIES[0][0]+" "+TorsalorLanguage.CITIES[0][4] : profile.city);
			grade.setValue(String.valueOf(profile.grade));
			property.setValue(String.valueOf(profile.property));
			score.setValue(String.valueOf(profile.score));
			money.setValue(String.valueOf(profile.money));
			long upAge = profile.getUpAge();
			// A positive count of days gets the day suffix, for example 120 becomes "120" plus
			// R.string.day; zero or less is shown as unknown.
			String upAgeString = upAge > 0 ? String.valueOf(String.valueOf(upAge)) + context.getString(R.string.day) : context.getString(R.string.help_unknown);
			createDate.setValue(upAgeString);
			loginTimes.setValue(String.valueOf(profile.login_times));
			// A missing or blank timestamp, or one starting with 1970 (the Unix epoch year), is
			// shown as unknown.
			if (profile.last_login == null || profile.last_login.trim().equals("") || profile.last_login.trim().startsWith("1970")) {
				lastLogin.setValue(context.getString(R.string.help_unknown));
			} else {
				lastLogin.setValue(Storage.getOffsetTimeString(profile.last_login));
			}
		}
	}

	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.viewprofile);
	}

}
