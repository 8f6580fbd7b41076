/*
 * Builds the pointer-flag values sent with RDP mouse events, each one a bit combination of a
 * button, press, move or wheel flag.
 */
package com.velnerex.freerdpshrinked.ui;

/**
 * Pointer flags of RDP mouse events (MS-RDPBCGR 2.2.8.1.1.3.1.1.3).
 */
public class Mouse
{
    private static final int PTR_FLAGS_WHEEL = 0x0200;
    private static final int PTR_FLAGS_MOVE = 0x0800;
    private static final int PTR_FLAGS_DOWN = 0x8000;
    private static final int PTR_FLAGS_BUTTON1 = 0x1000;
    private static final int PTR_FLAGS_BUTTON2 = 0x2000;
    // One notch; the low 9 bits hold the rotation as a two's complement number, whose sign bit is
    // PTR_FLAGS_WHEEL_NEGATIVE (0x0100).
    private static final int WHEEL_ROTATION = 120;
    private static final int WHEEL_ROTATION_MASK = 0x01FF;

    public static int getMoveEvent()
    {
        return PTR_FLAGS_MOVE;
    }

    /**
     * Pressing sets the down bit: 0x1000 | 0x8000 gives 36864, and releasing gives 4096.
     */
    public static int getLeftButtonEvent(boolean down)
    {
        return PTR_FLAGS_BUTTON1 | (down ? PTR_FLAGS_DOWN : 0);
    }

    public static int getRightButtonEvent(boolean down)
    {
        return PTR_FLAGS_BUTTON2 | (down ? PTR_FLAGS_DOWN : 0);
    }

    /**
     * Scrolling down turns the wheel towards the user, a negative rotation.
     */
    public static int getScrollEvent(boolean down)
    {
        // Masking keeps the low two's complement bits of the rotation. Scrolling down gives -120 &
        // 0x1FF = 392, plus 0x200 makes 904; scrolling up gives 120 + 512 = 632.
        return PTR_FLAGS_WHEEL | ((down ? -WHEEL_ROTATION : WHEEL_ROTATION) & WHEEL_ROTATION_MASK);
    }
}
