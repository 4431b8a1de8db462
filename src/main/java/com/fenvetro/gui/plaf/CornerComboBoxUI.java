/*
 * Paints a combo box without an arrow button. The selected value is drawn through the list cell
 * renderer into a rectangle that leaves room on the right. A corner mark is drawn after it: a
 * small filled triangle when the box is not editable, or the Metal combo arrow icon when it is.
 * installDefaults fixes the colours and border, paint reads the focus state and colours on every
 * repaint, and the focus handler passes focus to the editor. The popup copies the box's colours
 * and border each time it opens and sizes itself from its rendered rows.
 */
package com.fenvetro.gui.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleState;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.metal.MetalComboBoxIcon;

/**
 * This class provides alternative ComboBoxUI:
 * - non-editable component displays label only, with a filled triangle in the corner;
 * - editable component has an editor and an arrow icon in the corner;
 * - no standard ComboBox arrow button is used.
 */
public class CornerComboBoxUI extends BasicComboBoxUI {
    protected static final int HEIGHT = 20;
    /**
     * Half the length of the corner triangle's legs, and how far the editable arrow icon is
     * shifted left.
     */
    private static final int CORNER_SIZE = 4; // in pixels

    // The template of decorator used for the corner displaying
    private static final MetalComboBoxIcon SRC_ICON = new MetalComboBoxIcon();

    // Colors
    protected Color disabled_background;
    protected Color disabled_foreground;
    /**
     * Read through getCornerColor when the corner is painted, so an override of that method takes
     * precedence over this field.
     */
    protected Color corner_color;

    /**
     * Fixed dark colors and a gray line border are set instead of reading UIManager defaults; the
     * disabled colors are used only while painting. They are UI resources, so the next UI replaces
     * them.
     */
    @Override
    protected void installDefaults() {
        disabled_background = Color.DARK_GRAY;
        disabled_foreground = Color.LIGHT_GRAY;
        corner_color = Color.GRAY;

        comboBox.setBackground(new ColorUIResource(Color.BLACK));
        comboBox.setForeground(new ColorUIResource(Color.WHITE));
        comboBox.setBorder(new BorderUIResource.LineBorderUIResource(Color.GRAY));
    }

    @Override
    protected void uninstallDefaults() {
        // LookAndFeel.uninstallBorder clears the border only when it is a UIResource, so the line
        // border from installDefaults goes and a border set by the application stays; the colours
        // are left in place.
        LookAndFeel.uninstallBorder(comboBox);
    }

    @Override
    protected FocusListener createFocusListener() {
        // Replaces the base focus handler with FixedFocusHandler, whose focusGained passes focus
        // on to the editor of an editable box.
        return new FixedFocusHandler();
    }

    // Focus handler that passes focus to the editor directly
    public class FixedFocusHandler implements FocusListener {
        public void focusGained(FocusEvent e) {
            hasFocus = true;
            comboBox.repaint();
            // Focus moves to the editor only when the box is editable and an editor exists; a
            // non-editable box keeps focus and just repaints.
            if (comboBox.isEditable() && editor != null) {
                editor.requestFocusInWindow();
            }
            if (comboBox instanceof Accessible) {
                AccessibleContext ac = comboBox.getAccessibleContext();
                if (ac != null) {
                    ac.firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
                        null, AccessibleState.FOCUSED);
                }
            }
        }

        public void focusLost(FocusEvent e) {
            hasFocus = false;
            // Only a permanent focus loss closes the popup, and only when lightweight popups are
            // enabled; a temporary loss, such as another window activating, leaves the popup open.
            if (!e.isTemporary() && comboBox.isLightWeightPopupEnabled()) {
                setPopupVisible(comboBox,false);
            }
            comboBox.repaint();

            if (comboBox instanceof Accessible) {
                AccessibleContext ac = comboBox.getAccessibleContext();
                if (ac != null) {
                    ac.firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
                        AccessibleState.FOCUSED, null);
                }
            }
        }
    }

    @Override
    protected JButton createArrowButton() {
        // No arrow button exists: installComponents below never adds one, and paintCorner draws
        // the arrow instead.
        return null;
    }

    protected void paintBackground(Graphics g) {
        int width = comboBox.getWidth();
        int height = comboBox.getHeight();
        Color oldColor = g.getColor();
        if (comboBox.isEnabled())
            g.setColor(comboBox.getBackground());
        else
            g.setColor(disabled_background);

        // Fills the whole component, border area included, then restores the Graphics colour so
        // later painting is unaffected.
        g.fillRect(0, 0, width, height);
        g.setColor(oldColor);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // hasFocus is refreshed from the component on each paint rather than relying only on the
        // focus listener.
        hasFocus = comboBox.hasFocus();
        if (comboBox.isOpaque()) {
            paintBackground(g);
        }
        // Painting order matters: background first, then the label, then the corner on top so the
        // label cannot cover it.
        Rectangle r = rectangleForCurrentValue();
        paintCurrentLabel(g, r, hasFocus);
        paintCorner(g);
    }

    protected void paintCorner(Graphics g) {
        int width = comboBox.getWidth() - 1;
        int height = comboBox.getHeight();
        Color oldColor = g.getColor();
        g.setColor(getCornerColor());
        if (comboBox.isEditable()) {
            // The translate moves the icon CORNER_SIZE pixels left of the right edge and is undone
            // straight after, so the Graphics origin is unchanged for later painting.
            g.translate(-CORNER_SIZE, 0);
            SRC_ICON.paintIcon(comboBox, g, width - SRC_ICON.getIconWidth(), (height - SRC_ICON.getIconHeight()) / 2);
            g.translate(CORNER_SIZE, 0);
        } else {
            // Draw corner triangle
            g.fillPolygon(new int[]{width - 2 * CORNER_SIZE, width, width},
                new int[]{height, height - 2 * CORNER_SIZE, height}, 3);
        }
        g.setColor(oldColor);
    }

    protected void paintCurrentLabel(Graphics g, Rectangle bounds, boolean has_focus) {
        ListCellRenderer renderer = comboBox.getRenderer();
        Component c;

        // Index -1 with both flags false asks the renderer for the closed-box display of the
        // selected item, not for a list row.
        c = renderer.getListCellRendererComponent(listBox, comboBox.getSelectedItem(), -1, false, false);

        // Font and colours are forced onto the renderer component on every paint; when the box is
        // disabled, the fixed disabled colours replace its own.
        c.setFont(comboBox.getFont());
        if (comboBox.isEnabled()) {
            c.setForeground(comboBox.getForeground());
            c.setBackground(comboBox.getBackground());
        } else {
            c.setForeground(disabled_foreground);
            c.setBackground(disabled_background);
        }
        // Panel renderers are validated before painting
        boolean should_validate = false;
        if (c instanceof JPanel) {
            should_validate = true;
        }
        currentValuePane.paintComponent(g, c, comboBox,
            bounds.x, bounds.y, bounds.width, bounds.height, should_validate);
    }

    @Override
    protected Rectangle rectangleForCurrentValue() {
        int width = comboBox.getWidth();
        int height = comboBox.getHeight();
        int base;

        // The space reserved on the right is the inner height for an editable box and height/2 - 7
        // otherwise. With the 1-pixel line border, a 100x20 box gets a value rectangle of
        // 1,1,80,18 when editable and 1,1,95,18 when not.
        if(comboBox.isEditable()) {
            Insets insets = getInsets();
            base = height - (insets.top + insets.bottom);
        } else {
            base = height / 2 - 7;
        }

        Insets insets = getInsets();
        return new Rectangle(insets.left, insets.top, width - (insets.left + insets.right + base),
            height - (insets.top + insets.bottom));
    }

    @Override
    protected void installComponents() {
        // The editor is added only if the box is editable at install time; currentValuePane is
        // always added because paintCurrentLabel paints through it.
        if (comboBox.isEditable()) {
            addEditor();
        }
        comboBox.add(currentValuePane);
    }

    protected Color getCornerColor() {
        return corner_color;
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension d = getMinimumSize(c);
        // Only the height is raised to at least HEIGHT: a minimum height of 15 becomes 20, while
        // 24 stays 24, and the width stays the minimum width.
        d.height = d.height < HEIGHT ? HEIGHT : d.height;
        return d;
    }

    @Override
    protected javax.swing.plaf.basic.ComboPopup createPopup() {
        return new ComboPopup(comboBox);
    }

    // Popup that takes its colors and border from the combo box
    private static class ComboPopup extends BasicComboPopup {
        public ComboPopup(JComboBox combo) {
            super(combo);
            // show replaces this border with the combo box's own, so it lasts only until the popup
            // first opens.
            setBorder(BorderFactory.createLineBorder(UIManager.getColor("ComboBox.popupBorderColor")));
        }

        /*
        * Configures the popup portion of the combo box in preparation
        * to be shown.
        */
        public void show() {
            // Colours and border are copied on every show, so changes made to the combo box after
            // the popup is created still reach it.
            list.setBackground(comboBox.getBackground());
            list.setForeground(comboBox.getForeground());

            setBorder(comboBox.getBorder());
            super.show();
        }

        // Sums the preferred heights of the rendered rows
        protected int getPopupHeightForRowCount(int maxRowCount) {
            // Sums the heights of the first n rows, where n is the smaller of maxRowCount and the
            // item count: three 16-pixel items with maxRowCount 8 give 48. With no items the sum
            // is 0, and the combo box's minimum height is used instead.
            int minRowCount = Math.min(maxRowCount, comboBox.getItemCount());
            int height = 0;
            ListCellRenderer renderer = list.getCellRenderer();
            Object value = null;

            for (int i = 0; i < minRowCount; ++i) {
                value = list.getModel().getElementAt(i);
                Component c = renderer.getListCellRendererComponent(list, value, i, false, false);
                height += c.getPreferredSize().height;
            }

            return (height == 0) ? comboBox.getMinimumSize().height : height;
        }
    }
}
