/*
 * Shows a dialog that lists the resources of the page in the current browser tab: images, embeds,
 * links, external scripts and link elements. getJs builds a javascript: URL that gathers these
 * into newline-separated "tag=;url=;title=;" records and hands them back through the browser
 * callback set in getResources. ResourceList parses each record into a ResourceItem, which guesses
 * a file type from the URL's extension, and keeps a filtered view for the chosen filter type that
 * the list adapter reads. In view mode, tapping a row opens the resource. In download mode, rows
 * can be multi-selected and the button bar queues the selected items with SequentialLaterService.
 * Every change to mMode or mList is followed by notifyDataSetChanged so that the rows are rebuilt.
 */
package torsalor.up.browser.apps;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.browser.TorsalorBrowser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.utilities.Escape;
import torsalor.core.utilities.Utilities;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.apps.filemanager.FileListeners;
import torsalor.up.service.SequentialLaterService;
import torsalor.up.standard.UpButtonBar;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.widget.UpLine;
import torsalor.up.standard.widget.UpLineLayout;
import torsalor.up.standard.widget.UpListLayout;
import torsalor.up.standard.widget.UpThreeLine2;

public class ResourcesViewer extends UpDialog {
	
	public static final String SHORTCUT = "torsalor:upresoucesviewer";
	public static final String SHORTCUT_DOWNLOAD = "torsalor:batchlaterdialog";
	
	//Define
	public static final int TYPE_ALL = 0;
	/**
	 * These codes, together with TYPE_ALL, are the values ResourceList.isValid and getTypeTextRes
	 * switch on. The LINKED filters keep only records from a elements, and the INPAGE filters keep
	 * elements embedded in the page itself.
	 */
	public static final int TYPE_LINKED_HTML = 1;
	public static final int TYPE_LINKED_IMG = 2;
	public static final int TYPE_LINKED_MEDIA = 3;
	public static final int TYPE_LINKED_OTHER = 4;
	public static final int TYPE_INPAGE_IMG = 5;
	public static final int TYPE_INPAGE_OTHER = 6;
	
	public static final int MODE_VIEW = 0;
	public static final int MODE_DOWNLOAD = 1;
	/**
	 * Controls both whether rows can be selected in getView and whether the button bar is visible,
	 * so the two always change together.
	 */
	private int mMode = MODE_VIEW;
	
	private TextView mTitle;
	/**
	 * Footer row that shows the label of the current filter and opens the filter menu when tapped.
	 */
	private UpLineLayout options;
	
	private ListView mResourceView;
	private BaseAdapter mResourceAdapter;
	/**
	 * Holds every parsed record plus the currently filtered subset; the adapter only ever reads
	 * the filtered subset.
	 */
	private ResourceList mList;
	
	public ResourcesViewer(UpLayout layout) {
		this(layout, TYPE_LINKED_HTML, MODE_VIEW);
	}
	
	public ResourcesViewer(UpLayout layout, int type, int mode) {
		super(layout, false);
		// mList and options are assigned only in setContent and setFooter, so those must already
		// have run by the time these lines execute, or this line throws a NullPointerException.
		mList.setType(type);
		mMode = mode;
		options.setValue(context.getString(mList.getTypeTextRes()));
		// Starts the fetch from the page; the list stays empty until the script's callback fires
		// and posts the parsed result.
		getResources();
		if (mMode == MODE_DOWNLOAD) {
			frame.buttons.setVisibility(View.VISIBLE);
		} else {
			frame.buttons.setVisibility(View.GONE);
		}
		// In download mode, dismissing first returns to view mode
		setDismissRunnable(new Runnable() {
			public void run() {
				if (mMode == MODE_DOWNLOAD) {
					toggleMode();
				} else {
					dismiss();
				}
			}
		});
	}
	
	/**
	 * The callback is set before the script is loaded, because the script delivers its result
	 * through torsalorBrowser.callback.
	 */
	public void getResources() {
		final Browser browser = upLayout.getBrowser();
		browser.function.setCallback(new TorsalorBrowser.OnJavascriptCallback() {
			@Override
			public void onCallback(final String result) {
				// The list rebuild and adapter notification have to happen on the UI thread, so
				// both are posted through runOnUiThread.
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setResources re-applies the current filter itself, so a filter picked
						// before the result arrives still holds afterwards.
						mList.setResources(result);
						mResourceAdapter.notifyDataSetChanged();
					}
				});
			}
		});
		browser.function.load(getJs());
	}
	
	/**
	 * Only the label and adapter refresh are posted to the UI thread; the filter and the selection
	 * reset in mList happen at once on the calling thread.
	 */
	public void setType(int type) {
		mList.setType(type);
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				options.setValue(context.getString(mList.getTypeTextRes()));
				mResourceAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Selections are kept across a mode switch; the refresh is needed so that each row picks up
	 * the new selectable state in getView.
	 */
	public void toggleMode() {
		if (mMode == MODE_VIEW) {
			mMode = MODE_DOWNLOAD;
			frame.buttons.setVisibility(View.VISIBLE);
		} else {
			mMode = MODE_VIEW;
			frame.buttons.setVisibility(View.GONE);
		}
		mResourceAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected UpListLayout getDropDownView() {
		final UpListLayout list = new UpListLayout(context);
		list.addLine(R.string.sourcecode, new Runnable() {
			@Override
			public void run() {
				dismiss();
				upLayout.getBrowser().function.load("torsalor:upsourcecodeviewer");
				
			}
		});
		// The label is picked from mMode when the menu is built, so it always offers the opposite
		// of the current mode.
		list.addLine((mMode == MODE_VIEW) ? R.string.resource_mode_download : R.string.resource_mode_view, new Runnable() {
			@Override
			public void run() {
				// The menu is closed before the mode changes, so the dialog underneath shows the
				// updated rows and buttons.
				hideCustom();
				toggleMode();
			}
		});
		return list;
	}
	
	@Override
	protected void setTitle(TextView title) {
		title.setText(R.string.page_resource);
	}
	
	@Override
	protected void setHeader(LinearLayout header) {
		mTitle = new TextView(context);
		final int padding = (int)UpActivity.scale(10);
		mTitle.setPadding(padding, padding, padding, padding);
		mTitle.setTextSize(14);
		mTitle.setTextColor(Color.BLACK);
		final String title = new StringBuilder(String.valueOf(upLayout.getBrowser().history.getCurrentItem().getTitle())).append("<").append(upLayout.getBrowser().history.getCurrentItem().getUrl()).append(">").toString();
		mTitle.setText(title);
		
		header.setBackgroundColor(Color.parseColor("#F7F7F7"));
		header.setOrientation(LinearLayout.VERTICAL);
		header.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.addView(new UpLine(context));
	}
	
	@Override
	protected void setFooter(LinearLayout footer) {
		// Starts with a blank value; the constructor replaces it with the label of the initial
		// filter.
		options = new UpLineLayout(context,
			null, " ",
			R.drawable.next,
			new Runnable() {
				@Override
				public void run() {
					final UpListLayout list = new UpListLayout(context);
					
					// Each menu entry repeats the same steps. mList.setType also clears every
					// item's selection, so changing the filter drops any picks made in download
					// mode.
					list.addLine(R.string.resource_option_linked_html, new Runnable() {
						@Override
						public void run() {
							hideCustom();
							mList.setType(TYPE_LINKED_HTML);
							options.setValue(context.getString(mList.getTypeTextRes()));
							mResourceAdapter.notifyDataSetChanged();
						}
					});
					
					list.addLine(R.string.resource_option_linked_img, new Runnable() {
						@Override
						public void run() {
							hideCustom();
							mList.setType(TYPE_LINKED_IMG);
							options.setValue(context.getString(mList.getTypeTextRes()));
							mResourceAdapter.notifyDataSetChanged();
						}
					});
					
					list.addLine(R.string.resource_option_linked_media, new Runnable() {
						@Override
						public void run() {
							hideCustom();
							mList.setType(TYPE_LINKED_MEDIA);
							options.setValue(context.getString(mList.getTypeTextRes()));
							mResourceAdapter.notifyDataSetChanged();
						}
					});
					
					list.addLine(R.string.resource_option_linked_other, new Runnable() {
						@Override
						public void run() {
							hideCustom();
							mList.setType(TYPE_LINKED_OTHER);
							options.setValue(context.getString(mList.getTypeTextRes()));
							mResourceAdapter.notifyDataSetChanged();
						}
					});
					
					list.addLine(R.string.resource_option_inpage_img, new Runnable() {
						@Override
						public void run() {
							hideCustom();
							mList.setType(TYPE_INPAGE_IMG);
							options.setValue(context.getString(mList.getTypeTextRes()));
							mResourceAdapter.notifyDataSetChanged();
						}
					});
					
					list.addLine(R.string.resource_option_inpage_other, new Runnable() {
						@Override
						public void run() {
							hideCustom();
							mList.setType(TYPE_INPAGE_OTHER);
							options.setValue(context.getString(mList.getTypeTextRes()));
							mResourceAdapter.notifyDataSetChanged();
						}
					});
					
					list.addLine(R.string.resource_option_all, new Runnable() {
						@Override
						public void run() {
							hideCustom();
							mList.setType(TYPE_ALL);
							options.setValue(context.getString(mList.getTypeTextRes()));
							mResourceAdapter.notifyDataSetChanged();
						}
					});
					
					showCustom(list, null, false);
				}
			}
		);
		footer.setBackgroundColor(Color.parseColor("#F7F7F7"));
		footer.setOrientation(LinearLayout.VERTICAL);
		footer.addView(new UpLine(context));
		footer.addView(options, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void setContent(LinearLayout content) {
		mList = new ResourceList(upLayout.getContext());
		
		mResourceAdapter = new BaseAdapter() {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so the text sizes are set only when a new row is created.
				if (convertView == null) {
					convertView = new UpThreeLine2(context, false);
					((UpThreeLine2)convertView).title.setTextSize(16);
					((UpThreeLine2)convertView).content.setTextSize(14);
				}
				final UpThreeLine2 view = (UpThreeLine2)convertView;
				final ResourceItem item = mList.get(position);
				view.set(
					item.tag,
					Color.parseColor(item.getHintColor()),
					item.title.replace("\r", "").replace("\n", ""),
					item.url, null
				);
				// Selectable and selected state are set on every bind, because a recycled row may
				// still show the state of a different item.
				view.setSelectable(mMode == MODE_DOWNLOAD);
				if (item.selected) {
					view.select();
				} else {
					view.unselect();
				}
				view.setRunnable(new Runnable() {
					@Override
					public void run() {
						if (mMode == MODE_VIEW) {
							// Opening a resource dismisses this dialog. The runnable given to
							// addLayer builds a fresh viewer with the same filter, and the browser
							// of the returned layer loads item.url.
							FileListeners.open(upLayout, item.url, new Runnable() {//Open
								public void run() {
									dismiss();
									upLayout.addLayer(new Runnable() {
										public void run() {
											new ResourcesViewer(upLayout, mList.getType(), MODE_VIEW);
										}
									}).browser.function.load(item.url);
								}
							}, null);
						} else {
							// In download mode a tap only flips the flag on the item; the refresh
							// redraws its checked state.
							item.selected = !item.selected;
							mResourceAdapter.notifyDataSetChanged();
						}
					}
				});
				return convertView;
			}
			@Override
			public int getCount() {
				return mList.size();
			}
			@Override
			public Object getItem(int position) {
				// getItem returns the position rather than the ResourceItem, so callers must go
				// through mList.get.
				return position;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
		};
		
		mResourceView = new ListView(context);
		mResourceView.setAdapter(mResourceAdapter);
		mResourceView.setBackgroundColor(Color.WHITE);
		content.setBackgroundColor(Color.WHITE);
		content.addView(mResourceView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected void setButtons(LinearLayout buttons) {
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.addView(new UpLine(context));
		final UpButtonBar buttonsLayout = new UpButtonBar(context);
		buttonsLayout.setBackgroundColor(Color.parseColor("#F7F7F7"));
		buttonsLayout.addButton(R.string.goback, new Runnable() {
			@Override
			public void run() {
				toggleMode();
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_SELECT_ALL, new Runnable() {
			@Override
			public void run() {
				mList.selectAll();
				mResourceAdapter.notifyDataSetChanged();
			}
		});
		buttonsLayout.addButton(TorsalorLanguage.ACTION_UNSELECT_ALL, new Runnable() {
			@Override
			public void run() {
				mList.unselectAll();
				mResourceAdapter.notifyDataSetChanged();
			}
		});
		buttonsLayout.addButton(R.string.download, new Runnable() {
			@Override
			public void run() {
				final ArrayList<ResourceItem> items = mList.getSelectedItems();
				// getSelectedItems returns an empty list when nothing is picked, so the size check
				// below is what catches the usual case.
				if (items == null) {
					showMessage(context.getString(R.string.msg_selecte_please));
				} else {
					final int size = items.size();
					if (size == 0) {
						showMessage(context.getString(R.string.msg_selecte_please));
					} else {
						// titles and urls are parallel arrays: index i in both comes from the same
						// selected item, in list order.
						String[] titles = new String[size];
						String[] urls = new String[size];
						for (int i=0; i<items.size(); i++) {
							final ResourceItem item = items.get(i);
							titles[i] = item.title;
							urls[i] = item.url;
						}
						SequentialLaterService.saveLater(context, titles, urls, true);
					}
				}
			}
		});
		buttons.addView(buttonsLayout);
	}
	
	// Script that collects page resources as "tag=x;url=x;title=x;" lines and passes them to the callback
	public static String getJs() {
		String js = "javascript:";
		js += "var resources = \'\';";
		
		js += "var imgs = document.getElementsByTagName('img');";
		js += "for ( var i=0; i<imgs.length; i++ ){ try { resources+=\"\\ntag=img;url=\"+escape(imgs[i].src)+\";title=\"+escape(imgs[i].title)+\";\"; } catch(e) { } }";
		
		js += "var embeds = document.getElementsByTagName('embed');";
		js += "for ( var i=0; i<embeds.length; i++ ){ try { resources+=\"\\ntag=embed;url=\"+escape(embeds[i].src)+\";title=\"+escape(embeds[i].title)+\";\"; } catch(e) { } }";
		
		js += "var links = document.getElementsByTagName('a');";
		js += "for ( var i=0; i<links.length; i++ ){ try { resources+=\"\\ntag=a;url=\"+escape(links[i].href)+\";title=\"+escape(links[i].innerText)+\";\"; } catch(e) { } }";
		
		js += "var scripts = document.getElementsByTagName('script');";
		// Inline scripts have an empty src and are skipped, so only external script files are
		// listed.
		js += "for ( var i=0; i<scripts.length; i++ ){ try { if ( scripts[i].src!='' ) resources+=\"\\ntag=script;url=\"+escape(scripts[i].src)+\";title=;\"; } catch(e) { } }";
		
		js += "var styles = document.getElementsByTagName('link');";
		js += "for ( var i=0; i<styles.length; i++ ){ try { resources+=\"\\ntag=link;url=\"+escape(styles[i].href)+\";title=;\"; } catch(e) { } }";
		
		// Each element's append is wrapped in its own try, so one bad element skips only that
		// record; the final try keeps a missing callback object from throwing in the page.
		js += "try { torsalorBrowser.callback(resources);} catch(e) { }";
		return js;
	}
	
	/**
	 * resourceList holds every parsed record and currentList holds the subset that passes isValid
	 * for currentType. Both are rebuilt on each setResources call and must be touched only on the
	 * UI thread, where the adapter reads them.
	 */
	public static class ResourceList {
		
		private final ArrayList<ResourceItem> currentList = new ArrayList<ResourceItem>();
		
		public ResourceList(Context context) {
			
		}
		
		private final ArrayList<ResourceItem> resourceList = new ArrayList<ResourceItem>();
		
		public void setResources(String resources) {
			resourceList.clear();
			currentList.clear();
			// Because every record starts with a newline, the first element of the split is empty;
			// the '=' and ';' check drops it and any other blank line.
			final String[] array = resources.split("\n");
			for (int i=0; i<array.length; i++) {
				if (array[i].contains("=") && array[i].contains(";")) {
					resourceList.add(new ResourceItem(array[i]));
				}
			}
			setType(currentType);
		}
		
		public ResourceItem get(int index) {
			return currentList.get(index);
		}
		
		public int size() {
			return currentList.size();
		}
		
		public int currentType = TYPE_ALL;
		
		public int getType() {
			return currentType;
		}
		
		/**
		 * Returns 0 for any type outside TYPE_ALL to TYPE_INPAGE_OTHER.
		 */
		public int getTypeTextRes() {
			switch (currentType) {
			case TYPE_ALL: return R.string.resource_option_all;
			case TYPE_LINKED_HTML: return R.string.resource_option_linked_html;
			case TYPE_LINKED_IMG: return R.string.resource_option_linked_img;
			case TYPE_LINKED_MEDIA: return R.string.resource_option_linked_media;
			case TYPE_LINKED_OTHER: return R.string.resource_option_linked_other;
			case TYPE_INPAGE_IMG: return R.string.resource_option_inpage_img;
			case TYPE_INPAGE_OTHER: return R.string.resource_option_inpage_other;
			}
			return 0;
		}
		
		/**
		 * Rebuilds currentList from scratch and clears the selected flag on every item, even ones
		 * that pass the filter again.
		 */
		public void setType(int type) {
			currentType = type;
			currentList.clear();
			for (int i=0; i<resourceList.size(); i++) {
				final ResourceItem item = resourceList.get(i);
				item.selected = false;
				if (isValid(item, currentType)) {
					currentList.add(item);
				}
			}
		}
		
		/**
		 * Reads currentType rather than the type argument. As examples, an a link to photo.png
		 * passes LINKED_IMG; a link element pointing to icon.png passes INPAGE_IMG but not
		 * INPAGE_OTHER; a script to app.js passes INPAGE_OTHER.
		 */
		private boolean isValid(ResourceItem item, int type) {
			switch (currentType) {
			case TYPE_ALL: return true;
			case TYPE_LINKED_HTML: return item.tag.equalsIgnoreCase("a") && item.isHtml();
			case TYPE_LINKED_IMG: return item.tag.equalsIgnoreCase("a") && item.isImg();
			case TYPE_LINKED_MEDIA: return item.tag.equalsIgnoreCase("a") && item.isMedia();
			case TYPE_LINKED_OTHER: return item.tag.equalsIgnoreCase("a") && item.isOther();
			case TYPE_INPAGE_IMG: return item.tag.equalsIgnoreCase("img") || (!item.tag.equalsIgnoreCase("a") && item.isImg());
			case TYPE_INPAGE_OTHER: return (
				item.tag.equalsIgnoreCase("script") ||
				item.tag.equalsIgnoreCase("link") ||
				item.tag.equalsIgnoreCase("embed") 
			) && !item.isImg();
			}
			return false;
		}
		
		/**
		 * Only items in the filtered list are considered, so picks hidden by a filter change are
		 * never returned; the result is empty, not null, when nothing is selected.
		 */
		public ArrayList<ResourceItem> getSelectedItems() {
			final ArrayList<ResourceItem> result = new ArrayList<ResourceItem>();
			for (int i=0; i<currentList.size(); i++) {
				final ResourceItem item = currentList.get(i);
				if (item.selected) result.add(item);
			}
			return result;
		}
		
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
	
	/**
	 * Parses one "tag=x;url=x;title=x;" record, decodes url and title with Escape.unescape, and
	 * derives fileName, fileExtension and type from the URL path. All fields except selected are
	 * fixed at construction.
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
		
		public final int type;
		public final String text, tag, url, title;
		public final String fileName, fileExtension;
		
		public boolean selected = false;
		
		public ResourceItem(String resourcesLine) {
			text = resourcesLine; //tag=x;url=x;title=x;
			// The record is split into key/value pairs on ';' and '='; a record lacking a url key
			// reaches the url checks below with whatever Escape.unescape returns for a missing
			// value.
			HashMap<String,String> map = Utilities.string2map(resourcesLine, ";", "=", true);
			tag = map.get("tag");
			url = Escape.unescape(map.get("url"));
			title = Escape.unescape(map.get("title"));
			
			final String no_param_url;
			// The query is cut first, then the fragment, so that neither can be mistaken for part
			// of the file name.
			if (url.contains("?")) {
				no_param_url = url.substring(0, url.indexOf("?"));
			}
			else {
				no_param_url = url;
			}
			final String no_param_url_2;
			if (no_param_url.contains("#")) {
				no_param_url_2 = no_param_url.substring(0, no_param_url.indexOf("#"));
			}
			else {
				no_param_url_2 = no_param_url;
			}
			final String path = Uri.parse(no_param_url_2).getPath();
			
			fileName = (path == null) ? "" : path.substring(path.lastIndexOf("/") + 1);
			fileExtension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase() : "";
			
			// The ".js." check catches names with a further suffix: "app.js.gz" has extension "gz"
			// but is still classed as TYPE_JS; ".css." does the same for CSS.
			if (fileExtension.equals("js") || fileName.toLowerCase().contains(".js.")) {
				type = TYPE_JS;
			}
			else if (fileExtension.equals("css") || fileName.toLowerCase().contains(".css.")) {
				type = TYPE_CSS;
			}
			else if (
				fileExtension.equals("jpg") ||
				fileExtension.equals("jpeg") ||
				fileExtension.equals("png") ||
				fileExtension.equals("gif")
			) {
				type = TYPE_IMAGE;
			}
			else if (
				fileExtension.equals("html") ||
				fileExtension.equals("htm") ||
				fileExtension.equals("php") ||
				fileExtension.equals("jsp") ||
				fileExtension.equals("do") ||
				fileExtension.equals("asp")
			) {
				type = TYPE_HTML;
			}
			else if (
				fileExtension.equals("doc") ||
				fileExtension.equals("docx") ||
				fileExtension.equals("ppt") ||
				fileExtension.equals("pptx") ||
				fileExtension.equals("xls") ||
				fileExtension.equals("xlsx") ||
				fileExtension.equals("pdf") ||
				fileExtension.equals("txt")
			) {
				type = TYPE_DOCUMENT;
			}
			else if (fileExtension.equals("txt")) {
				type = TYPE_TXT;
			}
			else if (fileExtension.equals("swf")) {
				type = TYPE_SWF;
			}
			else if (fileExtension.equals("apk")) {
				type = TYPE_APK;
			}
			else if (
				fileExtension.equals("mp3") ||
				fileExtension.equals("amr") ||
				fileExtension.equals("mp4") ||
				fileExtension.equals("mpeg") ||
				fileExtension.equals("3gp") ||
				fileExtension.equals("3ga") ||
				fileExtension.equals("3gpp") ||
				fileExtension.equals("wmv") ||
				fileExtension.equals("wma")
			) {
				type = TYPE_MEDIA;
			}
			else if (fileExtension.trim().equals("")) {
				type = TYPE_HTML;
			}
			else {
				type = TYPE_UNKNOWN;
			}
		}
		
		/**
		 * Returns the same colour for every type.
		 */
		public String getHintColor() {
			switch (type) {
			default: return "#0098C4";
			}
		}
		
		public boolean isHtml() {
			return type == TYPE_HTML;
		}
		
		public boolean isMedia() {
			// SWF files count as media together with the audio and video extensions.
			return type == TYPE_MEDIA || type == TYPE_SWF;
		}
		
		public boolean isImg() {
			return type == TYPE_IMAGE;
		}
		
		public boolean isOther() {
			// Anything that is not HTML, image or media counts as other, including JS, CSS,
			// documents, APKs and TYPE_UNKNOWN.
			return !isHtml() && !isImg() && !isMedia();
		}
		
		public LinearLayout getView(Context context, boolean selectable, Drawable select, Drawable unselect) {
			return null;
		}
		
	}

}
