/*
 * Shows a dialog with a white list of tools. Each row first dismisses the dialog, then either
 * loads a fixed address or scheme into the browser or starts one of the maker screens or the log
 * manager.
 */
package torsalor.up.browser.apps;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import torsalor.up.R;
import torsalor.up.UpLayout;
import torsalor.up.apps.ebook.EboMaker;
import torsalor.up.apps.gallery.GalMaker;
import torsalor.up.apps.mdc.MdcMaker;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpListLayout;

public class Tools extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:uptools";

	/**
	 * The true flag is passed unchanged to UpDialog.
	 */
	public Tools(UpLayout upLayout) { super(upLayout, true); }

	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.tools);
	}

	@Override
	protected void setContent(LinearLayout content) {
		content.setBackgroundColor(Color.WHITE);
		final UpListLayout listLayout = new UpListLayout(context);
		listLayout.addLine(R.string.developerguide, new Runnable(){
			public void run() {
				dismiss();
				// Opens the developer guide page in the browser.
				upLayout.getBrowser().function.load("http://docs.example/help/index.php");
			}
		});
		listLayout.addLine(R.string.systemdata, new Runnable(){
			public void run() {
				dismiss();
				upLayout.getBrowser().function.load("file:///android_asset/systemcontent.html");
			}
		});
		listLayout.addLine(R.string.jcifs, new Runnable() {
			@Override
			public void run() {
				dismiss();
				// Each of these rows hands a bare scheme or a torsalor: address to the browser's
				// loader, which decides what opens.
				upLayout.getBrowser().function.load("smb://");
			}
		});
		listLayout.addLine(R.string.lanneighbor, new Runnable() {
			@Override
			public void run() {
				dismiss();
				upLayout.getBrowser().function.load("lan://");
			}
		});
		listLayout.addLine(R.string.ftpclient, new Runnable() {
			@Override
			public void run() {
				dismiss();
				upLayout.getBrowser().function.load("ftp://");
			}
		});
		listLayout.addLine(R.string.ftpserver, new Runnable() {
			@Override
			public void run() {
				dismiss();
				upLayout.getBrowser().function.load("torsalor:ftpserver");
			}
		});
		listLayout.addLine(R.string.barcode, new Runnable(){
			public void run() {
				dismiss();
				upLayout.getBrowser().function.load("torsalor:barcodescan");
			}
		});
		listLayout.addLine(R.string.ebo_maker, new Runnable(){
			public void run() {
				dismiss();
				// The maker tools start directly on the layout instead of going through the
				// browser.
				EboMaker.start(upLayout);
			}
		});
		listLayout.addLine(R.string.gal_maker, new Runnable(){
			public void run() {
				dismiss();
				GalMaker.start(upLayout);
			}
		});
		listLayout.addLine(R.string.mdc_maker, new Runnable(){
			public void run() {
				dismiss();
				MdcMaker.start(upLayout);
			}
		});
		listLayout.addLine(R.string.log, new Runnable(){
			public void run() {
				dismiss();
				// The log manager is opened just by constructing it.
				new LogManager(upLayout);
			}
		});
		
		content.addView(listLayout,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}
}
