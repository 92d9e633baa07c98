/*
 * Empty marker type for objects that supply a Context.
 */
package app.support;

public interface ContextSource {

}
