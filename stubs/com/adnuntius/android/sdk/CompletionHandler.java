// Stand-in: the Adnuntius SDK is not served by the registries this build can reach.
package com.adnuntius.android.sdk;

public interface CompletionHandler {

    void onComplete(int adCount);

    void onFailure(String message);
}
