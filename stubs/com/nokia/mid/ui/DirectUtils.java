/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
 * members PushBoxCanvas uses, on plain MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * The DirectGraphics that draws on g. A polygon is filled into a translucent image the size
     * of its bounds, which g then draws, so alpha blends as it does on the phone.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                if (nPoints < 3)
                    return;
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[i] + xOffset);
                    maxX = Math.max(maxX, xPoints[i] + xOffset);
                    minY = Math.min(minY, yPoints[i] + yOffset);
                    maxY = Math.max(maxY, yPoints[i] + yOffset);
                }
                int width = maxX - minX, height = maxY - minY;
                if (width <= 0 || height <= 0)
                    return;
                int[] argb = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // even-odd rule at the pixel's centre
                        double px = minX + x + 0.5, py = minY + y + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            double xi = xPoints[i] + xOffset, yi = yPoints[i] + yOffset;
                            double xj = xPoints[j] + xOffset, yj = yPoints[j] + yOffset;
                            if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi))
                                inside = !inside;
                        }
                        if (inside)
                            argb[y * width + x] = argbColor;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
