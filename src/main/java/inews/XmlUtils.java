package inews;

import org.w3c.dom.Element;

public class XmlUtils {

    /** The attribute's value, or null when the element has no such attribute. */
    public static String getAttribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
