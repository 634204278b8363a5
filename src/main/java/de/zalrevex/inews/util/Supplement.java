package de.zalrevex.inews.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One supplement, either a SUPPLEMENTS row (issue = its edition) or a feed entry (issues = the
 * editions it belongs to). Times are epoch milliseconds.
 */
public class Supplement {
    public String uuid;
    public String issue;
    public String name;
    public long dateFrom;
    public long dateTo;
    public Date publishingDate;
    public long publicationFrom;
    public long publicationTo;
    public String previewUrl;
    public String contentUrl;
    public int priority;
    public List<String> issues = new ArrayList<String>();
}
