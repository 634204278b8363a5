/*
 * TikXml mapping of one feed entry: its name and published text as strings, with every link and
 * issue element gathered into lists.
 */
package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.PropertyElement;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

/**
 * {@code <entry><name/><published/><link rel href/>...<issue id/>...</entry>}; published is an
 * xsd dateTime.
 */
@Xml(name = "entry")
public class Entry {
    @PropertyElement
    public String name;
    /**
     * Kept as raw text; getXsdDateTime2Date converts it.
     */
    @PropertyElement(name = "published")
    public String publishingDate;
    @Element
    public List<Link> links;
    @Element
    public List<EditionName> issues;
}
