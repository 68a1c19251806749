/*
 * Starts the program through each entry point: SmartCardConsoleFrame.main, the frame constructor,
 * the applet's init and start, SCConsolePanel.main and AboutDialog.main. Each test then checks the
 * windows that open. Swing calls go through the Gui helpers. After each test every window is
 * disposed and the static lookupTable is cleared, so no window or entry carries over to the next
 * test.
 */
package com.garneno.smartcardconsole;

import static com.garneno.smartcardconsole.Gui.choose;
import static com.garneno.smartcardconsole.Gui.find;
import static com.garneno.smartcardconsole.Gui.onEdt;
import static com.garneno.smartcardconsole.Gui.run;
import static com.garneno.smartcardconsole.Gui.waitForDialog;
import static com.garneno.smartcardconsole.Gui.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console window and the other ways the program starts; needs a display and a reader.
 */
class ConsoleFrameTest {

    @AfterEach
    void closeWindows() throws Exception {
        run(() -> {
            // Window.getWindows also returns dialogs and script frames, so the About dialog and
            // any ScriptFrame are closed too.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        // lookupTable is reached through the class, so its entries would otherwise outlive the
        // test.
        SCConsolePanel.lookupTable.clear();
    }

    @Test
    void theConsoleStartsWithItsMenusAboutAndExit() throws Exception {
        // main opens the frame itself, and waitForWindow then finds it among the open windows.
        SmartCardConsoleFrame.main(new String[0]);
        SmartCardConsoleFrame frame = waitForWindow(SmartCardConsoleFrame.class);
        JMenuBar bar = onEdt(frame::getJMenuBar);
        // The expected text fixes the order: menu 0's first two items and menu 1's first item.
        // Reordering the menus breaks this test.
        assertEquals("File: Open Script, Exit; Help: About", onEdt(() -> bar.getMenu(0).getText() + ": "
                + bar.getMenu(0).getItem(0).getText() + ", " + bar.getMenu(0).getItem(1).getText() + "; "
                + bar.getMenu(1).getText() + ": " + bar.getMenu(1).getItem(0).getText()));
        assertNotNull(find(frame.getContentPane(), SCConsolePanel.class));

        run(() -> bar.getMenu(1).getItem(0).doClick());
        assertEquals("About", onEdt(waitForDialog()::getTitle));
        run(() -> bar.getMenu(0).getItem(1).doClick());
        // After Exit is clicked, the frame must no longer be displayable.
        assertFalse(onEdt(frame::isDisplayable));
    }

    @Test
    void openScriptShowsTheChosenFile(@TempDir Path dir) throws Exception {
        Path script = Files.writeString(dir.resolve("select.apdu"), "CONNECT\n");
        SmartCardConsoleFrame frame = onEdt(SmartCardConsoleFrame::new);
        // Open Script is clicked through choose with the file to pick. The ScriptFrame that opens
        // is titled with the full path and shows the file's text unchanged.
        choose(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick(), script.toFile());
        ScriptFrame scriptFrame = waitForWindow(ScriptFrame.class);
        assertEquals(script.toString(), onEdt(scriptFrame::getTitle));
        assertEquals("CONNECT\n", onEdt(scriptFrame.scriptArea::getText));
        // The filter passes folders and names ending in ".apdu" in any case, as the upper-case
        // name checks.
        assertTrue(new ApduFileFilter(frame).accept(dir.toFile()));
        assertTrue(new ApduFileFilter(frame).accept(new File("SELECT.APDU")));
    }

    @Test
    void theAppletOpensTheConsole() throws Exception {
        // The applet is built, initialised and started just as AppletHost does. The test only
        // passes if a SmartCardConsoleFrame then appears.
        onEdt(() -> {
            SmartCardConsoleApplet applet = new SmartCardConsoleApplet();
            applet.init();
            applet.start();
            return applet;
        });
        waitForWindow(SmartCardConsoleFrame.class);
    }

    @Test
    void thePanelAndTheAboutDialogStartAlone() throws Exception {
        // SCConsolePanel.main shows the panel inside a plain JFrame.
        SCConsolePanel.main(new String[0]);
        JFrame frame = waitForWindow(JFrame.class);
        assertNotNull(onEdt(() -> find(frame.getContentPane(), SCConsolePanel.class)));
        AboutDialog.main(new String[0]);
        JDialog about = waitForWindow(AboutDialog.class);
        assertEquals("About", onEdt(about::getTitle));
    }
}
