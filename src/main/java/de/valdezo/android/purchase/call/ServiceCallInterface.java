/*
 * Declares the purchase server calls, each answering a RequestResult except createServiceMap,
 * which returns a map. Most take a name, a password and a tenant, in varying order.
 */
package de.valdezo.android.purchase.call;

import java.util.List;
import java.util.Map;

/**
 * The purchase server calls that ServiceCallJson implements.
 */
public interface ServiceCallInterface {

    void setGlobalPurchaseServer(String server);

    RequestResult checkPurchase(String ident, List<List<String>> purchaseDataList, String name, String pass, String tenant, String deviceType, String application, String version, String appid);

    RequestResult registerPurchase(String ident, List<List<String>> purchaseDataList, String name, String pass, String tenant);

    RequestResult getUserData(String userName, String name, String pass, String tenant);

    /**
     * Unlike getUserData, changePassword and checkUser take the user's name and password first,
     * then the server's name and password.
     */
    RequestResult changePassword(String userName, String pass, String name, String serverPass, String tenant);

    RequestResult checkUser(String userName, String pass, String name, String serverPass, String tenant);

    /**
     * The call data is passed already serialized, as text.
     */
    RequestResult sendPost(String service, String method, String callData);

    /**
     * Builds a map from the name, password and tenant, not a server answer.
     */
    Map<String, Object> createServiceMap(String name, String pass, String tenant);

    RequestResult registerUser(String name, String pass, List<String> descriptions, String serviceName, String servicePassword, String tenant);
}
