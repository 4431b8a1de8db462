package com.fenvetro.media.video;

/**
 * The <code>MouseEvent</code> is the class that represents mouse event in the animation.
 */
public final class MouseEvent {
    /**
     * Each constant is one bit in flags and they combine with OR. For example, MOUSE1_PRESSED |
     * WHEEL_UP gives 0x900.
     */
    public static final short MOUSE1_PRESSED = 0x100;
    public static final short MOUSE2_PRESSED = 0x200;
    public static final short MOUSE3_PRESSED = 0x400;
    public static final short WHEEL_UP = 0x800;
    public static final short WHEEL_DOWN = 0x1000;

    private final int x;
    private final int y;
    private final int flags;
    /**
     * Uses the same units as startPos and endPos in MouseEventsProcessor. toString leaves out
     * flags.
     */
    private final long pos;

    public MouseEvent(int x, int y, int flags, long pos) {
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.pos = pos;
    }

    /**
     * Returns x-position of mouse, in pixels.
     *
     * @return x-position of mouse, in pixels.
     */
    public int getX() {
        return x;
    }

    /**
     * Returns y-position of mouse, in pixels.
     *
     * @return y-position of mouse, in pixels.
     */
    public int getY() {
        return y;
    }

    public int getFlags() {
        return flags;
    }

    public long getPos() {
        return pos;
    }

    @Override
    public String toString() {
        return String.format("me[x=%d,y=%d,pos=%d]", x, y, pos);
    }
}
