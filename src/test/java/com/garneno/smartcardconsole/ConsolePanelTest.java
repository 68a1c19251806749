package com.garneno.smartcardconsole;

import static com.garneno.smartcardconsole.Gui.click;
import static com.garneno.smartcardconsole.Gui.clickForMessage;
import static com.garneno.smartcardconsole.Gui.onEdt;
import static com.garneno.smartcardconsole.Gui.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The console panel's buttons, fields and combos, driven as a user does, on the virtual card in
 * "Virtual PCD 00 00" (stubs/virtual-card); needs a display.
 */
class ConsolePanelTest {
    private SCConsolePanel panel;

    @BeforeEach
    void openPanel() throws Exception {
        panel = onEdt(SCConsolePanel::new);
    }

    @AfterEach
    void disconnect() {
        for (TerminalEntry entry : SCConsolePanel.lookupTable.values()) {
            if (entry.card != null) {
                entry.card.disconnect(false);
            }
        }
        SCConsolePanel.lookupTable.clear();
    }

    private String response() throws Exception {
        return onEdt(panel.responseArea::getText);
    }

    private void connect() throws Exception {
        run(() -> panel.readerCombo.setSelectedItem("Virtual PCD 00 00"));
        click(panel.connectButton);
    }

    private void fill(String cla, String ins, String p1, String p2, String lc, String data, String le) throws Exception {
        run(() -> {
            panel.claField.setText(cla);
            panel.insField.setText(ins);
            panel.p1Field.setText(p1);
            panel.p2Field.setText(p2);
            panel.lcField.setText(lc);
            panel.dataArea.setText(data);
            panel.leField.setText(le);
        });
    }

    private String fields() throws Exception {
        return onEdt(() -> String.join(" ", panel.claField.getText(), panel.insField.getText(),
                panel.p1Field.getText(), panel.p2Field.getText(), panel.lcField.getText(),
                panel.dataArea.getText(), panel.leField.getText()));
    }

    @Test
    void connectShowsTheProtocolAndTheAtr() throws Exception {
        assertEquals(2, onEdt(panel.readerCombo::getItemCount));
        connect();
        assertTrue(response().startsWith("Smart Card connected\nProtocol: T=1\nATR:3B951381018073FF01000B\n"), response());
        assertEquals(1, panel.protocol);
        assertTrue(onEdt(() -> panel.leField.isEnabled() && panel.sendButton.isEnabled()));
        assertEquals("LC", onEdt(panel.lcLabel::getText));
        click(panel.refreshButton);
        assertEquals(2, onEdt(panel.readerCombo::getItemCount));
    }

    @Test
    void sendShowsTheResponseAndFillsTheHistory() throws Exception {
        connect();
        fill("00", "84", "00", "00", "00", "", "08");
        click(panel.sendButton);
        assertTrue(response().matches("(?s).*CLA:00 INS:84 P1:00 P2:00 LC:00 LE:08\nResponse APDU:\nSW1:90 SW2:00\nDATA:[0-9A-F]{16}\n.*"),
                response());
        fill("00", "A4", "00", "0C", "02", "3F00", "00");
        click(panel.sendButton);
        assertTrue(response().endsWith("DATA:3F00\n    :.?.\u0000\nResponse APDU:\nSW1:90 SW2:00\n"), response());
        assertEquals(3, onEdt(panel.historyCombo::getItemCount));
        assertTrue(onEdt(panel.addFavoriteButton::isEnabled));

        fill("", "", "", "", "", "", "");
        run(() -> panel.historyCombo.setSelectedIndex(2));
        assertEquals("00 A4 00 0C 02 3F00 00", fields());
        run(() -> panel.historyCombo.setSelectedIndex(1));
        assertEquals("00 84 00 00 FF  08", fields());
    }

    @Test
    void anInvalidApduIsRefused() throws Exception {
        connect();
        fill("00", "A4", "00", "0C", "02", "3F00", "");
        assertEquals("Invalid APDU. Check the fields", clickForMessage(panel.sendButton));
        fill("00", "A4", "00", "0C", "03", "3F00", "00");
        assertEquals("LC and data length don't match", clickForMessage(panel.sendButton));
        fill("00", "84", "00", "00", "01", "", "08");
        assertEquals("LC and data length don't match", clickForMessage(panel.sendButton));
        fill("00", "84", "00", "00", "80", "", "08");
        assertEquals("LC and data length don't match", clickForMessage(panel.sendButton));
        assertEquals(1, onEdt(panel.historyCombo::getItemCount));
    }

    @Test
    void aT0CommandTakesP3UpToFF() throws Exception {
        connect();
        // Connect leaves 0 for a T=0 card; the virtual card is T=1.
        run(() -> panel.protocol = 0);
        fill("00", "D6", "00", "00", "80", "A0".repeat(128), "");
        click(panel.sendButton);
        assertTrue(response().endsWith("Response APDU:\nSW1:69 SW2:86\n"), response());
    }

    @Test
    void favoritesAreKeptAcrossWindows() throws Exception {
        connect();
        fill("00", "A4", "00", "0C", "02", "3F00", "00");
        click(panel.sendButton);
        run(() -> panel.historyCombo.setSelectedIndex(1));
        click(panel.addFavoriteButton);
        click(panel.addFavoriteButton);
        assertEquals(2, onEdt(panel.favoritesCombo::getItemCount));
        assertTrue(new File(System.getProperty("user.home"), ".garneno smart card console/favorites.ser").isFile());

        panel = onEdt(SCConsolePanel::new);
        assertEquals(2, onEdt(panel.favoritesCombo::getItemCount));
        assertEquals("00A4000C023F0000", onEdt(() -> panel.favoritesCombo.getItemAt(1).toString()));
        run(() -> panel.favoritesCombo.setSelectedIndex(1));
        assertEquals("00 A4 00 0C 02 3F00 00", fields());
    }

    @Test
    void choosingAnotherReaderDropsTheConnection() throws Exception {
        connect();
        run(() -> panel.readerCombo.setSelectedItem("Virtual PCD 00 01"));
        assertNull(panel.cardChannel);
        connect();
        fill("00", "84", "00", "00", "00", "", "08");
        click(panel.sendButton);
        assertTrue(response().contains("SW1:90 SW2:00\nDATA:"), response());
    }

    @Test
    void theFieldsTakeHexDigitsOnly() throws Exception {
        assertEquals("0Af", typed(panel.claField, "0Afg x"));
        fill("01", "", "", "", "", "3F00A1", "");
        assertEquals("", typed(panel.claField, "2"));
        assertEquals("2", typed(panel.dataArea, "2"));
        assertEquals("", typed(panel.responseArea, "2"));
    }

    /** The keys that the field's key listeners let through. */
    private String typed(JTextComponent field, String keys) throws Exception {
        return onEdt(() -> {
            StringBuilder passed = new StringBuilder();
            for (char key : keys.toCharArray()) {
                KeyEvent event = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, key);
                for (KeyListener listener : field.getKeyListeners()) {
                    listener.keyTyped(event);
                }
                if (!event.isConsumed()) {
                    passed.append(key);
                }
            }
            return passed.toString();
        });
    }
}
