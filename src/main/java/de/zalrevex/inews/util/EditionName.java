package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Xml;

/** {@code <issue id/>}: an edition a feed entry belongs to. */
@Xml(name = "issue")
public class EditionName {
    @Attribute
    public String id;
}
