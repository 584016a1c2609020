package torsalor.core.browser.clazz;

/**
 * One entry of a Browser's history. html is set for pages shown from an HTML string.
 */
public class HistoryItem {

	private final String mUrl;
	private final String mHtml;
	private String mTitle;

	public HistoryItem(String url, String title, String html) {
		mUrl = url;
		mTitle = title;
		mHtml = html;
	}

	public String getUrl() {
		return mUrl;
	}

	/** The page title, or the url while the page has none. */
	public String getTitle() {
		return (mTitle == null || mTitle.equals("")) ? mUrl : mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getHtml() {
		return mHtml;
	}
}
