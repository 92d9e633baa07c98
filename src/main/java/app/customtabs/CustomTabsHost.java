/*
 * Empty host type; WeakServiceConnection keeps one weakly and CustomTabsManager implements it.
 */
package app.customtabs;

public interface CustomTabsHost {
}
