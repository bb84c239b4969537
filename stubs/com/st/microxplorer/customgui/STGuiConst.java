/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.customgui;

/**
 * The host's display scaling of pixel sizes; the stand-in host uses a scale of 1.
 */
public final class STGuiConst {

    private STGuiConst() {
    }

    public static int resizeInt(double size) {
        return (int) Math.round(size);
    }

    public static int resizeIntMin(double size) {
        return (int) Math.round(size);
    }
}
