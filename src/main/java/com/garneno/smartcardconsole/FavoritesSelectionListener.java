/*
 * On selection, copies a chosen favorite command back into the panel's fields so it can be edited
 * or resent. The CLA, INS, P1, P2, LC and LE fields and the data area are all rewritten from the
 * stored Command.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import hex.HexUtil;
import dordanix.Command;

final class FavoritesSelectionListener implements ItemListener {
	private SCConsolePanel smartCardConsolePanel;

	FavoritesSelectionListener(SCConsolePanel smartCardConsolePanel) {
		this.smartCardConsolePanel = smartCardConsolePanel;
	}
	
	@Override
	public final void itemStateChanged(ItemEvent e) {
		System.out.println("FavoritesComboBoxAdapter");
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// Index 0 is passed over, so choosing the first combo item leaves the fields
			// untouched.
			if(smartCardConsolePanel.favoritesCombo.getSelectedIndex() == 0) {
				return;
			}

			FavoriteEntry entry = (FavoriteEntry) smartCardConsolePanel.favoritesCombo.getSelectedItem();
			Command cmd = entry.apdu;

			// Each value is cast to byte before hex conversion, so only its low eight bits reach
			// the field; Le is written even while its field is disabled for T=0.
			smartCardConsolePanel.claField.setText(HexUtil.toHex((byte) cmd.getCla()).toUpperCase());
			smartCardConsolePanel.insField.setText(HexUtil.toHex((byte) cmd.getIns()).toUpperCase());
			smartCardConsolePanel.p1Field.setText(HexUtil.toHex((byte) cmd.getP1()).toUpperCase());
			smartCardConsolePanel.p2Field.setText(HexUtil.toHex((byte) cmd.getP2()).toUpperCase());
			smartCardConsolePanel.lcField.setText(HexUtil.toHex((byte) cmd.getLc()).toUpperCase());

			smartCardConsolePanel.leField.setText(HexUtil.toHex((byte) cmd.getLe()).toUpperCase());
			if(cmd.getLc()>0){
				// Command keeps its data from offset 0, apart from the header, for Lc bytes; with
				// Lc 3 that is bytes 0 to 2.
				smartCardConsolePanel.dataArea.setText(HexUtil.toHex(cmd.getData(),0
						,cmd.getLc()).toUpperCase());
			} else{
				smartCardConsolePanel.dataArea.setText("");
			}
		}
	}

}
