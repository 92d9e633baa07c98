/*
 * Empty marker type for sources of a notification channel id.
 */
package app.support;

public interface ChannelIdSource {

}
