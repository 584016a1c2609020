/*
 * Plain mutable holder for an action entry: title, url and picture strings plus an arbitrary
 * object, with type and index starting at -1.
 */
package torsalor.action;

public class ActionUnit {

    public int type = -1;
    public int index = -1;
    public String title = null;
    public String url = null;
    public String pic = null;
    public Object obj = null;

    public ActionUnit() {
    }

    public ActionUnit(final String title, final String url, final String pic, final Object obj) {
        this.title = title;
        this.url = url;
        this.pic = pic;
        this.obj = obj;
    }
}
