/*
 * Empty type passed to the NotificationParams constructor.
 */
package app.support;

public final class OptionsHolder {

}
