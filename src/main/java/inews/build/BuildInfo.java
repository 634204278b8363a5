/*
 * Supplies the build-specific answers for AbstractBuildInfo: the build kind, a fixed encoded
 * property, colors and sizes read from this app's resources through the inherited activity, and
 * social keys from static fields. Most other hooks return constants or do nothing. Resource
 * lookups need the activity to be set and, for the header height, its layout to have run.
 */
package inews.build;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import cz.galrirex.inewshd.MainActivity;

import de.privara.newsplus.R;

import inews.AbstractBuildInfo;
import inews.model.PDFTitle;

/**
 * This class contains information related to build, such as username, password, api keys...
 *
 */
public class BuildInfo extends AbstractBuildInfo {

    @Override
    public MainActivity.ABuild getBuild() {
        return MainActivity.ABuild.BOY;
    }

    @Override
    public Object getProp(String prop) {
        // Returns Boolean true when prop is the "enc" literal; otherwise it returns the fixed
        // encoded string below.
        if (prop == "enc")
            return true;
        return "c56Rmb9p7VENdNas97jY6Ii32GiRYandhpLc31sU13QOJ0AOpf5Kc0h4uPLE6H9zJ6RoKGdD7pVOTfW4JaDU2EXzEDBjK8fSFFBB+o1cKFY3ZBduYNlahp9simF0QdUMHuYQgOiGnfhDE4ethtHP+ef9Qb5dybA8wC9Zj07A3QLz7AoueyfRWJ8zHGBR57lOIG1MKI0xZrNdV2Hw5im+Swkp+TrjsxWqZOLIK16avo+g5QeiB9omqB9JMYXeEowjRiCOg/+R53njil8H8pWa8D9jUnTi19OpyWZ1jlo3fG7eyaLylhncGTcji4U+M76QJ+aSp7heMLBGXmS7aYk760hCM05siuu5PxqGx/NVCrqKKn5zhiJjy/v5C3FAhY3D8vrRogCh2l6s/e3yRtuy2is6T6D1Tn4FGLurq3Qx8D/PXpRAiVApg4C/GHW2KvexqdNi2ynKrZ6Wg9Dv2G0L6Exe17RpkpuCaUBT28bLVCAJT5u1spZBWoJiBprComDwiGPbWipinWmcaG3utxg/dQmgI273djQiQGshUeEi+yYZS92o5n7OYIunFSuYErLDUjRNFpvMQ+uBtF/5GyCbnw==";
    }

    @Override
    public boolean isFreeEdition(PDFTitle.PublicationDate pdate) {
        return false;
    }

    @Override
    public int getInt(String key) {
        return 0;
    }

    @Override
    public void applyCorners(MainActivity activity, View v) {

    }

    @Override
    public void hookInfoBanners() {

    }

    @Override
    public int getColor(String key) {
        // Two nav-text keys map to colors from this app's resources; every other key falls back to
        // black.
        if (key == "c_navtext") {
            return activity.getResources().getColor(R.color.color_nav_text);
        } else if (key == "c_navtext2") {
            return activity.getResources().getColor(R.color.color_nav_text_selected);
        }
        return Color.BLACK;
    }

    @Override
    public String getString(Context ctx, String key) {
        // Keys "3", "4" and "5" answer from the static fields below; others go to the superclass
        // lookup.
        if (key == "3")
            return _FACEBOOK_APP_ID;
        else if (key == "4")
            return _TWITTER_OAUTH_KEY;
        else if (key == "5")
            return _TWITTER_SECRET_KEY;
        return super.getString(ctx, key);
    }

    @Override
    public int getHeaderPanelHeight() {
        // Reads the view's laid-out height, which is 0 until layout has run.
        return activity.findViewById(R.id.imgtopbar_bg).getHeight();
    }

    @Override
    public float getNavbarTextSize() {
        // The dimension's pixel size, rounded to a whole pixel and returned as a float.
        return activity.getResources().getDimensionPixelSize(R.dimen.hst_navbar_text);
    }

    // Facebook application id
    public static String _FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

    // keys for twitter
    public static String _TWITTER_OAUTH_KEY = "YOUR_TWITTER_OAUTH_KEY";
    public static String _TWITTER_SECRET_KEY = "YOUR_TWITTER_SECRET_KEY";

    public void postLaunchUIHooks() {

    }
}
