/*
 * Reads the initial date from a Calendar and returns the picked one as a fresh Calendar at
 * midnight.
 */
package torsalor.up.widget;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Year, month and day picker starting at the given date.
 */
public class CalendarSelector extends DatePicker {
	
	public CalendarSelector(Context context, Calendar initial) {
		super(context);
		setCalendarViewShown(false);
		init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH), null);
	}
	
	public Calendar getCalendar() {
		final Calendar calendar = Calendar.getInstance();
		// clear resets the time fields, so the result has hour, minute, second and millisecond
		// zero.
		calendar.clear();
		calendar.set(getYear(), getMonth(), getDayOfMonth());
		return calendar;
	}
	
}
