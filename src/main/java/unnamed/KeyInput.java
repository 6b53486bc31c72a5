/*
 * Turns raw key codes passed to onKey into bit flags in two static masks. keysHeldNow gathers bits
 * for digits, star, pound, soft keys, some special codes and game actions. keysPressedNow gathers
 * only the four direction bits (1, 2, 4, 8), set by UP/DOWN/LEFT/RIGHT and by digits 2/8/4/6.
 * Flags build up by OR until clearHeldKeys or clearPressedKeys resets them. Callers read them
 * through testHeld and testPressed. A KeyInput must be constructed first, because onKey calls
 * getGameAction on the stored canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInput
{

    /**
     * Static, so the last constructed KeyInput sets the canvas that every onKey call uses.
     */
    private static GameCanvas canvas;
    public static int keysHeldNow = 0;
    public static int keysPressedNow = 0;

    public KeyInput(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
    }

    public final void onKey(int keyCode)
    {
        int gameAction;
        // The soft-key codes -6 and -7 never reach getGameAction and get action 0, so they cannot
        // also set a direction or fire bit.
        if(keyCode != -6 && keyCode != -7)
            gameAction = canvas.getGameAction(keyCode);
        else
            gameAction = 0;
        // -1000 is forced to action 0 after lookup, so it sets only its own bit below.
        if(keyCode == -1000)
            gameAction = 0;
        // Digits 2, 4, 6 and 8 set their own bit plus the matching direction bit in both masks.
        // For example, KEY_NUM2 sets 0x201, which is 0x200 plus UP's 0x1.
        switch(keyCode)
        {
        case -1000: 
            keysHeldNow |= 0x20000000;
            break;

        case -7: 
            pressRightSoftKey();
            break;

        case -6: 
            pressLeftSoftKey();
            break;

        case -1004: 
            keysHeldNow |= 0x80000;
            break;

        case -1001: 
            keysHeldNow |= 0x40000000;
            break;

        case Canvas.KEY_NUM0:
            keysHeldNow |= 0x40;
            break;

        case Canvas.KEY_NUM1:
            keysHeldNow |= 0x100;
            break;

        case Canvas.KEY_NUM2:
            keysHeldNow |= 0x201;
            keysPressedNow |= 1;
            break;

        case Canvas.KEY_NUM3:
            keysHeldNow |= 0x400;
            break;

        case Canvas.KEY_NUM4:
            keysHeldNow |= 0x804;
            keysPressedNow |= 4;
            break;

        case Canvas.KEY_NUM5:
            keysHeldNow |= 0x1010;
            break;

        case Canvas.KEY_NUM6:
            keysHeldNow |= 0x2008;
            keysPressedNow |= 8;
            break;

        case Canvas.KEY_NUM7:
            keysHeldNow |= 0x4000;
            break;

        case Canvas.KEY_NUM8:
            keysHeldNow |= 0x8002;
            keysPressedNow |= 2;
            break;

        case Canvas.KEY_NUM9:
            keysHeldNow |= 0x10000;
            break;

        case Canvas.KEY_STAR:
            keysHeldNow |= 0x20;
            break;

        case Canvas.KEY_POUND:
            keysHeldNow |= 0x80;
            break;

        default:
            break;
        }
        // Each direction sets its low bit in both masks. It sets a second, separate bit only when
        // the key was not the matching digit. So if a device maps KEY_NUM2 to UP, pressing 2
        // yields 0x201 but not 0x100000. That lets testHeld(0x100000) tell a dedicated direction
        // key from the digit.
        switch(gameAction)
        {
        case 0: // '\0'
            break;

        case Canvas.UP:
            keysHeldNow |= 1;
            keysPressedNow |= 1;
            if(keyCode != Canvas.KEY_NUM2)
                keysHeldNow |= 0x100000;
            break;

        case Canvas.LEFT:
            keysHeldNow |= 4;
            keysPressedNow |= 4;
            if(keyCode != Canvas.KEY_NUM4)
                keysHeldNow |= 0x400000;
            break;

        case Canvas.RIGHT:
            keysHeldNow |= 8;
            keysPressedNow |= 8;
            if(keyCode != Canvas.KEY_NUM6)
                keysHeldNow |= 0x800000;
            break;

        case Canvas.DOWN:
            keysHeldNow |= 2;
            keysPressedNow |= 2;
            if(keyCode != Canvas.KEY_NUM8)
                keysHeldNow |= 0x200000;
            break;

        // 0x10 is the same bit KEY_NUM5 sets through 0x1010. 0x10000000 marks a fire key other
        // than 5.
        case Canvas.FIRE:
            keysHeldNow |= 0x10;
            if(keyCode != Canvas.KEY_NUM5)
                keysHeldNow |= 0x10000000;
            break;

        case Canvas.GAME_A:
            keysHeldNow |= 0x1000000;
            break;

        case Canvas.GAME_B:
            keysHeldNow |= 0x2000000;
            break;

        case Canvas.GAME_C:
            keysHeldNow |= 0x4000000;
            break;

        case Canvas.GAME_D:
            keysHeldNow |= 0x8000000;
            break;
        }
    }

    /**
     * When GameCanvas.swapSoftKeys is true, the physical left key sets 0x40000 instead of 0x20000,
     * and pressRightSoftKey mirrors it. Callers therefore test a logical soft-key bit, whichever
     * side was pressed.
     */
    private static void pressLeftSoftKey()
    {
        keysHeldNow |= GameCanvas.swapSoftKeys ? 0x40000 : 0x20000;
    }

    private static void pressRightSoftKey()
    {
        keysHeldNow |= GameCanvas.swapSoftKeys ? 0x20000 : 0x40000;
    }

    public static void clearPressedKeys()
    {
        keysPressedNow = 0;
    }

    public static void clearHeldKeys()
    {
        keysHeldNow = 0;
    }

    /**
     * Returns the masked bits, not a boolean, so callers compare against 0. For example, after
     * LEFT, testHeld(0x5) returns 4.
     */
    public static final int testHeld(int mask)
    {
        return keysHeldNow & mask;
    }

    public static final int testPressed(int mask)
    {
        return keysPressedNow & mask;
    }

}
