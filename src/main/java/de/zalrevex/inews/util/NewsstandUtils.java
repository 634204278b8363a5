package de.zalrevex.inews.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import cz.galrirex.inewshd.Constants;
import cz.galrirex.inewshd.DataSource;
import cz.galrirex.inewshd.MainActivity;
import cz.galrirex.inewshd.PDFManager;
import cz.galrirex.inewshd.R;

import inews.XmlUtils;
import inews.model.AppConfig;
import inews.model.PDFTitle;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsstandUtils implements Constants {
    public static final String TAG = "NewsstandUtils";
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, which fits in an int before widening.
     */
    public static final long NEWSSTAND_MAX_LOADTIME = 20 * 60 * 1000;  // 20 minutes in milliseconds

    /**
     * Progress, success and error notifications share this ID, so each one replaces the previous
     * one.
     */
    public static final int NEWSSTAND_NOTIFICATION_ID = -3;

    /**
     * This is shared across threads. It is set when a download starts and cleared in the finally
     * block.
     */
    private static volatile boolean newsStandDownloading = false;

   public static boolean getNewsStandContent(Context c, DataSource ds) {
        boolean newsstandSuccessful = false;
        GlobalPurchaseUtil.NewsstandConfig nc = GlobalPurchaseUtil.getNewsstandConfig(c);
        LogUtils.i("NEWSSTAND: start" + new Date());
        String preferedEditionID = nc.preferedEditionId;
         LogUtils.i(AndroidUtils.getNetworkInfoForLog(c));
        boolean isInScope = false;
        NetworkInfo ni = AndroidUtils.getNetworkInfo(c);
        if (ni == null) {
            isInScope = false;
        } else {
            boolean wifi = ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET;
            boolean mobile = ni.getType() == ConnectivityManager.TYPE_MOBILE ||
                    ni.getType() == ConnectivityManager.TYPE_MOBILE_DUN || ni.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI || ni.getType() == ConnectivityManager.TYPE_MOBILE_MMS || ni.getType()
                    == ConnectivityManager.TYPE_MOBILE_SUPL;
            boolean bluetooth = ni.getType() == ConnectivityManager.TYPE_BLUETOOTH;

            // The conditional binds loosest, so when mobile and nc.mobile both hold, only the
            // roaming rule decides and bluetooth is ignored. Otherwise bluetooth && nc.bluetooth
            // decides. For example, with mobile allowed, roaming on and nc.roaming false, the
            // download is denied even if bluetooth is allowed.
            if (nc.active && (wifi && nc.wifi || (mobile && nc.mobile ? !ni.isRoaming() || nc.roaming : bluetooth && nc.bluetooth)))
                isInScope = true;
        }
        // When ni is null, getSubtypeName throws and the catch logs without the subtype.
        try {
            LogUtils.i("NEWSSTAND: " + (isInScope ? "Go " : "Denied ") + ni.getSubtypeName());
        } catch (NullPointerException npe) {
            LogUtils.i("NEWSSTAND: " + (!isInScope ? "Denied " : "Go "));
        }

        if (isInScope) {
            Calendar cal = Calendar.getInstance();

            // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
            ds.parsePDFRoot(false, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            ArrayList<PDFTitle> titles = ds.getPDFTitles();
            for (PDFTitle t : titles) {
                PublicationDate pd = null;
                Log.i(TAG, "::getNewsStandContent - found title " + t.name);
                for (PublicationDate pdt : t.publDates) {
                    // The latest date wins. On equal dates the first one seen is kept, because
                    // before() is strict.
                    if (pd == null || pd.date.before(pdt.date))
                        pd = pdt;
                }
                Log.i(TAG, "::getNewsStandContent - last pub date for title " + (pd != null ? pd.name : "null"));
                if (pd != null) {
                    // Each title overwrites the result, so the return value reflects only the last
                    // title that had a publication date. With no titles, or when out of scope, it
                    // stays false.
                    newsstandSuccessful = getNewsStand(c, ds, t, preferedEditionID, pd,
                            ds.getConfig().globalPurchase_enabled ? GlobalPurchaseUtil.getActivePurchasedEditions(pd.date, GlobalPurchaseUtil.getActualDate()) :
                                    ds.getActiveAbos2());
                }
            }
        }

        return newsstandSuccessful;
    }

    protected static boolean isEditionPaid(DataSource ds, PDFEdition ed) {
        boolean isPaid = true;
        // With purchasing disabled, every edition counts as paid.
        if (!ds.getConfig().purchaseEnabled)
            isPaid = true;
        else {
            if (ds.getConfig().globalPurchase_enabled)
                isPaid = GlobalPurchaseUtil.checkPurchase(ds.getConfig().globalPurchase_object, ed.name,
                        ed.getPublicationDate(), GlobalPurchaseUtil.getActualDate());
            else
                isPaid = ds.isEditionPaid(ed);
        }
        return isPaid;
    }

    public static String getRemoteNewsstandZipFilename(DataSource ds, final PDFEdition fed) {
        String newsStandZip;
        // The parts are ordered differently in the two modes. For tenant "t", title "T", date "D"
        // and edition "E", atlas gives "t/T/D/E/newsstandzip" and the other mode gives
        // "t_T_E_D.zip".
        if (ds.getConfig().mode.equals("atlas")) {
            newsStandZip = ds.getConfig().ecmsTenantName + "/" + fed.getOwner().getOwner().name + "/" + fed.getOwner().name + "/" + fed.name + "/" + "newsstandzip";
            Log.d(TAG, "newsStandZip url: " + newsStandZip);
        } else {
            newsStandZip = ds.getConfig().ecmsTenantName + "_" + fed.getOwner().getOwner().name + "_" + fed.name + "_" + fed.getOwner().name + ".zip";
            Log.d(TAG, "newsStandZip url: " + newsStandZip);
        }
        return newsStandZip;
    }

    public static File getNewsStandPdfDirectory(DataSource ds, PDFEdition fed) {
        final PublicationDate pd = fed.getOwner();
        // The layout is DATADIR_PUBLICATIONS/title/publication date/edition.
        final String localPath = ds.DATADIR_PUBLICATIONS + File.separator + pd.getOwner().name + File.separator + pd.name + File.separator + fed.name;
        return new File(localPath);
    }

    /**
     * 1. Select the edition to download: the preferred edition if it is covered by the abos, otherwise
     * the first configured edition or the first paid edition of the publication date.
     * <p/>
     * 2. Check if the edition, which should be downloaded, was downloaded before. If yes - nothing have to be done.
     * Compare the modification date of the edition to be downloaded with the date of the last downloaded newsstand edition;
     * if the date is not the same, proceed with downloading the new edition.
     * <p/>
     * 3. Download the zip file. If the download was successful, extract the files.
     * <p/>
     * 4. Send notification event, that app has downloaded the edition. If there is an app running,
     * refresh the newest edition.
     * <p/>
     * 5. Delete the zip file.
     *
     * @param c            context
     * @param ds           data source
     * @param t            pdf title, which newsstand should be downloaded
     * @param preferedEdID prefered edition id - this id is stored in the newsstand settings
     * @param pd           current publication date
     * @param abos         active abos or purchased editions for the title
     * @return true if the edition was downloaded and extracted or nothing had to be done
     */
    private static boolean getNewsStand(final Context c, final DataSource ds, final PDFTitle t, String preferedEdID, PublicationDate pd, List<String> abos) {
        boolean newsstandSuccessful = false;
        PDFEdition ed = null;
        try {
            String preferredEditionID = "";
            // A preferred edition not covered by the abos becomes empty. The first pass then takes
            // the first edition that appears in the abos.
            if (abos.contains(preferedEdID))
                preferredEditionID = preferedEdID;

            ds.fetchAllDateEditions(pd, null);
            ArrayList<PublicationDate> lp = new ArrayList<PublicationDate>();
            lp.add(pd);
            ds.loadPDFInfo(t, lp);
            // Select the edition which can be paid with the abos
            // select prefered edition or (if prefered edition is not active or paid) choose the first edition
            // from the list of available editions
            try {
                for (PDFEdition fed : pd.editions)
                    if ((fed.name.equals(preferredEditionID) || CommonUtils.isEmpty(preferredEditionID)) && abos.contains(fed.name)) {
                        ed = fed;
                        break;
                    }
                // Without configured editions the third pass chooses.
                if (ed == null && CommonUtils.notEmpty(pd.editions) && CommonUtils.notEmpty(ds.getConfig().editions)) {
                    AppConfig.Edition publicationFirstEdition = ds.getConfig().editions.get(0);
                    for (PDFEdition fed : pd.editions) {
                        if (fed.name.equals(publicationFirstEdition.name) && isEditionPaid(ds, fed)) {
                            ed = fed;
                            break;
                        }
                    }
                }
                if (ed == null && CommonUtils.notEmpty(pd.editions)) {
                    for (PDFEdition fed : pd.editions) {
                        if (isEditionPaid(ds, fed)) {
                            ed = fed;
                            break;
                        }
                    }
                }
            } catch (Exception e1) {
                LogUtils.e(e1);
            }

        } catch (Exception e) {
            LogUtils.e(e);
        }

        if (ed != null) {
            // fetch the pages if they are not loaded yet
            if (ed.pages.isEmpty())
                ds.fetchAllPages(ed);
            final String newsStandZip = getRemoteNewsstandZipFilename(ds, ed);
            String urlZip = ds.getConfig().newsStandBaseURL + "/" + newsStandZip;
            // In atlas mode the "/newsstand/" path segment is dropped from the URL.
            if (ds.getConfig().mode.equals("atlas"))
                urlZip = urlZip.replace("/newsstand/", "/");

            if (ds.getConfig().epaperStatistics) {
                String uuid1 = "";
                try {
                    uuid1 = ds.getUsedContext().getSharedPreferences("", Context.MODE_PRIVATE).getString("appID", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A query string that already exists is extended with & instead of starting a new
                // one with ?.
                if (urlZip.indexOf("?") > 0)
                    urlZip = urlZip + "&uuid1=" + uuid1;
                else
                    urlZip = urlZip + "?uuid1=" + uuid1;
                // keeps uuid1 if uuid2 cannot be read
                String uuid2 = uuid1;
                try {
                    // A missing key yields "", and uuid1 remains only if reading throws.
                    uuid2 = ds.getUsedContext().getSharedPreferences("", Context.MODE_PRIVATE).getString("uuid2", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (urlZip.indexOf("?") > 0)
                    urlZip = urlZip + "&uuid2=" + uuid2;
                else
                    urlZip = urlZip + "?uuid2=" + uuid2;
            }

            LogUtils.i("Start download NewsStand.zip, URL:" + urlZip);
            final File newsstandDownloadedFlagFile = new File(getNewsStandPdfDirectory(ds, ed), "downloaded");

            // This returns true so the caller shows no error notification while another download
            // holds the flag. The check and the set are one step for all threads.
            synchronized (NewsstandUtils.class) {
                if (newsStandDownloading) {
                    LogUtils.i("newsstand download in progress, stop this task");
                    return true;
                }

                newsStandDownloading = true;
            }

            // The flag file is removed before every attempt, so a flag file seen after the
            // download block belongs to this run and not to an earlier one.
            if (newsstandDownloadedFlagFile.exists() && newsstandDownloadedFlagFile.delete())
                LogUtils.i("Edition already downloaded, flag file deleted");

            try {
                PDFManager pdfManager = new PDFManager(c, ds.DATADIR_PUBLICATIONS, ds);
                boolean editionDownloaded = pdfManager.isEditionDownloaded(ed);

                final org.w3c.dom.Element editionElement = ds.retrieveXmlDocument(ds.getBaseURL() + ed.href).getDocumentElement();
                String version = XmlUtils.getAttribute(editionElement, "modified");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

                SharedPreferences prefs = c.getSharedPreferences("", Context.MODE_PRIVATE);

                // Skip only when the server's modified time equals the stored updateDate and the
                // edition is also present locally. A modified value that does not parse throws,
                // and the outer catch then logs it.
                if (dateFormat.parse(version).getTime() == prefs.getLong("updateDate", 0) && editionDownloaded) {
                    //already downloaded...
                    prefs.edit().putInt("pushTries", 5).apply();
                    return true;
                }

                File dir = new File(ds.DATADIR_PUBLICATIONS + "/newsstand_download/");
                if (!dir.exists() && dir.mkdirs())
                    LogUtils.i("Download directory created");
                // Slashes are replaced so the atlas path becomes a single file name inside the
                // download directory.
                File f = new File(dir, "newsstand-" + newsStandZip.replaceAll("/", "_"));
                // A leftover zip is deleted so each run downloads fresh. The download below is
                // skipped only if that delete failed.
                if (f.exists() && f.delete())
                    LogUtils.i("Target file already exists, file deleted");

                if (!f.exists()) {
                    LogUtils.i("Start download NewsStand.zip to file:" + f.getPath());
                    String publicationName = CommonUtils.isEmpty(ed.name) ? c.getResources().getText(R.string.ns_edition_if_no_title).toString() : ds.getEditionNameByID(ed.name);
                    // show notification in status bar that loading has begun
                    AndroidUtils.notification(c,
                            NEWSSTAND_NOTIFICATION_ID,
                            c.getResources().getString(R.string.ns_edition_available_short, publicationName),
                            c.getResources().getString(R.string.ns_msg_received),
                            R.drawable.app_icon,
                            null,
                            null);

                    LogUtils.i("NEWSSTAND: start download - " + new Date());
                    boolean downloadSuccess = NetUtil.getUrlData(urlZip, f, NEWSSTAND_MAX_LOADTIME);
                    // if the file is not loaded, then delete zip
                    if (!downloadSuccess) {
                        LogUtils.e("The edition " + ed.name + " could not be downloaded");
                        newsstandSuccessful = false;

                        if (f.exists() && f.delete()) {
                            LogUtils.i("Clean up after download failed");
                        }
                    }
                    LogUtils.i("NEWSSTAND: end download - " + new Date());
                }

                // The zip exists here only after a successful download, or if an old file could
                // not be deleted.
                if (f.exists()) {
                    LogUtils.i("Start unzip NewsStand.zip:" + f.getPath());
                    if (FileUtils.unzipNewsStand(ds, f.getPath(), ed, false)) {
                        newsstandSuccessful = true;
                        ds.setEditionAsDownloaded(ed, 1);

                        // updateDate is stored only after a successful unzip, so a failed download
                        // or unzip is retried on the next run.
                        prefs.edit().putLong("updateDate", dateFormat.parse(version).getTime()).apply();
                        LogUtils.i("Update first edition - newsstand: " + dateFormat.format(new Date().getTime()));
                        if (MainActivity.instance != null)
                            MainActivity.instance.updateFirstEdition = false;
                    } else {
                        LogUtils.e("The edition " + ed.name + " could not be unzipped");
                        newsstandSuccessful = false;

                        // delete all temp files, everything has not been extracted properly!
                        ds.pdfManager = pdfManager;
                        ds.pdfManager.deleteArchivedEdition(ed, false, true);
                        if (f.exists() && f.delete()) {
                            LogUtils.i("Clean up after unzip failed");
                        }
                    }

                    // clean up zip file
                    if (newsstandDownloadedFlagFile.exists() && f.delete()) {
                        LogUtils.i("Clean up after download newsstand");
                    }
                }
            } catch (Exception e) {
                LogUtils.e("Exception downloading newsstand.zip", e);
            } finally {
                // This runs on every exit from the try, including the early return above, so the
                // guard flag is always cleared.
                newsStandDownloading = false;
            }

            // if the flag file for downloaded edition exists
            // send notification to the Notification bar
            if (newsstandDownloadedFlagFile.exists()) {
                String publicationName = CommonUtils.isEmpty(ed.name) ?
                        c.getResources().getText(R.string.ns_edition_if_no_title).toString() : ds.getEditionNameByID(ed.name);

                String shortMsg = c.getResources().getString(R.string.ns_edition_available_short, publicationName);
                String longMsg = c.getResources().getString(R.string.ns_edition_available_long, publicationName);
                String newsStandLedColor = ds.getConfig().newsStandLedColor;

                // Create the intent, which should start the activity
                int  flag=0;
                // FLAG_IMMUTABLE exists from API 23. Newer Android versions reject a PendingIntent
                // that declares no mutability flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flag |= PendingIntent.FLAG_IMMUTABLE;
                }
                Intent notificationIntent = new Intent(c, MainActivity.class);
                PendingIntent contentIntent = null;
                try {
                    contentIntent = PendingIntent.getActivity (c, 0, notificationIntent, flag);
                } catch(Exception e) {
                    // the notification is shown without a content intent
                    LogUtils.e("NewsstandUtils PendingIntent.getActivity() Fehler: " + e.getMessage());
                }

                AndroidUtils.notification(c, NEWSSTAND_NOTIFICATION_ID, shortMsg, longMsg, R.drawable.app_icon, newsStandLedColor, contentIntent);
            }

            // The running activity is refreshed even when the download failed.
            if (MainActivity.instance != null)
                MainActivity.instance.refreshNewestEdition();

        }

        // This also fires when no edition could be selected, and it replaces the progress
        // notification.
        if (!newsstandSuccessful) {
            AndroidUtils.notification(c,
                    NEWSSTAND_NOTIFICATION_ID,
                    c.getResources().getString(R.string.error),
                    c.getResources().getString(R.string.ns_msg_load_error),
                    R.drawable.app_icon,
                    null,
                    null);
        }

        return newsstandSuccessful;
    }



}
