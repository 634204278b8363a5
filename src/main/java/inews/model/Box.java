/*
 * Builds the on-screen views for one box of dynamic content. fillLayout walks the box's items and
 * creates a view for each one, according to its type: a text view, image, web view, ad view, PDF
 * cover or swipeable gallery. It places each view inside the given RelativeLayout, using sizes
 * scaled to the screen, and fills it from the box's QueryData. Images come from MainActivity's
 * bitmap cache or are fetched by ImageLoadingTask. Clicks on text, image and PDF views pass
 * through MainActivity.generateSingleClicks and go to the IActionDelegate stored by fillLayout, so
 * fillLayout must run before any of those clicks arrive.
 */
package inews.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.adnuntius.android.sdk.AdnuntiusAdWebView;
import com.adnuntius.android.sdk.CompletionHandler;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import cz.galrirex.inewshd.EllipsizingTextView;
import cz.galrirex.inewshd.Helper;
import cz.galrirex.inewshd.IActionDelegate;
import cz.galrirex.inewshd.IDebug;
import cz.galrirex.inewshd.ImageLoadingTask;
import cz.galrirex.inewshd.ImageViewActivity;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.PDFManager;
import cz.galrirex.inewshd.R;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GlobalPurchaseUtil;
import de.zalrevex.inews.util.GlobalPurchaseUtil.NewsstandConfig;
import de.zalrevex.inews.util.GoogleAnalyticsUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;
import de.zalrevex.inews.util.MeteredPaywallUtil.MeteredPaywallRight;
import de.zalrevex.inews.view.AutoCropImageView;
import de.valdezo.advertising.MillennialMedia;

import inews.model.AppConfig.Edition;
import inews.model.Item.ItemType;
import inews.model.PDFTitle.MediaNode;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A box is a configured region holding a list of items. It also serves as the click listener for
 * its own text views, reading the clicked Item back from each view's tag.
 */
public class Box implements ModelConst, IDebug, View.OnClickListener, Cloneable
{
	/**
	 * Time in milliseconds of the last touch event seen by any gallery. Because the field is
	 * static, it is shared by every Box and is updated on every intercepted and dispatched gallery
	 * event.
	 */
	public static long		lastGalleryTouch;

	public String			bgImageUrl, name,querySection,refpageName,freetextFontSpecStr, freetextLabel;
	/**
	 * Article data shown by the box. Null or QueryData.NO_DATA counts as no data in hasData, and
	 * most text filling, image loading and click wiring is skipped then.
	 */
	public QueryData 		boxData;
	public int				queryResultRow, queryPriority,queryMax,queryIndex;
	public Size				size;
	public double			alpha;
	public int				bgColor,freetextSize,freetextColor;
	public AppConfig.FontInf	font_2;
	
	/**
	 * Items are drawn in list order, and each view is added to the parent after the previous one,
	 * so later items draw above earlier ones.
	 */
	public List<Item> items;
	
	public boolean			invalid;
	
	/**
	 * Receiver of article and PDF clicks. Each fillLayout call sets it, so a box filled twice
	 * reports to the latest delegate.
	 */
	public IActionDelegate delegate;

	/* klonovaci metoda pro Boxy*/
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy: reference fields such as items, boxData and size are
		// shared with the original, so changing an item through the copy also changes it here.
		return super.clone();
	}

	/**
	 * Returns a clone, or null if cloning throws. Because the class implements Cloneable,
	 * Object.clone does not throw for it.
	 */
	public Box getCopy()
	{
		try {
			return (Box)clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean hasData() {
		// NO_DATA is compared by identity, so only that sentinel instance counts as empty.
		return boxData != null && boxData != QueryData.NO_DATA;
	}
	
	/**
	 * Adds one view per drawable item to screenContent; screenWidth and screenHeight scale every
	 * item's Size. queryData supplies the image URL test for text boxes, the rights type for icons
	 * and the gallery media, while boxData supplies titles, summaries and article images. Ad views
	 * are built only while the showAds preference, which defaults to true, is on. Items that match
	 * no branch, including ads with showAds off and images without a URL, are logged as skipped.
	 */
	public void fillLayout(RelativeLayout screenContent, MainActivity act, int screenWidth, 
			int screenHeight, QueryData queryData, IActionDelegate delegate)
	{					
		
		// Read once per call. While offline, web items and adweb items (the latter only with
		// showAds on) get a placeholder page instead of loading their URLs.
		boolean netOnline = AndroidUtils.isNetworkConnected(act);
		
		// Resource integer passed on to QueryData.getArticleTitle and getArticleSummary for text
		// boxes.
		int replaceBookmarkSummary = act.getResources().getInteger(R.integer.replace_bookmark_title);
		
		this.delegate = delegate;

		// -1 means no limit, because maxLines is applied only when the value is above zero. The
		// real limits are read only in phone layout.
		int max_title = -1;
		int max_summary = -1;
		if (MainActivity.PHONE_LAYOUT) {
			max_title = act.getResources().getInteger(R.integer.dyn_content_title_maxlines);
			max_summary = act.getResources().getInteger(R.integer.dyn_content_summary_maxlines);
		}
		
		for (Item item: this.items) 
		{
			
			// Each item has its own try block, so an exception while building one view is logged
			// at the end of the loop body and the remaining items are still drawn.
			try {
				/* v pripade chybejiciho pripojeni do zeminy zobrazujeme textovy nebo jiny web komponent s URL "defaultadweb" z configu */
				if (netOnline == false && (item.type == ItemType.web || (item.type == ItemType.adweb
						&& act.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("showAds", true)))) {
					
					// Offline placeholder: JavaScript is off, and no WebViewClient or touch
					// tracking is attached. The HTML comes from the config's defaultadweb string
					// rather than from the item's URL.
					WebView t = new WebView(act);
					final WebSettings webSettings = t.getSettings();
					webSettings.setBuiltInZoomControls(false);
					webSettings.setJavaScriptEnabled(false);
					webSettings.setSupportMultipleWindows(false);
					webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
					webSettings.setLoadsImagesAutomatically(true);
					webSettings.setDomStorageEnabled(true);
					webSettings.setLoadWithOverviewMode(true);
					webSettings.setUseWideViewPort(true);
					t.loadData(act.getDataSource().getConfig().defaultadweb, "text/html; charset=utf-8", null);

					Log.d("Box", "fillLayout() t.loadData() url: " + act.getDataSource().getConfig().defaultadweb);
					// percentizeSelf turns the item's Size into x, y, w and h for this screen. x
					// and y become translations, and w and h become the layout size, truncated to
					// int.
					Size s = item.size.percentizeSelf(screenWidth, screenHeight);
					
					t.setTranslationX((float)s.x);
					t.setTranslationY((float)s.y);
					
					LayoutParams lp = new LayoutParams((int)s.w, (int)s.h);
					screenContent.addView(t, lp);
				} else {
					if (item.type == ItemType.icon){
						// Only an icon whose dataSource is rightsIcon is drawn, and only while the
						// metered paywall model is on. Any other icon item adds no view and is not
						// logged.
						if (item.dataSource.equals("rightsIcon") && MeteredPaywallUtil.meteredPaywallConfigData.metered_paywall_model)
						{
							
							MeteredPaywallRight r = MeteredPaywallUtil.meteredPaywallConfigData.meteredPaywallRights.get(queryData.rightType.toString());
							
							// The right is looked up by the string form of queryData.rightType.
							// Without an icon URL for that right, no view is added.
							if (CommonUtils.notEmpty(r.iconUrl))
							{
								AutoCropImageView view ;
								Size s = item.size.percentizeSelf(screenWidth, screenHeight);
								if (MainActivity.PHONE_LAYOUT) 
									view = new AutoCropImageView(act);
								else 
									view = new AutoCropImageView(act);
								
								// Phone layout crops the image to fill the box, while tablet
								// layout stretches the bitmap to the exact box size.
								ScaleType scale = (MainActivity.PHONE_LAYOUT) ? ScaleType.CENTER_CROP : ScaleType.FIT_XY;
									
								view.setScaleType(scale);
								
								int bg = item.bgColor;
								
								// An alpha below 1 replaces the colour's own alpha: for alpha 0.5
								// the channel becomes (int)127.5 = 127, while red, green and blue
								// are kept. An alpha of 1 or more leaves bgColor untouched,
								// including its own alpha.
								if (item.alpha < 1.0)
									bg = Color.argb((int)(item.alpha*255.0), Color.red(bg), Color.green(bg), Color.blue(bg));
								view.setBackgroundColor(bg);

								view.setTranslationX((float)s.x);
								view.setTranslationY((float)s.y);
								
								LayoutParams lp = new LayoutParams((int)s.w, (int)s.h);
								screenContent.addView(view, lp);
								// The view is placed even without data, but its bitmap is set or
								// fetched only when hasData is true. The icon URL is first
								// resolved through the data source's makeUrl.
								if (hasData()) {
									String url = MainActivity.instance.getDataSource().makeUrl(r.iconUrl);
									
									String cacheKey = Helper.getImageKey(url);
									
									Bitmap cachedImage = MainActivity.getCachedImage(cacheKey);
									
									if (cachedImage != null)
										view.setImageBitmap(cachedImage);									
									else {
										LogUtils.v("loading right.iconUrl for cachekey "+cacheKey);										
										// On a cache miss the view stays empty until
										// ImageLoadingTask, given the view, the delegate's context
										// ID, the URL and the cache key, sets the bitmap.
										new ImageLoadingTask(view, delegate.getContextID()).executeNowOrLater(url, cacheKey);
									}
								}
							}
							
						}
					}	
					
					else if (item.type == ItemType.freetext) {

						// Free text comes from item.freetextText, not from boxData, so it is shown
						// even when the box has no data. It gets no click listener.
						AppCompatTextView tv = new AppCompatTextView(act);

						try {
							Log.d("Box", "load thisItem.type: " + item.type);
						} catch (Exception ex) {
						}

						int bgcolor = item.bgColor;
						if (item.alpha < 1.0)
							bgcolor = Color.argb((int) (item.alpha * 255.0), Color.red(bgcolor), Color.green(bgcolor), Color.blue(bgcolor));
						tv.setBackgroundColor(bgcolor);

						item.font.applyTo(tv, true);
						// Alignment 0 is left, 1 is centred and any other value is right; all
						// three are vertically centred.
						tv.setGravity(item.alignment == 0 ? Gravity.LEFT | Gravity.CENTER_VERTICAL
								: (item.alignment == 1 ? Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL));
						// Unit code 1 is TypedValue.COMPLEX_UNIT_DIP, so autosizing runs between
						// 12 and the font's sizePixels value, both read as dp, in steps of 1.
						if (act.getResources().getInteger(R.integer.autosizing_text) == 1) {
							TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 12,
									(int) item.font.sizePixels, 1, 1);
						}

						Size s = item.size.percentizeSelf(screenWidth, screenHeight);
						tv.setSingleLine(false);
						tv.setEllipsize(TextUtils.TruncateAt.END);
						if (item.freetextText != null)
							tv.setText(Html.fromHtml(item.freetextText));

						tv.setTranslationX((float) s.x);
						tv.setTranslationY((float) s.y);
						LayoutParams lp = new LayoutParams((int) s.w, (int) s.h);
						screenContent.addView(tv, lp);

					} else if (item.type == ItemType.textbox) {

						// Title items are recognised by a dataSource of "title" in any case, or
						// exactly "headline". A null title skips the whole item, so no view is
						// added for it.
						boolean isTitle = false;

							if (item.dataSource != null && ("title".equals(item.dataSource.toLowerCase()) || "headline".equals(item.dataSource))) {
								if (boxData.getTitle() == null) {
									LogUtils.i("Title is null");
									continue;
								}
								LogUtils.i("Title:"+boxData.getTitle().trim());
								// The parsed title is also stored on the parent layout under
								// tag_debug_text.
								screenContent.setTag(R.id.tag_debug_text, Html.fromHtml(boxData.getTitle().trim()));
								isTitle = true;
							}
							EllipsizingTextView ll = new EllipsizingTextView(act);

							int bgcolor = item.bgColor;
							if (item.alpha < 1.0)
								bgcolor = Color.argb((int) (item.alpha * 255.0), Color.red(bgcolor), Color.green(bgcolor), Color.blue(bgcolor));
							ll.setBackgroundColor(bgcolor);
							ll.setGravity(item.alignment == 0 ? Gravity.LEFT | Gravity.CENTER_VERTICAL
									: (item.alignment == 1 ? Gravity.CENTER_HORIZONTAL
									| Gravity.CENTER_VERTICAL : Gravity.RIGHT | Gravity.CENTER_VERTICAL));

							item.font.applyTo(ll, true);
							if (act.getResources().getInteger(R.integer.autosizing_text) == 1) {
								TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(ll, 12,
										(int) item.font.sizePixels, 1, 1);
							}

							// Font names are matched by lowercase substring to bundled font
							// resources. The bold test is case-sensitive: it checks "Bold" for the
							// first two families and lowercase "bold" for the other two. A name
							// that matches none keeps the typeface set by applyTo.
							if (item.font.name != null && item.font.name.toLowerCase().contains("_enabkvwnmkg")) {
								if (item.font.name.contains("Bold")) {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font._enabkvwnmkg),
											Typeface.BOLD);
								} else {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font._enabkvwnmkg));
								}
							}
							else if (item.font.name != null && item.font.name.toLowerCase().contains("hx2iutkyw6iz")) {
								if (item.font.name.contains("Bold")) {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font.hx2iutkyw6iz),
											Typeface.BOLD);
								} else {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font.hx2iutkyw6iz));
								}
							}
							else if (item.font.name != null && item.font.name.toLowerCase().contains("josefinsans")) {
								if (item.font.name.contains("bold")) {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font.josefinsans_bold),
											Typeface.BOLD);
								} else {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font.josefinsans_regular));
								}
							}
							else if (item.font.name != null && item.font.name.toLowerCase().contains("roboto")) {
								if (item.font.name.contains("bold")) {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font.roboto_bold),
											Typeface.BOLD);
								} else {
									ll.setTypeface(ResourcesCompat.getFont(act, R.font.roboto_regular));
								}
							}

							// A text box uses size when the query has an image URL and
							// size_no_image otherwise, so the text can take the space of a missing
							// picture.
							Size s = CommonUtils.notEmpty(queryData.imageURL) ?item.size : item.size_no_image;
							s = s.percentizeSelf(screenWidth, screenHeight);

							LayoutParams lp = new LayoutParams((int) s.w, (int) s.h);
							ll.setLayoutParams(lp);

							ll.setTranslationX((float) s.x);
							ll.setTranslationY((float) s.y);
							screenContent.addView(ll);
							// Without data, the text view is added empty and cannot be clicked.
							// Each filled variant stores its Item as the view tag, which onClick
							// reads back.
							if (hasData()) {
								if (isTitle) {
									ll.setText(Html.fromHtml(QueryData.getArticleTitle(boxData,
											replaceBookmarkSummary).trim()));
									ll.setOnClickListener(this);
									ll.setTag(item);
									ll.setContentDescription("articleText");
									if (max_title > 0)
										ll.setMaxLines(max_title);
								} else {
									// The summary, subtitle and publdate dataSources are compared
									// in lowercase. A text box with any other dataSource stays
									// empty and cannot be clicked.
									if (item.dataSource != null
											&& "summary".equals(item.dataSource.toLowerCase())) {
										ll.setText(Html.fromHtml(QueryData.getArticleSummary(boxData,
												replaceBookmarkSummary).trim()));
										ll.setOnClickListener(this);
										ll.setTag(item);
										ll.setContentDescription("articleText");
										if (max_summary > 0)
											ll.setMaxLines(max_summary);
									}
									if (item.dataSource != null
											&& "subtitle".equals(item.dataSource.toLowerCase())) {
										ll.setText(Html.fromHtml(boxData
												.getImageSubtitle().trim()));
										ll.setOnClickListener(this);
										ll.setTag(item);
										ll.setContentDescription("articleText");
									}
									if (item.dataSource != null
											&& "publdate".equals(item.dataSource.toLowerCase())) {
										ll.setText(MainActivity.instance.getAppConf().sdf_publication_date
												.format(boxData.publicationDate));
										ll.setOnClickListener(this);
										ll.setTag(item);
										ll.setContentDescription("articleText");
									}
								}
							}

					} else if (item.type == ItemType.adnuntius
							&& act.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("showAds", true)) {
						// Both the item type and the provider string must match. The placement id
						// goes into the JSON request body as auId. The view is added without
						// layout params or translations, so the item's Size is not applied to it.
						if (item.provider.equals("adnuntius")) {
							AdnuntiusAdWebView adView = new AdnuntiusAdWebView(MainActivity.instance);
							adView.loadFromApi("{\"adUnits\": [{\"auId\": \"" + item.placementID + "\", \"kv\": [{\"version\":\"10\"}]}]}", new CompletionHandler() {
								@Override
								public void onComplete(int i) {

									Log.d("Adnuntius", "Tablet Completed ad: " + i);

								}

								@Override
								public void onFailure(String s) {

									Log.d("Adnuntius", "Tablet Failure: " + s);

								}
							});
							screenContent.addView(adView);
						}
					} else if (item.type == ItemType.adtech
							&& act.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("showAds", true)) {
						if (item.provider.equals("adtech")) {
							// The banner view comes from MillennialMedia.getBanner with the item's
							// placement id and refresh rate. It is also added without the item's
							// Size.
							MillennialMedia millennial = new MillennialMedia(act.getAppConf());
							screenContent.addView(millennial.getBanner(act, item.placementID, item.refreshRate));
						}
					} else if (item.type == ItemType.web || (item.type == ItemType.adweb
							&& act.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("showAds", true))) {
						// adweb jde zobrazit jen kdyz je ads ON
						
						WebView t = new WebView(act);
						int bgcolor = item.bgColor;
						if (item.alpha < 1.0)
							bgcolor = Color.argb((int) (item.alpha * 255.0), Color.red(bgcolor), Color.green(bgcolor), Color.blue(bgcolor));
						t.setBackgroundColor(bgcolor);
						// Unlike the offline placeholder, the online web view runs JavaScript.
						final WebSettings webSettings = t.getSettings();
						webSettings.setBuiltInZoomControls(false);
						webSettings.setJavaScriptEnabled(true);
						webSettings.setSupportMultipleWindows(false);
						webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
						webSettings.setLoadsImagesAutomatically(true);
						webSettings.setDomStorageEnabled(true);
						webSettings.setLoadWithOverviewMode(true);
						webSettings.setUseWideViewPort(true);

						// With redirect set, every navigation is loaded inside this web view.
						// Otherwise links leave it: below KitKat they open in the external
						// browser, and from KitKat on in the app's internal web view.
						if (item.redirect) {
							t.setWebViewClient(new WebViewClient() {
								@SuppressLint("NewApi")
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									view.loadUrl(url);
									return false;
								}
							});
						} else {
							t.setWebViewClient(new WebViewClient() {
								@SuppressLint("NewApi")
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									if (AndroidUtils.getAndroidVersion() < Build.VERSION_CODES.KITKAT) {
										MainActivity.openExternalWebView(url);
									} else {
										MainActivity.openInternalWebViewx(url, true);
									}
									return true; // then it is not handled by default action
								}
							});
						}
						Size s = item.size.percentizeSelf(screenWidth, screenHeight);

						t.setTranslationX((float) s.x);
						t.setTranslationY((float) s.y);

						LayoutParams lp = new LayoutParams((int) s.w, (int) s.h);
						screenContent.addView(t, lp);

						try {
							Log.d("Box", "load thisItem.type: " + item.type + " url: " + item.dataSource);
						} catch (Exception ex) {
						}

						// For web and adweb items, item.dataSource holds the page URL.
						t.loadUrl(item.dataSource);
						// Analytics hits are throttled per web view and counted on ACTION_DOWN
						// only. A touch more than 3000 ms after the last recorded one sends a hit,
						// a touch under 300 ms is consumed and not recorded, and one in between is
						// recorded without a hit. Example: touches at 0, 1000 and 4100 ms send
						// hits at 0 and at 4100, since 4100 − 1000 = 3100. Returning false lets
						// the page still receive the touch.
						t.setOnTouchListener(new View.OnTouchListener() {
							private long lastSend = 0;

							public boolean onTouch(View arg0, MotionEvent event) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									long now = System.currentTimeMillis();
									if (now - lastSend > 3000) {
										GoogleAnalyticsUtils.sendAdwebHit(act, "adweb-url", item.dataSource);
									} else if (now - lastSend < 300) {
										return true;
									}
									lastSend = now;
								}
								return false;
							}
						});
					} else if (item.type == ItemType.image && CommonUtils.notEmpty(boxData.getImageUrl())) {
							try {
								Log.d("Box", "load thisItem.type: " + item.type + " url: " + boxData.getImageUrl());
							} catch (Exception ex) {
							}

							Size s = item.size.percentizeSelf(screenWidth, screenHeight);
							// With centerVertical set, a plain ImageView is used and center-crops.
							// Without it, an AutoCropImageView is used, center-cropped on phones
							// and stretched to fit on tablets.
							ImageView t = act.getAppConf().centerVertical ? new ImageView(act) : new AutoCropImageView(act);
							ScaleType scale = act.getAppConf().centerVertical || MainActivity.PHONE_LAYOUT ? ScaleType.CENTER_CROP
									: ScaleType.FIT_XY;
							t.setScaleType(scale);

							int bg = item.bgColor;

							if (item.alpha < 1.0)
								bg = Color.argb((int) (item.alpha * 255.0), Color.red(bg), Color.green(bg),
										Color.blue(bg));
							t.setBackgroundColor(bg);

							// The gradient runs from transparent to gradient.color. Only
							// orientation 3 is set explicitly, and gradient.alpha is scaled from
							// 0..1 to 0..255. View.setForeground needs API 23, so on older
							// versions the gradient is layered into the image drawable instead.
							GradientDrawable titlePageGradient = new GradientDrawable();
							if (item.gradient != null && item.gradient.active) {
								titlePageGradient.setColors(new int[]{
												Color.TRANSPARENT, item.gradient.color}
								);
								if (item.gradient.orientation == 3) {
									titlePageGradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
								}
								titlePageGradient.setAlpha((int) (255 *item.gradient.alpha));
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
									t.setForeground(titlePageGradient);
								}
							}
							t.setLayoutParams(new LayoutParams((int) s.w, (int) s.h));
							// Unlike most items, the image is positioned with setX and setY rather
							// than with translations.
							t.setX((float) s.x);
							t.setY((float) s.y);

							// zde je ImageView na parce
							screenContent.addView(t);

							if (hasData()) {
								String url = boxData.getImageUrl();
								// The cache key is derived from boxData itself rather than from
								// the URL string.
								String cacheKey = Helper.getImageKey(boxData,true);

								Bitmap cachedImage = MainActivity.getCachedImage(cacheKey);

								if (cachedImage != null) {
									t.setImageBitmap(cachedImage);
									// On API 22 and below, the cached bitmap and the gradient are
									// combined into one LayerDrawable.
									if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
										t.setImageDrawable(new LayerDrawable(new Drawable[]{t.getDrawable()
												, titlePageGradient}));
									}
								} else {
									LogUtils.v("loading box image for cachekey " + cacheKey);
									new ImageLoadingTask(t, delegate.getContextID()).executeNowOrLater(url, cacheKey);
									if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
										// The bitmap arrives later from ImageLoadingTask, so the
										// gradient is added once, on the first layout change with
										// a drawable present.
										t.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
											@Override
											public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
												ImageView realImageView = (ImageView) v;
												if (realImageView.getDrawable() != null && titlePageGradient != null) {
													realImageView.setImageDrawable(new LayerDrawable(new Drawable[]{realImageView.getDrawable()
															, titlePageGradient}));
													// Removing the listener keeps later layout passes
													// from wrapping the LayerDrawable a second time.
													v.removeOnLayoutChangeListener(this);
												}
											}
										});
									}
								}

								// Image clicks go straight to articleClicked with this box, the
								// item and boxData. They sit behind the same 1500 ms
								// dynamicContent click filter as the text views.
								t.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (!MainActivity.generateSingleClicks("dynamicContent", 1500L)) {
											return;
										}

										delegate.articleClicked(Box.this, item, boxData);
									}
								});
							}
					} else if (item.type == ItemType.pdf || item.type == ItemType.PDF) {
						// The PDF cover is shown whether or not the box has data. Its edition
						// starts as the data source's newest PDF edition.
						ImageView t = new ImageView(act);
						{
							int bg = item.bgColor;
							if (item.alpha < 1.0)
								bg = Color.argb((int) (item.alpha * 255.0), Color.red(bg), Color.green(bg), Color.blue(bg));
							t.setBackgroundColor(bg);
							Size s = item.size.percentizeSelf(screenWidth, screenHeight);
							t.setTranslationX((float) s.x);
							t.setTranslationY((float) s.y);
							LayoutParams lp = new LayoutParams((int) s.w, (int) s.h);
							screenContent.addView(t, lp);

							PDFManager manager = act.getPdfManager();

							try {
								PDFEdition preferedEdition = act.getDataSource().getPDFNewestEdition();
								{ /* select preferedEdition */
									// Chooses among the editions of the newest edition's
									// publication date: the newsstand's preferedEditionId when it
									// is set, otherwise the name of the first edition in the app
									// config. If no name matches, the newest edition is kept.
									NewsstandConfig newsstandConfig = GlobalPurchaseUtil.getNewsstandConfig(act);
									if (preferedEdition != null) {
										PDFEdition preferedEditionTmp = null;
										PublicationDate publicationDate = preferedEdition.getOwner();
										if (CommonUtils.notEmpty(newsstandConfig.preferedEditionId)) {
											for (PDFEdition e : publicationDate.editions) {
												if (e.name.equals(newsstandConfig.preferedEditionId)) {
													preferedEditionTmp = e;
													break;
												}
											}
										} else {
											Edition confEdition = act.getAppConf().editions.get(0);
											for (PDFEdition e : publicationDate.editions) {
												if (e.name.equals(confEdition.name)) {
													preferedEditionTmp = e;
													break;
												}
											}
										}
										if (preferedEditionTmp != null)
											preferedEdition = preferedEditionTmp;
									}
								}
								PDFEdition edition = preferedEdition;

								// Tablets use size code 1 with the medium preview, and phones use
								// code 0 with the small preview. The same code is used for both
								// the cache lookup and the loader.
								int size = 1; /* large */
								String url = edition.getPreviewMedium();
								if (MainActivity.PHONE_LAYOUT) {
									size = 0; /* small */
									url = edition.getPreviewSmall();
								}

								Bitmap cachedImage = manager.getEditionTitlePageCachedImage(edition, size, true);

								if (cachedImage != null) {
									t.setImageBitmap(cachedImage);
								} else {
									// Without a preview, nothing is loaded and the view keeps only
									// its background colour.
									if (edition.hasPreview()) {
										// The task is flagged as a paper image and carries the
										// edition and size code. Its URL is the data source's base
										// URL plus the edition's relative preview path.
										ImageLoadingTask task = new ImageLoadingTask(t, false, -1);
										task.ipaperImage = true;
										task.ipaperSize = size;
										task.ipaperEdition = edition;
										try {
											Log.d("Box", "load thisItem.type: " + item.type + " url: " + act.getDataSource().getBaseURL() + url);
										} catch (Exception ex) {
										}
										try {
											task.executeNowOrLater(act.getDataSource().getBaseURL() + url);
										} catch (Exception ex) {
											LogUtils.e(ex);
										}
									}
								}
							} catch (Exception ex) {
								// Any failure in edition selection or image loading is logged
								// here, and the click listener below is still attached.
								LogUtils.e(ex);
							}
														
							t.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (!MainActivity.generateSingleClicks("dynamicContent", 1500L))
									{
										return;
									}
									
									// A PDF click reports only the box and the item; boxData is
									// not passed.
									delegate.pdfBoxClicked(Box.this, item);
								}
							});
						}

					} else if (item.type == ItemType.gallery) {

					// Builds one URL per media node. The MEDIUM suffix is appended with ? or &,
					// depending on whether the URL already has a query. The node's url field is
					// changed in place, so the node keeps the suffix afterwards.
					int max = queryData.medias.size();
					String[] urls = new String[max];
					int i = 0;
					for (MediaNode mn: queryData.medias)
					{
						if (mn.url.indexOf("?")<0){
							mn.url +="?tn=MEDIUM";
						}else{
							mn.url +="&tn=MEDIUM";
						}
						urls[i++]=mn.url;
						Log.d("Box", "ItemType.gallery url: " + urls[i-1]);
					}
					Size s = item.size.percentizeSelf(screenWidth, screenHeight);

					LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout galleryView = (LinearLayout)inflater.inflate(R.layout.dc_gallery_view, screenContent, false);
					galleryView.setTranslationX((float)s.x);
					galleryView.setTranslationY((float)s.y);

					LayoutParams lp = new LayoutParams((int)s.w, (int)s.h);
					screenContent.addView(galleryView, lp);

					// One image view is reused for every gallery page; swipes only swap its
					// bitmap.
					ImageView img = new AutoCropImageView(act);
						ScaleType scale = MainActivity.PHONE_LAYOUT ? ScaleType.CENTER_CROP :
							ScaleType.FIT_XY;
						img.setScaleType(scale);
						img.setPadding(3, 0, 3, 0);
						img.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT));

						LinearLayout imageHolder = galleryView.findViewById(R.id.lyImageHolder);
						final LinearLayout imageParent = galleryView.findViewById(R.id.lyImageParent);

						final TextView tvIndicator = galleryView.findViewById(R.id.tvPageIndicator);
						// The template holds 32 dot slots of two characters each, and the first
						// max*2 characters are kept. For example, 3 media give three dots, and the
						// dot at position index*2 is replaced by a filled circle for the current
						// page.
						String str = "\u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 \u2022 ";
						str = str.substring(0, max * 2); /* the template sample must be longer than the actual max number */
						final StringBuffer sbIndicator = new StringBuffer(str);
						final String fstr = str;
						tvIndicator.setText(sbIndicator.replace(0, 1, "\u25cf").toString());

						// Touch surface for the gallery. onInterceptTouchEvent always returns
						// true, so touches never reach the image child and are all handled in
						// onTouchEvent. onTouchEvent returns true so that it keeps receiving the
						// rest of the gesture.
						LinearLayout ly = new LinearLayout(act){

							private long touchStartTime;
						    private float upX; // Used to determine the direction of the swipe.
						    private float downX; // Used to determine the direction of the swipe.
						    private float upY;
						    private float downY;
						    // Index of the page shown; it starts at 0, matching the first image
						    // loaded after setup.
						    int index = 0;

						    MotionEvent lastEvent = null;

							@Override
							public boolean onInterceptTouchEvent(MotionEvent ev) {
								lastGalleryTouch = System.currentTimeMillis();
								
								return true;
							}
							
							@Override
							public boolean dispatchTouchEvent(MotionEvent ev) {
								lastGalleryTouch = System.currentTimeMillis();
								return super.dispatchTouchEvent(ev);
							}
							
							@Override
							public boolean onTouchEvent(MotionEvent event) {
								int action = event.getAction();
								switch(action) {
								case MotionEvent.ACTION_DOWN:
									downX = event.getX();
									downY = event.getY();
									upX = event.getX();
									upY = event.getY();
									touchStartTime = System.currentTimeMillis();
									lastEvent = event;
									break;
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_OUTSIDE:
									// Cancel and outside events end a gesture in the same way as
									// lifting the finger.
									upX = event.getX();
									upY = event.getY();

									// Get swipe delta value in x axis.
									float deltaX = downX - upX;

									// a short horizontal move is a tap that opens the full gallery
									if(Math.abs(deltaX)<20){
										Intent intent = new Intent();

										// The full gallery receives every media node as JSON plus
										// the current index. A node that fails to serialise is
										// left out of the array.
										JSONArray data_array = new JSONArray();
										for (MediaNode m : queryData.medias){
											try {
												data_array.put(m.toJson());
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										intent.putExtra("data", data_array.toString());
										intent.putExtra("gal_index", this.index);

										intent.setClass(act, ImageViewActivity.class);
										act.startActivity(intent);
									}else if (urls.length > 0) {
										// A positive deltaX means the finger moved left, which
										// advances a page; the other direction steps back, with
										// wrap-around. Example with 3 urls: from index 0, forward
										// gives 1, and back gives (0 + 2) % 3 = 2.
										boolean nextPrev = deltaX > 0;
										this.index = (this.index + (nextPrev ? 1 : urls.length - 1)) % urls.length;
										// The indicator is reset to all open dots before the new
										// position is filled, so only one filled dot shows.
										sbIndicator.replace(0, fstr.length(), fstr);
										tvIndicator.setText(sbIndicator.replace(this.index * 2, this.index * 2 + 1, "\u25cf").toString());
										String cacheKey = Helper.getImageKey(urls[this.index]);

										Bitmap cachedImage = MainActivity.getCachedImage(cacheKey);
										if (cachedImage != null) {
											img.setImageBitmap(cachedImage);
											Animation a = AnimationUtils.loadAnimation(act, R.anim.photo_fade_in);
											img.startAnimation(a);
										} else {
											LogUtils.v("loading box image for cachekey "+cacheKey);
											ImageLoadingTask task = new ImageLoadingTask(img, delegate.getContextID());
											try {
												Log.d("Box", "load thisItem.type: " + item.type + " url: " + urls[this.index]);
											} catch (Exception ex) {
											}

											task.executeNowOrLater(urls[this.index], cacheKey);
										}

									}
									break;
								case MotionEvent.ACTION_MOVE:
									break;
								default:
									break;
								}

								return true;
							}
						};

						ly.setLayoutParams(imageParent.getLayoutParams());
						imageHolder.removeAllViews();
						imageHolder.addView(ly);

						ly.removeAllViews();
						ly.addView(img);

						// The first media is shown at once, from the cache or through
						// ImageLoadingTask, whether or not the box has data.
						String cacheKey = Helper.getImageKey(urls[0]);

						Bitmap cachedImage = MainActivity.getCachedImage(cacheKey);
						if (cachedImage != null) {
							img.setImageBitmap(cachedImage);
							Animation a = AnimationUtils.loadAnimation(act, R.anim.photo_fade_in);
							img.startAnimation(a);
						} else {
							LogUtils.v("loading box image for cachekey "+cacheKey);
							new ImageLoadingTask(img, delegate.getContextID()).executeNowOrLater(urls[0], cacheKey);
						}
					}
				  	else  if (item.type == ItemType.addfp
				  			&& act.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("showAds", true)) {
						// The ad size comes from item.width and item.height; if building or
						// applying it throws, the leaderboard size is used instead. Here
						// item.dataSource holds the ad unit id.
						AdManagerAdView mAdView = new AdManagerAdView(MainActivity.instance);
						try {
							AdSize size = new AdSize(item.width, item.height);
							mAdView.setAdSizes(size);
						} catch (Exception ex) {
							mAdView.setAdSizes(AdSize.LEADERBOARD);
						}
						
						mAdView.setAdUnitId(item.dataSource);
						AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
						
						mAdView.loadAd(adRequest);
						screenContent.addView(mAdView);
					}
					else
					{
						// Reached by unknown types, and by ad or image items whose conditions are
						// not met.
						LogUtils.e("skipping " + item.type);
					}
				}
			}catch (Exception e) {
				LogUtils.e(e);
			}
		}
	}

	/**
	 * Handles clicks on the text-box views filled by fillLayout, reading the clicked Item from the
	 * view tag. A click goes through only when MainActivity.generateSingleClicks allows it for the
	 * shared dynamicContent key and 1500 ms. Nothing is reported when the box has no data, and a
	 * bad tag or a delegate failure is logged rather than thrown.
	 */
	@Override
	public void onClick(View v) 
	{
		if (!MainActivity.generateSingleClicks("dynamicContent", 1500L))
		{
			return;
		}
		if (hasData())
		{
			try {
				Item item = (Item)v.getTag();
				delegate.articleClicked(this, item, boxData);
			} catch (Exception ex) {
				LogUtils.e(ex);
			}
		}
	}
}
