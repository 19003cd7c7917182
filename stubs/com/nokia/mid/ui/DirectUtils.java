package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the member the game
 * calls. On MicroEmulator's graphics the alpha reaches the AWT colour underneath, so the next fill
 * is translucent; elsewhere only the RGB part is set.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void setARGBColor(int argbColor) {
                graphics.setColor(argbColor);
                try {
                    // looked up by name: the emulator loads its graphics class apart from the MIDlet's
                    final Object awt = graphics.getClass().getMethod("getGraphics").invoke(graphics);
                    ((java.awt.Graphics) awt).setColor(new java.awt.Color(argbColor, true));
                } catch (Exception ex) {
                    // not MicroEmulator's graphics: the colour stays opaque
                }
            }
        };
    }
}
