/*
 * Loads an animation XML document by path, parses it on a background thread into an XmlElement
 * tree, then opens an AnimDialog on the UI thread. The document element's style attribute is
 * appended to DEFAULT_STYLE to form the window style sheet, which the dialog reads through
 * getWindowStyleSheet. The dialog pulls its frames from the shared cartoon list through
 * addToCartoonView. Errors go to the log listener at level 0 and to a toast that also hides the
 * progress indicator; plain log lines use level 2.
 */
package torsalor.anim;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners.LogListener;
import torsalor.core.lang.TorsalorLanguage;
import torsalor.core.style.StyleSheet;
import torsalor.up.R;
import torsalor.cartoon.CartoonView;
import torsalor.cartoon.CartoonView.CartoonInterface;
import torsalor.cartoon.CartoonView.CartoonUnit;
import torsalor.xml.XmlElement;

public class AnimParser {

    /**
     * Baseline window style; the document's own style text is appended after it, so parseStyle
     * sees these defaults first and the document's declarations after them.
     */
    public static final String DEFAULT_STYLE = "top:0;left:0;width:fillparent;height:fillparent;alpha:1;window-align:center;window-vertical-align:middle;window-cancelable:true;window-outside-cancelable:false;window-animation:none;window-fullscreen:normal;window-modeless:false;window-blur-behind:false;window-show-wallpaper:false;window-split-screen:false;window-dim-amount:0;window-auto-hide:0;";
    public final Context context;
    public final Browser browser;
    public final LogListener logListener;
    private String encoding = "UTF-8";
    /**
     * Style text taken from the document element's style attribute; stays empty when the document
     * has none.
     */
    private String mWindowStyle = "";
    /**
     * Cartoons handed to each dialog. A completed parse appends one entry and nothing removes
     * entries, so a second parse makes its dialog show both.
     */
    private final ArrayList<CartoonInterface> mCartoons = new ArrayList<CartoonInterface>();

    public AnimParser(final Browser browser, final LogListener logListener) {
        context = browser.getContext();
        this.browser = browser;
        this.logListener = logListener;
    }

    /**
     * Requires context to be an Activity, since the toast and the progress hide are posted with
     * runOnUiThread; this is what lets the parsing thread report failures.
     */
    private void error(final String error) {
        logListener.run(context, browser, 0, error);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(browser.getContext(), error, Toast.LENGTH_SHORT).show();
                hideProgress();
            }
        });
    }

    public void log(final String log) {
        logListener.run(context, browser, 2, log);
    }

    private void showProgress() {
        browser.progressDialog.show(TorsalorLanguage.PROGRESS_ONGOING);
    }

    private void hideProgress() {
        browser.progressDialog.hide();
    }

    /**
     * Deepest element nesting seen so far, with the document element at 1; for
     * <anim><frame/></anim> it becomes 2. It is never reset, so it carries over between parse
     * calls.
     */
    private int depth = 0;

    /**
     * The path is resolved and its text fetched on the calling thread before any progress is
     * shown; only the XML parsing and the dialog launch run on the new thread. A null path or null
     * content reports an error and returns without starting that thread.
     */
    public void parse(final String path) {
        if (path == null) {
            error("Null animation path.");
            return;
        }
        final String url = browser.urlListeners.getAbsoluteUrl(path);
        final String mXmlContent = browser.urlListeners.getContentWithEncoding(url, "UTF-8");
        if (mXmlContent == null) {
            error("Null animation data.");
            return;
        }
        showProgress();
        new Thread() {
            @Override
            public void run() {
                XmlPullParserFactory factory = null;
                try {
                    factory = XmlPullParserFactory.newInstance();
                } catch (XmlPullParserException e) {
                    error(e.getLocalizedMessage());
                    return;
                }
                XmlPullParser xpp = null;
                try {
                    xpp = factory.newPullParser();
                } catch (XmlPullParserException e) {
                    error(e.getLocalizedMessage());
                    return;
                }
                try {
                    xpp.setInput(new StringReader(mXmlContent));
                } catch (XmlPullParserException e) {
                    error(e.getLocalizedMessage());
                    return;
                }

                int eventType = 0;
                try {
                    eventType = xpp.getEventType();
                } catch (XmlPullParserException e) {
                    error(e.getLocalizedMessage());
                    return;
                }

                // Synthetic root at depth 0 whose first child becomes the document element.
                mRoot = new XmlElement(null, "XML", 0, "root");
                XmlElement mCurrentElement = mRoot;
                while (true) {
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        // Input comes from a Reader, for which a pull parser reports no encoding,
                        // so this normally falls back to UTF-8.
                        encoding = xpp.getInputEncoding();
                        if (encoding == null) {
                            encoding = "UTF-8";
                        }
                        hideProgress();
                        // Only the root's first child, the document element, is checked for a
                        // style attribute. Attribute names were lowercased when stored, so STYLE
                        // or Style also match.
                        if (mRoot.childs.get(0) != null) {
                            if (mRoot.childs.get(0).attributes != null) {
                                final String style = mRoot.childs.get(0).attributes.get("style");
                                if (style != null) {
                                    mWindowStyle = style;
                                }
                            }
                        }
                        // Adds a single fixed image frame as the cartoon content.
                        final CartoonInterface car = new CartoonInterface() {
                            @Override
                            public ArrayList<CartoonUnit> getUnits(CartoonView cartoonView) {
                                final CartoonUnit unit = new CartoonUnit();
                                unit.bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.attention);
                                unit.paint = null;
                                unit.srcRect = null;
                                // Fixed target from (200, 100) to (300, 200), a 100 by 100 area,
                                // whatever the document contains.
                                unit.targetRect = new Rect(200, 100, 300, 200);
                                final ArrayList<CartoonUnit> frames = new ArrayList<CartoonUnit>();
                                frames.add(unit);
                                return frames;
                            }
                        };
                        mCartoons.add(car);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AnimDialog(AnimParser.this);
                            }
                        });
                        break;
                    }
                    if (eventType == XmlPullParser.START_TAG) {
                        // Tag and attribute names are lowercased so lookups such as "style" ignore
                        // case. Each new element is attached to the current one and becomes the
                        // current one until its end tag.
                        final String tagName = xpp.getName().toLowerCase();
                        final XmlElement element = new XmlElement(mCurrentElement, tagName, mCurrentElement.depth + 1, "tag");
                        depth = Math.max(depth, mCurrentElement.depth + 1);
                        final int attributeCount = xpp.getAttributeCount();
                        for (int i = 0; i < attributeCount; i++) {
                            final String key = xpp.getAttributeName(i);
                            final String value = xpp.getAttributeValue(i);
                            element.addAttribute(key.toLowerCase(), value);
                        }
                        mCurrentElement.addChild(element);
                        mCurrentElement = element;
                    } else if (eventType == XmlPullParser.END_TAG) {
                        mCurrentElement = mCurrentElement.parent;
                    }
                    try {
                        // nextToken also returns text, comments and other tokens, which fall
                        // through both checks and are skipped. A parse failure reports an error
                        // and ends the loop, so no dialog opens.
                        eventType = xpp.nextToken();
                    } catch (Exception e) {
                        error(e.getLocalizedMessage());
                        break;
                    }
                }
            }
        }.start();
    }

    private XmlElement mRoot = null;

    /**
     * A new StyleSheet is built on each call from the defaults followed by the document style, for
     * example the defaults plus "window-auto-hide:3;".
     */
    public StyleSheet getWindowStyleSheet() {
        return new StyleSheet(context).parseStyle(DEFAULT_STYLE + mWindowStyle);
    }

    /**
     * Adds every collected cartoon to the view in insertion order; with none collected the view is
     * left unchanged.
     */
    public void addToCartoonView(final CartoonView cartoonView) {
        if (mCartoons == null || mCartoons.size() == 0) {
            return;
        }
        for (int i = 0; i < mCartoons.size(); i++) {
            cartoonView.add(mCartoons.get(i));
        }
    }
}
