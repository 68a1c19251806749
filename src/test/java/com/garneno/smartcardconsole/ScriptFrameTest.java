/*
 * Drives a ScriptFrame through its menu bar on live Swing windows, with Gui running each step on
 * the event thread and answering the file choosers and message dialogs the items open. The tests
 * address items by position: in menu 0, item 0 loads a chosen file, item 1 writes the script area
 * to the frame's current file, item 2 writes it to a chosen file, and item 3 disposes the window;
 * menu 1 item 0 runs the script. Each test writes its scripts under a fresh temporary directory
 * and ends with its frame disposed.
 */
package com.garneno.smartcardconsole;

import static com.garneno.smartcardconsole.Gui.choose;
import static com.garneno.smartcardconsole.Gui.chooseForMessage;
import static com.garneno.smartcardconsole.Gui.messageOf;
import static com.garneno.smartcardconsole.Gui.onEdt;
import static com.garneno.smartcardconsole.Gui.run;
import static com.garneno.smartcardconsole.Gui.waitForWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The script window's menu items on a .apdu file, run on the virtual card; needs a display.
 */
class ScriptFrameTest {
    @TempDir
    Path dir;

    /**
     * Looks items up by index, not by label, so reordering menus or items changes what every test
     * clicks.
     */
    private static JMenuItem item(ScriptFrame frame, int menu, int item) {
        return frame.getJMenuBar().getMenu(menu).getItem(item);
    }

    @Test
    void loadRunAndSaveAScript() throws Exception {
        // The last command expects 9000, but the virtual card answers 6a81, so the run ends with
        // an execution error after the first commands succeed.
        Path script = Files.writeString(dir.resolve("select.apdu"),
                "REM \"Select the master file\"\nCONNECT\nCMD 00 A4 00 0C 02 3F 00 NIL 9000\nCMD 00 CA 00 81 00 NIL 9000\n");
        ScriptFrame frame = onEdt(() -> new ScriptFrame(script.toFile()));
        assertEquals(script.toString(), onEdt(frame::getTitle));

        // The output is read straight after the click, so this relies on the run item finishing
        // the whole script within doClick on the event thread.
        run(() -> item(frame, 1, 0).doClick());
        String output = onEdt(frame.outputArea::getText);
        // Each form is echoed in its parsed form before its result, so hex arguments show as 'h
        // values and the REM text appears once quoted and once printed.
        assertTrue(output.startsWith("(REM \"Select the master file\")\nSelect the master file\n"), output);
        assertTrue(output.contains("(CMD 'h00A4000C023F00 NIL 'h9000)\n(NIL 9000)\n"), output);
        assertTrue(output.endsWith("(CMD 'h00CA008100 NIL 'h9000)\nCommand Execution Error: Unexpected SW1SW2\n"
                + "Expected: 9000\nReceived: 6a81\n"), output);

        run(() -> frame.scriptArea.setText("DISCONNECT\n"));
        run(() -> item(frame, 0, 1).doClick());
        assertEquals("DISCONNECT\n", Files.readString(script));

        File copy = dir.resolve("copy.apdu").toFile();
        // The item 2 choice also becomes the frame's file: the next plain save goes to copy.apdu
        // and leaves select.apdu unchanged.
        choose(() -> item(frame, 0, 2).doClick(), copy);
        assertEquals("DISCONNECT\n", Files.readString(copy.toPath()));
        run(() -> frame.scriptArea.setText("RST\n"));
        run(() -> item(frame, 0, 1).doClick());
        assertEquals("RST\n", Files.readString(copy.toPath()));
        assertEquals("DISCONNECT\n", Files.readString(script));

        run(() -> item(frame, 0, 3).doClick());
        assertFalse(onEdt(frame::isDisplayable));
    }

    @Test
    void openShowsOnlyScriptsAndLoadsTheChosenOne() throws Exception {
        Path script = Files.writeString(dir.resolve("other.apdu"), "READERS\n");
        // main opens a frame with no file by itself; waitForWindow polls up to 100 times, 50 ms
        // apart, until it is showing.
        ScriptFrame.main(new String[0]);
        ScriptFrame frame = waitForWindow(ScriptFrame.class);
        assertEquals("", onEdt(frame.scriptArea::getText));
        // The filter accepts .apdu names in any letter case and directories, and rejects other
        // extensions.
        assertTrue(new ScriptApduFilter(frame).accept(script.toFile()));
        assertFalse(new ScriptApduFilter(frame).accept(dir.resolve("notes.txt").toFile()));
        assertTrue(new ScriptApduFilter(frame).accept(dir.toFile()));
        assertTrue(new ScriptApduFilter(frame).accept(new File("OTHER.APDU")));

        choose(() -> item(frame, 0, 0).doClick(), script.toFile());
        assertEquals("READERS\n", onEdt(frame.scriptArea::getText));
        assertEquals(script.toString(), onEdt(frame::getTitle));
        run(frame::dispose);
    }

    @Test
    void fileErrorsAreShown() throws Exception {
        // A frame built without a file has no path, so the plain save reports the I/O message
        // behind an empty name, while a chosen path in a missing directory is reported in full.
        ScriptFrame frame = onEdt(ScriptFrame::new);
        File missing = dir.resolve("missing/new.apdu").toFile();
        assertEquals(" (No such file or directory)", messageOf(() -> item(frame, 0, 1).doClick()));
        assertEquals(missing + " (No such file or directory)", chooseForMessage(() -> item(frame, 0, 2).doClick(), missing));
        run(frame::dispose);
    }
}
