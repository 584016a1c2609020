/*
 * Holds one media entry as strings. Its type value selects the type checks and the icon: "mp3",
 * "mp4", "ebo", "gal" or "mdc".
 */
package torsalor.up.apps.mdc;

import torsalor.up.R;

public class MdcItem{
	
	public String name = "";
	public String description = "";
	public String thumbnail = "";
	public String url = "";
	public String link = "";
	public String length = "";
	public String type = "";
	
	public String encodedThumbnail = "";
	public String encodedUrl = "";
	
	public boolean isAudio(){
		return type.equals("mp3");
	}
	
	public boolean isVideo(){
		return type.equals("mp4");
	}

	public boolean isEbo(){
		return type.equals("ebo");
	}
	
	public boolean isGal(){
		return type.equals("gal");
	}
	
	public boolean isMdc(){
		return type.equals("mdc");
	}
	
	/**
	 * Types are tested in the order audio, video, ebo, gal, mdc; any other type, including the
	 * default "", gets the attention drawable.
	 */
	public int getIconRes(){
		return isAudio() ? R.drawable.file_audio : (isVideo() ? R.drawable.file_video : (isEbo() ? R.drawable.file_ebo 
		: (isGal() ? R.drawable.file_gal : (isMdc() ? R.drawable.file_mdc : R.drawable.attention))));
	}
	
}
