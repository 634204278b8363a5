/*
 * An interface with no members, so implementing it adds nothing.
 */
package inews.model;

public interface ModelConst {
}
