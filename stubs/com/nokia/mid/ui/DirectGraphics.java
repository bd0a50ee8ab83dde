/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members PushBoxCanvas uses, on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

/**
 * Drawing beyond MIDP's Graphics; DirectUtils hands it out for a Graphics.
 */
public interface DirectGraphics {

    /**
     * Fills the polygon of nPoints corners (xPoints[i] + xOffset, yPoints[i] + yOffset) in the
     * ARGB colour argbColor; its alpha byte blends it over what is drawn already.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
