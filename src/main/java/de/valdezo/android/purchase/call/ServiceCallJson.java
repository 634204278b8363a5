/*
 * Builds JSON request bodies for purchase, user and admin calls and sends them over HTTP or HTTPS
 * to servers whose base addresses are held in static fields shared by every instance. Each public
 * call method builds a list with the credential map from createServiceMap first, then one payload
 * map per item. It hands the list to the private sendPost or sendGet overload, which serializes it
 * with JsonUtils and forwards the text to the public network method. Each network method runs the
 * request on a new thread and polls a shared StringBuffer until it is non-empty or 50 seconds
 * pass. The base addresses must be set before any call, because every URL is built from them at
 * call time.
 */
package de.valdezo.android.purchase.call;

import android.os.Build;
import android.util.Log;

import cz.galrirex.inewshd.MainActivity;

import de.zalrevex.inews.util.AndroidUtils;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.JsonUtils;
import de.zalrevex.inews.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * Implements ServiceCallInterface. The server addresses and the working flag are static and shared
 * across instances, while the abort timeout and last-post time belong to each instance.
 */
public class ServiceCallJson implements ServiceCallInterface {

    /**
     * Receives SEVERE entries for failed requests, written alongside the Android Log output.
     */
    protected static final Logger logger = Logger.getLogger(ServiceCallJson.class.getName());
    /**
     * Base address for sendPost and sendGet, whose URLs are this value plus
     * "/services/<service>/<method>". While it is still empty, new URL gets a path with no
     * protocol and throws MalformedURLException, which the IOException handlers catch.
     */
    static String globalPurchaseServer = "";

    /**
     * Base address used only by sendGetInterstitials, whose URLs are this value plus
     * "/interstitial/<method>", with no "/services" segment.
     */
    static String globalPurchaseInterstitial = "";
    /**
     * Set true at the start of each public sendPost and reset to false by the worker thread and
     * the polling loop on completion, error and timeout.
     */
    private static boolean isWorking = false;
    /**
     * Upper bound in milliseconds, 50 seconds, that each polling loop waits for an answer. When it
     * expires the caller stops waiting, but the worker thread is not stopped.
     */
    private final long REQUEST_ABORT_TIMEOUT = 50000;
    /**
     * Holds the start time of the latest public sendPost on this instance and starts as the
     * construction time.
     */
    private long lastSendPost = System.currentTimeMillis();

    public ServiceCallJson() {
    }

    @Override
    public void setGlobalPurchaseServer(String server) {
        // The field is static, so this changes the address for every instance and for every
        // request built afterwards.
        globalPurchaseServer = server;
    }

    public void setGlobalPurchaseInterstitial(String interstitial) {
        globalPurchaseInterstitial = interstitial;
    }

    /**
     * Read on each call rather than cached, so a new server address applies to the next request.
     */
    private String getBaseURI() {
        return globalPurchaseServer;
    }

    /**
     * Read only by sendGetInterstitials.
     */
    private String getBaseInterstitialURI() {
        return globalPurchaseInterstitial;
    }

    /**
     * possible user right check for model file for given a set of news IDs
     */
    @Override
    public RequestResult checkPurchase(String ident, List<List<String>> purchaseDataList, String name, String pass, String tenant, String deviceType, String application, String version, String appid) {
        // Wrapped in try so that a logging failure cannot stop the purchase check.
        try {
            Log.d("ServiceCallJson", "checkPurchase() deviceId: " + deviceType + " application: " + application);
        } catch (Exception ex) {
        }
        // Serialized as a JSON array: index 0 is the service credential map, then one
        // {"purchase":{...}} object per purchase entry.
        List<Object> list = new ArrayList<>();
        Map<String, Object> s = createServiceMap(name, pass, tenant);
        list.add(s);
        // With no purchase entries, one purchase object carrying only the device and app fields is
        // still sent, so the server always receives at least the device information.
        if (purchaseDataList.isEmpty()) {
            Map<String, Object> curValue = new HashMap<>();
            list.add(curValue);
            Map<String, Object> m = new HashMap<>();
            curValue.put("purchase", m);
            // Built from Build as manufacturer_model_sdk, for example "MAKER_MODEL_33" on API
            // level 33.
            m.put("deviceType", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
            m.put("version", version);
            m.put("ident", ident);
            // When appid is null, deviceName falls back to the same build string. The appid
            // argument is stored under "deviceName", and the deviceType argument is stored under
            // "appid" below.
            if (appid == null) {
                m.put("deviceName", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
            } else {
                m.put("deviceName", appid);
            }
            if (deviceType != null) {
                m.put("appid", deviceType);
            }
            // Added only when notEmpty, so null or empty application values leave the key out.
            if (CommonUtils.notEmpty(application)) {
                m.put("application", application);
            }
        } else {
            // Each inner list is flat: element 0 is a key, element 1 its value, and from index 2
            // on it holds further key/value pairs. Fewer than two elements makes get throw
            // IndexOutOfBoundsException.
            for (List<String> purchaseData : purchaseDataList) {
                Map<String, Object> curValue = new HashMap<>();
                list.add(curValue);
                Map<String, Object> m = new HashMap<>();
                curValue.put("purchase", m);
                m.put("deviceType", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
                m.put("version", version);
                m.put("ident", ident);
                if (appid == null) {
                    m.put("deviceName", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT);
                } else {
                    m.put("deviceName", appid);
                }
                if (deviceType != null) {
                    m.put("appid", deviceType);
                }
                if (CommonUtils.notEmpty(application)) {
                    m.put("application", application);
                }
                // The first pair is stored under its own key, so it can overwrite a device field
                // of the same name. Later pairs with the same key overwrite it in turn, because
                // the payload is a HashMap.
                m.put(purchaseData.get(0), purchaseData.get(1));
                int i = 2;
                // The bound i < size-1 guarantees that i+1 exists, so a trailing key without a
                // value is dropped. For example, ["type","A","page","3","note"] has size 5: i=2
                // stores page=3, then i=4 fails 4<4 and "note" is ignored.
                while (i < purchaseData.size() - 1) {
                    // "page" and "accesscount" are matched case-insensitively, and their values
                    // are converted so they serialize as JSON numbers rather than strings.
                    if (purchaseData.get(i).compareToIgnoreCase("page") == 0 || purchaseData.get(i).compareToIgnoreCase("accesscount") == 0) {
                        Integer number = null;
                        try {
                            // A non-numeric value such as "abc" leaves number null. The key is
                            // still put, with a null value.
                            number = Integer.valueOf(purchaseData.get(i + 1));
                        } catch (NumberFormatException ex) {
                            // not a number: sent as null
                        }
                        m.put(purchaseData.get(i), number);
                    } else {
                        m.put(purchaseData.get(i), purchaseData.get(i + 1));
                    }
                    i += 2;
                }
            }
        }
        // The request goes to base + "/services/purchase/checkPurchase".
        return sendPost("purchase", "checkPurchase", list);
    }

    /**
     * Uses the same flat key/value layout as checkPurchase but adds no device fields. An empty
     * purchaseDataList sends only the credential map.
     */
    public RequestResult deletePurchase(String ident, List<List<String>> purchaseDataList, String name, String pass, String tenant) {
        List<Object> list = new ArrayList<>();
        Map<String, Object> s = createServiceMap(name, pass, tenant);
        list.add(s);
        for (List<String> purchaseData : purchaseDataList) {
            Map<String, Object> curValue = new HashMap<>();
            list.add(curValue);
            Map<String, Object> m = new HashMap<>();
            curValue.put("purchase", m);
            // ident is put after the first pair, so a first pair keyed "ident" is replaced by the
            // parameter.
            m.put(purchaseData.get(0), purchaseData.get(1));
            m.put("ident", ident);
            int i = 2;
            while (i < purchaseData.size() - 1) {
                
                if (purchaseData.get(i).compareToIgnoreCase("page") == 0 || purchaseData.get(i).compareToIgnoreCase("accesscount") == 0) {
                    // Integer.parseInt through StringHelper throws NumberFormatException for a
                    // non-numeric value, and the exception leaves deletePurchase. checkPurchase
                    // sends null instead.
                    int r = StringHelper.toInt(purchaseData.get(i + 1));
                    m.put(purchaseData.get(i), r);
                }else
                {
                    m.put(purchaseData.get(i), purchaseData.get(i + 1));
                }
                i += 2;
            }
        }
        // The request goes to base + "/services/purchase/deletePurchase".
        return sendPost("purchase", "deletePurchase", list);
    }

    /**
     * possible user right register for model file for given a set of news IDs
     */
    @Override
    public RequestResult registerPurchase(String ident, List<List<String>> purchaseDataList, String name, String pass, String tenant) {

        // Element 0 of each entry is not read here. Element 1 is stored under the fixed key
        // "type", so ["x","ebook","page","5"] yields {"type":"ebook","ident":ident,"page":5}.
        List<Object> list = new ArrayList<>();
        Map<String, Object> s = createServiceMap(name, pass, tenant);
        list.add(s);
        for (List<String> purchaseData : purchaseDataList) {
            Map<String, Object> curValue = new HashMap<>();
            list.add(curValue);
            Map<String, Object> m = new HashMap<>();
            curValue.put("purchase", m);
            m.put("type", purchaseData.get(1));
            m.put("ident", ident);
            int i = 2;
            while (i < purchaseData.size() - 1) {
                
                if (purchaseData.get(i).compareToIgnoreCase("page") == 0 || purchaseData.get(i).compareToIgnoreCase("accesscount") == 0) {
                    // As in deletePurchase, a non-numeric page or accesscount value throws
                    // NumberFormatException out of this method.
                    int r = StringHelper.toInt(purchaseData.get(i + 1));
                    m.put(purchaseData.get(i), r);
                }else
                {
                    m.put(purchaseData.get(i), purchaseData.get(i + 1));
                }
                i += 2;
            }
        }
        // The request goes to base + "/services/purchase/registerPurchase".
        return sendPost("purchase", "registerPurchase", list);
    }

    /**
     * getting data for registered user
     *
     * @param userName
     */
    @Override
    public RequestResult getUserData(String userName, String name, String pass, String tenant) {
        // The second list element is whatever map UserData builds for the given user name.
        List<Object> list = new ArrayList<>();
        Map<String, Object> s = createServiceMap(name, pass, tenant);
        list.add(s);
        list.add(new UserData(userName).getMapData());

        return sendPost("user", "getUserData", list);
    }

    public RequestResult getUserDataForDeviceId(String deviceId, String name, String pass, String tenant) {
        List<Object> list = new ArrayList<>();
        Map<String, Object> s = createServiceMap(name, pass, tenant);
        list.add(s);
        // Looks the user up by device id: the other three UserData arguments are empty strings,
        // and the request goes to the same getUserData endpoint as the name lookup.
        list.add(new UserData("", "", "", deviceId).getMapData());

        return sendPost("user", "getUserData", list);
    }

    /**
     * change password of use when exist
     *
     * @param userName
     * @param pass
     */
    @Override
    public RequestResult changePassword(String userName, String pass, String name, String serverPass, String tenant) {
        List<Object> list = new ArrayList<>();
        // name and serverPass authenticate the service call, while userName and pass go into the
        // user payload. The two pairs stay separate.
        Map<String, Object> s = createServiceMap(name, serverPass, tenant);
        list.add(s);
        list.add(new UserData(userName, pass).getMapData());
        return sendPost("user", "changePassword", list);
    }

    /**
     * user check for datalayer
     *
     * @param userName
     * @param pass
     */
    @Override
    public RequestResult checkUser(String userName, String pass, String name, String serverPass, String tenant) {
        List<Object> list = new ArrayList<>();
        // Same layout as changePassword, posted to the checkUser endpoint.
        Map<String, Object> s = createServiceMap(name, serverPass, tenant);
        list.add(s);
        list.add(new UserData(userName, pass).getMapData());
        return sendPost("user", "checkUser", list);
    }

    /**
     * get no Auth token
     */
    public String getNoAuth() {
        // The empty list serializes to a JSON array and is passed through the list overload. The
        // result is the response text, " " after a read error, or "" when nothing arrives.
        List<Object> list = new ArrayList<>();
        return sendGet("admin", "getNoAuth", list);
    }

    public String getInterstitials(String tenant, String deviceName, String appId) {
        // The path is appId/deviceName/tenant, so appId "a1", deviceName "d" and tenant "t"
        // request base + "/interstitial/a1/d/t".
        return sendGetInterstitials("interstitial", appId + "/" + deviceName + "/" + tenant);
    }

    /**
     * sendPost of command request
     *
     * @param service
     * @param method
     * @param callData
     */
    @Override
    public RequestResult sendPost(String service, String method, String callData) {

        // The flag and timestamp are set before the URL is built, so they change even when URL
        // construction throws.
        isWorking = true;
        lastSendPost = System.currentTimeMillis();

        try {
            URL url;
            // For the "interstitial" service, every occurrence of "alfaGlobalPurchase" in the base
            // address is replaced with "alfaGlobalPurchaseClient", because String.replace changes
            // all matches.
            if (service.equals("interstitial")) {
                url = new URL(getBaseURI().replace("alfaGlobalPurchase", "alfaGlobalPurchaseClient") + "/services/" + service + "/" + method);
            } else {
                url = new URL(getBaseURI() + "/services/" + service + "/" + method);
            }

            // Logs network state taken from MainActivity.instance before the request starts.
            AndroidUtils.getNetworkInfoForLog(MainActivity.instance);
            Log.d("ServiceCallJson", "sendPost() time: " + System.currentTimeMillis() + " url: " + url);
            // Both objects are final so the worker thread can write to them. answer is a
            // synchronized StringBuffer, so the polling thread can read its length while the
            // worker appends.
            final RequestResult result = new RequestResult();
            final StringBuffer answer = new StringBuffer();
            // Performs the whole request off the calling thread, so the caller can give up after
            // the timeout.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    isWorking = false;
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    LogUtils.i("ServiceCallJson sendPost new ThreadID: " + Thread.currentThread().getId() + " url: " + url);
                    // The HTTPS path is chosen when "https" appears anywhere in the URL text, not
                    // only in the scheme.
                    if (url.toString().contains("https")) {

                        HttpsURLConnection connection = null;
                        try {
                            connection = (HttpsURLConnection) url.openConnection();
                            // Declares JSON in UTF-8, which matches the encoding of the writer
                            // below.
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            connection.setRequestProperty("accept", "application/json; charset=utf-8");

                            connection.setRequestMethod("POST");

                            connection.setRequestProperty("Accept-Charset", "UTF-8");

                            // Required before getOutputStream, which is how the body is written.
                            connection.setDoOutput(true);

                            connection.setUseCaches(false);

                            connection.connect();

                            // The body is written as UTF-8 and the writer is closed before the
                            // response is read, so the request body is complete when the server
                            // answers.
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
                            writer.write(callData);

                            writer.flush();
                            writer.close();
                            // The status code is stored before the body is read. getInputStream
                            // throws IOException for 4xx or 5xx statuses, and the handlers below
                            // then append " ".
                            result.resultCode = connection.getResponseCode();

                            InputStreamReader streamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                            BufferedReader reader = new BufferedReader(streamReader);

                            String curAnswer;
                            // readLine strips line terminators, so a multi-line reply is
                            // concatenated without separators.
                            while ((curAnswer = reader.readLine()) != null) {
                                answer.append(curAnswer);
                            }
                            reader.close();
                            isWorking = false;
                        } catch (SSLHandshakeException e) {
                            // retry the same call over plain http
                            Log.i("ServiceCallJson", "sendPost() url: " + url + " SSLHandshakeException: " + e.getMessage());
                            // On a TLS handshake failure, the same POST is repeated once over
                            // plain HTTP.
                            HttpURLConnection httpconnection = null;
                            try {
                                URL httpUrl;
                                if (service.equals("interstitial")) {
                                    // Every "https" in the base address becomes "http", and the
                                    // interstitial path segment is swapped as in the main URL.
                                    httpUrl = new URL(getBaseURI().replace("https", "http").replace("alfaGlobalPurchase", "alfaGlobalPurchaseClient") + "/services/" + service + "/" + method);
                                } else {
                                    httpUrl = new URL(getBaseURI().replace("https", "http") + "/services/" + service + "/" + method);
                                }
                                httpconnection = (HttpURLConnection) httpUrl.openConnection();
                                httpconnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                                httpconnection.setRequestProperty("accept", "application/json; charset=utf-8");

                                httpconnection.setRequestMethod("POST");

                                httpconnection.setRequestProperty("Accept-Charset", "UTF-8");

                                httpconnection.setDoOutput(true);

                                httpconnection.setUseCaches(false);

                                httpconnection.connect();

                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(httpconnection.getOutputStream(), StandardCharsets.UTF_8));
                                writer.write(callData);

                                writer.flush();
                                writer.close();
                                // The status from the HTTP retry replaces any earlier value in the
                                // shared result.
                                result.resultCode = httpconnection.getResponseCode();
                                try {
                                    Log.i("ServiceCallJson", "sendPost() url: " + url + " resultCode: " + httpconnection.getResponseCode());
                                } catch (Exception ex) {
                                }
                                InputStreamReader streamReader = new InputStreamReader(httpconnection.getInputStream(), StandardCharsets.UTF_8);
                                BufferedReader reader = new BufferedReader(streamReader);

                                String curAnswer;
                                while ((curAnswer = reader.readLine()) != null) {
                                    answer.append(curAnswer);
                                }
                                reader.close();
                                isWorking = false;
                            } catch (IOException ex) {
                                Log.d("ServiceCallJson", "sendPost() 1 could not get data for url: " + url + " Exception: " + e.getMessage());
                                logger.log(Level.SEVERE, "could not get data for url: " + url, ex);
                                // Appending a single space makes answer non-empty, so the polling
                                // loop ends at once. The caller then gets " " as resultValue
                                // instead of waiting for the timeout.
                                answer.append(" ");
                                isWorking = false;
                            } catch (Exception ex) {
                                // Nothing is appended here, so after a non-I/O exception the
                                // caller waits the full 50 seconds and gets an empty
                                // RequestResult.
                                Log.d("ServiceCallJson", "sendPost() 2 could not get data for url: " + url + " Exception: " + e.getMessage());
                                logger.log(Level.SEVERE, "could not get data for url: " + url, ex);
                                isWorking = false;

                            } finally {
                                // Releases the retry connection whatever the outcome.
                                httpconnection.disconnect();
                                isWorking = false;
                            }
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                            Log.d("ServiceCallJson", "sendPost() 3 could not get data for url: " + url + " Exception: " + e.getMessage());
                            // Same early-exit marker as in the retry path: a single space.
                            answer.append(" ");
                            isWorking = false;
                        } catch (Exception ex) {
                            // Non-I/O failures append nothing, so the poller runs until the
                            // timeout.
                            Log.d("ServiceCallJson", "sendPost() 4 could not get data for url: " + url + " Exception: " + ex.getMessage());
                            logger.log(Level.SEVERE, "could not get data for url:" + url, ex);
                            isWorking = false;

                        } finally {
                            connection.disconnect();
                            isWorking = false;
                        }
                    } else {
                        // Plain HTTP path with the same request steps as HTTPS but no fallback.
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            connection.setRequestProperty("accept", "application/json; charset=utf-8");

                            connection.setRequestMethod("POST");

                            connection.setRequestProperty("Accept-Charset", "UTF-8");

                            connection.setDoOutput(true);

                            connection.setUseCaches(false);

                            connection.connect();

                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8));
                            writer.write(callData);

                            writer.flush();
                            writer.close();
                            result.resultCode = connection.getResponseCode();
                            try {
                                Log.i("ServiceCallJson", "sendPost() url: " + url + " resultCode: " + connection.getResponseCode());
                            } catch (Exception ex) {
                                isWorking = false;
                            }
                            InputStreamReader streamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                            BufferedReader reader = new BufferedReader(streamReader);

                            String curAnswer;
                            while ((curAnswer = reader.readLine()) != null) {
                                answer.append(curAnswer);
                            }

                            reader.close();
                            isWorking = false;
                        } catch (IOException e) {

                            logger.log(Level.SEVERE, "could not get data for url:" + url, e);
                            Log.d("ServiceCallJson", "sendPost() 5 could not get data for url: " + url + " Exception: " + e.getMessage());

                            // The single-space marker ends the wait after an I/O error, including
                            // an error status from getInputStream.
                            answer.append(" ");
                            isWorking = false;
                        } finally {
                            connection.disconnect();
                            isWorking = false;
                        }
                    }
                }
            };

            // The thread is never joined. The caller instead polls answer below.
            Thread t1 = new Thread(runnable);
            t1.start();
            long started = System.currentTimeMillis();

            // Checks every 200 ms for up to 50 seconds. A reply finished at 650 ms is seen at the
            // check near 800 ms.
            while (started + REQUEST_ABORT_TIMEOUT > System.currentTimeMillis()) {
                try {
                    Thread.sleep(200);
                } catch (Exception ex) {
                    isWorking = false;
                }
                // Any content ends the wait, including the " " error marker.
                if (answer.length() > 0) {
                    LogUtils.i("ServiceCallJson sendPost new ThreadID: " + Thread.currentThread().getId() + " resultLen: " + answer.length() + " thread done.");
                    isWorking = false;
                    break;
                }
            }
            // resultValue is set only here. resultCode may already have been set by the worker.
            if (answer.length() > 0) {
                isWorking = false;
                result.resultValue = answer.toString();
                Log.d("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " resultLen: " + answer.length() + " ready done");
                return result;
            } else {
                // On timeout the method falls through and returns a fresh RequestResult, so any
                // status code the worker stored in result is not returned.
                isWorking = false;
                Log.d("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " timeout");
            }

        } catch (IOException e) {
            isWorking = false;
            Log.d("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " IOException: " + e.getMessage());
            e.printStackTrace();
        } catch (Throwable e) {
            isWorking = false;
            Log.i("ServiceCallJson", "sendPost() new ThreadID: " + Thread.currentThread().getId() + " Throwable: " + e.getMessage());
            logger.log(Level.SEVERE, "sendPost()  error call service", e);
        }
        // Reached on timeout, on an invalid URL, or on any Throwable, always as an empty
        // RequestResult.
        return new RequestResult();
    }

    /**
     * GET counterpart of sendPost using the same thread-and-poll scheme, with a 50 ms interval. It
     * returns the body text, " " after an I/O error in the worker, or "" on timeout or other
     * failure.
     */
    public String sendGet(String service, String method, String callData) {

        try {
            URL url;
            if (service.equals("interstitial")) {
                url = new URL(getBaseURI().replace("alfaGlobalPurchase", "alfaGlobalPurchaseClient") + "/services/" + service + "/" + method);
            } else {
                url = new URL(getBaseURI() + "/services/" + service + "/" + method);
            }
            Log.d("ServiceCallJson", "sendGet() url: " + url);
            final StringBuffer answer = new StringBuffer();
            final URL requestUrl = url;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.i("ServiceCallJson sendGet new ThreadID: " + Thread.currentThread().getId() + " url: " + requestUrl);
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    if (requestUrl.toString().contains("https")) {
                        HttpsURLConnection connection = null;
                        try {
                            connection = (HttpsURLConnection) requestUrl.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json");
                            // setRequestProperty replaces an existing value, so the second call
                            // leaves "text/plain" as the only Accept value.
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestProperty("Accept", "text/plain");
                            connection.setRequestMethod("GET");

                            connection.setDoOutput(true);

                            connection.setUseCaches(false);

                            connection.connect();

                            // The status is read only for logging. An IOException here is
                            // swallowed and the body read below still runs.
                            try {
                                Log.d("ServiceCallJson","sendGet() url: " + requestUrl + " resultCode: " + connection.getResponseCode());
                            }catch (IOException ex){

                            }
                            // The HTTPS branch decodes with the platform default charset, while
                            // the HTTP branch below names UTF-8 explicitly.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String curAnswer;
                            while ((curAnswer = reader.readLine()) != null) {
                                answer.append(curAnswer);
                            }
                            reader.close();
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "could not get data for url:" + requestUrl, e);
                            answer.append(" ");
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "could not get data for url:" + requestUrl, ex);
                        } finally {
                            connection.disconnect();
                        }
                    } else {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) requestUrl.openConnection();
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            connection.setRequestProperty("accept", "application/json; charset=utf-8");
                            connection.setRequestProperty("accept", "text/plain");
                            connection.setRequestMethod("GET");
                            connection.setDoOutput(true);

                            connection.setUseCaches(false);
                            connection.connect();
                            try {
                                Log.d("ServiceCallJson","sendGet() url: " + requestUrl + " resultCode: " + connection.getResponseCode());
                            }catch (IOException ex){

                            }
                            // Waiting for the reply from the server
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                            String curAnswer;
                            while ((curAnswer = reader.readLine()) != null) {
                                answer.append(curAnswer);
                            }
                            reader.close();
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "could not get data for url:" + requestUrl, e);
                            answer.append(" ");
                        } finally {
                            connection.disconnect();
                        }
                    }
                }
            };
            Thread t1 = new Thread(runnable);
            t1.start();
            long started = System.currentTimeMillis();

            // Polls every 50 ms, up to the same 50-second bound as sendPost.
            while (started + REQUEST_ABORT_TIMEOUT > System.currentTimeMillis()) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                }
                if (answer.length() > 0) {
                    break;
                }
            }
            if (answer.length() > 0) {
                return answer.toString();
            }

        } catch (IOException e) {
            LogUtils.e("sendGet Exception: " + e.getMessage());
            e.printStackTrace();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "error call service", e);
        }

        // "" signals timeout, an invalid URL or an unexpected failure, as distinct from the " "
        // the worker appends after an I/O error.
        return "";
    }

    /**
     * Fetches from the interstitial base address with no request method or headers set, so
     * HttpURLConnection uses its default GET. The result follows the same rules as sendGet, with
     * 100 ms polling.
     */
    public String sendGetInterstitials(String service, String method) {

        try {

            URL url;

            // With base B and method "a1/d/t", this requests B + "/interstitial/a1/d/t".
            url = new URL(getBaseInterstitialURI() + "/" + service + "/" + method);

            Log.d("ServiceCallJson", "sendGet() url: " + url);
            final StringBuffer answer = new StringBuffer();
            final URL requestUrl = url;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.i("ServiceCallJson sendGetInterstitials new Thread url: " + requestUrl);
                    if (requestUrl.toString().contains("https")) {
                        HttpsURLConnection connection = null;
                        try {
                            connection = (HttpsURLConnection) requestUrl.openConnection();
                            connection.connect();

                            // Waiting for the reply from the server
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String curAnswer;
                            while ((curAnswer = reader.readLine()) != null) {
                                answer.append(curAnswer);
                            }
                            reader.close();
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "could not get data for url:" + requestUrl, e);
                            answer.append(" ");
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "could not get data for url:" + requestUrl, ex);
                        } finally {
                            connection.disconnect();
                        }
                    } else {
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) requestUrl.openConnection();
                            connection.connect();

                            // Waiting for the reply from the server
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                            String curAnswer;
                            while ((curAnswer = reader.readLine()) != null) {
                                answer.append(curAnswer);
                            }
                            reader.close();
                        } catch (IOException e) {
                            logger.log(Level.SEVERE, "could not get data for url:" + requestUrl, e);
                            answer.append(" ");
                        } finally {
                            connection.disconnect();
                        }
                    }
                }
            };
            Thread t1 = new Thread(runnable);
            t1.start();
            long started = System.currentTimeMillis();

            // Polls every 100 ms for up to 50 seconds.
            while (started + REQUEST_ABORT_TIMEOUT > System.currentTimeMillis()) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                if (answer.length() > 0) {
                    break;
                }
            }
            if (answer.length() > 0) {
                return answer.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "error call service", e);
        }

        // Returned on timeout or failure. The worker may still be running and appending to an
        // answer that is no longer read.
        return "";
    }

    /**
     * create map of service security
     *
     * @param name
     * @param pass
     * @param tenant
     */
    @Override
    public Map<String, Object> createServiceMap(String name, String pass, String tenant) {
        // Produces {"service":{"name":..,"password":..,"tenant":..,"os":"android"}}, the map each
        // request list places first.
        Map<String, Object> service = new HashMap<>();
        Map<String, Object> serviceInner = new HashMap<>();
        serviceInner.put("name", name);
        serviceInner.put("password", pass);
        serviceInner.put("tenant", tenant);
        serviceInner.put("os", "android");
        service.put("service", serviceInner);
        return service;
    }

    /**
     * Thin wrapper around Integer.parseInt. It throws NumberFormatException for null, empty or
     * non-numeric text and for values outside the int range, such as "3000000000".
     */
    public static class StringHelper {

        public static int toInt(String str) {
            return Integer.parseInt(str);

        }
    }

    /**
     * Serializes the list and forwards it. If serialization throws or yields empty text, an empty
     * RequestResult is returned without any network call.
     */
    private RequestResult sendPost(String serviceGroup, String service, List<Object> callJson) {
        String callData = null;
        try {
            callData = JsonUtils.toJsonString(callJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The null check is needed because a serialization failure leaves callData null.
        if (callData != null && !CommonUtils.isEmpty(callData)) {
            return sendPost(serviceGroup, service, callData);
        }

        return new RequestResult();
    }

    /**
     * Serializes the list and forwards it to the string sendGet. result stays "" when
     * serialization fails or yields empty text.
     */
    private String sendGet(String serviceGroup, String service, List<Object> callData) {
        String sCallData = null;
        String result = "";
        try {
            sCallData = JsonUtils.toJsonString(callData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sCallData != null && !CommonUtils.isEmpty(sCallData)) {
            result = sendGet(serviceGroup, service, sCallData);
        }
        // Printed to standard output on every call, whatever the outcome.
        System.out.println("GlobalPurchase Error stream result " + result);
        return result;
    }

    @Override
    public RequestResult registerUser(String name, String pass, List<String> descriptions, String serviceName, String servicePassword, String tenant) {
        List<Object> list = new ArrayList<>();
        Map<String, Object> service = createServiceMap(serviceName, servicePassword, tenant);
        list.add(service);
        list.add(new UserData(name, pass, descriptions).getMapData());
        return sendPost("user", "registerUser", list);        
    }
}
