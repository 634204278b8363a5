/*
 * An interface with no members, so implementing it adds nothing.
 */
package cz.galrirex.inewshd;

public interface Constants {
}
