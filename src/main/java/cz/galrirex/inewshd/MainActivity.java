package cz.galrirex.inewshd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.GlobalPurchaseUtil;
import de.zalrevex.inews.util.GlobalPurchaseUtil.NewsstandConfig;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.SupplementUtil;

import inews.build.BuildInfo;
import inews.model.AppConfig;
import inews.model.Box;
import inews.model.Item;
import inews.model.QueryData;
import inews.model.Size;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The start: loads the config, the PDF data and the sections' articles off the UI thread, then
 * fills the start screen's boxes into R.id.screen_content.
 */
public class MainActivity extends Activity implements IActionDelegate {

	public enum ABuild { BOY }

	/** The app has only its start page. */
	static final int START_PAGE = 0;

	/** Download workers running at once. */
	static final int MAX_RUNNING_DOWNLOADS = 2;

	public static MainActivity instance;
	public static boolean PHONE_LAYOUT;

	/** Downloaded pages per edition id, written by DownloadWorker. */
	public static Map<String, Integer> pageNumberDownloadIndication = new ConcurrentHashMap<>();

	/** Images by cache key (Helper.getImageKey, or PDFManager.getTitlePageKey for title pages). */
	static final Map<String, Bitmap> imageCache = new ConcurrentHashMap<>();

	static final Map<String, Long> lastClicks = new HashMap<>();
	static final List<DownloadWorker> runningDownloadTasks = new ArrayList<>();

	public PDFManager pdfManager;
	public List<DownloadWorker> downloadTasksQueue = new ArrayList<>();
	public boolean updateFirstEdition = true;		// set false once the newsstand brought the newest edition
	public volatile boolean startScreenShown;		// true once the boxes are filled in

	protected DataSource dataSource;
	protected BuildInfo buildInfo;
	protected RelativeLayout content;
	protected WebView internalWebView;
	protected int screenWidth, screenHeight;
	/** The articles of each box's section, loaded once. */
	protected Map<String, List<QueryData>> sectionData = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		PHONE_LAYOUT = getResources().getConfiguration().smallestScreenWidthDp < 600;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		content = findViewById(R.id.screen_content);

		buildInfo = new BuildInfo();
		buildInfo.activity = this;
		dataSource = new DataSource(this);
		pdfManager = new PDFManager(this, dataSource.DATADIR_PUBLICATIONS, dataSource);
		dataSource.pdfManager = pdfManager;

		new Thread(new Runnable() {
			@Override
			public void run() {
				loadStartScreen();
			}
		}).start();
	}

	/** Off the UI thread: config, purchases, PDF data, the sections' articles, supplements. */
	protected void loadStartScreen() {
		try {
			dataSource.init(this);
			if (getAppConf() == null) {
				showError();
				return;
			}
			dataSource.initParse(getResources().getColor(R.color.bg_site_bg), false, false);
			dataSource.initPurchases(this, new DeviceUuidFactory(this).getDeviceUuid().toString(), false);

			Calendar cal = Calendar.getInstance();
			dataSource.parsePDFRoot(false, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
			dataSource.getPDFNewestEdition();

			for (Box box : dataSource.getBoxes()) {
				if (CommonUtils.notEmpty(box.querySection) && !sectionData.containsKey(box.querySection))
					sectionData.put(box.querySection, dataSource.getSectionData(box.querySection));
			}

			if (CommonUtils.notEmpty(getAppConf().supplementURL)) {
				String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
				new SupplementUtil().parseSupplementXml(this, getAppConf().supplementURL, true, today);
			}
		} catch (Exception ex) {
			LogUtils.e("loading the start screen", ex);
			showError();
			return;
		}
		runOnUI(new Runnable() {
			@Override
			public void run() {
				showStartScreen();
			}
		});
	}

	private void showError() {
		runOnUI(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, R.string.error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** On the UI thread: fills every box into the screen content. */
	protected void showStartScreen() {
		content.removeAllViews();
		screenWidth = content.getWidth();
		screenHeight = content.getHeight();
		if (screenWidth == 0 || screenHeight == 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
		for (Box box : dataSource.getBoxes()) {
			List<QueryData> articles = sectionData.get(box.querySection);
			box.boxData = articles != null && box.queryIndex < articles.size() ? articles.get(box.queryIndex) : QueryData.NO_DATA;
			box.fillLayout(content, this, screenWidth, screenHeight, box.boxData, this);
		}
		startScreenShown = true;
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (internalWebView != null) {
			((ViewGroup) internalWebView.getParent()).removeView(internalWebView);
			internalWebView.destroy();
			internalWebView = null;
		} else {
			super.onBackPressed();
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public AppConfig getAppConf() {
		return dataSource.getConfig();
	}

	public PDFManager getPdfManager() {
		return pdfManager;
	}

	public int getActivePage() {
		return START_PAGE;
	}

	public static void runOnUI(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static Bitmap getCachedImage(String key) {
		return imageCache.get(key);
	}

	/** False while a click with the same key is less than ms old; otherwise records this one. */
	public static boolean generateSingleClicks(String key, long ms) {
		long now = SystemClock.uptimeMillis();
		synchronized (lastClicks) {
			Long last = lastClicks.get(key);
			if (last != null && now - last < ms)
				return false;
			lastClicks.put(key, now);
			return true;
		}
	}

	public static void openExternalWebView(String url) {
		instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Shows url in a WebView over the whole screen; Back closes it. With internalLinks the links
	 * clicked in it open in the same view.
	 */
	public static void openInternalWebViewx(String url, boolean internalLinks) {
		MainActivity act = instance;
		if (act.internalWebView == null) {
			act.internalWebView = new WebView(act);
			act.internalWebView.getSettings().setJavaScriptEnabled(true);
			act.addContentView(act.internalWebView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (internalLinks)
			act.internalWebView.setWebViewClient(new WebViewClient());
		act.internalWebView.loadUrl(url);
	}

	// IActionDelegate

	@Override
	public int getContextID() {
		return START_PAGE;
	}

	@Override
	public void articleClicked(Box box, Item item, QueryData data) {
		openInternalWebViewx(data.link, true);
	}

	/**
	 * Downloads the edition the PDF box shows. The box's view is found by the position Box gave
	 * it; its tag becomes the edition, which DownloadWorker compares to move the progress bar.
	 */
	@Override
	public void pdfBoxClicked(Box box, Item item) {
		ImageView pdfView = findPdfView(item);
		PDFEdition edition = getShownEdition();
		if (pdfView == null || edition == null) {
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			return;
		}
		pdfView.setTag(edition);

		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setTranslationX(pdfView.getTranslationX());
		bar.setTranslationY(pdfView.getTranslationY() + pdfView.getLayoutParams().height / 2f);
		content.addView(bar, new RelativeLayout.LayoutParams(pdfView.getLayoutParams().width,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		pdfManager.downloadEdition(edition, pdfView, bar);
	}

	/** The ImageView Box made for a pdf item: a plain ImageView placed at the item's position. */
	private ImageView findPdfView(Item item) {
		Size s = item.size.percentizeSelf(screenWidth, screenHeight);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v.getClass() == ImageView.class && v.getTranslationX() == (float) s.x
					&& v.getTranslationY() == (float) s.y)
				return (ImageView) v;
		}
		return null;
	}

	/**
	 * The edition the PDF box shows, chosen as Box chooses it: the newest edition, or the edition
	 * of its date named by the newsstand's preferedEditionId, or else by the first configured
	 * edition.
	 */
	private PDFEdition getShownEdition() {
		PDFEdition newest = dataSource.getPDFNewestEdition();
		if (newest == null)
			return null;
		NewsstandConfig newsstandConfig = GlobalPurchaseUtil.getNewsstandConfig(this);
		String name = CommonUtils.notEmpty(newsstandConfig.preferedEditionId)
				? newsstandConfig.preferedEditionId : getAppConf().editions.get(0).name;
		for (PDFEdition e : newest.getOwner().editions) {
			if (e.name.equals(name))
				return e;
		}
		return newest;
	}

	// downloads

	public static void addDownloadTask(DownloadWorker worker) {
		synchronized (runningDownloadTasks) {
			runningDownloadTasks.add(worker);
		}
	}

	public static void removeDownloadTask(DownloadWorker worker) {
		synchronized (runningDownloadTasks) {
			runningDownloadTasks.remove(worker);
		}
	}

	public static boolean canExecuteBgDownloadTask() {
		synchronized (runningDownloadTasks) {
			return runningDownloadTasks.size() < MAX_RUNNING_DOWNLOADS;
		}
	}

	/** Called off the UI thread when a worker's tasks have run: drops its bar from the screen. */
	public static void notifyDownloadTaskFinished(DownloadCompoundTask task, final DownloadWorker worker) {
		LogUtils.i("download of " + task.editionID + " finished");
		runOnUI(new Runnable() {
			@Override
			public void run() {
				if (worker.indicator != null && worker.indicator.getParent() != null)
					((ViewGroup) worker.indicator.getParent()).removeView(worker.indicator);
			}
		});
	}

	public static void notifyInsufficientSpace() {
		runOnUI(new Runnable() {
			@Override
			public void run() {
				if (instance != null)
					Toast.makeText(instance, instance.getString(R.string.error) + ": not enough free space",
							Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Tells the user the edition can be read. */
	public void notifyEditionBecomesReadable(PDFEdition ed) {
		String name = CommonUtils.isEmpty(ed.name) ? getString(R.string.ns_edition_if_no_title)
				: dataSource.getEditionNameByID(ed.name);
		Toast.makeText(this, getString(R.string.ns_edition_available_short, name), Toast.LENGTH_LONG).show();
	}

	public void notifyArchiveEditionAdded() {
		Toast.makeText(this, "An edition was added to the archive", Toast.LENGTH_SHORT).show();
	}

	/** Reads the newest edition again (off the UI thread) and fills the start screen anew. */
	public void refreshNewestEdition() {
		if (!startScreenShown)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Calendar cal = Calendar.getInstance();
					dataSource.parsePDFRoot(false, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					dataSource.getPDFNewestEdition();
				} catch (Exception ex) {
					LogUtils.e(ex);
				}
				runOnUI(new Runnable() {
					@Override
					public void run() {
						showStartScreen();
					}
				});
			}
		}).start();
	}
}
