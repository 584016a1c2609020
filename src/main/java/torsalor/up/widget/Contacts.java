/*
 * Collects phone contacts from the device's contacts provider and keeps only numbers that
 * normalize to 11-digit mobile numbers starting with 1. read fills list and phoneNumbers together
 * and skips any number already seen, so each number appears once, with the first name the query
 * returned for it. sort orders list by each name's first letter from PinYin, then by full name
 * under a Chinese collator, and save writes the current list out as name::number lines. Failures
 * are reported to the optional onError listener instead of thrown.
 */
package torsalor.up.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import torsalor.core.browser.clazz.LogListeners;
import torsalor.core.utilities.Utilities;

public class Contacts {
	
	public final Context context;
	public final ArrayList<Contact> list;
	public final ArrayList<String> phoneNumbers;
	private final LogListeners.LogListener onError;
	
	public Contacts(Context context,LogListeners.LogListener onError){
		this.context = context;
		list = new ArrayList<Contact>();
		phoneNumbers = new ArrayList<String>();
		this.onError = onError;
	}
	
	public void read(){
		try{
			ContentResolver cr = context.getContentResolver(); 		
			//  1-Username, 2-Number, 3-Mimetype
			Cursor cursor=cr.query(ContactsContract.Data.CONTENT_URI,new String[] {"display_name","data1","mimetype"},"mimetype=?",new String[] {"vnd.android.cursor.item/phone_v2"},"display_name");
			if (cursor!=null){
				for (int i=0;i<cursor.getCount();i++){
					// Errors on a single row are swallowed, so one bad row does not stop the scan.
					try{		
						cursor.moveToPosition(i);												
						String user = cursor.getString(0);
						if ((user==null)||(user.trim().equals(""))) continue;
						user = user.trim();																								
						String phone = cursor.getString(1);
						if ((phone==null)||(phone.trim().equals(""))) continue;
						phone = phone.trim();								
						String mime = cursor.getString(2);
						if (mime==null) continue;																								
						if (mime.equals("vnd.android.cursor.item/phone_v2")){
							Mobile mobile = new Mobile(phone);
							if (mobile.isLawful()){
								phone = mobile.getMobile();
								// Deduplication uses the normalized number, so "138 0000 0000" and
								// "+8613800000000" both become 13800000000 and count as one
								// contact.
								if (!phoneNumbers.contains(phone)){
									phoneNumbers.add(phone);
									list.add(new Contact(user,phone));
								}	
							}
						}
					} catch (Exception e){}
				}
				cursor.close();
			} else {
				if (onError!=null) onError.run(context,null, 1,"Null cursor."); 
			}
		} catch (Exception e){
			if (onError!=null) onError.run(context,null, 1,"Contacts.read:"+e.getLocalizedMessage()); 
		}
	}
	
	/**
	 * Sorting works on a copy, and list is refilled only after Arrays.sort returns, so a
	 * comparator exception leaves list in its old order.
	 */
	public void sort(){
		try{
			Contact[] arr = new Contact[list.size()];
			for(int i=0; i<arr.length; i++){
				arr[i]=list.get(i);			
			}
			Arrays.sort(arr,new CompratorForContact());
			list.clear();
			for(int i=0; i<arr.length; i++){
				list.add(arr[i]);			
			}
		} catch (Exception e){
			if (onError!=null) onError.run(context,null, 1,"Contacts.sort:"+e.getLocalizedMessage()); 
		}
	}
	public void save(String savePath){
		if (savePath!=null){			
			try{
				String content = "";
				for(int i=0; i<list.size(); i++){
					// Entries are separated by CRLF, with none after the last, and the text is
					// encoded in the platform default charset. An empty list writes zero bytes.
					if (content.length()>0) content += "\r\n";
					content += list.get(i).toString();
				}
				Utilities.putContent(savePath, content.getBytes());
			} catch (Exception e){
				if (onError!=null) onError.run(context,null, 1,"Contacts.save:"+e.getLocalizedMessage()); 
			}
		}
	}
	
	public static class CompratorForContact implements Comparator<Contact> {
		private final Collator mCollator = Collator.getInstance(Locale.CHINA);
		@Override
		public int compare(Contact f1, Contact f2) {
			long diff = 0;
			// Names sharing a first letter, ignoring case, are compared by the whole name;
			// otherwise the letters alone decide.
			if (f1.firstLetter.equalsIgnoreCase(f2.firstLetter)){
				diff = mCollator.compare(f1.name, f2.name);	
			} else {				
				diff = mCollator.compare(f1.firstLetter, f2.firstLetter);
			}
			return diff > 0 ? 1 : diff == 0 ? 0 : -1;
		}
		@Override
		public boolean equals(Object obj) {return true;}
	}
	
	public static class Contact {
		public String name;
		public String firstLetter;
		public String phonenumber;
		public Contact(String name,String phonenumbers){
			this.name = name;
			this.firstLetter = PinYin.getFirst(name);
			this.phonenumber = phonenumbers;
		}
		@Override
		public String toString(){
			return name+"::"+phonenumber;
		}
	}
	
	public static class Mobile{
		private String mobile = "";
		private boolean isLawful = false;	
		public Mobile(String mobile){
			setMobile(mobile);		
		}
		public void setMobile(String mobile){
			if (mobile!=null){
				// Spaces and dashes are stripped first, then prefixes are removed in order, each
				// check seeing the previous result. "008613800000000" matches neither "86", "+86"
				// nor "086", and only the 0086 check cuts it to 13800000000.
				String str = mobile.replace(" ", "").replace("-", "");
				if (str.startsWith("86")) str = str.substring(2);
				if (str.startsWith("+86")) str = str.substring(3);
				if (str.startsWith("086")) str = str.substring(3);
				if (str.startsWith("0086")) str = str.substring(4);
				// Anything other than 11 digits starting with 1 leaves mobile empty and isLawful
				// false.
				if ((str.startsWith("1"))&&(str.length()==11)){
					this.mobile = str;
					isLawful = true;
				}
			}
		}
		public String getMobile(){return mobile;}		
		public boolean isLawful() {return isLawful;}	
	}
}
