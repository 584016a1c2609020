/*
 * Shows a full-screen list of the current page's resources so the user can pick several and queue
 * them for later through SequentialLaterService. The static view method injects a script that
 * gathers image, embed, anchor, script and stylesheet addresses from the page and hands them to
 * the torsalorUp bridge. The constructor receives such resource text, builds a ResourceList from
 * it and lists it under a title for the current page. It also offers select-all, unselect-all, a
 * filter menu and the later action. Every button and row click edits the shared list and then
 * calls notifyDataSetChanged so the rows redraw.
 */
package torsalor.up.apps.batchlater;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.core.browser.Browser;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.menu.PopMenu;
import torsalor.core.menu.PopMenuItem;
import torsalor.core.style.TorsalorDrawable;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.UpLayout;
import torsalor.up.browser.BrowserActions;
import torsalor.up.browser.apps.ResourceDialog.ResourceItem;
import torsalor.up.browser.apps.ResourceDialog.ResourceList;
import torsalor.up.service.SequentialLaterService;

public class BatchLaterDialog extends Dialog {

    /**
     * URL matched by the listener in BatchLaterListeners; opening it runs view instead of loading
     * a page.
     */
    public static final String SHORTCUT = "torsalor:batchlaterdialog";

    /**
     * Builds the whole UI and shows it at once, so callers only construct it. The list, adapter
     * and drawables are local finals captured by the listeners, and all of them act on the same
     * ResourceList.
     */
    public BatchLaterDialog(final UpLayout layout, final String resources) {
        super(layout.getContext(), android.R.style.Theme_Panel);
        final Context mContext = layout.getContext();
        final ResourceList mList = new ResourceList(layout.getContext(), resources);
        // Both drawables are loaded once and reused for every row to mark its selection state.
        final Drawable selectedDrawable = TorsalorDrawable.getDrawable(layout.getBrowser(), "resource://selected");
        final Drawable unselectedDrawable = TorsalorDrawable.getDrawable(layout.getBrowser(), "resource://unselected");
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
        // The heading combines the current history item's title and URL; a page titled Home shows
        // as Home followed by its URL in angle brackets.
        final String title = layout.getBrowser().history.getCurrentItem().getTitle() + "<" + layout.getBrowser().history.getCurrentItem().getUrl() + ">";
        mTitle.setText(title);
        // Rows come straight from the ResourceList, so its size and current filter decide what is
        // shown; getItem and getItemId both return the position.
        final BaseAdapter mResourceAdapter = new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored, so each call asks the item for a fresh view; the true
                // flag and both drawables are passed through unchanged.
                return mList.get(position).getView(mContext, true, selectedDrawable, unselectedDrawable);
            }

            @Override
            public int getCount() {
                return mList.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        final Button buttonSelect = new Button(mContext);
        buttonSelect.setTextSize(12);
        buttonSelect.setText(TorsalorLanguage.ACTION_SELECT_ALL);
        buttonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mList.selectAll();
                mResourceAdapter.notifyDataSetChanged();
            }
        });
        final Button buttonUnselect = new Button(mContext);
        buttonUnselect.setTextSize(12);
        buttonUnselect.setText(TorsalorLanguage.ACTION_UNSELECT_ALL);
        buttonUnselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mList.unselectAll();
                mResourceAdapter.notifyDataSetChanged();
            }
        });
        final Button buttonLater = new Button(mContext);
        buttonLater.setText(R.string.app_latermultiple);
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty selection only shows an alert and keeps the dialog open.
                final ArrayList<ResourceItem> selectedList = mList.getSelectedItems();
                if (selectedList == null) {
                    BrowserActions.alert(mContext, mContext.getString(R.string.msg_selecte_resource));
                } else {
                    final int size = selectedList.size();
                    if (size == 0) {
                        BrowserActions.alert(mContext, mContext.getString(R.string.msg_selecte_resource));
                    } else {
                        // Titles and URLs go into parallel arrays, so index i of each belongs to
                        // the same selected item; with two selected items both arrays have length
                        // 2.
                        final String[] titles = new String[size];
                        final String[] urls = new String[size];
                        for (int i = 0; i < selectedList.size(); i++) {
                            final ResourceItem item = selectedList.get(i);
                            titles[i] = item.title;
                            urls[i] = item.url;
                        }
                        SequentialLaterService.saveLater(mContext, titles, urls, true);
                        // The dialog closes only after the selection has been handed to the
                        // service.
                        BatchLaterDialog.this.dismiss();
                    }
                }
            }
        });
        // Opens a menu of seven filters, codes 0 to 6, each of which sets the list type. The label
        // of the filter in force is coloured red and the rest black; the colours are computed when
        // the menu is built.
        final Button options = new Button(mContext);
        options.setText(R.string.button_options);
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = mContext.getString(R.string.button_options);
                // The menu title is also written into its style string as the label.
                final PopMenu popMenu = new PopMenu(layout.getBrowser(), title, "label:" + title + ";");
                popMenu.add(new PopMenuItem(mContext, "0", new Runnable() {
                    @Override
                    public void run() {
                        mList.setType(0);
                        mResourceAdapter.notifyDataSetChanged();
                    }
                }, "label:" + mContext.getString(R.string.resource_option_all) + ";font-size:16px;color:" + (mList.getType() == 0 ? "red" : "black") + ";", "", ""));
                popMenu.add(new PopMenuItem(mContext, "1", new Runnable() {
                    @Override
                    public void run() {
                        mList.setType(1);
                        mResourceAdapter.notifyDataSetChanged();
                    }
                }, "label:" + mContext.getString(R.string.resource_option_linked_html) + ";font-size:16px;color:" + (mList.getType() == 1 ? "red" : "black") + ";", "", ""));
                popMenu.add(new PopMenuItem(mContext, "2", new Runnable() {
                    @Override
                    public void run() {
                        mList.setType(2);
                        mResourceAdapter.notifyDataSetChanged();
                    }
                }, "label:" + mContext.getString(R.string.resource_option_linked_img) + ";font-size:16px;color:" + (mList.getType() == 2 ? "red" : "black") + ";", "", ""));
                popMenu.add(new PopMenuItem(mContext, "3", new Runnable() {
                    @Override
                    public void run() {
                        mList.setType(3);
                        mResourceAdapter.notifyDataSetChanged();
                    }
                }, "label:" + mContext.getString(R.string.resource_option_linked_media) + ";font-size:16px;color:" + (mList.getType() == 3 ? "red" : "black") + ";", "", ""));
                popMenu.add(new PopMenuItem(mContext, "4", new Runnable() {
                    @Override
                    public void run() {
                        mList.setType(4);
                        mResourceAdapter.notifyDataSetChanged();
                    }
                }, "label:" + mContext.getString(R.string.resource_option_linked_other) + ";font-size:16px;color:" + (mList.getType() == 4 ? "red" : "black") + ";", "", ""));
                popMenu.add(new PopMenuItem(mContext, "5", new Runnable() {
                    @Override
                    public void run() {
                        mList.setType(5);
                        mResourceAdapter.notifyDataSetChanged();
                    }
                }, "label:" + mContext.getString(R.string.resource_option_inpage_img) + ";font-size:16px;color:" + (mList.getType() == 5 ? "red" : "black") + ";", "", ""));
                popMenu.add(new PopMenuItem(mContext, "6", new Runnable() {
                    @Override
                    public void run() {
                        mList.setType(6);
                        mResourceAdapter.notifyDataSetChanged();
                    }
                }, "label:" + mContext.getString(R.string.resource_option_inpage_other) + ";font-size:16px;color:" + (mList.getType() == 6 ? "red" : "black") + ";", "", ""));
                layout.getBrowser().menu.open(popMenu);
            }
        });
        // The four buttons share the row equally, each with weight 1.
        final LinearLayout buttons = new LinearLayout(mContext);
        buttons.setBackgroundColor(Color.TRANSPARENT);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        buttons.addView(buttonSelect, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        buttons.addView(buttonUnselect, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        buttons.addView(options, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        buttons.addView(buttonLater, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        // Reports a transparent solid colour so the list is not treated as sitting on an opaque
        // background.
        final ListView mResourceView = new ListView(mContext) {
            @Override
            public int getSolidColor() {
                return Color.TRANSPARENT;
            }
        };
        mResourceView.setBackgroundColor(Color.TRANSPARENT);
        mResourceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row flips only that entry's selected flag; position i indexes the same
                // list the adapter draws from.
                final ResourceItem item = mList.get(i);
                item.selected = !item.selected;
                mResourceAdapter.notifyDataSetChanged();
            }
        });
        final FrameLayout container = new FrameLayout(layout.getContext());
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(mResourceView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // The title takes its natural height and the buttons get a fixed 60 scaled units. The list
        // container takes all remaining height through weight 1.
        mLinearLayout.addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        mLinearLayout.addView(container, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        mLinearLayout.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) UpActivity.scale(60)));
        final Window window = getWindow();
        // Must come before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(mLinearLayout);
        // The dialog is shown first; the attributes below then override size, gravity, the 0.9
        // alpha and the standard dialog animation.
        this.show();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        attributes.windowAnimations = android.R.style.Animation_Dialog;
        attributes.alpha = 0.9f;
        attributes.gravity = Gravity.CENTER;
        attributes.width = LayoutParams.FILL_PARENT;
        attributes.height = LayoutParams.FILL_PARENT;
        window.setAttributes(attributes);
        mResourceView.setAdapter(mResourceAdapter);
    }

    /**
     * Injects a script that collects img and embed src, a href, script src and link href. Each
     * becomes a record starting with a newline. The list is passed to
     * torsalorUp.showBatchLaterDialog.
     */
    public static void view(final Browser browser) {
        // Each record has the form "\ntag=img;url=...;title=...;". The url and title are passed
        // through escape, so semicolons or equals signs inside them cannot split a field; a title
        // "a;b" becomes "a%3Bb". Each element sits in its own try block, so one bad element does
        // not stop the scan.
        String js = "javascript:";
        js += "var resources = '';";
        js += "var imgs = document.getElementsByTagName('img');";
        js += "for ( var i=0; i<imgs.length; i++ ){ try { resources+=\"\\ntag=img;url=\"+escape(imgs[i].src)+\";title=\"+escape(imgs[i].title)+\";\"; } catch(e) { } }";
        js += "var embeds = document.getElementsByTagName('embed');";
        js += "for ( var i=0; i<embeds.length; i++ ){ try { resources+=\"\\ntag=embed;url=\"+escape(embeds[i].src)+\";title=\"+escape(embeds[i].title)+\";\"; } catch(e) { } }";
        js += "var links = document.getElementsByTagName('a');";
        js += "for ( var i=0; i<links.length; i++ ){ try { resources+=\"\\ntag=a;url=\"+escape(links[i].href)+\";title=\"+escape(links[i].innerText)+\";\"; } catch(e) { } }";
        js += "var scripts = document.getElementsByTagName('script');";
        // Scripts and stylesheet links carry no title, so their title field is always empty.
        js += "for ( var i=0; i<scripts.length; i++ ){ try { resources+=\"\\ntag=script;url=\"+escape(scripts[i].src)+\";title=;\"; } catch(e) { } }";
        js += "var styles = document.getElementsByTagName('link');";
        js += "for ( var i=0; i<styles.length; i++ ){ try { resources+=\"\\ntag=link;url=\"+escape(styles[i].href)+\";title=;\"; } catch(e) { } }";
        // If the torsalorUp bridge is absent, the call fails silently and no dialog opens.
        js += "try { torsalorUp.showBatchLaterDialog(resources);} catch(e) { }";
        browser.function.load(js);
    }
}
