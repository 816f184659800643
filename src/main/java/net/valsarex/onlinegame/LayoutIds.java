/*
 * Layout identifiers, assigned in a static block, so callers read them at run time rather than
 * having them inlined.
 */
package net.valsarex.onlinegame;

public final class LayoutIds {
    public static final int exit_dialog;
    public static final int main;
    public static final int service_activity;

    static {
        exit_dialog = 0x7f030001;
        main = 0x7f030002;
        service_activity = 0x7f030004;
    }
}
