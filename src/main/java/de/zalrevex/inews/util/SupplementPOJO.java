package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

/**
 * {@code <supplement uuid name publishingDate dateFrom dateTo previewUrl contentUrl priority>}
 * holding its {@code <salesEdition>} elements; dates as yyyy-MM-dd'T'HH:mm:ss.SSSZ.
 */
@Xml(name = "supplement")
public class SupplementPOJO {
    @Attribute
    public String uuid;
    @Attribute
    public String name;
    @Attribute
    public String publishingDate;
    @Attribute
    public String dateFrom;
    @Attribute
    public String dateTo;
    @Attribute
    public String previewUrl;
    @Attribute
    public String contentUrl;
    @Attribute
    public int priority;
    @Element
    public List<SalesEdition> salesEditions;
}
