package inews;

import android.content.Context;
import android.view.View;

import cz.galrirex.inewshd.MainActivity;

import inews.model.PDFTitle;

/**
 * Base of inews.build.BuildInfo. MainActivity creates the BuildInfo and sets activity.
 */
public abstract class AbstractBuildInfo {

    public MainActivity activity;

    public abstract MainActivity.ABuild getBuild();

    public abstract Object getProp(String prop);

    public abstract boolean isFreeEdition(PDFTitle.PublicationDate pdate);

    public abstract int getInt(String key);

    public abstract void applyCorners(MainActivity activity, View v);

    public abstract void hookInfoBanners();

    public abstract int getColor(String key);

    public abstract int getHeaderPanelHeight();

    public abstract float getNavbarTextSize();

    /** The string resource named key, or null when there is none. */
    public String getString(Context ctx, String key) {
        int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
        return id == 0 ? null : ctx.getString(id);
    }
}
