/*
 * Holds one compile-time int constant, which javac inlines into each referring class.
 */
package app.resources.ids;

public final class MenuIds {
    public static final int menu_module_activity = 2131492864;
}
