/*
 * Exposes one int constant, menu, which the static initializer assigns once.
 */
package app.common;

public final class MenuResIds {
    public static final int menu;

    static {
        menu = 2131558406;
    }
}
