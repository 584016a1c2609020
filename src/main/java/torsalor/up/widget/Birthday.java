/*
 * Holds a year, month and day, parsed either from text such as a yyyy-mm-dd timestamp or from
 * three separate strings, and formats them back out. Both parsing constructors end in validate, so
 * every instance built from text has a year within the last hundred years and a day that fits its
 * month. getStar maps the month and day to an entry of TorsalorLanguage.STARS, and getAge
 * subtracts the birth year from the current year.
 */
package torsalor.up.widget;

import java.util.Calendar;

import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Utilities;

public class Birthday {
	
	private static final int DEFAULT_YEAR = 2000;
	private static final int DEFAULT_MONTH = 1;
	private static final int DEFAULT_DATE = 1;
	
	private int year = DEFAULT_YEAR;
	private int month = DEFAULT_MONTH;
	private int date = DEFAULT_DATE;
	
	public Birthday(){ }
	public Birthday(String formattedBirthday){
		// Blank input, or input starting with 0, keeps the defaults. Anything after the first
		// space is dropped, so "1990-07-15 00:00:00" yields 1990, 7, 15, and missing fields keep
		// their defaults.
		if ((formattedBirthday!=null)&&(!formattedBirthday.trim().equals(""))&&(!formattedBirthday.trim().startsWith("0"))){		
			if (formattedBirthday.contains(" ")) formattedBirthday = formattedBirthday.substring(0,formattedBirthday.indexOf(" "));
			final String[] dataStruct = formattedBirthday.split("-");
			year = Utilities.getInt(dataStruct[0], DEFAULT_YEAR);
			if (dataStruct.length>1) month = Utilities.getInt(dataStruct[1], DEFAULT_MONTH);
			if (dataStruct.length>2) date = Utilities.getInt(dataStruct[2], DEFAULT_DATE);
		}
		validate();
	}
	/**
	 * All three arguments must be non-null, since each is trimmed before parsing.
	 */
	public Birthday(String y, String m, String d){
		year = Utilities.getInt(y.trim(), DEFAULT_YEAR);
		month = Utilities.getInt(m.trim(), DEFAULT_MONTH);
		date = Utilities.getInt(d.trim(), DEFAULT_DATE);
		validate();
	}
		
	private void validate(){		
		final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// A year more than 100 years before the current one is raised to currentYear-100, and a
		// future year is lowered to the current year.
		year = between(year,currentYear-100,currentYear);
		month = between(month,1,12);
		int maxDay = 30;
		if ((month==1)||(month==3)||(month==5)||(month==7)||(month==8)||(month==10)||(month==12)){
			maxDay = 31;
		} else if (month==2){
			// Every year divisible by 4 is treated as leap, so day 31 in month 2 of such a year
			// clamps to 29, and otherwise to 28.
			maxDay = ((year%4==0)?29:28);
		}
		date = between(date,1,maxDay);
	}	
	private int between(int input,int min,int max){
		if (input<min) input = min;
		if (input>max) input = max;
		return input;
	}
	
	@Override
	public String toString(){
		return getYear()+"-"+getMonth()+"-"+getDate();
	}
	
	public int year(){return year;}
	public int month(){return month;}
	public int date(){return date;}
	/**
	 * Short years are padded with a leading 2, 20 or 200, and longer ones keep only their first
	 * four digits.
	 */
	public String getYear(){
		String rtn = String.valueOf(year);
		if (rtn.length()==1){
			rtn = "200"+rtn;
		} else if (rtn.length()==2){
			rtn = "20"+rtn;
		} else if (rtn.length()==3){
			rtn = "2"+rtn;
		} else if (rtn.length()>4){
			rtn = rtn.substring(0,4);
		}
		return rtn;
	}
	public String getMonth(){
		String rtn = String.valueOf(month);
		if (rtn.length()==1){
			rtn = "0"+rtn;
		} else if (rtn.length()>2){
			rtn = rtn.substring(0,2);
		}
		return rtn;
	}
	public String getDate(){
		String rtn = String.valueOf(date);
		if (rtn.length()==1){
			rtn = "0"+rtn;
		} else if (rtn.length()>2){
			rtn = rtn.substring(0,2);
		}
		return rtn;
	}	
	/**
	 * Each month splits at a cutoff day: earlier days take the index of the sign that began in the
	 * previous month, and later days take the next index. For example, month 3 day 25 is past 21,
	 * which gives index 2. A month outside 1 to 12 returns null.
	 */
	public String getStar(){
		int starIndex = 0;
		if (month==1){
			starIndex = date<20?11:0;
		} else if (month==2){
			starIndex = date<19?0:1;
		} else if (month==3){
			starIndex = date<21?1:2;
		} else if (month==4){
			starIndex = date<20?2:3;
		} else if (month==5){
			starIndex = date<21?3:4;
		} else if (month==6){
			starIndex = date<22?4:5;
		} else if (month==7){
			starIndex = date<23?5:6;
		} else if (month==8){
			starIndex = date<23?6:7;
		} else if (month==9){
			starIndex = date<23?7:8;
		} else if (month==10){
			starIndex = date<24?8:9;
		} else if (month==11){
			starIndex = date<23?9:10;
		} else if (month==12){
			starIndex = date<23?10:11;
		} else {
			return null;
		}
		return TorsalorLanguage.STARS[starIndex];
	}	
	/**
	 * Only whole calendar years are compared, so whether the birthday has passed this year is not
	 * considered.
	 */
	public int getAge(){ return Calendar.getInstance().get(Calendar.YEAR)-year; }
}
