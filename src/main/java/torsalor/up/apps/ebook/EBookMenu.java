/*
 * A tab bar of five actions over an EBookView: contents, first page, last page, jump to a page
 * number, and text search. Contents and search both open an EBookSearchResultDialog. closeMenu is
 * passed through so that choosing an entry also hides the menu. lastSearch keeps the previous
 * query to prefill the next search prompt.
 */
package torsalor.up.apps.ebook;

import android.text.InputType;

import java.util.ArrayList;

import torsalor.core.utilities.Utilities;
import torsalor.dialog.SingleLinePromptDialog;
import torsalor.ebook.Page;
import torsalor.up.R;
import torsalor.up.standard.UpTabBar;

public class EBookMenu extends UpTabBar {

	public String lastSearch = "";

	public EBookMenu(final EBookView pageView, final Runnable closeMenu, final String bg) {
		super(pageView.getContext(), true, new TabBg(bg));
		addTab(R.string.tableofcontents, new Runnable() {
			@Override
			public void run() {
				// Only pages that carry at least one index title are listed as contents.
				final ArrayList<Page> result = pageView.getIndexes();
				final ArrayList<Page> newList = new ArrayList<Page>();
				for (int i = 0; i < result.size(); i++) {
					final Page page = result.get(i);
					if (page.indexTitles.size() > 0) {
						newList.add(page);
					}
				}
				new EBookSearchResultDialog(pageView, newList, closeMenu);
			}
		}, false, false);
		addTab(R.string.firstpage, new Runnable() {
			@Override
			public void run() {
				pageView.setPageIndex(0);
			}
		}, false, false);
		addTab(R.string.lastpage, new Runnable() {
			@Override
			public void run() {
				// Page indexes are zero-based, so the last page is the total minus one.
				pageView.setPageIndex(pageView.getPageTotal() - 1);
			}
		}, false, false);
		addTab(R.string.pagenumber, new Runnable() {
			@Override
			public void run() {
				// The prompt is prefilled with the current page as a one-based number and accepts
				// digits only.
				new SingleLinePromptDialog(pageView.getContext(), R.drawable.find, R.string.pagenumber, R.string.ebook_pagenumber_help, String.valueOf(pageView.getPageIndex() + 1), InputType.TYPE_CLASS_NUMBER, new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
					@Override
					public void run(String input) {
						// Input that does not parse becomes 0, then zero-based -1, and is clamped
						// to page 0. With 50 pages, an input of 80 becomes 79 and is clamped to
						// 49. Entering the current page returns early without closing the menu.
						int pagenumber = Utilities.getInt(input, 0);
						pagenumber -= 1;
						if (pagenumber == pageView.getPageIndex()) {
							return;
						}
						if (pagenumber < 0) {
							pagenumber = 0;
						}
						if (pagenumber > pageView.getPageTotal() - 1) {
							pagenumber = pageView.getPageTotal() - 1;
						}
						pageView.setPageIndex(pagenumber);
						closeMenu.run();
					}
				});
			}
		}, false, false);
		addTab(R.string.find, new Runnable() {
			@Override
			public void run() {
				new SingleLinePromptDialog(pageView.getContext(), R.drawable.find, R.string.find, R.string.help_search, lastSearch, new SingleLinePromptDialog.SingleLinePromptDialogCallback() {
					@Override
					public void run(String search) {
						// The query is remembered before searching so that the prompt reopens with
						// it.
						lastSearch = search;
						ArrayList<Page> result;
						result = pageView.search(search);
						new EBookSearchResultDialog(pageView, result, closeMenu);
					}
				});
			}
		}, false, false);
	}
}
