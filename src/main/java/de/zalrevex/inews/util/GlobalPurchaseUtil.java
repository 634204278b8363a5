package de.zalrevex.inews.util;

import android.content.Context;
import android.content.SharedPreferences;

import inews.model.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Newsstand settings and the global purchase server's answer.
 * The answer of a purchase check is JSON: {"result":"ok","paid":["<edition>", ...]}. An edition in
 * "paid" is paid for every publication date; any other answer (a refusal, " " after a network
 * error, null) pays for nothing.
 */
public class GlobalPurchaseUtil {

    /** The newsstand settings, kept in the "" preferences under the field names. */
    public static class NewsstandConfig {
        public boolean active;
        public boolean wifi;
        public boolean mobile;
        public boolean roaming;
        public boolean bluetooth;
        public String preferedEditionId;
    }

    public static NewsstandConfig getNewsstandConfig(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("", Context.MODE_PRIVATE);
        NewsstandConfig nc = new NewsstandConfig();
        nc.active = prefs.getBoolean("active", true);
        nc.wifi = prefs.getBoolean("wifi", true);
        nc.mobile = prefs.getBoolean("mobile", true);
        nc.roaming = prefs.getBoolean("roaming", false);
        nc.bluetooth = prefs.getBoolean("bluetooth", false);
        nc.preferedEditionId = prefs.getString("preferedEditionId", "");
        return nc;
    }

    public static Date getActualDate() {
        return new Date();
    }

    /** The editions the purchase server's last answer (AppConfig.globalPurchase_object) pays for. */
    public static List<String> getActivePurchasedEditions(Date pubDate, Date now) {
        return getPaidEditions(AppConfig.globalPurchase_object);
    }

    /** Whether the given answer pays for the edition. */
    public static boolean checkPurchase(Object answer, String edition, Date pubDate, Date now) {
        return getPaidEditions(answer).contains(edition);
    }

    private static List<String> getPaidEditions(Object answer) {
        List<String> editions = new ArrayList<>();
        if (answer == null)
            return editions;
        try {
            JSONArray paid = new JSONObject(answer.toString()).optJSONArray("paid");
            for (int i = 0; paid != null && i < paid.length(); i++)
                editions.add(paid.getString(i));
        } catch (JSONException e) {
            LogUtils.i("purchase answer without paid editions: " + answer);
        }
        return editions;
    }
}
