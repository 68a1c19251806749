/*
 * Applet entry point that sets its size, then schedules an AppletFrameLauncher built with this
 * applet on the Swing event thread.
 */
package com.garneno.smartcardconsole;

import java.awt.Dimension;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class SmartCardConsoleApplet extends JApplet
{
    @Override
    public void init()
    {
        try
        {
            setSize(new Dimension(400, 300));
        }
        catch (Exception ex)
        { }

        SwingUtilities.invokeLater(new AppletFrameLauncher(this));

       super.init();
    }
}
