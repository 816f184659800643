/*
 * One preferences identifier, set in a static block rather than inlined.
 */
package net.valsarex.onlinegame;

public final class XmlIds {
    public static final int preferences;

    static {
        preferences = 0x7f040000;
    }
}
