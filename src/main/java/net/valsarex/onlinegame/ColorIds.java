/*
 * A single constant holds the background colour's resource id.
 */
package net.valsarex.onlinegame;

/**
 * Colour resource ids read by integer value; res/values/public.xml pins each one.
 */
public final class ColorIds {
    public static final int background_color=0x7f060000;
}
