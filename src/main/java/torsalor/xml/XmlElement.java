/*
 * Each element records its parent, depth and a type string at creation. Attributes stay null until
 * the first addAttribute, and children keep the order they were added.
 */
package torsalor.xml;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One node of an XML tree built from XmlPullParser events.
 */
public class XmlElement {

	public final XmlElement parent;
	public final String name;
	public final int depth;
	public final String type;
	public HashMap<String, String> attributes = null;
	public final ArrayList<XmlElement> childs = new ArrayList<XmlElement>();

	public XmlElement(XmlElement parent, String name, int depth, String type) {
		this.parent = parent;
		this.name = name;
		this.depth = depth;
		this.type = type;
	}

	public void addAttribute(String key, String value) {
		if (attributes == null) attributes = new HashMap<String, String>();
		// A repeated key replaces the earlier value.
		attributes.put(key, value);
	}

	public void addChild(XmlElement child) {
		childs.add(child);
	}
}
