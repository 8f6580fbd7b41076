/*
 * Maps Android key events to RDP keyboard input and passes the result to a KeyProcessingListener.
 * Keys found in a fixed table become Windows virtual-key presses, with separate down and up calls.
 * Other keys that have a printable character become one Unicode call on key-down, and
 * multi-character events become one Unicode call per code point. reset must set a listener first:
 * processAndroidKeyEvent returns false without one, and the send helpers call the listener
 * directly.
 */
package com.velnerex.freerdpshrinked.ui;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Turns Android key events into Windows virtual-key presses or Unicode characters.
 */
public class KeyboardMapper
{
    public interface KeyProcessingListener
    {
        void processUnicodeKey(int unicodeKey);

        void processVirtualKey(int virtualKeyCode, boolean down);

        void modifiersChanged();

        void switchKeyboard(int keyboardType);
    }

    private static final int VK_BACK = 0x08;
    private static final int VK_TAB = 0x09;
    private static final int VK_RETURN = 0x0D;
    private static final int VK_SHIFT = 0x10;
    private static final int VK_CONTROL = 0x11;
    private static final int VK_MENU = 0x12;
    private static final int VK_ESCAPE = 0x1B;
    private static final int VK_PRIOR = 0x21;
    private static final int VK_NEXT = 0x22;
    private static final int VK_END = 0x23;
    private static final int VK_HOME = 0x24;
    private static final int VK_LEFT = 0x25;
    private static final int VK_UP = 0x26;
    private static final int VK_RIGHT = 0x27;
    private static final int VK_DOWN = 0x28;
    private static final int VK_INSERT = 0x2D;
    private static final int VK_DELETE = 0x2E;
    private static final int VK_F1 = 0x70;

    /**
     * Maps an Android key code to a virtual-key code. 0 is the lookup default and no entry maps to
     * 0, so 0 means the key is not in the table.
     */
    private static final SparseIntArray VIRTUAL_KEYS = new SparseIntArray();

    static
    {
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_DEL, VK_BACK);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_TAB, VK_TAB);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_ENTER, VK_RETURN);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_NUMPAD_ENTER, VK_RETURN);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_SHIFT_LEFT, VK_SHIFT);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_SHIFT_RIGHT, VK_SHIFT);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_CTRL_LEFT, VK_CONTROL);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_CTRL_RIGHT, VK_CONTROL);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_ALT_LEFT, VK_MENU);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_ALT_RIGHT, VK_MENU);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_ESCAPE, VK_ESCAPE);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_PAGE_UP, VK_PRIOR);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_PAGE_DOWN, VK_NEXT);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_MOVE_END, VK_END);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_MOVE_HOME, VK_HOME);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_DPAD_LEFT, VK_LEFT);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_DPAD_UP, VK_UP);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_DPAD_RIGHT, VK_RIGHT);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_DPAD_DOWN, VK_DOWN);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_INSERT, VK_INSERT);
        VIRTUAL_KEYS.put(KeyEvent.KEYCODE_FORWARD_DEL, VK_DELETE);
        // Relies on both code ranges being consecutive for twelve keys: KEYCODE_F1 + 1 (F2) maps
        // to VK_F1 + 1, which is 0x71, and so on up to F12 at 0x7B.
        for (int i = 0; i < 12; i++)
        {
            VIRTUAL_KEYS.put(KeyEvent.KEYCODE_F1 + i, VK_F1 + i);
        }
    }

    private KeyProcessingListener listener;

    /**
     * The mapping is fixed, so there is nothing to load from the context.
     */
    public void init(Context context)
    {
    }

    public void reset(KeyProcessingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns true when the key went to the listener (or is the key-up of a character already
     * sent on key-down).
     */
    public boolean processAndroidKeyEvent(KeyEvent event)
    {
        if (listener == null)
        {
            return false;
        }
        // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string, such as text committed by
        // an input method; a repeat of a real key code is not handled here.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
        {
            String characters = event.getCharacters();
            if (event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN || characters == null)
            {
                return false;
            }
            // Stepping by code points sends a character outside the basic plane as one value
            // rather than two surrogates; "hé" gives 104, then 233.
            for (int i = 0; i < characters.length(); i = characters.offsetByCodePoints(i, 1))
            {
                listener.processUnicodeKey(characters.codePointAt(i));
            }
            return true;
        }

        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        // Virtual keys are forwarded for both down and up, so the remote side sees the key held
        // and then released.
        int virtualKey = VIRTUAL_KEYS.get(event.getKeyCode(), 0);
        if (virtualKey != 0)
        {
            listener.processVirtualKey(virtualKey, down);
            // The listener learns of the modifier change only after the key itself has been sent.
            if (KeyEvent.isModifierKey(event.getKeyCode()))
            {
                listener.modifiersChanged();
            }
            return true;
        }
        int unicodeChar = event.getUnicodeChar();
        // A key with no character, such as BACK, returns false so that Android handles it itself.
        if (unicodeChar == 0)
        {
            return false;
        }
        // Characters are sent once, on key-down; the key-up still returns true so that it is
        // consumed rather than passed on.
        if (down)
        {
            listener.processUnicodeKey(unicodeChar);
        }
        return true;
    }

    public void sendUpArrow()
    {
        sendVirtualKey(VK_UP);
    }

    public void sendDownArrow()
    {
        sendVirtualKey(VK_DOWN);
    }

    public void sendEsc()
    {
        sendVirtualKey(VK_ESCAPE);
    }

    /**
     * Sends a full press, down then up. Assumes reset has already set a listener.
     */
    private void sendVirtualKey(int virtualKey)
    {
        listener.processVirtualKey(virtualKey, true);
        listener.processVirtualKey(virtualKey, false);
    }
}
