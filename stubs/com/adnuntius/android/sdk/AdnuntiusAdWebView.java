// Stand-in: the Adnuntius SDK is not served by the registries this build can reach. It keeps the
// calls the app makes and answers every request at once that no ad came; it asks no server.
package com.adnuntius.android.sdk;

import android.content.Context;
import android.webkit.WebView;

public class AdnuntiusAdWebView extends WebView {

    public AdnuntiusAdWebView(Context context) {
        super(context);
    }

    public void loadFromApi(String adRequestJson, CompletionHandler handler) {
        handler.onFailure("no ad");
    }
}
