package de.valdezo.advertising;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import inews.model.AppConfig;

/**
 * The MillennialMedia (adtech) ad network can't be had for this app, so getBanner answers a plain
 * banner view naming the placement instead of a served ad.
 */
public class MillennialMedia {

    public MillennialMedia(AppConfig config) {
    }

    public View getBanner(Context context, String placementID, int refreshRate) {
        TextView banner = new TextView(context);
        banner.setText("Ad: " + placementID);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.DKGRAY);
        banner.setBackgroundColor(Color.LTGRAY);
        return banner;
    }
}
