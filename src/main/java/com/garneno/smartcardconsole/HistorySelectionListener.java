package com.garneno.smartcardconsole;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import dordanix.Command;

import hex.HexUtil;

/**
 * Helper class that fills the command fields when an entry is selected in the history.
 */
final class HistorySelectionListener implements ItemListener {
    /**
     * The history listener only reads the panel's combo and fields, so it needs nothing more than
     * this reference.
     */
    private SCConsolePanel panel;

    HistorySelectionListener(SCConsolePanel panel) {
        this.panel = panel;
    }

    /**
     * Only SELECTED events are handled, so the matching DESELECTED event for the previous entry
     * does not refill the fields.
     */
    public final void itemStateChanged(ItemEvent ie) {
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            FavoriteEntry fe = (FavoriteEntry)panel.historyCombo.getSelectedItem();
            Command apdu = fe.apdu ;
            // Each header value is cast to byte so it is shown as two hex digits, e.g. 0xA4 gives
            // "A4".
            panel.claField.setText(HexUtil.toHex((byte)apdu.getCla()).toUpperCase());
            panel.insField.setText(HexUtil.toHex((byte)apdu.getIns()).toUpperCase());
            panel.p1Field.setText(HexUtil.toHex((byte)apdu.getP1()).toUpperCase());
            panel.p2Field.setText(HexUtil.toHex((byte)apdu.getP2()).toUpperCase());
            panel.lcField.setText(HexUtil.toHex((byte)apdu.getLc()).toUpperCase());
            panel.leField.setText(HexUtil.toHex((byte)apdu.getLe()).toUpperCase());
            if (apdu.getLc() > 0) {
                // Command keeps its data from index 0, apart from the header, and it runs for Lc
                // bytes.
                panel.dataArea.setText(HexUtil.toHex(apdu.getData(), 0, apdu.getLc()).toUpperCase());
            } else {
                // With no Lc the data area is cleared so that data from a previous entry does not
                // stay.
                panel.dataArea.setText("");
            }
        }
    }        
}// end helper class
