/*
 * Downloads supplement listings over the network and exposes them to callers, either stored in the
 * SQLite SUPPLEMENTS table or held in a static in-memory list. parseSupplementXml chooses the
 * path: with loadAll it fetches XML through Retrofit and TikXml and writes one row per supplement
 * and sales edition. Without loadAll it reads a feed into Supplement objects kept in the static
 * supplementList. The getSupplements overloads read back whichever store was filled, and the
 * one-argument database variant also deletes expired rows. onResponse repeats the database write
 * for asynchronous callers and depends on fields that parseSupplementXml sets.
 */
package de.zalrevex.inews.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tickaroo.tikxml.TikXml;
import com.tickaroo.tikxml.retrofit.TikXmlConverterFactory;

import cz.galrirex.inewshd.DatabaseHelper;
import cz.galrirex.inewshd.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SupplementUtil implements Callback<SupplementsPOJO> {
    /**
     * Static, so it is shared by every instance and by the static getters. It stays null until the
     * first parseSupplementXml call, and each later call replaces it with an empty list before
     * anything is downloaded.
     */
    private static ArrayList<Supplement> supplementList;

    /**
     * Set only by parseSupplementXml; onResponse reads this and mPublicationDay, so a callback
     * arriving before any parse call would open the database with a null context.
     */
    private Context mContext;
    private String mPublicationDay;

    /**
     * Clears the stored rows for the publication day, then inserts one row for each pair of
     * supplement and sales edition in the response. A non-successful response only prints the
     * error body.
     */
    @Override
    public void onResponse(Call<SupplementsPOJO> call, Response<SupplementsPOJO> response) {
        if(response.isSuccessful()){
            SupplementsPOJO supplements = response.body();

            DatabaseHelper mDatabase = new DatabaseHelper(mContext);
            SQLiteDatabase db = mDatabase.getWritableDatabase();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The date-time pattern accepts an RFC 822 style zone suffix such as +0100 after the
            // milliseconds; strings in any other shape throw ParseException below.
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
            try {
                TimeZone timeZone = TimeZone.getDefault();
                // Worked example: in a UTC+1 zone the day string parses to local midnight, which
                // is 23:00 UTC of the previous day. Adding the 3600000 ms offset gives 00:00 UTC
                // of the named day, and that exact millisecond value is the key the delete
                // compares against.
                long currentDate = dateFormat.parse(mPublicationDay).getTime();
                // shift the publication day by the default time zone offset
                currentDate = currentDate + timeZone.getOffset(currentDate);
                // Only rows whose publicationDate equals that exact value are removed; rows
                // carrying any other time on the same day stay.
                db.execSQL("DELETE FROM SUPPLEMENTS WHERE publicationDate=?", new String[]{String.valueOf(currentDate)});
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable publication day stops the whole update before anything is
                // inserted, and the helper is closed because the normal close at the end is never
                // reached.
                mDatabase.close();
                return;
            }

            // Supplements
            for (SupplementPOJO supplement : supplements.supplements) {
                System.out.println("Title: " + supplement.name + " Link: " + supplement.publishingDate);

                for (SalesEdition salesEdition : supplement.salesEditions) {
                    LogUtils.i("Supplement: in XML " + supplement.uuid + " with " + supplement.name + " for " + salesEdition.edition);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("name", supplement.name);
                    contentValues.put("uuid", supplement.uuid);
                    contentValues.put("edition", salesEdition.edition);
                    // Each timestamp is parsed on its own. A string that fails to parse leaves
                    // only that column out of the ContentValues, and the row is still inserted.
                    try {
                        contentValues.put("publicationDate", dateFormat2.parse(supplement.publishingDate).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        contentValues.put("publicationFrom", dateFormat2.parse(salesEdition.publicationFrom).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        contentValues.put("publicationTo", dateFormat2.parse(salesEdition.publicationTo).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        contentValues.put("dateFrom", dateFormat2.parse(supplement.dateFrom).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        contentValues.put("dateTo", dateFormat2.parse(supplement.dateTo).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    contentValues.put("previewSmall", supplement.previewUrl);
                    contentValues.put("content", supplement.contentUrl);
                    contentValues.put("priority", supplement.priority);


                    // With CONFLICT_REPLACE, a row that collides with an existing one on any
                    // unique constraint of the table replaces it instead of failing the insert.
                    db.insertWithOnConflict("SUPPLEMENTS", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            mDatabase.close();
        } else {
            System.out.println(response.errorBody());
        }
    }

    @Override
    public void onFailure(Call<SupplementsPOJO> call, Throwable t) {
        // Network or conversion failures are only printed; the database and supplementList are
        // left unchanged.
        System.out.println("Supplements not loaded: " + Arrays.toString(t.getStackTrace()));
    }

    /**
     * Parsing streamedXComUrl with daily supplements for all editions;
     *
     * @param context          	- Activity
     * @param streamedXComUrl   - supplement XML url with all supplement items
     * @param loadAll           - true stores the supplements in the database, false keeps the feed entries in memory
     * @param publicationDay    - publication day put in place of %PUBDAY%
     */
    public void parseSupplementXml(final MainActivity context, String streamedXComUrl, boolean loadAll, String publicationDay) {
        // These fields are shared with onResponse, so this method must run before that callback
        // can do any work.
        mContext = context;
        mPublicationDay = publicationDay;
        // The list is emptied even when loadAll is true or the device is offline, so the in-memory
        // getters return nothing after such a call.
        supplementList = new ArrayList<>();
        try {
            // Without a connection the method returns at once with nothing fetched or stored.
            if (AndroidUtils.isNetworkConnected(context)) {    //if NO internet connection, no need to download supplement
                if (loadAll) {
                    // Example: a URL without the placeholder gets "&pubday=%PUBDAY%" appended, and
                    // the next line replaces that with publicationDay. It also strips
                    // "&edition=%EDITION%", so one request covers all editions.
                    if (!streamedXComUrl.contains("%PUBDAY%")) {
                        streamedXComUrl += "&pubday=%PUBDAY%";
                    }
                    String urlPart = streamedXComUrl.replace("&edition=%EDITION%", "").replace("%PUBDAY%", publicationDay);
                    LogUtils.i("Supplement: parsed " + urlPart);
                    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                    // exceptionOnUnreadXml(false) makes TikXml skip XML elements the model classes
                    // do not map, instead of failing the whole parse.
                    TikXml mTikXML = new TikXml.Builder()
                            .exceptionOnUnreadXml(false)
                            .build();

                    // urlPart keeps its own folder and is resolved against baseURL, which ends in
                    // "/" as Retrofit needs.
                    Retrofit.Builder mBuilder = new Retrofit.Builder()
                            .baseUrl(context.getAppConf().baseURL)
                            .addConverterFactory(TikXmlConverterFactory.create(mTikXML))
                            .client(httpClient.build());
                    Retrofit retrofit = mBuilder.build();
                    SupplementAPI client = retrofit.create(SupplementAPI.class);

                    Call<SupplementsPOJO> call = client.loadSupplements(urlPart, true);
                    try {
                        // execute() runs the request on the calling thread, so this method blocks
                        // until the download and all inserts finish. Android forbids network I/O
                        // on the main thread, so callers have to run it elsewhere.
                        Response<SupplementsPOJO> response = call.execute();
                        if(response.isSuccessful()){
                            SupplementsPOJO supplements = response.body();

                            DatabaseHelper mDatabase = new DatabaseHelper(mContext);
                            SQLiteDatabase db = mDatabase.getWritableDatabase();
                            // Unlike onResponse there is no day-wide delete here; old data is
                            // replaced row by row in the loop below.
                            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

                            // Supplements
                            for (SupplementPOJO supplement : supplements.supplements) {
                                System.out.println("Title: " + supplement.name + " Link: " + supplement.publishingDate);

                                for (SalesEdition salesEdition : supplement.salesEditions) {
                                    LogUtils.i("Supplement: in XML " + supplement.uuid + " with " + supplement.name + " for " + salesEdition.edition);
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("uuid", supplement.uuid);
                                    contentValues.put("name", supplement.name);
                                    contentValues.put("edition", salesEdition.edition);
                                    try {
                                        contentValues.put("publicationDate", dateFormat2.parse(supplement.publishingDate).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        contentValues.put("publicationFrom", dateFormat2.parse(salesEdition.publicationFrom).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        contentValues.put("publicationTo", dateFormat2.parse(salesEdition.publicationTo).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        contentValues.put("dateFrom", dateFormat2.parse(supplement.dateFrom).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        contentValues.put("dateTo", dateFormat2.parse(supplement.dateTo).getTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    contentValues.put("previewSmall", supplement.previewUrl);
                                    contentValues.put("content", supplement.contentUrl);
                                    contentValues.put("priority", supplement.priority);

                                    //Delete the previous entry of this supplement
                                    db.execSQL("DELETE FROM SUPPLEMENTS WHERE name=? AND uuid=? AND edition=? AND publicationDate=?", new String[]{supplement.name, supplement.uuid, salesEdition.edition, String.valueOf(contentValues.getAsLong("publicationDate"))});
                                    db.insertWithOnConflict("SUPPLEMENTS", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                                }
                            }
                            mDatabase.close();
                        } else {
                            System.out.println(response.errorBody());
                        }
                    } catch (Exception ex) {
                        // This catch also covers failures in the parse loop and inserts; rows
                        // inserted before the failure stay in the table.
                        ex.printStackTrace();
                    }
                } else {
                    //feed entries are kept in memory only

                    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                    TikXml mTikXML = new TikXml.Builder()
                            .exceptionOnUnreadXml(false)
                            .build();

                    // The base URL is everything up to and including the last "/", so a URL ending
                    // in "/feeds/today.xml" keeps the part through "/feeds/", and the full URL is
                    // passed on to the request.
                    Retrofit.Builder mBuilder = new Retrofit.Builder()
                            .baseUrl(streamedXComUrl.substring(0, streamedXComUrl.lastIndexOf("/")+1))
                            .addConverterFactory(TikXmlConverterFactory.create(mTikXML))
                            .client(httpClient.build());
                    Retrofit retrofit = mBuilder.build();
                    ComintoAPI client = retrofit.create(ComintoAPI.class);

                    Call<Feed> call = client.loadSupplements(streamedXComUrl);
                    try {
                        Response<Feed> response = call.execute();
                        if(response.isSuccessful()){
                            Feed supplements = response.body();
                            // Each feed entry becomes one Supplement, with its publication date
                            // converted from the XSD date-time string by CommonUtils.
                            for (Entry entry : supplements.entries) {
                                Supplement lsSupplement = new Supplement();

                                lsSupplement.name = entry.name;
                                lsSupplement.publishingDate = CommonUtils.getXsdDateTime2Date(entry.publishingDate);
                                if (entry.links != null) {
                                    for (Link link: entry.links) {
                                        // The "alternate" link supplies the content URL and the
                                        // "enclosure" link the preview; if several links share a
                                        // rel, the last one wins.
                                        if (link.rel.equals("alternate")) {
                                            lsSupplement.contentUrl = link.href;
                                        } else if (link.rel.equals("enclosure")) {
                                            // The current millisecond timestamp is appended as an
                                            // x parameter, so every parse yields a preview URL
                                            // different from any earlier one.
                                            lsSupplement.previewUrl = link.href.replaceAll("&amp;", "&") + "&x=" + System.currentTimeMillis();
                                        }
                                    }
                                }
                                if (entry.issues != null) {
                                    for (EditionName issue : entry.issues) {
                                        // Empty issue ids are skipped. The in-memory getters match
                                        // editions against this list, so a supplement with no ids
                                        // is never returned by them.
                                        if (issue.id.length() > 0) {
                                            lsSupplement.issues.add(issue.id);
                                        }
                                    }
                                }
                                supplementList.add(lsSupplement);
                            }
                        } else {
                            System.out.println(response.errorBody());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            // Anything thrown outside the inner try blocks, such as a failure reading the app
            // configuration, is logged and swallowed, so callers never see an exception.
            LogUtils.e(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns every stored row and, in the same pass, deletes each row whose dateFrom to dateTo
     * window does not contain the current time.
     */
    public static List<Supplement> getSupplements(MainActivity context) {
        List<Supplement> supplementList = new ArrayList<Supplement>();
        DatabaseHelper mDatabase = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM SUPPLEMENTS", null);

        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();

        LogUtils.i("Supplement: found " + cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                // The cursor is read by position, so the mapping depends on the column order of
                // the SUPPLEMENTS table. Index 1 is read as uuid, 2 as name, 3 as the issue, 4 as
                // the publication date, 5 and 6 as dateFrom and dateTo, 7 and 8 as publicationFrom
                // and publicationTo, 9 and 10 as the preview and content URLs, and 11 as priority.
                // Index 0 is never read.
                String name = cursor.getString(2);
                long dateFrom = cursor.getLong(5);
                long dateTo = cursor.getLong(6);

                try {
                    Supplement supplement = new Supplement();
                    supplement.uuid = cursor.getString(1);
                    supplement.issue = cursor.getString(3);
                    supplement.name = name;
                    supplement.dateFrom = dateFrom;
                    supplement.dateTo = dateTo;
                    supplement.publishingDate = new Date(cursor.getLong(4));
                    supplement.publicationFrom = cursor.getLong(7);
                    supplement.publicationTo = cursor.getLong(8);
                    supplement.previewUrl = cursor.getString(9);
                    supplement.contentUrl = cursor.getString(10);

                    supplementList.add(supplement);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Example: with dateFrom 1000, dateTo 2000 and a current time of 2500, the row is
                // deleted. It was already added to the list above, so it is still returned this
                // once.
                if (dateFrom > currentTimeMillis || currentTimeMillis > dateTo) {
                    //supplement is outside its valid period, remove supplement from DB
                    try {
                        // The delete matches uuid and name only, so every edition and day stored
                        // under that pair is removed along with the current row.
                        db.execSQL("DELETE from SUPPLEMENTS WHERE uuid=? AND name=?", new String[]{cursor.getString(1), cursor.getString(2)});
                        LogUtils.i("Supplement: deleted " + cursor.getString(2));
                    } catch (SQLException e) {
                        e.printStackTrace();
                        LogUtils.d("Supplement: deleted error");
                    }
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        mDatabase.close();
        return supplementList;
    }

    /**
     * Returns all stored rows for one edition, with no date check and no deletion.
     */
    public static List<Supplement> getSupplements(MainActivity context, String edition) {
        List<Supplement> supplementList = new ArrayList<Supplement>();
        DatabaseHelper mDatabase = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM SUPPLEMENTS WHERE edition=?", new String[]{edition});

        LogUtils.i("Supplement: found " + cursor.getCount() + " for " + edition + " from: ");

        if (cursor.moveToFirst()) {
            do {
                try {
                    Supplement supplement = new Supplement();
                    supplement.uuid = cursor.getString(1);
                    supplement.issue = cursor.getString(3);
                    supplement.name = cursor.getString(2);
                    supplement.dateFrom = cursor.getLong(5);
                    supplement.dateTo = cursor.getLong(6);
                    supplement.publishingDate = new Date(cursor.getLong(4));
                    supplement.publicationFrom = cursor.getLong(7);
                    supplement.publicationTo = cursor.getLong(8);
                    supplement.previewUrl = cursor.getString(9);
                    supplement.contentUrl = cursor.getString(10);

                    supplementList.add(supplement);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        mDatabase.close();
        return supplementList;
    }

    /**
     * The SQL filters by edition only, since the date comparison sits inside an SQL comment. The
     * date window is checked in Java, and the ORDER BY keeps the highest priority first.
     */
    public static List<Supplement> getSupplements(MainActivity context, String edition, long date) {
        List<Supplement> supplementList = new ArrayList<Supplement>();
        DatabaseHelper mDatabase = new DatabaseHelper(context);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM SUPPLEMENTS WHERE edition=? /*and publicationFrom<=? and publicationTo>=?*/ ORDER BY PRIORITY DESC", new String[]{edition});

        LogUtils.i("Supplement: found " + cursor.getCount() + " for " + edition + " from: " + date + " = " + new Date(date));

        if (cursor.moveToFirst()) {
            do {
                try {
                    Supplement supplement = new Supplement();
                    supplement.uuid = cursor.getString(1);
                    supplement.issue = cursor.getString(3);
                    supplement.name = cursor.getString(2);
                    supplement.dateFrom = cursor.getLong(5);
                    supplement.dateTo = cursor.getLong(6);
                    supplement.publishingDate = new Date(cursor.getLong(4));
                    supplement.publicationFrom = cursor.getLong(7);
                    supplement.publicationTo = cursor.getLong(8);
                    supplement.previewUrl = cursor.getString(9);
                    supplement.contentUrl = cursor.getString(10);
                    supplement.priority = cursor.getInt(11);

                    // Both bounds are inclusive. With publicationFrom 100 and publicationTo 200, a
                    // date of 200 is kept and 201 is dropped.
                    if (supplement.publicationFrom <= date && date <= supplement.publicationTo) {
                        supplementList.add(supplement);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        mDatabase.close();
        return supplementList;
    }

    /**
     * Reads only the in-memory list filled by the non-loadAll path; the database is not touched.
     */
    public static List<Supplement> getSupplements(String edition, Date date) {
        List<Supplement> supplementList = new ArrayList<Supplement>();
        if (SupplementUtil.supplementList != null){
            for (Supplement lsSupplement :  SupplementUtil.supplementList) {
                if (lsSupplement.issues.contains(edition)) {
                    Date supplementPublishDate = lsSupplement.publishingDate;
                    //add the supplement if it was not published after the given date
                    if(!supplementPublishDate.after(date)){
                        supplementList.add(lsSupplement);
                    }
                }
            }
        }
        return supplementList;
    }

    /**
     * Same as the date variant but without the publication date check; before any parse call it
     * returns an empty list.
     */
    public static List<Supplement> getSupplements(String edition) {
        List<Supplement> supplementList = new ArrayList<Supplement>();
        if (SupplementUtil.supplementList != null){
            for (Supplement lsSupplement :  SupplementUtil.supplementList) {
                if (lsSupplement.issues.contains(edition)) {
                    supplementList.add(lsSupplement);
                }
            }
        }
        return supplementList;

    }
}
