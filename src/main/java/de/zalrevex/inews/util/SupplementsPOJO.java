package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

/** Root of the daily supplements document: {@code <supplements><supplement .../>...</supplements>}. */
@Xml(name = "supplements")
public class SupplementsPOJO {
    @Element
    public List<SupplementPOJO> supplements;
}
