// Stand-in for the Nokia UI API class of the same name, which no package registry serves.
// It hands out a DirectGraphics that draws through the plain MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
