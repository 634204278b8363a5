/*
 * Holds only a log tag constant and has no other members.
 */
package cz.galrirex.inewshd;

public class ShareManager {

    public static final String TAG = "ShareManager";
}
