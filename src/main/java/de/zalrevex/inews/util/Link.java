package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Xml;

/** {@code <link rel href/>} of a feed entry ("alternate" = content, "enclosure" = preview). */
@Xml(name = "link")
public class Link {
    @Attribute
    public String rel;
    @Attribute
    public String href;
}
