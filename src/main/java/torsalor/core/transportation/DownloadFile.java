/*
 * Pairs a source URL with a local target path for the download methods; both fields are public and
 * start as null.
 */
package torsalor.core.transportation;

public class DownloadFile {

	public String url = null;
	public String path = null;

	public DownloadFile() {
	}

	public DownloadFile(String url, String path) {
		this.url = url;
		this.path = path;
	}

}
