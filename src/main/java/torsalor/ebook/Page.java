package torsalor.ebook;

import java.util.ArrayList;

/**
 * One laid-out page of a book: its 0-based index, the headings on it and its lines.
 */
public class Page {

	public final int index;
	public final ArrayList<String> indexTitles = new ArrayList<String>();
	final ArrayList<DrawableLine> lines = new ArrayList<DrawableLine>();

	Page(int index) {
		this.index = index;
	}

	/** Text of the page, line after line. */
	String getText() {
		final StringBuilder text = new StringBuilder();
		for (DrawableLine line : lines) {
			if (!line.isImage()) text.append(line.text, line.start, line.end).append(line.end == line.text.length() ? "\n" : "");
		}
		return text.toString();
	}
}
