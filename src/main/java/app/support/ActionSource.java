/*
 * Empty marker type for the action source held in notification parameters.
 */
package app.support;

public interface ActionSource {

}
