package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Turns device key codes into bit flags. Held bits build up until clearHeldKeys and pressed bits
 * until clearPressedKeys.
 */
public final class KeyInput
{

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
        // Soft keys skip getGameAction, since some devices map them to a game action as well.
        if(keyCode != -6 && keyCode != -7)
            gameAction = ((Canvas)canvas).getGameAction(keyCode);
        else
            gameAction = 0;
        // The custom code -1000 must not pass a game action from getGameAction into the second
        // switch.
        if(keyCode == -1000)
            gameAction = 0;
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

        case 48: // '0'
            keysHeldNow |= 0x40;
            break;

        case 49: // '1'
            keysHeldNow |= 0x100;
            break;

        case 50: // '2'
            // Digit keys 2/4/6/8 set both their own bit and the direction bit 1/4/8/2, so the
            // keypad acts like the arrows.
            keysHeldNow |= 0x201;
            keysPressedNow |= 1;
            break;

        case 51: // '3'
            keysHeldNow |= 0x400;
            break;

        case 52: // '4'
            keysHeldNow |= 0x804;
            keysPressedNow |= 4;
            break;

        case 53: // '5'
            keysHeldNow |= 0x1010;
            break;

        case 54: // '6'
            keysHeldNow |= 0x2008;
            keysPressedNow |= 8;
            break;

        case 55: // '7'
            keysHeldNow |= 0x4000;
            break;

        case 56: // '8'
            keysHeldNow |= 0x8002;
            keysPressedNow |= 2;
            break;

        case 57: // '9'
            keysHeldNow |= 0x10000;
            break;

        case 42: // '*'
            keysHeldNow |= 0x20;
            break;

        case 35: // '#'
            keysHeldNow |= 0x80;
            break;

        default:
            break;
        }
        switch(gameAction)
        {
        case 0: // '\0'
            break;

        case 1: // '\001'
            keysHeldNow |= 1;
            keysPressedNow |= 1;
            // Extra bit marks a direction from a key other than the matching digit, so callers can
            // tell the two apart. The same pattern follows for each direction and for fire against
            // '5'.
            if(keyCode != 50)
                keysHeldNow |= 0x100000;
            break;

        case 2: // '\002'
            keysHeldNow |= 4;
            keysPressedNow |= 4;
            if(keyCode != 52)
                keysHeldNow |= 0x400000;
            break;

        case 5: // '\005'
            keysHeldNow |= 8;
            keysPressedNow |= 8;
            if(keyCode != 54)
                keysHeldNow |= 0x800000;
            break;

        case 6: // '\006'
            keysHeldNow |= 2;
            keysPressedNow |= 2;
            if(keyCode != 56)
                keysHeldNow |= 0x200000;
            break;

        case 8: // '\b'
            keysHeldNow |= 0x10;
            if(keyCode != 53)
                keysHeldNow |= 0x10000000;
            break;

        case 9: // '\t'
            keysHeldNow |= 0x1000000;
            break;

        case 10: // '\n'
            keysHeldNow |= 0x2000000;
            break;

        case 11: // '\013'
            keysHeldNow |= 0x4000000;
            break;

        case 12: // '\f'
            keysHeldNow |= 0x8000000;
            break;
        }
    }

    private static void pressLeftSoftKey()
    {
        // swapSoftKeys swaps which flag each physical soft key sets.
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

    public static final int testHeld(int mask)
    {
        return keysHeldNow & mask;
    }

    public static final int testPressed(int mask)
    {
        return keysPressedNow & mask;
    }

}
