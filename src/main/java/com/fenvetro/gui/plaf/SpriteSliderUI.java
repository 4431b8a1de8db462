/*
 * Draws a slider from supplied images: a track image and a thumb image that switches between base,
 * hovered and pressed versions. The mouse listener added in installUI updates the current thumb
 * image as the pointer moves and repaints only the thumb area. paintThumb uses the pressed image
 * whenever a drag is in progress. All three size queries return the same size, so layout cannot
 * resize the slider.
 */
package com.fenvetro.gui.plaf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class SpriteSliderUI extends BasicSliderUI {
	protected final BufferedImage track;
	protected final BufferedImage thumpBase;
	protected final BufferedImage thumpHovered;
	protected final BufferedImage thumpPressed;

	protected final Listener listener = new Listener();
	protected BufferedImage thump;
	
	public SpriteSliderUI(JSlider slider, BufferedImage track, BufferedImage thumpBase, BufferedImage thumpHovered,
			BufferedImage thumpPressed)  {
		super(slider);
		this.track = track;
		this.thumpBase = thumpBase;
		this.thumpHovered = thumpHovered;
		this.thumpPressed = thumpPressed;
		
		this.thump = thumpBase;
	}
	
	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public Dimension getPreferredSize(JComponent c) {
		// Width comes from the track, and height from the taller of the track and the base thumb;
		// the hovered and pressed images are not measured.
		return new Dimension(track.getWidth(), Math.max(track.getHeight(), thumpBase.getHeight()));
	}

	public void paintThumb(Graphics g) {
		g.drawImage(isDragging() ? thumpPressed : thump, thumbRect.x, thumbRect.y, null);
	}

	public void paintTrack(Graphics g) {
		// The track is drawn at x 0 and centred vertically: a 30-pixel-high slider with a 10-pixel
		// track draws it at y 10.
		g.drawImage(track, 0, (slider.getSize().height - track.getHeight()) / 2, null);
	}

	public void paintFocus(Graphics g) {
		// do nothing
	}

	protected Dimension getThumbSize() {
		return new Dimension(thumpBase.getWidth(), thumpBase.getHeight());
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		c.addMouseMotionListener(listener);
		c.addMouseListener(listener);
	}

	@Override
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
		c.removeMouseMotionListener(listener);
		c.removeMouseListener(listener);
	}

    public void thumpUpdate(MouseEvent e) {
        // Picks the hovered image only while the pointer lies inside thumbRect, and repaints only
        // that rectangle.
        if (thumbRect.contains(e.getPoint()))
        	thump = thumpHovered;
        else
            thump = thumpBase;

        slider.repaint(thumbRect);
    }

    protected class Listener extends MouseAdapter implements MouseMotionListener {

        public void mouseExited(MouseEvent e) {
        	thumpUpdate(e);
        }

        public void mouseDragged(MouseEvent e) {
        	thumpUpdate(e);
        }

        public void mouseMoved(MouseEvent e) {
        	thumpUpdate(e);
        }

    }
	
}
