/*
 * Filters keys typed into the console panel's text components. A typed character outside 0-9, A-F
 * and a-f is consumed. The data area takes any number of hex digits, while other fields stop at
 * two unless text is selected. Every key typed in the response area is consumed.
 */
package com.garneno.smartcardconsole;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Helper class that restricts user input to hexadecimal digits.
 */
final class HexInputFilter extends KeyAdapter {
    private SCConsolePanel panel;

    HexInputFilter(SCConsolePanel panel) {
        this.panel = panel;
    }
    
    public final void keyTyped(KeyEvent ke) {
        if (ke.getComponent() != panel.responseArea) {
            // Because && binds tighter than ||, this tests for below '0', between '9' and 'A',
            // between 'F' and 'a', or above 'f'; for example 'G' falls in the second range and is
            // dropped.
            if (ke.getKeyChar() < '0' || ke.getKeyChar() > '9' &&
                ke.getKeyChar() < 'A' || ke.getKeyChar() > 'F' &&
                ke.getKeyChar() < 'a' || ke.getKeyChar() > 'f') {
                ke.consume();
                return;
            }
            if (ke.getKeyCode() == KeyEvent.VK_BACK_SPACE || ke.getKeyCode() == KeyEvent.VK_CANCEL) {
                super.keyTyped(ke);
                return;
            }
            // The data area holds a whole data field, so it has no two-digit cap.
            if (ke.getComponent() == panel.dataArea) {
                super.keyTyped(ke);
                return;
            }
            // Single-byte fields accept at most two hex digits unless text is selected.
            if (((JTextField)ke.getComponent()).getText().length() >= 2 &&
                ((JTextField)ke.getComponent()).getSelectedText() == null) {
                ke.consume();
                return;
            }
            super.keyTyped(ke);
        } else {
            ke.consume();
        }
    }
}// end helper class
