/*
 * Shows a full-screen, back-cancelable, slightly see-through list of pages as rows of title and
 * one-based page number. Tapping a row jumps the page view to that page, runs closeMenu and
 * dismisses. The constructor first flattens the pages into TableOfContents entries. Each index
 * title gets its own entry, and a page without titles gets one untitled entry. Null pages are
 * skipped. When nothing remains, a "none found" message replaces the list.
 */
package torsalor.up.apps.ebook;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import torsalor.ebook.Page;
import torsalor.up.R;
import torsalor.up.UpActivity;
import torsalor.up.standard.widget.UpRoundRectText;

public class EBookSearchResultDialog extends Dialog {

	/**
	 * A list row in which the title takes the remaining width through weight 1 and the page-number
	 * badge sits at its natural size on the right.
	 */
	public static class SearchResultView extends LinearLayout {

		private final TextView pageTitle;
		private final UpRoundRectText pageNumber;

		public SearchResultView(Context context) {
			super(context);
			// A padding of 15 is scaled by UpActivity before use.
			final int p = (int) UpActivity.scale(15);
			this.setBackgroundColor(Color.TRANSPARENT);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER);
			this.setPadding(p, p, p, p);

			pageNumber = new UpRoundRectText(context);
			pageNumber.paint.setColor(Color.parseColor("#4394BC"));

			pageTitle = new TextView(context);
			pageTitle.setBackgroundColor(Color.TRANSPARENT);
			pageTitle.setPadding(0, 0, p, 0);
			pageTitle.setTextSize(16);
			pageTitle.setTextColor(Color.WHITE);
			pageTitle.setSingleLine(false);

			this.addView(pageTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			this.addView(pageNumber, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		public void set(String text, String page) {
			pageNumber.setText(page);
			pageTitle.setText(text);
		}
	}

	/**
	 * Pairs one title with a zero-based page index. Several entries can share the same index.
	 */
	public static class TableOfContents {
		public final String title;
		public final int index;

		public TableOfContents(String title, int index) {
			this.title = title;
			this.index = index;
		}
	}

	public EBookSearchResultDialog(final EBookView pageView, final ArrayList<Page> result, final Runnable closeMenu) {
		super(pageView.getContext(), android.R.style.Theme_Panel);
		final Context mContext = pageView.getContext();

		final ArrayList<TableOfContents> mList = new ArrayList<TableOfContents>();
		// For example, a page with index 3 and titles "A" and "B", followed by a page with index 7
		// and no titles, gives ("A",3), ("B",3) and ("",7).
		for (int i = 0; i < result.size(); i++) {
			final Page p = result.get(i);
			if (p == null) continue;
			if (p.indexTitles == null || p.indexTitles.size() == 0) {
				mList.add(new TableOfContents("", p.index));
			} else {
				for (int j = 0; j < p.indexTitles.size(); j++) {
					mList.add(new TableOfContents(p.indexTitles.get(j), p.index));
				}
			}
		}

		final FrameLayout container = new FrameLayout(mContext);
		container.setBackgroundColor(Color.BLACK);

		if (mList.size() == 0) {
			final TextView mTextView = new TextView(mContext);
			mTextView.setBackgroundColor(Color.TRANSPARENT);
			final int p = (int) UpActivity.scale(15);
			mTextView.setPadding(p, p, p, p);
			mTextView.setTextSize(16);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setTextColor(Color.WHITE);
			mTextView.setSingleLine(false);
			mTextView.setText(R.string.search_none);
			container.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			// Reporting a transparent solid colour keeps the fading edges from assuming an opaque
			// background behind the list.
			final ListView mResourceView = new ListView(mContext) {
				@Override
				public int getSolidColor() {
					return Color.TRANSPARENT;
				}
			};
			mResourceView.setBackgroundColor(Color.TRANSPARENT);
			mResourceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The click position indexes mList directly, since the adapter counts and
					// draws from the same list.
					final TableOfContents page = mList.get(position);
					pageView.setPageIndex(page.index);
					closeMenu.run();
					EBookSearchResultDialog.this.dismiss();
				}
			});
			final BaseAdapter mResourceAdapter = new BaseAdapter() {
				@Override
				public View getView(final int position, View view, ViewGroup parent) {
					// Recycled rows are reused. A null title is shown as empty text, and the page
					// is shown one-based.
					if (view == null) {
						view = new SearchResultView(mContext);
					}
					final TableOfContents page = mList.get(position);
					((SearchResultView) view).set(page.title == null ? "" : page.title, String.valueOf(page.index + 1));
					return view;
				}

				@Override
				public int getCount() {
					return mList.size();
				}

				@Override
				public Object getItem(int position) {
					// Returns the position rather than the entry; the click listener reads mList
					// itself.
					return position;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}
			};
			mResourceView.setAdapter(mResourceAdapter);

			container.addView(mResourceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		final Window window = this.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Back closes only this dialog, without running closeMenu, so the reader and its menu stay
		// as they were.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(container);
		this.show();

		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		attr.windowAnimations = android.R.style.Animation_Dialog;
		// At 0.9 alpha the reader shows faintly behind the results.
		attr.alpha = 0.9f;
		attr.gravity = Gravity.CENTER;
		attr.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attr.height = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(attr);
	}
}
