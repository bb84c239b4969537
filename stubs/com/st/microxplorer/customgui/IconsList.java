/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.customgui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The host's icons, drawn as plain coloured discs (EmptyPlace stays blank).
 */
public enum IconsList {
    Auth_Warning(new Color(0xF5A623)),
    ConfigOK(new Color(0x2E9E44)),
    ConfigIssue(new Color(0xD0021B)),
    STWhite(Color.WHITE),
    Made4STM32(new Color(0x03234B)),
    EmptyPlace(null),
    OctagonWarning(new Color(0xE35205)),
    PeriphWarning(new Color(0xFFD200));

    private final Color color;

    IconsList(Color color) {
        this.color = color;
    }

    public Image getImage() {
        return getImage(16);
    }

    public Image getImage(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        if (color != null) {
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setColor(color);
            graphics.fillOval(1, 1, size - 2, size - 2);
            graphics.setColor(Color.GRAY);
            graphics.drawOval(1, 1, size - 2, size - 2);
            graphics.dispose();
        }
        return image;
    }
}
