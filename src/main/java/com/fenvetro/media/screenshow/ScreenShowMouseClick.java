/*
 * Draws a click ripple: a gray ring that grows from 0 to 25 px while fading from white to black
 * over 500 ms from construction, and nothing after that. The timing uses long arithmetic, so at
 * 250 ms the size is 12, the shade is 128 and the ring's offset is 6.
 */
package com.fenvetro.media.screenshow;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Mouse click effect representation.
 */
class ScreenShowMouseClick extends JComponent {
    private long click_time = System.currentTimeMillis();

    @Override
    protected void paintComponent(Graphics g) {
        long time = System.currentTimeMillis();
        if (time - click_time > 500)
            return;
        int size = (int) (25 * (time - click_time) / 500);
        int shade = (int) (255 - 255 * (time - click_time) / 500);
        shade = shade < 0 ? 0 : shade > 255 ? 255 : shade;
        g.setColor(new Color(shade, shade, shade));
        g.drawOval((25 - size) / 2, (25 - size) / 2, size, size);
    }
}
