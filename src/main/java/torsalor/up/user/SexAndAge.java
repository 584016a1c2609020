/*
 * Collects sex and birth date after registration, then writes them into the current user's profile
 * along with a city taken from DeviceInfo. The OK action accepts only birth dates from 100 to 6
 * years before now, saves the user locally, syncs the profile and closes. UpHelp opens next only
 * when a start URL or startup config was passed in.
 */
package torsalor.up.user;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpHelp;
import torsalor.up.UpLayout;
import torsalor.up.UpStartupConfig;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpBlank;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpRadiosH;
import torsalor.up.widget.CalendarSelector;
import torsalor.up.widget.DeviceInfo;

public class SexAndAge extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:upsexandage";
	
	private UpRadiosH sexRadios;
	private CalendarSelector ageInput;
	
	private final UpStartupConfig mStartupCfg;
	private final String mUrl;
	
	public SexAndAge(final UpLayout upLayout, final String url, final UpStartupConfig cfg) {
		super(upLayout, false);
		mUrl = url;
		mStartupCfg = cfg;
		setDismissRunnable(new Runnable(){
			@Override
			public void run() {
			}});
	}
	
	@Override
	protected void setContent(final LinearLayout layout) {
		layout.setBackgroundColor(Color.WHITE);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		final int padding = (int) UpActivity.scale(5f);
		layout.setPadding(padding, padding, padding, padding);
		
		// Options come from TorsalorLanguage.SEXES with the first preselected; the chosen index is
		// stored as profile.sex.
		sexRadios = new UpRadiosH(context, TorsalorLanguage.SEXES, 0);
		
		// Only year, month and day are set, so the default is 1 January 2000 with the current time
		// of day.
		Calendar defaultCalendar = Calendar.getInstance();
		defaultCalendar.set(Calendar.YEAR, 2000);
		defaultCalendar.set(Calendar.MONTH, Calendar.JANUARY);
		defaultCalendar.set(Calendar.DAY_OF_MONTH, 1);
		ageInput = new CalendarSelector(context, defaultCalendar);
		
		LinearLayout ageLayout = new LinearLayout(context);
		ageLayout.setGravity(Gravity.CENTER);
		ageLayout.setPadding(padding, padding, padding, padding);
		ageLayout.setBackgroundColor(Color.WHITE);
		ageLayout.addView(ageInput);
		
		int size = (int) UpActivity.scale(10f);
		layout.addView(sexRadios);
		layout.addView(new UpBlank(context, size));
		layout.addView(new UpLine(context));
		layout.addView(new UpBlank(context, size));
		layout.addView(ageLayout);
	}
	
	@Override
	protected void setTitle(final TextView title) {
		title.setText(R.string.sexandage);
	}
	
	@Override
	protected void setButtons(final LinearLayout layout) {
		UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.addFixButton(android.R.string.ok, new Runnable(){
			@Override
			public void run() {
				Calendar today = Calendar.getInstance();
				Calendar min = Calendar.getInstance();
				Calendar max = Calendar.getInstance();
				// Both bounds keep today's month, day and time and move only the year: with the
				// current year Y, a birth date must lie between Y-100 and Y-6 on today's calendar
				// day, ends included.
				min.set(Calendar.YEAR, today.get(Calendar.YEAR) - 100);
				max.set(Calendar.YEAR, today.get(Calendar.YEAR) - 6);
				Calendar input = ageInput.getCalendar();
				
				if (input.after(max) || input.before(min)) {
					showMessage(context.getString(R.string.error_birthday));
				} else {
					// Locale.US keeps the digits ASCII on any device locale, giving text such as
					// 2000-01-01.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					upLayout.user.profile.birthday = format.format(input.getTime());
					upLayout.user.profile.sex = sexRadios.currentSelected;
					DeviceInfo device = new DeviceInfo(context);
					upLayout.user.profile.city = device.getLocation();
					// The profile is saved locally before it is synced.
					upLayout.user.save();
					upLayout.user.syncProfile();
					dismiss();
					if (mUrl != null || mStartupCfg != null) new UpHelp(upLayout, true, mUrl, mStartupCfg);
				}
			}});
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new UpLine(context));
		layout.addView(buttonsLayout);
	}
	
}
