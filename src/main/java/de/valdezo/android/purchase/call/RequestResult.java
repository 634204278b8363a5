package de.valdezo.android.purchase.call;

/**
 * A purchase server call's outcome: the HTTP status and the answer's text (null when none came).
 */
public class RequestResult {
    public int resultCode;
    public String resultValue;
}
