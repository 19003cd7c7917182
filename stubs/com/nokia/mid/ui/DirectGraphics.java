package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls.
 */
public interface DirectGraphics {
    /**
     * Sets the colour, alpha included, for the next drawing through the Graphics it wraps.
     */
    void setARGBColor(int argbColor);
}
