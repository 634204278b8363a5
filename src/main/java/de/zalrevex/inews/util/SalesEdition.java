package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Xml;

/** {@code <salesEdition edition publicationFrom publicationTo/>} inside a supplement. */
@Xml(name = "salesEdition")
public class SalesEdition {
    @Attribute
    public String edition;
    @Attribute
    public String publicationFrom;
    @Attribute
    public String publicationTo;
}
