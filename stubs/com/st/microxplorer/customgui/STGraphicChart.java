/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.customgui;

import java.awt.Color;

/**
 * The host's colour chart.
 */
public enum STGraphicChart {
    LightBlueForGenericBoxes(0xCCE5F6),
    VeryLightGray(0xF2F2F2),
    BlackFG(0x000000),
    BlackTypo(0x333333),
    Fuchsia(0xE6007E),
    LightBlue(0x3CB4E6);

    private final Color color;

    STGraphicChart(int rgb) {
        color = new Color(rgb);
    }

    public Color getColor() {
        return color;
    }

    /** @return the colour as "#rrggbb" */
    public String getHexaColor() {
        return String.format("#%06x", color.getRGB() & 0xFFFFFF);
    }

    public static Color getWhiteBackgroundColor() {
        return Color.WHITE;
    }
}
