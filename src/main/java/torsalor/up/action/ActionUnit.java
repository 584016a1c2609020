/*
 * Mutable data bundle handed to actions; type and index start at -1 and the strings and obj at
 * null unless set.
 */
package torsalor.up.action;

public class ActionUnit {
	public int type = -1;
	public int index = -1;
	public String title = null;
	public String url = null;
	public String pic = null;
	public Object obj = null;
	public ActionUnit(String title, String url, String pic, Object obj) {
		this.title = title;
		this.url = url;
		this.pic = pic;
		this.obj = obj;
	}
	public ActionUnit() {
		super();
	}
}
