/*
 * Passes the browser and the name "CellLocation" to the JavascriptObject constructor and adds
 * nothing else.
 */
package torsalor.location;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.JavascriptObject;

public class TorsalorCellLocation extends JavascriptObject {

	public TorsalorCellLocation(Browser browser) {
		super(browser, "CellLocation");
	}
}
