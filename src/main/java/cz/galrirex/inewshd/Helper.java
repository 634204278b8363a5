package cz.galrirex.inewshd;

import inews.model.QueryData;

public class Helper {

    /** The image cache key of url: the url itself. */
    public static String getImageKey(String url) {
        return url;
    }

    /** The image cache key of the article's image; both kinds of box image share it. */
    public static String getImageKey(QueryData qd, boolean boxImage) {
        return getImageKey(qd.getImageUrl());
    }
}
