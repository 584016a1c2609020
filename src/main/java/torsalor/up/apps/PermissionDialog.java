/*
 * Decides which groups of native features a web page loaded in the in-app browser may reach, and
 * asks the user to approve them. The static helpers work without a dialog: isAdded checks whether
 * a URL is already saved, isRiskyPermission checks whether a string names a known group, and
 * initRiskyJavaScriptInterface turns a list of approved groups into interface objects on the
 * Browser. Creating a PermissionDialog shows it at once. It lists each requested group by name and
 * description and passes the user's choice back through the confirm or cancel Runnable.
 */
package torsalor.up.apps;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.communication.TorsalorEmail;
import torsalor.communication.TorsalorMMS;
import torsalor.communication.TorsalorSMS;
import torsalor.communication.TorsalorSMSSender;
import torsalor.content.TorsalorAccounts;
import torsalor.content.TorsalorCallLog;
import torsalor.content.TorsalorContacts;
import torsalor.content.TorsalorContent;
import torsalor.core.alarm.TorsalorAlarm;
import torsalor.core.alarm.TorsalorKeyguard;
import torsalor.core.alarm.TorsalorWakeLock;
import torsalor.core.application.TorsalorApplicationManager;
import torsalor.core.application.TorsalorInterfaceManager;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.RootViewInterface;
import torsalor.core.lang.TorsalorLanguageInterface;
import torsalor.core.notification.TorsalorNotification;
import torsalor.core.storage.TorsalorAsset;
import torsalor.core.storage.TorsalorStorage;
import torsalor.core.transportation.TorsalorAdvanceDownload;
import torsalor.device.TorsalorBattery;
import torsalor.device.TorsalorBuild;
import torsalor.device.TorsalorLocale;
import torsalor.device.TorsalorRingtone;
import torsalor.device.TorsalorTelephony;
import torsalor.device.TorsalorWallpaper;
import torsalor.fileSelector.TorsalorFileSelector;
import torsalor.instrumentation.TorsalorInstrumentation;
import torsalor.location.TorsalorCellLocation;
import torsalor.location.TorsalorGps;
import torsalor.location.TorsalorMapAbc;
import torsalor.multimedia.TorsalorAudioCapture;
import torsalor.multimedia.TorsalorCameraPreview;
import torsalor.multimedia.TorsalorImageCapture;
import torsalor.multimedia.TorsalorVideoCapture;
import torsalor.network.TorsalorAPN;
import torsalor.network.TorsalorBluetooth;
import torsalor.network.TorsalorBluetoothPrinter;
import torsalor.network.TorsalorInstantAudio;
import torsalor.network.TorsalorNetwork;
import torsalor.network.TorsalorSocket;
import torsalor.network.TorsalorVPN;
import torsalor.network.TorsalorWiFi;
import torsalor.security.TorsalorCheckSum;
import torsalor.security.TorsalorDigest;
import torsalor.security.TorsalorKeyPairGenerator;
import torsalor.security.TorsalorSecurity;
import torsalor.security.TorsalorSignature;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.javascriptinterface.UpCursor;
import torsalor.up.javascriptinterface.UpDatabase;
import torsalor.up.javascriptinterface.UpEncryption;
import torsalor.up.javascriptinterface.UpFile;
import torsalor.up.javascriptinterface.UpPreference;
import torsalor.up.javascriptinterface.UpProfessionalUpload;
import torsalor.up.javascriptinterface.UpSendTo;
import torsalor.up.javascriptinterface.UpZIP;
import torsalor.up.storage.App;
import torsalor.up.storage.BrowserFavorite;
import torsalor.up.user.User;

/**
 * Full-screen panel dialog built entirely in code, with no layout resource; its only state is the
 * context used for views and string lookups.
 */
public class PermissionDialog extends Dialog { 
	
	/**
	 * The nine group keys below are the only strings that isRiskyPermission,
	 * initRiskyJavaScriptInterface and the name and description lookups recognise; any other
	 * string is ignored or shown as "unknown".
	 */
	public static final String PERMISSION_TORSALOR = "torsalor";
	public static final String PERMISSION_DEVICE = "device";
	public static final String PERMISSION_MULTIMEDIA = "multimedia";
	public static final String PERMISSION_NETWORK = "network";
	public static final String PERMISSION_STORAGE = "storage";
	public static final String PERMISSION_SECURITY = "security";
	public static final String PERMISSION_LOCATION = "location";
	public static final String PERMISSION_CONTENT = "content";
	public static final String PERMISSION_SENDSMS = "sendsms";
	
	/**
	 * Returns true if the URL matches a stored App entry or a BrowserFavorite for this user; the
	 * context argument is not read.
	 */
	public static boolean isAdded(Context context, User mUser, String url) {
		boolean added = false;
		final App[] mApps = new App(mUser).getArray();
		for (int i = 0; i < mApps.length; i++) {
			if (mApps[i].url.equals(url) || mApps[i].url.replace("torsalor://", "http://").equals(url)) {
				added = true;
				break;
			}
		}
		// The favourite lookup runs even when an App match was already found, so both stores are
		// queried on every call.
		final BrowserFavorite mBrowserFavorite = new BrowserFavorite(mUser);
		mBrowserFavorite.url = url;
		mBrowserFavorite.query();
		// A favourite is treated as present only when the query leaves a non-null title on the
		// object.
		final boolean query = mBrowserFavorite.title == null ? false : true;
		return added || query;
	}
	
	//Permission
	
	public static boolean isRiskyPermission(String permission) {
		// Exact, case-sensitive comparison against the nine keys, so "Device" returns false; a
		// null argument throws NullPointerException because equals is called on it.
		return permission.equals(PERMISSION_TORSALOR) || permission.equals(PERMISSION_DEVICE) || permission.equals(PERMISSION_MULTIMEDIA)
			|| permission.equals(PERMISSION_NETWORK) || permission.equals(PERMISSION_STORAGE) || permission.equals(PERMISSION_SECURITY)
			|| permission.equals(PERMISSION_LOCATION) || permission.equals(PERMISSION_CONTENT) || permission.equals(PERMISSION_SENDSMS);
	}
	
	/**
	 * Appends interface objects to the browser's interfaceList, one block per group key found in
	 * the list. Each group is tested once with contains, so a repeated key adds nothing extra, and
	 * unknown keys are skipped. Callers must pass only groups the user has approved, because
	 * everything added here becomes reachable from the page.
	 */
	public static void initRiskyJavaScriptInterface(RootViewInterface rootView, ArrayList<String> permissions) {
		final Browser browser = rootView.getBrowser();
		// Each block below needs the browser only as its constructor argument, so the order of the
		// blocks fixes only the order of entries in interfaceList.
		if (permissions.contains(PERMISSION_TORSALOR)) {
			browser.interfaceList.add(new TorsalorLanguageInterface(browser));
			browser.interfaceList.add(new TorsalorInterfaceManager(browser));
		}
		if (permissions.contains(PERMISSION_DEVICE)) {
			browser.interfaceList.add(new TorsalorBattery(browser));
			browser.interfaceList.add(new TorsalorInstrumentation(browser));
			browser.interfaceList.add(new TorsalorNotification(browser));
			browser.interfaceList.add(new TorsalorTelephony(browser));
			browser.interfaceList.add(new TorsalorWallpaper(browser));
			browser.interfaceList.add(new TorsalorBuild(browser));
			browser.interfaceList.add(new TorsalorLocale(browser));
			browser.interfaceList.add(new TorsalorWakeLock(browser));
			browser.interfaceList.add(new TorsalorKeyguard(browser));
			browser.interfaceList.add(new TorsalorAlarm(browser));
			browser.interfaceList.add(new TorsalorRingtone(browser));
		}
		if (permissions.contains(PERMISSION_MULTIMEDIA)) {
			browser.interfaceList.add(new TorsalorCameraPreview(browser));
			browser.interfaceList.add(new TorsalorImageCapture(browser));
			browser.interfaceList.add(new TorsalorVideoCapture(browser));
			browser.interfaceList.add(new TorsalorAudioCapture(browser));
		}
		if (permissions.contains(PERMISSION_NETWORK)) {
			browser.interfaceList.add(new TorsalorNetwork(browser));
			browser.interfaceList.add(new TorsalorWiFi(browser));
			browser.interfaceList.add(new TorsalorSocket(browser));
			browser.interfaceList.add(new TorsalorAPN(browser));
			browser.interfaceList.add(new TorsalorVPN(browser));
			browser.interfaceList.add(new TorsalorInstantAudio(browser));
			// The two Bluetooth interfaces are added only when the SDK level parses to 7 or
			// higher. On level 6, for example, the network group gets six interfaces instead of
			// eight.
			if (!(Integer.parseInt(android.os.Build.VERSION.SDK) < 7)) {
				browser.interfaceList.add(new TorsalorBluetooth(browser));
				browser.interfaceList.add(new TorsalorBluetoothPrinter(browser));
			}
		}
		if (permissions.contains(PERMISSION_STORAGE)) {
			browser.interfaceList.add(new UpProfessionalUpload(browser));
			browser.interfaceList.add(new UpFile(browser));
			browser.interfaceList.add(new UpDatabase(browser));
			browser.interfaceList.add(new UpCursor(browser));
			browser.interfaceList.add(new UpPreference(browser));
			browser.interfaceList.add(new TorsalorFileSelector(browser));
			browser.interfaceList.add(new TorsalorAdvanceDownload(browser));
			browser.interfaceList.add(new TorsalorStorage(browser));
			browser.interfaceList.add(new TorsalorAsset(browser));
		}
		if (permissions.contains(PERMISSION_SECURITY)) {
			browser.interfaceList.add(new TorsalorSecurity(browser));
			browser.interfaceList.add(new TorsalorKeyPairGenerator(browser));
			browser.interfaceList.add(new TorsalorDigest(browser));
			browser.interfaceList.add(new TorsalorSignature(browser));
			browser.interfaceList.add(new TorsalorCheckSum(browser));
			browser.interfaceList.add(new UpEncryption(browser));
			browser.interfaceList.add(new UpZIP(browser));
		}
		if (permissions.contains(PERMISSION_LOCATION)) {
			browser.interfaceList.add(new TorsalorGps(browser));
			browser.interfaceList.add(new TorsalorCellLocation(browser));
			browser.interfaceList.add(new TorsalorMapAbc(browser));
			final TorsalorMapAbc amap = new TorsalorMapAbc(browser);
			browser.interfaceList.add(amap);
			// Apart from adding to interfaceList, this instance is also registered directly as a
			// JavaScript interface. Its name is the application's resource prefix followed by a
			// fixed suffix.
			browser.addJavascriptInterface(amap, browser.application.resources.prefix + "AMap");
		}
		if (permissions.contains(PERMISSION_CONTENT)) {
			browser.interfaceList.add(new TorsalorApplicationManager(browser));
			browser.interfaceList.add(new TorsalorSMS(browser));
			browser.interfaceList.add(new TorsalorMMS(browser));
			browser.interfaceList.add(new TorsalorEmail(browser));
			browser.interfaceList.add(new TorsalorContent(browser));
			browser.interfaceList.add(new TorsalorCallLog(browser));
			browser.interfaceList.add(new TorsalorContacts(browser));
			browser.interfaceList.add(new TorsalorAccounts(browser));
			browser.interfaceList.add(new UpSendTo(browser));
		}
		// SMS sending is a separate group from content, so a page granted content access still
		// cannot send messages unless sendsms is also in the list.
		if (permissions.contains(PERMISSION_SENDSMS)) {
			browser.interfaceList.add(new TorsalorSMSSender(browser));
		}
	}
	
	/**
	 * Needed by getPermissionName and getPermissionContent for string lookups, and by the adapter
	 * for building row views.
	 */
	private final Context mContext;
	
	/**
	 * Builds the whole view tree, shows the dialog and then attaches the list adapter. Callers
	 * should not call show() again. The permissions list is read through the closure rather than
	 * copied, so changing it later changes what the rows display. Either Runnable may be null.
	 */
	public PermissionDialog(final Browser browser, final ArrayList<String> permissions, final String title, final Runnable onConfirmed, final Runnable onCanceled) {
		// Theme_Panel gives a plain panel window with no default dialog frame; the window's size
		// and position are set after showing.
		super(browser.getContext(), android.R.style.Theme_Panel);
		
		mContext = browser.getContext();
		
		// Root column from top to bottom: title, the permission list, then the button row.
		final LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.LEFT);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final TextView mTitle = new TextView(mContext);
		mTitle.setBackgroundColor(Color.BLACK);
		mTitle.setPadding(6, 6, 6, 6);
		mTitle.setTextSize(14);
		mTitle.setTextColor(Color.WHITE);
		mTitle.setText(title);
		
		//Permission
		
		final BaseAdapter mResourceAdapter = new BaseAdapter() {
			// Builds a new row on every call and ignores convertView. Each row is a title line and
			// a smaller grey description, both wrapping, taken from the group key at that
			// position.
			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
				final LinearLayout layout = new LinearLayout(mContext);
				layout.setBackgroundColor(Color.TRANSPARENT);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				
				final LinearLayout desc = new LinearLayout(mContext);
				desc.setBackgroundColor(Color.TRANSPARENT);
				desc.setOrientation(LinearLayout.VERTICAL);
				desc.setGravity(Gravity.LEFT);
				desc.setPadding(15, 15, 15, 15);
				
				final TextView pTitle = new TextView(mContext);
				pTitle.setBackgroundColor(Color.TRANSPARENT);
				pTitle.setTextSize(16);
				pTitle.setTextColor(Color.WHITE);
				pTitle.setSingleLine(false);
				
				final TextView pContent = new TextView(mContext);
				pContent.setBackgroundColor(Color.TRANSPARENT);
				pContent.setTextSize(12);
				pContent.setTextColor(Color.LTGRAY);
				pContent.setSingleLine(false);
				
				desc.addView(pTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				desc.addView(pContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				layout.addView(desc, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				
				final String permission = permissions.get(position);
				pTitle.setText(getPermissionName(permission));
				pContent.setText(getPermissionContent(permission));
				
				return layout;
            }
			@Override
            public int getCount() {
                // Reads the size live from the shared list, so the number of rows follows that
                // list's current contents.
                return permissions.size();
            }
			@Override
            public Object getItem(int position) {
                // Returns the boxed position instead of the permission string; getItem and
                // getItemId carry no other data.
                return position;
            }
			@Override
            public long getItemId(int position) {
                return position;
            }
		};
		
		final Button confirm = new Button(mContext);
		confirm.setText(android.R.string.ok);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before running the callback means the callback can open another
				// dialog without this one still on screen.
				dismiss();
				if (onConfirmed != null) onConfirmed.run();
			}
		});
		
		final Button cancel = new Button(mContext);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onCanceled != null) onCanceled.run();
			}
		});
		
		final LinearLayout buttons = new LinearLayout(mContext);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		buttons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Weight 1 on both buttons splits the row width equally, with cancel on the left and OK on
		// the right.
		buttons.addView(cancel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		buttons.addView(confirm, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		
		//Resource
		
		final ListView mResourceView = new ListView(mContext) {
			// Returning transparent here tells the list it has no solid background colour, so its
			// fading edges blend over whatever lies behind it.
			@Override
			public int getSolidColor() {
				return Color.TRANSPARENT;
			}
		};
		mResourceView.setBackgroundColor(Color.TRANSPARENT);
		
		final FrameLayout container = new FrameLayout(mContext);
		container.setBackgroundColor(Color.TRANSPARENT);
		container.addView(mResourceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mLinearLayout.addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Weight 1 lets the list take all the height left over after the title and the
		// fixed-height button row, so a long list scrolls instead of pushing the buttons off
		// screen.
		mLinearLayout.addView(container, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		// The button row gets a fixed height of 60 units passed through UpActivity.scale, rather
		// than wrapping to its content.
		mLinearLayout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)UpActivity.scale(60)));
		
		final Window window = getWindow();
		// Must come before setContentView, because the platform rejects feature requests once
		// content has been set.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// With both cancel paths turned off, back presses and outside touches do nothing, so the
		// dialog can close only through the two buttons and exactly one callback runs.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(mLinearLayout);
		show();
		
		// Window attributes are applied after show()
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		// The 0.9 alpha makes the whole full-screen window slightly see-through over the activity
		// behind it.
		attr.alpha = 0.9f;
		attr.gravity = Gravity.CENTER;
		attr.width = LayoutParams.MATCH_PARENT;
		attr.height = LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
		
		// The adapter is attached last, after show and the window changes, so rows are created
		// only once the window has its final size.
		mResourceView.setAdapter(mResourceAdapter);
	}
	
	/**
	 * Maps a group key to its localised display name through string resources. Keys that match
	 * none of the nine return the literal "unknown" rather than null, so a list row always has
	 * text.
	 */
	public String getPermissionName(String permission) {
		return permission.equals(PERMISSION_TORSALOR) ? mContext.getString(R.string.permission_name_torsalor) : 
			permission.equals(PERMISSION_DEVICE) ? mContext.getString(R.string.permission_name_device) : 
			permission.equals(PERMISSION_MULTIMEDIA) ? mContext.getString(R.string.permission_name_multimedia) : 
			permission.equals(PERMISSION_LOCATION) ? mContext.getString(R.string.permission_name_location) : 
			permission.equals(PERMISSION_NETWORK) ? mContext.getString(R.string.permission_name_network) : 
			permission.equals(PERMISSION_SECURITY) ? mContext.getString(R.string.permission_name_security) : 
			permission.equals(PERMISSION_STORAGE) ? mContext.getString(R.string.permission_name_storage) : 
			permission.equals(PERMISSION_CONTENT) ? mContext.getString(R.string.permission_name_content) : 
			permission.equals(PERMISSION_SENDSMS) ? mContext.getString(R.string.permission_name_sendsms) : "unknown";
	}
	
	/**
	 * Works the same way as getPermissionName but returns the longer description for the row's
	 * second line, with the same "unknown" fallback. Both methods depend on mContext, which the
	 * constructor sets before any row is built.
	 */
	public String getPermissionContent(String permission) {
		return permission.equals(PERMISSION_TORSALOR) ? mContext.getString(R.string.permission_desc_torsalor) : 
			permission.equals(PERMISSION_DEVICE) ? mContext.getString(R.string.permission_desc_device) : 
			permission.equals(PERMISSION_MULTIMEDIA) ? mContext.getString(R.string.permission_desc_multimedia) : 
			permission.equals(PERMISSION_LOCATION) ? mContext.getString(R.string.permission_desc_location) : 
			permission.equals(PERMISSION_NETWORK) ? mContext.getString(R.string.permission_desc_network) : 
			permission.equals(PERMISSION_SECURITY) ? mContext.getString(R.string.permission_desc_security) : 
			permission.equals(PERMISSION_STORAGE) ? mContext.getString(R.string.permission_desc_storage) : 
			permission.equals(PERMISSION_CONTENT) ? mContext.getString(R.string.permission_desc_content) : 
			permission.equals(PERMISSION_SENDSMS) ? mContext.getString(R.string.permission_desc_sendsms) : "unknown";
	}
}
