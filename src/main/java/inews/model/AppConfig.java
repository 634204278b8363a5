package inews.model;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The parsed config document (DataSource.init). Addresses are absolute except supplementURL,
 * pdfRoot and articlesURL, which stay as the config gives them.
 */
public class AppConfig {

	/** The purchase server's last answer (JSON text), set by DataSource.initPurchases. */
	public static Object globalPurchase_object;

	public String defaultadweb, baseURL, mode, ecmsTenantName, newsStandBaseURL, newsStandLedColor,
			globalPurchaseServer, supplementURL, pdfRoot, articlesURL;
	public SimpleDateFormat sdf_publication_date;
	public boolean centerVertical, epaperStatistics, purchaseEnabled, globalPurchase_enabled;
	public List<Edition> editions;

	public static class Edition {
		public String name, title;
	}

	public static class FontInf {
		public String name;
		public float sizePixels;
		public int color;
		public boolean bold;

		public void applyTo(TextView tv, boolean withColor) {
			tv.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePixels);
			if (withColor)
				tv.setTextColor(color);
		}
	}
}
