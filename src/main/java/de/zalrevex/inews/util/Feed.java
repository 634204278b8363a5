package de.zalrevex.inews.util;

import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

/** Root of the supplements feed: {@code <feed><entry>...</entry>...</feed>}. */
@Xml(name = "feed")
public class Feed {
    @Element
    public List<Entry> entries;
}
