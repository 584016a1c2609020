/*
 * Shows a full-screen dialog listing the resources of the current browser page, and lets the user
 * filter, open or view them. view() loads a javascript: URL that gathers the page's element URLs
 * into a newline-separated record string and hands it to showResourceDialog. ResourceList turns
 * each record into a ResourceItem, which classifies itself by file extension and builds its own
 * list row. The dialog's adapter reads the list's filtered view on every call, so each option in
 * the menu only has to call setType and then notifyDataSetChanged. Clicking an image opens
 * ImageViewer; any other item loads in a new layer whose runnable can rebuild this dialog with the
 * same filter.
 */
package torsalor.up.browser.apps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.menu.PopMenu;
import torsalor.core.menu.PopMenuItem;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.gallery.ImageViewer;

public class ResourceDialog extends Dialog {
	/**
	 * Holds the active filter at dialog level as one of the ResourceList.TYPE_* values, so the
	 * runnable given to addLayer can rebuild the dialog with it.
	 */
	public int currentType = 0;
	
	public ResourceDialog(final UpLayout layout, final String resources) {
		// Type 0 is ResourceList.TYPE_ALL, so this constructor shows every parsed resource.
		this(layout, resources, 0);
	}
	
	public ResourceDialog(final UpLayout layout, final String resources, final int type) {
		super(layout.getContext(), android.R.style.Theme_Panel);
		final Context mContext = layout.getContext();
		final ResourceList mList = new ResourceList(layout.getContext(), resources);
		this.currentType = type;
		// On a new list whose type is already 0, setType(0) does nothing, and the list keeps
		// showing its full resource list without copying it.
		mList.setType(currentType);
		final LinearLayout mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setBackgroundColor(Color.BLACK);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setGravity(Gravity.LEFT);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		final TextView mTitle = new TextView(mContext);
		mTitle.setBackgroundColor(Color.BLACK);
		mTitle.setPadding(6, 6, 6, 6);
		mTitle.setTextSize(14);
		mTitle.setTextColor(Color.WHITE);
		// The title shows the page title followed by its URL in angle brackets. It is set as plain
		// text, not parsed as HTML.
		String title = layout.getBrowser().history.getCurrentItem().getTitle() + "<" + layout.getBrowser().history.getCurrentItem().getUrl() + ">";
		mTitle.setText(title);
		
		// Each call reads mList, so after setType swaps in a new filtered list,
		// notifyDataSetChanged is enough to refresh the view. getView ignores convertView and
		// builds a new row each time, always with selection mode off.
		final BaseAdapter mResourceAdapter = new BaseAdapter() {
			@Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
				return mList.get(position).getView(mContext, false, null, null);
            }
			@Override
			public int getCount() { return mList.size(); }
			@Override
			public Object getItem(int position) { return position; }
			@Override
			public long getItemId(int position) { return position; }
		};
		
		final Button options = new Button(mContext);
		options.setText(R.string.button_options);
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mContext.getString(R.string.button_options);
				// The menu is rebuilt on each click, so each label's red or black colour shows the
				// filter in effect at that moment.
				PopMenu popMenu = new PopMenu(layout.getBrowser(), title, "label:" + title + ";");
				popMenu.add(new PopMenuItem(mContext, "0", new Runnable() {
					@Override
					public void run() {
						// Every option follows the same order: store the type on the dialog for
						// later rebuilds, refilter the list, then tell the adapter the data
						// changed.
						currentType = ResourceList.TYPE_ALL;
						mList.setType(currentType);
						mResourceAdapter.notifyDataSetChanged();
					}
				}, "label:" + mContext.getString(R.string.resource_option_all) + ";font-size:16px;color:" + (mList.getType()==ResourceList.TYPE_ALL ? "red" : "black") + ";", "", ""));
				popMenu.add(new PopMenuItem(mContext, "1", new Runnable() {
					@Override
					public void run() {
						currentType = ResourceList.TYPE_LINKED_HTML;
						mList.setType(currentType);
						mResourceAdapter.notifyDataSetChanged();
					}
				}, "label:" + mContext.getString(R.string.resource_option_linked_html) + ";font-size:16px;color:" + (mList.getType()==ResourceList.TYPE_LINKED_HTML ? "red" : "black") + ";", "", ""));
				popMenu.add(new PopMenuItem(mContext, "2", new Runnable() {
					@Override
					public void run() {
						currentType = ResourceList.TYPE_LINKED_IMG;
						mList.setType(currentType);
						mResourceAdapter.notifyDataSetChanged();
					}
				}, "label:" + mContext.getString(R.string.resource_option_linked_img) + ";font-size:16px;color:" + (mList.getType()==ResourceList.TYPE_LINKED_IMG ? "red" : "black") + ";", "", ""));
				popMenu.add(new PopMenuItem(mContext, "3", new Runnable() {
					@Override
					public void run() {
						currentType = ResourceList.TYPE_LINKED_MEDIA;
						mList.setType(currentType);
						mResourceAdapter.notifyDataSetChanged();
					}
				}, "label:" + mContext.getString(R.string.resource_option_linked_media) + ";font-size:16px;color:" + (mList.getType()==ResourceList.TYPE_LINKED_MEDIA ? "red" : "black") + ";", "", ""));
				popMenu.add(new PopMenuItem(mContext, "4", new Runnable() {
					@Override
					public void run() {
						currentType = ResourceList.TYPE_LINKED_OTHER;
						mList.setType(currentType);
						mResourceAdapter.notifyDataSetChanged();
					}
				}, "label:" + mContext.getString(R.string.resource_option_linked_other) + ";font-size:16px;color:" + (mList.getType()==ResourceList.TYPE_LINKED_OTHER ? "red" : "black") + ";", "", ""));
				popMenu.add(new PopMenuItem(mContext, "5", new Runnable() {
					@Override
					public void run() {
						currentType = ResourceList.TYPE_INPAGE_IMG;
						mList.setType(currentType);
						mResourceAdapter.notifyDataSetChanged();
					}
				}, "label:" + mContext.getString(R.string.resource_option_inpage_img) + ";font-size:16px;color:" + (mList.getType()==ResourceList.TYPE_INPAGE_IMG ? "red" : "black") + ";", "", ""));
				popMenu.add(new PopMenuItem(mContext, "6", new Runnable() {
					@Override
					public void run() {
						currentType = ResourceList.TYPE_INPAGE_OTHER;
						mList.setType(currentType);
						mResourceAdapter.notifyDataSetChanged();
					}
				}, "label:" + mContext.getString(R.string.resource_option_inpage_other) + ";font-size:16px;color:" + (mList.getType()==ResourceList.TYPE_INPAGE_OTHER ? "red" : "black") + ";", "", ""));
				layout.getBrowser().menu.open(popMenu);
			}
		});
		
		final LinearLayout buttons = new LinearLayout(mContext);
		buttons.setBackgroundColor(Color.TRANSPARENT);
		buttons.setOrientation(LinearLayout.HORIZONTAL); 
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		buttons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		buttons.addView(options, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		
		final ListView mResourceView = new ListView(mContext) {
			@Override
			public int getSolidColor(){
				return Color.TRANSPARENT;
			}
		};
		mResourceView.setBackgroundColor(Color.TRANSPARENT);
		mResourceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same filtered list the adapter shows, so the clicked
				// row and the item always match.
				ResourceItem item = mList.get(position);
				if (item.isImg()) {
					ImageViewer.view(layout, item.url);
				} else {
					// The dialog is dismissed before the URL loads in a new layer. The runnable
					// given to addLayer builds a fresh ResourceDialog from the original resources
					// string and the current filter.
					ResourceDialog.this.dismiss();
					layout.addLayer(new Runnable() {
						@Override
						public void run() {
							new ResourceDialog(layout, resources, currentType);
						}
					}).browser.function.load(item.url);
				}
            }
         });
		
		final FrameLayout container = new FrameLayout(layout.getContext());
		container.setBackgroundColor(Color.TRANSPARENT);
		container.addView(mResourceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		
		mLinearLayout.addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		mLinearLayout.addView(container, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		// The button bar has a fixed scaled height of 60, while the list container's weight of 1
		// takes the rest of the vertical space.
		mLinearLayout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)UpActivity.scale(60)));
		
		final Window window = getWindow();
		// Android requires window features to be requested before setContentView; requesting them
		// later throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setCancelable(true);
		// Only the back key can cancel the dialog, because a touch outside it does not.
		this.setCanceledOnTouchOutside(false);
		this.setContentView(mLinearLayout);
		
		this.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog opens Developer on the same layout instead of simply
				// closing.
				new Developer(layout);
			}
		});
		this.show();
		
		// These window attributes are applied after show(): full-screen size, centred, the
		// standard dialog animation and 90% opacity.
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		attr.alpha = 0.9f;
		attr.gravity = Gravity.CENTER;
		attr.width = LayoutParams.FILL_PARENT;
		attr.height = LayoutParams.FILL_PARENT;
		window.setAttributes(attr);
		
		// The adapter is attached last, once the dialog is showing and its window is set up.
		mResourceView.setAdapter(mResourceAdapter);
	}
	
	public final static String SHORTCUT = "torsalor:upresouce";
	
	// Collects the page's img, embed, a, script and link urls and passes them to showResourceDialog.
	public static void view(final Browser browser) {
		// The script is passed to the browser as a javascript: URL. Each record starts with a
		// newline and holds tag, url and title fields, each ending in ';'. Values pass through
		// JavaScript escape(), so a ';' or '=' inside a URL cannot break the record. For example,
		// an img with no title gives "\ntag=img;url=<escaped src>;title=;".
		String js = "javascript:";
		
		js += "var resources = '';";
		
		js += "var imgs = document.getElementsByTagName('img');";
		// The doubled backslash puts the two characters \n into the JavaScript literal, which
		// JavaScript reads as a newline. Each element sits in its own try block, so a failing
		// element drops only its own record.
		js += "for ( var i=0; i<imgs.length; i++ ){ try { resources+=\"\\ntag=img;url=\"+escape(imgs[i].src)+\";title=\"+escape(imgs[i].title)+\";\"; } catch(e) { } }"; 
		
		js += "var embeds = document.getElementsByTagName('embed');";
		js += "for ( var i=0; i<embeds.length; i++ ){ try { resources+=\"\\ntag=embed;url=\"+escape(embeds[i].src)+\";title=\"+escape(embeds[i].title)+\";\"; } catch(e) { } }"; 
		
		js += "var links = document.getElementsByTagName('a');";
		js += "for ( var i=0; i<links.length; i++ ){ try { resources+=\"\\ntag=a;url=\"+escape(links[i].href)+\";title=\"+escape(links[i].innerText)+\";\"; } catch(e) { } }"; 
		
		js += "var scripts = document.getElementsByTagName('script');";
		// Script and link records always carry an empty title.
		js += "for ( var i=0; i<scripts.length; i++ ){ try { resources+=\"\\ntag=script;url=\"+escape(scripts[i].src)+\";title=;\"; } catch(e) { } }"; 
		
		js += "var styles = document.getElementsByTagName('link');";
		js += "for ( var i=0; i<styles.length; i++ ){ try { resources+=\"\\ntag=link;url=\"+escape(styles[i].href)+\";title=;\"; } catch(e) { } }"; 
		
		// The call is wrapped in try/catch, so if showResourceDialog is not available to the page,
		// the script ends silently.
		js += "try { torsalorUp.showResourceDialog(resources);} catch(e) { }";
		browser.function.load(js);
	}
	
	/**
	 * Parses one record line into its tag, unescaped url and title, and derives the file name,
	 * extension and a type constant used for icons and filtering.
	 */
	public static class ResourceItem {
		public static final int TYPE_UNKNOWN = 0;
		public static final int TYPE_JS = 1;
		public static final int TYPE_CSS = 2;
		public static final int TYPE_IMAGE = 3;
		public static final int TYPE_HTML = 4;
		public static final int TYPE_DOCUMENT = 5;
		public static final int TYPE_TXT = 6;
		public static final int TYPE_SWF = 7;
		public static final int TYPE_APK = 8;
		public static final int TYPE_MEDIA = 9;
		
		public final String text;
		public final String tag;
		public final String url;
		public final String title;
		public final String fileName;
		public final String fileExtension;
		public final int type;
		
		/**
		 * This flag is read by getView in selection mode and by ResourceList's selection helpers.
		 * ResourceList.setType clears it.
		 */
		public boolean selected = false;
		
		public ResourceItem(final String resourcesLine) {
			this.text = resourcesLine;
			// The ';' and '=' separators match the record format written by the script in view().
			HashMap<String, String> map = Utilities.string2map(resourcesLine, ";", "=", true);
			this.tag = map.get("tag");
			this.url = Escape.unescape(map.get("url"));
			this.title = Escape.unescape(map.get("title"));
			String tmp = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
			tmp = tmp.contains("#") ? tmp.substring(0, tmp.indexOf("#")) : tmp;
			tmp = Uri.parse(tmp).getPath();
			this.fileName = (tmp == null ) ? "" : tmp.substring(tmp.lastIndexOf("/")+1);
			this.fileExtension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase() : "";
			
			// Checks run in order and the first match wins. The ".js." and ".css." tests also
			// catch names such as "lib.js.gz", which has the extension "gz" but is still typed as
			// JS.
			if (fileExtension.equals("js") || fileName.toLowerCase().contains(".js.")) {
				type = TYPE_JS;
			} else if (fileExtension.equals("css") || fileName.toLowerCase().contains(".css.")) {
				type = TYPE_CSS;
			} else if (fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("png") || fileExtension.equals("gif")) {
				type = TYPE_IMAGE;
			} else if (fileExtension.equals("html") || fileExtension.equals("htm") || fileExtension.equals("php") || fileExtension.equals("jsp") || fileExtension.equals("do") || fileExtension.equals("asp")) {
				type = TYPE_HTML;
			} else if (fileExtension.equals("doc") || fileExtension.equals("docx") || fileExtension.equals("ppt") || fileExtension.equals("pptx") || fileExtension.equals("xls") || fileExtension.equals("xlsx") || fileExtension.equals("pdf")) {
				type = TYPE_DOCUMENT;
			} else if (fileExtension.equals("txt")) {
				type = TYPE_TXT;
			} else if (fileExtension.equals("swf")) {
				type = TYPE_SWF;
			} else if (fileExtension.equals("apk")) {
				type = TYPE_APK;
			} else if (fileExtension.equals("mp3") || fileExtension.equals("amr") || fileExtension.equals("mp4") || fileExtension.equals("mpeg") || fileExtension.equals("3gp") || fileExtension.equals("3ga") || fileExtension.equals("3gpp") || fileExtension.equals("wmv") || fileExtension.equals("wma")) {
				type = TYPE_MEDIA;
			} else if (fileExtension.trim().equals("")) {
				type = TYPE_HTML;
			} else {
				type = TYPE_UNKNOWN;
			}
		}
		
		/**
		 * Builds one list row: an icon chosen by type, the title in white above the URL in grey,
		 * and, only when selectionMode is on and both drawables are non-null, a selection icon
		 * showing the item's selected state.
		 */
		public LinearLayout getView(final Context context, final boolean selectionMode, final Drawable selectDrawable, final Drawable unselectDrawable) {
			LinearLayout layout = new LinearLayout(context);
			layout.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			
			ImageView icon = new ImageView(context);
			icon.setBackgroundColor(Color.TRANSPARENT);
			switch (type) {
	            case TYPE_JS:
	                icon.setImageResource(R.drawable.file_js);
	            break;
	            case TYPE_CSS:
	                icon.setImageResource(R.drawable.file_css);
	            break;
	            case TYPE_IMAGE:
	            	icon.setImageResource(R.drawable.file_image);
	            break;
	            case TYPE_HTML:
	            	icon.setImageResource(R.drawable.file_html);
	            break;
	            case TYPE_DOCUMENT:
	            	icon.setImageResource(R.drawable.file_document);
	            break;
	            case TYPE_TXT:
	            	icon.setImageResource(R.drawable.file_txt);
	            break;
	            case TYPE_SWF:
	            	icon.setImageResource(R.drawable.file_swf);
	            break;
	            case TYPE_APK:
	            	icon.setImageResource(R.drawable.file_apk);
	            break;
	            case TYPE_MEDIA:
	            	icon.setImageResource(R.drawable.file_media);
	            break;
	            default:
	            	icon.setImageResource(R.drawable.file_unknown);
				break;
            }
			icon.setPadding(5, 5, 5, 5);
			layout.addView(icon, new LayoutParams((int)UpActivity.scale(60), (int)UpActivity.scale(60)));
			
			TextView textView = new TextView(context);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTextSize(14);
			textView.setTextColor(Color.WHITE);
			textView.setSingleLine(false);
			String html = "<font color=#BBBBBB>" + url + "</font>";
			// The title line is added only when the title is non-null and non-empty. Otherwise the
			// row shows just the URL.
			if (title != null && !title.equals("")) html = "<font color=WHITE>" + title + "</font>" + "<br>" + html;
			textView.setText(Html.fromHtml(html));
			layout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			
			if (selectionMode && selectDrawable != null && unselectDrawable != null) {
				ImageView select = new ImageView(context);
				select.setImageDrawable(selected ? selectDrawable : unselectDrawable);
				layout.addView(select, new LinearLayout.LayoutParams((int)UpActivity.scale(60), (int)UpActivity.scale(60)));
			}
			return layout;
		}
		
		public boolean isHtml() { return type == TYPE_HTML; }
		public boolean isImg() { return type == TYPE_IMAGE; }
		/**
		 * SWF counts as media here, even though it has its own icon type.
		 */
		public boolean isMedia() { return type == TYPE_MEDIA || type == TYPE_SWF; }
		/**
		 * Anything that is not HTML, image or media counts as other, so JS, CSS, document, text,
		 * APK and unknown items all land here.
		 */
		public boolean isOther() { return !isHtml() && !isImg() && !isMedia(); }
	}
	
	/**
	 * Keeps every parsed item in resourceList and exposes a filtered view, currentList, which get,
	 * size and the selection helpers all work on.
	 */
	public static class ResourceList {
		public static final int TYPE_ALL = 0;
		public static final int TYPE_LINKED_HTML = 1;
		public static final int TYPE_LINKED_IMG = 2;
		public static final int TYPE_LINKED_MEDIA = 3;
		public static final int TYPE_LINKED_OTHER = 4;
		public static final int TYPE_INPAGE_IMG = 5;
		public static final int TYPE_INPAGE_OTHER = 6;
		
		private int currentType = 0;
		
		private final ArrayList<ResourceItem> resourceList = new ArrayList<ResourceItem>();
		/**
		 * currentList starts as the same object as resourceList, which fits the initial TYPE_ALL.
		 * After any real filter change it is always a new list, even when switching back to
		 * TYPE_ALL.
		 */
		private ArrayList<ResourceItem> currentList = resourceList;
		
		public ResourceList(final Context context, final String resources) {
			// Lines without both '=' and ';' are skipped. This includes the empty first element,
			// since the script's output begins with a newline.
			final String[] array = resources.split("\n");
			for (int i=0; i<array.length; i++) {
				if (array[i].contains("=") && array[i].contains(";")) resourceList.add(new ResourceItem(array[i]));
			}
		}
		
		public ResourceItem get(int index) {
			return currentList.get(index);
		}

		public int size() {
			return currentList.size();
		}

		public int getType() {
			return currentType;
		}

		/**
		 * Setting the type already in effect does nothing and keeps any selection. Otherwise every
		 * item's selected flag is cleared, including items the new filter hides, and the filtered
		 * list is rebuilt in the original order.
		 */
		public void setType(final int type) {
			if (this.currentType != type) {
				this.currentType = type;
				this.currentList = new ArrayList<ResourceItem>();
				for (int i=0; i<resourceList.size(); i++) {
					final ResourceItem item = resourceList.get(i);
					item.selected = false;
					if (isValid(item, currentType)) currentList.add(item);
				}
			}
		}
		
		/**
		 * The switch reads the currentType field, which setType assigns just before the loop, so
		 * it holds the same value as the parameter. An unknown type accepts nothing and gives an
		 * empty list.
		 */
		private boolean isValid(ResourceItem item, int type) {
			boolean valid = true;
			switch(currentType) {
				case TYPE_ALL: break;
				// Each linked filter requires an anchor tag and the matching item category. For
				// example, an 'a' linking to page.php passes TYPE_LINKED_HTML, while an img with
				// the same URL does not.
				case TYPE_LINKED_HTML: if (!item.tag.equalsIgnoreCase("a") || !item.isHtml()) valid = false; break; 
				case TYPE_LINKED_IMG: if (!item.tag.equalsIgnoreCase("a") || !item.isImg()) valid = false; break;
				case TYPE_LINKED_MEDIA: if (!item.tag.equalsIgnoreCase("a") || !item.isMedia()) valid = false; break;
				case TYPE_LINKED_OTHER: if (!item.tag.equalsIgnoreCase("a") || !item.isOther()) valid = false; break;
				// An img tag always passes this filter. Any other tag passes only if it is not an
				// anchor and its URL is an image, so an embed pointing at a.png is included but an
				// anchor linking to a.png is not.
				case TYPE_INPAGE_IMG: if (!item.tag.equalsIgnoreCase("img") && (item.tag.equalsIgnoreCase("a") || !item.isImg())) valid = false; break;
				// Only script, link and embed tags pass, and only when their URL is not an image.
				case TYPE_INPAGE_OTHER: if ((!item.tag.equalsIgnoreCase("script") && !item.tag.equalsIgnoreCase("link") && !item.tag.equalsIgnoreCase("embed")) || item.isImg()) valid = false; break;
				default: valid = false;
			}
			return valid;
		}

		/**
		 * Only items in the current filtered view are returned, in list order. Items hidden by the
		 * filter are left out.
		 */
		public ArrayList<ResourceItem> getSelectedItems() {
			final ArrayList<ResourceItem> result = new ArrayList<ResourceItem>();
			for (int i=0; i<currentList.size(); i++) {
				final ResourceItem item = currentList.get(i);
				if (item.selected) result.add(item);
			}
			return result;
		}

		/**
		 * Only the currently visible items are marked. Items hidden by the filter keep their flags
		 * until the next type change clears them.
		 */
		public void selectAll() {
			for (int i=0; i<currentList.size(); i++) {
				currentList.get(i).selected = true;
			}
		}
		
		public void unselectAll() {
			for (int i=0; i<currentList.size(); i++) {
				currentList.get(i).selected = false;
			}
		}
	}
}
