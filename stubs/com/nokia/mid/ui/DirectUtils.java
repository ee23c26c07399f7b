/*
 * Wraps a MIDP Graphics so fillTriangle draws through it; unlike the real API, getDirectGraphics
 * here returns a DirectUtils, not a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the handset maker's DirectUtils, which no registry serves: only the members the game
 * calls, drawing with the MIDP Graphics itself.
 */
public class DirectUtils
{
    public static DirectUtils getDirectGraphics(Graphics g)
    {
        return new DirectUtils(g);
    }

    private final Graphics graphics;

    private DirectUtils(Graphics g)
    {
        graphics = g;
    }

    // argb's alpha is dropped: the triangle is drawn opaque in its colour.
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
    {
        int color = graphics.getColor();
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }
}
