/*
 * Sets up the shared file selector for this app. It registers an icon for each known extension,
 * sets style strings for unselected and selected items, starts browsing at the filesystem root,
 * and filters entries through Storage.isPrivatePath. The two path checks are exact opposites, so
 * any hidden path is also rejected as invalid.
 */
package torsalor.up.apps.filemanager;

import torsalor.core.browser.Browser;
import torsalor.fileSelector.TorsalorFileSelector;
import torsalor.up.storage.Storage;
import torsalor.up.user.User;

public class UpFileSelector extends TorsalorFileSelector {


	public UpFileSelector(Browser browser, User user) {
		super(browser);
						
		// The third argument packs "ext:url;" pairs, and several extensions share one icon: htm,
		// html and xml all map to file_html, while doc and docx both map to file_word.
		this.setFileIcons(
				"resource://file_unknown", 
				"resource://file_folder", 
				new StringBuilder()
				.append("gal:resource://file_gal;")
				.append("gam:resource://file_gam;")
				.append("mdc:resource://file_mdc;")
				.append("mdm:resource://file_mdm;")
				.append("ebo:resource://file_ebo;")
				.append("apk:resource://file_apk;")
				.append("js:resource://file_js;")
				.append("css:resource://file_css;")
				.append("html:resource://file_html;")
				.append("htm:resource://file_html;")
				.append("xml:resource://file_html;")
				.append("3gp:resource://file_video;")
				.append("3gpp:resource://file_video;")
				.append("mp4:resource://file_video;")
				.append("wmv:resource://file_video;")
				.append("3ga:resource://file_audio;")
				.append("amr:resource://file_audio;")
				.append("mp3:resource://file_audio;")
				.append("wma:resource://file_audio;")
				.append("ogg:resource://file_audio;")				
				.append("txt:resource://file_txt;")
				.append("cfg:resource://file_txt;")
				.append("log:resource://file_txt;")
				.append("php:resource://file_txt;")
				.append("jsp:resource://file_txt;")
				.append("asp:resource://file_txt;")
				.append("java:resource://file_txt;")
				.append("swf:resource://file_swf;")
				.append("pdf:resource://file_pdf;")
				.append("doc:resource://file_word;")
				.append("ppt:resource://file_ppt;")
				.append("pps:resource://file_ppt;")				
				.append("xls:resource://file_xls;")
				.append("docx:resource://file_word;")
				.append("pptx:resource://file_ppt;")
				.append("xlsx:resource://file_xls;")
				.append("zip:resource://file_zip;")
				.append("gz:resource://file_zip;")
				.append("gzip:resource://file_zip;")
				.toString()
		);
		
		this.setItemStyle("icon-url:resource://unselected;", "icon-url:resource://selected;");
	}

	@Override
	protected String getRoot() {
		return "/";
	}
	
	@Override
	protected boolean isValidPath(String path) {
		if (!path.startsWith("file://")) {path = "file://" + path;}
		return !Storage.isPrivatePath(mContext, path);
	}
	
	@Override
	protected boolean isHiddenPath(String path) {
		// This uses the same normalisation as isValidPath and returns its negation, so a private
		// path is both hidden and invalid.
		if (!path.startsWith("file://")) {path = "file://" + path;}
		return Storage.isPrivatePath(mContext, path);
	}
}
