/*
 * Runs as an endless polling loop on its own thread. Each pass sleeps 200 ms and measures the real
 * gap. When the gap overshoots 200 ms plus the engine's idle timeout, it calls the engine's
 * onHide, pauses 200 ms, then calls onShow. The canvas itself paints nothing.
 */
package com.galratro.dupe.action.midp1;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;

/**
 * Freeze detector for MIDP 1.0
 */
public final class FreezeMonitor extends Canvas implements Runnable
{

    private GameCanvas engine;


    public FreezeMonitor(GameCanvas engine)
    {
        this.engine = engine;
    }


    // When a check interval overruns the idle timeout, cycle the hide and show handlers
    public final void run()
    {
        while (true)
        {
            try
            {
                long lastTime = System.currentTimeMillis();
                Thread.sleep(200); // check every 1/5 second...

                long now = System.currentTimeMillis();
                // Example: with a 1000 ms idle timeout, only a pass that measured more than 1200
                // ms starts the hide/show cycle.
                if ((now - lastTime) > (200 + engine.getIdleTimeout()))
                {
                    // onHide has its own try, so a throw from it still lets the pause and onShow
                    // run.
                    try
                    {
                        engine.onHide();
                    }
                    catch (Throwable t)
                    {
                    }

                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    try
                    {
                        engine.onShow();
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
            catch (Throwable t)
            {
                // ignore and keep monitoring
            }
        }
    }


    protected final void paint(Graphics g)
    {
    }

}
