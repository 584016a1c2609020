/*
 * Dialog holding a CalendarSelector opened at the initial date, with an OK button that checks the
 * choice against a window measured back from the moment it is pressed.
 */
package torsalor.up.user;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Calendar;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.widget.CalendarSelector;

/**
 * Birth date picker. OK accepts dates from 100 to 6 years ago, as SexAndAge does, then closes and
 * hands the date over.
 */
public class Age extends UpDialog {
	
	public static abstract class OnDateSelected {
		public abstract void run(Calendar calendar);
	}
	
	public Age(UpLayout upLayout, Calendar initial, final OnDateSelected onDateSelected) {
		super(upLayout, false);
		frame.title.setText(R.string.birthday);
		final CalendarSelector selector = new CalendarSelector(context, initial);
		frame.content.setGravity(Gravity.CENTER);
		frame.content.setBackgroundColor(Color.WHITE);
		frame.content.addView(selector);
		final UpButtonBar buttons = new UpButtonBar(context);
		buttons.addFixButton(android.R.string.ok, new Runnable() {
			@Override
			public void run() {
				// Bounds are computed at each press from the current time: 100 years back and 6
				// years back.
				final Calendar min = Calendar.getInstance();
				final Calendar max = Calendar.getInstance();
				min.add(Calendar.YEAR, -100);
				max.add(Calendar.YEAR, -6);
				final Calendar input = selector.getCalendar();
				// Both bounds are inclusive, since after() and before() are strict. A date 5 years
				// ago is after max, so the error shows and the dialog stays open.
				if (input.after(max) || input.before(min)) {
					showMessage(context.getString(R.string.error_birthday));
				} else {
					// Dismissed before the callback receives the date.
					dismiss();
					onDateSelected.run(input);
				}
			}
		});
		frame.buttons.addView(buttons);
	}
	
}
